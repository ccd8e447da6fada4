package br.com.meldaria.modelcore.comercial.impostos;

/**
 * <p>
 * Tipo usado para definir o tipo de cálculo de DIFAL: 0 - Sem redução na base, 1 - Com redução aplicada na base, 2 - Com redução
 * aplicada na aliquota, 3 - ICMS interestadual calculado sob BC Diferencial, 4 - Com ICMS destino POR DENTRO
 *
 */
abstract class TipoCalculoDifal {
	
	/**
	 * Sem redução na base
	 */
	static final int semReducaoBase = 0;
	
	/**
	 * Com redução aplicada na base
	 */
	static final int reducaoBaseAplicadaBase = 1;
	
	/**
	 * Com redução aplicada na aliquota
	 */
	static final int reducaoBaseAplicadaAliquota = 2;
	
	/**
	 * ICMS interestadual calculado sob BC Diferencial
	 */
	static final int icmsInterestadualCalculadoSobBCDifal = 3;
	
	/**
	 * Com ICMS destino POR DENTRO
	 */
	static final int comICMSDestinoPorDentro = 4;
	
}
