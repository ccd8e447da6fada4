/*
 * Caches the last service status result per UF and sending option for a configurable number of
 * minutes, in one shared instance with synchronized access.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;

import java.util.HashMap;
import java.util.Map;

public class StatusServicoCache {
	private static StatusServicoCache instance = new StatusServicoCache();
	private Map<String, CacheInfo> cachePorUf;
	private int timeout;

	private StatusServicoCache() {
		cachePorUf = new HashMap<>();
	}

	public static StatusServicoCache getInstance() {
		return instance;
	}

	/**
	 * Re-reads the timeout parameter on every call and returns nothing while the timeout is not
	 * positive. Entries older than the timeout are removed and reported as misses.
	 */
	public synchronized CacheInfo getUltimoStatus(String uf, int opcaoEnvio) {
		initTimeoutParam();

		if (timeout <= 0) {
			return null;
		}

		String cacheKey = uf + ":" + Integer.toString(opcaoEnvio);
		CacheInfo cache = cachePorUf.get(cacheKey);
		if (cache != null) {
			long tempo = System.currentTimeMillis() - cache.ultExec;
			if (tempo > timeout) {
				cachePorUf.remove(cacheKey);
				return null;
			}

			cache.hitCount++;
			System.out.println("statusServicoCache hit: " + cache.hitCount);
		}

		return cache;

	}

	/**
	 * Uses the timeout as last read by getUltimoStatus, so nothing is stored until that method has
	 * run with a positive parameter.
	 */
	public synchronized void updateCache(String uf, int opcaoEnvio, int cStat, NFeServiceReturn nfeServiceReturn) {
		if (timeout <= 0) {
			return;
		}
		String cacheKey = buildKey(uf, opcaoEnvio);
		CacheInfo cache = cachePorUf.get(cacheKey);
		if (cache == null) {
			cache = new CacheInfo();
			cachePorUf.put(cacheKey, cache);
		}
		cache.cStat = cStat;
		cache.ultExec = System.currentTimeMillis();
		cache.nfeServiceReturn = nfeServiceReturn;
	}

	private String buildKey(String uf, int opcaoEnvio) {
		return uf + ":" + Integer.toString(opcaoEnvio);
	}

	private void initTimeoutParam() {
		int timeParam = 0;
		try {
			timeParam = MGECoreParameter.getParameterAsInt("mge.timeout.cache.status.servico");
		} catch (Exception e) {
		}
		// The value in minutes is capped at 30 and converted to milliseconds, so 45 becomes
		// 1,800,000. A zero, missing or failing parameter leaves the previous timeout in place.
		if (timeParam > 0) {
			timeParam = Math.min(30, timeParam);
			timeout = timeParam * 60 * 1000;
		}
	}
	
	static class CacheInfo {
		int cStat;
		long ultExec;
		int hitCount;
		NFeServiceReturn nfeServiceReturn;
	}
}
