/*
 * Rejects form-filter records whose EXPRESSAO has no real content, on both insert and update.
 * validaExpressao lowercases the text and deletes the @form-filter marker, every parenthesis,
 * bracket and brace, and the words null and undefined. It then trims the result and, if nothing
 * remains, throws the registered CORE_E06178 exception.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class FiltroFormularioListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaExpressao(vo.asString("EXPRESSAO"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaExpressao(vo.asString("EXPRESSAO"));
	}

	private void validaExpressao(String expressao) throws Exception {
		// A null EXPRESSAO is accepted without any check.
		if (expressao != null) {
			expressao = expressao.toLowerCase();
			expressao = expressao.replace("@form-filter", "");
			expressao = expressao.replace("(", "");
			expressao = expressao.replace(")", "");
			expressao = expressao.replace("[", "");
			expressao = expressao.replace("]", "");
			expressao = expressao.replace("{", "");
			expressao = expressao.replace("}", "");
			// Removal works on substrings, so "@FORM-FILTER(null)" reduces to an empty string and
			// fails, while "nullx" leaves "x" and passes.
			expressao = expressao.replace("null", "");
			expressao = expressao.replace("undefined", "");
			expressao = expressao.trim();
			if (expressao.length() == 0)
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06178",
						new PersistenceException("Expresso invlida"));
		}
	}
}
