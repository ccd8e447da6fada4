package br.com.meldaria.modelcore.business.registroapuracao.helper;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Contas sobre os totais do registro de apura&ccedil;&atilde;o (ICMS/IPI).
 */
public class RegistroApuracaoHelper {

	/**
	 * Total do c&oacute;digo de apura&ccedil;&atilde;o nos demonstrativos; zero quando o c&oacute;digo n&atilde;o
	 * tem total.
	 */
	public static BigDecimal buscarTotalDoCodigo(Map<Integer, BigDecimal> totais, int codigo) {
		BigDecimal total = totais == null ? null : totais.get(codigo);
		return total == null ? BigDecimal.ZERO : total;
	}

	/**
	 * Soma um valor a outro dado em texto (como os demonstrativos da TGFAJD devolvem, por exemplo
	 * "12.34"); um texto nulo ou vazio conta como zero.
	 */
	public static BigDecimal somaValores(BigDecimal valor, String outroValor) {
		BigDecimal soma = valor == null ? BigDecimal.ZERO : valor;
		if (outroValor != null && !outroValor.trim().isEmpty()) {
			soma = soma.add(new BigDecimal(outroValor.trim()));
		}
		return soma;
	}
}
