package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The id and sequence come from the constructor. The name is filled in separately and may be null.
 */
public class InstanceField implements Serializable {
	private BigDecimal fieldID;
	private BigDecimal sequence;
	private String fieldName;

	public InstanceField(BigDecimal fieldID, BigDecimal sequence) {
		this.fieldID = fieldID;
		this.sequence = sequence;
	}

	/**
	 * @param fieldID
	 *            The fieldID to set.
	 */
	public void setFieldID(BigDecimal fieldID) {
		this.fieldID = fieldID;
	}

	/**
	 * @return Returns the fieldID.
	 */
	public BigDecimal getFieldID() {
		return fieldID;
	}

	/**
	 * @param fieldName
	 *            The fieldName to set.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return Returns the fieldName.
	 */
	public String getFieldName() {
		return fieldName;
	}

	public BigDecimal getSequence() {
		return sequence;
	}
}
