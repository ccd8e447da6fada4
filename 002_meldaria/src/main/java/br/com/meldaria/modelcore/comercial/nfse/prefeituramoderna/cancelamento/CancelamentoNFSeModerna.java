/*
 * Mutable holder for a cancellation request: the note number as text, an Integer Substituta, the
 * nested reason object and the provider. Every field starts null and nothing is checked, so
 * callers must set what they need before reading.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.cancelamento;

import br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.PrestadorNFSeModerna;

public class CancelamentoNFSeModerna {

	private String Numero;
	/**
	 * Boxed, so it stays null until set, and any code that unboxes it must check for null first.
	 */
	private Integer Substituta;
	private CancelamentoNFSeMod Cancelamento;
	private PrestadorNFSeModerna Prestador;

	public String getNumero() {
		return Numero;
	}

	public Integer getSubstituta() {
		return Substituta;
	}

	public void setSubstituta(Integer substituta) {
		Substituta = substituta;
	}

	public CancelamentoNFSeMod getCancelamento() {
		return Cancelamento;
	}

	public void setCancelamento(CancelamentoNFSeMod cancelamento) {
		Cancelamento = cancelamento;
	}

	public PrestadorNFSeModerna getPrestador() {
		return Prestador;
	}

	public void setPrestador(PrestadorNFSeModerna prestador) {
		Prestador = prestador;
	}

	public void setNumero(String numero) {
		Numero = numero;
	}

}
