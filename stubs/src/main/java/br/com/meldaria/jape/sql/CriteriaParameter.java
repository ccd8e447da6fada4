/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.CriteriaParameter.
 * A parameter of a criteria expression (":NAME" or "?").
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.metadata.EntityField;

public class CriteriaParameter {
	public static final int TYPE_NAMED = 0;
	public static final int TYPE_POSITIONAL = 1;

	private final int type;
	private final EntityField field;
	private final String relatedExpression;
	private final String dataType;
	private Object value;

	public CriteriaParameter(int type, EntityField field, String relatedExpression, String dataType) {
		this.type = type;
		this.field = field;
		this.relatedExpression = relatedExpression;
		this.dataType = dataType;
	}

	public int getType() {
		return type;
	}

	/** The entity field the parameter is compared with, or null. */
	public EntityField getField() {
		return field;
	}

	public String getRelatedExpression() {
		return relatedExpression;
	}

	public String getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
