/*
 * Turns one-letter movement codes into labels of the form "code - description" from a fixed map.
 */
package br.com.meldaria.modelcore.comercial.gol;

import java.util.HashMap;
import java.util.Map;

public class TipoMovimentoUtil {

	private static final Map<String, String> tiposMovimentos = new HashMap<String, String>();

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
		// "V" gives "V - Nota de venda"; an unknown code or null gives the text "null" after the
		// separator, since string concatenation renders a null lookup as "null".
		return tipoMovimento + " - " + tiposMovimentos.get(tipoMovimento);
	}
	
}
