/*
 * Holds six String values and an int document model code behind plain getters and setters; nothing
 * here parses, validates or derives them.
 */
package br.com.meldaria.modelcore.comercial;

public class ValorLiqItemNotaFiscal {
	/**
	 * Every String field stays null until its setter runs, and each setter stores null or any text
	 * as given.
	 */
	private String vlrLiqItemNFeParceiro;
	private String vlrLiqItemNFCeParceiro;
	private String vlrLiqItemTop;
	private String vlrLiqItemNFeEmpresa;
	private String vlrLiqItemNFCeEmpresa;
	private String vlrLiqItemCab;
	/**
	 * A primitive, so an unset code reads as 0 rather than null.
	 */
	private int codModDoc;

	public String getVlrLiqItemNFeParceiro() {
		return vlrLiqItemNFeParceiro;
	}

	public void setVlrLiqItemNFeParceiro(String vlrLiqItemNFeParceiro) {
		this.vlrLiqItemNFeParceiro = vlrLiqItemNFeParceiro;
	}

	public String getVlrLiqItemNFCeParceiro() {
		return vlrLiqItemNFCeParceiro;
	}

	public void setVlrLiqItemNFCeParceiro(String vlrLiqItemNFCeParceiro) {
		this.vlrLiqItemNFCeParceiro = vlrLiqItemNFCeParceiro;
	}

	public String getVlrLiqItemTop() {
		return vlrLiqItemTop;
	}

	public void setVlrLiqItemTop(String vlrLiqItemTop) {
		this.vlrLiqItemTop = vlrLiqItemTop;
	}

	public String getVlrLiqItemNFeEmpresa() {
		return vlrLiqItemNFeEmpresa;
	}

	public void setVlrLiqItemNFeEmpresa(String vlrLiqItemNFeEmpresa) {
		this.vlrLiqItemNFeEmpresa = vlrLiqItemNFeEmpresa;
	}

	public String getVlrLiqItemNFCeEmpresa() {
		return vlrLiqItemNFCeEmpresa;
	}

	public void setVlrLiqItemNFCeEmpresa(String vlrLiqItemNFCeEmpresa) {
		this.vlrLiqItemNFCeEmpresa = vlrLiqItemNFCeEmpresa;
	}

	public String getVlrLiqItemCab() {
		return vlrLiqItemCab;
	}

	public void setVlrLiqItemCab(String vlrLiqItemCab) {
		this.vlrLiqItemCab = vlrLiqItemCab;
	}

	public int getCodModDoc() {
		return codModDoc;
	}

	public void setCodModDoc(int codModDoc) {
		this.codModDoc = codModDoc;
	}

}
