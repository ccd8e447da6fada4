/*
 * Parses a text mapping into a PrinterLocation and wraps it in a SubstitutePrinterLocation built
 * with true as its second argument. The declared return type stays PrinterLocation, so callers
 * asking for that type receive the wrapper. Each call uses a new PrintMappingParser.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.model.SubstitutePrinterLocation;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;

/**
 * Converter de String para {@link PrinterLocation} e este retona uma
 * {@link SubstitutePrinterLocation}.
 */
public class StringToSubstitutePrinterLocationConverter implements Converter<String, PrinterLocation> {

	@Override
	public PrinterLocation convert(String source) {
		try {
			PrintMappingParser parser = new PrintMappingParser();
			PrinterLocation printerLocation = parser.parsePrinterLocation(source);
			// The wrapper is built only after parsing succeeds, so a parse error never yields a
			// partly built substitute.
			SubstitutePrinterLocation substitutePrinterLocation = new SubstitutePrinterLocation(printerLocation, true);

			return substitutePrinterLocation;
		} catch (Exception e) {
			// The message is identical to the one in the plain printer location converter, so only
			// the stack trace tells the two apart.
			throw new ConversionException(
					new StringBuilder(
							"Não foi possível converter o valor em uma localização de impressora devido ao seguinte erro: ")
									.append(e.getMessage()).toString(),
					e);
		}
	}
}
