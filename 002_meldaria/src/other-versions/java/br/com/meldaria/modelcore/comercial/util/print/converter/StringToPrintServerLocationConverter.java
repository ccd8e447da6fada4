/*
 * Turns a string into a PrintServerLocation by delegating to a new PrintMappingParser on each
 * call, so the accepted format is whatever parsePrintServerLocation accepts. Parser failures and
 * any other exception are registered through SKError and rethrown as a ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class StringToPrintServerLocationConverter implements Converter<String, PrintServerLocation> {

  @Override
  public PrintServerLocation convert(String source) {
    try {
      // Created for each call, so no parser state carries over between conversions.
      PrintMappingParser parser = new PrintMappingParser();
    
      PrintServerLocation printerLocation = parser.parsePrintServerLocation(source);
      
      return printerLocation;
    } catch (Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
          "CORE_E05385", new ConversionException("Não foi possível converter o valor em uma localização de servidor de impressão devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
