package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CentralItemNota {
    private EntityFacade dwfEntityFacade;
    private DynamicVO prodVO;
    private DynamicVO cabVO;
    private DynamicVO topVO;

    private boolean ehCompra;
    private boolean ehVenda;
    private boolean ehTransf;
    private boolean ehCupomFiscal;
    private boolean ehComplemento;
    private boolean usaTabelaPorFornecedorCR;
    private FormulaInfo formulaInfo;

    private boolean paramAceitaDescontoEmProduto;
    private boolean paramDigitarQtdXValorTranf;
    private boolean paramPodeAlterarVlrLiq;
    private boolean paramUtilizaLocal;
    private boolean paramUtilizaControle;
    private boolean paramConfKitInd;
    private boolean kitPadrao;

    public static class CentralItemNotaInfo {
        public String labelControleEstoque;
        public String tipControleEstoque;
        public String listaOpcoesControleEstoque;
        public String tipLancNota;
    }

    public CentralItemNotaInfo getProdInfo() throws Exception {
        CentralItemNotaInfo info = new CentralItemNotaInfo();

        info.tipControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"));
        info.listaOpcoesControleEstoque = prodVO.asString("LISCONTEST");
        info.tipLancNota = StringUtils.getNullAsEmpty(prodVO.asString("TIPLANCNOTA"));

        if ("P".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Parceiro";
        } else if ("L".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Lote";
        } else if ("V".equals(info.tipControleEstoque)) {
            info.labelControleEstoque = "Data de Validade";
        } else if (info.tipControleEstoque != null && "I-S".indexOf(info.tipControleEstoque) > -1) {
            info.labelControleEstoque = prodVO.asString("TITCONTEST");
        }

        return info;

    }
    
    public boolean habilitarValorUnitDev() throws Exception {
		// Only returns (TIPMOV D) with the parameter on reach the query. Any other header, or a
		// null cabVO, returns false without touching the database.
		boolean permiteDigitarValorUnitDev = cabVO != null && "D".equals(cabVO.getProperty("TIPMOV")) && MGECoreParameter.getParameterAsBoolean("Permite.valor.unit.devolucao");		
		
		if(permiteDigitarValorUnitDev) {
			JdbcWrapper jdbc = null;		
			NativeSql queVerificaNotaOrigemEhVenda = null;
			
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				queVerificaNotaOrigemEhVenda = new NativeSql(jdbc);

				queVerificaNotaOrigemEhVenda.loadSql(getClass(), "queNotaOrigem.sql");
				queVerificaNotaOrigemEhVenda.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

				ResultSet rset = queVerificaNotaOrigemEhVenda.executeQuery();
				// Unlocking depends only on whether the origin-note query returns at least one
				// row.
				permiteDigitarValorUnitDev = rset.next();									
			} finally {
				NativeSql.releaseResources(queVerificaNotaOrigemEhVenda);
				// The session is always closed here, whether or not the query fails.
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		return permiteDigitarValorUnitDev;
	}

    public void inicializaCamposSomenteLeitura(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        DynamicVO produtoVO;
        String tipLancNotaProd;

        // Every rule below reads prodVO, so a missing product is rejected up front.
        if (prodVO == null) {
            //produto não informado...
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01999", new Exception("O produto deve ser informado."));
        }

        // A blank TIPLANCNOTA becomes " " because an empty string is found at index 0 of every
        // code list below and would unlock every field.
        tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
        if (tipLancNotaProd == null) {
            tipLancNotaProd = " ";
        }

        //qtdEntregueReadOnly
        pui.setQtdEntregueReadOnly(true);

        //qtdNegReadOnly
        pui.setQtdNegReadOnly((("Q-A-V".indexOf(tipLancNotaProd) >= 0) || ehCompra || (ehTransf && paramDigitarQtdXValorTranf)) ? false : true);

        //vlrUnitReadOnly
        pui.setVlrUnitReadOnly(("U-A".indexOf(tipLancNotaProd) < 0) && !ehCompra && !ehTransf && !ehComplemento && !habilitarValorUnitDev());

        //vlrLiqReadOnly
        pui.setVlrLiqReadOnly(!paramPodeAlterarVlrLiq);

        //vlrTotReadOnly
        pui.setVlrTotReadOnly(("T-V".indexOf(tipLancNotaProd) < 0) && !ehCompra && (!ehTransf || !paramDigitarQtdXValorTranf));

        //cupom fiscal
        if ((ehCupomFiscal) && ("T-V".indexOf(tipLancNotaProd) >= 0)) {
            // For a cupom fiscal with launch type T or V, this overrides the rules above: unit
            // price becomes editable and total is locked.
            pui.setVlrUnitReadOnly(false);
            pui.setVlrTotReadOnly(true);
        }

        //percDescDigitadoReadOnly
        pui.setPercDescDigitadoReadOnly(true);

        //vlrDescDigitadoReadOnly
        pui.setVlrDescDigitadoReadOnly(true);

        //percDescReadOnly
        pui.setPercDescReadOnly(!paramAceitaDescontoEmProduto);

        //vlrDescReadOnly
        pui.setVlrDescReadOnly(!paramAceitaDescontoEmProduto);

        //codLocalOrigReadOnly
        pui.setCodLocalOrigReadOnly(!paramUtilizaLocal || !prodVO.asBoolean("USALOCAL"));
        // Destination location follows origin, so this must stay after the origin rule.
        pui.setCodLocalDestReadOnly(pui.isCodLocalOrigReadOnly());

        String topCALCICMS = topVO.asString("CALCICMS");
        produtoVO = getProdutoPaiMP();

        //Componente de kit: conferência de kit individual
        if(produtoVO != null  && paramConfKitInd) {
        	// kitPadrao is only assigned here, so on other paths it keeps whatever value it had
        	// before.
        	kitPadrao = "D".equals(produtoVO.asString("TIPOKIT"));
        	if(kitPadrao) {
        		pui.setQtdConferidaReadOnly(true);
                pui.setCodProdReadOnly(true);
        	}
            pui.setQtdNegReadOnly(true);
            produtoVO = null;
        }
        
        if (produtoVO == null) {
            produtoVO = prodVO;
        }

        // The tax code is editable only when the operation's CALCICMS is D or B.
        if(!"D".equals(topCALCICMS) && !"B".equals(topCALCICMS)) {
            pui.setCodTribReadOnly(true);
        } else {
            pui.setCodTribReadOnly(false);
        }

        // Despite the name, true means CST IPI and the enquadramento field are read-only. They are
        // editable only for purchases or sales with CALCICMS B or D.
        boolean isEditaCstIpi = ((ehCompra || ehVenda) && ("B".equals(topCALCICMS) || "D".equals(topCALCICMS))) ? false : true;
        //cstIpiReadOnly
        pui.setCstIpiReadOnly(isEditaCstIpi);

        //codEnqIpiReadOnly
        pui.setCodEnqIpiReadOnly(isEditaCstIpi);

        boolean ipiReadOnly = ipiReadOnly(produtoVO);
        //baseIPIReadOnly
        pui.setBaseIPIReadOnly(ipiReadOnly);

        //vlrIPIReadOnly
        pui.setVlrIPIReadOnly(ipiReadOnly);
        // ICMS fields are locked for CALCICMS A, C or G, or when the product/company lookup
        // returns "N".
        boolean icmsReadOnly = "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) || "N".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), produtoVO.asBigDecimalOrZero("CODPROD")));

        //Controle
        boolean controleReadOnly = true;
        if (paramUtilizaControle) {
            controleReadOnly = false;
            // Control type is read from prodVO, not produtoVO, so a kit parent never decides it.
            if ("N".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD")))) {
                controleReadOnly = true;
            }
        }
        pui.setControleReadOnly(controleReadOnly);
        pui.setControleDestReadOnly(controleReadOnly);

        //baseIcmsReadOnly
        pui.setBaseIcmsReadOnly(icmsReadOnly);

        //vlrIcmsReadOnly
        pui.setVlrIcmsReadOnly(icmsReadOnly);

        //baseSubSTITReadOnly
        pui.setBaseSubSTITReadOnly(icmsReadOnly);

        //vlrSubSTReadOnly
        pui.setVlrSubSTReadOnly(icmsReadOnly);

        //baseST
        pui.setBaseSTUfDestReadOnly(icmsReadOnly);

        //vlrIcmsUf
        pui.setVlrIcmsUFDestReadOnly(icmsReadOnly);

        //baseSTANTReadOnly
        pui.setBaseSTANTReadOnly(icmsReadOnly);

        //aliqICMSReadOnly
        pui.setAliqICMSReadOnly(icmsReadOnly);

        //Tabelas por fornecedor nao permite alterar o preco unitario
        if (usaTabelaPorFornecedorCR) {
            // Supplier price tables override any earlier unlocking of the unit price, so this must
            // stay after those rules.
            pui.setVlrUnitReadOnly(true);
        }

        //Controle da nota com origem no B2B
        boolean b2bMode = AuthenticationInfo.getCurrent().getCodContato() != null;

        // B2B mode is set when the current user has a contact code. It forces these fields
        // read-only regardless of everything above, so it must remain after them.
        if (b2bMode) {
            pui.setControleReadOnly(true);
            pui.setControleDestReadOnly(true);
            pui.setPercDescReadOnly(true);
            pui.setVlrUnitReadOnly(true);
            pui.setVlrTotReadOnly(true);
            pui.setVlrLiqReadOnly(true);
            pui.setCodLocalOrigReadOnly(true);
            pui.setCodLocalDestReadOnly(true);
        }
        
        
        //CAMPO QTDPENDENTE SEMPRE É SOMENTE LEITURA
        pui.setQtdPendenteReadOnly(true);
        
        // A null TIPMOV makes indexOf throw. Conferred quantity and invoicing are editable only
        // for the listed movement types.
        if("P-O-V-C-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
        	pui.setQtdConferidaReadOnly(false);
        	pui.setFaturarReadOnly(false);
        }else {
        	pui.setQtdConferidaReadOnly(true);
        	pui.setFaturarReadOnly(true);
        }
        
        // This only ever locks the field. When global series applies, pui keeps the value it
        // already had.
        if (!NumeroSerieGlobalHelper.usaSerieGlobal()
        		||!NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO)
        		|| !ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))) {
        	pui.setNrSerieReservaReadOnly(true);
        }
    }

    /**
     * Registers the queries and field metadata the formula evaluator can use. Inside the markers,
     * TOP 0 and ROWNUM < 1 yield no rows, while the NORMAL block filters by the ? parameter.
     */
    public void inicializaContextoFormula() throws Exception {
        StringBuffer sbNota;
        StringBuffer sbProd;
        StringBuffer sbGrupo;
        StringBuffer sbEmp;

        initFormulaInfo();
        EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
        formulaInfo.regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
        // VLRLIQ is exposed to formulas as a calculated field that always resolves to 0.0.
        formulaInfo.regInfoItens.addCalculatedField(new ProcessorUtils.CalculatedField("VLRLIQ", "Double", new ProcessorUtils.CalculatedField.Resolver() {
            public Object resolve(DynamicVO vo) {
                return 0.0;
            }

        }));
        formulaInfo.avaliador.registryType("queItens", daoItemNota, formulaInfo.regInfoItens);

        sbNota = new StringBuffer();
        sbNota.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
        sbNota.append("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
        sbNota.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL TGFCAB.NUNOTA = ? ");
        sbNota.append("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sbNota.append("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
        // The operation type is matched by code and by the header's DHTIPOPER, so the header's own
        // version of the operation is used.
        sbNota.append("AND TGFCAB.DHTIPOPER = TPO.DHALTER  NORMAL*/");

        formulaInfo.regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "TGFCAB");
        formulaInfo.sbNota = sbNota.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queCab", formulaInfo.sbNota, formulaInfo.regInfoCab);

        formulaInfo.sbRegiao = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIREG WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODREG = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queRegiao", formulaInfo.sbRegiao);

        formulaInfo.sbCid = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSICID WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODCID = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queCidade", formulaInfo.sbCid);

        formulaInfo.sbVendDM = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODVEND = ?   NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queVendDM", formulaInfo.sbVendDM);

        formulaInfo.sbParcDM = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFPAR WHERE  /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL  CODPARC = ?   NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queParcDM", formulaInfo.sbParcDM);

        sbProd = new StringBuffer();
        sbProd.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODPROD, DESCRPROD, COMPLDESC, CARACTERISTICAS, REFERENCIA, CODGRUPOPROD, CODVOL, MARCA, LOCALIZACAO, CODIPI, CLASSUBTRIB, CODFORMPREC, MARGLUCRO, MULTIPVENDA, DECCUSTO, DECVLR, DECQTD, COMGER, COMVEND, DESCMAX, PESOBRUTO, PESOLIQ, MEDAUX, PRAZOVAL, AGRUPMIN, QTDEMB, ALERTAESTMIN, PROMOCAO, TEMICMS, TEMISS, TEMIPIVENDA, TEMIPICOMPRA, TEMIRF, PERCIRF, TEMINSS, PERCINSS, REDBASEINSS, USOPROD, ORIGPROD, TIPSUBST, CODICMSFAST, TIPLANCNOTA, TIPCONTEST, CODTAB, CODCTACTB, ATIVO, ESTMAX, ESTMIN, APRESDETALHE, SELECIONADO, TITCONTEST, LISCONTEST, CODMOEDA, GRUPOICMS, PERCAUMENTCUSTO, LOCAL, DTALTER, USALOCAL, HOMEPAGE, CODCTACTB2, CODCTACTB3, TEMPOSERV, ENDIMAGEM, CODUSU, CODPARCFORN, CODVOLCOMPRA, CODPRODROI, GRUPODESCPROD, REFFORN, HRDOBRADA, ICMSGERENCIA, CODNAT, CODCENCUS, CODPROJ, M3, TEMCIAP, IMPLAUDOLOTE, CODGAR, DIMENSOES, PERCQUEBRATEC, CODFILTRO, CODCTACTB4, CODGENERO, CODLST, ENDMODROTULO, CNAE, NATUREZAOPERDES, SOLCOMPRA, PADRAO, MOTIVOINCEXC, CONFERE, REMETER, ARREDPRECO, TEMCOMISSAO, COMPONOBRIG, FATTOTAL, CALCULOGIRO, NOMETAB, REDBASEIRF, ALTURA, LARGURA, ESPESSURA, UNIDADE, AP1RCTEGO, CODFORMAPONTA, CONFCEGAPESO, REGRAWMS, CSTIPISAI, CSTIPIENT, ORDCALCCUSTPROD, GRUPOPIS, GRUPOCOFINS, GRUPOCSSL, ACRESCMAX,  DESCMAXFLEX, FLEX ");
        // The placeholder is left for the addCamposAdicionais call below, and sbProd is replaced
        // by that call's result.
        sbProd.append("${campos.adicionais.tgfpro} ");
        sbProd.append("FROM TGFPRO ");
        sbProd.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODPROD = ?   NORMAL*/");

        sbProd = ConstrutorExpressoesHelper.addCamposAdicionais(sbProd.toString(), "TGFPRO", "");
        formulaInfo.regInfoProd = ConstrutorExpressoesHelper.addCamposAdicionais("TGFPRO", "");

        formulaInfo.sbProd = sbProd.toString();
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queProd", formulaInfo.sbProd, formulaInfo.regInfoProd);

        sbGrupo = new StringBuffer();
        sbGrupo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ CODGRUPAI, LIMCURVA_B, LIMCURVA_C, COMCURVA_A, COMCURVA_B, COMCURVA_C, AREAOCUPUNID, QTDEXPOSICAO ");
        sbGrupo.append("FROM TGFGRU ");
        sbGrupo.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODGRUPOPROD = ?  NORMAL*/");
        formulaInfo.sbGrupo = sbGrupo.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queGrupo", formulaInfo.sbGrupo);

        // Unlike the other lookups, this one binds two parameters, CODTIPVENDA and DHALTER.
        formulaInfo.sbTipNeg = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TGFTPV WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/  /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODTIPVENDA = ? AND DHALTER = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queTipNeg", formulaInfo.sbTipNeg);

        formulaInfo.sbUsuario = "SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ * FROM TSIUSU WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODUSU = ?  NORMAL*/";
        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queUsuario", formulaInfo.sbUsuario);

        sbEmp = new StringBuffer();
        sbEmp.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
        sbEmp.append("FROM TGFEMP ");
        sbEmp.append("WHERE /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/ /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/ /*NORMAL CODEMP = ?  NORMAL*/");
        formulaInfo.sbEmp = sbEmp.toString();

        ConstrutorExpressoesHelper.registryTypeSql(formulaInfo.avaliador, "queEmp", formulaInfo.sbEmp);

    }

    /**
     * Null codProd is passed on to posicionaProduto.
     */
    public void inicializaNota(BigDecimal nuNota) throws Exception {
        inicializaNota(nuNota, null);
    }

    public void inicializaNota(DynamicVO notaVO) throws Exception {
        inicializaNota(notaVO, null);
    }

    public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws Exception {
        // The header is reloaded only when none is loaded or NUNOTA differs, compared as int
        // values. nuNota must not be null. posicionaProduto runs in both cases.
        if (cabVO == null || cabVO.asInt("NUNOTA") != nuNota.intValue()) {
            DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            inicializaVariaveis(vo);
        }

        posicionaProduto(codProd);
    }

    public void inicializaNota(DynamicVO notaVO, BigDecimal codProd) throws Exception {
        // The given notaVO is used only when its NUNOTA differs from the loaded one. Otherwise the
        // current cabVO is kept.
        if (cabVO == null || cabVO.asInt("NUNOTA") != notaVO.asInt("NUNOTA")) {
            inicializaVariaveis(notaVO);
        }

        posicionaProduto(codProd);
    }

}
