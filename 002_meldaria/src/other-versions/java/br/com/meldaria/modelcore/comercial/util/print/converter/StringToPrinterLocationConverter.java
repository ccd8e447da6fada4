/*
 * Parses a string into a PrinterLocation through a new PrintMappingParser's parsePrinterLocation,
 * registering any failure through SKError and rethrowing it as a ConversionException.
 * PrintConversionService registers it as the unnamed String to PrinterLocation converter, beside
 * the one registered under "ImpressoraSubstituta".
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class StringToPrinterLocationConverter implements Converter<String, PrinterLocation> {

  @Override
  public PrinterLocation convert(String source) {
    try {
      PrintMappingParser parser = new PrintMappingParser();
    
      PrinterLocation printerLocation = parser.parsePrinterLocation(source);
      
      return printerLocation;
    } catch (Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
          "CORE_E05441", new ConversionException("Não foi possível converter o valor em uma localização de impressora devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
