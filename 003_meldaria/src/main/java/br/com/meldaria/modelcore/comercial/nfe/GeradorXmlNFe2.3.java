package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class GeradorXmlNFe2
{

	// Variáveis para armazenar valores de parâmetros
	private int paramCODTABPMC;
	private int paramORDITENS;
	private int paramCodObsGarantido;

	// Variáveis para armazenar impostos do item
	private InMemoryDataSet<GeradorXmlNFe2.ImpostoItem> tgfDinMemDS;    // Dataset de impostos dinâmico na memória

	// Querys Nativas para recuperar os dados e gerar o XML
	private NativeSql queTGFCAB;   // Busca dados da nota (Cabeçalho)
	private NativeSql queTGFDIN;   // Busca dados da tributação (Impostos)
	private NativeSql queTGFITE;   // Busca dados dos itens da nota
	private NativeSql queTGFITE_PA; // Buscando somente os produtos acabados
	private NativeSql queTemTGFIDI; // Verifica a existência da TGFIDI
	private NativeSql queTemTGFIII; // Verifica a existência da TGFIII
	private NativeSql queTGFTAB; // Busca a tabela vigente na data de negociação

	private StringBuffer sqlQueTGFITE; // Buffer do SQL que popula a queTGFITE
	private StringBuffer sqlQueTGFDIN; // Buffer do SQL que popula a queTGFDIN

	private ResultSet rsetTGFCAB;             // Resultado do SQL executado via queTGFCAB
	private DynamicVO tipoOperacaoVO;            // TipoOperacao relacionado a nota sendo gerada
	private DynamicVO tipoNegociacaoVO;          // TipoNegociacao relacionado a nota sendo gerada
	private DynamicVO parceiroVO;                // Parceiro relacionado a nota sendo gerada
	private DynamicVO empresaVO;         // Empresa relacionado a nota sendo gerada

	private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos;
	private Set cacheKit_PA; // Produtos acabados dos kits

	private boolean temValorLiquidoItemNfe;

	private EntityFacade dwfFacade;   // EntityFacade para carregar VOs
	private JdbcWrapper jdbc;    // Jdbc para carregar NativeSqls

	private GeradorXmlNFe2.TotaisItens totaisItens;
	private String complementosItem; // Configuração do COMPLITEMNOTA
	private Collection<Element> camposComplementoXml;

	private GeradorXmlNFe2.ResumoTGFDIN resumoTGFDIN;
	private boolean parceiroTemSuframa;

	private boolean homologacao;

	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;

	private boolean ehVersaoNFe3 = false;

	private boolean ehNFCe = false;

	private Collection<BigDecimal> numNotaNFEOrigem;
	private int versaoNFe;

	private static class ResumoTGFDIN
	{
		private double maxAliqSimplesNacional;
		private double totalIcmsSimplesNacional;
		private boolean temSimplesNacional;
	}
	/**
	 * Loads the header row and its related records, then rebuilds the item and tax queries. It
	 * must run before the other loaders, since they read rsetTGFCAB and the VOs it fills.
	 */
	private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException
	{
		numNotaNFEOrigem  = new ArrayList<BigDecimal>();

		//Busca dados da nota(Cabeçalho)
		queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
		// The result set stays open in a field, positioned on the header row, for later reads of
		// DTNEG, SERIENOTA and VLRLIQITEMNFE.
		rsetTGFCAB = queTGFCAB.executeQuery();

		if (!rsetTGFCAB.next())
			throw new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!");

		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		tipoNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPVENDA"), rsetTGFCAB.getTimestamp("DHTIPVENDA")});
		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		//Verificando se o parceiro possui Classificação de ICMS definida no cadastro
		if(StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) {
			throw new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique.");
		}

		parceiroTemSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA")) != null;

		// Homologation is on only when the company NFE setting is exactly "2".
		homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.NFE"));

		temValorLiquidoItemNfe = ComercialUtils.temValorLiquidoItemNfe(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"), empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"), rsetTGFCAB.getString("VLRLIQITEMNFE"));

		// Layouts from 502 up count as version 3.
		ehVersaoNFe3 = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")) >= 502;
		// Document model 65 marks NFC-e.
		ehNFCe = tipoOperacaoVO.asInt("CODMODDOC") == 65;

		versaoNFe = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));

		// Must run last here, because it reads tipoOperacaoVO and the header row.
		atualizaQueTGFITE();
	}

	private void atualizaQueTGFITE() throws Exception 
	{
		// Both queries are rebuilt from the stored base SQL before options are applied. Otherwise
		// columns appended for an earlier note, like ", ITE.CODPROD", would be appended again.
		queTGFITE.resetSqlBuf();
		queTGFITE.appendSql(sqlQueTGFITE.toString());

		queTGFDIN.resetSqlBuf();
		queTGFDIN.appendSql(sqlQueTGFDIN.toString());

		//Forma de impressão de itens de kit
		tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"),rsetTGFCAB.getString("SERIENOTA"));
		// Mode 0 changes both the item and tax queries, and mode 1 only the item query. Mode 2 is
		// used later to load the kit finished products.
		if (tipoImpItensNota == 0) {
			queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
			queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
		} else if (tipoImpItensNota == 1) {
			queTGFITE.removeSQLComment("IMPITENSNFE_UM");
		}
		agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));
		if (agruparProdutosNfe) {
			// In grouped mode, orders 0, 1, 5 to 8 and 11 all fall into the default and use
			// ORDITENS_UM.
			int paramORDITENSAUX = paramORDITENS;
			switch (paramORDITENSAUX){
				case 2:
					queTGFITE.removeSQLComment("ORDITENS_DOIS");
					queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					// The base item SQL must end in a comma-separated column list. The product
					// column has to come before the fixed columns appended after the switch.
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
				default:
					queTGFITE.removeSQLComment("ORDITENS_UM");
					queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					queTGFITE.appendSql(", ITE.CODPROD");
					break;
			}
			// Leading comma: these columns extend the list left by the cases above, including
			// orders 3 and 4 that add no product column.
			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
		}
		else {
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
				// Any order value outside 0 to 11 gets the same ordering as 0.
				default:
					queTGFITE.removeSQLComment("ORDITENS_ZERO");
					break;
			}
		}
	}

	private void carregaImpostosNota2(BigDecimal numeroUnicoNota) throws Exception
	{
		ResultSet rset = null;

		try
		{
			queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();

			// Totals and dataset are cleared per note so values from an earlier note on this
			// instance do not carry over.
			resumoTGFDIN.maxAliqSimplesNacional = 0d;
			resumoTGFDIN.totalIcmsSimplesNacional = 0d;
			resumoTGFDIN.temSimplesNacional = false;

			tgfDinMemDS.clear();

			Map mPrincipal = new HashMap();
			while (rset.next())
			{
				GeradorXmlNFe2.ImpostoItem imposto = new GeradorXmlNFe2.ImpostoItem();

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

				// Rows sharing item sequence and tax code fold into one summary entry. The first
				// row is cloned and marked with codIncidencia -1. Later rows add only their
				// amounts, so rate, CST and IVA stay those of the first row.
				String chavePrincipal = imposto.sequenciaItem + ":" + imposto.codigoImposto;

				if (!mPrincipal.containsKey(chavePrincipal))
				{
					GeradorXmlNFe2.ImpostoItem principal = (GeradorXmlNFe2.ImpostoItem) imposto.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(chavePrincipal, principal);

					// Adiciona no DS principal
					tgfDinMemDS.add(principal);
				}
				else
				{
					GeradorXmlNFe2.ImpostoItem principal = (GeradorXmlNFe2.ImpostoItem) mPrincipal.get(chavePrincipal);
					principal.base += imposto.base;
					principal.baseReduzida += imposto.baseReduzida;
					principal.VLRREPRED += imposto.VLRREPRED;
					principal.pauta += imposto.pauta;
					principal.valor += imposto.valor;
					principal.vlrDifalDest += imposto.vlrDifalDest;
					principal.vlrDifalRem += imposto.vlrDifalRem;
					principal.vlrFcp += imposto.vlrFcp;
					principal.baseDifal += imposto.baseDifal;
					principal.baseFcp += imposto.baseFcp;
					principal.baseFCPInterno += imposto.baseFCPInterno;
					principal.vlrFCPInterno += imposto.vlrFCPInterno;
				}

				// Only tax code 1 rows with a positive CST count as Simples Nacional. They give
				// the highest rate and the sum of values, e.g. rates 2.5 and 4.0 with values 10
				// and 20 give max 4.0 and total 30.
				if (imposto.codigoImposto == 1 && imposto.CST > 0)
				{
					resumoTGFDIN.temSimplesNacional = true;
					if (imposto.aliquota > resumoTGFDIN.maxAliqSimplesNacional)
						resumoTGFDIN.maxAliqSimplesNacional = imposto.aliquota;
					resumoTGFDIN.totalIcmsSimplesNacional += imposto.valor;
				}

				// Adiciona no DS da memória
				tgfDinMemDS.add(imposto);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}
	}

	// Obtém os produtos acabados dos kits da nota
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
		// Rebuilt for every note and left empty unless the kit print mode is 2.
		cacheKit_PA = new HashSet();
		if (tipoImpItensNota == 2) {
			ResultSet rset = null;
			try {
				queTGFITE_PA.setNamedParameter("NUNOTA", nuNota);
				rset = queTGFITE_PA.executeQuery();
				while (rset.next())
					cacheKit_PA.add(rset.getInt(1));
			}
			finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;

		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			// Only existence matters. True when the note has at least one row.
			totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}

		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	private void carregarTGFTAB() throws Exception {
		// A PMC table parameter of 0 turns off the table lookup.
		if (paramCODTABPMC == 0)
			return;

		Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
		// The cache is keyed by the exact negotiation timestamp. A date with no table in force is
		// not cached, so it is queried again each time.
		BigDecimal numeroTabela = (BigDecimal) cacheTabelaMedicamentos.get(dataNegociacao);

		if (numeroTabela != null)
			return;

		ResultSet rsetTGFTAB = null;
		try {
			queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
			rsetTGFTAB = queTGFTAB.executeQuery();

			if (rsetTGFTAB.next())
				cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
		}
		finally {
			JdbcUtils.closeResultSet(rsetTGFTAB);
		}
	}

	private void carregaComplementosItens() throws Exception {
		complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		camposComplementoXml = new ArrayList<Element>();

		//Se a configuração estiver cadastrada, carrega os campos
		if (!StringUtils.isEmpty(complementosItem)) {
			SAXBuilder builder = new SAXBuilder();
			// Não resolve entidades externas do XML de configuração
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Malformed configuration XML throws here and stops generation.
			Element complementos = builder.build(new StringReader(complementosItem)).getRootElement();
			// Only direct children named "field" are used. The list is empty if there are none.
			camposComplementoXml = complementos.getChildren("field");
		}
		//Senão, verifica se existe o código da configuração do MGE pra avisar o usuário
		else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append("empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: " + empresaVO.asBigDecimal("CODEMP"));
			throw new IllegalStateException(msg.toString());
		}
	}

	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			tsiconfSql.appendSql("SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			// The form key is built from the company code, formatted by stringZero to width 3.
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_"+StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();

			return rset.next();
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Responsável por montar o infNFe e adicioná-lo ao elemento da NF-e.
	 */
	private void addInfNfe(Element nfe, ChaveNFe chaveNfe) throws SQLException, Exception {
		// The children of infNFe appear in the order of the calls below. Moving a call changes the
		// element order in the output.
		Element infNfe = new Element("infNFe");
		infNfe.setAttribute("versao", NFeUtils.getVersaoTag("NFe",tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));

		// The Id attribute is "NFe" followed by the access key.
		infNfe.setAttribute("Id","NFe" + chaveNfe.getChave());

		addIdeTo(infNfe, chaveNfe);

		addEmitenteTo(infNfe);

		addDestinatarioTo(infNfe);

		addEntregaTo(infNfe);

		addAutXML(infNfe);

		addItensTo(infNfe);

		updateInsMunicipal(infNfe);

		addTotalTo(infNfe);

		addTransporte(infNfe);

		addDadosCobranca(infNfe);

		addDadosPagamento(infNfe);

		addInformacoesAdicionaisTo(infNfe);

		addInformacoesExportacaoTo(infNfe);

		addInformacoesCompraTo(infNfe);

		nfe.addContent(infNfe);
	}

}
