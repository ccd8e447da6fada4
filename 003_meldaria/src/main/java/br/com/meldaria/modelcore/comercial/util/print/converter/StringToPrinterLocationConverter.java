/*
 * Parses a text mapping into a PrinterLocation through a PrintMappingParser created for each call.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;

/**
 * Converter de String para {@link PrinterLocation}.
 */
public class StringToPrinterLocationConverter implements Converter<String, PrinterLocation> {

	@Override
	public PrinterLocation convert(String source) {
		try {
			PrintMappingParser parser = new PrintMappingParser();
			PrinterLocation printerLocation = parser.parsePrinterLocation(source);

			return printerLocation;
		} catch (Exception e) {
			// Any parser failure, checked or runtime, is rethrown as ConversionException with the
			// original exception kept as its cause.
			throw new ConversionException(
					new StringBuilder(
							"Não foi possível converter o valor em uma localização de impressora devido ao seguinte erro: ")
									.append(e.getMessage()).toString(),
					e);
		}
	}
}
