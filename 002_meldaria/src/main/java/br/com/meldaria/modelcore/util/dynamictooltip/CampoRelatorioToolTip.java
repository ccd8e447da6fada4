/*
 * Builds an HTML tooltip for a hierarchical report field whose numeric primary key is the tooltip
 * key. getToolTip loads the RelatorioHierarquico record and always shows "CODUNI - DESCRICAO" as
 * the title. For fields that are not hierarchy-only it adds the type label, the expression, the
 * tables and any links. TIPOS turns the one-letter TIPO code into a readable label.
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
	 * Filled once in the static block and only read afterwards; a code missing from it, such as
	 * "X", is shown as stored.
	 */
	private static final Map<String, String> TIPOS = new HashMap<String, String>();
	
	static {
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
	
	@Override
	public String getToolTip(final String key) throws Exception {
		EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();		
		// The key must parse as a BigDecimal, otherwise the constructor throws
		// NumberFormatException before any lookup.
		DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RelatorioHierarquico", new Object[] {new BigDecimal(key)});		
		StringBuffer buffer = new StringBuffer();
		String tipo = vo.asString("TIPO");
		if (TIPOS.containsKey(tipo)) {
			tipo = TIPOS.get(tipo);
		}
		
		String descricao = String.format("%s - %s", vo.asBigDecimal("CODUNI"), getStrValue(vo.asString("DESCRICAO")));
		
		buffer.append(String.format("<font color=\"#000099\" size=\"14\"><b>%s</b></font><br />", descricao));
		// When SOHIERARQUIA is true the tooltip holds only the title.
		if (!vo.asBoolean("SOHIERARQUIA")) {				
			buffer.append(String.format("<br /><b><u>Tipo:</u></b> %s<br />", tipo));
			buffer.append(String.format("<br /><b><u>Expressão</u>:</b> <i>%s</i><br />", getStrValue(vo.asString("EXPRESSAO"))));
			buffer.append(String.format("<br /><b><u>Tabelas:</u></b> <i>%s</i><br />", getStrValue(vo.asString("TABELAS"))));
			String lig = getStrValue(vo.asString("LIGACAO"));
			// The links section is left out when LIGACAO is null or blank after trimming.
			if (lig.length() > 0) {
				buffer.append(String.format("<br /><b><u>Ligações:</u></b> <i>%s</i><br />", lig));
			}
		} 
	
		return buffer.toString();
	}

	private String getStrValue(String value) {
		// Each run of one or two CR/LF characters becomes a single "\n", so "a\r\nb" turns into
		// "a\nb".
		String text =  StringUtils.getNullAsEmpty(value).trim().replaceAll("[\\r\\n]{1,2}", "\n");
		// Truncation happens before escaping, so an entity like "&lt;" is never cut. A
		// 200-character text becomes its first 150 characters plus "...".
		if (text.length() > 150) {
			text = text.substring(0, 150) + "...";
		}	
		return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
}
