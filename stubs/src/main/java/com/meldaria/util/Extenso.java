// Replacement for com.meldaria.util.Extenso: amounts in Brazilian reais written out in Portuguese words.
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Extenso {

	private static final String[] UNIDADES = { "", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove", "dez", "onze",
			"doze", "treze", "quatorze", "quinze", "dezesseis", "dezessete", "dezoito", "dezenove" };

	private static final String[] DEZENAS = { "", "", "vinte", "trinta", "quarenta", "cinquenta", "sessenta", "setenta", "oitenta", "noventa" };

	private static final String[] CENTENAS = { "", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos", "seiscentos", "setecentos",
			"oitocentos", "novecentos" };

	private static final String[][] ESCALAS = { { "", "" }, { "mil", "mil" }, { "milhão", "milhões" }, { "bilhão", "bilhões" },
			{ "trilhão", "trilhões" } };

	private final BigDecimal valor;

	public Extenso(BigDecimal valor) {
		this.valor = valor;
	}

	/** The amount written out (see getExtenso). */
	@Override
	public String toString() {
		return getExtenso(valor);
	}

	/** "mil duzentos e trinta e quatro reais e cinquenta e seis centavos" */
	public static String getExtenso(BigDecimal valor) {
		if (valor == null) {
			return "";
		}
		BigDecimal v = valor.abs().setScale(2, RoundingMode.HALF_UP);
		long reais = v.longValue();
		int centavos = v.remainder(BigDecimal.ONE).movePointRight(2).intValue();
		StringBuilder b = new StringBuilder();
		if (reais > 0) {
			b.append(inteiro(reais));
			long milhoes = reais % 1000000L;
			b.append(reais >= 1000000L && milhoes == 0 ? " de" : "").append(reais == 1 ? " real" : " reais");
		}
		if (centavos > 0) {
			if (b.length() > 0) {
				b.append(" e ");
			}
			b.append(inteiro(centavos)).append(centavos == 1 ? " centavo" : " centavos");
		}
		if (b.length() == 0) {
			b.append("zero real");
		}
		return b.toString();
	}

	private static String inteiro(long n) {
		java.util.List<String> partes = new java.util.ArrayList<String>();
		int escala = 0;
		long resto = n;
		java.util.List<Integer> grupos = new java.util.ArrayList<Integer>();
		while (resto > 0) {
			grupos.add(Integer.valueOf((int) (resto % 1000)));
			resto /= 1000;
		}
		for (escala = grupos.size() - 1; escala >= 0; escala--) {
			int g = grupos.get(escala).intValue();
			if (g == 0) {
				continue;
			}
			String texto = escala == 1 && g == 1 ? "" : centena(g);
			String nome = ESCALAS[escala][g == 1 ? 0 : 1];
			partes.add((texto + (nome.length() > 0 ? (texto.length() > 0 ? " " : "") + nome : "")).trim());
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < partes.size(); i++) {
			if (i > 0) {
				boolean ultimo = i == partes.size() - 1;
				int g = grupos.get(0).intValue();
				b.append(ultimo && g > 0 && (g < 100 || g % 100 == 0) ? " e " : " ");
			}
			b.append(partes.get(i));
		}
		return b.toString();
	}

	private static String centena(int n) {
		if (n == 100) {
			return "cem";
		}
		int c = n / 100;
		int d = n % 100;
		StringBuilder b = new StringBuilder(CENTENAS[c]);
		if (d > 0) {
			if (b.length() > 0) {
				b.append(" e ");
			}
			if (d < 20) {
				b.append(UNIDADES[d]);
			} else {
				b.append(DEZENAS[d / 10]);
				if (d % 10 > 0) {
					b.append(" e ").append(UNIDADES[d % 10]);
				}
			}
		}
		return b.toString();
	}
}
