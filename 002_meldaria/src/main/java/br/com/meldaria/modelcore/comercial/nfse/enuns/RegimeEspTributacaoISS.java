/*
 * Lists special ISS taxation regimes with string codes "1" to "6", plus "C" for ISENTA_DE_ISS,
 * read via getValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum RegimeEspTributacaoISS {
	
	MICRO_EMPRESA_MUNICIPAL ("1"),
	ESTIMATIVA ("2"),
	SOCIEDADE_DE_PROFISSIONAIS ("3"),
	COOPERATIVA ("4"),
	MEI_SIMPLES_NACIONAL ("5"),
	ME_EPP_SIMPLES_NACIONAL ("6"),
	ISENTA_DE_ISS ("C");
	
	
	RegimeEspTributacaoISS(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }
}
