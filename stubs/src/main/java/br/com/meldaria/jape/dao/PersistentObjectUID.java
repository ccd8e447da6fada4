/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.PersistentObjectUID.
 * Names a persistent object: its table and key columns.
 */
package br.com.meldaria.jape.dao;

public class PersistentObjectUID {
	private final String tableName;
	private final String[] keyColumns;
	private final EntityPropertyDescriptor[] fieldDescriptors;

	public PersistentObjectUID(String tableName, String[] keyColumns, EntityPropertyDescriptor[] fieldDescriptors) {
		this.tableName = tableName;
		this.keyColumns = keyColumns;
		this.fieldDescriptors = fieldDescriptors;
	}

	public EntityPropertyDescriptor[] getFieldDescriptors() {
		return fieldDescriptors;
	}

	public String getTableName() {
		return tableName;
	}

	public String[] getKeyColumns() {
		return keyColumns;
	}

	public String toString() {
		return tableName;
	}
}
