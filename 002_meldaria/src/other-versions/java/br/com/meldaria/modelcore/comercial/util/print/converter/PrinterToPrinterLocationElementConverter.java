/*
 * Serializes a Printer into a printerLocation JDOM element. It writes the six location children
 * shared with DefaultPrinterLocationToPrinterLocationElementConverter, then the Printer-only
 * alias, name, printer number, status time and status. Using the same root tag lets consumers read
 * printers and default locations by one tag name. Any exception is registered through SKError and
 * rethrown as a ConversionException.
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
    try {
      Element printerLocationElement = new Element("printerLocation");
      XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());
      XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());
      XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());
      XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());
      XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
      XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization", source.requiresAuthorization());
      // From here on the children appear only in Printer output, so readers must treat aliasLocal,
      // nome, nuPrinter, dhStatus and status as optional.
      XMLUtils.addContentElement(printerLocationElement, "aliasLocal", source.getAliasLocal());
      XMLUtils.addContentElement(printerLocationElement, "nome", source.getNome());
      XMLUtils.addContentElement(printerLocationElement, "nuPrinter", source.getNuPrinter());
      XMLUtils.addContentElement(printerLocationElement, "dhStatus", source.getDhStatus());
      XMLUtils.addContentElement(printerLocationElement, "status", source.getStatus());
    
      return printerLocationElement;
    } catch (Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
          "CORE_E03962", new ConversionException("Não foi possível converter a impressora em um elemento devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
