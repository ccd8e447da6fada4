/*
 * Flattens a PrintJob into a HashMap keyed by String. Enum fields are stored as their toString
 * text, and the map adds the doc type description, the printer name from the job's printer
 * location, and the document itself. Because several values are read through chained calls, the
 * job must have its doc taste, doc type, job status and printer location set. Otherwise a
 * NullPointerException is raised and wrapped in ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;

import java.util.HashMap;
import java.util.Map;

public class PrintJobToMapConverter implements Converter<PrintJob, Map> {

	@Override
	public Map<String, Object> convert(PrintJob source) {
		try {
			Map<String, Object> printJobMap = new HashMap<String, Object>();

			printJobMap.put("copies", source.getCopies());
			printJobMap.put("document", source.getDocument());
			printJobMap.put("description", source.getDescription());
			printJobMap.put("dhInc", source.getDhinc());
			printJobMap.put("dhUltenv", source.getDhUltEnv());
			// Calling toString on a null enum throws. Plain getters such as description can store
			// null values, which HashMap accepts.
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
			// This needs a non-null printer location. The name is stored under "printerName",
			// alongside the separate "printerUri" and "printServerUri" entries.
			printJobMap.put("printerName", source.getPrinterLocation().getPrinterName());
			printJobMap.put("retryNumber", source.getRetryNumber());
			printJobMap.put("userId", source.getUserId());
			printJobMap.put("userName", source.getUserName());

			return printJobMap;
		} catch (Exception e) {
			throw new ConversionException(
					new StringBuilder("Não foi possível converter o trabalho de impressão em um elemento devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
