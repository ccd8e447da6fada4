/*
 * Rejects inserting a depreciation method whose ANO falls outside 2009 to 2100 inclusive,
 * registering the error with SKError.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class MetodoDepreciacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		int ano = dynamicVO.asInt("ANO");		
		// Bounds are inclusive: 2009 and 2100 pass, while 2008 throws with the year as the message
		// argument.
		validate(ano >= 2009 && ano <= 2100, "erroAnoMetodoDepreciacao", ano);
	}

	private void validate(boolean check, String exceptionKey, Object... objects) throws Exception {
		if (!check) {
			// The message key is resolved against EmpresaContabilidadeListener's bundle, with
			// objects filling its placeholders.
			String msg = I18nServerSideBundle.getString(exceptionKey, EmpresaContabilidadeListener.class, objects);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04386", new Exception(msg));
		}
	}

}
