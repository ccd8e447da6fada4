package br.com.meldaria.modelcore.comercial;

/**
 * Two-digit codes. M3 is 00, so the values do not follow declaration order.
 */
public interface UnidadeMedida {

	/**
	 * Quilograma (KG)
	 * */
	public static final String KG = "01";
	/**
	 * Tonelada (TON)
	 * */
	public static final String TON = "02";
	
	/**
	 * Metro cúbico (M3)
	 * */
	public static final String M3  = "00";
	
	/**
	 * Unidade (UNI)
	 * */
	public static final String UNIDADE = "03";
	
	/**
	 * Litro (LT)
	 * */
	public static final String LITROS =  "04"; 
	
	/**
	 * MMBTU (MMBTU)
	 * */
	public static final String MMBTU =  "05"; 
}
