/*
 * Maps one-letter movement type codes to Portuguese descriptions through a static table filled
 * once when the class loads, and formats a code as "code - description" for display.
 */
package br.com.meldaria.modelcore.comercial.gol;

import java.util.HashMap;
import java.util.Map;

public class TipoMovimentoUtil {

	private static final Map<String, String> tiposMovimentos = new HashMap<>();
	
	static {
		tiposMovimentos.put("P", "Pedido de venda");
		tiposMovimentos.put("O", "Pedido de compra");
		tiposMovimentos.put("V", "Nota de venda");
		tiposMovimentos.put("C", "Nota de compra");
		tiposMovimentos.put("D", "Devolução de venda");
		tiposMovimentos.put("E", "Devolução de compra");
		tiposMovimentos.put("T", "Transferência");
		tiposMovimentos.put("J", "Pedido de requisição");
		tiposMovimentos.put("Q", "Requisição");
		tiposMovimentos.put("L", "Devolução de requisição");
		tiposMovimentos.put("F", "Produção");
		tiposMovimentos.put("I", "Financeiro");
		tiposMovimentos.put("R", "Recebimento");
		tiposMovimentos.put("G", "Pagamento");
		tiposMovimentos.put("B", "Movimento bancário");
	}
	
	public static String getDescricao(String tipoMovimento) {
		// For example, "V" gives "V - Nota de venda". A code missing from the table still yields
		// text, with "null" after the dash, and a null code gives "null - null", because
		// String.valueOf and StringBuilder.append both write null as "null".
		return new StringBuilder(String.valueOf(tipoMovimento)).append(" - ").append(tiposMovimentos.get(tipoMovimento)).toString();
	}

}
