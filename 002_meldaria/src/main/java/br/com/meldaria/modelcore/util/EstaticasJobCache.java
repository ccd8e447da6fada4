/*
 * Keeps job-statistics value objects in a process-wide synchronized map keyed by their ID field,
 * and toggles their ATIVO flag. changeJobActive takes the cached VO, or loads it from the
 * EstatisticasJob entity when it is not cached. It then changes ATIVO on that VO in place and
 * stores the VO back in the cache.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EstaticasJobCache {
	/**
	 * The getter returns this map itself, so callers share it with the other methods.
	 */
	private static Map<String, DynamicVO> jobEstatisticsCache = Collections.synchronizedMap(new HashMap());

	public EstaticasJobCache() {
	}

	public static Map<String, DynamicVO> getJobEstatisticsCache() {
		return jobEstatisticsCache;
	}

	public static void putStaticsCache(DynamicVO jobVo) {
		jobEstatisticsCache.put(jobVo.asString("ID"), jobVo);
	}

	public static void removeStaticsCache(String jobId) {
		jobEstatisticsCache.remove(jobId);
	}

	public static void changeJobActive(String jobId) throws Exception {
		changeJobActive(jobId, (String) null);
	}

	public static void changeJobActive(String jobId, String scheduleAtivo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity jobEstEntity = null;
		DynamicVO jobVo = (DynamicVO) jobEstatisticsCache.get(jobId.toString());

		if (jobVo == null) {
			jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob", new Object[] { jobId });
			jobVo = (DynamicVO) jobEstEntity.getValueObject();
		}

		// A null ATIVO becomes scheduleAtivo, or N when none is given. N flips to S, and any other
		// value, including S, flips to N.
		if (jobVo.asString("ATIVO") == null) {
			if (scheduleAtivo != null) {
				jobVo.setProperty("ATIVO", scheduleAtivo);
			} else {
				jobVo.setProperty("ATIVO", "N");
			}
		} else
			jobVo.setProperty("ATIVO", "N".compareTo(jobVo.asString("ATIVO")) == 0 ? "S" : "N");

		putStaticsCache(jobVo);
	}
}
