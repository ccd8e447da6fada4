package br.com.meldaria.modelcore.model.dto;

/**
 * Search for the content of an object of a package, sent to the portal; base is the client id of
 * this database.
 */
public class BuscaObjDTO {

	private Long idPacote;
	private String base;

	public Long getIdPacote() {
		return idPacote;
	}

	public void setBase(String base) {
		this.base = base;
	}
}
