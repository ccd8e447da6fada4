/*
 * Renders an HTML business card for a partner-like entity. The key has the form "Entity[pk1,pk2]",
 * and it names the entity and its comma-separated primary key values. The card shows the name, a
 * legal-person or natural-person block, and two address lines taken from the related address,
 * neighbourhood, city and state entities. A key that does not match the pattern yields an empty
 * string.
 */
package br.com.meldaria.modelcore.util.dynamictooltip;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.ToolTipProcessor;

import com.meldaria.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessCardToolTip implements ToolTipProcessor {
	public BusinessCardToolTip() {}
	
	public String getToolTip(String key) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();	
		StringBuffer buf = new StringBuffer();
		// The pattern is greedy, so a key like "A[1][2]" gives entity "A[1]" and key "2".
		// "Parceiro[10]" gives entity "Parceiro" and key {"10"}.
		Pattern p = Pattern.compile("^(.+)\\[(.+)\\]$", 32);
		Matcher m = p.matcher(key);
		if (m.matches()) {
			String entityName = m.group(1);
			// The key values are passed as strings exactly as split. Spaces around commas are
			// kept.
			String[] pk = m.group(2).split(",");
			DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(entityName, pk);
			buf.append(entityName);
			buf.append("<br /><font size=\"12\">");
			buf.append(String.format("<b><font size=\"13\" color=\"#0000AA\">%s</font></b><br />", new Object[] { getStrValue(vo.asString("NOMEPARC")) }));
			// Only "J" selects the legal-person block. Any other value, null included, is shown as
			// a natural person with a CPF line.
			if ("J".equals(vo.asString("TIPPESSOA"))) {
				buf.append("<font size=\"10\">Pessoa Jurídica</font><br />");
				buf.append(String.format("<i>%s</i><br />", new Object[] { getStrValue(vo.asString("RAZAOSOCIAL")) }));
				buf.append(String.format("CNPJ: %s Insc. Estadual: %s<br />", new Object[] { getStrValue(vo.asString("CGC_CPF")), getStrValue(vo.asString("IDENTINSCESTAD")) }));
			} else {
				buf.append("<font size=\"10\">Pessoa Física</font><br />");
				buf.append(String.format("CPF: %s<br />", new Object[] { getStrValue(vo.asString("CGC_CPF")) }));
			}		
			DynamicVO enderecoVo = vo.asDymamicVO("Endereco");
			DynamicVO cidadeVo = vo.asDymamicVO("Cidade");
			DynamicVO bairroVo = vo.asDymamicVO("Bairro");
			// The state is reached through the city, not through the partner record.
			DynamicVO ufVo = cidadeVo.asDymamicVO("UnidadeFederativa");		
			buf.append(String.format("%s %s, %s - %s<br />", 
					new Object[] { getStrValue(enderecoVo.asString("TIPO")), 
									getStrValue(enderecoVo.asString("NOMEEND")), 
									getStrValue(vo.asString("NUMEND")),
									getStrValue(bairroVo.asString("NOMEBAI")) }));
			buf.append(String.format("CEP: %s - %s - %s<br />", 
					new Object[] { getStrValue(vo.asString("CEP")), 
									getStrValue(cidadeVo.asString("NOMECID")), 
									getStrValue(ufVo.asString("UF")) }));		
			buf.append("</font>");
		}
		return buf.toString();
	}
	
	private String getStrValue(String v) {
		// Null becomes an empty string, then it is trimmed and only angle brackets are escaped, so
		// & passes through unchanged.
		return StringUtils.getNullAsEmpty(v).trim().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
}
