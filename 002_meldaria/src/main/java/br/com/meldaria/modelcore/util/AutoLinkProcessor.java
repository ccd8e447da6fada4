/*
 * Rewrites free text so that references such as "nota 123" or "OS 10/2" become HTML anchors that
 * open an application screen for that record. A static list of AutoLink rules, tried in insertion
 * order, pairs each regex with a target resource and a JSON primary-key template; builder
 * callbacks can override either. generateLinks swaps each match for a numbered placeholder and
 * puts in the finished anchors only after every rule has run.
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
	 * {0} receives the Base64 resource ID, {1} the Base64 primary-key JSON and {2} the visible
	 * text; the "/{1}" segment is removed when a rule has no key.
	 */
	private final static String APP_LINK = "<a title=\"Abrir Tela\" href=\"#app/{0}/{1}\">{2}</a>";
	private static final Collection<AutoLink> autoLinks;
	
	private interface ResourceIdBuilder {
		String build(Matcher m);
	}
	
	private interface DescriptionBuilder {
		String build(Matcher m);
	}
	
	private interface PkValueBuilder {
		String build(String pk, Matcher m);
	}

	/**
	 * One linking rule. When pkValueBuilder is null, the {0} in pk is filled from regex group 2;
	 * when resourceIdBuilder or descriptionBuilder is set, it replaces resourceID or the matched
	 * text respectively.
	 */
	private static class AutoLink {
		Pattern regex;
		String resourceID;
		String pk;
		String url;
		PkValueBuilder pkValueBuilder;
		DescriptionBuilder descriptionBuilder;
		ResourceIdBuilder resourceIdBuilder;
	}
	
	static {
		// Order matters: each rule replaces its matches before the next rule scans the text, so an
		// earlier rule claims any phrase that a later one would also match.
		autoLinks = new ArrayList<AutoLinkProcessor.AutoLink>();
		
		AutoLink parceiro = new AutoLink();
		parceiro.regex = Pattern.compile("(parceiro|cliente|fornecedor|transportadora|motorista)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		parceiro.resourceID = "br.com.meldaria.core.cad.parceiros";
		parceiro.pk = "{\"CODPARC\":\"{0}\"}";
		autoLinks.add(parceiro);
		
		AutoLink financeiro = new AutoLink();
		financeiro.regex = Pattern.compile("(financeiro|t[ií]tulo)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		financeiro.resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
		financeiro.pk = "{\"NUFIN\":\"{0}\"}";
		autoLinks.add(financeiro);
		
		AutoLink centralNotas = new AutoLink();
		centralNotas.regex = Pattern.compile("(nota|pedido|compra|venda|devolu[cç][aã]o)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		centralNotas.resourceID = "br.com.meldaria.com.mov.CentralNotas";
		centralNotas.pk = "{\"NUNOTA\":\"{0}\"}";
		autoLinks.add(centralNotas);
		
		AutoLink contrato = new AutoLink();
		contrato.regex = Pattern.compile("(contrato)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		contrato.resourceID = "br.com.meldaria.os.cad.contratos";
		contrato.pk = "{\"NUMCONTRATO\":\"{0}\"}";
		autoLinks.add(contrato);
		
		AutoLink listaTarefa = new AutoLink();
		// Group 1 feeds IDINSTTAR and group 2 feeds IDINSTPRN. For example, "tarefa: 5 / 7" gives
		// IDINSTPRN 7 and IDINSTTAR 5.
		listaTarefa.regex = Pattern.compile("(?:tarefa|task)\\s?:?\\s+([\\d]+)[\\s/]+([\\d]+)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE );
		listaTarefa.resourceID = "br.com.meldaria.workflow.listatarefa";
		listaTarefa.pkValueBuilder = 
			new PkValueBuilder(){
				public String build(String pk, Matcher m){
					StringBuffer buf = new StringBuffer();
					buf.append("{\"IDINSTPRN\":\"").append(m.group(2)).append("\",\"IDINSTTAR\":\"").append(m.group(1)).append("\"}");
					return buf.toString();
				}
		};
		// Shows a localized label instead of the matched text.
		listaTarefa.descriptionBuilder = new DescriptionBuilder(){
			public String build(Matcher m){
				return I18nServerSideBundle.getString("acessaTarefa", AutoLinkProcessor.class);
			}
		};
		autoLinks.add(listaTarefa);
		
		AutoLink liberacaoFiltros = new AutoLink();
		// Matches any of three label spellings followed by a word token, which becomes CODSOL.
		liberacaoFiltros.regex = Pattern.compile("(libera[c][a]o de filtros:|Filter Release:|Publicaci[o]n del filtro:)\\s+([\\w]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		liberacaoFiltros.resourceID = "br.com.meldaria.mge.LiberacaoFiltros";
		liberacaoFiltros.pkValueBuilder = 
			new PkValueBuilder(){
				public String build(String pk, Matcher m){
					StringBuffer buf = new StringBuffer();
					buf.append("{\"CODSOL\":\"").append(m.group(2)).append("\"}");
					return buf.toString();
				}
		};
		autoLinks.add(liberacaoFiltros);
		
		AutoLink ordemServico = new AutoLink();
		// Group 3 is an optional slash or backslash suffix carrying an item number.
		ordemServico.regex = Pattern.compile("(subos|sub-os|os|ordem de servi[cç]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		ordemServico.resourceID = "br.com.meldaria.os.mov.OrdemServico";
		ordemServico.pk = "{\"numOs\":\"{0}\",\"numItem\":\"{1}\"}";
		ordemServico.pkValueBuilder = new PkValueBuilder() {
			@Override
			public String build(String pk, Matcher m) {
				// For example, "OS 10 / 2" gives numOs 10 and numItem 2; without the suffix,
				// numItem is -1.
				String numOS = m.group(2);
				String numItem = "-1";
				if (m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]", "").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
		};
		autoLinks.add(ordemServico);
		
		AutoLink fap = new AutoLink();
		fap.regex = Pattern.compile("(fap|projeto)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		fap.resourceID = "br.com.meldaria.os.con.Projeto";
		fap.pk = "{\"NUFAP\":\"{0}\"}";
		autoLinks.add(fap);
		
		AutoLink produtoServico = new AutoLink();
		produtoServico.regex = Pattern.compile("(produto|servi[cç]o)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		produtoServico.resourceID = "br.com.meldaria.core.cad.produtos";
		produtoServico.pk = "{\"CODPROD\":\"{0}\"}";
		autoLinks.add(produtoServico);
		
		AutoLink prospect = new AutoLink();
		prospect.regex = Pattern.compile("(prospect)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		prospect.resourceID = "br.com.meldaria.os.cad.parceiroProspect";
		prospect.pk = "{\"CODPAP\":\"{0}\"}";
		autoLinks.add(prospect);
		
		AutoLink usuario = new AutoLink();
		usuario.regex = Pattern.compile("(usu[aá]rio)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		usuario.resourceID = "br.com.meldaria.core.cad.usuarios";
		usuario.pk = "{\"CODUSU\":\"{0}\"}";
		autoLinks.add(usuario);
		
		AutoLink negociacao = new AutoLink();
		// Same number and optional item parsing as the service-order rule, but the key field is
		// spelled numOS.
		negociacao.regex = Pattern.compile("(negocia[cç][aã]o)\\s+([\\d]+)(\\s*[/\\\\]\\s*[\\d]+)?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		negociacao.resourceID = "br.com.meldaria.os.cad.negociacaoPreVenda";
		negociacao.pk = "{\"numOS\":\"{0}\",\"numItem\":\"{1}\"}";
		negociacao.pkValueBuilder = new PkValueBuilder() {
			@Override
			public String build(String pk, Matcher m) {
				String numOS = m.group(2);
				String numItem = "-1";
				if (m.group(3) != null) {
					numItem = m.group(3);
					numItem = numItem.replaceAll("[/\\\\]", "").trim();
				}
				return pk.replace("{0}", numOS).replace("{1}", numItem);
			}
		};
		autoLinks.add(negociacao);
		
		AutoLink telemarketing = new AutoLink();
		telemarketing.regex = Pattern.compile("(telemarketing)\\s+([\\d]+)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
		telemarketing.resourceID = "br.com.meldaria.com.Telemarketing";
		telemarketing.pk = "{\"NUREL\":\"{0}\"}";
		autoLinks.add(telemarketing);
		
		AutoLink dynamicScreen = new AutoLink();
		// Matches a resource ID wrapped in ### markers; the rule has no pk, so its link omits the
		// key segment.
		dynamicScreen.regex = Pattern.compile("(###)([\\w+|\\.]+###)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		dynamicScreen.resourceIdBuilder = new ResourceIdBuilder() {
			@Override
			public String build(Matcher m) {
				// Group 2 includes the trailing ###, which is stripped here; for example,
				// "###a.b.c###" gives the resource ID a.b.c.
				return m.group(2).replace("###", "");
			}
		};
		dynamicScreen.descriptionBuilder = new DescriptionBuilder(){
			public String build(Matcher m){
				return I18nServerSideBundle.getString("acessaTela", AutoLinkProcessor.class);
			}
		};
		autoLinks.add(dynamicScreen);
	}
	
	/**
	 * Returns the text with every recognized reference replaced by an anchor; text with no matches
	 * comes back unchanged.
	 */
	public static String generateLinks(String text) {
		Map<String, String> placeholders = new HashMap<String, String>();
		for(AutoLink autoLink : autoLinks){
			Matcher m;
			// A fresh matcher is built after each replacement because the text has changed; the
			// loop ends once the rule finds no more matches.
			for (m = autoLink.regex.matcher(text); m.find(); m = autoLink.regex.matcher(text)) {
				// Numbered by the map's size, so each match gets a distinct key; the closing
				// braces keep "__{1}__" from matching inside "__{10}__".
				String placeholder = "__{"+placeholders.size()+"}__";
	
				String pk = autoLink.pk;
				if (autoLink.pkValueBuilder != null) {
					pk = autoLink.pkValueBuilder.build(pk, m);
				} else if (pk != null){
					String pkFieldValue = m.group(2);
					pk = pk.replace("{0}", pkFieldValue);
				}
				
				String resourceId = null;
				if (autoLink.resourceIdBuilder != null) {
					resourceId = autoLink.resourceIdBuilder.build(m);
				}else{
					resourceId = autoLink.resourceID;
				}
				
				// For example, "nota 123" yields "#app/", the Base64 of the CentralNotas resource
				// ID, a slash, and the Base64 of {"NUNOTA":"123"}, with "nota 123" as the link
				// text.
				String url = APP_LINK.replace("{0}", Base64Impl.encode(resourceId.getBytes()).trim());

				if(pk == null){
					url = url.replace("/{1}", "");
				}else{
					url = url.replace("{1}", Base64Impl.encode(pk.getBytes()).trim());
				}
				
				String description = null;
				
				if (autoLink.descriptionBuilder != null) {
					description = autoLink.descriptionBuilder.build(m);
				}else{
					description = m.group(0);
				}
				
				url = url.replace("{2}", description);
				placeholders.put(placeholder, url);
				// Replaces every occurrence of the matched text, so repeated references share one
				// placeholder and one anchor.
				text = text.replace(m.group(), placeholder);
			}
		}
		// Anchors are inserted only after all rules have run, so no rule ever scans their text or
		// attributes.
		for (Map.Entry<String, String> entry : placeholders.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}

}
