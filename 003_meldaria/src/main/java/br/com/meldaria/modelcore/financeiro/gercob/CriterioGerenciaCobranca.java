/*
 * Serializable holder for collection criteria: a partner code, grace days, a daily interest rate,
 * a fine rate, a base date, a flag and an interest type. Each field is set and read only through
 * plain accessors, with no validation and no defaults beyond Java's (null for objects, false, 0).
 */
package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class CriterioGerenciaCobranca implements Serializable {

	/**
	 * Values meant for tipoJuros; setTipoJuros accepts any int, and a new instance already holds
	 * 0, which is JURO_SIMPLES.
	 */
	public static final int JURO_SIMPLES = 0;
	public static final int JURO_COMPOSTO = 1;

	private BigDecimal codParc;
	private BigDecimal diasCarencia;
	private BigDecimal txJurosDia;
	private BigDecimal txMulta;

	private Timestamp dataBase;
	private boolean usaJurosMultaTitulo;
	private int tipoJuros;

	public void setCodParc(BigDecimal m_CodParc) {
		this.codParc = m_CodParc;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setDataBase(Timestamp m_dataBase) {
		this.dataBase = m_dataBase;
	}

	public Timestamp getDataBase() {
		return dataBase;
	}

	public void setDiasCarencia(BigDecimal m_diasCarencia) {
		this.diasCarencia = m_diasCarencia;
	}

	public BigDecimal getDiasCarencia() {
		return diasCarencia;
	}

	public void setTipoJuros(int m_tipoJuros) {
		this.tipoJuros = m_tipoJuros;
	}

	public int getTipoJuros() {
		return tipoJuros;
	}

	public void setTxJurosDia(BigDecimal m_txJurosDia) {
		this.txJurosDia = m_txJurosDia;
	}

	public BigDecimal getTxJurosDia() {
		return txJurosDia;
	}

	public void setTxMulta(BigDecimal m_txMulta) {
		this.txMulta = m_txMulta;
	}

	public BigDecimal getTxMulta() {
		return txMulta;
	}

	public void setUsaJurosMultaTitulo(boolean m_usaJurosMultaTitulo) {
		this.usaJurosMultaTitulo = m_usaJurosMultaTitulo;
	}

	public boolean isUsaJurosMultaTitulo() {
		return usaJurosMultaTitulo;
	}

}
