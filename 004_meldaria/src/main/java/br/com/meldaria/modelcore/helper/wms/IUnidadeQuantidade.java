package br.com.meldaria.modelcore.helper.wms;

import java.math.BigDecimal;

/**
 * Pairs a quantity with a volume code.
 */
public abstract interface IUnidadeQuantidade {
	public abstract String getCodVol();

	public abstract BigDecimal getQtd();

	public abstract void setCodVol(String codVol);

	public abstract void setQtd(BigDecimal qtd);
}
