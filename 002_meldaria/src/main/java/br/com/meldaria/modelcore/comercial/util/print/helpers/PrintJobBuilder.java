package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Classe para auxiliar na construção de objetos do tipo {@link PrintJob}.
 */
public class PrintJobBuilder {
	
	/**
	 * Instancia um novo {@link PrintJob} preenchendo seus atributos de acordo com a instância
	 * do {@link PrintInfo} informada como parâmetro.
	 * 
	 * @param info A instância do {@link PrintInfo} que terá seus valores copiados para a nova instância 
	 * do {@link PrintJob}.
	 * @return A nova instância do {@link PrintJob} contendo valores copiados da instância do 
	 * {@link PrintInfo} que foi passada como parâmetro.
	 */
	public PrintJob buildNewPrintJob(PrintInfo info, PrinterLocation printerLocation) {
		// Builds a new pending job from the print info. The file name and group id are generated
		// on each call, so two calls with the same info give jobs with different files.
		PrintJob job = new PrintJob();
		Date now = new Date();
		int copies = info.getCopies();
		String fileName = PrintjobFileUtil.createPrintJobFilename(info);
		// Jobs built within the same print manager transaction share this group id.
		String idGrupoJob = PrintManager.getInstance().getCurrentTransactionId();
		String description = info.getJobDescription();
		// An empty description falls back to the document type description. With no document type,
		// the description stays as given, empty or null.
		if (StringUtils.isEmpty(description) && info.getDocType() != null) {
			description = info.getDocType().getDescription();
		}
		
		job.setUserId(info.getUserId());
		job.setUserName(info.getUserName());
		job.setDhinc(now);
		job.changeToPendingState();
		job.setDocType(info.getDocType());
		job.setIdDoc(info.getIdDoc());
		job.setDocTaste(info.getDocTaste());
		job.setFileName(fileName);
		job.setDocument(info.getDocument());
		job.setIdGrupoJob(idGrupoJob);
		job.setOriginalPrinter(info.getLocalPrinterName());
		// The int copy count becomes a BigDecimal, e.g. 2 becomes 2.
		job.setCopies(new BigDecimal(copies));
		job.setDescription(description);
		// Every new job starts with zero retries.
		job.setRetryNumber(0);
		// With no location, the printer and print server URIs are left unset.
		if (printerLocation != null) {
			job.setPrinterUri(printerLocation.getPrinterUri());
			job.setPrintServerUri(printerLocation.getPrintServerUri());
		}
		
		return job;
	}
	
	/**
	 * Cria uma cópia de um {@link PrintJob} já existente.
	 * 
	 * @param printJob A instância do {@link PrintJob} a ser clonada.
	 * @return A nova instância copiado a antiga.
	 * @throws IOException Desde que ocorra algum erro ao carregar o arquivo de impressão a partir do disco no processo
	 * de copia do novo {@link PrintJob}.
	 */
	public PrintJob clonePrintJob(PrintJob printJob) throws IOException {
		// The document is read from the source job's file on disk, not from memory, so that file
		// must exist or an IOException is thrown. Creation time, group id and retry count are
		// reset and the other fields are copied.
		PrintJob job = new PrintJob();
		byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(printJob);
		// The clone gets its own generated file name, distinct from the source job's.
		String fileName = PrintjobFileUtil.createPrintJobFilename(printJob);
		String idGrupoJob = PrintManager.getInstance().getCurrentTransactionId();
		
		job.setUserId(printJob.getUserId());
		job.setUserName(printJob.getUserName());
		job.setDhinc(new Date());
		job.changeToPendingState();
		job.setDocType(printJob.getDocType());
		job.setIdDoc(printJob.getIdDoc());
		job.setDocTaste(printJob.getDocTaste());
		job.setFileName(fileName);
		job.setDocument(printJobFileContent);
		job.setIdGrupoJob(idGrupoJob);
		job.setOriginalPrinter(printJob.getOriginalPrinter());
		job.setCopies(printJob.getCopies());
		job.setDescription(printJob.getDescription());
		job.setRetryNumber(0);
		job.setPrinterUri(printJob.getPrinterUri());
		job.setPrintServerUri(printJob.getPrintServerUri());
		
		return job;
	}
}
