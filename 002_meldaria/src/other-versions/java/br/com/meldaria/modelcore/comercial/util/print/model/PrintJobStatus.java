/*
 * Lists the print job states this module stores, each with an optional fixed message. Status names
 * of the JobStatus type are translated into these states through a static lookup table filled once
 * at class load.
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

	PrintJobStatus(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public boolean hasErrorMessage() {
		// The message is null for PENDENTE, ENFILEIRADO, ENVIANDO, ENVIADO, IMPRIMINDO and
		// SUCESSO, so those six return false.
		return errorMessage != null;
	}

	public static List<PrintJobStatus> getProcessingStatus() {
		PrintJobStatus[] updatableByJobBeanStatus = { ENVIADO, IMPRIMINDO, REQUISITANDO_ATENCAO, DESCONHECIDO };
		// Returns a new fixed-size list of these four on each call; adding or removing elements
		// throws UnsupportedOperationException.
		return Arrays.asList(updatableByJobBeanStatus);
	}
	
	private static HashMap<JobStatus, PrintJobStatus> equivalenceMap = new HashMap<JobStatus, PrintJobStatus>();
	
	static {
		equivalenceMap.put(JobStatus.CANCELED, CANCELADO);
		equivalenceMap.put(JobStatus.DONE, SUCESSO);
		equivalenceMap.put(JobStatus.ERROR, ERRO_IMPRESSAO);
		equivalenceMap.put(JobStatus.PRINTING, IMPRIMINDO);
		equivalenceMap.put(JobStatus.READY, ENVIADO);
		equivalenceMap.put(JobStatus.REQUIRE_ATTENTION, REQUISITANDO_ATENCAO);
		// Several source states collapse into one: READY, SENDING and WAITING all map to ENVIADO.
		equivalenceMap.put(JobStatus.SENDING, ENVIADO);
		equivalenceMap.put(JobStatus.UNKNOWN, DESCONHECIDO);
		equivalenceMap.put(JobStatus.WAITING, ENVIADO);
	}

	public static PrintJobStatus fromJobStatus(String jobStatus) {
		if (jobStatus == null) {
			return DESCONHECIDO;
		}
		
		try {
			
			// valueOf needs the exact constant name, so "done" throws and falls to DESCONHECIDO,
			// while "DONE" gives SUCESSO.
			JobStatus valueOf = JobStatus.valueOf(jobStatus);
			PrintJobStatus printJobStatus = equivalenceMap.get(valueOf);
			if (printJobStatus != null) {
				return printJobStatus;
			}

			// Reached for a valid JobStatus constant that has no entry in the table.
			return DESCONHECIDO;
		} catch (IllegalArgumentException e) {
			return DESCONHECIDO;
		}
	}

}
