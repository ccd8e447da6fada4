package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe de auxílio para trabalhar com as variáveis utilizadas na criação das mensagem de E-mail para Verbas e Acordos.
 * 
 */
public class GestaoVerbaVariables {
	private static Map<String, Pattern> patternByContext = new HashMap<String, Pattern>();
	private static Map<String, Collection<ReguaCobrancaVariables.Variavel>> varByContext = new HashMap<String, Collection<ReguaCobrancaVariables.Variavel>>();
	public static final String CXT_EMAIL = "EMAIL";
	public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";
	public final static int VERBA_OPER_CREDITO = 0;
	public final static int VERBA_OPER_DEBITO = 1;
	public final static int VERBA_FORMA_PAG_FIN = 0;
	public final static int VERBA_FORMA_PAG_MER = 1;
	public final static int VERBA_FORMA_PAG_AMB = 2;

	/**
	 * Inicializar variáveis para cada tipo de contexto. Os valores são fixos.
	 */
	static {
		// Definição das tags para o Corpo do E-mail.
		addVar(new String[] { CXT_EMAIL }, "@res:labelNomeFantasia", "${NOMEEMP}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelRazaoEmpresa", "${RAZAOEMP}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelResponsavel", "${RESPONSAVEL}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelNomeParceiro", "${NOMEPARC}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelRazaoParceiro", "${RAZAOPARC}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelContato", "${CONTATO}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelNuVerba", "${NUVERBA}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelOperacao", "${OPERACAO}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelDtAcordo", "${DTACORDO}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelDtLimite", "${DTLIMITE}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelNatureza", "${NATUREZA}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelFormaPag", "${FORMAPAG}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelVlrVerba", "${VLRVERBA}");
		addVar(new String[] { CXT_EMAIL }, "@res:labelParcelas", "${PARCELAS}");

		// Definição das tags para o Assunto do E-mail.
		addVar(new String[] { CXT_ASSUNTO_EMAIL }, "@res:labelNuVerba", "${NUVERBA}");
		addVar(new String[] { CXT_ASSUNTO_EMAIL }, "@res:labelNomeEmpresa", "${NOMEEMP}");

		patternByContext.put(CXT_ASSUNTO_EMAIL, buildPattern(varByContext.get(CXT_ASSUNTO_EMAIL)));
		patternByContext.put(CXT_EMAIL, buildPattern(varByContext.get(CXT_EMAIL)));
	}

	/**
	 * Método para adicionar as tags para cada contexto (CXT_ASSUNTO_EMAIL e CXT_EMAIL).
	 * 
	 * @param contextos
	 * @param label
	 * @param name
	 */
	private static void addVar(String[] contextos, String label, String name) {
		for (String context : contextos) {
			Collection<ReguaCobrancaVariables.Variavel> vars = varByContext.get(context);
			if (vars == null) {
				vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
				varByContext.put(context, vars);
			}
			// Every variable is tagged with the same model type.
			String tipoModelo = "AcordoVerba";
			vars.add(new ReguaCobrancaVariables.Variavel(name, label, tipoModelo));
		}
	}

	/**
	 * Método que retorna uma string em json de um contexto específico.
	 * 
	 * @param contexto
	 * @return
	 */
	public static String getVariaveisAsJson(String contexto) {
		//Convertendo para variaveis equivalentes.
		Collection<ReguaCobrancaVariables.Variavel> vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
		// Copies through the two-argument constructor, so the JSON carries only the variable and
		// its label.
		for (ReguaCobrancaVariables.Variavel v : getVariaveisTexto(contexto))
			vars.add(new ReguaCobrancaVariables.Variavel(v.getVariavel(), v.getLabel()));

		Gson g = new Gson();

		return g.toJson(vars);
	}

	/**
	 * Método para retornar as variaveis do contexto informado (email ou assunto de email)
	 * 
	 * @param contexto
	 * @return
	 */
	public static Collection<ReguaCobrancaVariables.Variavel> getVariaveisTexto(String contexto) {
		// Returns a new list, so callers cannot change the shared map. An unknown context yields
		// an empty list.
		ArrayList<ReguaCobrancaVariables.Variavel> vars = new ArrayList<ReguaCobrancaVariables.Variavel>();
		if (varByContext.containsKey(contexto))
			vars.addAll(varByContext.get(contexto));

		return vars;
	}

	/**
	 * Método utilizado para trocar o texto do E-mail.
	 * 
	 * @param context
	 * @param replacers
	 * @param text
	 * @return
	 */
	public static String replaceText(String context, Map<String, String> replacers, String text) {
		// An unknown context has no pattern, and the text comes back unchanged.
		Pattern pat = patternByContext.get(context);

		if (pat != null) {
			StringBuffer buf = new StringBuffer();
			Matcher m = pat.matcher(text);
			while (m.find()) {
				String varName = m.group(1);
				// The pattern ignores case, so the captured name is upper-cased before the lookup.
				// For example, "${nuverba}" looks up "NUVERBA". A missing or empty value leaves
				// the placeholder as written.
				String value = StringUtils.getEmptyAsNull(replacers.get(varName.trim().toUpperCase()));
				if (value == null)
					value = m.group(0);

				// Quoting keeps any "$" or "\" in the value literal rather than treating it as a
				// group reference.
				m.appendReplacement(buf, Matcher.quoteReplacement(value));
			}

			m.appendTail(buf);
			text = buf.toString();
		}

		return text;
	}

	/**
	 * Método utilizado para montar o RegEx para econtrar a variaveis e fazer a substituição para E-mail ou Assunto do E-mail.
	 * 
	 * @param vars
	 * @return
	 */
	private static Pattern buildPattern(Collection<ReguaCobrancaVariables.Variavel> vars) {
		Pattern pat = null;
		StringBuffer buf = new StringBuffer();

		// A null or empty collection yields a null pattern, which replaceText treats as "no
		// replacement".
		if (vars != null && !vars.isEmpty()) {
			for (ReguaCobrancaVariables.Variavel var : vars) {
				if (buf.length() == 0) {
					buf.append("\\$\\{(");
				} else {
					buf.append("|");
				}

				// Strips the leading "${" and trailing "}". "${NUVERBA}" adds "NUVERBA", so two
				// variables give \$\{(NUVERBA|NOMEEMP)\}. Names are inserted unquoted and must
				// hold no regex metacharacters.
				buf.append(var.getVariavel().substring(2, var.getVariavel().length() - 1));
			}

			buf.append(")\\}");
			pat = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);
		}

		return pat;
	}

}
