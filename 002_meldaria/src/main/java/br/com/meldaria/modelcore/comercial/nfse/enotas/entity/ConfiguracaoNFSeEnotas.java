/*
 * A serializable bean holding an invoice series, two integer sequence counters and three provider
 * access strings (user, password, token). It has only getters and setters, with no validation or
 * defaults.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.entity;

import java.io.Serializable;

public class ConfiguracaoNFSeEnotas implements Serializable {
	
	
	/**
	 * The fixed serialVersionUID keeps serialized instances readable across recompiles as long as
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 4583981785834113954L;
	
	/**
	 * Integer wrappers rather than int, so a counter that was never set reads back as null, not
	 * zero.
	 */
	private Integer sequencialNFe;
	private String serieNFe;
	private Integer sequencialLoteNFe;
	
	/**
	 * None of these fields is transient, so all three access strings travel with the serialized
	 * object.
	 */
	private String usuarioAcessoProvedor;
	private String senhaAcessoProvedor;
	private String tokenAcessoProvedor;
	
	public Integer getSequencialNFe() {
		return sequencialNFe;
	}
	public void setSequencialNFe(Integer sequencialNFe) {
		this.sequencialNFe = sequencialNFe;
	}
	public String getSerieNFe() {
		return serieNFe;
	}
	public void setSerieNFe(String serieNFe) {
		this.serieNFe = serieNFe;
	}
	public Integer getSequencialLoteNFe() {
		 
		return sequencialLoteNFe;
	}
	public void setSequencialLoteNFe(Integer sequencialLoteNFe) {
		this.sequencialLoteNFe = sequencialLoteNFe;
	}
	public String getUsuarioAcessoProvedor() {
		return usuarioAcessoProvedor;
	}
	public void setUsuarioAcessoProvedor(String usuarioAcessoProvedor) {
		this.usuarioAcessoProvedor = usuarioAcessoProvedor;
	}
	public String getSenhaAcessoProvedor() {
		return senhaAcessoProvedor;
	}
	public void setSenhaAcessoProvedor(String senhaAcessoProvedor) {
		this.senhaAcessoProvedor = senhaAcessoProvedor;
	}
	public String getTokenAcessoProvedor() {
		return tokenAcessoProvedor;
	}
	public void setTokenAcessoProvedor(String tokenAcessoProvedor) {
		this.tokenAcessoProvedor = tokenAcessoProvedor;
	}

	
	
}
