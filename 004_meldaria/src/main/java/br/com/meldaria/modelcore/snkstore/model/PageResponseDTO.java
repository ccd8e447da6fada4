/*
 * Pairs one page of PacoteDTO contents with a ResponseDTO; both fields stay null until set and are
 * stored as given.
 */
package br.com.meldaria.modelcore.snkstore.model;

import java.util.List;

public class PageResponseDTO {
	
	private List<PacoteDTO> contents;
	private ResponseDTO response;

	public List<PacoteDTO> getContents() {
		return contents;
	}

	public void setContents(List<PacoteDTO> contents) {
		this.contents = contents;
	}

	public ResponseDTO getResponse() {
		return response;
	}

	public void setResponse(ResponseDTO response) {
		this.response = response;
	}
	
}
