/*
 * Turns plain text into HTML by wrapping references such as "pedido 123" or "OS 45/2" in anchors
 * that open a matching screen. A static initializer fills an ordered list of rules, each holding a
 * case-insensitive pattern, a screen resource id and a JSON key template. generateLinks applies
 * the rules in that order, swapping each match for a numbered placeholder so later rules cannot
 * match inside it. Only after every rule has run are the placeholders replaced by the finished
 * anchors.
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
	 * The {0} slot receives the Base64 of the resource id, {1} the Base64 of the filled key JSON,
	 * and {2} the matched text, which becomes the visible link label.
	 */
	private static final String APP_LINK = "<a title=\"Abrir Tela\" href=\"#app/{0}/{1}\">{2}</a>";
	
	/**
	 * Rules are only appended in the static block and only read afterwards. Their order decides
	 * which rule claims overlapping text: "ordem de serviço 5" is taken by the OS rule before the
	 * later product rule could match "serviço 5".
	 */
	private static final Collection<AutoLink> autoLinks = new ArrayList<AutoLinkProcessor.AutoLink>();

	/**
	 * Group 1 of each regex is the keyword and group 2 the number. generateLinks writes group 2
	 * into the "{0}" of pk unless pkValueBuilder is set.
	 */
	private static class AutoLink {
		Pattern regex;
		String resourceID;
		String pk;
		PkValueBuilder pkValueBuilder;
		
	}
	
	/**
	 * Builds the key JSON for rules that need more than group 2 by filling the template from the
	 * whole match.
	 */
	private interface PkValueBuilder {
		String build(String pk, Matcher m);
	} 
	
	static {
		
		AutoLink a = new AutoLink();
		
		//Parceiros - Clientes, fornecedores, transportadoras
		a.regex = Pattern.compile("(parceiro|cliente|fornecedor|transportadora|motorista)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.core.cad.parceiros";
		a.pk = "{\"CODPARC\":\"{0}\"}";
		autoLinks.add(a);
		
		//Financeiro
		a = new AutoLink();
		a.regex = Pattern.compile("(financeiro|t[ií]tulo)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
		a.pk = "{\"NUFIN\":\"{0}\"}";
		autoLinks.add(a);
		
		//Notas - Central de Notas
		a = new AutoLink();
		a.regex = Pattern.compile("(nota|pedido|compra|venda|devolu[cç][aã]o)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.com.mov.CentralNotas";
		a.pk = "{\"NUNOTA\":\"{0}\"}";
		autoLinks.add(a);
			
		//Contrato - Tela específica
		a = new AutoLink();
		a.regex = Pattern.compile("(contrato)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.os.cad.contratos";
		a.pk = "{\"NUMCONTRATO\":\"{0}\"}";
		autoLinks.add(a);
		
		//Ordens de Serviço - Tela específica
		a = new AutoLink();
		// Optional group 3 captures an item suffix such as "/ 3" or "\3" after the order number.
		a.regex = Pattern.compile("(subos|sub-os|os|ordem de servi[cç]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.os.mov.OrdemServico";
		a.pk = "{\"numOs\":\"{0}\",\"numItem\":\"{1}\"}";
		a.pkValueBuilder = new PkValueBuilder() {
			
			@Override
			public String build(String pk, Matcher m) {
				
				// For "OS 45 / 2", group 2 is "45" and group 3 is " / 2", stripped to "2", giving
				// {"numOs":"45","numItem":"2"}. Without a suffix numItem is "-1".
				String numOS = m.group(2);
				String numItem = "-1";
				if(m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]","").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
		};
		autoLinks.add(a);
		
		//FAP - Tela específica
		a = new AutoLink();
		a.regex = Pattern.compile("(fap|projeto)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.os.con.Projeto";
		a.pk = "{\"NUFAP\":\"{0}\"}";
		autoLinks.add(a);
		
		//Produtos
		a = new AutoLink();
		a.regex = Pattern.compile("(produto|servi[cç]o)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.core.cad.produtos";
		a.pk = "{\"CODPROD\":\"{0}\"}";
		autoLinks.add(a);
		
		//Prospects - Tela específica
		a = new AutoLink();
		a.regex = Pattern.compile("(prospect)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.os.cad.parceiroProspect";
		a.pk = "{\"CODPAP\":\"{0}\"}";
		autoLinks.add(a);
		
		//Usuários
		a = new AutoLink();
		a.regex = Pattern.compile("(usu[aá]rio)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.core.cad.usuarios";
		a.pk = "{\"CODUSU\":\"{0}\"}";
		autoLinks.add(a);
		
		//Negociação
		a = new AutoLink();
		a.regex = Pattern.compile("(negocia[cç][aã]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.os.cad.negociacaoPreVenda";
		a.pk = "{\"numOS\":\"{0}\",\"numItem\":\"{1}\"}";
		a.pkValueBuilder = new PkValueBuilder() {
			
			@Override
			public String build(String pk, Matcher m) {
				
				// Same item parsing as the OS rule, with the JSON key written as "numOS".
				String numOS = m.group(2);
				String numItem = "-1";
				if(m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]","").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
		};
		autoLinks.add(a);
		
		//Telemarketing
		a = new AutoLink();
		a.regex = Pattern.compile("(telemarketing)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		a.resourceID = "br.com.meldaria.com.Telemarketing";
		a.pk = "{\"NUREL\":\"{0}\"}";
		autoLinks.add(a);
		
					
	}
	
	/**
	 * Returns the text with every recognised reference wrapped in an anchor. Matching is done on a
	 * working copy that keeps changing while the rules run.
	 */
	public static String generateLinks(String text) {
				
		HashMap<String, String> placeholders = new HashMap<String, String>();
		for (AutoLink autoLink : autoLinks) {
			
			Matcher m = autoLink.regex.matcher(text);
			while(m.find()) {
				
				// The map size serves as a counter, so placeholders run __{0}__, __{1}__, and so
				// on. None of them contains a keyword, so no rule can match a placeholder again.
				String placeholder = "__{" + placeholders.size() + "}__";
				String pk = autoLink.pk;
				if(autoLink.pkValueBuilder != null) {
					pk = autoLink.pkValueBuilder.build(pk, m);
				} else {
					String pkFieldValue = m.group(2);
					pk = pk.replace("{0}", pkFieldValue);
				}
				
				String url = APP_LINK.replace("{0}", Base64Impl.encode(autoLink.resourceID.getBytes()).trim());
				url = url.replace("{1}", Base64Impl.encode(pk.getBytes()).trim());
				url = url.replace("{2}", m.group());
				placeholders.put(placeholder, url);
				
				// String.replace swaps every identical occurrence, so "nota 7 ... nota 7" becomes
				// a single placeholder and produces one anchor entry.
				text = text.replace(m.group(), placeholder);
				
				// The text has changed, so a fresh matcher restarts from the beginning. The loop
				// ends once no unreplaced match is left.
				m = autoLink.regex.matcher(text);
				
			}
			
		}
		
		//Inserindo os links gerados na mensagem
		for (Map.Entry<String, String> entry: placeholders.entrySet()) {
			// Map iteration order is arbitrary, but the closing "}__" keeps "__{1}__" from
			// matching inside "__{10}__".
			text = text.replace(entry.getKey(), entry.getValue());
		}
		
		return text;
		
	}
	
}
