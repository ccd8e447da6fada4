/*
 * Maps the system's ISS exigibility codes to the codes sent to the city hall, with a flag telling
 * whether the municipality-of-incidence tag is generated.
 */
package br.com.meldaria.modelcore.comercial.nfse;

public enum ExigibilidadeISSNumerica {
	/**
	 * The two codes do not line up: ISENCAO keeps "3", but IMUNIDADE_EXPORTACAO turns "4" into
	 * "5", so conversions must go through the enum.
	 */
	EXIGIVEL("E", "1", true), NAO_INCIDENCIA("NI", "2", false), ISENCAO("3", "3", false), IMUNIDADE_EXPORTACAO("4",
			"5", false), EXIG_SUSP_DECISAO_JUDICIAL("5", "6", true), EXIG_SUSP_PROCED_ADM("6", "7", true);

	private String codigoSistema;
	private String codigoPrefeitura;
	private boolean geraTagMunicipioIncidencia;

	private ExigibilidadeISSNumerica(String codigoSistema, String codigoPrefeitura, boolean geraTagMunicipioIncidencia) {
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
	 * Linear scan over all constants; an unknown or null code returns null rather than throwing.
	 */
	public static ExigibilidadeISSNumerica getPeloCodigoSistema(String codigoSistema) {
		for (ExigibilidadeISSNumerica exigibilidade : ExigibilidadeISSNumerica.values()) {
			if (exigibilidade.getCodigoSistema().equals(codigoSistema)) {
				return exigibilidade;
			}
		}
		return null;
	}

}
