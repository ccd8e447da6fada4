/*
 * Links each of four tax-load scopes to a fixed column-name string that getColuna returns.
 */
package br.com.meldaria.modelcore.comercial.nfse;

public enum TipoCargaMediaTributaria {
	NACIONAL("PERCCMTNAC"),
	FEDERAL("PERCCMTFED"),
	ESTADUAL("PERCCMTEST"),
	MUNICIPAL("PERCCMTMUN");
	
	private String coluna;
	
	private TipoCargaMediaTributaria(String coluna) {
		this.coluna = coluna;
	}
	
	public String getColuna() {
		return coluna;
	}
}
