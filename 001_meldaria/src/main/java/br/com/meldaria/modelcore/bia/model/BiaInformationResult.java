/*
 * Collects a result as a list of component fields and a list of result values. Both lists start
 * empty and can only grow.
 */
package br.com.meldaria.modelcore.bia.model;

import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentField;

import java.util.ArrayList;
import java.util.List;

public class BiaInformationResult {

    private final List<BiaComponentField> fields;
    private final List<BiaQueryResultValue> resultSet;

    public BiaInformationResult() {
        this.fields = new ArrayList<>();
        this.resultSet = new ArrayList<>();
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up here.
     */
    public List<BiaComponentField> getFields() {
        return fields;
    }

    public void addField(BiaComponentField field) {
        this.fields.add(field);
    }

    public void addFields(List<BiaComponentField> fields) {
        this.fields.addAll(fields);
    }

    public List<BiaQueryResultValue> getResultSet() {
        return resultSet;
    }

    /**
     * Appends a single value without a null check, unlike BiaQueryResult.addField.
     */
    public void addResultSet(BiaQueryResultValue result) {
        this.resultSet.add(result);
    }

}
