/*
 * An entity object over one table, holding its fields in a HashMap keyed by each field's
 * getName(). Adding a field whose name is already present replaces the earlier one. getFields
 * hands out the live map, so changes made through it affect this object. The parent metadata is
 * attached afterwards and stays null until set.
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
  private boolean isMain;
	private String name;
	private String tableName;
  public DynamicObject(String name, String tableName) {
		this.name = name;
    this.tableName = tableName;
		fields = new HashMap();
	}
	public EntityField getField(String fieldName) {
		// Returns null when no field has that name.
		return (EntityField) fields.get(fieldName);
	}

  public Map getFields() {
		return fields;
	}

	public String getName() {
		return name;
	}

	public void setParentObject(EntityMetaData parentObject) {
		this.parentObject = parentObject;
	}
	
  public EntityMetaData getParentObject() {
		return parentObject;
	}

	public String getTable() {
		return tableName;
	}

  public void addField(EntityField field) {
		fields.put(field.getName(), field);
	}

  public boolean isMain() {
    return isMain;
  }
  
  public void setMain(boolean isMain) {
    this.isMain = isMain;
  }
}
