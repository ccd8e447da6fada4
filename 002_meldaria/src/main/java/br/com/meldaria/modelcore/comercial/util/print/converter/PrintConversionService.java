/*
 * Keeps one registry that maps source and target type pairs to converters for the print module,
 * held in a single ConversionUtil behind a lazily created singleton. The constructor registers
 * each built-in converter before the instance is handed out. From then on, one instance can turn
 * printers, printer locations, print jobs and pending-job data into JDOM elements, result-set rows
 * into jobs and printers, strings into printer and print-server locations, and JasperPrint reports
 * into bytes. The convert and canConvert overloads pass straight through to ConversionUtil, and
 * the registryConverter methods let callers add pairs after construction.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.sps.conversion.ConversionUtil;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter;
import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;

import java.sql.ResultSet;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class PrintConversionService {

  /**
   * Created on the first getInstance call and guarded by that method's lock.
   */
  private static PrintConversionService instance;
  
  /**
   * Single holder of all registrations; every public method of this class forwards to it.
   */
  private ConversionUtil conversionUtil;
  
  private PrintConversionService() {
    conversionUtil = new ConversionUtil();
    
    conversionUtil.registryConverter(Printer.class, Element.class, new PrinterToPrinterLocationElementConverter());
    conversionUtil.registryConverter(DefaultPrinterLocation.class, Element.class, new DefaultPrinterLocationToPrinterLocationElementConverter());
    conversionUtil.registryConverter(String.class, PrinterLocation.class, new StringToPrinterLocationConverter());
    // Shares the String to PrinterLocation pair with the line above; the extra
    // "ImpressoraSubstituta" argument is the sub-converter name it is registered under.
    conversionUtil.registryConverter(String.class, PrinterLocation.class, new StringToSubstitutePrinterLocationConverter(), "ImpressoraSubstituta"); //$NON-NLS-1$
    conversionUtil.registryConverter(String.class, PrintServerLocation.class, new StringToPrintServerLocationConverter());
    
    
    conversionUtil.registryConverter(JasperPrint.class, byte[].class, new JasperPrintToExportedByteArrayConverter());
    
    conversionUtil.registryConverter(PrintJob.class, Element.class, new PrintJobToElementConverter());
    conversionUtil.registryConverter(ResultSet.class, PrintJob.class, new ResultSetToPrintJobConverter());
    conversionUtil.registryConverter(ResultSet.class, Printer.class, new ResultSetToPrinterConverter());
    conversionUtil.registryConverter(PendingPrintingJobData.class, Element.class, new PendingPrintJobDataToElementConverter());
    conversionUtil.registryConverter(PrintJob.class, Map.class, new PrintJobToMapConverter());
  }
  
  /**
   * Synchronized so that two threads racing on the first call cannot build two instances. The
   * constructor finishes all registrations before instance is assigned, so callers never see a
   * half-filled registry.
   */
  public static synchronized PrintConversionService getInstance() {
    if(instance == null) {
      instance = new PrintConversionService();
    }
    return instance;
  }
  
  public <S, T> T convert(S source, Class<S> sourceType, Class<T> targetType, String subConverter) {
    return conversionUtil.convert(source, sourceType, targetType, subConverter);
  }
  
  public <S, T> T convert(S source, Class<T> targetType, String subConverter) {
    return conversionUtil.convert(source, targetType, subConverter);
  }
  
  /**
   * Takes no sourceType, so ConversionUtil has to pick the converter from the source object
   * itself; PendingPrintJobDataToElementConverter uses this form for its printer locations.
   */
  public <S, T> T convert(S source, Class<T> targetType) {
    return conversionUtil.convert(source, targetType);
  }
  
  public <S, T> T convert(S source, Class<S> sourceType, Class<T> targetType) {
    return conversionUtil.convert(source, sourceType, targetType);
  }
  
  public boolean canConvert(Class<?> sourceType, Class<?> targetType) {
    return conversionUtil.canConvert(sourceType, targetType);
  }
  
  public boolean canConvert(Class<?> sourceType, Class<?> targetType, String subConverter) {
    return conversionUtil.canConvert(sourceType, targetType, subConverter);
  }
  
  public <S, T> void registryConverter(Class<S> sourceType, Class<T> targetType, Converter<S, T> converter) {
    conversionUtil.registryConverter(sourceType, targetType, converter);
  }
  
  public <S, T> void registryConverter(Class<S> sourceType, Class<T> targetType, Converter<S, T> converter, String subConverter) {
    conversionUtil.registryConverter(sourceType, targetType, converter, subConverter);
  }
}
