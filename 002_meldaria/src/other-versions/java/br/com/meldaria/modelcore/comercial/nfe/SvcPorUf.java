/*
 * Maps each state code to one of two integers, 6 or 7, returned by buscaSvcPorUf.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.util.HashMap;
import java.util.Map;

public class SvcPorUf {
	private SvcPorUf() {
	}

	/**
	 * The map is filled once during class initialization and never changed afterwards.
	 */
	private static final Map<String, Integer> SVC_POR_UF = new HashMap<>();

	static {
		SVC_POR_UF.put("AC", 6);
		SVC_POR_UF.put("AL", 6);
		SVC_POR_UF.put("AP", 6); 
		SVC_POR_UF.put("CE", 6); 
		SVC_POR_UF.put("DF", 6);
		SVC_POR_UF.put("ES", 6); 
		SVC_POR_UF.put("MG", 6); 
		SVC_POR_UF.put("PA", 6); 
		SVC_POR_UF.put("PB", 6); 
		SVC_POR_UF.put("PI", 6); 
		SVC_POR_UF.put("RJ", 6);
		SVC_POR_UF.put("RN", 6);
		SVC_POR_UF.put("RO", 6);
		SVC_POR_UF.put("RR", 6);
		SVC_POR_UF.put("RS", 6); 
		SVC_POR_UF.put("SC", 6); 
		SVC_POR_UF.put("SE", 6); 
		SVC_POR_UF.put("SP", 6); 
		SVC_POR_UF.put("TO", 6);
		
		SVC_POR_UF.put("AM", 7); 
		SVC_POR_UF.put("BA", 7); 
		SVC_POR_UF.put("GO", 7);
		SVC_POR_UF.put("MA", 7); 
		SVC_POR_UF.put("MS", 7);
		SVC_POR_UF.put("MT", 7);
		SVC_POR_UF.put("PE", 7);
		SVC_POR_UF.put("PR", 7);
	}

	public static int buscaSvcPorUf(String uf) {
		// An unknown or null state code makes get return null, and unboxing that null to int
		// throws NullPointerException.
		return SVC_POR_UF.get(uf);
	}
}
