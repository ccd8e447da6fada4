/*
 * Models one print job as a mutable record: identifiers, document metadata and content bytes,
 * target printer and server URIs, a PrintJobStatus with an optional status message, and a retry
 * counter. Each changeTo method sets jobStatus, and most also set msgStatus in the same call,
 * clearing it for normal states and filling it for error states. The two validity checks split
 * jobs by routing. isValidPendingPrintJob requires the printer and server URIs to still be empty.
 * isValidToEnqueue requires both to be filled and the server not to be the local marker.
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
	 * Compared by exact, case-sensitive equality in isLocalPrintJob and isValidToEnqueue.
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
	 * Defaults to zero, so a job fails both validity checks until setCopies supplies a positive
	 * count.
	 */
	private BigDecimal copies = BigDecimal.ZERO;
	private String userName;
	private String printServerUri;
	private byte[] document;
	/**
	 * Starts at 0 and is changed only by setRetryNumber and incrementRetryNumber; no upper bound
	 * is enforced here.
	 */
	private int retryNumber;

	/**
	 * Parses printerUri through PrintMappingParser on every call instead of caching the result.
	 * Returns null when printerUri is null or empty.
	 */
	public PrinterLocation getPrinterLocation() {
		if (!StringUtils.isEmpty(printerUri)) {
			PrintMappingParser parser = new PrintMappingParser();
			PrinterLocation printerLocation = parser.parsePrinterLocation(printerUri);
			return printerLocation;
		}
		return null;
	}
	
	public void changeToPendingState() {
		setJobStatus(PrintJobStatus.PENDENTE);
		setMsgStatus(null);
	}

	public void changeToEnqueuedState() {
		setJobStatus(PrintJobStatus.ENFILEIRADO);
		setMsgStatus(null);
	}
	
	public void changeToSendingState() {
		setJobStatus(PrintJobStatus.ENVIANDO);
		setMsgStatus(null);
	}
	
	/**
	 * Besides clearing the message, stamps dhUltEnv with the current time.
	 */
	public void changeToSentState() {
		setJobStatus(PrintJobStatus.ENVIADO);
		setMsgStatus(null);
		setDhUltEnv(new Date());
	}

	/**
	 * Also stamps dhUltEnv, and copies the constant message of REENFILEIRADO_POR_ERRO into
	 * msgStatus.
	 */
	public void changeToRequeuedState() {
		setJobStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO);
		setMsgStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO.getErrorMessage());
		setDhUltEnv(new Date());
	}

	/**
	 * The message is built from the job's current fields, so call this while the job still holds
	 * the data that failed isValidToEnqueue.
	 */
	public void changeToEnqueueErrorState() {
		setJobStatus(PrintJobStatus.ERRO_ENVIO);
		setMsgStatus(getInvalidToEnqueueMessage());
	}

	public void changeToSendErrorState(String errorMessage) {
		setJobStatus(PrintJobStatus.ERRO_ENVIO);
		setMsgStatus(errorMessage);
	}
	
	public void changeToUnknownState() {
		setJobStatus(PrintJobStatus.DESCONHECIDO);
		setMsgStatus(PrintJobStatus.DESCONHECIDO.getErrorMessage());
	}

	public void changeToUnknownState(String message) {
		setJobStatus(PrintJobStatus.DESCONHECIDO);
		setMsgStatus(message);
	}

	public void changeToSuccessState() {
		setJobStatus(PrintJobStatus.SUCESSO);
		setMsgStatus(null);
	}

	/**
	 * Maps the external name through PrintJobStatus.fromJobStatus. The given message is stored
	 * only when the mapped state carries a message; otherwise msgStatus keeps its previous value.
	 * For example, "ERROR" with "paper jam" sets ERRO_IMPRESSAO and that text, while "DONE" sets
	 * SUCESSO and leaves the old message in place.
	 */
	public void changeStateFromJobStatus(String jobStatus, String jobStatusMessage) {
		PrintJobStatus printJobStatus = PrintJobStatus.fromJobStatus(jobStatus);
		setJobStatus(printJobStatus);
		if (printJobStatus.hasErrorMessage()) {
			setMsgStatus(jobStatusMessage);
		}
	}

	/**
	 * Unlike the specific changeTo methods, a state without a message does not clear msgStatus
	 * here; the previous message stays.
	 */
	public void changeToState(PrintJobStatus printJobStatus) {
		setJobStatus(printJobStatus);
		if (printJobStatus.hasErrorMessage()) {
			setMsgStatus(printJobStatus.getErrorMessage());
		}
	}

	/**
	 * Needs every core field, plus non-empty printerUri and printServerUri, and a server URI
	 * different from LOCAL_SERVER_URI. A complete job with printServerUri "LOCAL:0" therefore
	 * returns false. copies is read through intValue, so 0.5 truncates to 0 and fails.
	 */
	public boolean isValidToEnqueue() {
		
		boolean validNujpr = nujpr != null;
		boolean validIdGrupoJob = !StringUtils.isEmpty(idGrupoJob);
		boolean validJobStatus = jobStatus != null;
		boolean validDocType = docType != null;
		boolean validDocTaste = docTaste != null;
		boolean validFilename = !StringUtils.isEmpty(fileName); 
		boolean validUserId = userId != null;
		boolean validOriginalPrinter = !StringUtils.isEmpty(originalPrinter);
		boolean validCopies = copies != null && copies.intValue() > 0;
		boolean validUsername = !StringUtils.isEmpty(userName);
		boolean validDocument = document != null;
		boolean validPrinterUri = !StringUtils.isEmpty(printerUri);
		boolean validPrintServerUri = !StringUtils.isEmpty(printServerUri);
		boolean notLocalPrintJob = !LOCAL_SERVER_URI.equals(printServerUri);

		if (validNujpr && validIdGrupoJob && validJobStatus && validDocType && validDocTaste && validFilename
				&& validUserId && validOriginalPrinter && validUsername && validDocument
				&& validCopies && validPrinterUri && validPrintServerUri & notLocalPrintJob) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks the same core fields as isValidToEnqueue but requires printerUri and printServerUri
	 * to be empty, meaning the job has not yet been routed to a printer. Neither check looks at
	 * jobId, description or idDoc.
	 */
	public boolean isValidPendingPrintJob() {
		boolean validNujpr = nujpr != null;
		boolean validIdGrupoJob = !StringUtils.isEmpty(idGrupoJob);
		boolean validJobStatus = jobStatus != null;
		boolean validDocType = docType != null;
		boolean validDocTaste = docTaste != null;
		boolean validFilename = !StringUtils.isEmpty(fileName); 
		boolean validUserId = userId != null;
		boolean validOriginalPrinter = !StringUtils.isEmpty(originalPrinter);
		boolean validCopies = copies != null && copies.intValue() > 0;
		boolean validUsername = !StringUtils.isEmpty(userName);
		boolean validDocument = document != null;
		boolean invalidPrinterUri = StringUtils.isEmpty(printerUri);
		boolean invalidPrintServerUri = StringUtils.isEmpty(printServerUri);
		
		if (validNujpr && validIdGrupoJob && validJobStatus && validDocType && validDocTaste && validFilename
				&& validUserId && validOriginalPrinter && validUsername && validDocument
				&& validCopies && invalidPrinterUri && invalidPrintServerUri) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Exact match only, so "local:0" is not treated as local.
	 */
	public boolean isLocalPrintJob() {
		return LOCAL_SERVER_URI.equals(printServerUri);
	}
	
	/**
	 * Appends one sentence for each missing or invalid field, with nothing between them, and
	 * returns an empty string when every check passes.
	 */
	private String getInvalidToEnqueueMessage() {
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isEmpty(idGrupoJob)) builder.append("O trabalho não pertence a uma transação válida.");
		if (jobStatus == null) builder.append("O trabalho não possui um status.");
		if (docType == null) builder.append("O trabalho não tem um tipo de documento definido.");
		if (docTaste == null) builder.append("O trabalho não tem um tipo de arquivo definido.");
		if (StringUtils.isEmpty(fileName)) builder.append("O trabalho não tem um nome de arquivo definido.");
		// userId and userName share one message, which is appended once even when both are
		// missing.
		if (userId == null || StringUtils.isEmpty(userName)) builder.append("O trabalho não tem um usuário definido.");
		if (StringUtils.isEmpty(originalPrinter)) builder.append("O trabalho não tem um nome impressora original definido."); 
		if (copies == null || copies.intValue() <= 0) builder.append("O número de cópias do trabalho é inválido.");
		if (document == null) builder.append("O trabalho não tem conteúdo a ser impresso.");
		if (nujpr == null) builder.append("O trabalho não tem um nome de arquivo definido"); 
		// The two URIs share one message, which is appended once if either is empty.
		if (StringUtils.isEmpty(printerUri) || StringUtils.isEmpty(printServerUri)) builder.append("O trabalho não tem uma impressora válida");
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

	/**
	 * Returns the stored array itself, so changes made by the caller affect the job's content.
	 */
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
	 * Adds one per call; only setRetryNumber sets it back.
	 */
	public void incrementRetryNumber() {
		this.retryNumber++;
	}

	/**
	 * Leaves out the document bytes, so the printed text does not contain the job's content.
	 */
	@Override
	public String toString() {
		return new StringBuilder("PrintJob [nujpr=").append(nujpr).append(", jobId=").append(jobId)
				.append(", idGrupoJob=").append(idGrupoJob).append(", description=").append(description)
				.append(", jobStatus=").append(jobStatus).append(", msgStatus=").append(msgStatus)
				.append(", docType=").append(docType).append(", idDoc=").append(idDoc).append(", docTaste=")
				.append(docTaste).append(", fileName=").append(fileName).append(", userId=").append(userId)
				.append(", dhinc=").append(dhinc).append(", dhUltEnv=").append(dhUltEnv).append(", printerUri=")
				.append(printerUri).append(", originalPrinter=").append(originalPrinter).append(", copies=")
				.append(copies).append(", userName=").append(userName).append(", printServerUri=")
				.append(printServerUri).append(", retryNumber=").append(retryNumber).append("]").toString();
	}

}
