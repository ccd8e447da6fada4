package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class CentralItemNota {

    /**
     * Sixty-four significant digits with HALF_UP keep percentage and discount divisions from
     * losing precision. Rounding to two places happens only where a value is stored.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);


    private DynamicVO cabVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean ehCompra;
    private boolean ehVenda;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramEditMPSomaExt;
    private boolean paramEditMPSomaPreco;
    private boolean paramEditMPSomaCusto;
    private boolean paramSuporteKitSW;
    private boolean paramUsaDescontoBonificacao;
    private boolean paramUsaDescontoFOB;
    private boolean paramUsaDescontoPorRegiaoFOB;
    private boolean paramUsaSimulacaoFormasPagamento;
    private boolean paramUsaZerarDescontoTipNeg;
    private boolean paramTemMpRequisicao;
    private boolean paramTemMpTransferencia;
    private boolean paramTemMpCompra;
    private boolean paramTemMpVenda;
    private int paramDecCusto;
    private int paramDecVlrVolAlt;
    private int paramRecalculaPrecoAlteraTipNeg;
    private int paramTipoTabela;
    private boolean usaTabelaPorTOP;
    private boolean paramConfKitInd;
    private boolean paramUsaPercDescFobVenda;

    /**
     * Sets the bonus discount as a percentage of cost times quantity, rounded to two places.
     * Example: VLRCUS 10, QTDNEG 5, VLRDESCBONIF 5 gives 10.00. A zero bonus or zero base sets 0
     * instead of dividing.
     */
    private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception {
        BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
        if ((itemVO.asDouble("VLRDESCBONIF") == 0.0) || (vlrTot.doubleValue() == 0.0)) {
            itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
            return;
        }
        itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
    }

    /**
     * Keeps the current discount: recalculaDesconto is false.
     */
    private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS) throws Exception {
        reinicializaVlrUnit(itemNotaVO, nuNota, calculaICMS, false);
    }

    private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto) throws Exception {
        ParamsReinicializacaoProduto params = new ParamsReinicializacaoProduto();
        params.itemNotaVO = itemNotaVO;
        params.nuNota = nuNota;
        params.calculaICMS = calculaICMS;
        params.recalculaDesconto = recalculaDesconto;
        reinicializaVlrUnit(params);
    }

    private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao) throws Exception {
        DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO;
        BigDecimal nuNota = paramsReinicializacao.nuNota;
        boolean calculaICMS = paramsReinicializacao.calculaICMS;
        boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
        // The overloads above never set campoAlterado, so this is false for them. When true, the
        // existing discount is kept even if zeroing is enabled.
        boolean alterandoPercDescFOB = "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);

        boolean somarMP = false;

        KitIndependenteHelper kitInd = null;

        boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
        DynamicVO produtoPaiVO = null;

        // With independent-kit configuration, summing comes from the kit's own settings, and a
        // component uses its parent's settings. Otherwise the global parameters decide. somarMP is
        // true under kit configuration only when kitInd is non-null and configured.
        if (paramConfKitInd) {
            if (ehMateriaPrima) {
                produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
                if (produtoPaiVO != null) {
                    kitInd = new KitIndependenteHelper(produtoPaiVO);
                }
            } else {
                kitInd = new KitIndependenteHelper(itemNotaVO);
            }
            if ((kitInd != null) && kitInd.possuiConfiguracaoKit()) {
                somarMP = kitInd.isSomaCustoCompAoKit() || kitInd.isSomaPrecoCompAoKit();
            }
        } else {
            somarMP = paramEditMPSomaApenasKit || paramEditMPSomaCusto || paramEditMPSomaPreco || paramEditMPSomaExt;
        }

        // Raw-material items are repriced only when their values are summed into the kit.
        if ((!ehMateriaPrima) || (somarMP)) {
            BigDecimal precoComponente = null;
            // Prices are left untouched unless the parameter forces recalculation (1), the
            // product's TIPLANCNOTA is Q, or this is a sale using a per-TOP table, FOB, regional
            // FOB or FOB-sale discounts, or payment-form simulation.
            if ((paramRecalculaPrecoAlteraTipNeg != 1) && (!"Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA"))) &&
                    ((!ehVenda) || ((!usaTabelaPorTOP) && (!paramUsaDescontoFOB) && (!paramUsaDescontoPorRegiaoFOB) && (!paramUsaSimulacaoFormasPagamento) && (!paramUsaPercDescFobVenda))))
                return;
            boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
            if ((ehMateriaPrima) && (precoKit) && (paramConfKitInd) && (kitInd.possuiConfiguracaoKit())) {
                if (kitInd.isRecebePrecoComponente()) {
                    precoComponente = buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
                }
            }
            // Repricing needs a price table, a positive price from the kit composition, or the
            // session flag that allows a missing NUTAB.
            if ((itemNotaVO.asBigDecimal("NUTAB") != null) || ((precoComponente != null) && (precoComponente
                    .doubleValue() > 0.0D)) || (JapeSession.getPropertyAsBoolean(
                    AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, false))) {
                ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
                params.codProd = itemNotaVO.asBigDecimal("CODPROD");
                params.codVol = itemNotaVO.asString("CODVOL");
                params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
                params.controle = itemNotaVO.asString("CONTROLE");
                params.nuNota = nuNota;
                params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");

                params.fMP = ehMateriaPrima(itemNotaVO);
                params.zerarDesconto = ((paramUsaZerarDescontoTipNeg) && (recalculaDesconto) && (!alterandoPercDescFOB));
                params.precoAbaComponentes = precoComponente;
                params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
                params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
                // Discount fields are cleared only when zeroing is enabled, a discount
                // recalculation was asked for, and the change is not to PERCDESCFOB.
                if (params.zerarDesconto) {
                    itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
                    itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                }

                ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
                // This is taken from the VLRDESC and VLRTOT still on the item, before
                // calcularValorTotal replaces them. Example: 333.33 / 1000 * 100 gives 33.333, not
                // 33.33.
                BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
                if ((recalculaDesconto) && (itemNotaVO.asDouble("VLRTOT") > 0.0) && (itemNotaVO.asDouble("VLRDESC") > 0.0)) {
                    percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
                }
                itemNotaVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
                itemNotaVO.setProperty("CONTROLE", pui.getControle());
                itemNotaVO.setProperty("CODVOL", pui.getCodVol());
                itemNotaVO.setProperty("USOPROD", pui.getUsoProd());
                itemNotaVO.setProperty("CUSTO", pui.getCusto());
                itemNotaVO.setProperty("NUTAB", pui.getNuTab());
                itemNotaVO.setProperty("PRECOBASE", pui.getPrecoBase());
                itemNotaVO.setProperty("VLRCUS", pui.getVlrCus());
                // The previous PERCDESC may be a rounded figure that no longer gives back VLRDESC.
                // Example: VLRTOT 1000.00 with PERCDESC 33.33 gives 333.30, but VLRDESC is 333.33.
                // In that case, if pricing kept the same percentage, the full-precision value is
                // saved as a transient property. PERCDESC is read here before it is overwritten
                // below.
                if (percDescPrecisaoMaxima.doubleValue() > 0.0D) {
                    boolean temPerdaDePrecisao = true;
                    if ((itemNotaVO.asDouble("VLRTOT") > 0.0) && (itemNotaVO.asDouble("PERCDESC") > 0.0)) {
                        BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100, mathCtx);
                        temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;
                    }
                    if ((temPerdaDePrecisao) && (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue())) {
                        // Without accepting transient properties, the VO would not take a property
                        // that is not in the entity.
                        itemNotaVO.setAceptTransientProperties(true);
                        itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                    }
                }
                itemNotaVO.setProperty("PERCDESC", pui.getPercDesc());
                itemNotaVO.setProperty("VLRUNIT", pui.getVlrUnit());
                itemNotaVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
                // Only keys the item already has are copied; any others are ignored.
                if ((params.camposDinamicos != null) && (!params.camposDinamicos.isEmpty())) {
                    Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        String fieldName = entry.getKey();
                        Object fieldValue = entry.getValue();
                        if (itemNotaVO.containsProperty(fieldName)) {
                            itemNotaVO.setProperty(fieldName, fieldValue);
                        }
                    }
                }
                // kitInd is non-null here, because somarMP with kit configuration implies a
                // configured kitInd.
                if ((!ehMateriaPrima) && (somarMP) && (paramConfKitInd) && (kitInd.possuiConfiguracaoKit())) {
                    kitInd.setModoContextual(true);
                    if (kitInd.isSomaCustoCompAoKit()) {
                        kitInd.somarCustoCompAoKit();
                    }
                    if (kitInd.isSomaPrecoCompAoKit()) {
                        kitInd.somarPrecoCompAoKit();
                    }
                }
                // With table type parameter 7, a sale whose TOP has USARPRECOCUSTO P or D must
                // have found a table.
                if ((paramTipoTabela == 7) && (ehVenda) && ("P-D".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) && (itemNotaVO
                        .getProperty("NUTAB") == null)) {
                    throw new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação.");
                }
                double vlrCus = itemNotaVO.asDouble("VLRCUS");
                // Bonus discounts require the unit price to equal cost. The per-unit bonus,
                // rounded to the product's DECVLR, is then subtracted. Example: cost 10, bonus 5,
                // quantity 4 gives 1.25 per unit and VLRUNIT 8.75.
                if ((paramUsaDescontoBonificacao) && (itemNotaVO.asDouble("VLRDESCBONIF") > 0.0) && (vlrCus > 0.0)) {
                    if (itemNotaVO.asDouble("VLRUNIT") != vlrCus)
                        throw new IllegalStateException("Bonificação é incompatível com digitação de preço.");
                    itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - BigDecimalUtil.getRoundedDouble(itemNotaVO
                            .asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG"), this.prodVO.asInt("DECVLR"))));
                }

                boolean isUnidadeAlternativa = !StringUtils.safelyEquals(this.prodVO.asString("CODVOL"),
                        itemNotaVO.asString("CODVOL"));
                // Values are converted to the alternative unit so that calcularValorTotal works in
                // the negotiated unit, then converted back afterwards. The two conversions must
                // bracket the call.
                if (isUnidadeAlternativa) {
                    br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils
                            .converterUNPadraoParaUNAlternativa(itemNotaVO);
                }

                calcularValorTotal(recalculaDesconto, itemNotaVO, false, isUnidadeAlternativa);

                if (isUnidadeAlternativa) {
                    br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils
                            .converterUNAlternativaParaUNPadrao(itemNotaVO);
                }

                // ICMS is always cleared first, so it never keeps a stale value when calculaICMS
                // is false.
                getImpostosHelpper().zerarICMS(itemNotaVO);
                if (calculaICMS) {
                    getImpostosHelpper().calcularImpostosItem((ItemNotaVO) itemNotaVO
                            .wrapInterface(ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
                }
                // Components and summing items stop here. A configured kit distributes itself to
                // its components; any other item goes to the legacy kit proration.
                if ((ehMateriaPrima) || (somarMP))
                    return;
                if ((kitInd != null) && (kitInd.possuiConfiguracaoKit())) {
                    kitInd.distribuirKitAosComp();
                    return;
                }
                SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
                suporteKit.ratearKit();
            }
        }
    }

    /**
     * Returns PRECO from the first TGFICP row matching kit, component, origin location and trimmed
     * control, or null when no row matches. The result set is closed before the session.
     */
    private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql queComposicaoProduto = new NativeSql(jdbc);
            queComposicaoProduto.appendSql("SELECT PRECO FROM TGFICP WHERE CODPROD = :CODPRODKIT AND CODMATPRIMA = :CODMATPRIMA ");
            queComposicaoProduto.appendSql(" AND CODLOCALMP = :CODLOCAL ");
            queComposicaoProduto.appendSql(" AND CONTROLEMP = :CONTROLE ");

            queComposicaoProduto.setNamedParameter("CODPRODKIT", codProdPai);
            queComposicaoProduto.setNamedParameter("CODMATPRIMA", itemComponenteVO.asBigDecimal("CODPROD"));
            queComposicaoProduto.setNamedParameter("CODLOCAL", itemComponenteVO.asBigDecimal("CODLOCALORIG"));
            queComposicaoProduto.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")));

            ResultSet rset = null;

            try {
                rset = queComposicaoProduto.executeQuery();
                if (rset.next()) {
                    return rset.getBigDecimal(1);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }


        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return null;
    }

    /**
     * Always false unless legacy kit support or independent-kit configuration is on. Which
     * parameter applies depends on TIPMOV's group. For sales, kit configuration alone is enough.
     * USOPROD must be D or M, and null counts as empty.
     */
    private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
        if ((!paramSuporteKitSW) && (!paramConfKitInd)) return false;
        boolean temMp = false;
        if ("J-Q-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpRequisicao;
        } else if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpTransferencia;
        } else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = paramTemMpCompra;
        } else if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1) {
            temMp = (paramTemMpVenda) || (paramConfKitInd);
        }
        if ((temMp) && (Arrays.asList(new String[]{"D", "M"}).contains(
                StringUtils.getNullAsEmpty(itemVO.asString("USOPROD"))))) {
            return true;
        }
        return false;
    }

    /**
     * Order of precedence: alternative volume, then purchase cost decimals, then the product's
     * DECVLR, then 2.
     */
    private int getCasasDecimais(boolean volumeAlternativo) throws Exception {
        if (volumeAlternativo) {
            return paramDecVlrVolAlt;
        }
        if (ehCompra) {
            return paramDecCusto;
        }
        if (prodVO != null) {
            return prodVO.asInt("DECVLR");
        }
        return 2;
    }

    public static class CalculoDescontoInfo {
        public BigDecimal curDesc = BigDecimal.ZERO;
        public BigDecimal curDescDistribuido = BigDecimal.ZERO;
        public BigDecimal curDescMax = BigDecimal.ZERO;
        public BigDecimal curDif = BigDecimal.ZERO;
        public BigDecimal curTotTab = BigDecimal.ZERO;
    }

    public static class CentralItemNotaInfo {
        public String labelControleEstoque;
        public String listaOpcoesControleEstoque;
        public String tipControleEstoque;
        public String tipLancNota;
    }

    public static class VariaveisDesconto {
        public double CPROG = 0.0D;
        public double CPROV = 0.0D;
        public double CTIP = 0.0D;
        public double CVGP = 0.0D;
        public double LIQ = 0.0D;
        public double MIN = 0.0D;
        public double TAB = 0.0D;
    }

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
    }

    private static class ParamsReinicializacaoProduto {
        private DynamicVO itemNotaVO;
        private BigDecimal nuNota;
        private boolean calculaICMS;
        private boolean recalculaDesconto;
        private String campoAlterado;

    }

    /**
     * Fallback chain for the origin location, where each step runs only while the result is still
     * zero: item value, product/company default, company default, last location typed, partner
     * default, product default, user parameter, then lowest location with stock. Returns zero,
     * never null, when nothing is found.
     */
    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia) throws Exception {
        String tipMov = cabVO.asString("TIPMOV");
        boolean ehCompra = ComercialUtils.ehCompra(tipMov);
        boolean ehVenda = ComercialUtils.ehVenda(tipMov);
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigItem);

        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoProdutoEmpresa(cabVO.asBigDecimal("CODEMP"), codProd);
        }

        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoEmpresa(cabVO, sequencia);
        }

        if (codLocalOrigItem.intValue() == 0) {
            if (MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
                // During basic item checks, the previous item's location is reused; otherwise the
                // last location on the note is used.
                if (verificacoesBasicasItem)
                    codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
                else {
                    codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0) {
            if (("S".equals(topVO.asString("SUGERELOCALPARC")))) {
                BigDecimal codParc = BigDecimal.ZERO;
                // Sales look at the sender partner code and purchases at the partner code. The
                // code only decides whether the Parceiro default is read.
                if (ehVenda) {
                    codParc = cabVO.asBigDecimalOrZero("CODPARCREMETENTE");
                } else if (ehCompra) {
                    codParc = cabVO.asBigDecimalOrZero("CODPARC");
                }

                if (codParc.intValue() > 0) {
                    DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
                    codLocalOrigItem = parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO");
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0) {
            DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

            codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
        }
        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
        }

        if ((codLocalOrigItem.intValue() == 0) &&
                (MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque"))) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
        }

        return BigDecimalUtil.getValueOrZero(codLocalOrigItem);
    }
}
