package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeradorXmlCFe {

	private EntityFacade dwfFacade;
	
	private JdbcWrapper jdbc;

	private boolean ehVersaoNFe3 = false; 
	
	private boolean ehNFCe = false;
	 
	private int tipoImpItensNota; // 0 - Cada kit componente é apresentado como um item na NF-e 1 - Kit é tratado como uma lista no campo infAdProd - Kit PA é apresentado no campo infAdProd com a referência e Kit Item em um item à parte 2 - Kit é apresentado como um item na NF-e e sua composição no campo infAdProd
	
	private int versaoNFe;
	
	private ResultSet rsetTGFCAB; // Resultset da Consulta de Cabecalho de Nota
	private ResultSet rsetTGFINTIT; // Resultset da Consulta de Títulos dessa Nota
	
	private DynamicVO tipoOperacaoVO; // VO do Tipo de Operação
	private DynamicVO parceiroVO; // VO do Parceiro
	private DynamicVO empresaVO; // VO da Empresa
		
	private boolean homologacao; // indica se esta nota é para homologação
    
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS; // DataSet dos impostos
	
	private boolean utilizaUltimaVersaoNT = false;
  
	private boolean utilizaNtNfe2021004v110 = false;
	
	private boolean utilizaNtNfe2021004v130 = false;
	
	private boolean utilizaNtNfe2020005v121 = false;
    
    private int paramORDITENS;
    
    private int paramCodObsGarantido;
    
    private boolean agruparProdutosNfe;
    
    private NativeSql queTGFCAB; // queTGFCAB é a Query para consulta de dados do Cabeçalho da Nota
	
	private NativeSql queTGFDIN; // queTGFDIN é a Query para consulta dos impostos por item
	
	private NativeSql queTGFITE; // queTGFITE é a Query para consulta dos itens da nota
    
    private NativeSql queTGFITE_PA; // queTGFITE_PA é a Query para consulta de kit para produtos acabados
	
	private NativeSql queTGFIN; // queTGFIN é a Query para consulta de títulos da nota
	
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;
	
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao; // Cache com o código do produto e a respectiva unidade alternativa de tributação
	
	private Set cacheKit_PA; // Cache de componentes com kit diferenciado somente para PA
	
	private boolean temValorLiquidoItemNfe;
	
	private Set<Integer> cfopsExportacao; // Cache de CFOPs que devem sofrer o tratamento para quando marcado o campo Preenche Valor Líquido Item NFe do Tipo de Operação.
	
	private Map<String, ImpostoItem> mPrincipal; // Registro principal de cada imposto por item, chave "sequencia:codimp"
	
	private ResumoTGFDIN resumoTGFDIN = null;
	
	private void iniciaUnidadesAlternativasTributacao() throws Exception
	{
		// The first call loads the cache and the CFOP set, and later calls reuse them.
		// cfopsExportacao stays null until this method has run.
		if (cacheUnidadesAlternativasTributacao != null)
		{
			return;
		}

		cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal,DynamicVO>();

		FinderWrapper finder = new FinderWrapper("VolumeAlternativo","this.UNIDTRIB = 'S' OR this.UNTRIBEXPORTACAO = 'S' OR this.DESCRUNTRIBEXPORT IS NOT NULL");
		finder.setMaxResults(-1);
		Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO volumeAlternativoVO : volumesAlternativos) 
		{
			// The cache is keyed by product, so if a product has several matching volumes, the
			// last one returned wins.
			cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
		}

		//CFOPs que devem ser tratados para recalcular o campo Valor Liquido Itens NFe (XML)
		cfopsExportacao = new HashSet<Integer>();
		cfopsExportacao.add(5501);
		cfopsExportacao.add(5502);
		cfopsExportacao.add(5504);
		cfopsExportacao.add(5505);
		cfopsExportacao.add(6501);
		cfopsExportacao.add(6502);
		cfopsExportacao.add(6504);
		cfopsExportacao.add(6505);
		cfopsExportacao.add(7101);
		cfopsExportacao.add(7102);
		cfopsExportacao.add(7127);
		cfopsExportacao.add(7501);
		cfopsExportacao.add(7949);
		cfopsExportacao.add(1501);
		cfopsExportacao.add(2501);
	}
	
	private boolean validaNovaConfigNTV110V130()
	{
		// NT 2021.004 needs both v1.10 and v1.30 enabled, unless the latest version is in use.
		return (utilizaNtNfe2021004v110 && utilizaNtNfe2021004v130) || utilizaUltimaVersaoNT;
	}
	
	private boolean validaNovaConfigNTV121()
	{
		return utilizaNtNfe2020005v121 || utilizaUltimaVersaoNT;
	}

	private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
				
		queTGFCAB.setNamedParameter("NUNOTA",numeroUnicoNota);
		// The title query runs before the header check, so its result set is opened even when the
		// note is not found.
		rsetTGFCAB = queTGFCAB.executeQuery();
		
		queTGFIN.setNamedParameter("NUNOTA",numeroUnicoNota);
		rsetTGFINTIT = queTGFIN.executeQuery();
		
		// The header cursor is moved to its first row here, and every read of rsetTGFCAB below
		// relies on that.
		if (!rsetTGFCAB.next())
		{
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01555",new IllegalArgumentException("Nota número "+numeroUnicoNota + " não encontrada para a geração de XML!"));
		}
		
		empresaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		parceiroVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));
		
		// Transfer movements (TIPMOV "T") may have a partner without an ICMS classification. Any
		// other type is rejected.
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null && !"T".equals(rsetTGFCAB.getString("TIPMOV")))
		{
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E01556",new Exception("Parceiro "+parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique."));
		}

		// The note is marked for homologação only when the company's NFE setting is "2".
		homologacao = ("2".equals(empresaVO.asString("EmpresaFinanceiro.NFE")));
		// The version code is looked up once for this flag and again for versaoNFe. Both use the
		// same arguments.
		ehVersaoNFe3 = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")) >= 502; 
		ehNFCe = (tipoOperacaoVO.asInt("CODMODDOC") == 65);
		versaoNFe = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
		
		temValorLiquidoItemNfe = temValorLiquidoItemNfe();
		// This must come after the header and the type-of-operation VO are loaded, because it
		// reads TIPOIMPKIT and SERIENOTA from them.
		atualizaQueTGFITE();
	}
		
	/**
	 * The SQL is rebuilt from the stored template on every note. Without this reset, sections
	 * enabled and columns appended for an earlier note would pile up in the reused queries.
	 */
	private void atualizaQueTGFITE() throws Exception {
	    queTGFITE.resetSqlBuf();
	    queTGFITE.appendSql(sqlQueTGFITE.toString());

	    queTGFDIN.resetSqlBuf();
	    queTGFDIN.appendSql(sqlQueTGFDIN.toString());
	    
		// tipoImpItensNota is set here, so carregarIteProdutosAcabados and carregaImpostosNota2
		// depend on this method having run first.
		tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));
	    
	    // Only modes 0 and 1 change the SQL. Any other mode, such as 2, runs both queries as the
	    // template leaves them.
	    if (tipoImpItensNota == 0) {
	    	queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
	    	queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
	    } else if (tipoImpItensNota == 1) {
	    	queTGFITE.removeSQLComment("IMPITENSNFE_UM");
	    	queTGFDIN.removeSQLComment("IMPITENSNFE_UM");
	    }
	    
	    agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));
	    
	    if (agruparProdutosNfe) {
	    	
	    	switch (paramORDITENS) {
	    	case 2:
	    		queTGFITE.removeSQLComment("ORDITENS_DOIS");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		// appendSql adds to the end of the template, so the template must end where a
	    		// comma-separated column list can continue. Case 3 adds no ITE.CODPROD.
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	case 3:
	    		queTGFITE.removeSQLComment("ORDITENS_TRES");
	    		break;
	    	case 4:
	    		queTGFITE.removeSQLComment("ORDITENS_QUATRO");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		break;
	    	case 9:
	    		queTGFITE.removeSQLComment("ORDITENS_NOVE");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	case 10:
	    		queTGFITE.removeSQLComment("ORDITENS_DEZ");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	// This branch serves case 1 and any value not listed.
	    	default:
	    		queTGFITE.removeSQLComment("ORDITENS_UM");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    }
	    	
			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
	    } else {
	    	 switch (paramORDITENS) {
		    	case 0:
			    	queTGFITE.removeSQLComment("ORDITENS_ZERO"); 
			    	break;
		        case 1:
		        	queTGFITE.removeSQLComment("ORDITENS_UM");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 2:
		        	queTGFITE.removeSQLComment("ORDITENS_DOIS");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 3:
		        	queTGFITE.removeSQLComment("ORDITENS_TRES");
		        	break;
		        case 4:
		        	queTGFITE.removeSQLComment("ORDITENS_QUATRO");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 5:
		        	queTGFITE.removeSQLComment("ORDITENS_CINCO");
		        	break;
		        case 6: 
		        	queTGFITE.removeSQLComment("ORDITENS_SEIS");
		        	break;
		        case 7: 
		        	queTGFITE.removeSQLComment("ORDITENS_SETE");
		        	break;
		        case 8: 
		        	queTGFITE.removeSQLComment("ORDITENS_OITO");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 9:
		        	queTGFITE.removeSQLComment("ORDITENS_NOVE");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 10:
		        	queTGFITE.removeSQLComment("ORDITENS_DEZ");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 11:
		        	queTGFITE.removeSQLComment("ORDITENS_ONZE");
		        	break;
		        // Any value outside 0 to 11 falls back to the same ordering as 0.
		        default:
		        	queTGFITE.removeSQLComment("ORDITENS_ZERO");
		        	break;
		    }
	    }  
	}
	
	/**
	 * resumoTGFDIN starts out null and must be assigned before this runs. Its totals are reset
	 * here so figures from an earlier note do not carry over.
	 */
	private void carregaImpostosNota2(BigDecimal numeroUnicoNota) throws Exception {
		ResultSet rset = null;
		try
		{
			queTGFDIN.setNamedParameter("NUNOTA",numeroUnicoNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO",paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			resumoTGFDIN.maxAliqSimplesNacional = 0.0d;
			resumoTGFDIN.totalIcmsSimplesNacional = 0.0d;
			resumoTGFDIN.temSimplesNacional = false;
			resumoTGFDIN.totalVlrRepRed = BigDecimal.ZERO;
			resumoTGFDIN.pisJaProporcionalizado = false;
			resumoTGFDIN.totalVlrDesonPisCofins = BigDecimal.ZERO;
			
			// The dataset and mPrincipal are rebuilt on each call, so only the current note's
			// taxes are kept.
			this.tgfDinMemDS.clear();
			mPrincipal = new HashMap<String,GeradorXmlCFe.ImpostoItem>();

			while (rset.next())
			{
				ImpostoItem imposto = new ImpostoItem();
				int sequenciaItem = rset.getInt("SEQUENCIA");
				imposto.sequenciaItem = sequenciaItem;
				imposto.codigoImposto = rset.getInt("CODIMP");
				imposto.codIncidencia = rset.getInt("CODINC");
				imposto.aliquota = rset.getDouble("ALIQUOTA");
				imposto.base = rset.getDouble("BASE");
				imposto.pauta = rset.getDouble("PAUTA");
				imposto.valor = rset.getDouble("VALOR");
				imposto.baseReduzida = rset.getDouble("BASERED");
				imposto.COMIVA = rset.getString("COMIVA");
				imposto.CST = rset.getInt("CST");
				imposto.IVA = rset.getDouble("IVA");
				imposto.PERCVLR = rset.getString("PERCVLR");
				imposto.VLRREPRED = rset.getDouble("VLRREPRED");
				resumoTGFDIN.totalVlrRepRed = resumoTGFDIN.totalVlrRepRed.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRREPRED")));

				imposto.VLRREPREDSEMDESC = rset.getDouble("VLRREPREDSEMDESC");
				imposto.codLST = rset.getBigDecimal("CODLST");
				imposto.aliqIntDest = rset.getDouble("ALIQINTDEST");
				imposto.percPartDifal = rset.getDouble("PERCPARTDIFAL");
				imposto.vlrDifalDest = rset.getDouble("VLRDIFALDEST");
				imposto.vlrDifalRem = rset.getDouble("VLRDIFALREM");
				imposto.aliquotaDifal = rset.getDouble("ALIQUOTADIFAL");
				imposto.percFcp = rset.getDouble("PERCFCP");
				imposto.vlrFcp = rset.getDouble("VLRFCP");
				imposto.percRedBase = rset.getDouble("PERCREDBASE");
				imposto.baseDifal = rset.getDouble("BASEDIFAL");
				imposto.baseFcp = rset.getDouble("BASEFCP");
				imposto.baseFCPInterno = rset.getDouble("BASEFCPINT");
				imposto.percFCPInterno = rset.getDouble("PERCFCPINT");
				imposto.vlrFCPInterno = rset.getDouble("VLRFCPINT");
				imposto.vlrRepasseDifalFcp = rset.getDouble("VLRREPDIFALFCP");
				imposto.percRedBaseEfetivo = rset.getDouble("PERCREDBASEEFET");
				imposto.baseRedEfetivo = rset.getDouble("BASEREDEFET");
				imposto.aliquotaEfetivo = rset.getDouble("ALIQUOTAEFET");
				imposto.vlrEfetivo = rset.getDouble("VALOREFET");
				imposto.aliquotaDeson = rset.getDouble("ALIQUOTADESON");
				imposto.valorDeson = rset.getDouble("VALORDESON");

				if (imposto.codigoImposto == 6 || imposto.codigoImposto == 7)
				{
					resumoTGFDIN.totalVlrDesonPisCofins = resumoTGFDIN.totalVlrDesonPisCofins.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALORDESON")));
					BigDecimal valorDesonComponentes = BigDecimal.ZERO;
					// In mode 0 each kit component has its own sequence in TGFVAR pointing back to
					// this item. Their desoneration is added to the item row here, before the
					// clone below, so the principal record includes it. This runs one extra query
					// per PIS/COFINS row.
					if (tipoImpItensNota == 0)
					{
					    valorDesonComponentes = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
								"SUM(VALORDESON)", 
								"TGFDIN DIN",
								"SEQUENCIA IN (SELECT SEQUENCIA FROM TGFVAR" +
								"\t\tWHERE SEQUENCIAORIG = ? AND " +
								"\tNUNOTA = NUNOTAORIG AND NUNOTA = DIN.NUNOTA) AND NUNOTA = ? AND CODIMP = ?", 
								new Object[] { imposto.sequenciaItem, numeroUnicoNota,
										imposto.codigoImposto }));				
    					resumoTGFDIN.totalVlrDesonPisCofins = resumoTGFDIN.totalVlrDesonPisCofins.add(valorDesonComponentes);
    					imposto.valorDeson += valorDesonComponentes.doubleValue();
					}
				}
				
				imposto.tipCalcFcpEspec = rset.getBigDecimal("TIPCALCFCPESPEC");

				// The first row for an item and tax is cloned as the principal, with codIncidencia
				// set to -1. Later rows for the same key are summed into it, each rounded to 2
				// decimals. For example, bases 10.10 and 20.25 give a principal base of 30.35.
				// Aliquota is kept from the first row, while aliquotaDeson is summed.
				String chavePrincipal = imposto.sequenciaItem + ":" + imposto.codigoImposto;
				if (!mPrincipal.containsKey(chavePrincipal))
				{
					ImpostoItem principal = (ImpostoItem) imposto.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(chavePrincipal, principal);
					// The dataset holds the principal record and every individual row (added at
					// the end of the loop), so readers must tell them apart by codIncidencia ==
					// -1.
					this.tgfDinMemDS.add(principal);
				}
				else
				{
					ImpostoItem principal = mPrincipal.get(chavePrincipal);
					principal.base = BigDecimalUtil.getRoundedDouble(principal.base+imposto.base, 2);
					principal.baseReduzida = BigDecimalUtil.getRoundedDouble(imposto.baseReduzida+principal.baseReduzida, 2);
					principal.VLRREPRED = BigDecimalUtil.getRoundedDouble(imposto.VLRREPRED + principal.VLRREPRED, 2);
					principal.VLRREPREDSEMDESC = BigDecimalUtil.getRoundedDouble(imposto.VLRREPREDSEMDESC + principal.VLRREPREDSEMDESC, 2);
					principal.pauta = BigDecimalUtil.getRoundedDouble(imposto.pauta + principal.pauta, 2);					
					principal.valor = BigDecimalUtil.getRoundedDouble(imposto.valor + principal.valor, 2);
					principal.vlrDifalDest = BigDecimalUtil.getRoundedDouble(imposto.vlrDifalDest + principal.vlrDifalDest, 2);
					principal.vlrDifalRem = BigDecimalUtil.getRoundedDouble(imposto.vlrDifalRem + principal.vlrDifalRem, 2);
					principal.vlrFcp = BigDecimalUtil.getRoundedDouble(imposto.vlrFcp + principal.vlrFcp, 2);
					principal.baseDifal = BigDecimalUtil.getRoundedDouble(imposto.baseDifal + principal.baseDifal, 2);
					principal.baseFcp = BigDecimalUtil.getRoundedDouble(imposto.baseFcp + principal.baseFcp, 2);
					principal.baseFCPInterno = BigDecimalUtil.getRoundedDouble(imposto.baseFCPInterno + principal.baseFCPInterno, 2);
					principal.vlrFCPInterno = BigDecimalUtil.getRoundedDouble(imposto.vlrFCPInterno + principal.vlrFCPInterno, 2);
					principal.vlrRepasseDifalFcp = BigDecimalUtil.getRoundedDouble(imposto.vlrRepasseDifalFcp + principal.vlrRepasseDifalFcp, 2);
					principal.baseRedEfetivo = BigDecimalUtil.getRoundedDouble(imposto.baseRedEfetivo + principal.baseRedEfetivo, 2);
					principal.vlrEfetivo = BigDecimalUtil.getRoundedDouble(imposto.vlrEfetivo + principal.vlrEfetivo, 2);
					principal.aliquotaDeson = BigDecimalUtil.getRoundedDouble(imposto.aliquotaDeson + principal.aliquotaDeson, 2);
					principal.valorDeson = BigDecimalUtil.getRoundedDouble(imposto.valorDeson + principal.valorDeson, 2);
				}
				
				// Only ICMS rows with CST above zero count toward the Simples Nacional flag, the
				// highest rate and the rounded ICMS total.
				if (imposto.codigoImposto == 1 && imposto.CST > 0)
				{
					resumoTGFDIN.temSimplesNacional = true;
					if (imposto.aliquota > resumoTGFDIN.maxAliqSimplesNacional)
					{
						resumoTGFDIN.maxAliqSimplesNacional = imposto.aliquota;
					}
					resumoTGFDIN.totalIcmsSimplesNacional = BigDecimalUtil.getRoundedDouble(imposto.valor + resumoTGFDIN.totalIcmsSimplesNacional, 2);
				}

				this.tgfDinMemDS.add(imposto);
			}
			
			// This runs after the loop, once per note, as a separate query.
			resumoTGFDIN.pisJaProporcionalizado = verificaPisJaProporcionalizado(numeroUnicoNota);
			
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	// Verifica se o pis que vai para o xml está 100% com a proporção liquida do item, pois se a proporção do PIS for igual a 100%,
	// o erro do rateio de desconto líquido já foi tratado na hora do calculo do impostos.
	private boolean verificaPisJaProporcionalizado(BigDecimal numeroUnicoNota) throws Exception
	{
		ResultSet rset = null;
		NativeSql sqlExistePisProporcionalizado = new NativeSql(jdbc);
		try 
		{					
			sqlExistePisProporcionalizado.appendSql("SELECT 1 FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA AND ( ");
			// SUM over no rows is NULL, and a comparison with NULL is never true. So a missing PIS
			// incidence does not produce a row here.
			sqlExistePisProporcionalizado.appendSql("CAB.VLRDESTAQUE <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 5) ");
			sqlExistePisProporcionalizado.appendSql("OR CAB.VLRJURO <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 7) ");
			sqlExistePisProporcionalizado.appendSql("OR (CAB.TIPIPIEMB = 'I' AND CAB.VLREMB <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 6))) ");
			sqlExistePisProporcionalizado.setNamedParameter("NUNOTA", numeroUnicoNota);
			
			rset = sqlExistePisProporcionalizado.executeQuery();
			
			// Se tem algum pis com a base diferente do total do item recalcula proporcionalizando o pis das cinco em duas
			return !rset.next();
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sqlExistePisProporcionalizado);
		}
	}
	
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
	    // The cache is replaced on every call, so for modes other than 2 it is empty rather than
	    // holding another note's items.
	    cacheKit_PA = new HashSet();
	    
	    if (tipoImpItensNota == 2) {
		    ResultSet rset = null;
			
	    	try {
	    		queTGFITE_PA.setNamedParameter("NUNOTA",nuNota);
	    		rset = queTGFITE_PA.executeQuery();
	    		
	    		while (rset.next()) {
	    			// Only the first column is read, as an int.
	    			cacheKit_PA.add(rset.getInt(1));
	    		}
	    	} finally {
	    		JdbcUtils.closeResultSet(rset);
	    	}
	    }	
	}
}
