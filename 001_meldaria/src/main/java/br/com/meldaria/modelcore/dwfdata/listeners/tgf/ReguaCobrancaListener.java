/*
 * Keeps collection rules and their collection events consistent, and asks the scheduler to reload
 * the rule job after every insert, update and delete. During a record copy, beforeInsert clears
 * ULTEXECUCAO on the new rule, and afterInsert duplicates the source rule's EventosCobranca rows
 * onto the new CODREGUA. beforeDelete removes the rule's events before the rule row itself is
 * removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Listener para reguas de cobranca. Evento de manutencao de eventos de cobranca.
 * 
 * 
 */

public class ReguaCobrancaListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Ao copiar uma regua, copia tambem os eventos de cobranca da regua original.
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal codRegua = ((DynamicVO) event.getVo()).asBigDecimal("CODREGUA");
			// The source rule's key is read from a session property set during the copy. If either
			// key is null, no events are copied, but refreshJob still runs.
			BigDecimal codReguaCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODREGUA");
			if (codRegua != null && codReguaCopiado != null) {
				copiarEventosRegua("EventosCobranca", codRegua, codReguaCopiado);
			}
		}
		refreshJob();
	}

	private void copiarEventosRegua(String entityName, BigDecimal codRegua, BigDecimal codReguaCopiado) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The finder returns the source rule's events, for example every event of rule 5 when
		// copying into new rule 9.
		Collection<EntityVO> destino = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper(entityName, "this.CODREGUA = ?", new Object[] { codReguaCopiado }));
		// Each found VO goes through clearReferences, is re-keyed to the new CODREGUA and is
		// created as a new row, so rule 5's events also end up under rule 9 while the originals
		// stay on rule 5.
		for (EntityVO destinoVO : destino) {
			((DynamicVO) destinoVO).clearReferences();

			((DynamicVO) destinoVO).setProperty("CODREGUA", codRegua);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		refreshJob();
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		refreshJob();
	}

	/**
	 * The events are deleted before the rule itself so that no EventosCobranca row is left
	 * referring to the removed CODREGUA.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO reguaVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EventosCobranca", "this.CODREGUA = ?", new Object[] { reguaVO.getProperty("CODREGUA") }));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO reguaVO = (DynamicVO) event.getVo();
		// Ao copiar, garantir que uma nova regua nao possua data da ultima execucao.
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false))
			reguaVO.setProperty("ULTEXECUCAO", null);

	}

	private void refreshJob() throws Exception {
		// Every insert, update and delete path ends here, so the job linked to REGUA_COBRANCA is
		// refreshed after any rule change.
		ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.REGUA_COBRANCA.intValue()));
	}
}
