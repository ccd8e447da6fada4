/*
 * Builds a personalized filter-bar item config from a JDOM filter element. It copies the id, name,
 * active flag and expression text. It then turns each parameter child into a positional value and
 * a JSON descriptor named FILTER_<id>_PARAM_<n>. Finally it rewrites each "?:" placeholder in the
 * expression into a ":name:" reference. The fields hold per-build state filled by
 * resolveParameters and read by resolveExpression, so each build needs a fresh instance, as the
 * static factory provides.
 */
package br.com.meldaria.modelcore.resource.resolvers.filterbar.personalized;

import br.com.meldaria.modelcore.dataunit.utils.DDType;
import br.com.meldaria.modelcore.filterbar.FilterItemConfig;
import br.com.meldaria.modelcore.filterbar.FilterItemType;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Element;

public class PersonalizedFilterItemConfigBuilder {

    /**
     * Matches the literal two-character placeholder "?:"; the question mark is escaped so it is
     * not a regex quantifier.
     */
    private static Pattern patternCompile = Pattern.compile("\\?:", Pattern.DOTALL);
    private FilterItemConfig filterItemConfig;
    /**
     * One entry per parameter element in document order, null where the element has no lastValue,
     * so positions line up with the placeholders.
     */
    private ArrayList<Object> parameterValues = new ArrayList<>();
    /**
     * Becomes true once any parameter carries a lastValue; decides whether the config value is
     * this list or null.
     */
    private boolean hasParams;
    /**
     * Descriptors in the same order as parameterList; resolveExpression picks the name for the
     * n-th placeholder from position n here.
     */
    private JsonArray parameterJsonArray = new JsonArray();
    /**
     * Kept after resolveParameters so resolveExpression can compare the placeholder count with the
     * number of parameter elements.
     */
    List<Element> parameterList;

    /**
     * A new builder per call keeps parameterValues and parameterJsonArray from accumulating across
     * filters.
     */
    public static FilterItemConfig createFilterItemConfig (Element filter) throws Exception {

        return new PersonalizedFilterItemConfigBuilder().createFilterItemConfigInstance(filter);
    }

    /**
     * resolveParameters must run before resolveExpression because placeholder names come from the
     * descriptors it builds. When the counts do not match, the "expression" prop keeps the raw
     * text set earlier.
     */
    public FilterItemConfig createFilterItemConfigInstance(Element filter) throws Exception {
        filterItemConfig = new FilterItemConfig();
        filterItemConfig.setType(FilterItemType.PERSONALIZED);

        Attribute idAttr = filter.getAttribute("id");
        Attribute nameAttr = filter.getAttribute("name");
        Attribute activeAttr = filter.getAttribute("active");
        Element expression = filter.getChild("expression");
        Element parameters = filter.getChild("parameters");

        filterItemConfig.setType(FilterItemType.PERSONALIZED);
        if (idAttr != null) {
            filterItemConfig.setId(idAttr.getValue());
        }


        if (nameAttr != null) {
            String nameValue = nameAttr.getValue();
            filterItemConfig.setLabel(nameValue);
            filterItemConfig.setDetailTitle(nameValue);
        }

        if (expression != null) {
            filterItemConfig.setProp("expression", expression.getText());
        }

        if (activeAttr != null) {
            // Visible only for the exact, case-sensitive string "true"; without the attribute the
            // config keeps whatever visibility it starts with.
            filterItemConfig.setVisible("true".equals(activeAttr.getValue()));
        }

        // Reset before resolving parameters so the OR-accumulation in resolveParameters starts
        // from false.
        hasParams = false;

        if (parameters != null) {
            resolveParameters(parameters);
            if (expression != null) {
                resolveExpression(expression);
            }
        }

        // Example: two parameters with only the second carrying lastValue "x" give the value
        // [null, "x"]; if no parameter has lastValue, the value is null.
        filterItemConfig.setValue(hasParams ? parameterValues : null);

        return filterItemConfig;
    }

    /**
     * Only DATE and DATETIME values are reformatted; every other type is returned as the raw
     * attribute string.
     */
    private Object adjustValue(DDType type, String rawValue) {
        if (type == DDType.DATE || type == DDType.DATETIME)
            return adjustDateFormat(rawValue);

        return rawValue;
    }

    /**
     * Parses the raw string with TimeUtils.buildTimeawareDate and re-formats it with
     * formataRFC3339.
     */
    private String adjustDateFormat(String originalFormat) {
        return TimeUtils.formataRFC3339(TimeUtils.buildTimeawareDate(originalFormat));
    }

    private void resolveParameters(Element parameters) throws Exception {
        parameterList = parameters.getChildren("parameter");

        if (parameterList == null) {
            return;
        }

        int paramIndex = 0;

        for (Element parameter : parameterList) {

            // Incremented before use, so numbering starts at 1: filter id "F1" gives
            // FILTER_F1_PARAM_1, FILTER_F1_PARAM_2, and so on.
            paramIndex++;

            String paramName = "FILTER_" + filterItemConfig.getId() + "_PARAM_" + paramIndex;

            Attribute typeAttr = parameter.getAttribute("type");
            Attribute lastValueAttr = parameter.getAttribute("lastValue");
            Attribute entityNameAttr = parameter.getAttribute("entityName");
            Attribute fieldNameAttr = parameter.getAttribute("fieldName");
            String content = parameter.getValue();
            // Each parameter element must carry a type attribute; without it typeAttr is null and
            // this call throws NullPointerException.
            String type = typeAttr.getValue();
            DDType dataType = DDType.of(type);

            parameterValues.add(lastValueAttr == null ? null : adjustValue(dataType, lastValueAttr.getValue()));
            hasParams = hasParams || lastValueAttr != null;

            // Entity and field names are passed on only when both are present and non-empty. Here
            // the name is set on the object before Gson serializes it. In the other branch it is
            // added to the JSON afterwards.
            if(entityNameAttr != null && StringUtils.isNotEmpty(entityNameAttr.getValue()) && fieldNameAttr != null && StringUtils.isNotEmpty(fieldNameAttr.getValue())){
                String entityName = entityNameAttr.getValue();
                String fieldName = fieldNameAttr.getValue();
                PersonalizedFilterParameters personalizedFilterParameters = PersonalizedFilterParameters.createInstance(content, entityName, fieldName, dataType);
                personalizedFilterParameters.setName(paramName);

                // Round-trips through Gson text to obtain a JsonObject that can be stored in the
                // descriptor array.
                JsonObject parameterJsonObject = new JsonParser().parse(new Gson().toJson(personalizedFilterParameters)).getAsJsonObject();
                parameterJsonArray.add(parameterJsonObject);
            } else {
                PersonalizedFilterParameters personalizedFilterParameters = PersonalizedFilterParameters.createInstance(content, null, null, dataType);
                JsonObject parameterJsonObject = new JsonParser().parse(new Gson().toJson(personalizedFilterParameters)).getAsJsonObject();

                parameterJsonObject.addProperty("name", paramName);
                parameterJsonArray.add(parameterJsonObject);
            }
        }

        // Stored as {"parameters": [...]} under the "personalizedFilter" prop, even when no
        // parameter element was found.
        JsonObject personalizedFilterJsonObject = new JsonObject();
        personalizedFilterJsonObject.add("parameters", parameterJsonArray);

        filterItemConfig.setProp("personalizedFilter", personalizedFilterJsonObject);
    }

    /**
     * Example: filter "F1" with expression "A = ?: AND B = ?:" and two parameters becomes "A =
     * :FILTER_F1_PARAM_1: AND B = :FILTER_F1_PARAM_2:". Placeholders past the last descriptor are
     * counted but left unreplaced.
     */
    private void resolveExpression(Element expression) throws Exception {
        String expressionValue = expression.getValue();
        Matcher m = patternCompile.matcher(expressionValue);
        int expressionParamsLength = 0;
        StringBuffer replaced = new StringBuffer();

        while (m.find()) {
            if (parameterJsonArray.size() > expressionParamsLength) {
                JsonObject param = (JsonObject) parameterJsonArray.get(expressionParamsLength);
                m.appendReplacement(replaced, ":" + param.get("name").getAsString() + ":");
            }
            expressionParamsLength++;
        }

        // Copies the text after the last placeholder, or the whole expression when there is none.
        m.appendTail(replaced);

        // Any mismatch between placeholders, collected values and parameter elements leaves the
        // raw expression in place.
        if (expressionParamsLength != parameterValues.size() || expressionParamsLength != parameterList.size()) {
            return;
        }

        filterItemConfig.setProp("expression", replaced.toString());
    }

}
