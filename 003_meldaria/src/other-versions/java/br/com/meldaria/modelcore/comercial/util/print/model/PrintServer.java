/*
 * Describes a print server record and exposes it as a PrintServerLocation, with url as the host,
 * porta as the port, and getPrintServerUri joining them as host:port.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrintServerLocation;

import java.math.BigDecimal;
import java.util.Date;

public class PrintServer implements PrintServerLocation {

	private BigDecimal nusvp;
	private String url;
	private String descricao;
	private boolean ativo;
	private BigDecimal codUsuInc;
	private Date dhAlter;
	/**
	 * A primitive int, so an unset port reads as 0 and makes isValid return false.
	 */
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
		// For example, url "printhost" and porta 631 give "printhost:631", while a null url is
		// formatted as "null:631".
		return String.format("%s:%d", url, porta);
	}

	/**
	 * Only checks that url is non-null and porta is positive. An empty url passes here, whereas
	 * Printer.isValid rejects an empty server URL.
	 */
	@Override
	public boolean isValid() {
		return url != null && porta > 0;
	}

	@Override
	public String getHost() {
		return url;
	}
	
	@Override
	public int getPort() {
		return porta;
	}

	@Override
	public String toString() {
		return new StringBuilder("PrintServer [nusvp=").append(nusvp).append(", url=").append(url)
				.append(", descricao=").append(descricao).append(", ativo=").append(ativo).append(", codUsuInc=")
				.append(codUsuInc).append(", dhAlter=").append(dhAlter).append(", porta=").append(porta).append("]")
				.toString();
	}

}
