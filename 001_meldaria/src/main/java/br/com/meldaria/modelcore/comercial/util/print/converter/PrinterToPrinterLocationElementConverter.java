/*
 * Converts a Printer into a printerLocation element. The element name and its first six children,
 * host through requiresAuthorization, match what the DefaultPrinterLocation converter produces,
 * and five Printer-specific children follow. Readers that only look at the shared six children can
 * therefore treat both outputs alike. Failures, including a null source, are wrapped in a
 * ConversionException registered under CORE_E03962 and thrown.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PrinterToPrinterLocationElementConverter implements Converter<Printer, Element> {

	@Override
	public Element convert(Printer source) {
		
		Element printerLocationElement = null;
		
		try {
			
			printerLocationElement = new Element("printerLocation");
			
			XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());			
			XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());			
			XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());			
			XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());			
			XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
			XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization", source.requiresAuthorization());
			// aliasLocal, nome, nuPrinter, dhStatus and status extend the shared layout and appear
			// only in elements built from a Printer.
			XMLUtils.addContentElement(printerLocationElement, "aliasLocal", source.getAliasLocal());
			XMLUtils.addContentElement(printerLocationElement, "nome", source.getNome());
			XMLUtils.addContentElement(printerLocationElement, "nuPrinter", source.getNuPrinter());
			XMLUtils.addContentElement(printerLocationElement, "dhStatus", source.getDhStatus());
			XMLUtils.addContentElement(printerLocationElement, "status", source.getStatus());
			
		} catch (Exception e) {		
			throw (ConversionException) SKError.registry(TSLevel.ERROR, "CORE_E03962", new ConversionException("Não foi possível converter a impressora em um elemento devido ao seguinte erro: " + e.getMessage(), e));
		}
		
		return printerLocationElement;
	}
}
