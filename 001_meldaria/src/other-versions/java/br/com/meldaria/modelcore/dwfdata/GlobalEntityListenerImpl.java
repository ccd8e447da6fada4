/*
 * Acts as one global listener that forwards every persistence callback and the before-commit
 * callback to EntityListenerDelegator. After a delete, an entity whose name does not start with
 * "dd." also loses its attachment rows and files and its entry in the user's recent and favorite
 * lists. After an insert, the event goes on to EntityDeepCopyProcessor.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.util.Collection;

/**
 * Listener global que repassa os eventos de persistência ao {@link EntityListenerDelegator}.
 * 
 */
public class GlobalEntityListenerImpl implements PersistenceEventListener, TransactionListener {

	public void afterDelete(PersistenceEvent event) throws Exception {
		// Delegation runs first, so the cleanup below happens only when no registered or
		// programmable listener has thrown.
		EntityListenerDelegator.delegateEvent(event);
		String entityName = event.getTargetDAO().getEntityName();
		// Entities whose names start with "dd." skip all post-delete cleanup.
		if (entityName.startsWith("dd.")) {
            return;
        }

		DynamicVO vo = (DynamicVO) event.getVo();
        EntityPrimaryKey pk = (EntityPrimaryKey) vo.getPrimaryKey();
		removeAttachFromRecord(EntityFacadeFactory.getDWFFacade(), entityName, pk);
		// Removing the recent or favorite entry needs an authenticated user, while attachment
		// cleanup runs either way.
		if (AuthenticationInfo.getCurrentOrNull() != null){
			EntidadesRecentesFavoritasHelper.removeEntidadeRecenteFavorita(entityName, pk, AuthenticationInfo.getCurrent().getUserID());
		}
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
		// The deep copy runs only after every delegated listener has succeeded.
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
	 * The exception is wrapped as CORE_E04222 because transferData declares no checked exception.
	 */
	public void transferData(PersistenceEvent event) {
		try {
			EntityListenerDelegator.delegateEvent(event);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04222", new IllegalStateException(e));
		}
	}

	public void updateRequired(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	private void removeAttachFromRecord(final EntityFacade entityFacade, final String entityName, final EntityPrimaryKey entityPk) throws Exception {

		// The key is built from the entity name and primary key, and it is matched against
		// PKREGISTRO to find the record's attachments.
		final String pkRep = AnexoSistemaHelper.buildChaveArquivo(entityName, entityPk);
		
		final Collection<PersistentLocalEntity> attach = entityFacade.findByDynamicFinder(new FinderWrapper("AnexoSistema", "this.NOMEINSTANCIA = ? AND this.PKREGISTRO = ?",
				new Object[] { entityName, pkRep }));
		for (PersistentLocalEntity ple : attach) {
			DynamicVO vo = (DynamicVO) ple.getValueObject();
			
			try {
				// File deletion errors are ignored and delete's result is not checked, so a
				// missing file never stops the row from being removed.
				File attFile = new File(AnexoSistemaHelper.buildPathRepo(entityName), vo.asString("CHAVEARQUIVO"));
				attFile.delete();
			} catch (Exception ignored) {
			}
			
			ple.remove();
		}
	}

	public void beforeCommit(TransactionContext tCtx) throws Exception {
		// Commit events go through delegateTXEvent, which builds its own type-10 event from the
		// transaction context.
		EntityListenerDelegator.delegateTXEvent(tCtx);
	}
}
