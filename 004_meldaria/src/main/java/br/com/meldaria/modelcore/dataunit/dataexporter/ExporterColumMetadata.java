/*
 * Describes one exported column: label, id, width, data type and user interface, with
 * Lombok-generated accessors.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitUserInterface;

import lombok.Data;

@Data
public class ExporterColumMetadata {

	private String label;
	private String id;
	private int width;
	private DataUnitDataType type;
	private DataUnitUserInterface userInterface;
	
	/**
	 * Equality depends only on the id, so two columns with the same id but different labels or
	 * widths are equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof ExporterColumMetadata)) return false;
		
		ExporterColumMetadata exporterColumMetadata = (ExporterColumMetadata) object;
		return exporterColumMetadata.getId().equals(this.id);
	}
	
}
