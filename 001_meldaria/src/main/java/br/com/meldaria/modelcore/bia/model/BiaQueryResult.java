/*
 * Collects the output of one query: a suggestion string fixed at construction, plus field and
 * value lists that start empty and grow through the add methods.
 */
package br.com.meldaria.modelcore.bia.model;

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
        // A null field is dropped silently, so the fields list never holds null. addValue has no
        // such guard.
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
