package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import org.jdom.Element;

public class ArmazensGeraisHelper {
    private static final String PARAMETRO_TOPIMPUREZAE_NAO = I18nServerSideBundle.getString("msgParamTOPIMPUREZAE",
            ArmazensGeraisHelper.class);

    /**
     * Plain holder. Only qtd is read in this class.
     */
    public static class DadosImpureza {
        BigDecimal codProd;
        BigDecimal qtd;
        BigDecimal vlrUnit;
        BigDecimal vlrTotal;

        public BigDecimal getVlrUnit() {
            return vlrUnit;
        }

        public void setVlrUnit(BigDecimal vlrUnit) {
            this.vlrUnit = vlrUnit;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(BigDecimal vlrTotal) {
            this.vlrTotal = vlrTotal;
        }

    }

    /**
     * Writes one CompraVendavariosPedido row linking note and sequence to their origin with the
     * quantity served. isFixacao is stored as given.
     */
    public static void gerarNaVarFixacao(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd, BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig, String isFixacao) throws Exception {
        DynamicVO compraVend = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        compraVend.setProperty("NUNOTA", nuNota);
        compraVend.setProperty("NUNOTAORIG", nuNotaOrig);
        compraVend.setProperty("SEQUENCIA", seq);
        compraVend.setProperty("SEQUENCIAORIG", seqOrig);
        compraVend.setProperty("QTDATENDIDA", qtd);
        compraVend.setProperty("FIXACAO", isFixacao);

        dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVend);
    }

    public static void createItensNota(CentralItemNota centralItem, CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, BigDecimal vlrUnit, BigDecimal qtd, BigDecimal vlrTotal, BigDecimal codProd, BigDecimal codLocalOrig, String controle) throws Exception {
        ArmazensGeraisHelper.createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, codLocalOrig, controle, null);
    }

    /**
     * Zero price is allowed by ignorarValidacaoPrecoZero. USOPROD and CODVOL come from product
     * initialisation.
     */
    public static void createItensNota(CentralItemNota centralItem, CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, BigDecimal vlrUnit, BigDecimal qtd, BigDecimal vlrTotal, BigDecimal codProd, BigDecimal codLocalOrig, String controle,
                                       BigDecimal nuNotaOrig) throws Exception {
        CentralItemNota.ParamsInicializacaoProduto paramsInitProd = new CentralItemNota.ParamsInicializacaoProduto();
        paramsInitProd.codProd = codProd;
        paramsInitProd.nuNota = cabVO.asBigDecimal("NUNOTA");
        paramsInitProd.ignorarValidacaoPrecoZero = true;
        ComercialUtils.PrecoUnitarioInfo pui = centralItem.inicializaProduto(paramsInitProd);

        DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");

        itemVO.setProperty("CODPROD", codProd);
        itemVO.setProperty("QTDNEG", qtd);
        itemVO.setProperty("VLRUNIT", vlrUnit);
        itemVO.setProperty("VLRTOT", vlrTotal);
        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        itemVO.setProperty("USOPROD", pui.getUsoProd());
        itemVO.setProperty("CODVOL", pui.getCodVol());
        // With an origin note, CONTROLE is copied from that note's sequence 1 and the controle
        // argument is ignored. Otherwise an empty controle falls back to the product default, and
        // a given one is trimmed.
        if (!BigDecimalUtil.isNullOrZero(nuNotaOrig)) {
            String controleOrig = NativeSql.getString("CONTROLE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = 1", nuNotaOrig);
            itemVO.setProperty("CONTROLE", controleOrig);
        } else {
            itemVO.setProperty("CONTROLE", StringUtils.isEmpty(controle)?pui.getControle():ComercialUtils.trimControleEstoque(controle));
        }

        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        itemVO.setProperty("STATUSNOTA", "L");
        // Without codLocalOrig the default from the new value object stays.
        if (codLocalOrig != null) {
            itemVO.setProperty("CODLOCALORIG", codLocalOrig);
        }
        // Runs after all fields are set and before the element is built, so whatever it sets is
        // part of the persisted state.
        ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);
        ValueObjectManager manager = ValueObjectManager.getSingleton();
        Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);
        PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

        cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
    }

    public static DynamicVO gerarNFTransporte(CACHelper cacHelper, DynamicVO itemPesagemVO, boolean pesoRateado) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // Despite its name, this holds the TOP code parameter for transport notes. An empty
            // value becomes null.
            String paramListaEmpSemPrecoDin = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgearmazem.gerar.nf.transporte.codTipOper"));
            DynamicVO top = getTop(BigDecimalUtil.valueOf(paramListaEmpSemPrecoDin).intValue(), jdbc);
            DynamicVO cabVO = incluiCab(cacHelper, dwfFacade, top, itemPesagemVO, true);
            return cabVO;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delegates with no local, the romaneio flag false and no dsRomaneio.
     */
    public static DynamicVO gerarNotaEntrada(CACHelper cacHelper, ImpostosHelpper helper, CentralItemNota centralItem, DynamicVO itemPesagemVO, boolean pesoRateado, DynamicVO pesagemVO, BigDecimal tipOper, String serie, Date dateEmissao) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            return ArmazensGeraisHelper.criarNota(cacHelper, helper, centralItem, itemPesagemVO, pesoRateado, jdbc, dwfFacade, tipOper.intValue(), serie, dateEmissao, pesagemVO, null, false, null);

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds the romaneio note. With no entry note and no impurity it is created fresh by
     * criarNota; otherwise the entry note is the template, so notaEntradaVO must not be null
     * there. The JDBC session is always closed in finally.
     */
    public static DynamicVO gerarRomaneio(CACHelper cacHelper, ImpostosHelpper helper, CentralItemNota centralItem, DynamicVO notaEntradaVO, DynamicVO itemPesagemVO, boolean pesoRateado, DynamicVO pesagemVO, BigDecimal tipOper, String serie, Date dateEmissao, BigDecimal codLocal, boolean isImpureza, BigDecimal nuLaudo, Element dsRomaneio) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // This session flag is set before any header is saved and is not restored on exit.
            JapeSession.putProperty("CabecalhoNota.confirmando.nota", false);
            DynamicVO top = null;
            DynamicVO notaRomaneioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            //Se é Impureza recupero as infos da nota de comercialiação para ser o modelo
            DynamicVO topOrigemVO = null;
            if (notaEntradaVO == null && !isImpureza) {
                notaRomaneioVO = ArmazensGeraisHelper.criarNota(cacHelper, helper, centralItem, itemPesagemVO, pesoRateado, jdbc, dwfFacade, tipOper.intValue(), serie, dateEmissao, pesagemVO, codLocal, true, dsRomaneio);
            } else {

                // With the impurity parameter on, both TOPs come from the impurity TOP parameter,
                // and 0 means it is unset, which raises CORE_E07035. Impurity with the parameter
                // off takes the else branch and the entry note's TOP.
                if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza") && isImpureza) {
                    int codTipOperImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper");
                    if (codTipOperImpureza == 0) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07035", new Exception(PARAMETRO_TOPIMPUREZAE_NAO));
                    }
                    topOrigemVO = getTop(codTipOperImpureza, jdbc);
                    top = getTop(codTipOperImpureza, jdbc);
                }
                else {
                    topOrigemVO = notaEntradaVO.asDymamicVO("TipoOperacao");
                    top = getTop(tipOper.intValue(), jdbc);
                }
                ValueObjectManager manager = ValueObjectManager.getSingleton();
                manager.copyValueObject(notaEntradaVO, notaRomaneioVO);
                // The key, references and NUNOTA are cleared so the copy is not tied to the entry
                // note's record.
                notaRomaneioVO.setPrimaryKey(null);
                notaRomaneioVO.clearReferences();

                notaRomaneioVO.setProperty("NUNOTA", null);
                notaRomaneioVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
                notaRomaneioVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
                notaRomaneioVO.setProperty("TIPMOV", top.asString("TIPMOV"));
                notaRomaneioVO.setProperty("PENDENTE", top.asString("PENDENTE"));
                notaRomaneioVO.setProperty("STATUSNOTA", "A");
                // The electronic invoice keys, statuses, protocols and lots of the entry note must
                // not carry over to the copy.
                notaRomaneioVO.setProperty("CHAVENFE", null);
                notaRomaneioVO.setProperty("STATUSNFE", null);
                notaRomaneioVO.setProperty("STATUSNFSE", null);
                notaRomaneioVO.setProperty("NUMREGDPEC", null);
                notaRomaneioVO.setProperty("DHREGDPEC", null);
                notaRomaneioVO.setProperty("NUMALEATORIO", null);
                notaRomaneioVO.setProperty("NUMPROTOC", null);
                notaRomaneioVO.setProperty("DHPROTOC", null);
                notaRomaneioVO.setProperty("NULOTENFE", null);
                notaRomaneioVO.setProperty("NULOTENFSE", null);
                notaRomaneioVO.setProperty("CHAVENFSE", null);
                notaRomaneioVO.setProperty("DTNEG", dateEmissao);
                notaRomaneioVO.setProperty("DTENTSAI", dateEmissao);
                notaRomaneioVO.setProperty("DTFATUR", dateEmissao);
                notaRomaneioVO.setProperty("DTMOV", dateEmissao);
                // Only modality C drops the copied number. Other modalities keep the entry note's
                // NUMNOTA unless the impurity rule below replaces it.
                if ("C".equals(pesagemVO.asString("MODALIDADE"))) {
                    notaRomaneioVO.setProperty("NUMNOTA", null);
                }
                // For impurity the entry note's NUMNOTA is reused only when the TOP has
                // BASENUMERACAO = S.
                if (isImpureza && MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza")) {
                    BigDecimal no = NativeSql.getBigDecimal("TGFCAB.NUMNOTA ", "TGFCAB", " TGFCAB.NUNOTA = ?", notaEntradaVO.asBigDecimal("NUNOTA"));
                    if ("S".equals(top.asString("BASENUMERACAO"))) {
                        notaRomaneioVO.setProperty("NUMNOTA", no);
                    }
                }
                // The header is saved before any item because each item below takes its NUNOTA
                // from notaRomaneioVO after this call.
                cacHelper.incluirAlterarCabecalho(AuthenticationInfo.getCurrent(), PrePersistEntityState.build(dwfFacade, "CabecalhoNota", notaRomaneioVO, null, null));

                BigDecimal qtdNeg = BigDecimal.ZERO;
                BigDecimal vlrUnit = BigDecimal.ZERO;
                if (isImpureza) {
                    if (pesoRateado) {
                        BigDecimal pesLiqa = pesagemVO.asBigDecimal("PESOLIQ");
                        // When PESOROMANEIO is null or not positive, the whole PESOLIQ is used.
                        if (itemPesagemVO.asBigDecimal("PESOROMANEIO") != null && itemPesagemVO.asBigDecimal("PESOROMANEIO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                            // Scales the net weight by this item's share of the corrected weight,
                            // e.g. 30000 * 10000 / 25000 = 12000. A zero PESOCORRIGIDO throws
                            // ArithmeticException.
                            pesLiqa = pesagemVO.asBigDecimal("PESOLIQ").multiply(itemPesagemVO.asBigDecimal("PESOROMANEIO"),BigDecimalUtil.MATH_CTX).divide(pesagemVO.asBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        }
                        DadosImpureza dados;

                        dados = gerarDadosNotaImpureza(dwfFacade, pesLiqa, itemPesagemVO.asBigDecimal("NUMCONTRATO"), nuLaudo);
                        qtdNeg = dados.getQtd();
                    }
                    else {
                        // Impurity passes false as the last flag and non-impurity passes true.
                        // Only the prorated non-impurity case passes PESOROMANEIO; the others pass
                        // zero. Missing weights become zero.
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, false);
                    }
                }
                else {
                    if (pesoRateado) {
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), true);
                    }
                    else {
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, true);
                    }
                }

                // Recupera o valor unitário da nota entrada
                if ("A".equals(pesagemVO.asString("MODALIDADE"))) {
                    vlrUnit = getValorUnitarioComNotaVinculada(itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), notaEntradaVO.asBigDecimalOrZero("NUNOTA"), dwfFacade);
                }
                else {
                    vlrUnit = getValorUnitarioComNotaVinculadaComercializacao(notaEntradaVO.asBigDecimalOrZero("NUNOTA"), dwfFacade);
                }

                // One romaneio item per entry item. Each one gets the full qtdNeg, not a share of
                // it.
                Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaEntradaVO.asBigDecimal("NUNOTA")}));
                for (DynamicVO itemVO : itens) {
                    DynamicVO itemRomaneioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                    manager.copyValueObject(itemVO, itemRomaneioVO);
                    itemRomaneioVO.setPrimaryKey(null);
                    itemRomaneioVO.clearReferences();
                    if (isImpureza) {
                        // Impurity items swap the product for the one in the impurity product
                        // parameter.
                        itemRomaneioVO.setProperty("CODPROD", new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codProd")));
                    }
                    itemRomaneioVO.setProperty("NUNOTA", notaRomaneioVO.asBigDecimal("NUNOTA"));
                    itemRomaneioVO.setProperty("SEQUENCIA", null);
                    itemRomaneioVO.setProperty("QTDNEG", qtdNeg);
                    // Impurity keeps the entry item's VLRUNIT (null becomes zero). VLRTOT = qtdNeg
                    // * price, e.g. 12000 * 1.5 = 18000.
                    itemRomaneioVO.setProperty("VLRUNIT", (isImpureza) ? itemVO.asBigDecimalOrZero("VLRUNIT") : vlrUnit);
                    itemRomaneioVO.setProperty("VLRTOT", qtdNeg.multiply((isImpureza) ? itemVO.asBigDecimalOrZero("VLRUNIT") : vlrUnit,BigDecimalUtil.MATH_CTX));

                    if (topOrigemVO != null) {
                        // Any CALCICMS that is a substring of "A-C", such as A or C, clears
                        // CODTRIB on the copied item.
                        if ("A-C".indexOf(topOrigemVO.asString("CALCICMS")) > -1) {
                            itemRomaneioVO.setProperty("CODTRIB", null);
                        }
                    }
                    ComercialUtils.atualizarAtualEstoque(itemRomaneioVO, notaRomaneioVO);

                    Element itemElem = manager.buildElementFromValueObject(itemRomaneioVO, true, "row", null);
                    PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

                    cacHelper.incluirAlterarItem(itemRomaneioVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
                    //gera variaveis
                    BigDecimal nuNotaOrig = itemVO.asBigDecimal("NUNOTA");
                    // A null sequence, on the origin item or on the saved copy, falls back to 1.
                    // No link rows are made for impurity.
                    BigDecimal seqNotaOrig =itemVO.asBigDecimal("SEQUENCIA")!=null? itemVO.asBigDecimal("SEQUENCIA"):new BigDecimal(1);
                    if(!isImpureza){
                        gerarNaVar(dwfFacade,
                                itemRomaneioVO.asBigDecimal("NUNOTA"),
                                itemRomaneioVO.asBigDecimal("QTDNEG"),
                                itemRomaneioVO.asBigDecimal("SEQUENCIA")!=null?
                                itemRomaneioVO.asBigDecimal("SEQUENCIA") : new BigDecimal(1), nuNotaOrig,seqNotaOrig);
                    }
                }

                // Reads NAOINCCONF from the latest version (highest DHALTER) of the chosen TOP.
                // The note is confirmed here only when it is N.
                String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
                if ("N".equals(atuaEst)) {
                    boolean confirmarMesmoComAvisos = true;
                    BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
                    Boolean oldValue = (Boolean)JapeSession.getProperty("ignorar.liberacao.alcada");
                    try {
                        if (confirmarMesmoComAvisos) {
                            // ignorar.liberacao.alcada is forced true only during confirmation,
                            // and the previous value is put back in finally even if confirmation
                            // throws.
                            JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                        }

                        ConfirmacaoNotaHelper.confirmarNota(notaRomaneioVO.asBigDecimal("NUNOTA"), barramento);
                    } finally {
                        if (confirmarMesmoComAvisos) {
                            JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                        }
                    }
                }

                // Taxes are recalculated only after all items are saved and any confirmation has
                // run.
                helper.carregarNota(notaRomaneioVO.asBigDecimal("NUNOTA"));
                helper.calculaICMS(true);

            }
            return notaRomaneioVO;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
