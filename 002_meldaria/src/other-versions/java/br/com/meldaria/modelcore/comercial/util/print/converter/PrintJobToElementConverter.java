/*
 * Serializes a PrintJob into a job JDOM element with one child per job property, handing each
 * getter value to XMLUtils.addContentElement unchanged. It writes no printServerUri, printerName
 * or docTypeDescription, though PrintJobToMapConverter includes all three, so the XML and map
 * forms of a job are not interchangeable. Any exception is registered through SKError and rethrown
 * as a ConversionException.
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
  public Element convert(PrintJob printJob) {
    try {
      Element element = new Element("job");
      
      XMLUtils.addContentElement(element, "copies", printJob.getCopies());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "description", printJob.getDescription());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "dhInc", printJob.getDhinc());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "dhUltenv", printJob.getDhUltEnv());  //$NON-NLS-1$
      // docTaste, docType and jobStatus are passed as objects rather than through toString as in
      // the map converter, so their text form depends on XMLUtils.
      XMLUtils.addContentElement(element, "docTaste", printJob.getDocTaste());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "docType", printJob.getDocType());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "fileName", printJob.getFileName());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "idDoc", printJob.getIdDoc());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "idGrupoJob", printJob.getIdGrupoJob());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "jobId", printJob.getJobId());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "jobStatus", printJob.getJobStatus());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "msgStatus", printJob.getMsgStatus());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "nujpr", printJob.getNujpr());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "originalPrinter", printJob.getOriginalPrinter());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "printerUri", printJob.getPrinterUri());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "retryNumber", printJob.getRetryNumber());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "userId", printJob.getUserId());  //$NON-NLS-1$
      XMLUtils.addContentElement(element, "userName", printJob.getUserName());  //$NON-NLS-1$
      
      // Returned with no parent, so the caller can attach it to any document.
      return element;
    } catch(Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
              "CORE_E00347", new ConversionException("Não foi possível converter o trabalho de impressão em um elemento devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
