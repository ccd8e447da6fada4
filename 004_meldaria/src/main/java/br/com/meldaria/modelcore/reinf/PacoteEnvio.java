package br.com.meldaria.modelcore.reinf;

import java.math.BigDecimal;
import java.util.Collection;

public class PacoteEnvio<T> {
	private BigDecimal codEmp;
	private Integer tpAmb;
	private Collection<T> eventos;
	
	private String grupoESocial;
	private String tipoEvento;

	private boolean sent;
	/**
	 * Links packages into a send order; null means there is nothing to wait for.
	 */
	private PacoteEnvio<T> previous;
	
	public PacoteEnvio(BigDecimal codEmp, Integer tpAmb, Collection<T> eventos) {
		super();
		this.codEmp = codEmp;
		this.tpAmb = tpAmb;
		this.eventos = eventos;
	}
	
	/**
	 * Este pacote deve ser enviado depois que o pacote "anterior" tiver sido enviado.
	 * Use em conjunto com os metodo waitPrevious e notifyNext 
	 */
	public void setPrevious(PacoteEnvio<T> previous) {
		this.previous = previous;
	}
	
	/**
	 * Informa quem está esperando pelo envio deste pacote que ele já foi enviado.
	 */
	public void notifyNext() {
		// sent is written under this package's monitor, the one waitPrevious waits on, so a waiter
		// cannot miss it between its check and its wait.
		synchronized (this) {
			sent = true;
			notifyAll();
		}
	}
	
	/**
	 * Espera pelo envio do pacote anterior 
	 */
	public void waitPrevious() throws Exception {
		// Returns at once when there is no previous package. Otherwise it blocks, with no timeout,
		// until previous.notifyNext has been called.
		if (previous != null) {
			synchronized (previous) {
				while (!previous.sent) {
					previous.wait();
				}
			}
		}
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public Integer getTpAmb() { 
		return tpAmb;
	}

	public Collection<T> getEventos() {
		return eventos;
	}

	/**
	 * Counts 0 when eventos is null.
	 */
	public int size() {
		return eventos != null ? eventos.size() : 0;
	}

	public String getGrupoESocial() { 
		return grupoESocial;
	}

	public void setGrupoESocial(String grupoESocial) {
		this.grupoESocial = grupoESocial; 
	}

	public String getTipoEvento() { 
		return tipoEvento;
	}

	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}
}
