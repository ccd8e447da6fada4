package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

    private DynamicVO cabVO;
    private EntityFacade dwfEntityFacade;
    private boolean paramAddFreteAoTotTribNaLeiTransparencia;
    private double vlrTotTribCab = 0.0;
    private boolean incluirFonte = MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media") != "";

    private void resolveCargaMediaTributaria(ResultSet rsItem, DynamicVO produtoVO, Map<String, Object> linhaItem) throws Exception {
        DynamicVO empProdImpVO = null;
        DynamicVO grupoProdIcmsEmpVO = null;
        DynamicVO grupoProdVO = null;
        // Without the source parameter or the transparency law, the item prints only the plain sum
        // of the taxes already on the note. The average tax-load lookup below is skipped entirely.
        if (!this.incluirFonte || !this.temLeiTrasparencia())
        {
            /* Monta o texto a ser impresso como valor de tributos */
            double totTributos = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).doubleValue()
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 1) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 2)
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 4) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 6)
                    + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 7);
            linhaItem.put("vlrtributos01", StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totTributos)));
        } else {
            grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
            try {
                // A missing row raises FinderException, which leaves the VO null. Every rate check
                // below tests for null, so that source is simply skipped.
                empProdImpVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
                        new Object[]{this.cabVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
            } catch (FinderException e) {
            }
            try {
                grupoProdIcmsEmpVO = (DynamicVO) this.dwfEntityFacade
                        .findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa", new Object[]{this.cabVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
            } catch (FinderException e) {
            }

            TotaisItem totaisItem = this.new TotaisItem();
            /* Origem fora de 0, 3, 4, 5 e 8: produto importado */
            if ((StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) != null) && ("0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) <= -1)) {
                // Rate sources are tried in a fixed priority: company-product (skipped when
                // USOPROD is "S"), then product, then group per company, then group. The first
                // source with a positive rate wins, even if a later one differs.
                if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTIMP") > 0.0)) {
                    totaisItem.percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (produtoVO.asDouble("PERCCMTIMP") > 0.0) {
                    totaisItem.percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0.0)) {
                    totaisItem.percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdVO.asDouble("PERCCMTIMP") > 0.0) {
                    totaisItem.percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                }
            } else if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && ((empProdImpVO.asDouble("PERCCMTNAC") > 0.0) || (empProdImpVO
                    .asDouble("PERCCMTFED") > 0.0) || (empProdImpVO.asDouble("PERCCMTEST") > 0.0))) {
                // A positive national rate replaces the federal and state split. Federal and state
                // are used only when the national rate is zero. This company-product source
                // carries no municipal rate.
                if (empProdImpVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                }
            } else if ((produtoVO.asDouble("PERCCMTNAC") > 0.0) || (produtoVO.asDouble("PERCCMTFED") > 0.0) || (produtoVO.asDouble("PERCCMTEST") > 0.0) || (produtoVO
                    .asDouble("PERCCMTMUN") > 0.0)) {
                // Here the municipal rate joins federal and state, but again only when the
                // national rate is zero.
                if (produtoVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            } else if ((grupoProdIcmsEmpVO != null) && ((grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0.0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0.0) || (grupoProdIcmsEmpVO
                    .asDouble("PERCCMTEST") > 0.0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0.0))) {
                if (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            } else if ((grupoProdVO.asDouble("PERCCMTNAC") > 0.0) || (grupoProdVO.asDouble("PERCCMTFED") > 0.0) || (grupoProdVO.asDouble("PERCCMTEST") > 0.0) || (grupoProdVO
                    .asDouble("PERCCMTMUN") > 0.0)) {
                if (grupoProdVO.asDouble("PERCCMTNAC") > 0.0) {
                    totaisItem.percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
                    totaisItem.valorTotalNacTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                } else {
                    totaisItem.percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
                    totaisItem.valorTotalFedTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                    totaisItem.percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
                    totaisItem.valorTotalEstTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    totaisItem.percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
                    totaisItem.valorTotalMunTrib = this.calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                }
            }

            // Each item fills only one family, national, imported or the federal/state/municipal
            // split, so this sum never counts the same base twice.
            double somaValorTotal = totaisItem.valorTotalNacTrib + totaisItem.valorTotalFedTrib + totaisItem.valorTotalEstTrib + totaisItem.valorTotalMunTrib + totaisItem.valorTotalImpTrib;

            // The note total accumulates even when the item sum is zero. The printed text is
            // replaced only for a positive sum, so a zero item keeps whatever vlrtributos01
            // already holds.
            vlrTotTribCab += somaValorTotal;
            if (somaValorTotal > 0.0) {
                /* Monta o texto a ser impresso como valor de tributos */
                linhaItem.put("vlrtributos01", montaTextoCargaMediaTributaria(totaisItem));
            }
        }
    }

    /**
     * This applies a percentage to the item's net value. Example: VLRUNIT 10, QTDNEG 5, freight 8,
     * VLRDESC 3, VLRREPRED 0 and rate 12 give (50 + 8 - 3 - 0) * 12 / 100 = 6.60.
     */
    private double calculaValorTotalTrib(ResultSet rsetItem, double percValorTrib) throws Exception {
        double vFrete = 0.0;
        if (this.paramAddFreteAoTotTribNaLeiTransparencia) {
            // Freight is added only when the parameter is on. It is read as the BASE of the TGFDIN
            // row with CODIMP 6 and CODINC 3.
            BigDecimal frete = NativeSql.getBigDecimal("BASE", "TGFDIN", "NUNOTA= ? AND SEQUENCIA = ? AND CODIMP = ?  AND CODINC = ?",
                    new Object[]{rsetItem.getBigDecimal("NUNOTA"), rsetItem.getBigDecimal("SEQUENCIA"), Integer.valueOf(6), Integer.valueOf(3)});

            if (frete != null) {
                vFrete = frete.doubleValue();
                // A negative freight base is treated as zero, so it can never lower the taxable
                // value.
                if (vFrete < 0.0) {
                    vFrete = 0.0;
                }
            }
        }
        return (rsetItem.getDouble("VLRUNIT") * rsetItem.getDouble("QTDNEG") + vFrete - rsetItem.getDouble("VLRDESC") - rsetItem
                .getDouble("VLRREPRED")) * percValorTrib / 100.0;
    }

    /**
     * The text mirrors the chosen family. It shows national alone, or imported alone, otherwise
     * each positive value among federal, state and municipal. Every entry is the value, then the
     * rate with its label in parentheses, then a trailing space.
     */
    private String montaTextoCargaMediaTributaria(TotaisItem totaisItem) throws Exception {
        StringBuffer buf = new StringBuffer();
        if (totaisItem.valorTotalNacTrib > 0.0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalNacTrib)));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorNacTrib)) + "% Nac) ");
        } else if (totaisItem.valorTotalImpTrib > 0.0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalImpTrib)));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorImpTrib)) + "% Imp) ");
        } else {
            if (totaisItem.valorTotalFedTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalFedTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorFedTrib)) + "% Fed) ");
            }
            if (totaisItem.valorTotalEstTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalEstTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorEstTrib)) + "% Est) ");
            }
            if (totaisItem.valorTotalMunTrib > 0.0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.valorTotalMunTrib)));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00", Double.valueOf(totaisItem.percValorMunTrib)) + "% Mun) ");
            }
        }
        return buf.toString();
    }

    /**
     * This holds the per-item values and rates. Fields left at zero mean that family was not
     * chosen, and the text builder omits them.
     */
    private class TotaisItem {
        private double valorTotalNacTrib = 0.0;
        private double valorTotalFedTrib = 0.0;
        private double valorTotalEstTrib = 0.0;
        private double valorTotalMunTrib = 0.0;
        private double valorTotalImpTrib = 0.0;
        private double percValorNacTrib = 0.0;
        private double percValorFedTrib = 0.0;
        private double percValorEstTrib = 0.0;
        private double percValorMunTrib = 0.0;
        private double percValorImpTrib = 0.0;
    }
}
