/*
 * Models one stored print job as it moves through PrintJobStatus values, with its document bytes,
 * target printer, server and user data. The changeTo methods are the state transitions: each sets
 * the status and either clears or sets msgStatus, and the sent and requeued transitions also stamp
 * dhUltEnv. isValidToEnqueue and isValidPendingPrintJob apply the same field checks but disagree
 * on the printer fields: a job can be enqueued when it has a printer and a non-local server, and
 * counts as pending when both are empty. getInvalidToEnqueueMessage explains enqueue failures for
 * changeToEnqueueErrorState, and getPrinterLocation parses printerUri on demand.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;

public class PrintJob {

	/**
	 * Server URI that marks a job as local; isLocalPrintJob tests for it and isValidToEnqueue
	 * rejects it.
	 */
	public static final String LOCAL_SERVER_URI = "LOCAL:0";

	private static final Logger logger = Logger.getLogger(PrintJob.class);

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
	 * Starts at zero, so a job fails the copies check in both validations until copies is set to
	 * at least 1.
	 */
	private BigDecimal copies = BigDecimal.ZERO;
	private String userName;
	private String printServerUri;
	private byte[] document;
	/**
	 * Zero until set; incrementRetryNumber adds one per call, with no upper bound here.
	 */
	private int retryNumber;
	
	public PrinterLocation getPrinterLocation() {
		// Builds a fresh PrintMappingParser on every call and returns null when printerUri is
		// empty, so callers must handle null, and the result is not cached.
		if(!StringUtils.isEmpty(printerUri)) {
			PrintMappingParser parser = new PrintMappingParser();
			PrinterLocation printerLocation = parser.parsePrinterLocation(printerUri);
			return printerLocation;
		}
		return null;
	}
	
	public void changeToPendingState() {
		// Clearing msgStatus here, as in the other non-error transitions, drops any message left
		// by an earlier error state.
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
	
	public void changeToSentState() {
		setJobStatus(PrintJobStatus.ENVIADO);
		setMsgStatus(null);
		// Records the send time, which changeToRequeuedState also overwrites on each retry.
		setDhUltEnv(new Date());
	}
	
	public void changeToRequeuedState() {
		setJobStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO);
		// Uses the enum's fixed message rather than one supplied by the caller.
		setMsgStatus(PrintJobStatus.REENFILEIRADO_POR_ERRO.getErrorMessage());
		setDhUltEnv(new Date());
	}

	public void changeToEnqueueErrorState() {
		setJobStatus(PrintJobStatus.ERRO_ENVIO);
		// The message lists every failed field check, built at the moment of the transition.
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

	/**
	 * Overload for when the caller has a specific reason; a null message clears msgStatus.
	 */
	public void changeToUnknownState(String message) {
		setJobStatus(PrintJobStatus.DESCONHECIDO);
		setMsgStatus(message);
	}

	public void changeToSuccessState() {
		// Clears msgStatus, so a job that succeeds after a requeue loses its retry message.
		setJobStatus(PrintJobStatus.SUCESSO);
		setMsgStatus(null);
	}
	
	public void changeStateFromJobStatus(String jobStatus, String jobStatusMessage) {
		// Unrecognised or null status names resolve to DESCONHECIDO, so this never leaves
		// jobStatus null.
		PrintJobStatus printJobStatus = PrintJobStatus.fromJobStatus(jobStatus);
		setJobStatus(printJobStatus);
		// msgStatus is only written for statuses that carry an error message; for example "DONE"
		// maps to SUCESSO, which has none, so the previous msgStatus is kept.
		if(printJobStatus.hasErrorMessage()) {
			setMsgStatus(jobStatusMessage);
		} 
	}
	
	public void changeToState(PrintJobStatus printJobStatus) {
		setJobStatus(printJobStatus);
		// Same rule as changeStateFromJobStatus, but the stored text is the enum's own message:
		// CANCELADO stores its cancel message, while ENVIADO leaves msgStatus untouched.
		if(printJobStatus.hasErrorMessage()) {
			setMsgStatus(printJobStatus.getErrorMessage());
		} 
	}
	
	/**
	 * Checks every field a sender needs, and all fourteen flags below must hold.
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
		// intValue truncates, so a copies value of 0.5 becomes 0 and fails the check.
		boolean validCopies = copies != null && copies.intValue() > 0;
		boolean validUsername = !StringUtils.isEmpty(userName);
		boolean validDocument = document != null;
		boolean validPrinterUri = !StringUtils.isEmpty(printerUri);
		boolean validPrintServerUri = !StringUtils.isEmpty(printServerUri);
		// A job pointed at LOCAL_SERVER_URI is never enqueued, even when every other field is
		// valid.
		boolean notLocalPrintJob = !LOCAL_SERVER_URI.equals(printServerUri);

		return validNujpr 
				&& validIdGrupoJob
				&& validJobStatus 
				&& validDocType
				&& validDocTaste 
				&& validFilename 
				&& validUserId 
				&& validOriginalPrinter 
				&& validUsername
				&& validDocument
				&& validCopies
				&& validPrinterUri
				&& validPrintServerUri & notLocalPrintJob;
	}
	
	/**
	 * Runs the same field checks as isValidToEnqueue and can log each flag, but the printer fields
	 * are reversed.
	 */
	public boolean isValidPendingPrintJob() throws Exception {
		// Read on each call; any exception from the lookup propagates, as the method declares
		// Exception.
		boolean registraLog = MGECoreParameter.getParameterAsBoolean("mge.log.rotina.impressao");
		StringBuffer strLog = new StringBuffer();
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
		// Unlike isValidToEnqueue, a pending job must have no printer URI and no server URI yet; a
		// job that already has either one is not pending.
		boolean invalidPrinterUri = StringUtils.isEmpty(printerUri);
		boolean invalidPrintServerUri = StringUtils.isEmpty(printServerUri);
		

		//Log [LOG_ROTINA_IMPRESSAO]
		if (registraLog) {
			strLog.append("[LOG_ROTINA_IMPRESSAO] - PrintJob\n");
			strLog.append("validNujpr: " + validNujpr + "\n");
			strLog.append("validIdGrupoJob: " + validIdGrupoJob + "\n");
			strLog.append("validJobStatus: " + validJobStatus + "\n");
			strLog.append("validDocType: " + validDocType + "\n");
			strLog.append("validDocTaste: " + validDocTaste + "\n");
			strLog.append("validFilename: " + validFilename + "\n");
			strLog.append("validUserId: " + validUserId + "\n");
			strLog.append("validOriginalPrinter: " + validOriginalPrinter + "\n");
			strLog.append("validCopies: " + validCopies + "\n");
			strLog.append("validUsername: " + validUsername + "\n");
			strLog.append("validDocument: " + validDocument + "\n");
			strLog.append("invalidPrintServerUri: " + invalidPrintServerUri + "\n");
			logger.info(strLog.toString());
		}

		// Short-circuits on the first false term, but all flags were already computed above for
		// the log.
		return validNujpr 
				&& validIdGrupoJob
				&& validJobStatus 
				&& validDocType
				&& validDocTaste 
				&& validFilename 
				&& validUserId 
				&& validOriginalPrinter 
				&& validUsername
				&& validDocument
				&& validCopies
				&& invalidPrinterUri
				&& invalidPrintServerUri; 
				
	}
	
	public boolean isLocalPrintJob() {
		// Exact, case-sensitive match, so a null printServerUri gives false.
		return LOCAL_SERVER_URI.equals(printServerUri);
	}
	
	private String getInvalidToEnqueueMessage() {
		// Each failing check appends its sentence with no separator between them; when every check
		// passes, the result is an empty string.
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isEmpty(idGrupoJob)) {
			builder.append("O trabalho não pertence a uma transação válida.");
		}
		if (jobStatus == null) {
			builder.append("O trabalho não possui um status.");
		}
		if (docType == null) {
			builder.append("O trabalho não tem um tipo de documento definido.");
		}
		if (docTaste == null) {
			builder.append("O trabalho não tem um tipo de arquivo definido.");
		}
		if (StringUtils.isEmpty(fileName)) {
			builder.append("O trabalho não tem um nome de arquivo definido.");
		}
		// One message covers both a missing user id and a missing user name.
		if (userId == null || StringUtils.isEmpty(userName)) {
			builder.append("O trabalho não tem um usuário definido.");
		}
		if (StringUtils.isEmpty(originalPrinter)) {
			builder.append("O trabalho não tem um nome impressora original definido.");
		}
		if (copies == null || copies.intValue() <= 0) {
			builder.append("O número de cópias do trabalho é inválido.");
		}
		if (document == null) {
			builder.append("O trabalho não tem conteúdo a ser impresso.");
		}
		if(nujpr == null) {
			builder.append("O trabalho não tem um nome de arquivo definido");
		}
		// Either URI being empty yields the same single printer message.
		if(StringUtils.isEmpty(printerUri) || StringUtils.isEmpty(printServerUri)) {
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
	
	public void incrementRetryNumber() {
		this.retryNumber++;
	}

	@Override
	public String toString() {
		// Omits the document bytes, which keeps log output free of file content.
		return "PrintJob [nujpr=" + nujpr + ", jobId=" + jobId + ", idGrupoJob=" + idGrupoJob + ", description=" + description
				+ ", jobStatus=" + jobStatus + ", msgStatus=" + msgStatus + ", docType=" + docType + ", idDoc=" + idDoc + ", docTaste=" + docTaste
				+ ", fileName=" + fileName + ", userId=" + userId + ", dhinc=" + dhinc + ", dhUltEnv=" + dhUltEnv
				+ ", printerUri=" + printerUri + ", originalPrinter=" + originalPrinter + ", copies=" + copies + ", userName=" + userName
				+ ", printServerUri=" + printServerUri + ", retryNumber=" + retryNumber + "]";
	}


}
