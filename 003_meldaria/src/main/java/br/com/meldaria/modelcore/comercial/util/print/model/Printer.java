/*
 * Holds one configured printer and its owning PrintServer, and exposes them through the
 * PrinterLocation interface. Host and port come from printServer, so isValid, getHost, getPort and
 * getPrintServerUri all depend on that link being set. The first three guard against a null server
 * by returning false, null or -1. requiresAuthorization is the only member that reaches the
 * database: it opens a session, runs an SQL query keyed by nuPrinter, and closes its resources in
 * finally.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;

public class Printer implements PrinterLocation {
	
	private BigDecimal nuPrinter;
	private PrintServer printServer;
	private String nome;
	private boolean ativo;
	private String status;
	private Date dhStatus;
	private String printerUri;
	private String aliasLocal;
	
	public BigDecimal getNuPrinter() {
		return nuPrinter;
	}
	
	public void setNuPrinter(BigDecimal nuPrinter) {
		this.nuPrinter = nuPrinter;
	}
	
	public PrintServer getPrintServer() {
		return printServer;
	}
	
	public void setPrintServer(PrintServer printServer) {
		this.printServer = printServer;
	}
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public boolean isAtivo() {
		return ativo;
	}
	
	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Date getDhStatus() {
		return dhStatus;
	}
	
	public void setDhStatus(Date dhStatus) {
		this.dhStatus = dhStatus;
	}
	
	@Override
	public String getPrinterUri() {
		return printerUri;
	}

	public void setPrinterUri(String printerUri) {
		this.printerUri = printerUri;
	}

	public String getAliasLocal() {
		return aliasLocal;
	}
	
	public void setAliasLocal(String aliasLocal) {
		this.aliasLocal = aliasLocal;
	}
	
	/**
	 * Valid only when there is a server with a non-empty URL and a port above zero, and the
	 * printer name is non-empty; ativo and status are not consulted.
	 */
	@Override
	public boolean isValid() {
		if (printServer == null) {
			return false;
		}
		boolean validHost = !StringUtils.isEmpty(printServer.getUrl());
		boolean validPrinterName = !StringUtils.isEmpty(nome);
		boolean validPort = printServer.getPorta() > 0;
		
		if (validHost && validPrinterName && validPort) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getHost() {
		if (printServer != null) {
			return printServer.getUrl();
		}
		return null;
	}

	@Override
	public int getPort() {
		if (printServer != null) {
			return printServer.getPorta();
		}
		return -1;
	}

	@Override
	public String getPrinterName() {
		return nome;
	}
	
	/**
	 * Requires printServer to be set, since this method has no null guard. For example, url
	 * "printhost" and port 631 give "printhost:631".
	 */
	@Override
	public String getPrintServerUri() {
		return String.format("%s:%d", printServer.getUrl(), printServer.getPorta());
	}

	/**
	 * Loads queImpressoraRequerAutorizacao.sql relative to this class and binds NUPRINTER to
	 * nuPrinter. It returns true when the first row's TEM_CONT_ACESSO is positive, and false when
	 * the query returns no rows.
	 */
	@Override
	public boolean requiresAuthorization() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			sql.loadSql(getClass(), "queImpressoraRequerAutorizacao.sql");
		    sql.setNamedParameter("NUPRINTER", nuPrinter);
		    ResultSet rset = sql.executeQuery();

		    // next() is evaluated first, so getInt is read only when a row exists.
		    return rset.next() && rset.getInt("TEM_CONT_ACESSO") > 0;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Printer [nuPrinter=").append(nuPrinter).append(", printServer=").append(printServer)
				.append(", nome=").append(nome).append(", ativo=").append(ativo).append(", status=").append(status)
				.append(", dhStatus=").append(dhStatus).append(", printerUri=").append(printerUri)
				.append(", aliasLocal=").append(aliasLocal).append("]").toString();
	}

}
