package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralItemNota {

    /**
     * Sixty-four digits with HALF_UP let divisions with non-terminating quotients round instead of
     * throwing ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private DynamicVO cabVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;

    private EntityFacade dwfEntityFacade;

    private boolean distribuindoJuroDesc;
    private boolean paramUsaSimulacaoFormasPagamento;
    private boolean paramExcluiUtilizaControle;

    private boolean validarQtdEntrege;
    private boolean usaTabelaPorFornecedorCR;
    private boolean usaTabelaPorTOP;

    public static class ParamsInicializacaoProduto
    {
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
        public boolean carrinho = false;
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
        public BigDecimal vlrUnit;

    }

    private void calcularSTEmbutido(ParamsInicializacaoProduto params, ComercialUtils.PrecoUnitarioInfo pui,
                                    boolean temIpiEmbutido) throws Exception {

        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
        impostosHelpper.setAtualizaImpostos(false);
        impostosHelpper.setCalcularTudo(false);
        ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota"))
                .wrapInterface(ItemNotaVO.class);
        itemVO.setNUNOTA(params.nuNota);
        itemVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
        itemVO.setCODPROD(params.codProd);
        itemVO.setVLRUNIT(pui.getVlrUnit());
        itemVO.setVLRTOT(pui.getVlrUnit());
        // The item is priced for one unit, so VLRTOT equals VLRUNIT and the ST discount is
        // computed per unit.
        itemVO.setQTDNEG(BigDecimal.ONE);

        // Calcular o Desconto do ST no Preço.
        ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);

        // When the ST calculation yields values, the cost follows the new unit price. Without
        // them, only the IPI is removed, and only when it is embedded.
        if (valoresSt != null) {
            pui.setVlrUnit(BigDecimalUtil.getRounded(valoresSt.vlrUnit, prodVO.asInt("DECVLR")));
            pui.setVlrCus(pui.getVlrUnit());
        } else if (temIpiEmbutido) {
            calcularIpiEmbutido(pui);
        }
    }

    private void calcularIpiEmbutido(ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        try {
            DynamicVO aliquotaIPIVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});

            // Removes the embedded IPI by dividing by one plus the rate. For example, 110.00 at a
            // 10% rate gives 110 / 1.10 = 100.00, rounded to the product's DECVLR decimals. A null
            // PERCENTUAL counts as zero, so the price stays as it is. If no AliquotaIPI row
            // exists, the FinderException is swallowed and the price is also left unchanged.
            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), prodVO.asInt("DECVLR")));
        } catch (FinderException ignored) {
        }
    }

    private void atualizaValorUnitario(BigDecimal valorVenda, ComercialUtils.PrecoUnitarioInfo pui) throws Exception {
        // Values from the session are used as they are. Otherwise they are built from the header,
        // and that map is never stored back in the session.
        HashMap<String, BigDecimal> valoresMoeda = (HashMap<String, BigDecimal>) JapeSession.getProperty("RECALCULARVALORESMOEDA");
        if (valoresMoeda == null) {
            try {
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
                itemVO.setProperty("CODPROD", pui.getCodProd());
                itemVO.setProperty("CODVOL", pui.getCodVol());
                itemVO.setProperty("CONTROLE", pui.getControle());

                CACHelper.DecimaisGerais dec = CACHelper.DecimaisGerais.build(cabVO, itemVO);
                valoresMoeda = new HashMap<String, BigDecimal>();
                valoresMoeda.put("VLRCOTACAOMOEDA", cabVO.asBigDecimalOrZero("VLRMOEDA"));
                valoresMoeda.put("DECIMAISVLRUNITARIO", new BigDecimal(dec.decimaisVlrUnitario));
            } catch (Exception ex) {
                // Any failure while building the values leaves the unit price untouched.
                valoresMoeda = null;
            }
        }
        if (valoresMoeda != null) {
            // The sale value is multiplied by the currency quote, for example 10 × 5.20 = 52.00
            // with 2 unit decimals. A zero quote gives a zero price.
            BigDecimal valor = BigDecimalUtil.getRounded(valorVenda.multiply(valoresMoeda.get("VLRCOTACAOMOEDA"), BigDecimalUtil.MATH_CTX), BigDecimalUtil.getValueOrZero(valoresMoeda.get("DECIMAISVLRUNITARIO")).intValue());
            pui.setVlrUnit(valor);
        }
    }

    private boolean usaVlrMoedaContratoComoValorUnitario() {
        // This is a substring test on "8-N", so TIPMOV "8" or "N" qualifies. It also requires a
        // contract number and no special price table.
        return !usaTabelaEspecial() && "D".equals(topVO.asString("USARPRECOCUSTO"))
                && "8-N".indexOf(topVO.asString("TIPMOV")) > -1
                && cabVO.asInt("NUMCONTRATO") != 0;
    }

    private boolean usaTabelaEspecial() {
        return usaTabelaPorFornecedorCR || usaTabelaPorTOP;
    }

    private boolean getExcLoteContPreco(String tipContest) {
        return !paramExcluiUtilizaControle && "L".equals(tipContest);
    }

    private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session is closed in finally, even when the procedure fails.
            jdbc.openSession();
            Connection conn = jdbc.getConnection();
            ProcedureCaller procedureCaller = new ProcedureCaller("STP_SW_PRECO_FORNECEDOR");
            procedureCaller.addInputParameter(nuNota);
            procedureCaller.addInputParameter(codProd);
            procedureCaller.addInputParameter(controle);
            procedureCaller.addOutputParameter(6, "P_PRECO");
            procedureCaller.execute(conn);
            return procedureCaller.resultAsBigDecimal("P_PRECO");
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Guarda na sessão a taxa de juros da simulação de formas de pagamento,
     * quando ela ainda não estiver definida e for maior que zero.
     */
    private void posicionaTaxaSimulacao() throws Exception {

        if (paramUsaSimulacaoFormasPagamento) {
            BigDecimal taxa = (BigDecimal) JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");

            if (taxa == null) {
                taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPVENDA"));

                // Only a positive rate is cached. A zero rate leaves the session empty, so the
                // next call queries again.
                if (taxa.doubleValue() > 0) {
                    JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
                }
            }

        }
    }

    public boolean isValidarQtdEntrege() {
        return validarQtdEntrege;
    }

    public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception {
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
                "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

        // Nothing is recalculated when the note has no items or CALCICMS is "A". With "G",
        // recalculation happens only for notes whose STATUSNOTA is "L".
        if (itens.isEmpty() || "A".equals(topVO.asString("CALCICMS"))) {
            return;
        }

        if ("G".equals(topVO.asString("CALCICMS")) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
            return;
        }

        // Every item's taxes are cleared and persisted before the ICMS recalculation.
        Iterator<?> ite = itens.iterator();
        PersistentLocalEntity itemEntity;
        DynamicVO itemVO;
        while (ite.hasNext()) {
            itemEntity = (PersistentLocalEntity) ite.next();
            itemVO = (DynamicVO) itemEntity.getValueObject();
            limpaImpostos(itemVO);
            itemEntity.setValueObject((EntityVO) itemVO);
        }

        // Interest is turned off while interest or discount is being distributed. The previous
        // flag is restored in finally, even if the recalculation throws.
        boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();

        try {
            getImpostosHelpper().setCalcularJuros(!distribuindoJuroDesc);
            getImpostosHelpper().recalculoICMS(cabVO, oldCabVO);
        } finally {
            getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
        }

    }

}
