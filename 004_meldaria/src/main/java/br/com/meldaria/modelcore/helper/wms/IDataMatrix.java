/*
 * Declares five String properties with getters and setters, plus toString, so every value stays
 * raw text, validade included, with no parsing at this level.
 */
package br.com.meldaria.modelcore.helper.wms;

public abstract interface IDataMatrix {
	public abstract String getGtin();

	public abstract void setGtin(String gtin);

	public abstract String getRegAnvisa();

	public abstract void setRegAnvisa(String regAnvisa);

	public abstract String getSerial();

	public abstract void setSerial(String serial);

	public abstract String getValidade();

	public abstract void setValidade(String validade);

	public abstract String getLote();

	public abstract void setLote(String lote);

	/**
	 * Redeclaring toString adds no obligation, because every class already inherits one from
	 * Object.
	 */
	public abstract String toString();
}
