/*
 * Turns a PendingPrintingJobData into a JDOM tree with three parts: the user code, a
 * "pendingPrinters" list with one entry per pending printer, and a "printServers" list. In that
 * list, printer locations are grouped under the print server URI each one reports. Each location
 * element is produced by PrintConversionService.convert rather than built here. The
 * "printServerActive" attribute reflects the mge.print.server.active parameter at the moment of
 * conversion. Any failure, including a pending printer without a doc type, is wrapped in
 * ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrinter;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.XMLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class PendingPrintJobDataToElementConverter implements Converter<PendingPrintingJobData, Element> {

	@Override
	public Element convert(PendingPrintingJobData source) {
		try {
			Element pendindPrintJobDataElement = new Element("pendindPrintJobData");

			XMLUtils.addContentElement(pendindPrintJobDataElement, "codusu", source.getCodusu());

			Collection<PendingPrinter> pendingPrinterNames = source.getPendingPrinterNames();
			Element pendingPrinterElement = null;
			// The container is created even when the collection is empty, so a successful
			// conversion always has a "pendingPrinters" element, possibly with no children.
			Element pendingPrinterNamesElement = new Element("pendingPrinters");
			for (PendingPrinter pendingPrinter : pendingPrinterNames) {
				pendingPrinterElement = new Element("pendingPrinter");
				XMLUtils.addContentElement(pendingPrinterElement, "originalPrinterName",
						pendingPrinter.getOriginalPrinterName());
				XMLUtils.addContentElement(pendingPrinterElement, "printJobCount", pendingPrinter.getPrintJobCount());
				XMLUtils.addContentElement(pendingPrinterElement, "docType", pendingPrinter.getDocType());
				// getDocType() is dereferenced here. A null doc type throws NullPointerException,
				// which aborts the whole conversion through the catch below.
				XMLUtils.addContentElement(pendingPrinterElement, "docTypeDescription",
						pendingPrinter.getDocType().getDescription());

				pendingPrinterNamesElement.addContent(pendingPrinterElement);
			}

			pendindPrintJobDataElement.addContent(pendingPrinterNamesElement);

			Collection<PrinterLocation> printerLocations = source.getPrinterLocations();
			// Keying by server URI puts locations that share a URI under one "printServer"
			// element. For example, locations on URIs A, B, A give two server elements, with A
			// holding two children and B holding one.
			Map<String, Element> printServerElements = new HashMap<String, Element>();
			String printServerUri = null;
			Element printerLocationElement = null;

			for (PrinterLocation printerLocation : printerLocations) {
				printServerUri = printerLocation.getPrintServerUri();
				Element printServerElement = printServerElements.get(printServerUri);
				// The first location seen for a URI creates its element and sets the attribute.
				// Later locations with the same URI reuse that element.
				if (printServerElement == null) {
					printServerElement = new Element("printServer");
					printServerElement.setAttribute("printServerUri", printServerUri);
					printServerElements.put(printServerUri, printServerElement);
				}

				printerLocationElement = PrintConversionService.getInstance().convert(printerLocation, Element.class);
				printServerElement.addContent(printerLocationElement);
			}

			Element printServersElement = new Element("printServers");
			printServersElement.setAttribute("printServerActive",
					MGECoreParameter.getParameterAsBoolean("mge.print.server.active") ? "true" : "false");

			// HashMap iteration order decides the order of the "printServer" children, so it need
			// not follow input order. Within one server, locations keep their input order.
			for (Element printServerElement : printServerElements.values()) {
				printServersElement.addContent(printServerElement);
			}

			pendindPrintJobDataElement.addContent(printServersElement);

			return pendindPrintJobDataElement;
		} catch (Exception e) {
			throw new ConversionException(
					new StringBuilder("Não foi possível converter o PendingPrintJobData em um Element devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
