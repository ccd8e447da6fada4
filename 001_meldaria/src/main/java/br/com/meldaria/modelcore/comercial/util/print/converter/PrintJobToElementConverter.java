/*
 * Serializes a PrintJob into a JDOM element named job, with one child per field written through
 * XMLUtils.addContentElement in alphabetical order of child name. The document bytes and
 * printServerUri are not written, so the element carries job metadata and status only. A null
 * source or any failure while adding children is wrapped in a ConversionException, registered via
 * SKError under code CORE_E00347, and thrown.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PrintJobToElementConverter implements Converter<PrintJob, Element> {

	@Override
	public Element convert(PrintJob source) {
		
		Element element = null;
		
		try {
			
			element = new Element("job");
		
			XMLUtils.addContentElement(element, "copies", source.getCopies());
			XMLUtils.addContentElement(element, "description", source.getDescription());
			// Child names do not all follow the getter casing: getDhinc writes dhInc and
			// getDhUltEnv writes dhUltenv, and readers of the element must use these exact names.
			XMLUtils.addContentElement(element, "dhInc", source.getDhinc());
			XMLUtils.addContentElement(element, "dhUltenv", source.getDhUltEnv());
			XMLUtils.addContentElement(element, "docTaste", source.getDocTaste());
			XMLUtils.addContentElement(element, "docType", source.getDocType());
			XMLUtils.addContentElement(element, "fileName", source.getFileName());
			XMLUtils.addContentElement(element, "idDoc", source.getIdDoc());
			XMLUtils.addContentElement(element, "idGrupoJob", source.getIdGrupoJob());
			XMLUtils.addContentElement(element, "jobId", source.getJobId());
			XMLUtils.addContentElement(element, "jobStatus", source.getJobStatus());
			XMLUtils.addContentElement(element, "msgStatus", source.getMsgStatus());
			XMLUtils.addContentElement(element, "nujpr", source.getNujpr());
			XMLUtils.addContentElement(element, "originalPrinter", source.getOriginalPrinter());
			XMLUtils.addContentElement(element, "printerUri", source.getPrinterUri());
			XMLUtils.addContentElement(element, "retryNumber", source.getRetryNumber());
			XMLUtils.addContentElement(element, "userId", source.getUserId());
			XMLUtils.addContentElement(element, "userName", source.getUserName());
		
		} catch (Exception e) {
			throw (ConversionException) SKError.registry(TSLevel.ERROR, "CORE_E00347", new ConversionException("Não foi possível converter o trabalho de impressão em um elemento devido ao seguinte erro: " + e.getMessage(), e));
		}
		
		return element;
	}	
}
