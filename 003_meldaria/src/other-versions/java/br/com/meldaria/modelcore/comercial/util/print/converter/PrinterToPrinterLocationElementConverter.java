/*
 * Serializes a Printer into a "printerLocation" element. It starts with the same six location
 * children the default location converter writes, then adds the printer's alias, name, number,
 * status date and status. The attached print server gets no element of its own; its details appear
 * only as far as getHost, getPort and getPrintServerUri expose them. Failures are wrapped in
 * ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PrinterToPrinterLocationElementConverter implements Converter<Printer, Element> {

	@Override
	public Element convert(Printer source) {
		try {
			Element printerLocationElement = new Element("printerLocation");

			XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());
			XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());
			XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());
			XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());
			XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
			XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization",
					source.requiresAuthorization());
			// The printer-specific children come after the six shared ones, so a reader expecting
			// the default location layout still finds those first and in the same order.
			XMLUtils.addContentElement(printerLocationElement, "aliasLocal", source.getAliasLocal());
			XMLUtils.addContentElement(printerLocationElement, "nome", source.getNome());
			XMLUtils.addContentElement(printerLocationElement, "nuPrinter", source.getNuPrinter());
			XMLUtils.addContentElement(printerLocationElement, "dhStatus", source.getDhStatus());
			XMLUtils.addContentElement(printerLocationElement, "status", source.getStatus());

			return printerLocationElement;
		} catch (Exception e) {
			throw new ConversionException(
					new StringBuilder("Não foi possível converter a impressora em um elemento devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
