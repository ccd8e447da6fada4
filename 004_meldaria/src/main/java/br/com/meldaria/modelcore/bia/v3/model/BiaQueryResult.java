/*
 * Holds one query's output: a drawing suggestion string, the same kind of value BiaComponent
 * keeps, fixed at construction, plus ordered lists of fields and values filled afterwards.
 */
package br.com.meldaria.modelcore.bia.v3.model;

import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentField;

import java.util.ArrayList;
import java.util.List;

public class BiaQueryResult {
    private final String suggestionToDraw;
    private final List<BiaComponentField> fields;
    private final List<BiaQueryResultValue> values;

    public BiaQueryResult(String suggestionToDraw) {
        this.suggestionToDraw = suggestionToDraw;
        this.fields = new ArrayList<>();
        this.values = new ArrayList<>();
    }

    public String getSuggestionToDraw() {
        return suggestionToDraw;
    }

    public List<BiaComponentField> getFields() {
        return fields;
    }

    public void addField(BiaComponentField field) {
        // A null field is dropped with no error, so the fields list never holds null. addValue has
        // no such check.
        if (field == null) {
            return;
        }

        this.fields.add(field);
    }

    public List<BiaQueryResultValue> getValues() {
        return values;
    }

    public void addValue(BiaQueryResultValue value) {
        this.values.add(value);
    }
}
