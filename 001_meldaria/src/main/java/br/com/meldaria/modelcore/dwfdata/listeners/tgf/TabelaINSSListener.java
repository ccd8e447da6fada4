/*
 * Pins rows of this entity to table type "I". Inserts always get TIPTABELA set to "I", and an
 * update that changes TIPTABELA to anything else is refused with a registered error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TabelaINSSListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent pe) throws Exception {
		DynamicVO tabelaInssVO = (DynamicVO) pe.getVo();
		tabelaInssVO.setProperty("TIPTABELA", "I");
	}

	@Override
	public void beforeUpdate(PersistenceEvent pe) throws Exception {
		DynamicVO tabelaInssVO = (DynamicVO) pe.getVo();

		// Updates that leave TIPTABELA untouched pass even if the stored value is not "I", because
		// only a change to it is checked.
		if (pe.getModifingFields().isModifing("TIPTABELA") && !"I".equals(tabelaInssVO.getProperty("TIPTABELA"))) {

			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02975", new IllegalArgumentException("Apenas Alíquotas INSS são permitidos nesta entidade!"));

		}

	}

}
