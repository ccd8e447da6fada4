/*
 * Lists ISS operation natures, each with a string code read via getValue: "1" to "6", plus "NI"
 * for NAO_INCIDENCIA.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoISS {
	
	TRIBUTADO_MUNICIPIO ("1"),
	TRIBUTADO_FORA_MUNICIPIO ("2"),
	ISENCAO ("3"),
	IMUNE_EXPORTACAO ("4"),
	EXIGIBILIDADE_SUSPENSA_DECISAO_JUDICIAL ("5"),
	EXIGIBILIDADE_SUSPENSA_PROCEDIMENTO_ADMINISTRATIVO ("6"),
	
	NAO_INCIDENCIA ("NI");
	
	
	NaturezaOperacaoISS(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }
}
