package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaixaHelper implements Serializable {

    /**
     * Dividing a BigDecimal without a MathContext throws on non-terminating results such as 1/3.
     * This context allows 64 digits with HALF_UP before the final rounding to 2 places.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private Collection lstVariosTipTitulos;
    private MontantesBaixa montantesBaixa;
    private EntityFacade dwfFacade;
    private boolean paramUsaRecebimentoComCartao;

    private Collection<BaixaHelperListener> listeners;

    /**
     * RECEBCARTAO starts as "N" so the destination never keeps an earlier value. Card fields are
     * copied only when the card parameter is on and the source carries DADOS_RECEBIMENTO.
     */
    private void aplicarInformacoesCartao(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        voDest.setProperty("RECEBCARTAO", "N");

        if (paramUsaRecebimentoComCartao && voSource.containsProperty("DADOS_RECEBIMENTO")) {
            RecebimentoComCartaoHelper.DadosRecebimento recebimento = (RecebimentoComCartaoHelper.DadosRecebimento) voSource
                    .getProperty("DADOS_RECEBIMENTO");
            // DADOS_RECEBIMENTO is not a column value. The VO must accept transient properties
            // before it can hold it.
            voDest.setAceptTransientProperties(true);
            voDest.setProperty("DADOS_RECEBIMENTO", recebimento);
            // RECEBCARTAO and CODTIPTIT must be set before isBaixaTitulo runs below, because that
            // check reads both of them from voDest.
            voDest.setProperty("RECEBCARTAO", "S");
            voDest.setProperty("DTVENC", recebimento.getDtVencimento());
            voDest.setProperty("CODTIPTIT", recebimento.getCodTipTit());

            // CARTAODESC recebe a taxa do cartão apenas quando não há taxa administrativa
            // informada e o título não é baixado.
            if (montantesBaixa.vlrTaxAdm == 0 && !isBaixaTitulo(voDest)) {
                voDest.setProperty("CARTAODESC", recebimento.getVlrTaxa());
            }

        }

    }

    /**
     * This also stamps DTALTER with the current time whenever the baixa fields are cleared.
     */
    private void configurarCamposBaixa(FinanceiroVO vo) throws Exception {
        if (!isBaixaTitulo(vo)) {
            // Quando não é baixa de título, os campos de baixa são limpos.
            vo.setDTALTER(TimeUtils.getNow());
            vo.setVLRBAIXA(null);
            vo.setCODTIPOPERBAIXA(null);
            vo.setDHTIPOPERBAIXA(null);
            vo.setDHBAIXA(null);
        }
    }

    /**
     * Every title counts as baixa unless the card parameter is on and RECEBCARTAO is set. In that
     * case only title types with automatic baixa count.
     */
    private boolean isBaixaTitulo(FinanceiroVO finVO) throws Exception {
        boolean ehCartao = finVO.asBoolean("RECEBCARTAO");
        if (paramUsaRecebimentoComCartao && ehCartao) {
            boolean ehBaixaAutomatica = RecebimentoComCartaoHelper.isBaixaAutomatica(dwfFacade, finVO.asBigDecimal("CODTIPTIT"));
            if(ehCartao && ehBaixaAutomatica) {
            	return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Titles without a card ("N") sort before card ones ("S"). Collections.sort is stable, so
     * order within each group is kept. The collection must be a List.
     */
    private void ordernarListaVariosTipTitulos() throws Exception {
        if (paramUsaRecebimentoComCartao) {
            Collections.sort((List) lstVariosTipTitulos, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    FinanceiroVO vo1 = (FinanceiroVO) o1;
                    FinanceiroVO vo2 = (FinanceiroVO) o2;
                    String rec1 = vo1.asBoolean("RECEBCARTAO") ? "S" : "N";
                    String rec2 = vo2.asBoolean("RECEBCARTAO") ? "S" : "N";
                    return rec1.compareTo(rec2);
                }
            });
        }
    }

    /**
     * Nothing is written when either argument is null.
     */
    private void gravarTEF(BigDecimal nuFin, RecebimentoComCartaoHelper.DadosRecebimento dadosRecebimento) throws Exception {
        if (nuFin != null && dadosRecebimento != null) {
            RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, nuFin, dadosRecebimento);
        }
    }

    private static class DadosOriginais {
        FinanceiroVO tituloBase;
        List<OutrosImpostos> outrosImpostos = new ArrayList<OutrosImpostos>();

        public DadosOriginais() {
        }
    }

    private static class OutrosImpostos {
        BigDecimal aliquota;
        BigDecimal base;
        BigDecimal codImp;
        String digitado;
        BigDecimal tipImp;
        BigDecimal valor;
        BigDecimal valorCalculado;
        BigDecimal baseCalculada;

        /**
         * valorCalculado and baseCalculada are left null here.
         */
        public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
            OutrosImpostos outrosImpostos = new OutrosImpostos();
            outrosImpostos.aliquota = impVO.getALIQUOTA();
            outrosImpostos.base = impVO.getBASE();
            outrosImpostos.codImp = impVO.getCODIMP();
            outrosImpostos.digitado = impVO.getDIGITADO();
            outrosImpostos.tipImp = impVO.getTIPIMP();
            outrosImpostos.valor = impVO.getVALOR();

            return outrosImpostos;
        }
    }

    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String nossoNum;
        boolean ehVariosTipTitulos;
    }

    private static class CreditoBaixadoParam {
        private BigDecimal nuAcerto;
        private BigDecimal nuBco;
        private FinanceiroVO finVOVariosTitulos;
        private BigDecimal vlrDesdob;
        private boolean ehVariosTipTitulos;
        private BigDecimal vlrCheque;
        private Timestamp dhBaixa;
        private String nossoNum;
    }

    private static class AjusteJuroMultaEmbut {
        private BigDecimal vlrDesdobTotal = BigDecimal.ZERO;
        private BigDecimal vlrJuroEmbutTotal = BigDecimal.ZERO;
        private BigDecimal vlrMultaEmbutTotal = BigDecimal.ZERO;
        private DynamicVO financeiroOrigemVO;
        private Collection<DynamicVO> financeirosComJuroMultaEmbutAjustados = new ArrayList<DynamicVO>();

        AjusteJuroMultaEmbut(DynamicVO financeiroVO) {
            // A clone keeps the origin amounts fixed while the caller edits the VO it passed in.
            // Later steps read juro and multa from this copy.
            this.financeiroOrigemVO = financeiroVO.buildClone();
            setValoresTotais();
        }

        private boolean isAjustar() {
            // The comparison goes through doubleValue, so zero at any scale (0 or 0.00) counts as
            // zero. BigDecimal.equals would treat those scales as different.
            if ((BigDecimalUtil.getValueOrZero(this.vlrJuroEmbutTotal).doubleValue() == 0.0)
                    && (BigDecimalUtil.getValueOrZero(this.vlrMultaEmbutTotal).doubleValue() == 0.0)) {
                return false;
            }
            return true;
        }

        private void addFinanceirosAjustados(DynamicVO financeiroVO) {
            this.financeirosComJuroMultaEmbutAjustados.add(financeiroVO);
        }

        private void setValoresTotais() {
            this.vlrDesdobTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
            this.vlrJuroEmbutTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT");
            this.vlrMultaEmbutTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT");
        }

        private void desconsiderarPendenciaValoresTotais(DynamicVO pendenciaVO) {
            // This removes the pendência's amounts so the proportional split covers only what
            // remains on the other titles.
            this.vlrDesdobTotal = this.vlrDesdobTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRDESDOB"));
            this.vlrJuroEmbutTotal = this.vlrJuroEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT"));
            this.vlrMultaEmbutTotal = this.vlrMultaEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT"));
        }

        private void ajustarProporcional(DynamicVO financeiroVO) {
            if (BigDecimalUtil.getValueOrZero(this.vlrDesdobTotal).doubleValue() != 0.0) {
                // The share comes from the running totals, which are the origin's values minus any
                // pendências removed. For example, a total of 1000.00 with 50.00 of juro gives
                // 0.05, so a 333.33 VLRDESDOB gets 16.67. When the total is zero the VO is left
                // untouched, so there is no division by zero.
                BigDecimal percJuro = this.vlrJuroEmbutTotal.divide(this.vlrDesdobTotal, BaixaHelper.mathCtx);
                BigDecimal percMulta = this.vlrMultaEmbutTotal.divide(this.vlrDesdobTotal, BaixaHelper.mathCtx);
                financeiroVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(
                        financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply( percJuro, BaixaHelper.mathCtx), 2));
                financeiroVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded(
                                financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply( percMulta, BaixaHelper.mathCtx), 2));
            }
        }

        private void ajustarPriorizandoJuroMulta(DynamicVO financeiroBaseVO, DynamicVO pendenciaVO) {
            BigDecimal totalJuroMultaEmbut = this.vlrJuroEmbutTotal.add(this.vlrMultaEmbutTotal);
            if ((BigDecimalUtil.getValueOrZero(totalJuroMultaEmbut).doubleValue() != 0.0)
                    && (financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() < totalJuroMultaEmbut
                    .doubleValue())) {
                // This only runs when the base's VLRDESDOB cannot cover juro plus multa. The
                // excess moves to the pendência, split by each one's share, and the base keeps the
                // origin value minus what moved. For example, juro 30 and multa 10 against a base
                // of 25 leaves an excess of 15, so the pendência gets 11.25 and 3.75 and the base
                // gets 18.75 and 6.25.
                BigDecimal percJuro = this.vlrJuroEmbutTotal.divide(totalJuroMultaEmbut, BaixaHelper.mathCtx);
                BigDecimal percMulta = this.vlrMultaEmbutTotal.divide(totalJuroMultaEmbut, BaixaHelper.mathCtx);
                BigDecimal difJuroMulta = totalJuroMultaEmbut
                        .subtract(financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB"));
                pendenciaVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded( difJuroMulta.multiply( percJuro, BaixaHelper.mathCtx), 2));
                pendenciaVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded( difJuroMulta.multiply( percMulta, BaixaHelper.mathCtx), 2));
                financeiroBaseVO.setProperty("VLRJUROEMBUT",
                        BigDecimalUtil.getRounded(
                                this.financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT").subtract(
                                        pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT")), 2));
                financeiroBaseVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded(
                                this.financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT").subtract(
                                        pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT")), 2));
            }
        }

        private boolean ajustarDiferencaArredondamento(DynamicVO finaceiroParaAjusteVO) {
            // This resets the totals from the origin clone, which undoes earlier
            // desconsiderarPendenciaValoresTotais calls. The adjusted VOs are then compared
            // against the full original amounts.
            setValoresTotais();
            BigDecimal vlrJuroEmbutAjustado = BigDecimal.ZERO;
            BigDecimal vlrMultaEmbutAjustado = BigDecimal.ZERO;
            for (DynamicVO vo : this.financeirosComJuroMultaEmbutAjustados) {
                vlrJuroEmbutAjustado = vlrJuroEmbutAjustado.add(vo.asBigDecimalOrZero("VLRJUROEMBUT"));
                vlrMultaEmbutAjustado = vlrMultaEmbutAjustado.add(vo.asBigDecimalOrZero("VLRMULTAEMBUT"));
            }
            // Whatever per-VO rounding lost or gained goes onto the given VO. For example, 10.00
            // split three ways rounds to 3.33 each, and the missing 0.01 is added here. The method
            // returns true only when a difference was applied.
            BigDecimal difJuro = this.vlrJuroEmbutTotal.subtract(vlrJuroEmbutAjustado);
            BigDecimal difMulta = this.vlrMultaEmbutTotal.subtract(vlrMultaEmbutAjustado);
            if (difJuro.doubleValue() != 0.0) {
                finaceiroParaAjusteVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRJUROEMBUT").add(difJuro), 2));
            }
            if (difMulta.doubleValue() != 0.0) {
                finaceiroParaAjusteVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(difMulta), 2));
            }
            if ((difJuro.doubleValue() == 0.0) && (difMulta.doubleValue() == 0.0)) return false;
            return true;
        }
    }

    /**
     * The list is created on first use. Duplicates are kept, and each registration is called.
     */
    public void addListener(BaixaHelperListener listerner) throws Exception {
        if (this.listeners == null) {
            this.listeners = new ArrayList<BaixaHelperListener>();
        }
        this.listeners.add(listerner);
    }

    /**
     * Listeners run in registration order, each with a new event wrapping the same VO. An
     * exception from one stops the rest and reaches the caller. Unknown codes are ignored.
     */
    private void executeListener(int tipo, DynamicVO finVO) throws Exception {
        if ((this.listeners == null) || (this.listeners.isEmpty())) return;
        for (BaixaHelperListener listerner : this.listeners) {
            if (tipo == BaixaHelperListener.BEFORE_BAIXA) {
                listerner.beforeBaixa(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_BAIXA) {
                listerner.afterBaixa(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
                listerner.beforePendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_PENDENCIA) {
                listerner.afterPendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_CREDITO_BAIXADO) {
                listerner.beforeCreditoBaixado(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_CREDITO_BAIXADO) {
                listerner.afterCreditoBaixado(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
                listerner.beforePendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_PENDENCIA)
                listerner.afterPendencia(new BaixaHelperEvent(finVO));
        }
    }

    public static class BaixaHelperEvent {
        private DynamicVO finVO;

        public BaixaHelperEvent(DynamicVO finVO) {
            this.finVO = finVO;
        }

        public DynamicVO getFinVO() {
            return this.finVO;
        }
    }

    /**
     * These no-op methods let subclasses override only the events they need.
     */
    public static class BaixaHelperListenerAdapter implements BaixaHelperListener {

        public void beforeBaixa(BaixaHelperEvent event) throws Exception {
        }

        public void afterBaixa(BaixaHelperEvent event) throws Exception {
        }

        public void afterDespesaPendente(BaixaHelperEvent event) throws Exception {
        }

        public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception {
        }

        public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception {
        }

        public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception {
        }

        public void beforePendencia(BaixaHelperEvent event) throws Exception {
        }

        public void afterPendencia(BaixaHelperEvent event) throws Exception {
        }
    }

    public static abstract interface BaixaHelperListener {
        /**
         * Codes passed to executeListener. They are compared by identity, so their numeric order
         * carries no meaning.
         */
        public static final int BEFORE_BAIXA = 0;
        public static final int AFTER_BAIXA = 1;
        public static final int BEFORE_DESPESA_PENDENTE = 2;
        public static final int AFTER_DESPESA_PENDENTE = 3;
        public static final int BEFORE_CREDITO_BAIXADO = 4;
        public static final int AFTER_CREDITO_BAIXADO = 5;
        public static final int AFTER_PENDENCIA = 6;
        public static final int BEFORE_PENDENCIA = 7;

        public abstract void beforeBaixa(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterBaixa(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforeDespesaPendente(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterDespesaPendente(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforeCreditoBaixado(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterCreditoBaixado(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforePendencia(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterPendencia(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;
    }
}
