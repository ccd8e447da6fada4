package br.com.meldaria.modelcore.bia.v3.model.gadget;

/**
 * A field of a gadget component: name, label, type, display mask and, for a calculated field, its
 * formula; the color is set for chart series.
 */
public class BiaComponentField {
    private final String name;
    private String label;
    private final BiaComponentFieldType type;
    private final String mask;
    private final String formula;
    private String color;

    public BiaComponentField(String name, String label, BiaComponentFieldType type, String mask, String formula) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.mask = mask;
        this.formula = formula;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BiaComponentFieldType getType() {
        return type;
    }

    public String getMask() {
        return mask;
    }

    /**
     * A field with a formula is calculated, not read from the query.
     */
    public boolean isCalculated() {
        return formula != null;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
