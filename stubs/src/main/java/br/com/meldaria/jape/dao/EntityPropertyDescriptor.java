/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.EntityPropertyDescriptor.
 * One field of an entity: its metadata field, its column and its role in the key.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;

import java.util.ArrayList;
import java.util.Collection;

public class EntityPropertyDescriptor {
	private final EntityField field;
	private final DBColumnMetadata columnMetadata;
	private final boolean primaryKey;
	private boolean autoNumber;
	private final Collection<EntityReference> references = new ArrayList<EntityReference>();

	public EntityPropertyDescriptor(EntityField field, DBColumnMetadata columnMetadata, boolean primaryKey) {
		this.field = field;
		this.columnMetadata = columnMetadata;
		this.primaryKey = primaryKey;
	}

	public EntityField getField() {
		return field;
	}

	public String getName() {
		return field.getName();
	}

	public DBColumnMetadata getColumnMetadata() {
		return columnMetadata;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isAutoNumber() {
		return autoNumber;
	}

	public void setAutoNumber(boolean autoNumber) {
		this.autoNumber = autoNumber;
	}

	public Collection<EntityReference> getReferences() {
		return references;
	}

	public boolean isForeingKey() {
		return !references.isEmpty();
	}

	public boolean isSqlExpression() {
		return false;
	}
}
