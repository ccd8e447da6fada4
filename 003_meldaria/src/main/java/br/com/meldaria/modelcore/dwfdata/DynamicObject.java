/*
 * Groups the fields of one entity object with the table they map to, indexing them by field name
 * in a HashMap. Fields are added through addField and looked up through getField.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject implements EntityObject {
    private EntityMetaData parentObject;
    private Map fields;
    private String name;
    private String tableName;
    private boolean isMain;

    public DynamicObject(String name, String tableName) {
        this.name = name;
        this.tableName = tableName;

        this.fields = new HashMap();
    }

    /**
     * Returns null when no field has that name.
     */
    public EntityField getField(String fieldName) {
        return (EntityField) this.fields.get(fieldName);
    }

    /**
     * Returns the live map itself, so changes made by callers alter this object's fields.
     */
    public Map getFields() {
        return this.fields;
    }

    public String getName() {
        return this.name;
    }

    public void setParentObject(EntityMetaData parentObject) {
        this.parentObject = parentObject;
    }

    public EntityMetaData getParentObject() {
        return this.parentObject;
    }

    public String getTable() {
        return this.tableName;
    }

    /**
     * Keyed by field.getName(); adding a second field with the same name replaces the first.
     */
    public void addField(EntityField field) {
        this.fields.put(field.getName(), field);
    }

    public boolean isMain() {
        return this.isMain;
    }

    public void setMain(boolean main) {
        this.isMain = main;
    }
}
