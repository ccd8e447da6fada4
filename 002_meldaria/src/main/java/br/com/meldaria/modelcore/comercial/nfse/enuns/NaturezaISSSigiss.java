/*
 * Two-letter lowercase codes for the ISS nature, exposed through getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaISSSigiss {
		TRIBUTADO_PRESTADOR("tp"),
		TRIBUTADO_TOMADOR("tt"),
		ISENTA("is"),
		IMUNE("im"),
		NAO_TRIBUTADA("nt"),
		EXPORTACAO("si");
		
		private String value;

		private NaturezaISSSigiss(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
}
