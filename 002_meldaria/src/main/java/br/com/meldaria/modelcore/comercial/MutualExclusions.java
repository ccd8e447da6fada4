package br.com.meldaria.modelcore.comercial;

/**
 * Shared lock keys. Code that must not run concurrently has to use the same constant.
 */
public interface MutualExclusions {

	String MUTUAL_KEY_FATURAMENTO = "mutual.exclusion.faturamento";
	String MUTUAL_KEY_ATUALIZACAO_ICMS = "mutual.exclusion.atualizacao.icms";

}
