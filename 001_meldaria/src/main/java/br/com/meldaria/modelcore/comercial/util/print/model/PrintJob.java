/*
 * Holds one print job's identifiers, document bytes, target printer URIs and status, and moves the
 * job through its lifecycle. The changeTo methods set jobStatus together with msgStatus, clearing
 * the message for normal states and filling it for error ones; the sent and requeued transitions
 * also stamp dhUltEnv. Two predicates sort jobs: isValidToEnqueue requires filled, non-local
 * printer URIs, while isValidPendingPrintJob requires both URIs to be empty, so no job passes
 * both. When enqueue validation fails, changeToEnqueueErrorState stores a message listing the
 * failed checks.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;

public class PrintJob {
	
	/**
	 * Print server URI that marks a job as local; isLocalPrintJob tests for it, and
	 * isValidToEnqueue rejects it even when every other field is valid.
	 */
	public static final String LOCAL_SERVER_URI = "LOCAL:0";
	
	private BigDecimal nujpr;
	private String jobId;
	private String idGrupoJob;
	private String description;
	private PrintJobStatus jobStatus;
	private String msgStatus;
	private DocType docType;
	private String idDoc;	
	private DocTaste docTaste;
	private String fileName;
	private BigDecimal userId;
	private Date dhinc;
	private Date dhUltEnv;
	private String printerUri;
	private String originalPrinter;
	/**
	 * Starts at zero, so a new job fails the copies check of both validation methods until a
	 * positive count is set.
	 */
	private BigDecimal copies = BigDecimal.ZERO;
	private String userName;
	private String printServerUri;
	
	/**
	 * Raw content to print; both validation methods require it, but toString leaves it out.
	 */
	private byte[] document;
	
	/**
	 * Starts at 0 and changes only through incrementRetryNumber or setRetryNumber.
	 */
	private int retryNumber;	
	
	/**
	 * Returns null when printerUri is null or empty. Otherwise a new PrintMappingParser turns the
	 * URI into a PrinterLocation on every call, so the result is not cached.
	 */
	public PrinterLocation getPrinterLocation() {
		
		PrinterLocation printerLocation = null;
		
		if(!StringUtils.isEmpty(this.printerUri)) {
			PrintMappingParser parser = new PrintMappingParser();
			printerLocation = parser.parsePrinterLocation(this.printerUri);
		}
		
		return printerLocation;
	}
	
	/**
	 * Normal states clear msgStatus so that an earlier error text does not linger after the job
	 * recovers.
	 */
	public void changeToPendingState() {
		
		this.setJobStatus(PrintJobStatus.PENDENTE);
		this.setMsgStatus(null);
	}

	public void changeToEnqueuedState() {
		
		this.setJobStatus(PrintJobStatus.ENFILEIRADO);
		this.setMsgStatus(null);
	}

	public void changeToSendingState() {
		
		this.setJobStatus(PrintJobStatus.ENVIANDO);
		this.setMsgStatus(null);
	}
	
	/**
	 * Records the send time by setting dhUltEnv to the current time.
	 */
	public void changeToSentState() {
		
		this.setJobStatus(PrintJobStatus.ENVIADO);
		this.setMsgStatus(null);
		this.setDhUltEnv(new Date());
	}
	
	/**
	 * Requeue records the attempt time in dhUltEnv and also stores the status's own error message,
	 * unlike the plain sent state.
	 */
	public void changeToRequeuedState() {
		
		this.setJobStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO);
		this.setMsgStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO.getErrorMessage());
		this.setDhUltEnv(new Date());
	}
	
	/**
	 * The message comes from getInvalidToEnqueueMessage, which lists every failed check at call
	 * time; if all of its checks pass, the message is an empty string.
	 */
	public void changeToEnqueueErrorState() {
		
		this.setJobStatus(PrintJobStatus.ERRO_ENVIO);
		this.setMsgStatus(getInvalidToEnqueueMessage());
	}
	
	public void changeToSendErrorState(String errorMessage) {
		
		this.setJobStatus(PrintJobStatus.ERRO_ENVIO);
		this.setMsgStatus(errorMessage);
	}
	
	public void changeToUnknownState() {
		
		this.setJobStatus(PrintJobStatus.DESCONHECIDO);
		this.setMsgStatus(PrintJobStatus.DESCONHECIDO.getErrorMessage());
	}
	
	public void changeToUnknownState(String message) {
		
		this.setJobStatus(PrintJobStatus.DESCONHECIDO);
		this.setMsgStatus(message);
	}
	
	public void changeToSuccessState() {
		
		this.setJobStatus(PrintJobStatus.SUCESSO);
		this.setMsgStatus(null);
	}
	
	/**
	 * Maps an external status string through PrintJobStatus.fromJobStatus. The supplied message is
	 * stored only when that status carries an error message; otherwise the previous msgStatus is
	 * kept unchanged.
	 */
	public void changeStateFromJobStatus(String jobStatus, String jobStatusMessage) {

		PrintJobStatus printJobStatus = PrintJobStatus.fromJobStatus(jobStatus);
		this.setJobStatus(printJobStatus);
		
		if(printJobStatus.hasErrorMessage()) {
			this.setMsgStatus(jobStatusMessage);
		}
	}
	
	/**
	 * Works like changeStateFromJobStatus but takes the error text from the status itself;
	 * statuses without an error message leave msgStatus as it was.
	 */
	public void changeToState(PrintJobStatus printJobStatus) {

		this.setJobStatus(printJobStatus);
		
		if(printJobStatus.hasErrorMessage()) {
			this.setMsgStatus(printJobStatus.getErrorMessage());
		}
	}	
	
	/**
	 * Checa se o JOB é válido para ser enviado.
	 * 
	 * @return true se o job não tem erro que impeça seu envio, false caso contrário.
	 */
	public boolean isValidToEnqueue() {
		
		boolean validNujpr = this.nujpr != null;
		boolean validIdGrupoJob = !StringUtils.isEmpty(this.idGrupoJob);
		boolean validJobStatus = this.jobStatus != null;
		boolean validDocType = this.docType != null;		
		boolean validDocTaste = this.docTaste != null;
		boolean validFilename = !StringUtils.isEmpty(this.fileName);
		boolean validUserId = this.userId != null;
		boolean validOriginalPrinter = !StringUtils.isEmpty(this.originalPrinter);
		// intValue drops the fraction, so 0.5 copies counts as 0 and fails, while 1.9 counts as 1
		// and passes.
		boolean validCopies = this.copies != null && this.copies.intValue() > 0;
		boolean validUsername = !StringUtils.isEmpty(this.userName);
		boolean validDocument = this.document != null;
		boolean validPrinterUri = !StringUtils.isEmpty(this.printerUri);
		boolean validPrintServerUri = !StringUtils.isEmpty(this.printServerUri);
		
		// A job bound to LOCAL:0 is never valid for enqueue, even when its printer URIs are
		// filled.
		boolean notLocalPrintJob = !LOCAL_SERVER_URI.equals(this.printServerUri);
		
		return validNujpr && validIdGrupoJob && validJobStatus && validDocType && 
			validDocTaste && validFilename && validUserId && validOriginalPrinter && 
			validUsername && validDocument && validCopies && validPrinterUri && 
			validPrintServerUri & notLocalPrintJob;
	}
	
	/**
	 * Checa se a impressão está pendente, ou seja, não possui printUri, mas possui originalPrinter e documento.
	 */
	public boolean isValidPendingPrintJob() {
		
		boolean validNujpr = this.nujpr != null;
		boolean validIdGrupoJob = !StringUtils.isEmpty(this.idGrupoJob);
		boolean validJobStatus = this.jobStatus != null;
		boolean validDocType = this.docType != null;		
		boolean validDocTaste = this.docTaste != null;
		boolean validFilename = !StringUtils.isEmpty(this.fileName);
		boolean validUserId = this.userId != null;
		boolean validOriginalPrinter = !StringUtils.isEmpty(this.originalPrinter);
		boolean validCopies = this.copies != null && this.copies.intValue() > 0;
		boolean validUsername = !StringUtils.isEmpty(this.userName);
		boolean validDocument = this.document != null;
		
		// On the printer side this is the reverse of the enqueue check: both URIs must be empty,
		// while every other field must still be complete.
		boolean invalidPrinterUri = StringUtils.isEmpty(this.printerUri);
		boolean invalidPrintServerUri = StringUtils.isEmpty(this.printServerUri);
		
		return validNujpr && validIdGrupoJob && validJobStatus && validDocType && 
			validDocTaste && validFilename && validUserId && validOriginalPrinter && 
			validUsername && validDocument && validCopies && invalidPrinterUri && 
			invalidPrintServerUri;
	}
	
	/**
	 * True only for the exact LOCAL:0 string; a null printServerUri yields false.
	 */
	public boolean isLocalPrintJob() {
		return LOCAL_SERVER_URI.equals(this.printServerUri);
	}
	
	/**
	 * Appends one sentence per failed check, in a fixed order and with no separator between them,
	 * and returns an empty string when none fail. For example, a job missing only fileName and
	 * document yields the file name sentence followed directly by the content sentence. The local
	 * server check of isValidToEnqueue has no matching sentence here.
	 */
	private String getInvalidToEnqueueMessage() {
		
		StringBuilder builder = new StringBuilder();
		
		if(StringUtils.isEmpty(this.idGrupoJob)) {
			builder.append("O trabalho não pertence a uma transação válida.");
		}
		
		if(this.jobStatus == null) {
			builder.append("O trabalho não possui um status.");
		}
		
		if(this.docType == null) {
			builder.append("O trabalho não tem um tipo de documento definido.");
		}
		
		if(this.docTaste == null) {
			builder.append("O trabalho não tem um tipo de arquivo definido.");
		}
		
		if(StringUtils.isEmpty(this.fileName)) {
			builder.append("O trabalho não tem um nome de arquivo definido.");
		}
		
		// A missing userId and a missing userName share one sentence, so the text does not say
		// which of the two is absent.
		if(this.userId == null || StringUtils.isEmpty(this.userName)) {
			builder.append("O trabalho não tem um usuário definido.");
		}
		
		if(StringUtils.isEmpty(this.originalPrinter)) {
			builder.append("O trabalho não tem um nome impressora original definido.");
		}
		
		if(this.copies == null || this.copies.intValue() <= 0) {
			builder.append("O número de cópias do trabalho é inválido.");
		}
		
		if(this.document == null) {
			builder.append("O trabalho não tem conteúdo a ser impresso.");
		}
		
		if(nujpr == null) {
			builder.append("O trabalho não tem um nome de arquivo definido");
		}
		
		// One sentence covers either printer URI being empty.
		if(StringUtils.isEmpty(this.printerUri) || StringUtils.isEmpty(this.printServerUri)) {
			builder.append("O trabalho não tem uma impressora válida");
		}
		
		return builder.toString();
	}
	
	
	
	public BigDecimal getNujpr() {
		return nujpr;
	}

	public void setNujpr(BigDecimal nujpr) {
		this.nujpr = nujpr;
	}
	
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	public String getJobId() {
		return jobId;
	}

	public String getIdGrupoJob() {
		return idGrupoJob;
	}

	public void setIdGrupoJob(String idGrupoJob) {
		this.idGrupoJob = idGrupoJob;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public PrintJobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(PrintJobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(String msgStatus) {
		this.msgStatus = msgStatus;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType(DocType docType) {
		this.docType = docType;
	}
	
	public String getIdDoc() {
		return idDoc;
	}

	public void setIdDoc(String idDoc) {
		this.idDoc = idDoc;
	}

	public DocTaste getDocTaste() {
		return docTaste;
	}

	public void setDocTaste(DocTaste docTaste) {
		this.docTaste = docTaste;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public Date getDhinc() {
		return dhinc;
	}

	public void setDhinc(Date dhinc) {
		this.dhinc = dhinc;
	}

	public Date getDhUltEnv() {
		return dhUltEnv;
	}

	public void setDhUltEnv(Date dhUltEnv) {
		this.dhUltEnv = dhUltEnv;
	}

	public String getPrinterUri() {
		return printerUri;
	}

	public void setPrinterUri(String printerUri) {
		this.printerUri = printerUri;
	}

	public String getOriginalPrinter() {
		return originalPrinter;
	}
	
	public void setOriginalPrinter(String originalPrinter) {
		this.originalPrinter = originalPrinter;
	}
	
	public BigDecimal getCopies() {
		return copies;
	}

	public void setCopies(BigDecimal copies) {
		this.copies = copies;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPrintServerUri() {
		return printServerUri;
	}

	public void setPrintServerUri(String printServerUri) {
		this.printServerUri = printServerUri;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}
	
	public int getRetryNumber() {
		return retryNumber;
	}

	public void setRetryNumber(int retryNumber) {
		this.retryNumber = retryNumber;
	}
	
	/**
	 * Prefix increment on an int, with no upper bound enforced.
	 */
	public void incrementRetryNumber() {
		++this.retryNumber;
	}

	@Override
	public String toString() {
		// Lists every field except the document bytes, so the output length does not depend on the
		// document size.
		return "PrintJob [nujpr=" + nujpr 
				+ ", jobId=" + jobId 
				+ ", idGrupoJob=" + idGrupoJob 
				+ ", description=" + description 
				+ ", jobStatus=" + jobStatus 
				+ ", msgStatus=" + msgStatus 
				+ ", docType=" + docType 
				+ ", idDoc=" + idDoc 
				+ ", docTaste=" + docTaste 
				+ ", fileName=" + fileName 
				+ ", userId=" + userId 
				+ ", dhinc=" + dhinc 
				+ ", dhUltEnv=" + dhUltEnv 
				+ ", printerUri=" + printerUri 
				+ ", originalPrinter=" + originalPrinter 
				+ ", copies=" + copies 
				+ ", userName=" + userName 
				+ ", printServerUri=" + printServerUri 
				+ ", retryNumber=" + retryNumber + "]";
	}	
}
