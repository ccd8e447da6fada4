/*
 * Decides whether a scheduled job may run. It caches, per job uid, whether the EstatisticasJob
 * record has ATIVO equal to "S". A missing record or any other error allows execution.
 * removeFromCahce drops the entry so the next check reads the record again.
 */
package br.com.meldaria.scheduler;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.SchedulerRuntimeDelegation;

public class DefaultExecutionCukooListener implements SchedulerRuntimeDelegation.ExecutionListener {

    /**
     * A static map shared by every listener instance. Once a uid is cached, its answer is reused
     * without querying.
     */
    private static Map<String,Boolean> cacheState = new HashMap<>();

    @Override
    public boolean canExecute(final JobMetadata jmd) {
        JapeSession.SessionHandle hnd = null;
        try {
            if (!cacheState.containsKey(jmd.getUid())) {
                hnd = JapeSession.open();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                PersistentLocalEntity jobEstEntity = null;
                DynamicVO jobVo = null;
                try {
                    jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob", new Object[] {jmd.getUid()});
                    jobVo = (DynamicVO) jobEstEntity.getValueObject();
                    cacheState.put(jmd.getUid(), "S".equals(jobVo.asString("ATIVO")));
                } catch (ObjectNotFoundException e) {
                    // No statistics record means the job is treated as active.
                    cacheState.put(jmd.getUid(), true);
                }
            }
        } catch (Exception e) {
            // Any other failure also permits execution and caches true.
            cacheState.put(jmd.getUid(), true);
        } finally {
            JapeSession.close(hnd);
        }
        return cacheState.get(jmd.getUid());
    }

    public static void removeFromCahce(String jobId) {
        cacheState.remove(jobId);
    }
}
