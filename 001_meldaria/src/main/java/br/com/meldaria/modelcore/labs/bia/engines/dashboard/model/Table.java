/*
 * Holds a titled table whose columns are declared first and whose string rows must match the
 * column count. It serialises the table to a Gson object with a title, a columns array and a rows
 * array of arrays.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Table {
    private String title;
    private List<String> columns;
    private List<List<String>> rows;

    public Table(String title) {
        this.title = title;
        this.columns = new ArrayList<String>();
        this.rows = new ArrayList<List<String>>();
    }

    /**
     * These are read-only views backed by the live lists, so later addColumn or addRow calls show
     * through.
     */
    public List<String> getColumns() {
        return Collections.unmodifiableList(this.columns);
    }

    public List<List<String>> getRows() {
        return Collections.unmodifiableList(this.rows);
    }

    public void addColumn(String name) {
        this.columns.add(name);
    }

    /**
     * A row is checked only against the columns declared so far, so every column must be added
     * before any row. A mismatch is registered through SKError under CORE_E04322 and thrown. The
     * list itself is stored, not copied.
     */
    public void addRow(List<String> row) throws Exception {
        if (row.size() != this.columns.size()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04322",
                    new Exception("O número de colunas e valores devem ser iguais."));
        }

        this.rows.add(row);
    }

    public JsonObject getJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("title", this.title);

        JsonArray jsonColumns = new JsonArray();
        JsonArray jsonRows = new JsonArray();

        for (String column : this.columns) {
            jsonColumns.add(new JsonPrimitive(column));
        }

        for (List<String> row : this.rows) {
            JsonArray jsonRow = new JsonArray();

            for (String value : row) {
                jsonRow.add(new JsonPrimitive(value));
            }

            jsonRows.add(jsonRow);
        }

        json.add("columns", jsonColumns);
        json.add("rows", jsonRows);

        return json;
    }
}
