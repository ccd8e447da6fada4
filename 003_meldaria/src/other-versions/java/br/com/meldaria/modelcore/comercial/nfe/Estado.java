/*
 * Maps two-letter state abbreviations to two-digit code strings and back, and throws
 * IllegalStateException for any value not in the table. Instances only pair an abbreviation with a
 * description.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Estado {

	public String sigla;
	public String descricao;

	/**
	 * Twenty-seven abbreviations, each with a distinct code, so the reverse map built below ends
	 * up the same size.
	 */
	private static Map<String, String> codigoEstadoPorSigla = new HashMap<String, String>();

	static {
		codigoEstadoPorSigla.put("RO", "11");
		codigoEstadoPorSigla.put("AC", "12");
		codigoEstadoPorSigla.put("AM", "13");
		codigoEstadoPorSigla.put("RR", "14");
		codigoEstadoPorSigla.put("PA", "15");
		codigoEstadoPorSigla.put("AP", "16");
		codigoEstadoPorSigla.put("TO", "17");
		codigoEstadoPorSigla.put("MA", "21");
		codigoEstadoPorSigla.put("PI", "22");
		codigoEstadoPorSigla.put("CE", "23");
		codigoEstadoPorSigla.put("RN", "24");
		codigoEstadoPorSigla.put("PB", "25");
		codigoEstadoPorSigla.put("PE", "26");
		codigoEstadoPorSigla.put("AL", "27");
		codigoEstadoPorSigla.put("SE", "28");
		codigoEstadoPorSigla.put("BA", "29");
		codigoEstadoPorSigla.put("MG", "31");
		codigoEstadoPorSigla.put("ES", "32");
		codigoEstadoPorSigla.put("RJ", "33");
		codigoEstadoPorSigla.put("SP", "35");
		codigoEstadoPorSigla.put("PR", "41");
		codigoEstadoPorSigla.put("SC", "42");
		codigoEstadoPorSigla.put("RS", "43");
		codigoEstadoPorSigla.put("MS", "50");
		codigoEstadoPorSigla.put("MT", "51");
		codigoEstadoPorSigla.put("GO", "52");
		codigoEstadoPorSigla.put("DF", "53");
	}

	private static Map<String, String> siglaEstadoPorCodigo = new HashMap<String, String>();

	static {
		// Static initializers run in textual order, so the forward map is already filled here;
		// each code becomes a key pointing back to its abbreviation.
		Iterator<Map.Entry<String, String>> iterator = codigoEstadoPorSigla.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, String> item = iterator.next();
			siglaEstadoPorCodigo.put(item.getValue(), item.getKey());
		}

	}
	
	public Estado(String sigla, String descricao) {
		this.sigla = sigla;
		this.descricao = descricao;
	}

	/**
	 * A null or unknown abbreviation, including lowercase such as "sp", finds no entry and throws
	 * instead of returning null.
	 */
	public static String getCodigoEstado(String uf) {
		String codigo = codigoEstadoPorSigla.get(uf);
		if (codigo == null) {
			throw new IllegalStateException("Código da UF: " + uf + " não foi encontrado na lista.");
		}
		
		return codigo;
	}
	
	/**
	 * The int is turned into its decimal text before lookup: 35 becomes "35" and yields "SP",
	 * while 5 becomes "5", which matches no code and throws.
	 */
	public static String getSiglaEstado(int cod){
		String uf = siglaEstadoPorCodigo.get(Integer.toString(cod));
		if (uf == null) {
			throw new IllegalStateException("Código da UF: " + cod + " não foi encontrado na lista.");
		}
		
		return uf;
	}

}
