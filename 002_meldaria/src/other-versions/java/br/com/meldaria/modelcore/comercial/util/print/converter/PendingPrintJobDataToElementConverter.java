/*
 * Builds the pendindPrintJobData XML tree from a PendingPrintingJobData: the user code, a
 * pendingPrinters list with one entry per pending printer, and a printServers list that groups
 * printer locations under one printServer element per print-server URI. Each location is turned
 * into an element by calling back into the PrintConversionService singleton, so an Element
 * converter must be registered for the location's type. Any exception, including nulls met in the
 * loops, is registered through SKError and rethrown as ConversionException.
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
    try {
      Element pendindPrintJobDataElement = new Element("pendindPrintJobData");
      
      XMLUtils.addContentElement(pendindPrintJobDataElement, "codusu", source.getCodusu());
      
      Collection<PendingPrinter> pendingPrinterNames = source.getPendingPrinterNames();
      Element pendingPrinterElement = null;
      Element pendingPrinterNamesElement = new Element("pendingPrinters");
      // An empty collection still yields an empty pendingPrinters element, while a null one throws
      // NullPointerException and fails the conversion.
      for(PendingPrinter pendingPrinter : pendingPrinterNames) {
        pendingPrinterElement = new Element("pendingPrinter");
        XMLUtils.addContentElement(pendingPrinterElement, "originalPrinterName", pendingPrinter.getOriginalPrinterName());
        XMLUtils.addContentElement(pendingPrinterElement, "printJobCount", pendingPrinter.getPrintJobCount());
        XMLUtils.addContentElement(pendingPrinterElement, "docType", pendingPrinter.getDocType());
        // getDocType is dereferenced here, so a pending printer without a doc type aborts the
        // whole conversion.
        XMLUtils.addContentElement(pendingPrinterElement, "docTypeDescription", pendingPrinter.getDocType().getDescription());

        pendingPrinterNamesElement.addContent(pendingPrinterElement);
      }
      pendindPrintJobDataElement.addContent(pendingPrinterNamesElement);
      
      
      Collection<PrinterLocation> printerLocations = source.getPrinterLocations();
      // Keyed by print-server URI so that locations on the same server share one printServer
      // element. For example, locations with URIs A, B, A give two printServer elements: A with
      // two children and B with one.
      Map<String, Element> printServerElements = new HashMap<>();
      String printServerUri = null;
      Element printerLocationElement = null;
      for(PrinterLocation printerLocation : printerLocations) {
        printServerUri = printerLocation.getPrintServerUri();
        Element element = printServerElements.get(printServerUri);
        
        if(element == null) {
          element = new Element("printServer");
          element.setAttribute("printServerUri", printServerUri);
          printServerElements.put(printServerUri, element);
        }
        
        printerLocationElement = PrintConversionService.getInstance().convert(printerLocation, Element.class);
        
        element.addContent(printerLocationElement);
      }
      
      Element printServersElement = new Element("printServers");
      // Reads the mge.print.server.active parameter on every conversion and writes it as the
      // literal string true or false.
      printServersElement.setAttribute("printServerActive", 
          MGECoreParameter.getParameterAsBoolean("mge.print.server.active")? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
      // HashMap iteration order decides the order of the printServer children, so it need not
      // match the order of the input locations.
      for(Element printServerElement : printServerElements.values()) {
        printServersElement.addContent(printServerElement);
      }
      pendindPrintJobDataElement.addContent(printServersElement);
      
      return pendindPrintJobDataElement;
    } catch(Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
              "CORE_E01924", new ConversionException("Não foi possível converter o PendingPrintJobData em um Element devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
