/*
 * Turns text such as "srv:631/hp" into a printer location (host srv, port 631, printer hp) and
 * wraps it as a SubstitutePrinterLocation. PrintMappingParser does the parsing and rejects empty
 * text, a missing colon or slash, blank parts or a non-numeric port.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.model.SubstitutePrinterLocation;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

/**
 * Converter para converter um {@link String} em uma {@link PrinterLocation}.
 */
public class StringToSubstitutePrinterLocationConverter implements Converter<String, PrinterLocation> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.com.meldaria.sps.conversion.Converter#convert(java.lang.Object)
	 */
	@Override
	public PrinterLocation convert(String source) {
		try {
			PrintMappingParser parser = new PrintMappingParser();
			// Any failure here, including those parser errors, is caught below.
			PrinterLocation printerLocation = parser.parsePrinterLocation(source);
			SubstitutePrinterLocation substitutePrinterLocation = new SubstitutePrinterLocation(printerLocation, true);
			return substitutePrinterLocation;
		} catch (Exception e) {
			// The cause's message is added to the text and the cause is kept, so the error
			// registered under CORE_E04805 still shows why parsing failed.
			throw SKError.registry(TSLevel.ERROR, "CORE_E04805", new ConversionException("Não foi possível converter "
					+ "o valor em uma localização de impressora devido ao seguinte erro: " + e.getMessage(), e));
		}
	}
}
