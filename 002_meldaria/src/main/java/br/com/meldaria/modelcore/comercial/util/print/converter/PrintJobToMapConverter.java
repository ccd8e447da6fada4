/*
 * Flattens a PrintJob into a string-keyed HashMap, copying each getter value under a camel-case
 * key and turning the three enum-like fields into their toString text. Any failure while reading
 * the job is registered through SKError and rethrown as a ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class PrintJobToMapConverter implements Converter<PrintJob, Map> {

  @Override
  public Map<String, Object> convert(PrintJob source) {
    try {
      Map<String, Object> printJobMap = new HashMap<String, Object>();
      
      // Values are stored as returned, so a null getter result becomes a null map value rather
      // than a missing key.
      printJobMap.put("copies", source.getCopies());
      printJobMap.put("document", source.getDocument());
      printJobMap.put("description", source.getDescription());
      printJobMap.put("dhInc", source.getDhinc());
      printJobMap.put("dhUltenv", source.getDhUltEnv());
      // toString is called directly, so a null docTaste, docType or jobStatus throws
      // NullPointerException here, which the catch below turns into a ConversionException.
      printJobMap.put("docTaste", source.getDocTaste().toString());
      printJobMap.put("docType", source.getDocType().toString());
      printJobMap.put("docTypeDescription", source.getDocType().getDescription());
      printJobMap.put("fileName", source.getFileName());
      printJobMap.put("idDoc", source.getIdDoc());
      printJobMap.put("idGrupoJob", source.getIdGrupoJob());
      printJobMap.put("jobId", source.getJobId());
      printJobMap.put("jobStatus", source.getJobStatus().toString());
      printJobMap.put("msgStatus", source.getMsgStatus());
      printJobMap.put("nujpr", source.getNujpr());
      printJobMap.put("originalPrinter", source.getOriginalPrinter());
      printJobMap.put("printerUri", source.getPrinterUri());
      printJobMap.put("printServerUri", source.getPrintServerUri());
      // Only entry read through a nested object; a job without a printer location fails the whole
      // conversion the same way.
      printJobMap.put("printerName", source.getPrinterLocation().getPrinterName());
      printJobMap.put("retryNumber", source.getRetryNumber());
      printJobMap.put("userId", source.getUserId());
      printJobMap.put("userName", source.getUserName());
      
      return printJobMap;
    } catch(Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
              "CORE_E05017", new ConversionException("Não foi possível converter o trabalho de impressão em um elemento devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
