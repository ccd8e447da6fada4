/*
 * Describes one information entry: its id, its gadget id, a level id and a component id that
 * together locate a component in BiaGadget.getComponentByLevelIdAndComponentId, a description, and
 * a field group and value. Every scalar field is final and set once. Only the parameter list
 * changes after construction, through the two add methods.
 */
package br.com.meldaria.modelcore.bia.v3.model;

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
    private final List<BiaInformationParameter> parameters;

    public BiaInformation(
            BigDecimal id,
            BigDecimal gadgetId,
            String levelId, 
            String componentId, 
            String description, 
            String fieldGroup, 
            String fieldValue
    ) {
        this.id = id;
        this.gadgetId = gadgetId;
        this.levelId = levelId;
        this.componentId = componentId;
        this.description = description;
        this.fieldGroup = fieldGroup;
        this.fieldValue = fieldValue;
        // The list starts empty, never null, so getParameters can be iterated before any add.
        this.parameters = new ArrayList<>();
    }

    public BigDecimal getId() {
        return id;
    }

    public BigDecimal getGadgetId() {
        return this.gadgetId;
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

    /**
     * Returns the live list, so changes a caller makes to it alter this entry.
     */
    public List<BiaInformationParameter> getParameters() {
        return parameters;
    }

    public void addParameter(BiaInformationParameter parameter) {
        this.parameters.add(parameter);
    }

    /**
     * Appends in the given order. A null argument makes addAll throw a NullPointerException.
     */
    public void addParameters(List<BiaInformationParameter> parameters) {
        this.parameters.addAll(parameters);
    }
}
