/*
 * Models one component of a gadget level. It holds an id, the expression that feeds it, a drawing
 * suggestion, and ordered lists of fields and series that start empty. Fields are looked up by
 * name, and series by their x or y field. Each lookup scans its list in insertion order and
 * returns the first match or null.
 */
package br.com.meldaria.modelcore.bia.v3.model.gadget;

import java.util.ArrayList;
import java.util.List;

public class BiaComponent {
    private final String id;
    private final BiaExpression expression;
    private final List<BiaComponentField> fields;
    private final List<BiaComponentSerie> series;
    private final String suggestionToDraw;

    public BiaComponent(String id, BiaExpression expression, String suggestionToDraw) {
        this.id = id;
        this.expression = expression;
        this.suggestionToDraw = suggestionToDraw;
        this.fields = new ArrayList<>();
        this.series = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public BiaExpression getExpression() {
        return expression;
    }

    public String getSuggestionToDraw() {
        return suggestionToDraw;
    }

    public List<BiaComponentField> getFields() {
        return fields;
    }

    /**
     * A null name returns null at once. Otherwise the first field whose name equals it is
     * returned, so a later duplicate is never reached. Every field must have a non-null name, or
     * the scan throws a NullPointerException.
     */
    public BiaComponentField getFieldByName(String name) {
        if (name != null) {
            for (BiaComponentField field: this.fields) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }

        return null;
    }

    public void addField(BiaComponentField field) {
        this.fields.add(field);
    }

    public List<BiaComponentSerie> getSeries() {
        return this.series;
    }

    /**
     * Same scan keyed on x fields. Each series needs a non-null xField. When two series share an x
     * field, the one added first is returned.
     */
    public BiaComponentSerie getSerieByXField(String xField) {
        if (xField != null) {
            for (BiaComponentSerie serie: this.series) {
                if (serie.getXField().equals(xField)) {
                    return serie;
                }
            }
        }

        return null;
    }

    /**
     * Mirror of getSerieByXField keyed on the y field, with the same null rules.
     */
    public BiaComponentSerie getSerieByYField(String yField) {
        if (yField != null) {
            for (BiaComponentSerie serie: this.series) {
                if (serie.getYField().equals(yField)) {
                    return serie;
                }
            }
        }

        return null;
    }

    public void addSerie(BiaComponentSerie serie) {
        this.series.add(serie);
    }
}
