package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.util.Report;

/**
 * Relat&oacute;rio virtualizado em montagem na thread atual. O servi&ccedil;o que monta o relat&oacute;rio
 * registra a sess&atilde;o, guarda nela o relat&oacute;rio j&aacute; carregado e a limpa no final; quem
 * precisa do relat&oacute;rio na mesma thread (por exemplo, para imprimir) usa esse em vez de carregar
 * outro.
 */
public class VirtualizedReportSession {

	private static final ThreadLocal<VirtualizedReportSession> CURRENT = new ThreadLocal<VirtualizedReportSession>();

	private Report report;

	/**
	 * A sess&atilde;o registrada na thread atual, ou null.
	 */
	public static VirtualizedReportSession getCurrent() {
		return CURRENT.get();
	}

	/**
	 * Torna esta a sess&atilde;o da thread atual, no lugar de outra que houvesse.
	 */
	public void registry() {
		CURRENT.set(this);
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	/**
	 * Solta o relat&oacute;rio e tira a sess&atilde;o da thread, se for a dela.
	 */
	public void clean() {
		report = null;
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}
}
