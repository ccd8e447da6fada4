/*
 * Holds a field name together with the dotted entity path that leads to it, as built by
 * DataUnitDDUtils.resolveReleationField. Equality and hashing cover both parts.
 */
package br.com.meldaria.modelcore.dataunit.utils;

public class ExternalField {
	String fieldName;
	String entityPath;

	public String getFieldName() {
		return this.fieldName;
	}

	public String getEntityPath() {
		return this.entityPath;
	}

	public void setFieldName(final String fieldName) {
		this.fieldName = fieldName;
	}

	public void setEntityPath(final String entityPath) {
		this.entityPath = entityPath;
	}

	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ExternalField)) {
			return false;
		}
		final ExternalField other = (ExternalField) o;
		// canEqual lets a subclass that overrides it refuse equality with a plain ExternalField,
		// which keeps equals symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		Object thisFieldName = getFieldName();
		Object otherFieldName = other.getFieldName();
		if (thisFieldName == null ?
				otherFieldName != null : !thisFieldName.equals(otherFieldName)) {
			return false;
		}
		Object thisEntityPath = getEntityPath();
		Object otherEntityPath = other.getEntityPath();
		if (thisEntityPath == null ?
				otherEntityPath != null : !thisEntityPath.equals(otherEntityPath)) {
			return false;
		}

		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof ExternalField;
	}

	/**
	 * Combines both fields with the multiplier 59, using 43 for a null field, so equal objects
	 * share a hash. Example: with both fields null, (1*59+43)*59+43 = 6061.
	 */
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		Object fieldNameValue = getFieldName();
		result = result * 59 + (fieldNameValue == null ? 43 : fieldNameValue.hashCode());

		Object entityPathValue = getEntityPath();
		result = result * 59 + (entityPathValue == null ? 43 : entityPathValue.hashCode());

		return result;
	}

	public String toString() {
		return "ExternalField(fieldName=" + getFieldName() + ", entityPath=" + getEntityPath() + ")";
	}

	public ExternalField(final String fieldName, final String entityPath) {
		this.fieldName = fieldName;
		this.entityPath = entityPath;
	}
}
