/*
 * Reacts to persistence events on scheduled-action records keyed by NUAAG. Before inserts it
 * always validates the trigger expression, before updates only when EXPGATILHO or TIPOGATILHO
 * change, and in both cases it logs through ACHelper. After insert and update it queues a job
 * refresh that runs only once the transaction succeeds. After update it also syncs the cached job
 * statistics' ATIVO flag with the record. After insert the id is passed to ASDXFev.is. Updates
 * touching TIPOACAO, ACAO, CODMODULO or FONTEDADOS call not, and so do deletes. Deletes first
 * queue a job stop, then remove the EstatisticasJob row and its cache entry.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstaticasJobCache;
import br.com.meldaria.modelcore.util.UserJobLogger;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.cranberry.project.ASDXFev;

public class AcaoAgendadaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2101158308620310305L;
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		// refreshJob only registers a commit callback, so a rolled-back insert never reaches the
		// scheduler.
		refreshJob(event);

		// Autoriza automaticamente este novo registro
		final BigDecimal jobUID = ((DynamicVO) event.getVo()).asBigDecimal("NUAAG");
		// The ASDXFev instance is bound to the job type and to the script domain built from this
		// event's own connection.
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		auth.is(jobUID.toString());
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		
		refreshJob(event);

		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity jobEstEntity = null;
		// The statistics cache is keyed by the NUAAG string, and on a miss the EstatisticasJob row
		// is looked up with the same string key.
		DynamicVO jobStatsVo = (DynamicVO) EstaticasJobCache.getJobEstatisticsCache().get(jobUID.toString());
		// Tenta carregar do banco
		if (jobStatsVo == null) {
			try {
				// A failed lookup is only printed, which leaves jobStatsVo null so the activity
				// sync below is skipped.
				jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob", new Object[] { jobUID.toString() });
				jobStatsVo = (DynamicVO) jobEstEntity.getValueObject();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			// getNullAsEmpty turns a null cached ATIVO into "" so compareTo can run.
			// changeJobActive fires only when the flags differ, e.g. cached "S" versus record "N".
			// A null ATIVO on the record makes compareTo throw, and the catch below only prints
			// it.
			if (jobStatsVo != null
					&& StringUtils.getNullAsEmpty(jobStatsVo.asString("ATIVO")).compareTo(scheduledActionVO.asString("ATIVO")) != 0) {
				EstaticasJobCache.changeJobActive(jobUID.toString(), scheduledActionVO.asString("ATIVO"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		final ModifingFields mf = event.getModifingFields();
		// Changing what the job runs or where its data comes from revokes the id, with removeID
		// false.
		if (mf.isModifingAny("TIPOACAO,ACAO,CODMODULO,FONTEDADOS")) {
			revogateAuthorization(event, false);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");

		try {
			// Any failure finding or removing the statistics row is printed and skips the cache
			// removal, while the record delete itself still completes.
			PersistentLocalEntity jobEstEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EstatisticasJob",
					new Object[] { jobUID });
			jobEstEntity.remove();
			EstaticasJobCache.removeStaticsCache(jobUID.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateExpression(event);
		
		log((DynamicVO) event.getVo(), "beforeInsert");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final ModifingFields mf = event.getModifingFields();

		if (mf.isModifingAny("EXPGATILHO,TIPOGATILHO")) {
			validateExpression(event);
		}

		log((DynamicVO) event.getVo(), "beforeUpdate");
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The stop is queued for after commit, so a rolled-back delete leaves the job running; the
		// revoke here passes removeID true.
		stopJob(event);
		revogateAuthorization(event, true);
		
		log((DynamicVO) event.getVo(), "beforeDelete");
	}

	/**
	 * Logs the whole record against the job id, then defers ScheduledActionsUtils.refreshJob until
	 * the transaction succeeds. jobUID is final so the callback can capture it.
	 */
	private void refreshJob(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");
		UserJobLogger.log(" [AcaoAgendadaListener] Refreshing job " + scheduledActionVO.toString(), jobUID);
		
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				ScheduledActionsUtils.refreshJob(jobUID);
			}
		});
	}
	
	private void stopJob(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		final BigDecimal jobUID = scheduledActionVO.asBigDecimal("NUAAG");
		UserJobLogger.log(" [AcaoAgendadaListener] Parando job", jobUID);
		
		// Same deferral as refreshJob, so the stop happens only if the delete commits.
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				ScheduledActionsUtils.stopJob(jobUID);
			}
		});
	}

	private void validateExpression(PersistenceEvent event) throws Exception {
		DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
		String expression = scheduledActionVO.asString("EXPGATILHO");
		String triggerType = scheduledActionVO.asString("TIPOGATILHO");
		// Nothing here catches an exception from validateTriggerExpression, so one would leave
		// beforeInsert or beforeUpdate and abort the write.
		ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
	}

	private void revogateAuthorization(PersistenceEvent event, boolean removeID) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		final BigDecimal nuAAG = vo.asBigDecimal("NUAAG");

		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		// removeID is passed through unchanged: false from afterUpdate, true from beforeDelete.
		auth.not(nuAAG.toString(), removeID);
	}

	private ASDXFev getASDXFev(JdbcWrapper jdbc) {
		return ASDXFev.get(ASDXFev.TYPE.job, jdbc.buildScriptDomain());
	}
	
	private void log(DynamicVO aagVO, String metodo) {
		BigDecimal nuRng = aagVO.asBigDecimal("NUAAG");
		// Entries are tagged [CB-AAG] with the hook name and the NUAAG id.
		ACHelper.log("[CB-AAG]", metodo, nuRng);
	}
}
