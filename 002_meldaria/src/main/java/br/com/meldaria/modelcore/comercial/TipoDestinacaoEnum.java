/*
 * Gives each destination type a numeric code and a one-letter code, with static lookups from
 * number to letter or constant and from letter to constant.
 */
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public enum TipoDestinacaoEnum {
	FINANCEIRO(0,"F"),
	REBAIXA_PRECO(1,"P"),
	REBAIXA_CUSTO(2,"C");

	private int codigo;
	private String sigla;

	TipoDestinacaoEnum(int codigo,String sigla) {
		this.codigo = codigo;
		this.sigla = sigla;
	}

	public String getSigla(){
		return sigla;
	}

	/**
	 * Wraps the int code in a new BigDecimal on every call.
	 */
	public BigDecimal getCodigo(){
		return new BigDecimal(codigo);
	}
	
	public static String getSigla(BigDecimal value){
		for(TipoDestinacaoEnum object : TipoDestinacaoEnum.values()) {
			// compareTo ignores scale, so 1.00 still matches REBAIXA_PRECO; a null argument throws
			// instead of returning null.
			if(object.getCodigo().compareTo(value) == 0) {
				return object.getSigla();
			}
		}
		return null;
	}
	
	public static TipoDestinacaoEnum getTipo(BigDecimal codigo){
		for(TipoDestinacaoEnum object : TipoDestinacaoEnum.values()) {
			if(object.getCodigo().compareTo(codigo) == 0) {
				return object;
			}
		}
		return null;
	}
	
	public static TipoDestinacaoEnum getTipo(String sigla){
		for(TipoDestinacaoEnum object : TipoDestinacaoEnum.values()) {
			if(object.getSigla().equalsIgnoreCase(sigla)) {
				return object;
			}
		}
		return null;
	}

}
