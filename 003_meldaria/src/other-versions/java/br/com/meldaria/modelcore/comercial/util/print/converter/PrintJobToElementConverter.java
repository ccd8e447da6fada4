/*
 * Serializes a PrintJob into a JDOM "job" element with one child per job property, written through
 * XMLUtils.addContentElement. The document content, print server URI and doc type description are
 * not written here, whereas the map form of a job includes them. Failures from the getters or
 * XMLUtils come back as ConversionException with the cause attached.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PrintJobToElementConverter implements Converter<PrintJob, Element> {

	@Override
	public Element convert(PrintJob source) {
		try {
			Element element = new Element("job");

			// Children appear in the order of these calls, which is alphabetical by element name.
			// This differs from the column order used when a job is read from the database.
			XMLUtils.addContentElement(element, "copies", source.getCopies());
			XMLUtils.addContentElement(element, "description", source.getDescription());
			XMLUtils.addContentElement(element, "dhInc", source.getDhinc());
			XMLUtils.addContentElement(element, "dhUltenv", source.getDhUltEnv());
			XMLUtils.addContentElement(element, "docTaste", source.getDocTaste());
			XMLUtils.addContentElement(element, "docType", source.getDocType());
			XMLUtils.addContentElement(element, "fileName", source.getFileName());
			XMLUtils.addContentElement(element, "idDoc", source.getIdDoc());
			XMLUtils.addContentElement(element, "idGrupoJob", source.getIdGrupoJob());
			XMLUtils.addContentElement(element, "jobId", source.getJobId());
			// Enum values are handed over as objects, so their text form is whatever XMLUtils
			// produces. The map converter instead stores their toString() result.
			XMLUtils.addContentElement(element, "jobStatus", source.getJobStatus());
			XMLUtils.addContentElement(element, "msgStatus", source.getMsgStatus());
			XMLUtils.addContentElement(element, "nujpr", source.getNujpr());
			XMLUtils.addContentElement(element, "originalPrinter", source.getOriginalPrinter());
			XMLUtils.addContentElement(element, "printerUri", source.getPrinterUri());
			XMLUtils.addContentElement(element, "retryNumber", source.getRetryNumber());
			XMLUtils.addContentElement(element, "userId", source.getUserId());
			XMLUtils.addContentElement(element, "userName", source.getUserName());

			return element;
		} catch (Exception e) {
			throw new ConversionException(
					new StringBuilder("Não foi possível converter o trabalho de impressão em um elemento devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
