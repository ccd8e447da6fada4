/*
 * Maps each state code to one of two integers, 7 or 8, returned by buscaSvcPorUf.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.util.HashMap;
import java.util.Map;

public class SvcCTePorUf {
	private SvcCTePorUf() {
	}

	/**
	 * The map is filled once during class initialization and never changed afterwards.
	 */
	private static final Map<String, Integer> SVC_POR_UF = new HashMap<>();

	static {
		SVC_POR_UF.put("AC", 8); 
		SVC_POR_UF.put("AL", 8); 
		SVC_POR_UF.put("AM", 8); 
		SVC_POR_UF.put("BA", 8); 
		SVC_POR_UF.put("CE", 8); 
		SVC_POR_UF.put("DF", 8); 
		SVC_POR_UF.put("ES", 8); 
		SVC_POR_UF.put("GO", 8);
		SVC_POR_UF.put("MA", 8); 
		SVC_POR_UF.put("MG", 8); 
		SVC_POR_UF.put("PA", 8); 
		SVC_POR_UF.put("PB", 8); 
		SVC_POR_UF.put("PI", 8); 
		SVC_POR_UF.put("PR", 8); 
		SVC_POR_UF.put("RJ", 8); 
		SVC_POR_UF.put("RN", 8); 
		SVC_POR_UF.put("RO", 8); 
		SVC_POR_UF.put("RS", 8); 
		SVC_POR_UF.put("SC", 8);
		SVC_POR_UF.put("SE", 8);
		SVC_POR_UF.put("TO", 8);
		SVC_POR_UF.put("AP", 7);
		SVC_POR_UF.put("MT", 7);
		SVC_POR_UF.put("MS", 7);
		SVC_POR_UF.put("PE", 7);
		SVC_POR_UF.put("RR", 7);
		SVC_POR_UF.put("SP", 7);
	}

	public static int buscaSvcPorUf(String uf) {
		// An unknown or null state code makes get return null, and unboxing that null to int
		// throws NullPointerException.
		return SVC_POR_UF.get(uf);
	}
}
