/*
 * Maps numeric WMS task-type codes to constants that each carry a three-letter abbreviation, with
 * lookups by int or BigDecimal code.
 */
package br.com.meldaria.modelcore.helper;

import java.math.BigDecimal;

public enum TipoTarefaWMS {
	
	ARMAZENAMENTO(2,"REC"),
	SEPARACAO(3, "SEP"),
	REABASTECIMENTO(4,"REA"),
	TRANSFERENCIA(5,"TRA"),
	/**
	 * Shares its abbreviation with REABASTECIMENTO, so an abbreviation does not identify a single
	 * constant; only the codes are unique.
	 */
	REABASTECIMENTO_CORRETIVO(15,"REA"),
	RETORNO_EXPEDICAO(99, "RCA");
	
	
	private String sigla;
	private int code;
	
	TipoTarefaWMS(int codigo, String sigla) {
		this.code = codigo;
		this.sigla = sigla;
	}	
	
	public String getSigla() {
		return sigla;
	}	
	
	public int getCode() {
		return this.code; 
	}
	
	/**
	 * A null code gives null. intValue truncates BigDecimal codes, so 2.7 matches ARMAZENAMENTO.
	 */
	public static TipoTarefaWMS fromCode(BigDecimal codigo) {
		if( codigo == null )
			return null;
		return fromCode(codigo.intValue());
	}
	/**
	 * An unknown code returns null rather than throwing.
	 */
	public static TipoTarefaWMS fromCode(int codigo) {
		
		TipoTarefaWMS tipoTarefa = null;
		
		for(TipoTarefaWMS t : TipoTarefaWMS.values()) {
			
			if(t.code == codigo) {
				tipoTarefa = t;
				break;
			}
		}
		
		return tipoTarefa;
	 
	}
	
	public boolean equalsCode(BigDecimal codigo) {
		if( codigo == null)
			return false;
		else
			return this.code == codigo.intValue();
	}
}
