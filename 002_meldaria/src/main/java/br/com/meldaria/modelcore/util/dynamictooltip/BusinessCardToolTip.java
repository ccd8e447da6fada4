/*
 * Builds an HTML business-card tooltip for a partner record named by the key. getToolTip parses
 * the key into an entity name and primary-key values and loads the record through the DWF facade.
 * It then appends the name, a legal-person or natural-person block, and an address line taken from
 * the related Endereco, Bairro and Cidade records and the UnidadeFederativa of that Cidade. Every
 * field value goes through getStrValue before it is formatted in.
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

	@Override
	public String getToolTip(final String key) throws Exception {
		EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
		StringBuffer buf = new StringBuffer();
		// chave no formato "Entidade[pk1,pk2,...]"
		Pattern pattern = Pattern.compile("^(.+)\\[(.+)\\]$", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(key);
		// A key that does not match yields an empty string. The first group is greedy, so only the
		// last bracket pair holds the keys: "Parceiro[10,2]" gives entity "Parceiro" and the
		// string keys "10" and "2".
		if (matcher.matches()) {
			String entityName = matcher.group(1);
			String[] pk = matcher.group(2).split(",");
			DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(entityName, pk);
			buf.append(entityName).append("<br />");			
			buf.append("<font size=\"12\">");
			buf.append(String.format("<b><font size=\"13\" color=\"#0000AA\">%s</font></b><br />", getStrValue(vo.asString("NOMEPARC"))));
			// Only TIPPESSOA "J" shows CNPJ and state registration; any other value, including
			// null, takes the CPF branch.
			if("J".equals(vo.asString("TIPPESSOA"))) {
				buf.append("<font size=\"10\">Pessoa Jurídica</font><br />");
				buf.append(String.format("<i>%s</i><br />", getStrValue(vo.asString("RAZAOSOCIAL"))));
				buf.append(String.format("CNPJ: %s Insc. Estadual: %s<br />", getStrValue(vo.asString("CGC_CPF")), getStrValue(vo.asString("IDENTINSCESTAD"))));
			} else {
				buf.append("<font size=\"10\">Pessoa Física</font><br />");
				buf.append(String.format("CPF: %s<br />", getStrValue(vo.asString("CGC_CPF"))));
			}
			DynamicVO enderecoVo = vo.asDymamicVO("Endereco");
			DynamicVO cidadeVo = vo.asDymamicVO("Cidade");
			DynamicVO bairroVo = vo.asDymamicVO("Bairro");
			DynamicVO ufVo = cidadeVo.asDymamicVO("UnidadeFederativa");
			buf.append(String.format("%s %s, %s - %s<br />", getStrValue(enderecoVo.asString("TIPO")), getStrValue(enderecoVo.asString("NOMEEND")), getStrValue(vo.asString("NUMEND")), getStrValue(bairroVo.asString("NOMEBAI"))));
			buf.append(String.format("CEP: %s - %s - %s<br />", getStrValue(vo.asString("CEP")), getStrValue(cidadeVo.asString("NOMECID")), getStrValue(ufVo.asString("UF"))));
			
			buf.append("</font>");
		}
		return buf.toString();
	}

	/**
	 * Turns null into "", trims, and replaces angle brackets with entities so field text cannot
	 * open tags inside the tooltip.
	 */
	private String getStrValue(String value) {
		return StringUtils.getNullAsEmpty(value).trim().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
}
