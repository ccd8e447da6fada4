/*
 * Acts as the global persistence listener: every callback first hands the event to the per-entity
 * listeners registered in the delegator, and two callbacks add work of their own. After an insert
 * it runs the deep-copy step. After a delete of an entity whose name does not start with "dd.", it
 * removes the record's attachment records and files. When a user is authenticated, it also removes
 * that user's recent or favourite entries for the record.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.File;
import java.util.Collection;

public class GlobalEntityListenerImpl implements PersistenceEventListener {

	public GlobalEntityListenerImpl() {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
		String entityName = event.getTargetDAO().getEntityName();
		// Entities with the "dd." prefix skip the cleanup, but the external listeners have already
		// been notified above.
		if (entityName.startsWith("dd."))
			return;
		else {
			EntityPrimaryKey pk = (EntityPrimaryKey) ((DynamicVO) event.getVo()).getPrimaryKey();
			removeAttachFromRecord(EntityFacadeFactory.getDWFFacade(), entityName, pk);
			if (AuthenticationInfo.getCurrentOrNull()!=null)
				EntidadesRecentesFavoritasHelper.removeEntidadeRecenteFavorita(entityName, pk, AuthenticationInfo.getCurrent().getUserID());
		}
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
		
		// Deep copy runs after the external listeners, so they see the inserted record before its
		// children are copied.
		EntityDeepCopyProcessor.process(event);
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void start() {
	}

	/**
	 * This callback declares no checked exception, so failures from listeners are wrapped in
	 * IllegalStateException.
	 */
	public void transferData(PersistenceEvent event) {
		try {
			EntityListenerDelegator.delegateEvent(event);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void updateRequired(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}
	
	private void removeAttachFromRecord(EntityFacade entityFacade, String entityName, EntityPrimaryKey entityPk) throws Exception {
		String pkRep = AnexoSistemaHelper.buildChaveArquivo(entityName, entityPk);
		// Attachments are found in AnexoSistema by entity name and by a key string that the helper
		// builds from the primary key.
		Collection<PersistentLocalEntity> attach = entityFacade.findByDynamicFinder(new FinderWrapper("AnexoSistema", "this.NOMEINSTANCIA = ? AND this.PKREGISTRO = ?", new Object[] {entityName, pkRep}));
		for (PersistentLocalEntity ple: attach) {
			DynamicVO vo = (DynamicVO) ple.getValueObject();
			// File deletion errors are swallowed so that the attachment record is still removed,
			// and the result of the delete is not checked.
			try {
				File attFile = new File(AnexoSistemaHelper.buildPathRepo(entityName), vo.asString("CHAVEARQUIVO"));
				attFile.delete();
			} catch (Exception e) {
				//ignore
			}
			ple.remove();
		}
	}
}
