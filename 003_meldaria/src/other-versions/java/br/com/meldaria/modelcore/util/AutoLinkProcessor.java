/*
 * Turns plain text into HTML by replacing mentions such as a keyword followed by a number (for
 * example "pedido 123") with links of the form #app/<resource>/<pk>, where both parts are
 * Base64-encoded. A static list of AutoLink rules is built once; each rule has a case-insensitive
 * pattern, a resource ID and a JSON-like pk template. generateLinks applies the rules in list
 * order, first swapping each match for a numbered placeholder. It puts the anchors in only at the
 * end, so later rules cannot match text inside links that are already built.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.Base64Impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkProcessor {
	
	/**
	 * {0} is the encoded resource ID, {1} the encoded pk and {2} the matched text; they are filled
	 * with String.replace, not MessageFormat.
	 */
	private static final String APP_LINK = "<a title=\"Abrir Tela\" href=\"#app/{0}/{1}\">{2}</a>";
		
	private static final Collection<AutoLink> autoLinks;
	
	static{
		autoLinks = new ArrayList<AutoLink>();
		AutoLink parceiro = new AutoLink();
		// Group 1 is the keyword and group 2 the digits; by default the pk's {0} gets group 2.
		parceiro.regex = Pattern.compile("(parceiro|cliente|fornecedor|transportadora|motorista)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		parceiro.resourceID = "br.com.meldaria.core.cad.parceiros";
		parceiro.pk = "{\"CODPARC\":\"{0}\"}";
		autoLinks.add(parceiro);
		
		AutoLink financeiro = new AutoLink();
		financeiro.regex = Pattern.compile("(financeiro|t[ií]tulo)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		financeiro.resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
		financeiro.pk = "{\"NUFIN\":\"{0}\"}";
		autoLinks.add(financeiro);		
		
		AutoLink centralNotas = new AutoLink();
		centralNotas.regex = Pattern.compile("(nota|pedido|compra|venda|devolu[cç][aã]o)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		centralNotas.resourceID = "br.com.meldaria.com.mov.CentralNotas";
		centralNotas.pk = "{\"NUNOTA\":\"{0}\"}";
		autoLinks.add(centralNotas);		

		AutoLink contrato = new AutoLink();
		contrato.regex = Pattern.compile("(contrato)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		contrato.resourceID = "br.com.meldaria.os.cad.contratos";
		contrato.pk = "{\"NUMCONTRATO\":\"{0}\"}";
		autoLinks.add(contrato);		

		AutoLink ordemServico = new AutoLink();
		// The optional group 3 takes an item suffix such as "/ 5" or "\5" after the number.
		ordemServico.regex = Pattern.compile("(subos|sub-os|os|ordem de servi[cç]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		ordemServico.resourceID = "br.com.meldaria.os.mov.OrdemServico";
		ordemServico.pk = "{\"numOs\":\"{0}\",\"numItem\":\"{1}\"}";
		ordemServico.pkValueBuilder = new PkValueBuilder(){
			// Example: "OS 150/2" gives numOs 150 and numItem 2, while "OS 150" gives numItem -1.
			public String build(String pk, Matcher m) {
				String numOS = m.group(2);
				String numItem = "-1";
				if(m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]", "").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
			
		};
		autoLinks.add(ordemServico);
		
		AutoLink fap = new AutoLink();
		fap.regex = Pattern.compile("(fap|projeto)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		fap.resourceID = "br.com.meldaria.os.con.Projeto";
		fap.pk = "{\"NUFAP\":\"{0}\"}";
		autoLinks.add(fap);		

		AutoLink produtoServico = new AutoLink();
		produtoServico.regex = Pattern.compile("(produto|servi[cç]o)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		produtoServico.resourceID = "br.com.meldaria.core.cad.produtos";
		produtoServico.pk = "{\"CODPROD\":\"{0}\"}";
		autoLinks.add(produtoServico);				

		AutoLink prospect = new AutoLink();
		prospect.regex = Pattern.compile("(prospect)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		prospect.resourceID = "br.com.meldaria.os.cad.parceiroProspect";
		prospect.pk = "{\"CODPAP\":\"{0}\"}";
		autoLinks.add(prospect);
		
		AutoLink usuario = new AutoLink();
		usuario.regex = Pattern.compile("(usu[aá]rio)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		usuario.resourceID = "br.com.meldaria.core.cad.usuarios";
		usuario.pk = "{\"CODUSU\":\"{0}\"}";
		autoLinks.add(usuario);

		AutoLink negociacao = new AutoLink();
		negociacao.regex = Pattern.compile("(negocia[cç][aã]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		negociacao.resourceID = "br.com.meldaria.os.cad.negociacaoPreVenda";
		negociacao.pk = "{\"numOS\":\"{0}\",\"numItem\":\"{1}\"}";
		negociacao.pkValueBuilder = new PkValueBuilder(){
			public String build(String pk, Matcher m) {
				String numOS = m.group(2);
				String numItem = "-1";
				if(m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]", "").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
			
		};
		autoLinks.add(negociacao);		
		
		AutoLink telemarketing = new AutoLink();
		telemarketing.regex = Pattern.compile("(telemarketing)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		telemarketing.resourceID = "br.com.meldaria.com.Telemarketing";
		telemarketing.pk = "{\"NUREL\":\"{0}\"}";
		autoLinks.add(telemarketing);
	}
	
	public static String generateLinks(String text){
		Map<String, String> placeholders = new HashMap<String, String>();
		for(AutoLink autoLink : autoLinks){
			Matcher m = autoLink.regex.matcher(text);
			while(m.find()){
				// Placeholders are numbered across all rules, "__{0}__", "__{1}__" and so on, so
				// they never clash.
				String placeholder = "__{"+placeholders.size()+"}__";
				String pk = autoLink.pk;
				if(autoLink.pkValueBuilder != null){
					pk = autoLink.pkValueBuilder.build(pk, m);
				}else{
					String pkFieldValue = m.group(2);
					pk = pk.replace("{0}", pkFieldValue);
				}
				
				// Base64Impl output is trimmed, and getBytes uses the platform default charset.
				String url = APP_LINK.replace("{0}", Base64Impl.encode(autoLink.resourceID.getBytes()).trim());
				url = url.replace("{1}", Base64Impl.encode(pk.getBytes()).trim());
				url = url.replace("{2}", m.group());
				placeholders.put(placeholder, url);
				// Every occurrence of the matched text is replaced, so repeated mentions share one
				// placeholder. The matcher is then rebuilt because the text has changed, and since
				// placeholders hold no keyword, the scan ends.
				text = text.replace(m.group(), placeholder);
				m = autoLink.regex.matcher(text);
			}
		}
		for(Map.Entry<String, String> entry : placeholders.entrySet()){
			
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}
	
	/**
	 * Used by rules whose pk needs more than group 2, such as an optional item number.
	 */
	private static interface PkValueBuilder{
		
		public String build(String pk, Matcher m);
		
	}
	
	private static class AutoLink{
		
		Pattern regex;
		String resourceID;
		String pk;
		PkValueBuilder pkValueBuilder;
		
	}

}
