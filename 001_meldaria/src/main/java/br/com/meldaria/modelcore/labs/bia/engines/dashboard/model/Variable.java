/*
 * Parses the local variables of a dashboard XML configuration into Variable objects keyed by
 * upper-cased id. getVariables keeps only vars whose expression type is sql or bsh and binds the
 * logged-in user code into the expression text. It then collects the colon-prefixed parameter
 * names the expression still needs. The other members are plain bean properties that method fills.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaXmlUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Variable {
    private String dataSource;
    private String id;
    private String type;
    private String expression;
    private String value;
    /**
     * Holds the upper-cased names of the parameters left after the user code was substituted,
     * without the leading colon or :@.
     */
    private HashSet<String> parameters;

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HashSet<String> getParameters() {
        return parameters;
    }

    public void setParameters(HashSet<String> parameters) {
        this.parameters = parameters;
    }

    public static Map<String, Variable> getVariables(String config, int codUsuLogado) {
        Map<String, Variable> variables = new HashMap<String, Variable>();

        BiaXmlUtil xmlDoc = new BiaXmlUtil(config);

        // Without a local-vars element the result is an empty map.
        if (xmlDoc.getElement("local-vars") != null) {
            NodeList vars = new BiaXmlUtil(xmlDoc.getElement("local-vars")).getChilds("var");
            for (int i = 0; i < vars.getLength(); i++) {
                Element var = (Element) vars.item(i);

                Element expression = new BiaXmlUtil(var).getElement("expression");

                // The type check is case-sensitive, and vars with any other type are skipped
                // silently.
                if ("sql".equals(expression.getAttribute("type")) ||
                        "bsh".equals(expression.getAttribute("type"))) {
                    Variable variable = new Variable();
                    variable.setDataSource(expression.getAttribute("data-source"));
                    variable.setId(var.getAttribute("id").toUpperCase());
                    variable.setType(expression.getAttribute("type"));
                    // With user code 42, ':@CODUSU_LOG' (quotes included), :#CODUSU_LOG and
                    // :CODUSU_LOG all become 42, so CODUSU_LOG never shows up among the
                    // parameters.
                    variable.setExpression(
                            BiaStringUtil.replaceParam(
                                    expression.getTextContent(),
                                    "CODUSU_LOG",
                                    String.valueOf(codUsuLogado)));
                    // User-function calls are inlined case-insensitively, with optional spaces
                    // before the parentheses, so stp_get_codusulogado () becomes 42.
                    variable.setExpression(
                            variable.getExpression().replaceAll(
                                    "(?i)STP_GET_CODUSULOGADO(\\s+)?\\(\\)",
                                    String.valueOf(codUsuLogado)));

                    // The lookahead makes each match zero-width, so find tries every position and
                    // reports one name per colon. For example, :@CODEMP gives CODEMP and :emp.cod
                    // gives EMP.COD, and repeated names collapse in the set.
                    Matcher m = Pattern.compile("(?=(:(\\w|\\.|@)+))").matcher(variable.getExpression());
                    variable.setParameters(new HashSet<String>());

                    while (m.find()) {
                        variable.getParameters().add(
                                m.group(1)
                                        .replaceAll(":@", "")
                                        .replaceAll(":", "")
                                        .trim().toUpperCase());
                    }

                    // A later var with the same upper-cased id replaces the earlier one.
                    variables.put(variable.getId(), variable);
                }
            }
        }

        return variables;
    }
}
