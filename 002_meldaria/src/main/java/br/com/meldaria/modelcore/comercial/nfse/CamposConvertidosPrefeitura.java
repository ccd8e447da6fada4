package br.com.meldaria.modelcore.comercial.nfse;

/**
 * Codes combined by a prefeitura. NR joins N and R.
 */
class CamposConvertidosPrefeitura {

	//NATUREZA DA OPERAÇÃO
	public static final String NATUREZA_OPERACAO = "N";

	//REGIME ESPECIAL DE TRIBUTAÇÃO
	public static final String REGIME_ESPECIAL = "R";

	//NATUREZA DA OPERAÇÃO COM REGIME ESPECIAL
	public static final String NATUREZA_OPERACAO_REGIME_ESPECIAL = "NR";

}
