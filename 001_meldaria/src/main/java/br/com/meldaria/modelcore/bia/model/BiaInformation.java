/*
 * Holds one information definition: its id, gadget id, level and component identifiers,
 * description, field group and field value, plus a list of BiaInformationParameter. The scalar
 * fields are fixed at construction. The parameter list starts empty and grows only through
 * addParameter and addParameters.
 */
package br.com.meldaria.modelcore.bia.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BiaInformation {

    private final BigDecimal id;
    private final BigDecimal gadgetId;
    private final String levelId;
    private final String componentId;
    private final String description;
    private final String fieldGroup;
    private final String fieldValue;
    /**
     * The class creates this list itself, and getParameters returns it directly, so changes made
     * through the returned list show up here.
     */
    private final List<BiaInformationParameter> parameters;

    public BiaInformation(BigDecimal id, BigDecimal gadgetId, String levelId, String componentId, String description, String fieldGroup, String fieldValue) {
        this.id = id;
        this.gadgetId = gadgetId;
        this.levelId = levelId;
        this.componentId = componentId;
        this.description = description;
        this.fieldGroup = fieldGroup;
        this.fieldValue = fieldValue;
        this.parameters = new ArrayList<>();
    }

    public BigDecimal getId() {
        return id;
    }

    public BigDecimal getGadgetId() {
        return gadgetId;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getDescription() {
        return description;
    }

    public String getFieldGroup() {
        return fieldGroup;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public List<BiaInformationParameter> getParameters() {
        return parameters;
    }

    /**
     * No null check is made, so a null parameter is stored as an entry.
     */
    public void addParameter(BiaInformationParameter parameter) {
        this.parameters.add(parameter);
    }

    /**
     * Appends the parameters in their given order and keeps duplicates. A null list throws
     * NullPointerException from ArrayList.addAll.
     */
    public void addParameters(List<BiaInformationParameter> parameters) {
        this.parameters.addAll(parameters);
    }

}
