/*
 * Forwards persistence callbacks and the before-commit transaction callback to
 * EntityListenerDelegator, and adds platform bookkeeping around some of them. Deletes remove
 * attached files and archives, and also the recent/favorite entry when a user is logged in.
 * Inserts run EntityDeepCopyProcessor. After delegation, inserts, updates and deletes are logged
 * through EntityLogManager and passed to PesquisaInteligenteManager. Both delete callbacks skip
 * entities whose names start with "dd.", and the debug flag only adds console banners.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.filerepo.service.FileEntityService;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class GlobalEntityListenerImpl implements PersistenceEventListener, TransactionListener {

	/**
	 * Read once when the class loads. Only the text "true" (any case) enables the banners, and
	 * later changes to the property are ignored.
	 */
	private static boolean debug = Boolean.valueOf(System.getProperty("core.audit.governanca.debug", "false"));

	public void beforeDelete(PersistenceEvent event) throws Exception {
		if (debug) {
			System.out.println("------------------------------------------------------------");
			System.out.println(" [GOVERNANCA] - BEFORE INSERT");
		}

		EntityDAO dao = event.getTargetDAO();
		String entityName = dao.getEntityName();
		// These entities return before file cleanup and before delegation, so their registered
		// listeners never see the delete.
		if (entityName.startsWith("dd.")) {
			return;
		}

		DynamicVO vo = (DynamicVO) event.getVo();
		// Files are removed before the row is deleted and before delegated listeners run; an
		// exception here aborts the whole callback.
		FileEntityService.of(entityName).deleteAllFiles(vo);

		EntityListenerDelegator.delegateEvent(event);

		if (debug) {
			System.out.println(" ");
		}

	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		if (debug) {
			System.out.println("------------------------------------------------------------");
			System.out.println(" [GOVERNANCA] - BEFORE INSERT");
		}

		EntityListenerDelegator.delegateEvent(event);

		if (debug) {
			System.out.println(" ");
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		if (debug) {
			System.out.println("------------------------------------------------------------");
			System.out.println(" [GOVERNANCA] - AFTER INSERT");
		}

		EntityListenerDelegator.delegateEvent(event);
		// Deep copy runs only after the delegated listeners have handled the insert.
		EntityDeepCopyProcessor.process(event);
		EntityPrimaryKey pk = (EntityPrimaryKey) ((DynamicVO) event.getVo()).getPrimaryKey();
		String typeOperation = "I";

		EntityLogManager.convertPK(event, pk, typeOperation);

		// registerChange logs and swallows its own failures, so search registration cannot break
		// the insert.
		PesquisaInteligenteManager.registerChange(event, "I");
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		EntityDAO dao = event.getTargetDAO();
		String entityName = dao.getEntityName();
		if (entityName.startsWith("dd.")) {
			return;
		}

		DynamicVO vo = (DynamicVO) event.getVo();

		EntityPrimaryKey pk = (EntityPrimaryKey) vo.getPrimaryKey();

		if (debug) {
			System.out.println("------------------------------------------------------------");
			System.out.println(" [GOVERNANCA] - AFTER DELETE");
		}

		EntityListenerDelegator.delegateEvent(event);

		FileEntityService.of(entityName).deleteAllArchives(vo);

		// Removing the recent/favorite entry needs a logged-in user; without one, getCurrentOrNull
		// returns null and the step is skipped instead of failing.
		if (AuthenticationInfo.getCurrentOrNull() != null) {
			EntidadesRecentesFavoritasHelper.removeEntidadeRecenteFavorita(entityName, pk, AuthenticationInfo.getCurrent().getUserID());
		}

		String typeOperation = "D";

		EntityLogManager.convertPK(event, pk, typeOperation);

		PesquisaInteligenteManager.registerChange(event, "D");
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {

		EntityListenerDelegator.delegateEvent(event);

		// Updates go through initAuditTable with an empty extra argument, not through the
		// convertPK call used by inserts and deletes.
		EntityLogManager.initAuditTable(event, "U", "");

		PesquisaInteligenteManager.registerChange(event, "U");
	}

	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	@Override
	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	public void start() {
	}

	@Override
	public void transferData(PersistenceEvent event) {
		try {
			EntityListenerDelegator.delegateEvent(event);
		} catch (Exception e) {
			// transferData declares no checked exceptions, so any failure is wrapped in
			// IllegalStateException, registered as CORE_E04222 and rethrown.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04222", new IllegalStateException(e));
		}
	}

	@Override
	public void updateRequired(PersistenceEvent event) throws Exception {
		EntityListenerDelegator.delegateEvent(event);
	}

	@Override
	public void beforeCommit(TransactionContext context) throws Exception {
		// Audit data is captured before the transaction-level listeners run.
		EntityLogManager.captureDataInsideBCommit(context);

		EntityListenerDelegator.delegateTXEvent(context);
	}
}
