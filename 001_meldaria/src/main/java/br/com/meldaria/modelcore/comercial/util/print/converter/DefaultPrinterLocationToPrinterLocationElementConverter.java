/*
 * Turns a DefaultPrinterLocation into a JDOM element named printerLocation. Its six children are
 * host, port, printerName, printerUri, printServerUri and requiresAuthorization, and each is
 * filled through XMLUtils.addContentElement from the matching getter. Any exception during the
 * build is wrapped in a ConversionException, registered through SKError at ERROR level under code
 * CORE_E01900, and thrown. That includes the exception a null source raises at its first getter
 * call, so callers never receive a partly built element.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class DefaultPrinterLocationToPrinterLocationElementConverter implements Converter<DefaultPrinterLocation, Element> {

	@Override
	public Element convert(DefaultPrinterLocation source) {
		
		Element printerLocationElement = null;
		
		try {
			
			printerLocationElement = new Element("printerLocation");
			
			XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());			
			XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());			
			XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());			
			XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());			
			XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
			XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization", source.requiresAuthorization());
			
		} catch (Exception e) {		
			throw (ConversionException) SKError.registry(TSLevel.ERROR, "CORE_E01900", new ConversionException("Não foi possível converter a localização de impressora em um elemento devido ao seguinte erro: " + e.getMessage(), e));
		}
		
		return printerLocationElement;
	}
}
