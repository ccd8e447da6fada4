/*
 * Caches the last status-service result for each pair of state and send option, expiring entries
 * after a time limit read from a parameter. The limit is capped at 30 minutes and reloaded on
 * every getUltimoStatus call. updateCache stores nothing until a positive limit has been loaded,
 * so getUltimoStatus must run first.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;

import java.util.HashMap;
import java.util.Map;

public class StatusServicoCache {

	private static StatusServicoCache instance = new StatusServicoCache();
	
	private Map<String, StatusServicoCache.CacheInfo> cachePorUf =  new HashMap<String, StatusServicoCache.CacheInfo>();
	private int timeout;

	private StatusServicoCache() {
	}

	public static StatusServicoCache getInstance() {
		return instance;
	}

	public synchronized CacheInfo getUltimoStatus(String uf, int opcaoEnvio) {
		initTimeoutParam();
		// A missing, failing or non-positive parameter leaves the timeout at zero, which turns the
		// cache off.
		if (timeout <= 0) {
			return null;
		}
		String cacheKey = uf + ":" + Integer.toString(opcaoEnvio);
		CacheInfo cache = cachePorUf.get(cacheKey);
		if (cache != null) {
			// For example, with a 10-minute parameter the limit is 600000 ms, so an entry last
			// updated 600001 ms ago is removed and null is returned.
			long tempo = System.currentTimeMillis() - cache.ultExec;
			if (tempo > timeout) {
				cachePorUf.remove(cacheKey);
				return null;
			} else {
				cache.hitCount++;
				System.out.println("statusServicoCache hit: " + cache.hitCount);
			}
		}
		return cache;
	}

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

	public void invalidateCache() {
		// Setting the timeout to zero stops updateCache until getUltimoStatus loads the parameter
		// again.
		timeout = 0;
		cachePorUf.clear();
	}

	private String buildKey(String uf, int opcaoEnvio) {
		return uf + ":" + Integer.toString(opcaoEnvio);
	}

	private void initTimeoutParam() {
		int timeParam = 0;
		try {
			timeParam = MGECoreParameter.getParameterAsInt("mge.timeout.cache.status.servico");
		} catch (Exception ignore) {
			// vai continuar
		}

		// A non-positive value keeps the previously loaded timeout. A value of 45 is capped to 30
		// and becomes 1800000 ms.
		if (timeParam > 0) {
			timeParam = Math.min(30, timeParam); // no máximo 30 minutos
			this.timeout = timeParam * 60 * 1000;
		}
	}
	
	static class CacheInfo {
		int cStat;
		long ultExec;
		int hitCount;
		NFeServiceReturn nfeServiceReturn;
	}
	
}
