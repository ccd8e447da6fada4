package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteHelper;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Auxiliar para registro de transação do tipo inserir/atualizar/deletar,
 * obtendo os dados contidos no {@link PersistenceEvent} informado.
 *
 */
public class PesquisaInteligenteManager {

	private static final Logger LOGGER = Logger.getLogger(PesquisaInteligenteManager.class);
	
	/**
	 * Método que efetua o registro da mudança no banco de dados. Está preparado para não
	 * causar interrupção de outros listeners se uma exceção for lançada durante o processo.
	 * Neste caso, será registrado no log uma linha com a mensagem de erro.
	 * 
	 * @param event Evento de persistência.
	 * @param typeMethod Tipo de operação (insert, update ou delete)
	 */
	public static void registerChange(PersistenceEvent event, String typeMethod) {
		try {
			// When the feature is inactive, nothing is registered and no exception can come from
			// the helper.
			if (!PesquisaInteligenteHelper.isAtivo()) {
				return;
			}
			new PesquisaInteligenteHelper().registerChange(event, typeMethod);
		} catch (Exception e) {
			String erro = ExceptionNavigator.getLastNotEmptyMessage(e);
			// A null message becomes empty so the log text stays readable.
			erro = StringUtils.getNullAsEmpty(erro);
			LOGGER.error("Erro interno ao registrar mudanças. " + erro, e);
		}
	}
	
	/**
	 * Obtém o valor da chave primária concatenada (separada por ':-:')
	 * 
	 * @param pkValues Array com os valores da chave primária
	 * @return String contendo a concatenação. 
	 */
	public static String getPKField(Object[] pkValues) {
		// Example: {10, "A"} gives "10:-:A". An empty array gives "". A null element throws
		// NullPointerException.
		StringBuilder pkAsString = new StringBuilder();
		for (Object pk : pkValues) {
			if (pkAsString.length() > 0) {
				pkAsString.append(":-:");
			}
			pkAsString.append(pk.toString());
		}
		return pkAsString.toString();
	}
	
}
