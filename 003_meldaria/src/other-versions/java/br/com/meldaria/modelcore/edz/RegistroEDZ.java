/*
 * Abstract base for fixed-position records: its three annotated fields cover positions 1 to 22,
 * which subclasses extend. A static table maps type codes 1 to 4 to entity names, and toString
 * lists every public field through reflection.
 */
package br.com.meldaria.modelcore.edz;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public abstract class RegistroEDZ {
	
	public static final String RECEITA_FEDERAL_CNPJ = "1";
	public static final String SINTEGRA = "2";
	public static final String CCF = "3";
	public static final String RECEITA_FEDERAL_CPF = "4";
	
	/**
	 * Filled once in the static block; getNomeEntidade returns null for any code other than 1 to
	 * 4.
	 */
	private static final Map<String, String> entidades;
	
	static {
		entidades = new HashMap<String, String>();
		entidades.put(RECEITA_FEDERAL_CNPJ, "Registro1EDZ");
		entidades.put(SINTEGRA, "Registro2EDZ");
		entidades.put(CCF, "Registro3EDZ");
		entidades.put(RECEITA_FEDERAL_CPF, "Registro4EDZ");
	}
	
	/**
	 * Has no position range, but as a public field it still shows in toString.
	 */
	public String arquivoOrigem;
	
	@EDZField(start = 1, end = 2)
	public BigDecimal tipo;

	@EDZField(start = 3, end = 8)
	public BigDecimal sequencia;

	@EDZField(start = 9, end = 22, cpfCnpj = true)
	public String cnpjOuCpf;

	public static String getNomeEntidade(String tipo) {
		return entidades.get(tipo);
	}
	
	public abstract String getSituacaoCadastral();

	/**
	 * Exibe a lista atributos aplicando o toString nos seus valores.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// getFields returns public fields, inherited ones included, so a Sintegra object prints
		// these base fields plus its own.
		for (Field field: this.getClass().getFields()) {
			try {
				// A field that throws prints its stack trace and is left out, and the loop goes
				// on.
				buf.append(field.getName() + " = [" + field.get(this) + "]\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return buf.toString();
	}
	
	
}
