/*
 * Immutable chart series definition holding the x and y field names, a display string, a bar or
 * line type and a color string. BiaComponent looks series up by matching xField or yField against
 * these values.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

public class BiaComponentSerie {
    private final String xField;
    private final String yField;
    private final String display;
    private final BiaComponentSerieType type;
    private final String color;

    public BiaComponentSerie(String xField, String yField, String display, BiaComponentSerieType type, String color) {
        this.xField = xField;
        this.yField = yField;
        this.display = display;
        this.type = type;
        this.color = color;
    }

    public String getXField() {
        return xField;
    }

    public String getYField() {
        return yField;
    }

    public String getDisplay() {
        return display;
    }

    public BiaComponentSerieType getType() {
        return type;
    }

    public String getColor() {
        return this.color;
    }
}
