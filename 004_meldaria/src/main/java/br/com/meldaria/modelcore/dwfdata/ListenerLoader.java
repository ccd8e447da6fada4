/*
 * Single-method contract for loading listeners through a supplied JdbcWrapper.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.dao.JdbcWrapper;

public interface ListenerLoader {
	public void loadListeners(JdbcWrapper jdbc) throws Exception;
}
