/*
 * Holds a contact code and e-mail as a plain mutable pair; the no-argument constructor leaves both
 * null, to be filled through the setters.
 */
package br.com.meldaria.modelcore.labs.loginunico;

import java.math.BigDecimal;

public class RetornoNovoContatoDTO {

	private BigDecimal codContato;
	private String	email;

	public RetornoNovoContatoDTO(BigDecimal codContato, String email) {
		this.codContato = codContato;
		this.email		= email;
	}

	public RetornoNovoContatoDTO() {
	}

	public BigDecimal getCodContato() {
		return codContato;
	}

	public void setCodContato(BigDecimal codContato) {
		this.codContato = codContato;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
