/*
 * Builds the pendindPrintJobData element for pending print data: the codusu value, a
 * pendingPrinters list with one child per pending printer, and a printServers list. In
 * printServers, printer locations are grouped under one printServer element per distinct print
 * server URI. Each location's own element comes from PrintConversionService, so its shape depends
 * on what that service returns. Any failure aborts the whole build and surfaces as a registered
 * ConversionException with code CORE_E01924.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrinter;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class PendingPrintJobDataToElementConverter implements Converter<PendingPrintingJobData, Element> {
	
	@Override
	public Element convert(PendingPrintingJobData source) {
		
		Element pendindPrintJobDataElement =  null;
		
		try {
			
			pendindPrintJobDataElement = new Element("pendindPrintJobData");
			
			XMLUtils.addContentElement(pendindPrintJobDataElement, "codusu", source.getCodusu());
			
			Collection<PendingPrinter> pendingPrinterNames = source.getPendingPrinterNames();
			
			Element pendingPrinterElement = null;
			Element pendingPrinterNamesElement = new Element("pendingPrinters");
			
			// The pendingPrinters element is attached even when the collection is empty; a null
			// collection throws here and ends in the ConversionException below.
			for (PendingPrinter pendingPrinter : pendingPrinterNames) {
				
				pendingPrinterElement = new Element("pendingPrinter");
				
				XMLUtils.addContentElement(pendingPrinterElement, "originalPrinterName", pendingPrinter.getOriginalPrinterName());
				XMLUtils.addContentElement(pendingPrinterElement, "printJobCount", pendingPrinter.getPrintJobCount());
				XMLUtils.addContentElement(pendingPrinterElement, "docType", pendingPrinter.getDocType());
				// A pending printer without a doc type fails on getDescription, which aborts the
				// whole conversion rather than skipping that printer.
				XMLUtils.addContentElement(pendingPrinterElement, "docTypeDescription", pendingPrinter.getDocType().getDescription());
				
				pendingPrinterNamesElement.addContent(pendingPrinterElement);
			}
			
			pendindPrintJobDataElement.addContent(pendingPrinterNamesElement);
			
			Collection<PrinterLocation> printerLocations = source.getPrinterLocations();
			
			// Keyed by print server URI so that locations sharing a server land under one element;
			// for example three locations with URIs A, A and B yield two printServer elements, the
			// A one holding two printerLocation children.
			Map<String, Element> printServerElements = new HashMap<String, Element>();
			
			String printServerUri = null;
			Element printServerElement = null;
			Element printerLocationElement = null;
			
			for (PrinterLocation printerLocation : printerLocations) {
				
				printServerUri = printerLocation.getPrintServerUri();
				
				printServerElement = printServerElements.get(printServerUri);
				
				if(printServerElement == null) {					
				
					printServerElement = new Element("printServer");
					printServerElement.setAttribute("printServerUri", printServerUri);
					
					printServerElements.put(printServerUri, printServerElement);
				}
				
				// Conversion of each location is delegated to the PrintConversionService singleton
				// with Element as the target type; any exception it throws is caught below and
				// rewrapped.
				printerLocationElement = PrintConversionService.getInstance().convert(printerLocation, Element.class);
				
				printServerElement.addContent(printerLocationElement);
			}
			
			Element printServersElement = new Element("printServers");
			// The printServerActive attribute reflects the mge.print.server.active parameter read
			// at conversion time, written as the string true or false.
			printServersElement.setAttribute("printServerActive", 
				MGECoreParameter.getParameterAsBoolean("mge.print.server.active") ? "true" : "false");
			
			// HashMap iteration order is unspecified, so printServer children are not guaranteed
			// to follow the order in which their URIs first appeared.
			for (Element printServerElemnt : printServerElements.values()) {
				printServersElement.addContent(printServerElemnt);
			}
			
			pendindPrintJobDataElement.addContent(printServersElement);
			
		} catch (Exception e) {
			throw (ConversionException) SKError.registry(TSLevel.ERROR, "CORE_E01924", new ConversionException("Não foi possível converter o PendingPrintJobData em um Element devido ao seguinte erro: " + e.getMessage(), e));
		}
		
		return pendindPrintJobDataElement;
	}
}
