/*
 * Converts a FieldMetadata into a serializable description of one field for a view. The
 * description holds a label and parameter name, both taken from the field name, a target entity
 * name resolved through DataDictionaryUtils, an optional list of label/value options, and a short
 * view-type code. The constructor must fill options and entityName before it calls getViewType,
 * because getViewType branches on both.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerialFieldMetadata implements Serializable {

	private static final long serialVersionUID = -5735119095244093703L;

	/**
	 * Maps the single-letter user types that FieldMetadata reports to the letters compared in
	 * getViewType.
	 */
	private enum TextTFieldTypes {
		FLOAT_FIELD("F"), INT_FIELD("I"), DATE_FIELD("D"), TIME_FIELD("T"), DATE_TIME_FIELD("H");

		String type;

		TextTFieldTypes(String type) {
			this.type = type;
		}

		String getType() {
			return type;
		}

	}

	private String label = null;
	private String paramName = null;
	private String type = null;
	private String entityName = null;
	private List<Option> options = null;
	private boolean required = true;
	/**
	 * Transient, so a deserialized instance has false here; it is only read by getViewType while
	 * the constructor runs.
	 */
	private transient boolean isCheckbox = false;

	public SerialFieldMetadata(FieldMetadata metadata, String entityName) {
		this.label = metadata.getName();
		this.paramName = metadata.getName();
		this.isCheckbox = metadata.isCheckBox();
		this.entityName = DataDictionaryUtils.getTargetEntityName(metadata, entityName);

		// When the metadata has no options, this.options stays null, so an empty source never
		// becomes an empty list.
		Collection<FieldOption> options = metadata.getOptions();
		if (options != null && !options.isEmpty()) {
			this.options = new ArrayList<Option>();
			for (FieldOption fieldOption : options) {
				Option o = new Option();
				o.label = fieldOption.getDescription();
				o.data = fieldOption.getValue();
				this.options.add(o);
			}

		}

		// Must come last, since getViewType reads the options and entityName set above.
		type = getViewType(metadata);

	}

	private class Option {
		String label;
		String data;
	}

	private String getViewType(FieldMetadata metadata) {
		String viewType = "";
		
		if (options != null && !options.isEmpty()) {
			if (isCheckbox) {
				viewType = "B";
			} else {
				viewType = "SO";
			}
		} else if (entityName != null) {
			viewType = "ENTITY";
		} else if (TextTFieldTypes.FLOAT_FIELD.getType().equals(metadata.getUserType())) {
			viewType = "D";
		} else if (TextTFieldTypes.INT_FIELD.getType().equals(metadata.getUserType())) {
			viewType = "I";
		} else if (TextTFieldTypes.DATE_FIELD.getType().equals(metadata.getUserType())) {
			viewType = "DT";
		} else if (TextTFieldTypes.TIME_FIELD.getType().equals(metadata.getUserType())) {
			viewType = "TI";
		} else if (TextTFieldTypes.DATE_TIME_FIELD.getType().equals(metadata.getUserType())) {
			viewType = "DH";
		} else {
			viewType = "X";
		}
		return viewType;
	}

	/**
	 * @param required the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

}
