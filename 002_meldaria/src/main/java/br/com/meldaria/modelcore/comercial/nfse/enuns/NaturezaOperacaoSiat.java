/*
 * Maps four operation natures to the letter codes "A" to "D", read via getValue; the enum only
 * goes from constant to code.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum NaturezaOperacaoSiat {

	SEM_DEDUCAO ("A"),
	COM_DEDUCAO_OU_MATERIAIS ("B"),
	IMUNE_OU_ISENTA_ISSQN ("C"),
	DEVOLUCAO_OU_SIMPLES_REMESSA ("D");
	
	NaturezaOperacaoSiat(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }
}
