/*
 * Parses a text mapping into a PrintServerLocation by passing it to a new PrintMappingParser on
 * each call, so conversions share no parser state.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrintServerLocation;

/**
 * Converter de String para {@link PrintServerLocation}.
 */
public class StringToPrintServerLocationConverter implements Converter<String, PrintServerLocation> {

	@Override
	public PrintServerLocation convert(String source) {
		try {
			PrintMappingParser parser = new PrintMappingParser();
			PrintServerLocation printerLocation = parser.parsePrintServerLocation(source);

			return printerLocation;
		} catch (Exception e) {
			// Catching Exception means runtime errors thrown by the parser are wrapped the same
			// way as checked ones, with the original kept as cause.
			throw new ConversionException(
					new StringBuilder(
							"Não foi possível converter o valor em uma localização de servidor de impressão devido ao seguinte erro: ")
									.append(e.getMessage()).toString(),
					e);
		}
	}
}
