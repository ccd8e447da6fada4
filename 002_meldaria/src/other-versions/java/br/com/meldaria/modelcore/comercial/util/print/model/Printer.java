/*
 * Holds a printer record tied to a print server and exposes it as a PrinterLocation: host and port
 * come from the attached PrintServer, and the printer name comes from nome. requiresAuthorization
 * runs a query against the database on every call, so its answer is not cached on the object.
 * isValid and getHost or getPort guard against a missing server, while getPrintServerUri reads the
 * server directly.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;

public class Printer implements PrinterLocation{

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
	 * Checks the server first so its URL and port are not read when absent; for example, URL and
	 * name set but port 0 gives false.
	 */
	@Override
	public boolean isValid() {
		if (printServer == null) {
			return false;
		}

		boolean validHost = !StringUtils.isEmpty(printServer.getUrl());
		boolean validPrinterName = !StringUtils.isEmpty(nome);
		boolean validPort = printServer.getPorta() > 0;

		return validHost && validPrinterName && validPort;
	}

	@Override
	public String getHost() {
		if (printServer != null) {
			return printServer.getUrl();
		}
		
		return null;
	}

	/**
	 * Returns -1 when no server is attached, a value isValid would also reject as a non-positive
	 * port.
	 */
	@Override
	public int getPort() {
		if (printServer != null) {
			return printServer.getPorta();
		}
		
		return -1;
	}

	@Override
	public String getPrinterName() {
		return this.nome;
	}

	/**
	 * Joins the server URL and port with a colon, so URL h and port 631 give h:631.
	 */
	@Override
	public String getPrintServerUri() {
		return String.format("%s:%d", printServer.getUrl(), printServer.getPorta());
	}

	@Override
	public boolean requiresAuthorization() {
		 
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc  = null;
		
		// Opens a Jape session before taking the JDBC wrapper; finally closes them in reverse
		// order, connection first, then session.
		try {
			hnd  = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql sql = new NativeSql(jdbc);
			// The query text is loaded from a SQL resource found relative to this class and
			// filtered by this printer's nuPrinter.
			sql.loadSql(this.getClass(), "queImpressoraRequerAutorizacao.sql");
			sql.setNamedParameter("NUPRINTER", nuPrinter);
			
			ResultSet rset = sql.executeQuery();
			
			// Only the first row is read, and an empty result means no authorization is required.
			return (rset.next() && rset.getInt("TEM_CONT_ACESSO") > 0);
		} catch (Exception e) {
			// Any failure, including a failed query, is wrapped in an IllegalStateException
			// registered under CORE_E02029 and rethrown.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02029", new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@Override
	public String toString() {
		return "Printer [nuPrinter=" + nuPrinter + ", printServer=" + printServer + ", nome=" + nome + ", ativo="
				+ ativo + ", status=" + status + ", dhStatus=" + dhStatus + ", printerUri=" + printerUri
				+ ", aliasLocal=" + aliasLocal + "]";
	}

}
