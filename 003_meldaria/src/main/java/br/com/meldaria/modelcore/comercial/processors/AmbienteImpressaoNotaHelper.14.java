package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	/**
	 * Read once per instance. The itemized breakdown runs only when the parameter is not the empty
	 * string.
	 */
	private boolean incluirFonte = !"".equals(MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media"));
    private double vlrTotTribCab = 0;

	/**
	 * Fills "vlrtributos01" for one item. With the itemized option on and temLeiTrasparencia()
	 * true, the value is a percentage from the first configured source. Otherwise it is the item's
	 * VLRIPI plus five ComercialUtils.getTGFDINValor lookups.
	 */
	private void resolveCargaMediaTributaria(ResultSet rsItem, DynamicVO produtoVO, Map<String, Object> linhaItem) throws Exception{
         DynamicVO empProdImpVO = null;
         DynamicVO grupoProdIcmsEmpVO = null;
         DynamicVO grupoProdVO = null;
        if (incluirFonte && temLeiTrasparencia()) {     
            grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

            try {
                // A missing row leaves the VO null, so this source is skipped in the precedence
                // chain below.
                empProdImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{cabVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
            } catch (FinderException e) {
            }

            try {
                grupoProdIcmsEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa", new Object[]{cabVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
            } catch (FinderException e) {
            }
            
            TotaisItem totaisItem = new TotaisItem();

            // This is a substring test against "0-3-4-5-8". A blank origin skips it and takes the
            // national/federal/state branch, like origins 0, 3, 4, 5 and 8. Any other origin uses
            // the PERCCMTIMP rate only.
            if(StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD"))!=null && "0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD"))<=-1){// origens diferentes de 0, 3, 4, 5 e 8
                // Source precedence is company-product, then product, then company-group, then
                // group. The company-product record counts only when USOPROD is not "S" and its
                // lookup found a row.
                if (!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&  empProdImpVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib  = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (produtoVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdIcmsEmpVO != null &&  grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib  = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                } else if (grupoProdVO.asDouble("PERCCMTIMP") > 0) {
                    totaisItem.percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
                    totaisItem.valorTotalImpTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorImpTrib);
                }        
            } else {
                // The company-product source reads only NAC, FED and EST. PERCCMTMUN is not used
                // at this level.
                if (!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&  (empProdImpVO.asDouble("PERCCMTNAC") > 0 || empProdImpVO.asDouble("PERCCMTFED") > 0 || empProdImpVO.asDouble("PERCCMTEST") > 0 )) {
                    // A positive national rate is used alone. FED, EST and MUN rates from the same
                    // source are then ignored.
                    if (empProdImpVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                    }
                } else if  (produtoVO.asDouble("PERCCMTNAC") > 0 || produtoVO.asDouble("PERCCMTFED") > 0 || produtoVO.asDouble("PERCCMTEST") > 0 || produtoVO.asDouble("PERCCMTMUN") > 0) {
                    if (produtoVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                } else if  (grupoProdIcmsEmpVO != null && (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0 || grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)) {
                    if (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                } else if  (grupoProdVO.asDouble("PERCCMTNAC") > 0 || grupoProdVO.asDouble("PERCCMTFED") > 0 || grupoProdVO.asDouble("PERCCMTEST") > 0 || grupoProdVO.asDouble("PERCCMTMUN") > 0) {
                    if (grupoProdVO.asDouble("PERCCMTNAC") > 0) {
                        totaisItem.percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
                        totaisItem.valorTotalNacTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorNacTrib);
                    } else {
                        totaisItem.percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
                        totaisItem.valorTotalFedTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorFedTrib);
                        totaisItem.percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
                        totaisItem.valorTotalEstTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorEstTrib);
                        totaisItem.percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
                        totaisItem.valorTotalMunTrib = calculaValorTotalTrib(rsItem, totaisItem.percValorMunTrib);
                    }
                }
            }

            double somaValorTotal = totaisItem.valorTotalNacTrib + totaisItem.valorTotalFedTrib + totaisItem.valorTotalEstTrib + totaisItem.valorTotalMunTrib + totaisItem.valorTotalImpTrib;
            
            // This runs for every item on this path, even when the item gets no text. The fallback
            // path below adds nothing to this total.
            this.vlrTotTribCab += somaValorTotal;

            // When every rate was zero, no "vlrtributos01" entry is written for the item.
            if (somaValorTotal > 0) { 
                linhaItem.put("vlrtributos01", montaTextoCargaMediaTributaria(totaisItem));
            }
        } else {
            // The fallback always writes a value, "0.00" style when every part is zero.
            double totTributos = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")).doubleValue() + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 1) +
                    ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 2) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 4) +
                    ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 6) + ComercialUtils.getTGFDINValor(rsItem.getBigDecimal("NUNOTA"), rsItem.getBigDecimal("SEQUENCIA"), 7);

            linhaItem.put("vlrtributos01", StringUtils.formatNumeric("#####,##0.00", totTributos));
        }
    }

    private double calculaValorTotalTrib(ResultSet rsetItem, double percValorTrib) throws Exception {
        // Unit price less VLRDESC, times quantity, times the rate. For example, (10.00 - 1.00) * 3
        // * 5 / 100 = 1.35.
        return (rsetItem.getDouble("VLRUNIT") - rsetItem.getDouble("VLRDESC")) * rsetItem.getDouble("QTDNEG") * percValorTrib / 100;
    }

    /**
     * Builds the item text. A national value wins outright, then an imported value. Otherwise each
     * positive federal, state and municipal part is appended. Every part ends with a trailing
     * space.
     */
    private String montaTextoCargaMediaTributaria(TotaisItem totaisItem) throws Exception {
        StringBuffer buf = new StringBuffer();
        if (totaisItem.valorTotalNacTrib > 0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalNacTrib));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorNacTrib) + "% Nac) ");
        } else if (totaisItem.valorTotalImpTrib > 0) {
            buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalImpTrib));
            buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorImpTrib) + "% Imp) ");
        } else {
            if (totaisItem.valorTotalFedTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalFedTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorFedTrib) + "% Fed) ");
            }

            if (totaisItem.valorTotalEstTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalEstTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorEstTrib) + "% Est) ");
            }

            if (totaisItem.valorTotalMunTrib > 0) {
                buf.append(StringUtils.formatNumeric("#####,##0.00", totaisItem.valorTotalMunTrib));
                buf.append(" (" + StringUtils.formatNumeric("#####,##0.00",totaisItem.percValorMunTrib) + "% Mun) ");
            }
        }

        return buf.toString();
    }

    /**
     * Per-item results. A zero in a field means that tax part was not applied.
     */
    private class TotaisItem {
        private double valorTotalNacTrib = 0;
        private double valorTotalFedTrib = 0;
        private double valorTotalEstTrib = 0;
        private double valorTotalMunTrib = 0;
        private double valorTotalImpTrib = 0;

        private double percValorNacTrib = 0;
        private double percValorFedTrib = 0;
        private double percValorEstTrib = 0;
        private double percValorMunTrib = 0;
        private double percValorImpTrib = 0;
    }
}
