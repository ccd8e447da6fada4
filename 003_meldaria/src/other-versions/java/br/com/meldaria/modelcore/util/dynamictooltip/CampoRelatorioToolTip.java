/*
 * Builds an HTML tooltip for one hierarchical report field, found by primary key through the DWF
 * facade. The header shows the field's CODUNI and description. Unless the record is flagged
 * SOHIERARQUIA, the tooltip adds the type, expression and tables, and the links when there are
 * any. Every free-text value goes through getStrValue, which trims it, normalizes line breaks,
 * caps it at 150 characters and escapes angle brackets.
 */
package br.com.meldaria.modelcore.util.dynamictooltip;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.ToolTipProcessor;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CampoRelatorioToolTip implements ToolTipProcessor {
    /**
     * Maps the one-character TIPO codes stored on the record to Portuguese display labels.
     */
    private static final Map<String, String> TIPOS;

    static {
        (TIPOS = new HashMap<String, String>()).put("S", "Letras");
        CampoRelatorioToolTip.TIPOS.put("D", "Data");
        CampoRelatorioToolTip.TIPOS.put("T", "Data/Hora");
        CampoRelatorioToolTip.TIPOS.put("$", "Dinheiro");
        CampoRelatorioToolTip.TIPOS.put("B", "Imagem");
        CampoRelatorioToolTip.TIPOS.put("I", "Inteiro");
        CampoRelatorioToolTip.TIPOS.put("L", "Lista");
        CampoRelatorioToolTip.TIPOS.put("M", "Memo");
        CampoRelatorioToolTip.TIPOS.put("F", "N\u00famero");
        CampoRelatorioToolTip.TIPOS.put("R", "Rich Text");
    }

    public String getToolTip(String key) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // key must parse as a decimal number, or new BigDecimal throws NumberFormatException; for
        // example, "12" works but "12a" does not.
        DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RelatorioHierarquico", new Object[]{new BigDecimal(key)});
        StringBuffer buffer = new StringBuffer();
        String tipo = vo.asString("TIPO");
        // An unknown or null code is kept unchanged, so the tooltip prints the raw code, or "null"
        // through String.format.
        if (CampoRelatorioToolTip.TIPOS.containsKey(tipo)) {
            tipo = CampoRelatorioToolTip.TIPOS.get(tipo);
        }
        String descricao = String.format("%s - %s", vo.asBigDecimal("CODUNI"), this.getStrValue(vo.asString("DESCRICAO")));
        buffer.append(String.format("<font color=\"#000099\" size=\"14\"><b>%s</b></font><br/>", descricao));
        if (!vo.asBoolean("SOHIERARQUIA")) {
            buffer.append(String.format("<br/><b><u>Tipo:</u></b> %s<br/>", tipo));
            buffer.append(String.format("<br/><b><u>Express\u00e3o</u>:</b> <i>%s</i><br/>", this.getStrValue(vo.asString("EXPRESSAO"))));
            buffer.append(String.format("<br/><b><u>Tabelas:</u></b> <i>%s</i><br/>", this.getStrValue(vo.asString("TABELAS"))));
            String lig = this.getStrValue(vo.asString("LIGACAO"));
            // The links section is left out when the trimmed value is empty, as it is when LIGACAO
            // is null.
            if (lig.length() > 0) {
                buffer.append(String.format("<br/><b><u>Liga\u00e7\u00f5es:</u></b> <i>%s</i><br/>", lig));
            }
        }
        return buffer.toString();
    }

    private String getStrValue(String v) {
        String value = StringUtils.getNullAsEmpty(v).trim();
        // Each run of one or two CR/LF characters becomes a single newline, so "a\r\nb" becomes
        // "a\nb"; a run of three, such as "\r\n\n", becomes two newlines.
        value = value.replaceAll("[\\r\\n]{1,2}", "\n");
        // For example, a 200-character value keeps its first 150 characters and gains "...".
        if (value.length() > 150) {
            value = value.substring(0, 150) + "...";
        }
        // Escaping runs after truncation so that an entity like &lt; is never cut in half. The
        // escaped result can therefore be longer than 153 characters.
        value = value.replaceAll("<", "&lt;");
        value = value.replaceAll(">", "&gt;");
        return value;
    }

}
