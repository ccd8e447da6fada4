/*
 * Holds a process-wide cache keyed by form number, where each form holds lazily built objects
 * under string IDs. get creates the form bucket and the entry on first use, and the entry builds
 * its object only when first asked through an InitializerTask. The singleton's map is guarded by
 * synchronizing on it, while each CacheEntry synchronizes on itself.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DWFCacheManager implements Serializable {
	/**
	 * Form number to FormCache; every access locks this map.
	 */
	private Map cacheByFormID;

	private static DWFCacheManager singleton;

	private DWFCacheManager() {
		cacheByFormID = new HashMap();
	}

	public static synchronized DWFCacheManager getSingleton() {
		if (singleton == null) {
			singleton = new DWFCacheManager();
		}
		return singleton;
	}

	// Esse método puxa a lista de ids das entradas cacheadas
	// para um determinado formulário.
	public Collection getCacheEntryIDs(BigDecimal formId) {
		// Returns a new list of the entry IDs for that form, or an empty list for an unknown form,
		// so callers can iterate after the lock is released.
		Collection result = new ArrayList();
		synchronized (cacheByFormID) {
			FormCache cache = (FormCache) cacheByFormID.get(formId);
			if (cache != null) {
				Iterator ite = cache.formCache.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					result.add(entry.getKey());
				}
			}
		}
		return result;
	}

	// Esse método puxa a lista de formulários com cache
	public Map getCachedForms() {
		// Snapshot mapping each cached form number to the description captured when its bucket was
		// created.
		Map result = new HashMap();
		synchronized (cacheByFormID) {
			Iterator ite = cacheByFormID.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				FormCache cache = (FormCache) entry.getValue();
				result.put(entry.getKey(), cache.formDescription);
			}
		}
		return result;
	}

	/**
	 * Never returns null: a missing form bucket (named with formVO.getDescricao()) and a missing
	 * entry are both created. Building the object happens later, outside this lock.
	 */
	public CacheEntry get(ControleTelaVO formVO, String cacheId) {
		CacheEntry entry;
		synchronized (cacheByFormID) {
			FormCache cache = (FormCache) cacheByFormID.get(formVO.getNumero());

			if (cache == null) {
				cache = new FormCache(formVO.getDescricao());
				cacheByFormID.put(formVO.getNumero(), cache);
			}

			entry = cache.get(cacheId);
		}
		return entry;
	}

	/**
	 * Drops every form; entries already handed out keep their cached objects but are no longer
	 * reachable through get.
	 */
	public void invalidateFormCache() {
		synchronized (cacheByFormID) {
			cacheByFormID.clear();
		}
	}

	public void invalidateFormCache(BigDecimal formId) {
		synchronized (cacheByFormID) {
			cacheByFormID.remove(formId);
		}
	}

	public void invalidateFormCache(BigDecimal formId, String cacheId) {
		synchronized (cacheByFormID) {
			FormCache cache = (FormCache) cacheByFormID.get(formId);
			if (cache != null) {
				cache.removeEntry(cacheId);
			}
		}
	}

	public static class CacheEntry implements Serializable {
		private Object cachedObject;

		private CacheEntry() {
		}

		/**
		 * Builds on first call and reuses the result; if build returns null, the next call runs
		 * the task again.
		 */
		public synchronized Object getCachedObject(InitializerTask initTask) {
			if (cachedObject == null) {
				cachedObject = initTask.build();
			}
			return cachedObject;
		}
	}

	public static interface InitializerTask {
		public Object build();
	}

	private static class FormCache implements Serializable {
		Map formCache;

		String formDescription;

		FormCache(String description) {
			formDescription = description;
			formCache = new HashMap();
		}

		/**
		 * Creates and stores an empty entry on a miss, so the same ID keeps returning the same
		 * CacheEntry until it is removed.
		 */
		CacheEntry get(String entryId) {
			CacheEntry entry = (CacheEntry) formCache.get(entryId);
			if (entry == null) {
				entry = new CacheEntry();
				formCache.put(entryId, entry);
			}
			return entry;
		}

		void removeEntry(String entryId) {
			formCache.remove(entryId);
		}
	}
}
