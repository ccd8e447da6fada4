package br.com.meldaria.modelcore.gateway.sincronizador.dto;

import java.util.List;

/**
 * Lote de carimbos enviado ao sincronizador: número do lote, banco (UUID do registro da base) e
 * carimbos.
 */
public class SincronizadorDto {
	private Integer lote;
	private String banco;
	private List<CarimboDto> carimbos;

	public Integer getLote() {
		return lote;
	}

	public void setLote(Integer lote) {
		this.lote = lote;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}

	public void setCarimbos(List<CarimboDto> carimbos) {
		this.carimbos = carimbos;
	}
}
