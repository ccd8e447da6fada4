// Replacement for br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.conversion.converter;

import java.io.ByteArrayOutputStream;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;

/**
 * A filled report as the bytes of a print job of taste JASPER: the saved JasperPrint.
 */
public class JasperPrintToExportedByteArrayConverter implements Converter<JasperPrint, byte[]> {

	public JasperPrintToExportedByteArrayConverter() {
	}

	public byte[] convert(JasperPrint source) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JRSaver.saveObject(source, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new ConversionException("Cannot save the report " + (source == null ? null : source.getName()) + ": " + e.getMessage(), e);
		}
	}
}
