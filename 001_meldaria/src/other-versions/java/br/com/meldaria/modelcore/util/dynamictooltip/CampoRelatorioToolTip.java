/*
 * Renders an HTML tooltip for a hierarchical report field identified by a numeric key. The field's
 * type code is translated through a fixed table. When the record is marked as hierarchy-only, only
 * the code-and-description header is shown. Otherwise the type, expression, tables and, if
 * present, links are added. Each text value is normalized, cut to 150 characters and escaped
 * before insertion.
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

public class CampoRelatorioToolTip implements ToolTipProcessor
{
  /**
   * Maps type codes to display labels. It is filled once by the static block at the end of the
   * class and only read afterwards.
   */
  private static final Map<String, String> TIPOS = new HashMap();

  public String getToolTip(String key) throws Exception
  {
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    // The key must parse as a BigDecimal. A non-numeric key throws before any lookup.
    DynamicVO vo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("RelatorioHierarquico", new Object[] { new BigDecimal(key) });

    StringBuffer buffer = new StringBuffer();
    String tipo = vo.asString("TIPO");
    // Codes missing from the table are shown as the raw code.
    if (TIPOS.containsKey(tipo))
    {
      tipo = (String)TIPOS.get(tipo);
    }

    String descricao = String.format("%s - %s", new Object[] { vo.asBigDecimal("CODUNI"), getStrValue(vo.asString("DESCRICAO")) });

    buffer.append(String.format("<font color=\"#000099\" size=\"14\"><b>%s</b></font><br />", new Object[] { descricao }));

    if (!vo.asBoolean("SOHIERARQUIA").booleanValue())
    {
      buffer.append(String.format("<br /><b><u>Tipo:</u></b> %s<br />", new Object[] { tipo }));
      buffer.append(String.format("<br /><b><u>Expressão</u>:</b> <i>%s</i><br />", new Object[] { getStrValue(vo.asString("EXPRESSAO")) }));
      buffer.append(String.format("<br /><b><u>Tabelas:</u></b> <i>%s</i><br />", new Object[] { getStrValue(vo.asString("TABELAS")) }));

      String lig = getStrValue(vo.asString("LIGACAO"));
      // The value is never null, because getStrValue turns null into an empty string. An empty
      // link text omits the whole section.
      if (lig.length() > 0)
      {
        buffer.append(String.format("<br /><b><u>Ligações:</u></b> <i>%s</i><br />", new Object[] { lig }));
      }
    }

    return buffer.toString();
  }

  private String getStrValue(String v)
  {
    // Each run of one or two CR/LF characters becomes one newline. "\r\n" and a blank line "\n\n"
    // both collapse to "\n", and three newlines become two.
    String value = StringUtils.getNullAsEmpty(v).trim().replaceAll("[\\r\\n]{1,2}", "\n");
    if (value.length() > 150)
    {
      // Truncation happens before escaping. A 200-character value becomes its first 150 characters
      // plus "...", which is 153 characters, and later escaping can make it longer still.
      value = value.substring(0, 150) + "...";
    }

    return value.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  static
  {
    TIPOS.put("S", "Letras");
    TIPOS.put("D", "Data");
    TIPOS.put("T", "Data/Hora");
    TIPOS.put("$", "Dinheiro");
    TIPOS.put("B", "Imagem");
    TIPOS.put("I", "Inteiro");
    TIPOS.put("L", "Lista");
    TIPOS.put("M", "Memo");
    TIPOS.put("F", "Número");
    TIPOS.put("R", "Rich Text");
  }
}
