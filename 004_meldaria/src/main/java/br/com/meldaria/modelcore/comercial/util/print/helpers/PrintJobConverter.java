/*
 * Builds print jobs from a print request or from a stored database row, and renders them as XML.
 * convertFromPrintInfoAndPrinterLocation creates a new pending job stamped with the current time,
 * a file name derived from the request and the current transaction id taken from the PrintManager
 * singleton. convertFromResultSet rebuilds a stored job column by column and then loads its
 * document bytes through PrintjobFileUtil. The collection overload of convertToElement calls the
 * single-job overload for each job and gathers the results under one jobs element. No state is
 * kept between calls.
 */
package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import org.jdom.Element;

/**
 * Classe PrintJobConverter <br>
 * Converte jobs de impressão entre suas diferentes representações.<br>
 * Essa classe é utilizada tanto para conversão de ResultSets lidos da base de dados em {@link PrintJob}s, quanto de {@link PrintInfo}s para inclusões de documentos na fila de jobs, 
 * quanto de {@link Collection}s com {@link PrintJob}s em um único {@link Element} com elementos {@literal <job>} dentro dele.<br> 
 */
public class PrintJobConverter {

    /**
     * The printer location is optional: when it is null the job is still built, but its printer
     * URI and print server URI are left unset.
     */
    public PrintJob convertFromPrintInfoAndPrinterLocation(PrintInfo info, PrinterLocation printerLocation) {
        PrintJob job = new PrintJob();
        Date now = new Date();
        int copies = info.getCopies();
        String fileName = PrintjobFileUtil.createPrintJobFilename(info);
        // Every job created while the same transaction is current receives the same group id,
        // which ties together the jobs of one operation.
        String idGrupoJob = PrintManager.getInstance().getCurrentTransactionId();
        String description = info.getJobDescription();

        // Falls back to the document type's description only when no job description is given. For
        // example, an empty description with a non-null document type takes that type's
        // description, while an empty description with no document type is kept as it came.
        if (StringUtils.isEmpty(description) && info.getDocType() != null) {
            description = info.getDocType().getDescription();
        }

        job.setUserId(info.getUserId());
        job.setUserName(info.getUserName());
        job.setDhinc(now);
        job.setJobStatus(PrintJobStatus.PENDENTE);
        job.setDocType(info.getDocType());
        job.setIdDoc(info.getIdDoc());
        job.setDocTaste(info.getDocTaste());
        job.setFileName(fileName);
        job.setDocument(info.getDocument());
        job.setIdGrupoJob(idGrupoJob);
        job.setOriginalPrinter(info.getLocalPrinterName());
        // The int copy count is wrapped as a BigDecimal, so 2 copies is stored as BigDecimal 2.
        job.setCopies(new BigDecimal(copies));
        job.setDescription(description);
        // A new job always starts with zero retries and PENDENTE status.
        job.setRetryNumber(0);

        if (printerLocation != null) {
            job.setPrinterUri(printerLocation.getPrinterUri());
            job.setPrintServerUri(printerLocation.getPrintServerUri());
        }

        return job;
    }

    public PrintJob convertFromResultSet(ResultSet rs) throws SQLException, IOException {
        PrintJob job = new PrintJob();

        // The status, document type and MIME type columns are turned into constants by name
        // through valueOf before any field of the job is set.
        PrintJobStatus jobStatus = PrintJobStatus.valueOf(rs.getString("JOBSTATUS"));
        DocType docType = DocType.valueOf(rs.getString("TIPODOC"));
        DocTaste docTaste = DocTaste.valueOf(rs.getString("MIMETYPE"));

        job.setNujpr(rs.getBigDecimal("NUJPR"));
        job.setJobId(rs.getString("JOBID"));
        job.setIdGrupoJob(rs.getString("IDGRUPOJOB"));
        job.setDescription(rs.getString("DESCRIPTION"));
        job.setJobStatus(jobStatus);
        job.setMsgStatus(rs.getString("MSGERRO"));
        job.setDocType(docType);
        job.setIdDoc(rs.getString("IDDOC"));
        job.setDocTaste(docTaste);
        job.setFileName(rs.getString("FILENAME"));
        job.setUserId(rs.getBigDecimal("CODUSU"));
        job.setUserName(rs.getString("NOMEUSU"));
        job.setDhinc(rs.getTimestamp("DHINC"));
        job.setDhUltEnv(rs.getTimestamp("DHULTENV"));
        job.setPrinterUri(rs.getString("PRINTERURI"));
        job.setPrintServerUri(rs.getString("PRINTSERVERURI"));
        job.setOriginalPrinter(rs.getString("ORIGINALPRINTER"));
        job.setCopies(rs.getBigDecimal("COPIES"));
        // JDBC getInt returns 0 when NUMTENTATIVAS is SQL NULL, so a missing retry count reads as
        // zero.
        job.setRetryNumber(rs.getInt("NUMTENTATIVAS"));

        // The file content is loaded last, and the job is passed in only after all column values
        // have been copied onto it.
        byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(job);
        job.setDocument(printJobFileContent);
        return job;
    }

    /**
     * Each job field becomes a child element of job, and any exception from XMLUtils propagates to
     * the caller.
     */
    public Element convertToElement(PrintJob printJob) throws Exception {
        Element element = new Element("job");

        XMLUtils.addContentElement(element, "copies", printJob.getCopies());
        XMLUtils.addContentElement(element, "description", printJob.getDescription());
        XMLUtils.addContentElement(element, "dhInc", printJob.getDhinc());
        XMLUtils.addContentElement(element, "dhUltenv", printJob.getDhUltEnv());
        XMLUtils.addContentElement(element, "docTaste", printJob.getDocTaste());
        XMLUtils.addContentElement(element, "docType", printJob.getDocType());
        XMLUtils.addContentElement(element, "fileName", printJob.getFileName());
        XMLUtils.addContentElement(element, "idDoc", printJob.getIdDoc());
        XMLUtils.addContentElement(element, "idGrupoJob", printJob.getIdGrupoJob());
        XMLUtils.addContentElement(element, "jobId", printJob.getJobId());
        XMLUtils.addContentElement(element, "jobStatus", printJob.getJobStatus());
        XMLUtils.addContentElement(element, "msgStatus", printJob.getMsgStatus());
        XMLUtils.addContentElement(element, "nujpr", printJob.getNujpr());
        XMLUtils.addContentElement(element, "originalPrinter", printJob.getOriginalPrinter());
        XMLUtils.addContentElement(element, "printerUri", printJob.getPrinterUri());
        XMLUtils.addContentElement(element, "retryNumber", printJob.getRetryNumber());
        XMLUtils.addContentElement(element, "userId", printJob.getUserId());
        XMLUtils.addContentElement(element, "userName", printJob.getUserName());

        return element;
    }

    /**
     * An empty collection yields an empty jobs element. Child elements follow the collection's
     * iteration order, and an exception on any single job aborts the whole conversion.
     */
    public Element convertToElement(Collection<PrintJob> jobs) throws Exception {
        Element jobsElement = new Element("jobs");
        Element jobElement = null;
        for (PrintJob printJob : jobs) {
            jobElement = convertToElement(printJob);
            jobsElement.addContent(jobElement);
        }
        return jobsElement;
    }
}
