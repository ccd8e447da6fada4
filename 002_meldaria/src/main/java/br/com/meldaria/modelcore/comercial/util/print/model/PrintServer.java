/*
 * Describes one print server entry: a numeric key, host, description, active flag, creator, change
 * timestamp and port. Host and port are also exposed through the PrintServerLocation interface.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrintServerLocation;

import java.math.BigDecimal;
import java.util.Date;

public class PrintServer implements PrintServerLocation{
	
	private BigDecimal nusvp;
	private String url;
	private String descricao;
	private boolean ativo;
	private BigDecimal codUsuInc;
	private Date dhAlter;
	private int porta;
	
	public BigDecimal getNusvp() {
		return nusvp;
	}
	
	public void setNusvp(BigDecimal nusvp) {
		this.nusvp = nusvp;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public boolean isAtivo() {
		return ativo;
	}
	
	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}
	
	public BigDecimal getCodUsuInc() {
		return codUsuInc;
	}
	
	public void setCodUsuInc(BigDecimal codUsuInc) {
		this.codUsuInc = codUsuInc;
	}
	
	public Date getDhAlter() {
		return dhAlter;
	}
	
	public void setDhAlter(Date dhAlter) {
		this.dhAlter = dhAlter;
	}

	public int getPorta() {
		return porta;
	}

	public void setPorta(int porta) {
		this.porta = porta;
	}

	@Override
	public String getPrintServerUri() {
		// Joins host and port with a colon: url "printhost" and porta 9100 give "printhost:9100",
		// and a null url yields "null:9100".
		return String.format("%s:%d", url, porta);
	}

	@Override
	public boolean isValid() {
		// Needs only a non-null url and a positive port; an empty url still passes, and the active
		// flag is not consulted.
		return url != null && porta > 0;
	}

	@Override
	public String getHost() {
		// Returns url unchanged, so the host is passed on exactly as stored.
		return url;
	}

	@Override
	public int getPort() {
		return porta;
	}

	@Override
	public String toString() {
		return "PrintServer [nusvp=" + nusvp + ", url=" + url + ", descricao=" + descricao + ", ativo=" + ativo + ", codUsuInc=" + codUsuInc
				+ ", dhAlter=" + dhAlter + ", porta=" + porta + "]";
	}

}
