/*
 * Maps a data type to text alignment: dates centred, numbers right-aligned, and null or any other
 * type left-aligned.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.modelcore.dataunit.DataUnitDataType;

public class DataExporterUtils {
	
	public static String resolveAlignment(final DataUnitDataType dataUnitDataType) {
		if (dataUnitDataType == null) {
			return "left";
		}
		switch (dataUnitDataType) {
		case DATE: {
			return "center";
		}
		
		case NUMBER: {
			return "right";
		}
		
		default:
			return "left";
		}
	}

}
