/*
 * Keeps, per message context, the placeholders that can appear in text and replaces them. The
 * static block registers each variable under several contexts, then compiles one case-insensitive
 * regex per context from those names. replaceText swaps each ${NAME} match for the value stored
 * under its upper-case name and keeps unmatched placeholders as written. getVariaveisTexto and
 * getVariaveisAsJson expose a context's variables with their labels resolved.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReguaCobrancaVariables {

	/**
	 * Both maps are filled only in the static initializer; the patterns snapshot the variable
	 * lists at that point.
	 */
	private static Map<String, Pattern> patternByContext = new HashMap<String, Pattern>();
	/**
	 * Lists keep registration order, which is also the order of the alternatives in each pattern.
	 */
	private static Map<String, Collection<Variavel>> varByContext = new HashMap<String, Collection<Variavel>>();

	/**
	 * Context keys used to look up both maps; a key not listed here has no variables and no
	 * pattern.
	 */
	public static final String CXT_EMAIL = "EMAIL";
	public static final String CXT_REG_COBRANCA = "REG_COBRANCA";
	public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";
	public static final String CXT_SMS = "CORPOSMS";
	public static final String CXT_AGE_RECURSOS_MOTIVO = "AGERECMOTIVO";
	public static final String CXT_AGE_RECURSOS_TITULO = "AGERECTITULO";
	public static final String CXT_MOTIVO_BLOQUEIO = "MOTIVOBLOQUEIO";	
	public static final String CXT_TRANSFERENCIA_DADOS = "TRANSFDADOS";

	public static class Variavel {

		private String variavel;
		private String label;

		public Variavel(String variavel, String label) {
			super();
			this.variavel = variavel;
			this.label = label;
		}

		public String getVariavel() {
			return variavel;
		}

		public String getLabel() {
			// Resolves once and caches: the first call replaces the field with the translated
			// text, or the bare key (e.g. "labelTitulo") if lookup throws, so later calls return
			// the stored value.
			if (label.startsWith("@res:")) {
				String chave = label.substring(5);
				try {
					label = I18nServerSideBundle.getString(chave, ReguaCobrancaVariables.class);
				} catch (Exception e) {
					label = chave;
				}
			}
			return label;
		}

	}

	static {
		// Arguments are contexts, label, name, while Variavel's constructor takes name, label;
		// addVar swaps them.
		addVar(new String[] { CXT_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_MOTIVO_BLOQUEIO }, "@res:labelTitulo", "&{LISTA_TITULOS}");
		addVar(new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO }, "@res:labelEmailEmpresa", "&{EMAIL_EMPRESA}");
		
		addVar(new String[] {CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelNomeEmpresa", "&{NOME_EMPRESA}");
		addVar(new String[] {CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelRazaoEmpresa", "&{RAZAO_SOCIAL_EMPRESA}");
		addVar(new String[] {CXT_REG_COBRANCA, CXT_EMAIL, CXT_ASSUNTO_EMAIL, CXT_SMS, CXT_AGE_RECURSOS_MOTIVO, CXT_AGE_RECURSOS_TITULO, CXT_TRANSFERENCIA_DADOS }, "@res:labelNomeParceiro", "&{NOME_PARCEIRO}");
		addVar(new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_MOTIVO_BLOQUEIO, CXT_SMS }, "@res:labelTotalDebito", "&{TOTAL_DEBITO}");
		addVar(new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblCnpjParceiro", "&{CPFCNPJ_PARCEIRO}");
		addVar(new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblCnpjEmpresa", "&{CNPJ_EMPRESA}");
		addVar(new String[] { CXT_REG_COBRANCA, CXT_EMAIL, CXT_AGE_RECURSOS_MOTIVO, CXT_SMS }, "@res:lblqtdTitulos", "&{QTD_TITULOS}");
		addVar(new String[] { CXT_SMS }, "@res:labelLinhaDigitavel", "&{LINHA_DIGITAVEL}");

		// Must run after every addVar call, since each pattern is built from the lists as they
		// stand; every context registered above has at least one variable, so none of these
		// patterns is null.
		patternByContext.put(CXT_ASSUNTO_EMAIL, buildPattern(varByContext.get(CXT_ASSUNTO_EMAIL)));
		patternByContext.put(CXT_EMAIL, buildPattern(varByContext.get(CXT_EMAIL)));
		patternByContext.put(CXT_REG_COBRANCA, buildPattern(varByContext.get(CXT_REG_COBRANCA)));
		patternByContext.put(CXT_TRANSFERENCIA_DADOS, buildPattern(varByContext.get(CXT_TRANSFERENCIA_DADOS)));
		patternByContext.put(CXT_SMS, buildPattern(varByContext.get(CXT_SMS)));
		patternByContext.put(CXT_AGE_RECURSOS_MOTIVO, buildPattern(varByContext.get(CXT_AGE_RECURSOS_MOTIVO)));
		patternByContext.put(CXT_AGE_RECURSOS_TITULO, buildPattern(varByContext.get(CXT_AGE_RECURSOS_TITULO)));
		patternByContext.put(CXT_MOTIVO_BLOQUEIO, buildPattern(varByContext.get(CXT_MOTIVO_BLOQUEIO)));

	}

	private static void addVar(String[] contexts, String label, String name) {
		for (String context : contexts) {
			Collection<Variavel> vars = varByContext.get(context);
			if (vars == null) {
				vars = new ArrayList<Variavel>();
				varByContext.put(context, vars);
			}

			vars.add(new Variavel(name, label));
		}
	}

	public static String getVariaveisAsJson(String contexto) {
		Collection<Variavel> vars = new ArrayList<Variavel>();
		for (Variavel v : getVariaveisTexto(contexto))
			vars.add(new Variavel(v.getVariavel(), v.getLabel()));
		Gson g = new Gson();
		return g.toJson(vars);
	}

	/**
	 * Returns a new list, so callers can change it without touching the registry, though the
	 * Variavel objects are shared; an unknown context gives an empty list.
	 */
	public static Collection<Variavel> getVariaveisTexto(String contexto) {
		ArrayList<Variavel> vars = new ArrayList<Variavel>();
		if (varByContext.containsKey(contexto))
			vars.addAll(varByContext.get(contexto));
		return vars;
	}

	/**
	 * An unknown context returns the text unchanged; for a known context a null text makes
	 * Pattern.matcher throw NullPointerException.
	 */
	public static String replaceText(String context, Map<String, String> replacers, String text) {
		Pattern pat = patternByContext.get(context);

		if (pat != null) {
			StringBuffer buf = new StringBuffer();
			Matcher m = pat.matcher(text);
			while (m.find()) {
				String varName = m.group(1);
				// The pattern is case-insensitive, so "${nome_parceiro}" matches and is looked up
				// as "NOME_PARCEIRO"; a value that getEmptyAsNull turns into null leaves the
				// placeholder as written.
				String value = StringUtils.getEmptyAsNull(replacers.get(varName.trim().toUpperCase()));
				if (value == null)
					value = m.group(0);

				// quoteReplacement keeps "$" and "\" in values literal instead of being read as
				// group references.
				m.appendReplacement(buf, Matcher.quoteReplacement(value));
			}
			m.appendTail(buf);

			text = buf.toString();
		}

		return text;
	}

	/**
	 * Example: LISTA_TITULOS and EMAIL_EMPRESA give \$\{(LISTA_TITULOS|EMAIL_EMPRESA)\}. A null or
	 * empty collection yields null.
	 */
	private static Pattern buildPattern(Collection<Variavel> vars) {
		Pattern pat = null;
		StringBuffer buf = new StringBuffer();
		if (vars != null && !vars.isEmpty()) {
			for (Variavel var : vars) {
				if (buf.length() == 0)
					buf.append("\\$\\{(");
				else
					buf.append("|");

				// Strips the leading "&{" and trailing "}" from the stored name, so text
				// placeholders match the ${NAME} form.
				buf.append(var.variavel.substring(2, var.variavel.length() - 1));
			}

			buf.append(")\\}");

			pat = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);
		}

		return pat;
	}

}
