package br.com.meldaria.modelcore.resource.resolvers.filterbar.personalized;

import br.com.meldaria.modelcore.dataunit.utils.DDType;

/**
 * One parameter of a personalized filter item, as sent (serialized with Gson) in the item's
 * parameter list: its text, the entity and field it searches (null when the parameter has none),
 * its data type and its name.
 */
public class PersonalizedFilterParameters {

    private String name;
    private String content;
    private String entityName;
    private String fieldName;
    private DDType dataType;

    public static PersonalizedFilterParameters createInstance(String content, String entityName, String fieldName, DDType dataType) {
        PersonalizedFilterParameters parameters = new PersonalizedFilterParameters();
        parameters.content = content;
        parameters.entityName = entityName;
        parameters.fieldName = fieldName;
        parameters.dataType = dataType;
        return parameters;
    }

    public void setName(String name) {
        this.name = name;
    }

}
