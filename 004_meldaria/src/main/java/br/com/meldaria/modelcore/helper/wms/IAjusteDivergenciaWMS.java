/*
 * Declares a mutable holder for three BigDecimal quantities and two Timestamp values (inicExec,
 * fimExec), each with a getter and a setter.
 */
package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;
import java.sql.Timestamp;

public abstract interface IAjusteDivergenciaWMS {
	/**
	 * The quantities are BigDecimal, so compare them with compareTo, because equals also checks
	 * scale and treats 2.0 and 2.00 as unequal.
	 */
	public abstract BigDecimal getQtdProd();

	public abstract void setQtdProd(BigDecimal qtdProd);

	public abstract BigDecimal getQtdProdAjust();

	public abstract void setQtdProdAjust(BigDecimal qtdProdAjust);

	public abstract BigDecimal getQtdProdNaoAjust();

	public abstract void setQtdProdNaoAjust(BigDecimal qtdProdNaoAjust);

	public abstract Timestamp getInicExec();

	public abstract void setInicExec(Timestamp inicExec);

	public abstract Timestamp getFimExec();

	public abstract void setFimExec(Timestamp fimExec);
}
