/*
 * Lists the states a print job can be in, each with an optional message that is set only for the
 * error, attention and unknown states. A static table translates the JobStatus values reported by
 * the print system into these states. fromJobStatus falls back to DESCONHECIDO when the name is
 * null, not a JobStatus constant, or missing from the table.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.JobStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum PrintJobStatus {

	PENDENTE(null), 
	ENFILEIRADO(null),
	ENVIANDO(null),
	ENVIADO(null), 
	IMPRIMINDO(null), 
	REQUISITANDO_ATENCAO("Impressora parada e requisitando atenção"),
	SUCESSO(null),
	CANCELADO("A impressão foi cancelada"),
	ERRO_ENVIO("Ocorreu um erro ao enviar a impressão"),
	ERRO_IMPRESSAO("Ocorreu um erro durante a impressão"),
	REENFILEIRADO_POR_ERRO("Tentando enviar job"),
	DESCONHECIDO("Não foi possível determinar o status do job");

	private String errorMessage;
	
	/**
	 * Several external states collapse into one: READY, SENDING and WAITING all map to ENVIADO, so
	 * a state cannot be mapped back to a single JobStatus.
	 */
	private static HashMap<JobStatus, PrintJobStatus> equivalenceMap = new HashMap<JobStatus, PrintJobStatus>();
	static {
		equivalenceMap.put(JobStatus.CANCELED, CANCELADO);
		equivalenceMap.put(JobStatus.DONE, SUCESSO);
		equivalenceMap.put(JobStatus.ERROR, ERRO_IMPRESSAO);
		equivalenceMap.put(JobStatus.PRINTING, IMPRIMINDO);
		equivalenceMap.put(JobStatus.READY, ENVIADO);
		equivalenceMap.put(JobStatus.REQUIRE_ATTENTION, REQUISITANDO_ATENCAO);
		equivalenceMap.put(JobStatus.SENDING, ENVIADO);
		equivalenceMap.put(JobStatus.UNKNOWN, DESCONHECIDO);
		equivalenceMap.put(JobStatus.WAITING, ENVIADO);
	}
	
	private PrintJobStatus(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * True for the six constants built with a message. PrintJob uses this to decide whether to
	 * overwrite msgStatus.
	 */
	public boolean hasErrorMessage() {
		if (errorMessage != null) {
			return true;
		}
		return false;
	}
	
	public static List<PrintJobStatus> getProcessingStatus() {
		// Builds a new fixed-size list on each call, so callers may set elements but cannot add or
		// remove them.
		PrintJobStatus[] updatableByJobBeanStatus = { ENVIADO, IMPRIMINDO, REQUISITANDO_ATENCAO, DESCONHECIDO };
		return Arrays.asList(updatableByJobBeanStatus);
	}
	
	public static PrintJobStatus fromJobStatus(String jobStatus) {
		if (jobStatus == null) {
			return DESCONHECIDO;
		}
		try {
			// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
			// so "done" ends as DESCONHECIDO while "DONE" gives SUCESSO.
			JobStatus valueOf = JobStatus.valueOf(jobStatus);
			PrintJobStatus printJobStatus = equivalenceMap.get(valueOf);
			if (printJobStatus != null) {
				return printJobStatus;
			} else {
				return DESCONHECIDO;
			}
		} catch (IllegalArgumentException e) {
			return DESCONHECIDO;
		}
	}
	
}
