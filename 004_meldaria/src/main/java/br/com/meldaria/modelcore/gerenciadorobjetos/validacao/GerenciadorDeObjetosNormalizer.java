package br.com.meldaria.modelcore.gerenciadorobjetos.validacao;

import java.text.Normalizer;

/**
 * Normaliza&ccedil;&atilde;o de textos do gerenciador de objetos (nomes de arquivos de
 * documenta&ccedil;&atilde;o).
 */
public class GerenciadorDeObjetosNormalizer {

	/**
	 * O texto sem acentos: "Documentação_Regra" vira "Documentacao_Regra". Nulo devolve nulo.
	 */
	public static String removeAccents(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
