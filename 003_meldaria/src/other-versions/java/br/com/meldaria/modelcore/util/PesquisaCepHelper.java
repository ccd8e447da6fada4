/*
 * Turns a street-type abbreviation into its full Portuguese name, using a fixed table filled once
 * when the class loads. Several abbreviations share one name, such as BEC and BC for Beco, or R
 * and RUA for Rua.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;

public class PesquisaCepHelper {
	/**
	 * Keys are upper-case and have no trailing dot, which is the form descricaoTipoLogradouro
	 * reduces its input to before the lookup.
	 */
	private static Map<String, String> tipoLogradouro = new HashMap<String, String>();

	static {
    	tipoLogradouro.put("AL", "Alameda");
    	tipoLogradouro.put("AV", "Avenida");
    	tipoLogradouro.put("BEC", "Beco");
    	tipoLogradouro.put("BC", "Beco");
    	tipoLogradouro.put("EST", "Estrada");
    	tipoLogradouro.put("FAZ", "Fazenda");
    	tipoLogradouro.put("JD", "Jardim");
    	tipoLogradouro.put("PCA", "Praça");
    	tipoLogradouro.put("PC", "Praça");
    	tipoLogradouro.put("QD", "Quadra");
    	tipoLogradouro.put("ROD", "Rodovia");
    	tipoLogradouro.put("RUA", "Rua");
    	tipoLogradouro.put("R", "Rua");
    	tipoLogradouro.put("SIT", "Sítio");
    	tipoLogradouro.put("TV", "Travessa");
    	tipoLogradouro.put("VIA", "Via");
    	tipoLogradouro.put("V", "Via");
    	tipoLogradouro.put("VIE", "Viela");
    	tipoLogradouro.put("VLA", "Viela");
    	tipoLogradouro.put("A", "Área");
    	tipoLogradouro.put("AER", "Aeroporto");
    	tipoLogradouro.put("CPO", "Campo");
    	tipoLogradouro.put("CH", "Chácara");
    	tipoLogradouro.put("COL", "Colônia");
    	tipoLogradouro.put("CON", "Condomínio");
    	tipoLogradouro.put("CJ", "Conjunto");
    	tipoLogradouro.put("DT", "Distrito");
    	tipoLogradouro.put("ESP", "Esplanada");
    	tipoLogradouro.put("ETC", "Estação");
    	tipoLogradouro.put("FAV", "Favela");
    	tipoLogradouro.put("FRA", "Feira");
    	tipoLogradouro.put("LD", "Ladeira");
    	tipoLogradouro.put("LG", "Lago");
    	tipoLogradouro.put("LGA", "Lagoa");
    	tipoLogradouro.put("LRG", "Largo");
    	tipoLogradouro.put("LOT", "Loteamento");
    	tipoLogradouro.put("MRO", "Morro");
    	tipoLogradouro.put("NUC", "Núcleo");
    	tipoLogradouro.put("PRQ", "Parque");
    	tipoLogradouro.put("PAT", "Pátio");
    	tipoLogradouro.put("REQ", "Recanto");
    	tipoLogradouro.put("RES", "Residencial");
    	tipoLogradouro.put("ST", "Setor");
    	tipoLogradouro.put("TR", "Trecho");
    	tipoLogradouro.put("TRV", "Trevo");
    	tipoLogradouro.put("VLE", "Vale");
    	tipoLogradouro.put("VER", "Vereda");
    	tipoLogradouro.put("VD", "Viaduto");
    	tipoLogradouro.put("VL", "Vila");
	}
	
	/**
	 * Returns null for null input. Before the lookup the input is upper-cased, trimmed and
	 * stripped of one trailing dot, so " av. " gives "Avenida". An unknown abbreviation returns
	 * the string exactly as it was passed in, so "xyz" stays "xyz".
	 */
	public static String descricaoTipoLogradouro(String tipo) {
		if (tipo == null)
			return null;
		
		// Saved before normalising, so the no-match case can return the caller's text unchanged.
		String desc = tipo;	 
		tipo = tipo.toUpperCase().trim(); 
		if (tipo.endsWith(".")) {
			tipo = tipo.substring(0, tipo.length() - 1);
		}
		tipo = tipoLogradouro.get(tipo);
		if (tipo != null) {
			desc = tipo;
		}
		
		return desc;
	}
}
