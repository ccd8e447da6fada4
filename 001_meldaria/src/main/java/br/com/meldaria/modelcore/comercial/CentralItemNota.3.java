package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Componentiza&ccedil;&atilde;o do comportamento do m&oacute;dulo de Comercial,<br/>
 * focado nas regras de neg&oacute;cio das a&ccedil;&otilde;es/campos da nota de <br/>
 *  Venda/Compras/Transfer&ecirc;ncia.<br/>
 */
public class CentralItemNota
{
	private AvaliadorFormula avaliador;
	private DynamicVO cabVO;
	private DynamicVO prodVO;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private ProcessorUtils.RegistryInfo regInfoCab;
	private ProcessorUtils.RegistryInfo regInfoItens;
	private ProcessorUtils.RegistryInfo regInfoProd;

	private StringBuffer sbCid;
    private StringBuffer sbNota;
    private StringBuffer sbRegiao;
    private StringBuffer sbVendDM;
    private StringBuffer sbParcDM;
    private StringBuffer sbProd;
    private StringBuffer sbGrupo;
    private StringBuffer sbTipNeg;
    private StringBuffer sbUsuario;
    private StringBuffer sbEmp;

    private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean ehTransf;
	private boolean ehComplemento;
	private boolean ehVenda;
	
	private boolean paramAceitaDescontoEmProduto;
	private boolean paramDigitarQtdXValorTranf;
	private boolean paramPodeAlterarVlrLiq;
	private boolean paramUtilizaControle;
	private boolean paramUtilizaLocal;
	private boolean usaTabelaPorFornecedorCR;
	private boolean paramConfKitInd;
	private boolean kitPadrao;

	public static class ParamsInicializacaoProduto {
		public BigDecimal codProd;
		public String codVol;
		public BigDecimal codLocal;
		public String controle;
		public BigDecimal nuNota;
		public BigDecimal seqNota;
		public BigDecimal codTab;
		public BigDecimal codVend;
		public BigDecimal precoAbaComponentes;
		public boolean chamadoPelaTela = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco = false;
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		public Map<String, Object> camposDinamicos;
		public String tipoSeparacao;
	}


	/**
	 * Inicializa os campos somente leitura do item da nota, conforme o produto, <br/>
	 * a TOP, o tipo de movimento e os par&acirc;metros do sistema. <br/>
	 */
	public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui)
	  throws Exception
	{
		if (prodVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01999", new Exception("O produto deve ser informado."));
		}
		String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
		// A blank launch type becomes a single space because indexOf("") returns 0 and would match
		// every code list below. A space matches none of them, so the launch type then unlocks
		// nothing by itself.
		if (tipLancNotaProd == null) tipLancNotaProd = " ";

        pui.setQtdEntregueReadOnly(true);
       
        
        // Faz algumas determinações baseado no tipo de lançamento do produto.
        pui.setQtdNegReadOnly(("Q-A-V".indexOf(tipLancNotaProd) < 0 && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf)));
        // Unit price is editable for launch types U and A, or on purchase, transfer or complement
        // notes.
        pui.setVlrUnitReadOnly("U-A".indexOf(tipLancNotaProd) < 0 && !ehCompra && !ehTransf && !ehComplemento);
        pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);
        pui.setVlrTotReadOnly(("T-V".indexOf(tipLancNotaProd) < 0 && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf)));
        // On a fiscal coupon, launch types T and V reverse the rules above: unit price is editable
        // and total is locked.
        if (ehCupomFiscal && "T-V".indexOf(tipLancNotaProd) >= 0)
        {
        	pui.setVlrUnitReadOnly(false);
        	pui.setVlrTotReadOnly(true);
        }
        pui.setPercDescDigitadoReadOnly(true);
        pui.setVlrDescDigitadoReadOnly(true);
        pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);
        pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);
        pui.setCodLocalOrigReadOnly(!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL"));
        // Destination location always follows origin, so it must be set after the origin rule.
        pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());

        String topCALCICMS = topVO.asString("CALCICMS");
        // When kit conference is on, the kit parent only decides the locks here. It is then
        // discarded, so the fiscal checks below use the item's own product.
        DynamicVO produtoVO = getProdutoPaiMP();
        if (produtoVO != null && paramConfKitInd) {
        	kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
        	if (kitPadrao){
        		pui.setQtdConferidaReadOnly(true);
        		pui.setCodProdReadOnly(true);
        	}
        	pui.setQtdNegReadOnly(true);
        	produtoVO = null;
        }
        if (produtoVO == null) {
        	produtoVO = prodVO;
        }

        /*
         * Habilita o CODTRIB somente quando o CALCICMS da TOP for 'D' ou 'B'.
         */
        if (!"D".equals(topCALCICMS) && !"B".equals(topCALCICMS))
        {
        	pui.setCodTribReadOnly(true);
        }
        else
        {
        	pui.setCodTribReadOnly(false);
        }
        
        // CST and IPI framing code stay read-only unless the note is a purchase or sale and
        // CALCICMS is 'D' or 'B'.
        boolean isEditaCstIpi = (! ehCompra && ! ehVenda) || (! "B".equals(topCALCICMS) && ! "D".equals(topCALCICMS));
        pui.setCstIpiReadOnly(isEditaCstIpi);
        pui.setCodEnqIpiReadOnly(isEditaCstIpi);
        boolean ipiReadOnly = ipiReadOnly(produtoVO);
        pui.setBaseIPIReadOnly(ipiReadOnly);
        pui.setVlrIPIReadOnly(ipiReadOnly);

        /*
         * Campos de ICMS e substituição tributária ficam somente leitura quando o CALCICMS da TOP
         * for 'A', 'C' ou 'G', ou quando a informação do produto na empresa for 'N'.
         */
        boolean icmsReadOnly = "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) 
                || "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), produtoVO.asBigDecimalOrZero("CODPROD")));

        // Somente leitura no campo controle caso opção de controle não marcado.
        boolean controleReadOnly = true;
        // The batch control field is editable only when the parameter is on and the product's
        // stock control type for this company is not 'N'.
        if (paramUtilizaControle) {
        	controleReadOnly = false;
        	if ( "N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))) ) {
                controleReadOnly = true;
            }
        }
        
		pui.setControleReadOnly(controleReadOnly);
		pui.setControleDestReadOnly(controleReadOnly);

		pui.setBaseIcmsReadOnly(icmsReadOnly);
		pui.setVlrIcmsReadOnly(icmsReadOnly);
		pui.setBaseSubSTITReadOnly(icmsReadOnly);
		pui.setVlrSubSTReadOnly(icmsReadOnly);
		pui.setBaseSTUfDestReadOnly(icmsReadOnly);
		pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);
		pui.setBaseSTANTReadOnly(icmsReadOnly);
		pui.setAliqICMSReadOnly(icmsReadOnly);
		
		// Supplier-based pricing locks unit price after the launch-type rules, so it overrides
		// them.
		if(usaTabelaPorFornecedorCR){
			pui.setVlrUnitReadOnly(true);
		}
		
		// A contact on the current login marks B2B access. It runs after the earlier rules, so
		// these fields end up locked whatever those rules decided.
		boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;
		if(b2bMode){
			pui.setControleReadOnly(true);
			pui.setControleDestReadOnly(true);
			pui.setPercDescReadOnly(true);
			pui.setVlrUnitReadOnly(true);	
			pui.setVlrTotReadOnly(true);
			pui.setVlrLiqReadOnly(true);
			pui.setCodLocalOrigReadOnly(true);
			pui.setCodLocalDestReadOnly(true);
		}
		
		//Sempre read only
		pui.setQtdPendenteReadOnly(true);
		
		// Conferred quantity and invoicing become editable only when the movement type is one of
		// P, O, V, C, J or Q.
		if("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1){
			pui.setQtdConferidaReadOnly(false);
			pui.setFaturarReadOnly(false);
		}else{
			pui.setQtdConferidaReadOnly(true);
			pui.setFaturarReadOnly(true);
		}

		// Series reservation is open only when global series is enabled, the product uses it and
		// the movement is a sale. This matches the checks in tratarNrSerieReserva.
		if (!NumeroSerieGlobalHelper.usaSerieGlobal()
				|| !NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
				|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
			pui.setNrSerieReservaReadOnly(true);
		}
	}

	/**
	 * The evaluator is created once and reused, and every call re-registers all query types on it.
	 */
	public void inicializaContextoFormula() throws Exception
	{
		if(avaliador == null) {
		  avaliador = new AvaliadorFormula();
		}

    	EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");

    	regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
    	// VLRLIQ is exposed to formulas as a calculated field that always resolves to 0.0.
    	regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {

			public Object resolve(DynamicVO vo) {
				return Double.valueOf(0.00);
			}
    	}));
    	avaliador.registryType("queItens", daoItemNota, regInfoItens);

    	sbNota = new StringBuffer();
    	// Each statement holds AVALFORM_SQL, AVALFORM_ORACLE and NORMAL blocks inside SQL
    	// comments. An edit must keep every opening and closing marker paired, or the rest of the
    	// statement is commented out.
    	sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
    	sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
    	// The NORMAL block opened here is closed in the last append, so the join conditions sit
    	// inside it.
    	sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
    	sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
    	sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
    	sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");
    	regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "TGFCAB");
    	ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCab", sbNota.toString(), regInfoCab);
 
		sbRegiao = new StringBuffer();
		sbRegiao.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queRegiao", sbRegiao.toString());				
		
		sbCid = new StringBuffer();
		sbCid.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queCidade", sbCid.toString());
		
		sbVendDM = new StringBuffer();
		sbVendDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queVendDM", sbVendDM.toString());
				
		sbParcDM = new StringBuffer();
		sbParcDM.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queParcDM", sbParcDM.toString());
				
		sbProd = new StringBuffer();
		sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
		// The placeholder is replaced by addCamposAdicionais below, so it must stay between the
		// column list and FROM.
		sbProd.append("${campos.adicionais.tgfpro} ");
		sbProd.append("FROM TGFPRO ");
		sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");
    	sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
    	regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");
    	ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queProd", sbProd.toString(), regInfoProd);
    	
		sbGrupo = new StringBuffer();
		sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
		sbGrupo.append("FROM TGFGRU ");
		sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queGrupo", sbGrupo.toString());		

		sbTipNeg = new StringBuffer();
		// This lookup binds two parameters, the negotiation type code and its DHALTER, in that
		// order.
		sbTipNeg.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queTipNeg", sbTipNeg.toString());

		sbUsuario = new StringBuffer();
		sbUsuario.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queUsuario", sbUsuario.toString());

		sbEmp = new StringBuffer();
		sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
		ConstrutorExpressoesHelper.registryTypeSql(avaliador, "queEmp", sbEmp.toString());
	}

	public void inicializaNota(BigDecimal nuNota) throws Exception {
		inicializaNota(nuNota, null);
	}

	public void inicializaNota(DynamicVO notaVO) throws Exception {
		inicializaNota(notaVO, null);
	}

	public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws
			Exception {
		// The header and its derived flags are reloaded only when none is cached or the note
		// number differs. The product is repositioned on every call.
		if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
					nuNota });
			inicializaVariaveis(vo);
		}
		posicionaProduto(codProd);
	}

	public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws
	Exception {
		if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA")) {
			inicializaVariaveis(notaVO);
		}
		posicionaProduto(codProd);
	}

	/**
	 * This applies only when a reservation number is given, global series is enabled, the product
	 * uses it and the TOP movement is a sale.
	 */
	private void tratarNrSerieReserva(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        if (StringUtils.getEmptyAsNull(params.nrSerieReserva) != null 
        		&& NumeroSerieGlobalHelper.usaSerieGlobal() 
        		&& NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
        		&& ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {

            // The series must currently have status "E", or the item is rejected with CORE_E02000.
            if (!NumeroSerieGlobalHelper.validaStatusAtual(params.nrSerieReserva, "E")) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR, "CORE_E02000", new Exception(
                                String.format("A série %s não se encontra em estoque "
                                		+ "e não é possível comercializá-la.", params.nrSerieReserva)));
            }

            pui.setNrSerieReserva(params.nrSerieReserva);
            // A series reservation always sets the quantity to 1.
            pui.setQtdNeg(BigDecimal.ONE);

            if (paramUtilizaLocal && prodVO.asBoolean("USALOCAL")) {
                // The caller's params.codLocal is overwritten with the series' origin location,
                // and origin is then locked.
                params.codLocal = NumeroSerieGlobalHelper.getLocalOrigemSerie(params.nrSerieReserva, params.codProd, cabVO.asBigDecimal("CODEMP"));
                pui.setCodLocalOrigReadOnly(true);
            }

			/* Aplicar o desconto registrado na avaria do número de série. */
	        Collection<DynamicVO> registroAvariaSerie = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAvaria", "this.NROSERIE = ? ", new Object[]{params.nrSerieReserva}));
	        if (!registroAvariaSerie.isEmpty()) {
	        	// Only the first damage record returned is used.
	        	DynamicVO registroVO = registroAvariaSerie.iterator().next();
        		// A percent of zero or less leaves the current discount unchanged.
        		if (registroVO.asDouble("PERCDESC") > 0) {
	        		pui.setPercDesc(registroVO.asBigDecimal("PERCDESC"));
	        	}
	        }
	        
        }
        
	}

    
}
