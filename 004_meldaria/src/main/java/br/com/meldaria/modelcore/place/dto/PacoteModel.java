package br.com.meldaria.modelcore.place.dto;

/**
 * Serve para possuir valores como email e pacoteId
 */
public class PacoteModel {
	
	/**
	 * Atributo que armazena o ID do pacote
	 **/
	private Long pacoteId;
	
	/**
	 * ATributo que armazena o email 
	 **/
	private String email;	
	
	/**
	 * Construtor da classe que vazio
	 **/
	public PacoteModel() {
	}
	
	
	/**
	 * GetterDo ID do pacote
	 @return ID da pacote
	 **/
	public Long getPacoteId() {
		// Returns null until setPacoteId is called, because the empty constructor leaves both
		// fields unset.
		return pacoteId;
	}
	
	/**
	 * Getter do email
	 @return Email
	 **/
	public String getEmail() {
		// Returns null until setEmail is called; nothing here checks the format of the value.
		return email;
	}
	
	/**
	 * Setter do ID do pacote
	 @param pacoteId - pacoteId a ser setado
	 **/
	public void setPacoteId(final Long pacoteId) {
		this.pacoteId = pacoteId;
	}
	
	/**
	 * Setter doe mail
	 @param email - email a ser setado
	 **/
	public void setEmail(final String email) {
		this.email = email;
	}
	
}
