/*
 * Computes the interstate ICMS rate-difference (DIFAL) and poverty-fund (FCP) amounts for one
 * invoice item, and writes them into the item's DadosImpostoItemNota and ItemNotaVO. Callers set
 * up an instance through the setters and then call calculaPartilhaItem for each item. That method
 * skips items whose origin and destination state are the same and decides whether DIFAL applies.
 * It then has resolveAliquotaInternaEPercFCP load the per-product rates, works out base and rate
 * according to tipoCalculoDifal, and splits the result between destination and sender. The working
 * fields aliqInterna, percFundoPobreza, percRedBaseDifal, baseParaDifal and baseFundoPobreza are
 * overwritten during each call, so an instance carries state from the last item it computed.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaDiferencialAliquotaHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

import javax.ejb.FinderException;

public class PartilhaICMSInterestadual {
    /**
     * Static and shared by all instances; it is set in the static initializer at the end of the
     * class.
     */
    private static MathContext mathContext;
    private int codUfOrigem;
    private int codUfDestino;
    private BigDecimal aliqIntDestAliq;
    private BigDecimal percPartDifal;
    private BigDecimal percIcmsFcpAliq;
    private BigDecimal baseParaDifal;
    /**
     * Destination UF abbreviations, compared with the UF column of UnidadeFederativa, for which
     * items with a zero ICMS rate and one of the listed tax codes get no DIFAL; null means no
     * state qualifies.
     */
    private Collection<String> ufsDestinoBeneficioDifal;
    /**
     * Selects the branch taken in calculaPartilhaItem; the values match the constants in
     * TipoCalculoDifal, and any value not handled there zeroes the DIFAL base.
     */
    private int tipoCalculoDifal;
    private BigDecimal percRedBaseDestinoAliq;
    /**
     * percRedBaseDifal, aliqInterna and percFundoPobreza are working values that
     * resolveAliquotaInternaEPercFCP refills before each calculation; their zero defaults matter
     * only before the first call.
     */
    private BigDecimal percRedBaseDifal;
    private BigDecimal aliqInterna;
    private BigDecimal percFundoPobreza;
    private boolean empresaOptantePeloSimples;
    private BigDecimal baseFundoPobreza;
    private boolean zerarDifalRem;
    private boolean hasRepDifalFcp;
    /**
     * Formula codes, where zero means no formula and the built-in arithmetic is used; the base
     * formula is read for types 8 and 10, the two value formulas only for type 10.
     */
    private BigDecimal codFormBasDifal;
    private BigDecimal codFormVlrDifal;
    private BigDecimal codFormVlrFcpDifal;
    /**
     * Same value as the literal 6 that calculaPartilhaItem compares with the product's
     * CLASSUBTRIB.
     */
    private static final int CLASS_ST_PETROLEO = 6;

    public PartilhaICMSInterestadual() {
        this.percRedBaseDifal = BigDecimal.ZERO;
        this.aliqInterna = BigDecimal.ZERO;
        this.percFundoPobreza = BigDecimal.ZERO;
        this.codFormBasDifal = BigDecimal.ZERO;
        this.codFormVlrDifal = BigDecimal.ZERO;
        this.codFormVlrFcpDifal = BigDecimal.ZERO;
    }

    public void setCodUfOrigem(int codUfOrigem) {
        this.codUfOrigem = codUfOrigem;
    }

    public void setCodUfDestino(int codUfDestino) {
        this.codUfDestino = codUfDestino;
    }

    /**
     * Fallback destination internal rate, used directly for CT-e and kept when no
     * AliquotaInternaDestino row exists for the product.
     */
    public void setAliqIntDestino(BigDecimal aliqIntDest) {
        this.aliqIntDestAliq = aliqIntDest;
    }

    public void setPercPartDifal(BigDecimal percPartDifal) {
        this.percPartDifal = percPartDifal;
    }

    public void setPercIcmsFcp(BigDecimal percIcmsFcp) {
        this.percIcmsFcpAliq = percIcmsFcp;
    }

    /**
     * Must be set before each item for types 0, 1 and 6, which read it as input; type 1 also
     * scales it in place, so reusing the value across items applies the reduction twice.
     */
    public void setBaseParaDifal(BigDecimal baseParaDifal) {
        this.baseParaDifal = baseParaDifal;
    }

    public void setUfsDestinoBeneficioDifal(Collection<String> ufs) {
        this.ufsDestinoBeneficioDifal = ufs;
    }

    public int getTipoCalculoDifal() {
        return this.tipoCalculoDifal;
    }

    public void setTipoCalculoDifal(int tipoCalculoDifal) {
        this.tipoCalculoDifal = tipoCalculoDifal;
    }

    public BigDecimal getPercRedBaseDestino() {
        return this.percRedBaseDestinoAliq;
    }

    public void setPercRedBaseDestino(BigDecimal percRedBaseDestino) {
        this.percRedBaseDestinoAliq = percRedBaseDestino;
    }

    public void setEmpresaOptantePeloSimples(boolean empresaOptantePeloSimples) {
        this.empresaOptantePeloSimples = empresaOptantePeloSimples;
    }

    public void setBaseFundoPobreza(BigDecimal baseFundoPobreza) {
        this.baseFundoPobreza = baseFundoPobreza;
    }

    public boolean isZerarDifalRem() {
        return this.zerarDifalRem;
    }

    public void setZerarDifalRem(boolean zerarDifalRem) {
        this.zerarDifalRem = zerarDifalRem;
    }

    public boolean hasRepDifalFcp() {
        return this.hasRepDifalFcp;
    }

    public void setRepDifalFcp(boolean hasRepDifalFcp) {
        this.hasRepDifalFcp = hasRepDifalFcp;
    }

    public BigDecimal getCodFormBasDifal() {
        return this.codFormBasDifal;
    }

    public void setCodFormBasDifal(BigDecimal codFormBasDifal) {
        this.codFormBasDifal = codFormBasDifal;
    }

    public BigDecimal getCodFormVlrDifal() {
        return this.codFormVlrDifal;
    }

    public void setCodFormVlrDifal(BigDecimal codFormVlrDifal) {
        this.codFormVlrDifal = codFormVlrDifal;
    }

    public BigDecimal getCodFormVlrFcpDifal() {
        return this.codFormVlrFcpDifal;
    }

    public void setCodFormVlrFcpDifal(BigDecimal codFormVlrFcpDifal) {
        this.codFormVlrFcpDifal = codFormVlrFcpDifal;
    }

    /**
     * Expects the rate and base fields to be set and dadosImposto to already hold the item's own
     * ICMS base, value and rate; percPartDifal must be non-null whenever DIFAL is computed.
     */
    public void calculaPartilhaItem(DadosImpostoItemNota dadosImposto, ItemNotaVO itemNotaVO, boolean ehCTe) throws Exception {
        // When origin and destination state are the same, nothing is computed and neither
        // dadosImposto nor the item is touched.
        if (this.codUfOrigem != this.codUfDestino) {
            BigDecimal vlrICMSDifAliqDest = BigDecimal.ZERO;
            BigDecimal vlrICMSDifAliq = BigDecimal.ZERO;
            int codTrib = itemNotaVO.asInt("CODTRIB");
            BigDecimal codprod = itemNotaVO.asBigDecimal("CODPROD");
            boolean calcularDifal = true;
            // These tax codes, together with a zero ICMS rate and a destination listed in
            // ufsDestinoBeneficioDifal, turn the calculation off in the check below.
            boolean tributacoesIsentas = codTrib == 40 || codTrib == 41 || codTrib == 50 || codTrib == 51 || codTrib == 60;
            // The UF abbreviation from this lookup feeds both the benefit-list check and the type
            // 7 branch.
            DynamicVO ufDestinoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("UnidadeFederativa", this.codUfDestino);
            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", codprod);
            if (tributacoesIsentas && itemNotaVO.asDouble("ALIQICMS") == (double)0.0F && this.ufsDestinoBeneficioDifal != null && this.ufsDestinoBeneficioDifal.contains(ufDestinoVO.asString("UF"))) {
                calcularDifal = false;
            }

            // Tax code 30 on a product whose CLASSUBTRIB equals CLASS_ST_PETROLEO's value gets no
            // DIFAL.
            if (codTrib == 30 && produtoVO.asInt("CLASSUBTRIB") == 6) {
                calcularDifal = false;
            }

            // For CT-e the two exemptions above are ignored and the calculation always runs.
            if (calcularDifal || ehCTe) {
                // Must run before the branches, because they read the aliqInterna,
                // percFundoPobreza and percRedBaseDifal that it fills.
                this.resolveAliquotaInternaEPercFCP(ehCTe, itemNotaVO);
                // The normal rate is used when positive; otherwise the item's plain rate becomes
                // the interstate rate subtracted below.
                BigDecimal aliquotaNormal = dadosImposto.getAliquotaNormal().doubleValue() > (double)0.0F ? dadosImposto.getAliquotaNormal() : dadosImposto.getAliquota();
                BigDecimal aliquotaPCalculo = BigDecimal.ZERO;
                BigDecimal vlrIcmsPCalculo = BigDecimal.ZERO;
                // Example: internal rate 18, interstate rate 12 and base 1000 give a rate of 6 and
                // a DIFAL of 1000*6/100 = 60.
                if (this.tipoCalculoDifal == 0) {
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(aliquotaNormal);
                    vlrIcmsPCalculo = BigDecimal.ZERO;
                } else if (this.tipoCalculoDifal == 1) {
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna);
                    vlrIcmsPCalculo = dadosImposto.getValor();
                    this.baseParaDifal = BigDecimalUtil.getRounded(this.baseParaDifal.multiply(BigDecimalUtil.CEM_VALUE.subtract(this.percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                } else if (this.tipoCalculoDifal == 2) {
                    this.aliqInterna = BigDecimalUtil.getRounded(this.aliqInterna.multiply(BigDecimalUtil.CEM_VALUE.subtract(this.percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    aliquotaPCalculo = this.aliqInterna;
                    vlrIcmsPCalculo = dadosImposto.getValor();
                } else if (this.tipoCalculoDifal == 3) {
                    this.baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().multiply(BigDecimalUtil.CEM_VALUE.subtract(this.percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(aliquotaNormal);
                    vlrIcmsPCalculo = BigDecimal.ZERO;
                } else if (this.tipoCalculoDifal == 4) {
                    this.baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.ONE.subtract(this.aliqInterna.add(this.percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext)), mathContext).multiply(BigDecimalUtil.CEM_VALUE.subtract(this.percRedBaseDifal).divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                    vlrIcmsPCalculo = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.ONE.subtract(this.aliqInterna.add(this.percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext)), mathContext).multiply(aliquotaNormal.divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    aliquotaPCalculo = this.aliqInterna;
                } else if (this.tipoCalculoDifal == 9) {
                    this.baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.ONE.subtract(this.aliqInterna.add(this.percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext)), mathContext).multiply(BigDecimal.ONE.subtract(this.percRedBaseDifal.divide(BigDecimalUtil.CEM_VALUE, mathContext))), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                    vlrIcmsPCalculo = dadosImposto.getValor();
                    aliquotaPCalculo = this.aliqInterna;
                } else if (this.tipoCalculoDifal == 5) {
                    this.baseParaDifal = BigDecimalUtil.getRounded(dadosImposto.getBase().divide(BigDecimal.ONE.subtract(BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(aliquotaNormal).divide(BigDecimalUtil.CEM_VALUE, mathContext)), mathContext), 2);
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(aliquotaNormal);
                    this.baseFundoPobreza = this.baseParaDifal;
                } else if (this.tipoCalculoDifal == 6) {
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna);
                    vlrIcmsPCalculo = dadosImposto.getValor();
                    this.baseParaDifal = BigDecimalUtil.getRounded(this.baseParaDifal.subtract(vlrIcmsPCalculo).divide(BigDecimal.ONE.subtract(aliquotaPCalculo.add(this.percFundoPobreza).divide(BigDecimalUtil.CEM_VALUE, mathContext)), mathContext), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                } else if ("SE".equals(ufDestinoVO.asString("UF")) && this.tipoCalculoDifal == 7) {
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(BigDecimalUtil.getValueOrZero(aliquotaNormal));
                    this.baseParaDifal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(dadosImposto.getBase()).subtract(BigDecimalUtil.getValueOrZero(dadosImposto.getBase()).multiply(BigDecimalUtil.getValueOrZero(this.percRedBaseDifal)).divide(BigDecimalUtil.CEM_VALUE, mathContext)).divide(BigDecimal.ONE.subtract(aliquotaPCalculo.divide(BigDecimalUtil.CEM_VALUE)), mathContext), 2);
                    this.baseFundoPobreza = this.baseParaDifal;
                } else if (this.tipoCalculoDifal != 8 && this.tipoCalculoDifal != 10) {
                    aliquotaPCalculo = BigDecimal.ZERO;
                    vlrIcmsPCalculo = BigDecimal.ZERO;
                    this.baseParaDifal = BigDecimal.ZERO;
                    this.baseFundoPobreza = BigDecimal.ZERO;
                } else {
                    aliquotaPCalculo = BigDecimalUtil.getValueOrZero(this.aliqInterna).subtract(BigDecimalUtil.getValueOrZero(aliquotaNormal));
                    vlrIcmsPCalculo = BigDecimal.ZERO;
                    if (this.getCodFormBasDifal().compareTo(BigDecimal.ZERO) != 0) {
                        AvaliadorFormulaDiferencialAliquotaHelper avaliadorformulaDifAliq = new AvaliadorFormulaDiferencialAliquotaHelper();
                        this.baseParaDifal = BigDecimal.valueOf(avaliadorformulaDifAliq.avaliar(this.getCodFormBasDifal(), itemNotaVO, dadosImposto).doubleValue());
                    } else {
                        this.baseParaDifal = BigDecimal.ZERO;
                    }

                    this.baseFundoPobreza = this.baseParaDifal;
                }

                // These are written whichever branch ran, even when the amounts below are skipped.
                dadosImposto.setAliqIntDest(this.aliqInterna);
                dadosImposto.setPercPartDifal(this.percPartDifal);
                dadosImposto.setTipoCalcDifal(BigDecimal.valueOf((long)this.tipoCalculoDifal));
                dadosImposto.setBaseDifal(this.baseParaDifal);
                dadosImposto.setPercFcp(this.percFundoPobreza);
                // DIFAL amounts are set only when both the rate difference and the base are
                // positive; otherwise none of the DIFAL setters are called.
                if (aliquotaPCalculo.compareTo(BigDecimal.ZERO) > 0 && this.baseParaDifal.doubleValue() > (double)0.0F) {
                    dadosImposto.setAliqParaDifal(aliquotaPCalculo);
                    dadosImposto.setVlrIcmsParaDifal(vlrIcmsPCalculo);
                    vlrICMSDifAliq = BigDecimalUtil.getRounded(this.baseParaDifal.multiply(aliquotaPCalculo).divide(BigDecimalUtil.CEM_VALUE, mathContext).subtract(vlrIcmsPCalculo), 2);
                    // The destination share is a percentage of the total: a total of 60 with
                    // percPartDifal 100 gives 60 to the destination and 0 to the sender.
                    vlrICMSDifAliqDest = BigDecimalUtil.getRounded(vlrICMSDifAliq.multiply(this.percPartDifal.divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2);
                    // For type 10 a value formula, when set, replaces the computed destination
                    // share; the sender share below still uses the computed figures.
                    if (this.tipoCalculoDifal == 10 && this.getCodFormVlrDifal().compareTo(BigDecimal.ZERO) != 0) {
                        AvaliadorFormulaDiferencialAliquotaHelper avaliadorformulaDifAliq = new AvaliadorFormulaDiferencialAliquotaHelper();
                        dadosImposto.setVlrDifalDest(BigDecimal.valueOf(avaliadorformulaDifAliq.avaliar(this.getCodFormVlrDifal(), itemNotaVO, dadosImposto).doubleValue()));
                    } else {
                        // Negative results, such as type 1 or 4 when the item's own ICMS exceeds
                        // the destination tax, are clamped to zero.
                        dadosImposto.setVlrDifalDest(vlrICMSDifAliqDest.max(BigDecimal.ZERO));
                    }

                    // The sender share is set only for ICMS items (TipoImposto.ICMS) of companies
                    // outside Simples, and the zeroing flag read is the one on dadosImposto.
                    if (dadosImposto.tipoImposto == 1 && !this.empresaOptantePeloSimples) {
                        dadosImposto.setVlrDifalRem(vlrICMSDifAliq.subtract(vlrICMSDifAliqDest).max(BigDecimal.ZERO));
                        if (dadosImposto.isZerarDifalRem()) {
                            dadosImposto.setVlrDifalRem(BigDecimalUtil.ZERO_VALUE);
                        }
                    }
                }

                // FCP is computed independently of the DIFAL condition, on baseFundoPobreza: 1250
                // at 2 percent gives 25.00.
                if (this.percFundoPobreza.doubleValue() > (double)0.0F) {
                    dadosImposto.setBaseFcp(this.baseFundoPobreza);
                    if (this.tipoCalculoDifal == 10 && this.getCodFormVlrFcpDifal().compareTo(BigDecimal.ZERO) != 0) {
                        AvaliadorFormulaDiferencialAliquotaHelper avaliadorformulaDifAliq = new AvaliadorFormulaDiferencialAliquotaHelper();
                        dadosImposto.setVlrFcp(BigDecimal.valueOf(avaliadorformulaDifAliq.avaliar(this.getCodFormVlrFcpDifal(), itemNotaVO, dadosImposto).doubleValue()));
                    } else {
                        dadosImposto.setVlrFcp(BigDecimalUtil.getRounded(this.baseFundoPobreza.multiply(this.percFundoPobreza.divide(BigDecimalUtil.CEM_VALUE, mathContext)), 2).max(BigDecimal.ZERO));
                    }
                }

                // The repasse total sums whatever destination, sender and FCP amounts dadosImposto
                // holds at this point.
                if (this.hasRepDifalFcp) {
                    dadosImposto.setVlrRepDifalFcp(dadosImposto.getVlrDifalDest().add(dadosImposto.getVlrDifalRem()).add(dadosImposto.getVlrFcp()));
                }

                // Adds to the item's accumulated VLRREPRED, so each call for the same item adds
                // the amount again.
                itemNotaVO.setProperty("VLRREPRED", itemNotaVO.asBigDecimal("VLRREPRED").add(dadosImposto.getVlrRepDifalFcp()));
                // A positive repasse already present in dadosImposto is replaced by the item's
                // accumulated total.
                if (dadosImposto.getVlrRepasseRed().doubleValue() > (double)0.0F) {
                    dadosImposto.setVlrRepasseRed(itemNotaVO.getVLRREPRED());
                }
            }
        }

    }

    /**
     * Starts from the setter values, then for non-CT-e items overrides them with the
     * AliquotaInternaDestino row for destination state and product; a missing row raises
     * FinderException, which leaves the setter values in place.
     */
    private void resolveAliquotaInternaEPercFCP(boolean ehCTe, ItemNotaVO itemNotaVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.aliqInterna = this.aliqIntDestAliq;
        this.percFundoPobreza = this.percIcmsFcpAliq;
        this.percRedBaseDifal = this.percRedBaseDestinoAliq;
        if (!ehCTe) {
            try {
                DynamicVO aidVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaInternaDestino", new Object[]{this.codUfDestino, itemNotaVO.asBigDecimal("CODPROD")});
                this.aliqInterna = aidVO.asBigDecimalOrZero("ALIQINTDEST");
                this.percFundoPobreza = aidVO.asBigDecimalOrZero("PERCICMSFCP");
                this.percRedBaseDifal = aidVO.asBigDecimalOrZero("PERCREDBASEDEST");
                // For types 0 and 8 a zero in the row falls back to the setter value, while other
                // types keep the row's zero.
                if (this.tipoCalculoDifal == 0 || this.tipoCalculoDifal == 8) {
                    if (this.aliqInterna.compareTo(BigDecimal.ZERO) == 0) {
                        this.aliqInterna = this.aliqIntDestAliq;
                    }

                    if (this.percFundoPobreza.compareTo(BigDecimal.ZERO) == 0) {
                        this.percFundoPobreza = this.percIcmsFcpAliq;
                    }

                    if (this.percRedBaseDifal.compareTo(BigDecimal.ZERO) == 0) {
                        this.percRedBaseDifal = this.percRedBaseDestinoAliq;
                    }
                }
            } catch (FinderException e) {
            }
        }

    }

    static {
        // 64 significant digits with HALF_UP let quotients such as 1/0.94 complete without an
        // exact-result error, leaving the final round to 2 places to decide the cents.
        mathContext = new MathContext(64, RoundingMode.HALF_UP);
    }
}
