/*
 * Registers the &{NAME} placeholders allowed in texts of the EMAIL and ASSUNTOEMAIL contexts, and
 * fills them in. The static block lists each variable under its context, then compiles one regex
 * per context from those lists. getVariaveisTexto and getVariaveisAsJson expose the lists, while
 * replaceText swaps matched placeholders for values.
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

public class LiberacoesLimitesVariables {
  private static Map<String, Pattern> patternByContext;
  private static Map<String, Collection<Variavel>> varByContext;
  public static final String CXT_EMAIL = "EMAIL";
  public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";

  static {
    patternByContext = new HashMap<String, Pattern>();
    varByContext = new HashMap<String, Collection<Variavel>>();

    // Email
    addVar(new String[] {"EMAIL"}, "@res:labelCodEvento", "&{CODIGO_EVENTO}");
    addVar(new String[] {"EMAIL"}, "@res:labelNomeEvento", "&{NOME_EVENTO}");
    addVar(new String[] {"EMAIL"}, "@res:labelCodUsuarioSoli", "&{CODIGO_USUARIO_SOLICITANTE}");
    addVar(new String[] {"EMAIL"}, "@res:labelNomeUsuSoli", "&{NOME_USUARIO_SOLICITANTE}");
    addVar(new String[] {"EMAIL"}, "@res:labelDhSoli", "&{DH_SOLICITACAO}");
    addVar(new String[] {"EMAIL"}, "@res:labelVlrLimite", "&{VALOR_LIMITE}");
    addVar(new String[] {"EMAIL"}, "@res:labelVlrSolic", "&{VALOR_SOLICITADO}");
    addVar(new String[] {"EMAIL"}, "@res:labelVlrLib", "&{VALOR_LIBERADO}");
    addVar(new String[] {"EMAIL"}, "@res:labelCodUsuLib", "&{CODIGO_USUARIO_LIBERADOR}");
    addVar(new String[] {"EMAIL"}, "@res:labelNomeUsuLib", "&{NOME_USUARIO_LIBERADOR}");
    addVar(new String[] {"EMAIL"}, "@res:labelDhLib", "&{DH_LIBERACAO}");
    addVar(new String[] {"EMAIL"}, "@res:labelObsLib", "&{OBSERVACAO_LIBERADOR}");
    addVar(new String[] {"EMAIL"}, "@res:labelStatus", "&{STATUS}");
    addVar(new String[] { "ASSUNTOEMAIL" }, "@res:labelStatus", "&{STATUS}");
    // Patterns are compiled only after all addVar calls, from the lists as they stand then; a
    // variable added afterwards would be listed but never replaced.
    patternByContext.put("ASSUNTOEMAIL", buildPattern(varByContext.get("ASSUNTOEMAIL")));
    patternByContext.put("EMAIL", buildPattern(varByContext.get("EMAIL")));
  }

  private static void addVar(String[] contexts, String label, String name)  {
    for (String context : contexts) {
      // Creates a context's list on first use, so one call can register a variable under several
      // contexts.
      Collection vars = (Collection)varByContext.get(context);
      if (vars == null) {
        vars = new ArrayList();
        varByContext.put(context, vars);
      }
      String tipoModelo = "LiberacoesLimites";
      vars.add(new Variavel(name, label, tipoModelo));
    }
  }

  public static String getVariaveisAsJson(String contexto) {
    Collection vars = new ArrayList();
    for (Variavel v : getVariaveisTexto(contexto)) {
      // Copies each entry through the two-argument constructor, carrying only the variable and its
      // label into the JSON.
      vars.add(new Variavel(v.getVariavel(), v.getLabel()));
    }
    Gson g = new Gson();
    return g.toJson(vars);
  }

  public static Collection<Variavel> getVariaveisTexto(String contexto) {
    ArrayList vars = new ArrayList();
    // Returns a fresh list that callers may change without touching the registry; an unknown or
    // null context gives an empty list.
    if (varByContext.containsKey(contexto)) {
      vars.addAll((Collection)varByContext.get(contexto));
    }
    return vars;
  }

  public static String replaceText(String context, Map<String, String> replacers, String text) {
    Pattern pat = (Pattern)patternByContext.get(context);
    if (pat != null) {
      StringBuffer buf = new StringBuffer();
      Matcher m = pat.matcher(text);
      while (m.find()) {
        String varName = m.group(1);
        // The key is the matched name trimmed and upper-cased, so replacers need upper-case keys.
        // A missing or empty value leaves the placeholder text as it was.
        String value = StringUtils.getEmptyAsNull((String)replacers.get(varName.trim().toUpperCase()));
        if (value == null) {
          value = m.group(0);
        }
        // quoteReplacement keeps $ and \ in values literal instead of group references.
        m.appendReplacement(buf, Matcher.quoteReplacement(value));
      }
      m.appendTail(buf);
      text = buf.toString();
    }
    return text;
  }

  private static Pattern buildPattern(Collection<Variavel> vars) {
    Pattern pat = null;
    StringBuffer buf = new StringBuffer();
    if ((vars != null) && (!vars.isEmpty())) {
      for (Variavel var : vars) {
        if (buf.length() == 0)
          buf.append("\\&\\{(");
        else {
          buf.append("|");
        }
        // Drops the two opening characters and the closing brace, so "&{STATUS}" becomes STATUS
        // and the ASSUNTOEMAIL pattern is \&\{(STATUS)\}. Names are inserted unescaped, so they
        // must hold no regex metacharacters.
        buf.append(var.variavel.substring(2, var.variavel.length() - 1));
      }
      buf.append(")\\}");
      // Flag 2 is Pattern.CASE_INSENSITIVE, so &{status} matches too.
      pat = Pattern.compile(buf.toString(), 2);
    }
    return pat;
  }
}
