/*
 * Registers the placeholder variables for each text context (EMAIL and ASSUNTOEMAIL) and replaces
 * them in a text with caller-supplied values. The static block first calls addVar to fill
 * varByContext. It then compiles one case-insensitive pattern per context with buildPattern.
 * getVariaveisTexto and getVariaveisAsJson read the registry, and replaceText uses the compiled
 * pattern.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables.Variavel;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PixCobrancaVariables {
  /**
   * Holds one compiled pattern per context. A context with no entry makes replaceText return the
   * text unchanged.
   */
  private static Map<String, Pattern> patternByContext = new HashMap<String, Pattern>();
  private static Map<String, Collection<Variavel>> varByContext = new HashMap<String, Collection<Variavel>>();

  public static final String CXT_EMAIL = "EMAIL";
  public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";

  static {
    addVar(new String[] { CXT_EMAIL }, "@res:labelNumNota", "${NUMNOTA}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelDesdobramento", "${DESDOBRAMENTO}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelDtNeg", "${DTNEG}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelDtVenc", "${DTVENC}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelVlrDesdob", "${VLRDESDOB}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelRazaoSocialPar", "${RAZAOSOCIALPAR}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelCgcCpf", "${CGC_CPF}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelRazaoSocialEmp", "${RAZAOSOCIALEMP}");
    addVar(new String[] { CXT_EMAIL }, "@res:labelCgc", "${CGC}");
    addVar(new String[] { CXT_ASSUNTO_EMAIL }, "@res:labelNumNota", "${NUMNOTA}");
    addVar(new String[] { CXT_ASSUNTO_EMAIL }, "@res:labelDtVenc", "${DTVENC}");

    // This must run after every addVar call, because buildPattern reads the list as it stands at
    // that moment; a variable registered later would never be matched.
    patternByContext.put(CXT_ASSUNTO_EMAIL, buildPattern(varByContext.get(CXT_ASSUNTO_EMAIL)));
    patternByContext.put(CXT_EMAIL, buildPattern(varByContext.get(CXT_EMAIL)));
  }

  /**
   * Each context receives its own Variavel instance, and the context's list is created on first
   * use. Duplicate names are not checked, so adding one twice only adds another alternative to the
   * pattern.
   */
  private static void addVar(String[] contexts, String label, String name) {
    for (String context : contexts) {
      Collection<Variavel> vars = varByContext.get(context);
      if (vars == null) {
        vars = new ArrayList<Variavel>();
        varByContext.put(context, vars);
      }
      String tipoModelo = "PixCobranca";
      vars.add(new Variavel(name, label, tipoModelo));
    }
  }

  /**
   * Each variable is rebuilt from its name and label alone, so the JSON carries only what that
   * two-argument constructor sets, not the "PixCobranca" type given at registration.
   */
  public static String getVariaveisAsJson(String contexto) {
    Collection<ReguaCobrancaVariables.Variavel> vars = new ArrayList<>();
    for (Variavel v : getVariaveisTexto(contexto)) {
      vars.add(new Variavel(v.getVariavel(), v.getLabel()));
    }
    Gson g = new Gson();
    return g.toJson(vars);
  }

  /**
   * Returns a new list, which is empty for an unknown or null context, so callers can change it
   * without touching the registry.
   */
  public static Collection<Variavel> getVariaveisTexto(String contexto) {
    ArrayList<Variavel> vars = new ArrayList<Variavel>();

    if (varByContext.containsKey(contexto)) {
      vars.addAll(varByContext.get(contexto));
    }

    return vars;
  }

  /**
   * Example: context EMAIL, text "Nota ${numnota}" and replacers {NUMNOTA=123} gives "Nota 123".
   * Group 1 is trimmed and upper-cased before the lookup, so the replacer keys must be upper case.
   */
  public static String replaceText(String context, Map<String, String> replacers, String text) {
    Pattern pat = patternByContext.get(context);
    if (pat != null) {
      String varName;
      String value;
      StringBuffer buf = new StringBuffer();
      Matcher m = pat.matcher(text);
      while (m.find()) {
        varName = m.group(1);
        value = StringUtils.getEmptyAsNull(replacers.get(varName.trim().toUpperCase()));
        // When the lookup gives null after getEmptyAsNull, the whole match (group 0) is written
        // back, so the placeholder stays in the text.
        if (value == null) {
          value = m.group(0);
        }
        // quoteReplacement makes any '$' or '\' in the value literal instead of a group reference.
        m.appendReplacement(buf, Matcher.quoteReplacement(value));
      }
      m.appendTail(buf);
      text = buf.toString();
    }

    return text;
  }

  /**
   * For ASSUNTOEMAIL this builds \$\{(NUMNOTA|DTVENC)\}. substring(2, length-1) strips the "${"
   * and the "}". A null or empty list yields a null pattern.
   */
  private static Pattern buildPattern(Collection<Variavel> vars) {
    Pattern pat = null;
    StringBuffer buf = new StringBuffer();

    if (vars != null && !vars.isEmpty()) {
      for (Variavel var : vars) {
        if (buf.length() == 0) {
          buf.append("\\$\\{(");
        } else {
          buf.append("|");
        }
        buf.append(var.variavel.substring(2, var.variavel.length() - 1));
      }
      buf.append(")\\}");

      pat = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);

    }

    return pat;
  }
}
