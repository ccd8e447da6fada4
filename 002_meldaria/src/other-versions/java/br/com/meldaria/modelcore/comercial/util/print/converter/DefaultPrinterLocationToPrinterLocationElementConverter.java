/*
 * Serializes a DefaultPrinterLocation into a printerLocation JDOM element with one child each for
 * host, port, printer name, printer URI, print server URI and the authorization flag. The tag name
 * and these six children match PrinterToPrinterLocationElementConverter, so both kinds of source
 * can be read with the same code. Any exception is registered via SKError and rethrown as a
 * ConversionException.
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

  @SuppressWarnings("boxing")
  @Override
  public Element convert(DefaultPrinterLocation source) {
    try {
      // A fresh root for each call, so no element is shared between conversions.
      Element printerLocationElement = new Element("printerLocation");
      XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());
      XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());
      XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());
      XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());
      XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
      XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization", source.requiresAuthorization());
    
      return printerLocationElement;
    } catch (Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
          "CORE_E01900", new ConversionException("Não foi possível converter a localização de impressora em um elemento devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
