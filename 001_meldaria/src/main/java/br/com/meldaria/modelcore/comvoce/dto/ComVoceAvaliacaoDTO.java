package br.com.meldaria.modelcore.comvoce.dto;

/**
 * Avaliações recebidas por um funcionário: média e total.
 */
public class ComVoceAvaliacaoDTO {
	private float media;
	private int total;

	public void setMedia(float media) {
		this.media = media;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
