/*
 * Serializes a DefaultPrinterLocation into a JDOM "printerLocation" element with one child per
 * property, each added through XMLUtils.addContentElement. The element is newly built and returned
 * without a parent, so the caller decides where to attach it. Errors from the getters or from
 * XMLUtils are wrapped in ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.DefaultPrinterLocation;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class DefaultPrinterLocationToPrinterLocationElementConverter
		implements Converter<DefaultPrinterLocation, Element> {

	@Override
	public Element convert(DefaultPrinterLocation source) {
		try {
			Element printerLocationElement = new Element("printerLocation");

			// Children are appended in call order, so host comes first and requiresAuthorization
			// comes last.
			XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());
			XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());
			XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());
			XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());
			XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
			XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization",
					source.requiresAuthorization());

			return printerLocationElement;
		} catch (Exception e) {
			// The message names the printer location, and the wrapped cause keeps the detail of
			// which getter or XMLUtils call failed.
			throw new ConversionException(
					new StringBuilder("Não foi possível converter a localização de impressora em um elemento devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
