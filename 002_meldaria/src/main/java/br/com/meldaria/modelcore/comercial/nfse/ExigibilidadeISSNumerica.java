/*
 * Maps each ISS exigibility code used internally to the code sent to the city hall. Each value
 * also flags whether it generates the municipality-of-incidence tag, which is true for the payable
 * and suspended cases.
 */
package br.com.meldaria.modelcore.comercial.nfse;

public enum ExigibilidadeISSNumerica {

	EXIGIVEL("E", "1", true),
	NAO_INCIDENCIA("NI", "2", false),
	ISENCAO("3", "3", false),
	IMUNIDADE_EXPORTACAO("4", "5", false),
	EXIG_SUSP_DECISAO_JUDICIAL("5", "6", true),
	EXIG_SUSP_PROCED_ADM("6", "7", true);

	private String codigoSistema;
	private String codigoPrefeitura;
	private boolean geraTagMunicipioIncidencia;

	ExigibilidadeISSNumerica(String codigoSistema, String codigoPrefeitura, boolean geraTagMunicipioIncidencia) {
		this.codigoSistema = codigoSistema;
		this.codigoPrefeitura = codigoPrefeitura;
		this.geraTagMunicipioIncidencia = geraTagMunicipioIncidencia;
	}

	public String getCodigoSistema() {
		return codigoSistema;
	}

	public String getCodigoPrefeitura() {
		return codigoPrefeitura;
	}

	public boolean isGeraTagMunicipioIncidencia() {
		return geraTagMunicipioIncidencia;
	}

	/**
	 * Does a linear search over all values and returns null when nothing matches, including for a
	 * null argument, so callers must check the result. The codes are not always equal, e.g. "4"
	 * maps to "5".
	 */
	public static ExigibilidadeISSNumerica getPeloCodigoSistema(String codigoSistema) {
		for (ExigibilidadeISSNumerica exigibilidade : ExigibilidadeISSNumerica.values()) {
			if (exigibilidade.getCodigoSistema().equals(codigoSistema)) { return exigibilidade; }
		}
		return null;
	}
}
