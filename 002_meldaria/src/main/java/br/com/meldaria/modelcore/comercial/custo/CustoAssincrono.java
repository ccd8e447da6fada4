/*
 * Holds one pending asynchronous cost calculation request: note number, company, uuid, type code
 * and a raw parameter string, plus two timestamps fixed at construction. The error flag and log
 * are its only mutable state; they are filled in after the calculation so the caller can decide
 * whether to store the log or remove the request.
 */
package br.com.meldaria.modelcore.comercial.custo;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CustoAssincrono {
	BigDecimal nuNota;
	BigDecimal codEmp;
	String uuid;
	String tipo;
	String params;
	String log;
	Timestamp dhInclusaoCCA;
	Timestamp dtCalculo;
	/**
	 * Starts false and is set only through setError; a request that never fails keeps a null log.
	 */
	boolean error;

	public CustoAssincrono(BigDecimal nuNota, BigDecimal codEmp, String uuid, String tipo, String params, Timestamp dhInclusaoCCA, Timestamp dtCalculo) {
		this.nuNota = nuNota;
		this.codEmp = codEmp;
		this.uuid   = uuid;
		this.tipo   = tipo;
		this.params = params;
		this.dhInclusaoCCA = dhInclusaoCCA;
		this.dtCalculo = dtCalculo;
	}

	public boolean isError() {
		return this.error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTipo() {
		return tipo;
	}
	
	public String getParams() {
		return params;
	}
	
	public String getLog() {
		return log;
	}
	public void setLog(String log) {
		this.log = log;
	}

	public Timestamp getDhInclusaoCCA() {
		return this.dhInclusaoCCA;
	}
	
	public Timestamp getDtCalculo() {
		return this.dtCalculo;
	}
	
}
