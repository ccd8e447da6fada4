/*
 * Rejects inserts and updates of a record whose PERCPARTDIFAL lies outside 0 to 100. Both hooks
 * pass the event's value object to one shared check, which throws before the row is persisted.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class PercentuaisPartilhaDifalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO newVO = (DynamicVO) event.getVo();
		validaPercentualDifal(newVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO newVO = (DynamicVO) event.getVo();
		validaPercentualDifal(newVO);
	}
	
	/**
	 * The bounds are inclusive, so 0 and 100 pass while -1 or 100.01 throw. The error is
	 * registered at ERROR level, with its message read from the server-side bundle under the key
	 * validaPercentual.
	 */
	private void validaPercentualDifal(DynamicVO percVO) throws Exception{
		if ((percVO.asDouble("PERCPARTDIFAL") < 0) || (percVO.asDouble("PERCPARTDIFAL") > 100)){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02513", new Exception(I18nServerSideBundle.getString("validaPercentual",PercentuaisPartilhaDifalListener.class)));
		}
	}
}
