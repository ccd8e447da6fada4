package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
    private static final MathContext mathCtx;
    private static final BigDecimal BIGD_100;
    private BigDecimal codProdPaiMP;
    private DynamicVO cabVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean aplicarDescontoUnidadesAlternativas;
    private boolean ehCompra;
    private boolean ehCupomFiscal;
    private boolean distribuindoJuroDesc;
    private boolean paramTruncaVlrTotal;
    private boolean paramUtilizaControle;
    private boolean usaProdutoPorReferenciaNaCentral;
    private boolean validarQtdEntrege;
    private boolean duplicandoNota;
    private boolean permiteLimparDescontoDigitado;

    // Guarda o percentual de desconto com precisao maxima quando o PERCDESC arredondado nao reproduz o VLRDESC
    private void verificaPerdaPrecisao(final DynamicVO itemNotaVO, final BigDecimal nuNota) throws Exception {
        // Runs at most once per VO: an already stored max-precision percent is never recomputed or
        // overwritten.
        if (!itemNotaVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
            BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
            // Only a positive total with a nonzero discount yields a percent. Otherwise it stays
            // zero and nothing is stored.
            if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("VLRDESC") != 0.0) {
                // Example: VLRDESC 1.00 over VLRTOT 300.00 gives 0.3333…%, kept to 64 digits.
                percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC")
                        .divide(itemNotaVO.asBigDecimal("VLRTOT"), CentralItemNota.mathCtx)
                        .multiply(CentralItemNota.BIGD_100, CentralItemNota.mathCtx);
            }
            if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
                boolean temPerdaDePrecisao = true;
                // With no PERCDESC or a non-positive total there is nothing to check against, so a
                // loss is assumed.
                if (itemNotaVO.asDouble("VLRTOT") > 0.0 && itemNotaVO.asDouble("PERCDESC") != 0.0) {
                    final BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(
                            itemNotaVO.asBigDecimalOrZero("PERCDESC"), CentralItemNota.mathCtx).divide(CentralItemNota.BIGD_100,
                            CentralItemNota.mathCtx);
                    // Continuing the example: PERCDESC 0.33 gives 300 × 0.33 / 100 = 0.99. That
                    // differs from VLRDESC 1.00, so the full-precision percent is kept.
                    temPerdaDePrecisao = (BigDecimalUtil.getRounded(vlrDesconto, 2)
                            .compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0);
                }
                if (temPerdaDePrecisao) {
                    // The VO must accept transient properties before this extra, non-entity
                    // property can be set.
                    itemNotaVO.setAceptTransientProperties(true);
                    itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                }
            }
        }
    }

    private boolean temDesontoPorControle(final DynamicVO itemVO) throws Exception {
        // When the parameter is off, the result is false without touching the database.
        if (MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
            JdbcWrapper jdbc = null;
            try {
                final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = entityFacade.getJdbcWrapper();
                final NativeSql sqlPerc = new NativeSql(jdbc);
                sqlPerc.appendSql(
                        " SELECT COUNT(*) AS QTD FROM TGFDES WHERE DTINICIAL <= onlydate(:DT) AND DTFINAL >= onlydate(:DT) ");
                sqlPerc.appendSql(" AND CODPROD = :CODPROD AND nullValue(USADESCCTRL, 'N') = 'S' ");
                sqlPerc.setNamedParameter("DT", cabVO.getProperty("DTNEG"));
                sqlPerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
                final ResultSet rsetPerc = sqlPerc.executeQuery();
                return rsetPerc.next() && rsetPerc.getInt("QTD") > 0;
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return false;
    }


    // Calcula o VLRDESC a partir do VLRTOTLIQREF, descontando os tributos (ST e IPI) do item
    private void resolveVlrDescTotLiqRef(final DynamicVO itemVO, final DynamicVO itemFakeVO, final ImpostosHelpper.InfoAliquota infoAliquota) throws Exception {
        if (infoAliquota == null) {
            return;
        }
        final BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
        // Without ST or IPI there is nothing to remove, and VLRDESC is left as is.
        if (valorTributos.doubleValue() <= 0.0) {
            return;
        }
        final BigDecimal codTabelaIcmsProd = BigDecimalUtil.getValueOrZero(infoAliquota.codigoTabela);
        final BigDecimal modBaseIcmsST = BigDecimalUtil.getValueOrZero(infoAliquota.basIcmSTMod);
        // The proportional split is used unless cusComIcmsBaseSt is set, or a tax table code
        // exists with basIcmSTMod equal to 5.
        if (!infoAliquota.cusComIcmsBaseSt && (codTabelaIcmsProd.compareTo(BigDecimal.ZERO) == 0 || modBaseIcmsST.compareTo(BigDecimal.valueOf(5L)) != 0)) {
            final BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
            // Scales the reference net total down by the share of VLRTOT in the price with taxes.
            // Example: VLRTOT 100, ST 10, IPI 10, VLRTOTLIQREF 108 gives 108 / 120 × 100 = 90, so
            // VLRDESC = 10.
            final BigDecimal vlrTotLiqSemImpostos = itemVO.asBigDecimalOrZero("VLRTOTLIQREF").divide(vlrVenda, CentralItemNota.mathCtx).multiply(itemFakeVO.asBigDecimalOrZero("VLRTOT"));
            final BigDecimal vlrDesc = itemFakeVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTotLiqSemImpostos);
            itemVO.setProperty("VLRDESC", vlrDesc);
        } else {
            final BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
            // Here the table price only acts as a gate; the value used below comes from
            // BASESUBSTIT.
            BigDecimal vlrPauta = BigDecimalUtil.getValueOrZero(this.getImpostosHelpper().buscaPrecoTabelaAtual(codTabelaIcmsProd, codProd));
            if (!infoAliquota.cusComIcmsBaseSt && vlrPauta.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            vlrPauta = itemFakeVO.asBigDecimalOrZero("BASESUBSTIT");
            if (vlrPauta.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            final BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
            // Rates arrive as percents, so 18 becomes 0.18 before use.
            final BigDecimal aliqST = BigDecimalUtil.getValueOrZero(infoAliquota.aliquotaST).divide(BigDecimal.valueOf(100L), CentralItemNota.mathCtx);
            final BigDecimal vlrTotLiqRef = itemVO.asBigDecimalOrZero("VLRTOTLIQREF");
            final BigDecimal aliqIPI = itemFakeVO.asBigDecimalOrZero("ALIQIPI").divide(BigDecimalUtil.CEM_VALUE, CentralItemNota.mathCtx);
            final BigDecimal aliqIcms = itemFakeVO.asBigDecimalOrZero("ALIQICMS").divide(BigDecimalUtil.CEM_VALUE, CentralItemNota.mathCtx);
            final BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
            // VLRDESC = (BASESUBSTIT × QTDNEG × ST rate − VLRTOTLIQREF) / (1 + IPI rate − ICMS
            // rate) + VLRUNIT × QTDNEG.
            BigDecimal vlrDescTotLiqRef = vlrPauta.multiply(qtdNeg).multiply(aliqST).subtract(vlrTotLiqRef);
            vlrDescTotLiqRef = vlrDescTotLiqRef.divide(BigDecimal.ONE.add(aliqIPI).subtract(aliqIcms), CentralItemNota.mathCtx);
            vlrDescTotLiqRef = vlrDescTotLiqRef.add(vlrUnit.multiply(qtdNeg));
            itemVO.setProperty("VLRDESC", vlrDescTotLiqRef);
        }
    }

    private boolean isRecalcularPrecoBase(final DynamicVO itemNotaVO) {
        // A base-price recalculation never happens while a note is being duplicated.
        return itemNotaVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0 && !this.isDuplicandoNota();
    }




    public void ajustarCasasDecimais(final DynamicVO itemVO, final Collection<String> campos) throws Exception {
        final boolean volumeAlternativo = this.isVolumeAlternativo(itemVO);
        final int casasDecimais = this.getCasasDecimais(volumeAlternativo);
        for (final String campo : campos) {
            if ("VLRTOT".equals(campo)) {
                // VLRTOT always ends with 2 places. It is truncated instead of rounded only for a
                // fiscal coupon with the truncation parameter on.
                if (this.ehCupomFiscal && this.paramTruncaVlrTotal) {
                    itemVO.setProperty(campo, BigDecimalUtil.truncateMGE(itemVO.asBigDecimalOrZero(campo), 2));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
                }
            }
            else if ("VLRUNIT".equals(campo)) {
                // Purchases use the global price decimals for VLRUNIT and VLRDESC. Sales use the
                // unit's decimals for VLRUNIT and 2 places for VLRDESC.
                if (this.ehCompra) {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
                }
            }
            else if ("VLRDESC".equals(campo)) {
                if (this.ehCompra) {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), ComercialUtils.getDecimaisPrecoGlobal()));
                } else {
                    itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), 2));
                }
            }
            else {
                // Any other listed field is rounded to the product or alternative-unit decimals.
                itemVO.setProperty(campo, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(campo), casasDecimais));
            }
        }
    }

    private boolean isVolumeAlternativo(final DynamicVO itemVO) throws Exception {
        // prodVO must be loaded with CODVOL before this is called. The alternative-unit lookup
        // only runs when the item's unit differs.
        final boolean volumeIgual = this.prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        DynamicVO volAltVO = null;
        if (!volumeIgual) {
            volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
        }
        return !volumeIgual && volAltVO != null;
    }

    public static void validaBloqueioVlrMenorTabPreco(final DynamicVO itemVO) throws Exception, MGEModelException {
        DynamicVO prodVO = itemVO.asDymamicVO("Produto");
        // The related Produto is used when present; otherwise it is loaded by CODPROD.
        if (prodVO == null) {
            prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
        }
        final boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        final DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
        // Unlike the instance check, this lookup also takes the movement type into account.
        final DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"),
                cabVO.asString("TIPMOV"));
        final boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);
    }

    public static void validaBloqueioVlrMenorTabPreco(final DynamicVO itemVO, final boolean isVolumeAlternativo, final DynamicVO volAltVO) throws Exception, MGEModelException {
        // When the parameter is off, no check is made at all.
        if ((Boolean) MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco")) {
            final DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
            final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            final DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
            final String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
            ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
            MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
            // Applies to TIPMOV P, V or D, skipping operations whose complement is S or A.
            if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
                // The promo price is the floor only when both VLRVENDAPROMO and NUPROMOCAO are
                // positive. Otherwise VLRCUS is used.
                final boolean descPromoVlrVendaPorQtd = itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0 && itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0;
                final BigDecimal vlrTabela = descPromoVlrVendaPorQtd ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
                Double valorUnit;
                // VLRUNIDPAD takes precedence over VLRUNIT whenever it is filled.
                if (itemVO.asBigDecimal("VLRUNIDPAD") == null) {
                    valorUnit = itemVO.asDouble("VLRUNIT");
                } else {
                    valorUnit = itemVO.asDouble("VLRUNIDPAD");
                }
                // With IPI embedded in the price, IPI is added so the comparison is made on equal
                // terms.
                if (itemVO.asDouble("VLRIPI") > 0.0 && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
                    valorUnit += itemVO.asDouble("VLRIPI");
                }
                // Falls back to 2 decimals when the Produto relation or DECVLR cannot be read.
                int decVlr = 2;
                try {
                    decVlr = itemVO.asDymamicVO("Produto").asInt("DECVLR");
                }
                catch (Exception ex) {}
                if (BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue()) {
                    boolean validar = true;
                    // Com IPI embutido, tolera diferencas de arredondamento de ate 0,20
                    if (ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
                        final BigDecimal diferenca = BigDecimalUtil.getRounded(vlrTabela, decVlr).subtract(BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr));
                        // Example: table 10.00 and unit 9.85 differ by 0.15, so there is no error.
                        // The 0.20 limit itself is still accepted.
                        if (diferenca.abs().compareTo(BigDecimal.valueOf(0.2)) <= 0) {
                            validar = false;
                        }
                    }
                    if (validar) {
                        throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E01549", new MGEModelException("Valor unitário não pode ser menor que o preço de tabela."));
                    }
                }
            }
        }
    }

    private void limparDescontoDigitadoItemPromocao(final DynamicVO itemVO) throws Exception {
        // Clears the typed and TGFDES discounts only when promo items may not carry discounts and
        // the caller enabled clearing.
        if (!ComercialUtils.incluirDescontoItemPromocao() && this.permiteLimparDescontoDigitado) {
            itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
            itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
        }
    }

    public void refazerDescontoPorFormulaTipoNegociacao() throws Exception {
        // tpvVO and cabVO must be set. Only items with SEQUENCIA > 0 and USOPROD other than 'D'
        // are revalidated, in sequence order.
        if (this.tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
            final FinderWrapper finderIte = new FinderWrapper("ItemNota",
                    "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", this.cabVO.asBigDecimal("NUNOTA"));
            finderIte.setOrderBy("SEQUENCIA");
            final Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderIte);
            final Iterator<?> ite = itens.iterator();
            while (ite.hasNext()) {
                final DynamicVO itemVO = (DynamicVO) ite.next();
                this.validarDescontoPorFormulaTipoNegociacao(itemVO, null);
            }
        }
    }

    static {
        // Divisions such as VLRDESC / VLRTOT rarely terminate, and BigDecimal.divide without a
        // MathContext throws ArithmeticException for those. Every division here goes through this
        // 64-digit HALF_UP context instead.
        mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        BIGD_100 = BigDecimalUtil.valueOf(100L);
    }

    public static class CalculoDescontoInfo
    {
        public BigDecimal curDesc;
        public BigDecimal curDescDistribuido;
        public BigDecimal curDescMax;
        public BigDecimal curDif;
        public BigDecimal curTotTab;

        /**
         * Fields start at zero so callers can accumulate into them without null checks.
         */
        public CalculoDescontoInfo() {
            this.curDesc = BigDecimal.ZERO;
            this.curDescDistribuido = BigDecimal.ZERO;
            this.curDescMax = BigDecimal.ZERO;
            this.curDif = BigDecimal.ZERO;
            this.curTotTab = BigDecimal.ZERO;
        }
    }

    public boolean isAplicarDescontoUnidadesAlternativas() {
        return this.aplicarDescontoUnidadesAlternativas;
    }

    public void setAplicarDescontoUnidadesAlternativas(final boolean aplicar) {
        this.aplicarDescontoUnidadesAlternativas = aplicar;
    }

    public void setCodProdutoPaiMP(final BigDecimal codProdPaiMP) {
        this.codProdPaiMP = codProdPaiMP;
    }

    public void setValidarQtdEntrege(final boolean validarQtdEntrege) {
        this.validarQtdEntrege = validarQtdEntrege;
    }

    public boolean utilizaControle() {
        return this.paramUtilizaControle;
    }

    public boolean utilizaProdutoPorReferencia() {
        return this.usaProdutoPorReferenciaNaCentral;
    }

    public boolean isDuplicandoNota() {
        return this.duplicandoNota;
    }

    public void setDistribuindoJuroDesc(final boolean distribuindoJuroDesc) {
        this.distribuindoJuroDesc = distribuindoJuroDesc;
    }

    public void setDuplicandoNota(final boolean duplicandoNota) {
        this.duplicandoNota = duplicandoNota;
    }

    public void setPermiteLimparDescontoDigitado(final boolean permiteLimparDescontoDigitado) {
        this.permiteLimparDescontoDigitado = permiteLimparDescontoDigitado;
    }

    public void validaDescontoMensagens(final CalculoDescontoInfo descInfo, final DynamicVO itemNotaVO) throws Exception {
        // Defaults to no validation and a zero extra value.
        this.validaDescontoMensagens(descInfo, itemNotaVO, false, BigDecimal.ZERO);
    }

    public void validaDescontoMensagens(final CalculoDescontoInfo descInfo, final DynamicVO itemNotaVO, final boolean isValidar) throws Exception {
        this.validaDescontoMensagens(descInfo, itemNotaVO, isValidar, BigDecimal.ZERO);
    }

}
