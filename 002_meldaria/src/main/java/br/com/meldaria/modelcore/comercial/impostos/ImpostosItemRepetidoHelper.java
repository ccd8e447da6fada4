/*
 * Computes ICMS differences for note items that repeat the same product under tributação code 51.
 * The per-item path is built with one item and an operation code.
 * `getValorDiferencaItemRepetido()` reads the item's outorga, pools its base and ICMS with the
 * other rows of the same product, recomputes ICMS on the pooled base and returns recomputed minus
 * stored. The note-wide path is `ajustarProdutoRepetido`, which groups the note's code-51 items by
 * CODPROD into `sequenciaMap`. For each group of two or more, it loads the ICMS tax rows and moves
 * the difference onto them. Both paths do nothing unless the boolean parameter read in the
 * constructor is true.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retorna valor referente a diferença de icms por item repetido, utiliza
 * como referência específica o tipo de tributação icms diferido (51)
 */
public class ImpostosItemRepetidoHelper {

    /* Param - Java - Diferença Item Repetido */
    public static final String PARAM_CALC_DIF_ITEM_REPETIDO = "br.com.meldaria.calcula.diferenca.item.repetido";
    /**
     * 64 significant digits with half-up rounding, so intermediate sums and products keep full
     * precision until an explicit rounding step.
     */
    public static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Only ALTERANDO changes the pooled totals; any other value, including REMOVENDO or null,
     * leaves the current item's stored values out.
     */
    public static final String ALTERANDO = "A";
    public static final String REMOVENDO = "R";

    /**
     * Taken from the factory in the constructor; supplies the JDBC wrapper for the repeated-item
     * query and the dynamic finder for the ICMS rows.
     */
    private EntityFacade dwfEntityFacade;
    /**
     * Null when built with the no-argument constructor; the note-wide path only reads it for a log
     * message, while `getCollectionItensRepetidos` dereferences it.
     */
    private ItemNotaVO itemNotaVO;

    // operacao = (Alterando ou Removendo)
    private String operacao;
    /**
     * Set once at construction; when false, `getValorDiferencaItemRepetido(outorga)` returns zero
     * and `hasItemRepetido` reports no repetition.
     */
    private boolean paramCalcDifItemRepetido;

    /**
     * Lazy cache: null means not loaded yet; after a failed query it holds an empty list, so the
     * query is not retried.
     */
    private Collection<DynamicVO> collectionItensRepetidos;

    /**
     * Code-51 items keyed by CODPROD, filled by `hasItemRepetido` and never cleared, so a second
     * call on the same instance appends the items again.
     */
    private Map<BigDecimal, List<DynamicVO>> sequenciaMap = new HashMap<>();

    public ImpostosItemRepetidoHelper() {
        this(null, null);
    }

    public ImpostosItemRepetidoHelper(ItemNotaVO itemNotaVO, String operacao) {
        super();
        this.itemNotaVO = itemNotaVO;
        this.operacao = operacao;
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Reading the parameter here means a lookup failure surfaces from the constructor rather
        // than on a later call.
        inicializaParametros();
    }

    private void inicializaParametros() {
        try {
            this.paramCalcDifItemRepetido = MGECoreParameter
                    .getParameterAsBoolean(ImpostosItemRepetidoHelper.PARAM_CALC_DIF_ITEM_REPETIDO);
        } catch (Exception e) {
            // Any failure is wrapped, registered under code CORE_E07085 and rethrown, so no
            // instance is returned with an unread parameter.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07085",
                    new IllegalArgumentException("Erro ao tentar buscar valor do parâmetro 'CALCDIFITEREPTD'!", e));
        }
    }

    /**
     * Retorna a diferença de ICMS para itens repetidos
     */
    public BigDecimal getValorDiferencaItemRepetido() throws Exception {

        BigDecimal vlrDifItemRepetido = BigDecimal.ZERO;
        // Returns zero when the item is null, has no CODTRIB, or has a CODTRIB other than 51; the
        // null check runs before asInt reads the value.
        if (((this.itemNotaVO != null) && (this.itemNotaVO.asBigDecimal("CODTRIB") != null))
                && (this.itemNotaVO.asInt("CODTRIB") == 51)) {

            BigDecimal outorga = BigDecimal.ZERO;
            // Outorga is looked up only for a positive IDALIQICMS; a missing TGFICM row or null
            // column becomes zero, meaning no deduction later.
            if (this.itemNotaVO.asBigDecimalOrZero("IDALIQICMS").compareTo(BigDecimal.ZERO) > 0) {
                outorga = BigDecimalUtil
                        .getValueOrZero(NativeSql.getBigDecimal("OUTORGA", "TGFICM", "IDALIQ = ?",
                                new Object[]{this.itemNotaVO.asBigDecimalOrZero("IDALIQICMS")}));
            }

            vlrDifItemRepetido = getValorDiferencaItemRepetido(outorga);

        }

        return vlrDifItemRepetido;
    }

    /**
     * Pools the base and ICMS of the other same-product rows, adding the current item's values
     * when altering. It recomputes ICMS as pooled base × aliquot / 100 rounded to 2 places,
     * deducts the outorga share and returns recomputed minus stored. Example, altering: item base
     * 100.00 ICMS 12.00, sibling base 100.00 ICMS 11.99, aliquot 12. Pooled base is 200, stored
     * 23.99, real 24.00, result 0.01. With outorga 10, diferimento is 2.40, real 21.60 and the
     * result is -2.39.
     */
    public BigDecimal getValorDiferencaItemRepetido(BigDecimal outorga) throws Exception {

        BigDecimal resto = BigDecimal.ZERO;

        if (this.paramCalcDifItemRepetido) {
            // The current item's aliquot is applied to the whole pooled base; the siblings' own
            // aliquots are not read.
            BigDecimal aliquotaIcms = itemNotaVO.getALIQICMS();

            // With no sibling rows the result stays zero.
            if (!this.getCollectionItensRepetidos().isEmpty()) {
                // Valores totais (item atual + repetidos antigos)
                BigDecimal baseIcmsTotal = BigDecimal.ZERO;
                BigDecimal vlrIcmsTotal = BigDecimal.ZERO;

                // Irá se manter os valores ORIGINAIS na repetição de item QUANDO for "alterando";
                if (ALTERANDO.equals(this.operacao)) {

                    // These are the in-memory values of the item being edited, not the stored row,
                    // which the sibling query excludes by SEQUENCIA.
                    baseIcmsTotal = baseIcmsTotal.add(itemNotaVO.getBASEICMS(), MATH_CTX);
                    vlrIcmsTotal = vlrIcmsTotal.add(itemNotaVO.getVLRICMS(), MATH_CTX);

                }

                for (DynamicVO itemVO : this.getCollectionItensRepetidos()) {
                    // Null sibling columns count as zero; these additions use no MathContext and
                    // are exact.
                    baseIcmsTotal = baseIcmsTotal.add(itemVO.asBigDecimalOrZero("BASEICMS"));
                    vlrIcmsTotal = vlrIcmsTotal.add(itemVO.asBigDecimalOrZero("VLRICMS"));

                }

                //vlrIcmsReal = baseIcmsTotal * aliquotaIcms / 100;
                BigDecimal vlrIcmsReal = BigDecimalUtil
                        .getRounded(baseIcmsTotal.multiply(aliquotaIcms, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);

                // Verificando outorga
                if (BigDecimalUtil.getValueOrZero(outorga).compareTo(BigDecimal.ZERO) > 0) {
                    // valorICMSDiferimento = vlrIcmsReal * outorga / 100;
                    BigDecimal valorICMSDiferimento = BigDecimalUtil
                            .getRounded(vlrIcmsReal.multiply(outorga).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
                    // An outorga above 100 makes the diferimento exceed the real value; the clamp
                    // below keeps it at zero.
                    vlrIcmsReal = vlrIcmsReal.subtract(valorICMSDiferimento, MATH_CTX);

                    if (vlrIcmsReal.compareTo(BigDecimal.ZERO) < 0) {
                        vlrIcmsReal = BigDecimal.ZERO;
                    }
                }

                // Positive when recomputing on the pooled base gives more ICMS than the rows
                // already hold.
                resto = vlrIcmsReal.subtract(vlrIcmsTotal, MATH_CTX);
            }
        }

        // Floors to 2 places, or 8 when the session property is on.
        return rounded(resto);
    }

    /**
     * Returns true as soon as any CODPROD appears twice among code-51 items. As a side effect it
     * fills `sequenciaMap` with every code-51 item, including products that appear only once.
     */
    private boolean hasItemRepetido(CabecalhoNotaVO cabNotaVO) throws Exception {
        boolean hasItemRepetido = false;
        if (this.paramCalcDifItemRepetido) {
            Collection<DynamicVO> itens = cabNotaVO.asCollection("ItemNota");
            // Aqui é preciso fazer um preArray de todos os itens por produto
            for (DynamicVO item : itens) {

                if ((item.asBigDecimal("CODTRIB") != null) && (item.asInt("CODTRIB") == 51)) {

                    BigDecimal codProduto = item.asBigDecimal("CODPROD");
                    // Items with a null CODPROD are grouped together under the null key, which
                    // HashMap allows.
                    if (this.getSequenciasMap().containsKey(codProduto)) {
                        hasItemRepetido = true;
                        this.getSequenciasMap().get(codProduto).add(item);
                    } else {
                        List<DynamicVO> itemVOs = new ArrayList<DynamicVO>();
                        itemVOs.add(item);
                        this.getSequenciasMap().put(codProduto, itemVOs);
                    }
                }
            }
        }

        return hasItemRepetido;
    }

    /**
     * Groups the note's items, then adjusts each group of two or more; the method's return value
     * is ignored, so a group with mixed aliquots is just skipped.
     */
    public void ajustarProdutoRepetido(CabecalhoNotaVO cabNotaVO) throws Exception {

        boolean hasItemRepetido = hasItemRepetido(cabNotaVO);
        boolean teveAlgumAjuste = false;

        if (hasItemRepetido) {
            // se tem produtos repetidos, descobrir onde
            for (Map.Entry<BigDecimal, List<DynamicVO>> produtosRepetidos : this.getSequenciasMap().entrySet()) {
                // se a contagem for menor que 2, esquece
                if (produtosRepetidos.getValue().size() < 2) {
                    // A single item has nothing to pool against.
                    continue;
                }
                getTotalDiferencaICMS(cabNotaVO, produtosRepetidos.getValue(), true);
            }
        }
    }

    /**
     * Verifica os valores de ICMS de itens repetidos e ajusta seus valores
     * caso seja necessário.
     */
    private BigDecimal getTotalDiferencaICMS(CabecalhoNotaVO cabNotaVO, List<DynamicVO> listItemRepetido,
                                             boolean ajustar) throws Exception {
        // Accumulators across every ICMS row of the group; aliquota stays null until the first row
        // sets the reference value.
        BigDecimal base = BigDecimal.ZERO;
        BigDecimal valor = BigDecimal.ZERO;
        BigDecimal aliquota = null;
        BigDecimal vlrDiferenca = null;

        // Criando lista do campo SEQUENCIA
        List<Integer> sequencias = new ArrayList<Integer>();
        for (DynamicVO itemVO : listItemRepetido) {
            // The group's sequences feed the IN clause of the finder below.
            sequencias.add(itemVO.asInt("SEQUENCIA"));
        }
        // Busca os impostos de ICMS das sequências dos itens repetidos
        FinderWrapper finderImposto = new FinderWrapper("ImpostoItemNota",
                "this.NUNOTA = ? AND this.CODIMP = ? AND " + SQLUtils.buildINClauseByValues("this.SEQUENCIA", sequencias));
        finderImposto.setFinderArguments(new Object[]{cabNotaVO.getNUNOTA(), BigDecimal.ONE});// CODIMP - ICMS = 1
        // Descending VALOR makes the adjustment loop visit the largest rows first.
        finderImposto.setOrderBy("this.VALOR DESC");

        Collection<DynamicVO> collectionImpostoItemNota = dwfEntityFacade.findByDynamicFinderAsVO(finderImposto);
        // Em caso de aliquota variavel o VO retorna mais de um valor
        for (DynamicVO impostoVO : collectionImpostoItemNota) {
            // BASERED is the base used; a sequence may return several rows.
            base = base.add(impostoVO.asBigDecimal("BASERED"), MATH_CTX);
            valor = valor.add(impostoVO.asBigDecimalOrZero("VALOR"), MATH_CTX);

            if (aliquota == null) {
                aliquota = impostoVO.asBigDecimal("ALIQUOTA");
                // The first row fixes the reference aliquot that later rows are compared against.
                continue;
            }

            boolean aliquotaIgual = aliquota.compareTo(impostoVO.asBigDecimal("ALIQUOTA")) == 0;
            // Se alíquota estiver divergente aborta "rateio da diferença".
            if (!aliquotaIgual) {
                if ((this.itemNotaVO != null) && (this.itemNotaVO.asBigDecimal("CODPROD") != null)) {
                    System.out.println("Operação de ajuste de produtos repetidos abortado no Código de Produto: "
                            + this.itemNotaVO.asBigDecimal("CODPROD") + ", devido a múltiplas alíquotas de ICMS na TGFDIN!");
                } else {
                    System.out.println(
                            "Operação de ajuste de produtos repetidos abortado devido a múltiplas alíquotas de ICMS na TGFDIN!");

                    if (this.itemNotaVO != null) {
                        System.out.println(this.itemNotaVO.toString());
                    }
                }
                // Mixed aliquots return null before any row is changed.
                return null;
            }
        }

        //vlrDiferenca = (base * BigDecimalUtil.getValueOrZero(aliquota)) / 100 - valor;
        vlrDiferenca = (base.multiply(BigDecimalUtil.getValueOrZero(aliquota), MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX))
                .subtract(valor, MATH_CTX);
        // Floor rounding, for example 0.019 becomes 0.01 and -0.011 becomes -0.02.
        vlrDiferenca = rounded(vlrDiferenca);

        if (ajustar && !BigDecimalUtil.isNullOrZero(vlrDiferenca)) {
            for (DynamicVO impostoVO : collectionImpostoItemNota) {

                // The loop stops once the remaining difference is zero or positive, so only a
                // negative difference reaches the rows.
                if (BigDecimal.ZERO.compareTo(vlrDiferenca) <= 0) {
                    break;
                }

                // With a negative remainder, the minimum is the remainder itself. For example,
                // -0.03 against 0.01 gives -0.03, so the first row absorbs it whole and the
                // remainder drops to zero.
                BigDecimal ajuste = BigDecimalUtil.min(BigDecimal.valueOf(0.01), vlrDiferenca);

                vlrDiferenca = vlrDiferenca.subtract(ajuste, MATH_CTX);
                impostoVO.setProperty("VALOR", impostoVO.asBigDecimal("VALOR").add(ajuste, MATH_CTX));
            }

            DynamicVO itemVO = listItemRepetido.iterator().next();
            // The adjusted collection is attached to the group's first item, in the note's item
            // order.
            itemVO.setProperty("ImpostoItemNota", collectionImpostoItemNota);
        }

        // Remaining difference after adjustment, or null when aliquots differ.
        return vlrDiferenca;
    }

    /**
     * Loads the note's other rows for the same product, skipping the current SEQUENCIA and any
     * SEQUENCIA of zero or below; the result is cached.
     */
    public Collection<DynamicVO> getCollectionItensRepetidos() throws Exception {

        if (collectionItensRepetidos == null) {
            NativeSql queFindItensRepetidos = null;

            try {
                JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                queFindItensRepetidos = new NativeSql(jdbcWrapper);

                queFindItensRepetidos.appendSql(" SELECT * FROM TGFITE ITE ");
                queFindItensRepetidos.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
                queFindItensRepetidos.appendSql(" AND ITE.CODPROD = :CODPROD ");
                queFindItensRepetidos.appendSql(" AND ITE.SEQUENCIA > 0 ");
                queFindItensRepetidos.appendSql(" AND ITE.SEQUENCIA <> :SEQUENCIA ");

                queFindItensRepetidos.setNamedParameter("NUNOTA", itemNotaVO.getNUNOTA());
                queFindItensRepetidos.setNamedParameter("CODPROD", itemNotaVO.getCODPROD());
                queFindItensRepetidos.setNamedParameter("SEQUENCIA", itemNotaVO.getSEQUENCIA());

                collectionItensRepetidos = queFindItensRepetidos.asVOCollection("ItemNota");

            } catch (Exception e) {
                // A failure yields an empty list, which makes
                // `getValorDiferencaItemRepetido(outorga)` return zero instead of throwing.
                collectionItensRepetidos = new ArrayList<DynamicVO>();

                System.err.println(
                        "Não foi possível obter os valores de itens repetidos, "
                                + "entretanto, o processo não foi interrompido!");
                e.printStackTrace();
            } finally {
                // Runs whether the query succeeded or failed.
                NativeSql.releaseResources(queFindItensRepetidos);
            }

        }

        return collectionItensRepetidos;
    }

    /**
     * Returns the live map, so callers see and can change the shared grouping.
     */
    public Map<BigDecimal, List<DynamicVO>> getSequenciasMap() {
        return sequenciaMap;
    }

    /**
     * Trunca o valor passado para 2 casas decimais, ou 8 quando a propriedade
     * de arredondamento de imposto na consulta de produto estiver habilitada
     */
    private BigDecimal rounded(BigDecimal arg) {
        // Null passes through unchanged.
        if (arg != null) {
            int roundCalc = 2;
            // The property defaults to false, giving 2 decimal places.
            if (JapeSession.getPropertyAsBoolean("habilita.arredondamento.imposto.consulta.prod", false)) {
                roundCalc = 8;
            }

            // FLOOR rounds toward negative infinity, so negative values move away from zero.
            return arg.setScale(roundCalc, RoundingMode.FLOOR);
        }

        return arg;
    }

    /**
     * Reflects the parameter read at construction.
     */
    public boolean isParamCalcDifItemRepetido() {
        return paramCalcDifItemRepetido;
    }
}
