package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

    /**
     * Names of vendor variables that are left out when the first item is copied to the global
     * variables.
     */
    private static final Set<String> variaveisVendedor;

    /**
     * Divisions use 64 digits with HALF_UP, so a non-terminating quotient such as 1/3 is rounded
     * instead of throwing.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Fixed-width blanks used when a value is missing, so the plain-text columns stay aligned.
     */
    private static final String VAZIO_10 = StringUtils.padr("", 10);
    private static final String VAZIO_36 = StringUtils.padr("", 36);

    private BigDecimal percCusFixo = BigDecimalUtil.ZERO_VALUE;
    private DynamicVO cabVO;
    private EntityFacade dwfEntityFacade;
    private TextPlainProcessor.PreparedTextPlain pTextPlain;
    private String _mQTD;
    private String _mVEN;
    private boolean agrupaProduto;
    private boolean retornouItens = false;
    private BigDecimal gruQtdNeg;
    private BigDecimal gruQtdEnt;
    private BigDecimal gruVlrTot;
    private BigDecimal gruVlrTotMenosDesc;
    private BigDecimal gruVlrLiq;
    private BigDecimal gruVlrIPI;
    private BigDecimal gruQtdItensAgrup;
    private Map<String, Object> infoCabecalhoGrupo;

    /**
     * One slot per distinct pair of ICMS rate and substitution flag, holding summed base and tax
     * value.
     */
    private static class Aliquota {
        BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
        BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
        boolean temSubst = false;
    }

    /**
     * Running totals over all item rows of the note, filled while the rows are read.
     */
    private class TotalItem {
        BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
        BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
        BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
        BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
        boolean temIse = false;
        boolean temRed = false;
    }

    /**
     * Reads every item row, builds one variable map per row, and adds to totItem and the per-rate
     * slots passed in. The cursor is consumed to the end.
     */
    private void variaveisItem(ResultSet rsItem, String MACRO, TotalItem totItem, Aliquota[] aliquotaItem) throws Exception {
        int qtdIte = 0;
        Object valorCampoQuebraAnterior = null;

        // Group accumulators are reset only when this call fills the ITENS macro and the template
        // has a group header macro. The same condition guards all group handling below.
        if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
            this.gruQtdNeg = BigDecimal.ZERO;
            this.gruQtdEnt = BigDecimal.ZERO;
            this.gruVlrTot = BigDecimal.ZERO;
            this.gruVlrTotMenosDesc = BigDecimal.ZERO;
            this.gruVlrLiq = BigDecimal.ZERO;
            this.gruVlrIPI = BigDecimal.ZERO;
            this.gruQtdItensAgrup = BigDecimal.ZERO;
        }

        List<Map<String, Object>> linhasItens = new ArrayList<Map<String, Object>>();

        while (rsItem.next()) {
            Map<String, Object> linhaItem = new HashMap<String, Object>();

            // A null CODPROD is looked up as product zero.
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "Produto", new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))});

            linhaItem.put("nunota", String.valueOf(rsItem.getBigDecimal("NUNOTA")));
            linhaItem.put("sequencia", StringUtils.padl(rsItem.getBigDecimal("SEQUENCIA"), 6));

            variaveisExecutanteItens(linhaItem, rsItem);

            // Substituicao tributaria
            boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);
            if (temSubst) {
                linhaItem.put("obssub", "* Produtos com SUBSTITUIÇÃO TRIBUTÁRIA");
            } else {
                linhaItem.put("obssub", "");
            }

            // Any row with one of these tax codes sets temRed for the whole note. Nothing here
            // clears it again.
            if (rsItem.getInt("CODTRIB") == 20 || rsItem.getInt("CODTRIB") == 70 ||
                    rsItem.getInt("CODTRIB") == 2 || rsItem.getInt("CODTRIB") == 7) {

                totItem.temRed = true;
            }

            // Like temRed, temIse is only ever set to true inside this loop.
            if (getImpostoEmpresa(rsItem, "TIPSUBST").equals("C")) {
                totItem.temIse = true;
            }

            BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;

            if (rsItem.getDouble("ALIQICMS") != 0) {
                aliquota = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"));

            } else if (rsItem.getDouble("BASEICMS") != 0) {
                aliquota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("ALIQICMS"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")), mathCtx), 2);
            }

            // The same rate is formatted with 0, 1 and 2 decimals, so templates can pick a width.
            linhaItem.put("vicm01", StringUtils.formatNumeric("#0", aliquota) + "%");
            linhaItem.put("vicm11", StringUtils.formatNumeric("#0.0", aliquota) + "%");
            linhaItem.put("vicm21", StringUtils.formatNumeric("#0.00", aliquota) + "%");

            boolean achou = false;

            // Per-rate totals are not accumulated when the operation's CALCICMS is "A".
            if (!"A".equals(this.cabVO.asString("TipoOperacao.CALCICMS"))) {
                // Rates are grouped by the pair (rate, substitution flag). A matching slot
                // accumulates base and ICMS value, and the first match ends the search.
                for (int i = 0; i < aliquotaItem.length; i++) {
                    if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue()) && (temSubst == aliquotaItem[i].temSubst)) {

                        achou = true;
                        aliquotaItem[i].baseICMS = aliquotaItem[i].baseICMS.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS")));
                        aliquotaItem[i].vlrICMS = aliquotaItem[i].vlrICMS.add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRICMS")));
                        break;
                    }
                }

                if (!achou) {
                    for (int i = 0; i < aliquotaItem.length; i++) {
                        if ((aliquota.doubleValue() == aliquotaItem[i].aliquota.doubleValue()) && (temSubst == aliquotaItem[i].temSubst)) {

                            achou = true;
                            aliquotaItem[i].aliquota = aliquota;
                            aliquotaItem[i].temSubst = temSubst;
                            aliquotaItem[i].baseICMS = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEICMS"));
                            aliquotaItem[i].vlrICMS = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRICMS"));
                            break;
                        }
                    }
                }
            }

            // This is the item's share of the note: (VLRTOT + VLRIPI + VLRSUBST - VLRDESC) /
            // (VLRNOTA + VLRDESCTOT). For example, (100 + 10 + 0 - 10) / (400 + 0) = 0.25. A zero
            // divisor throws and leads to the blank placeholder.
            try {
                BigDecimal vpno01 = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")))
                        .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST")))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRNOTA"))
                                .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCTOT"))), mathCtx);

                linhaItem.put("vpno01", StringUtils.formatNumeric("##.##", BigDecimalUtil.getRounded(vpno01, 2)));

            } catch (Exception igException) {
                // The placeholder keeps the column width when the share cannot be computed.
                linhaItem.put("vpno01", "      %");
            }

            variveisDescontoGeral(linhaItem, rsItem);
            variaveisProduto(linhaItem, rsItem);
            variaveisEstoque(linhaItem, rsItem);

            linhaItem.put("vcod01", StringUtils.formatNumeric("####-#",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));

            linhaItem.put("vcpr01", StringUtils.formatNumeric("#####",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"))));

            linhaItem.put("vcd001", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
            linhaItem.put("vcd501", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 5));
            linhaItem.put("vcd601", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 6));
            linhaItem.put("vcd701", StringUtils.padl(rsItem.getBigDecimal("CODPROD"), 7));
            linhaItem.put("vcon01", StringUtils.padr(rsItem.getString("CONTROLE"), 11));
            linhaItem.put("varc01", StringUtils.padr(rsItem.getBigDecimal("CODLOCALORIG"), 3));

            linhaItem.put("codProd", rsItem.getBigDecimal("CODPROD"));

            // Origin location zero means no lookup is done, and the description is 36 blanks.
            if (rsItem.getBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0) {
                linhaItem.put("vard01", VAZIO_36);
            } else {
                DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
                        new Object[]{BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG"))});
                linhaItem.put("vard01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
            }

            variaveisLocais(linhaItem, rsItem);
            variaveisVolAlternativo(linhaItem, rsItem, totItem);

            linhaItem.put("vvlr01", StringUtils.formatNumeric(_mVEN,
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT"))));

            // The quantity guard avoids dividing by zero. For example, (100 - 10) / 4 = 22.5 is
            // shown as "22.50". Rows without a positive quantity get empty strings.
            if (rsItem.getDouble("QTDNEG") > 0) {
                linhaItem.put("vvld01", StringUtils.formatNumeric("###,###,##0.00", BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)));

                linhaItem.put("vvl301", StringUtils.formatNumeric("###,###,##0.000", BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx)));
            } else {
                linhaItem.put("vvld01", "");
                linhaItem.put("vvl301", "");
            }

            linhaItem.put("vtot01", StringUtils.formatNumeric(_mVEN,
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 16));

            linhaItem.put("vtod01", StringUtils.formatNumeric("#####,###,##0.00", BigDecimalUtil
                    .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                    .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC")))));

            linhaItem.put("vvde01", StringUtils.formatNumeric("#####,###,##0.00",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))));

            variaveisIPI(linhaItem, rsItem);

            linhaItem.put("vcti01", produtoVO.asString("ORIGPROD") + "."
                    + StringUtils.stringZero(Integer.valueOf(rsItem.getInt("CODTRIB")), 2));

            linhaItem.put("vct201", produtoVO.asString("ORIGPROD")
                    + StringUtils.stringZero(Integer.valueOf(rsItem.getInt("CODTRIB")), 2));

            linhaItem.put("vqte01", StringUtils.formatNumeric("#####0.000",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDENTREGUE"))));

            if (pTextPlain.getCarregaQTC()) {
                linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", getSomaQtdeConferenciaItem(rsItem)));
            } else {
                linhaItem.put("vqtc01", StringUtils.formatNumeric("#####0.000", "0"));
            }

            linhaItem.put("cusfix", StringUtils.formatNumeric("##0.00", this.percCusFixo));
            linhaItem.put("vluc01", StringUtils.formatNumeric("##0.00", produtoVO.asBigDecimalOrZero("MARGLUCRO")));

            // Codes of four or more digits use the "#-###" mask. Smaller codes use "##-##".
            if (rsItem.getInt("CODCFO") >= 1000) {
                linhaItem.put("vcfo01", StringUtils.formataCfop("#-###", rsItem.getInt("CODCFO")));
            } else {
                linhaItem.put("vcfo01", StringUtils.formataCfop("##-##", rsItem.getInt("CODCFO")));
            }

            linhaItem.put("vpes01", StringUtils.formatNumeric("###,##0.00",
                    produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpl401", StringUtils.formatNumeric("#####0.0000",
                    produtoVO.asBigDecimalOrZero("PESOLIQ").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpb401", StringUtils.formatNumeric("#####0.0000",
                    produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")))));

            linhaItem.put("vpl501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOLIQ")));
            linhaItem.put("vpb501", StringUtils.formatNumeric("###0.0", produtoVO.asBigDecimalOrZero("PESOBRUTO")));
            linhaItem.put("vemb01", StringUtils.padl(produtoVO.asBigDecimalOrZero("QTDEMB"), 3));

            // The item observation is used only when products are not grouped and the result set
            // has an OBSERVACAO column. Otherwise it becomes empty.
            String obs = StringUtils.getNullAsEmpty(!agrupaProduto && findColum(rsItem, "OBSERVACAO") ?
                    rsItem.getString("OBSERVACAO") : null);

            addObservacao(obs, "obs", linhaItem);
            addObservacao(obs, "obshtm", linhaItem);

            // Purchase cost variables are loaded when TIPMOV appears in "C,O".
            if ("C,O".indexOf(cabVO.asString("TIPMOV")) > -1) {
                variaveisCustoCompra(linhaItem, rsItem, totItem);
            }

            variaveisPedidoItem(linhaItem, rsItem);

            linhaItem.put("vvbo01", StringUtils.formatNumeric("#####,##0.00",
                    BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF"))));

            linhaItem.put("vdbo01", StringUtils.formatNumeric("#####,##0.00", BigDecimalUtil
                    .getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
                    .add(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESCBONIF")))));

            // Probing the column makes a result set without QTD__CONF fall into the catch, which
            // fills 10 blanks instead.
            try {
                rsItem.findColumn("QTD__CONF");
                linhaItem.put("vqtdconf01", StringUtils.formatNumeric(_mQTD, rsItem.getObject("QTD__CONF"), 10));
            } catch (Exception e) {
                linhaItem.put("vqtdconf01", VAZIO_10);
            }

            BigDecimal vlrSub = BigDecimalUtil.ZERO_VALUE;

            // The net unit value is VLRUNIT - VLRDESC/QTDNEG - VLRSUBST/QTDNEG, rounded to 2
            // places. For example, 25 - 10/4 - 6/4 = 21.00. A zero quantity throws and leaves the
            // value at zero.
            try {
                BigDecimal descUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx);
                BigDecimal vlrSubUnit = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRSUBST"))
                        .divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG")), mathCtx);
                vlrSub = BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRUNIT").subtract(descUnit)
                        .subtract(vlrSubUnit), 2);
            } catch (Exception e) {
                // Em caso de erro nos dados do item, o valor fica zerado e o processo continua
            }

            // The relation is keyed by partner, product and a zero third key. When no record is
            // found, codproparc and descrpropar are not put in the row at all.
            try {
                DynamicVO relParcProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "RelacionamentoParceiroProduto",
                        new Object[]{
                                BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimalOrZero("CODPARC")),
                                BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")),
                                BigDecimal.ZERO
                        });
                linhaItem.put("codproparc", StringUtils.padr(relParcProdVO.asString("CODPROPARC"), 40));
                linhaItem.put("descrpropar", StringUtils.padr(relParcProdVO.asString("DESCRPROPARC"), 80));
            } catch (FinderException e) {
                // nao encontrou o registro
            }

            linhaItem.put("vncp01", StringUtils.padc(getComposicaoTextil(rsItem), 50));
            linhaItem.put("vnsb01", StringUtils.padc(getSimbologiaTextil(rsItem), 15));
            linhaItem.put("codtribmuniss01", produtoVO.asString("CODTRIBMUNISS"));
            linhaItem.put("codlst", produtoVO.asBigDecimalOrZero("CODLST"));

            // The unit value is scaled back to the line total before it is summed. For example,
            // 21.00 * 4 = 84.00 is added to totSub.
            vlrSub = BigDecimalUtil.getRounded(vlrSub.multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))), 2);
            totItem.totSub = totItem.totSub.add(vlrSub);

            totItem.pesliq = totItem.pesliq.add(produtoVO.asBigDecimalOrZero("PESOLIQ")
                    .multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));

            totItem.pesbru = totItem.pesbru.add(produtoVO.asBigDecimalOrZero("PESOBRUTO")
                    .multiply(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("QTDNEG"))));

            // Items with USOPROD "S" go to the service totals. All other items go to the product
            // totals.
            if ("S".equals(rsItem.getString("USOPROD"))) {
                totItem.totser = totItem.totser.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT")), 2));

                totItem.liqser = totItem.liqser.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));

            } else {
                totItem.subtot = totItem.subtot.add(BigDecimalUtil.getRounded(rsItem.getBigDecimal("VLRTOT"), 2));

                totItem.subliq = totItem.subliq.add(BigDecimalUtil.getRounded(BigDecimalUtil
                        .getValueOrZero(rsItem.getBigDecimal("VLRTOT"))
                        .subtract(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRDESC"))), 2));
            }

            if (pTextPlain.getCarregaControle()) {
                variaveisControle(rsItem, linhaItem);
            }

            // The counter is 1-based and counts every row read, formatted with up to three digits.
            qtdIte++;
            linhaItem.put("qtdite", StringUtils.formatNumeric("###", Integer.valueOf(qtdIte)));

            // Only the first row is also copied into the global variables, so header text can use
            // the first item's values. When the template is not in executante mode, the vendor
            // variables are skipped so the header's vendor values stay as they are.
            if (qtdIte == 1) {
                // Flag para indicar, se as variaveis relacionadas ao vendedor, que esta no cabecalho, devem ser mantidas
                boolean vendedorDoCabecalho = !pTextPlain.getExecutante();
                Iterator<?> ite = linhaItem.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
                    String varName = (String) entry.getKey();
                    if (vendedorDoCabecalho && variaveisVendedor.contains(varName)) continue;

                    env.putVariable(varName, entry.getValue());
                }
            }

            resolveCargaMediaTributaria(rsItem, produtoVO, linhaItem);
            if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
                Object valorCampoQuebra = getValorCampoQuebra(rsItem);
                // A change in the break value starts a new group. The header key for the current
                // row is recorded, and the previous group's footer is filled from the last row
                // already in the list. This must happen before the current row is added at the end
                // of the loop.
                if (!valorCampoQuebra.equals(valorCampoQuebraAnterior)) { // Compara o valor anterior com o atual

                    String chaveItem = buildChaveItemGrupo(linhaItem, false);
                    infoCabecalhoGrupo.put(chaveItem, Boolean.TRUE);
                    if ((valorCampoQuebraAnterior != null) && (!linhasItens.isEmpty())) { // Preenche var do rodape, caso o anterior tenha sido definido
                        chaveItem = buildChaveItemGrupo(linhasItens.get(linhasItens.size() - 1), true);
                        addVariaveisRodapeGrupo(chaveItem, linhasItens.get(linhasItens.size() - 1));
                    }

                    // With kit resale, the remembered value becomes Boolean false, so the next row
                    // counts as a break unless its own break value equals Boolean.FALSE.
                    if (temKitRevenda()) { // Variavel de controle, para nao comparar a proxima linha
                        valorCampoQuebraAnterior = false;
                    } else {
                        valorCampoQuebraAnterior = valorCampoQuebra;
                    }
                }

                // The group sums are added after the break handling, so the footer written for the
                // previous group does not include this row. These sums are reset only at method
                // entry.
                this.gruQtdNeg = this.gruQtdNeg.add(rsItem.getBigDecimal("QTDNEG"));
                this.gruQtdEnt = this.gruQtdEnt.add(rsItem.getBigDecimal("QTDENTREGUE"));
                this.gruVlrTot = this.gruVlrTot.add(rsItem.getBigDecimal("VLRTOT"));
                this.gruVlrTotMenosDesc = this.gruVlrTotMenosDesc.add(rsItem.getBigDecimal("VLRTOT").subtract(rsItem.getBigDecimal("VLRDESC")));
                this.gruVlrLiq = this.gruVlrLiq.add(rsItem.getBigDecimal("VLRTOT")
                        .add(rsItem.getBigDecimal("VLRIPI").add(rsItem.getBigDecimal("VLRSUBST").subtract(rsItem.getBigDecimal("VLRDESC")))));
                this.gruVlrIPI = this.gruVlrIPI.add(rsItem.getBigDecimal("VLRIPI"));
                this.gruQtdItensAgrup = this.gruQtdItensAgrup.add(BigDecimal.ONE);
            }

            // The row is appended only after the group handling, which relies on the last list
            // entry being the previous row.
            linhasItens.add(linhaItem);
        }

        // This flag is only ever set to true here, never cleared.
        if (!linhasItens.isEmpty()) {
            this.retornouItens = true;
        }

        // The footer of the last group is written after the loop, because no later break exists to
        // trigger it.
        if ((MACRO.equals("ITENS")) && (pTextPlain.getTemMacroAgrupCab())) {
            if (!linhasItens.isEmpty()) {
                // Vai preencher o restante dos campos do rodape, referente as variaveis do ultimo item
                // do grupo, se existir
                Map<String, Object> linhaItem = linhasItens.get(linhasItens.size() - 1);
                String chaveItem = buildChaveItemGrupo(linhaItem, true);
                addVariaveisRodapeGrupo(chaveItem, linhaItem);
            }
        }

        // The list is published under the macro name even when it is empty.
        env.putVariable(MACRO, linhasItens);
    }

}
