// Replacement for br.com.meldaria.parameter.xml.ParameterElement (outside platform code), written from its callers.
package br.com.meldaria.parameter.xml;

import java.io.Serializable;

import org.jdom.Element;

/**
 * The declaration of one parameter: its name (as the code asks for it), the key of its TSIPAR rows, its type
 * and default value, and how the preferences screen shows it.
 * <p>
 * Types: 0 integer (INTEIRO), 1 decimal (NUMDEC), 2 text (TEXTO), 3 date (DATA), 4 logical (LOGICO, S/N),
 * 5 as the TSIPAR row's TIPO says, 6 list (TEXTO, else INTEIRO).
 * <p>
 * As XML: {@code <parameter name="com.x.y" key="XY" type="4" default="N" description="..." module="..."
 * entity="..." entityMultiplicity="..." classe="..." aba="..." list="..." cacheable="true" required="false"
 * hidden="false"/>}
 */
public class ParameterElement implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_DECIMAL = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_LOGICAL = 4;
    public static final int TYPE_AS_ROW = 5;
    public static final int TYPE_LIST = 6;

    private final String name;
    private final String key;
    private final int type;
    private final String defaultValue;
    private final String description;
    private final String module;
    private final String entityName;
    private final String entityMultiplicity;
    private final String classe;
    private final String aba;
    private final String listContent;
    private final boolean cacheable;
    private final boolean required;
    private final boolean hidden;

    public ParameterElement(String name, String key, int type, String defaultValue, String description,
            String module, String entityName, String entityMultiplicity, String classe, String aba,
            String listContent, boolean cacheable, boolean required, boolean hidden) {
        this.name = name;
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
        this.module = module;
        this.entityName = entityName;
        this.entityMultiplicity = entityMultiplicity;
        this.classe = classe;
        this.aba = aba;
        this.listContent = listContent;
        this.cacheable = cacheable;
        this.required = required;
        this.hidden = hidden;
    }

    /** Reads a {@code <parameter>} element (see the class comment). */
    public static ParameterElement fromXml(Element elem) {
        String name = elem.getAttributeValue("name");
        String key = elem.getAttributeValue("key");
        String type = elem.getAttributeValue("type");
        return new ParameterElement(name, key == null ? name : key,
                type == null ? TYPE_AS_ROW : Integer.parseInt(type.trim()), elem.getAttributeValue("default"),
                elem.getAttributeValue("description"), elem.getAttributeValue("module"),
                elem.getAttributeValue("entity"), elem.getAttributeValue("entityMultiplicity"),
                elem.getAttributeValue("classe"), elem.getAttributeValue("aba"),
                elem.getAttributeValue("list"), !"false".equalsIgnoreCase(elem.getAttributeValue("cacheable")),
                "true".equalsIgnoreCase(elem.getAttributeValue("required")),
                "true".equalsIgnoreCase(elem.getAttributeValue("hidden")));
    }

    /** The type code of a TSIPAR TIPO letter. */
    public static int typeOfTipo(String tipo) {
        if (tipo == null) {
            return TYPE_AS_ROW;
        }
        switch (tipo.trim().toUpperCase()) {
        case "I":
            return TYPE_INTEGER;
        case "F":
            return TYPE_DECIMAL;
        case "T":
            return TYPE_TEXT;
        case "D":
            return TYPE_DATE;
        case "L":
            return TYPE_LOGICAL;
        case "C":
            return TYPE_LIST;
        default:
            return TYPE_AS_ROW;
        }
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getModule() {
        return module;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityMultiplicity() {
        return entityMultiplicity;
    }

    public String getClasse() {
        return classe;
    }

    public String getAba() {
        return aba;
    }

    public String getListContent() {
        return listContent;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        return name + " (" + key + ", type " + type + ")";
    }
}
