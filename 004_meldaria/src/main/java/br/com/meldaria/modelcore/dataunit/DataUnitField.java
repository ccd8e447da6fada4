/*
 * Holds one field of a data unit as a mutable bean filled through setters. Most attributes can
 * only be written here; getters exist only for name, root entity, the calculated flag, user
 * interface and properties. Interface properties are kept by name in insertion order, and
 * dependencies pile up in a list.
 */
package br.com.meldaria.modelcore.dataunit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descrição de um campo de uma unidade de dados: tipo, interface, flags de exibição e
 * edição, propriedades de interface (nome e valor) e dependências de outros campos.
 */
public class DataUnitField {
    private String name;
    private String label;
    private String rootEntity;
    private String group;
    private String defaultValue;
    private boolean readOnly;
    private boolean required;
    private boolean visible;
    private boolean customized;
    private boolean calculated;
    private int order;
    private DataUnitDataType dataType;
    private DataUnitUserInterface userInterface;
    /**
     * Keyed by property name in insertion order. Putting an existing name again overwrites its
     * value but keeps its first position.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Starts empty and only grows through addDependency. Nothing here removes or deduplicates
     * entries.
     */
    private List<DataUnitFieldDependency> dependencies = new ArrayList<DataUnitFieldDependency>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(String rootEntity) {
        this.rootEntity = rootEntity;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public void setCalculated(boolean calculated) {
        this.calculated = calculated;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDataType(DataUnitDataType dataType) {
        this.dataType = dataType;
    }

    public DataUnitUserInterface getUserInterface() {
        return userInterface;
    }

    public void setUserInterface(DataUnitUserInterface userInterface) {
        this.userInterface = userInterface;
    }

    /**
     * Valor da propriedade de interface com esse nome, ou null.
     */
    public String getProperty(String name) {
        // Gives null both for a name never added and for a name stored with a null value.
        return properties.get(name);
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Delegates to the name/value overload, so the same overwrite rule applies. A null property
     * throws NullPointerException on getName.
     */
    public void addProperty(DataUnitUIProperty property) {
        addProperty(property.getName(), property.getValue());
    }

    public void addProperties(List<DataUnitUIProperty> properties) {
        // Adds in list order, so for a repeated name the later value wins. For example,
        // [(a,1),(a,2)] leaves a=2. A null list throws NullPointerException.
        for (DataUnitUIProperty property : properties) {
            addProperty(property);
        }
    }

    public void addDependency(DataUnitFieldDependency dependency) {
        dependencies.add(dependency);
    }
}
