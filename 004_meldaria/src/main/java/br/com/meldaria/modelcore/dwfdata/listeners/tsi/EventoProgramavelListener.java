/*
 * Handles programmable-event records. Each insert, update and delete first calls
 * EntityListenerDelegator.resetListeners with the record's NOMEINSTANCIA. The hooks then work with
 * an ASDXFev obtained for the event type and the JDBC wrapper's script domain, passing NUEVENTO as
 * a string. Last, they log the hook name and NUEVENTO through ACHelper with the [CB-EVP] tag.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.EntityListenerDelegator;
import br.com.meldaria.modelcore.util.ACHelper;

import java.math.BigDecimal;

import org.cranberry.project.ASDXFev;

public class EventoProgramavelListener extends PersistenceEventAdapter {
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		notifyListeners(event);
		// Delete passes true for removeID, while the update path passes false.
		revogateAuthorization(event, true);
		log((DynamicVO) event.getVo(), "beforeDelete");
	}

	private void notifyListeners(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityListenerDelegator.resetListeners(vo.asString("NOMEINSTANCIA"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		notifyListeners(event);
		BigDecimal nuEvento = ((DynamicVO) event.getVo()).asBigDecimal("NUEVENTO");
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		// Insert passes NUEVENTO to is, whereas update and delete pass it to not through
		// revogateAuthorization.
		auth.is(nuEvento.toString());
		log((DynamicVO) event.getVo(), "beforeInsert");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		notifyListeners(event);
		ModifingFields mf = event.getModifingFields();

		// Only changes to CONFIG or TIPO reach revogateAuthorization; any other update just resets
		// the listeners and logs.
		if (mf.isModifingAny("CONFIG,TIPO")) {
			revogateAuthorization(event, false);
		}

		log((DynamicVO) event.getVo(), "beforeUpdate");
	}

	private void revogateAuthorization(PersistenceEvent event, boolean removeID) throws Exception {
		BigDecimal nuEvento = ((DynamicVO) event.getVo()).asBigDecimal("NUEVENTO");
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		auth.not(nuEvento.toString(), removeID);
	}

	private ASDXFev getASDXFev(JdbcWrapper jdbc) {
		return ASDXFev.get(ASDXFev.TYPE.event, jdbc.buildScriptDomain());
	}

	private void log(DynamicVO vo, String metodo) {
		BigDecimal id = vo.asBigDecimal("NUEVENTO");
		ACHelper.log("[CB-EVP]", metodo, id);
	}
}
