/*
 * Registers the ${NAME} placeholders allowed in texts of the EMAIL and ASSUNTOEMAIL contexts, and
 * fills them in. The static block records each variable with its label under its context, then
 * compiles one case-insensitive regex per context from those lists. getVariaveisTexto and
 * getVariaveisAsJson expose a context's variables. replaceText swaps each matched placeholder for
 * a caller-supplied value.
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

public class NfeVariables {
  private static Map<String, Pattern> patternByContext;
  private static Map<String, Collection<Variavel>> varByContext;
  public static final String CXT_EMAIL = "EMAIL";
  public static final String CXT_ASSUNTO_EMAIL = "ASSUNTOEMAIL";

  static {
    patternByContext = new HashMap<String, Pattern>();
    varByContext = new HashMap<String, Collection<Variavel>>();

    //Email
    addVar(new String[]{"EMAIL"}, "@res:labelChaveAcesso", "${CHAVE_ACESSO}");
    addVar(new String[]{"EMAIL"}, "@res:labelNumeroNota", "${NUMNOTA}");
    addVar(new String[]{"EMAIL"}, "@res:labelSerie", "${SERIE}");
    addVar(new String[]{"EMAIL"}, "@res:labelDataEmissao", "${DATAEMISSAO}");
    addVar(new String[]{"EMAIL"}, "@res:labelAutorizacao", "${AUTORIZACAO}");
    addVar(new String[]{"EMAIL"}, "@res:labelAmbienteEnvio", "${AMBIENTE_ENVIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelTipoEmissao", "${TP_EMISAO}");
    addVar(new String[]{"EMAIL"}, "@res:labelValorNota", "${VLRNOTA}");

    addVar(new String[]{"EMAIL"}, "@res:labelRazaoSocialEmitente", "${RAZAOSOCIAL_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelNomeFantasiaEmitente", "${NOMEFANTASIA_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelCpnjEmitente", "${CNPJCPF_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelenderecoEmitente", "${ENDERECO_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelMunicipioEmitente", "${MUNICIPIO_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelUfEmitente", "${UF_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelTelefoneEmitente", "${TELEFONE_EMITENTE}");
    addVar(new String[]{"EMAIL"}, "@res:labelEmailEmitente", "${EMAIL_EMITENTE}");

    addVar(new String[]{"EMAIL"}, "@res:labelRazaoSocialDestinatario", "${RAZAOSOCIAL_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelCpnjCpfDestinatario", "${CNPJCPF_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelEnderecoDestinatario", "${ENDERECO_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelMunicipioDestinatario", "${MUNICIPIO_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelUfDestinatario", "${UF_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelTelefoneDestinatario", "${TELEFONE_DESTINATARIO}");
    addVar(new String[]{"EMAIL"}, "@res:labelEmailDestinatario", "${EMAIL_DESTINATARIO}");

    addVar(new String[]{"EMAIL"}, "@res:labelEmailRemetente", "${EMAIL_REMETENTE}");

    //Assunto email
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelEmailRemetente", "${EMAIL_REMETENTE}");
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelRazaoSocialEmitente", "${RAZAOSOCIAL_EMITENTE}");
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelNomeFantasiaEmpresa", "${NOMEFANTASIA_EMPRESA}");
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelNomeParceiroDestinatario", "${NOMEPARCEIRO_DESTINATARIO}");
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelNumeroNota", "${NUMNOTA}");
    addVar(new String[]{"ASSUNTOEMAIL"}, "@res:labelSerie", "${SERIE}");

    // Patterns are compiled only after every addVar call, from the lists as they stand then; a
    // variable registered later would appear in getVariaveisTexto but never be replaced.
    patternByContext.put("ASSUNTOEMAIL", buildPattern(varByContext.get("ASSUNTOEMAIL")));
    patternByContext.put("EMAIL", buildPattern(varByContext.get("EMAIL")));
  }

  private static void addVar(String[] contexts, String label, String name){
    for (String context : contexts){
      // Creates a context's list on first use, so one call can register a variable under several
      // contexts.
      Collection vars = (Collection)varByContext.get(context);
      if (vars == null){
        vars = new ArrayList();
        varByContext.put(context, vars);
      }
      String tipoModelo = "Nfe";
      vars.add(new Variavel(name, label, tipoModelo));
    }
  }

  public static String getVariaveisAsJson(String contexto){
    Collection vars = new ArrayList();
    for (Variavel v : getVariaveisTexto(contexto)){
      // Copies each entry through the two-argument constructor, carrying only the variable and its
      // label into the JSON.
      vars.add(new Variavel(v.getVariavel(), v.getLabel()));
    }
    Gson g = new Gson();
    return g.toJson(vars);
  }

  public static Collection<Variavel> getVariaveisTexto(String contexto){
    ArrayList vars = new ArrayList();
    // Returns a fresh list that callers may change without affecting the registry; an unknown or
    // null context gives an empty list.
    if (varByContext.containsKey(contexto)){
      vars.addAll((Collection)varByContext.get(contexto));
    }
    return vars;
  }

  public static String replaceText(String context, Map<String, String> replacers, String text){
    Pattern pat = (Pattern)patternByContext.get(context);
    // A context with no compiled pattern returns the text unchanged.
    if (pat != null){
      StringBuffer buf = new StringBuffer();
      Matcher m = pat.matcher(text);
      while (m.find()){
        String varName = m.group(1);
        // The pattern ignores case, but lookup uses the name trimmed and upper-cased: "${numnota}"
        // matches and reads key "NUMNOTA", so replacers need upper-case keys.
        String value = StringUtils.getEmptyAsNull((String)replacers.get(varName.trim().toUpperCase()));
        // A missing or empty value puts the whole match back, so the placeholder stays visible in
        // the output.
        if (value == null){
          value = m.group(0);
        }
        // quoteReplacement is needed because a value such as "R$ 10" would otherwise be read as a
        // group reference and make appendReplacement throw.
        m.appendReplacement(buf, Matcher.quoteReplacement(value));
      }
      m.appendTail(buf);
      text = buf.toString();
    }
    return text;
  }

  private static Pattern buildPattern(Collection<Variavel> vars){
    Pattern pat = null;
    StringBuffer buf = new StringBuffer();
    if ((vars != null) && (!vars.isEmpty())){
      for (Variavel var : vars){
        if (buf.length() == 0){
          // Both $ and { are escaped, since a bare $ would anchor at end of input.
          buf.append("\\$\\{(");
        } else{
          buf.append("|");
        }
        // Drops the two opening characters and the closing brace, so "${NUMNOTA}" becomes NUMNOTA
        // in the alternation \$\{(EMAIL_REMETENTE|...|SERIE)\}. Names are inserted unescaped, so
        // they must hold no regex metacharacters.
        buf.append(var.variavel.substring(2, var.variavel.length() - 1));
      }
      buf.append(")\\}");
      pat = Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE);
    }

    return pat;
  }
}
