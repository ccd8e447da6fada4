/*
 * Keeps a process-wide, lazily created cache of objects grouped by form number. An outer map goes
 * from form number to FormCache, and each FormCache holds CacheEntry objects keyed by a string id.
 * get creates missing FormCache and CacheEntry records on demand. The entry builds its value once
 * through an InitializerTask supplied by the caller. Every access to both map levels is serialized
 * on the cacheByFormID monitor, while a value build is serialized per entry, so a slow build does
 * not block other forms. The invalidate methods drop the whole cache, one form, or one entry.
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

public class DWFCacheManager implements Serializable
{
    /**
     * Keys are form numbers (BigDecimal) taken from ControleTelaVO.getNumero(), and values are
     * FormCache instances. This map is also the lock for every read and write at both map levels.
     */
    private Map cacheByFormID;

    private static DWFCacheManager singleton;

    private DWFCacheManager()
    {
        cacheByFormID = new HashMap();
    }

    public static synchronized DWFCacheManager getSingleton()
    {
        if (singleton == null) singleton = new DWFCacheManager();
        return singleton;
    }

    /**
     * Returns a fresh snapshot list of one form's entry ids. An unknown form gives an empty list,
     * not null.
     */
    public Collection getCacheEntryIDs(BigDecimal formId)
    {
        Collection result = new ArrayList();
        synchronized (cacheByFormID)
        {
            FormCache cache = (FormCache) cacheByFormID.get(formId);
            if (cache != null)
            {
                Iterator ite = cache.formCache.entrySet().iterator();
                while (ite.hasNext())
                {
                    Map.Entry entry = (Map.Entry) ite.next();
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Maps each cached form number to the description captured when its FormCache was first
     * created. Later description changes are not picked up until that form is invalidated.
     */
    public Map getCachedForms()
    {
        Map result = new HashMap();
        synchronized (cacheByFormID)
        {
            Iterator ite = cacheByFormID.entrySet().iterator();
            while (ite.hasNext())
            {
                Map.Entry entry = (Map.Entry) ite.next();
                FormCache cache = (FormCache) entry.getValue();
                result.put(entry.getKey(), cache.formDescription);
            }
            return result;
        }
    }

    /**
     * Never returns null. Asking for an unseen form and id registers empty records, and those
     * records are what the invalidate methods later remove. A caller still holding an entry after
     * invalidation keeps its already built object.
     */
    public CacheEntry get(ControleTelaVO formVO, String cacheId)
    {
        synchronized (cacheByFormID)
        {
            FormCache cache = (FormCache) cacheByFormID.get(formVO.getNumero());
            if (cache == null)
            {
                cache = new FormCache(formVO.getDescricao());
                cacheByFormID.put(formVO.getNumero(), cache);
            }
            return cache.get(cacheId);
        }
    }

    public void invalidateFormCache()
    {
        synchronized (cacheByFormID)
        {
            cacheByFormID.clear();
        }
    }

    public void invalidateFormCache(BigDecimal formId)
    {
        synchronized (cacheByFormID)
        {
            cacheByFormID.remove(formId);
        }
    }

    public void invalidateFormCache(BigDecimal formId, String cacheId)
    {
        synchronized (cacheByFormID)
        {
            FormCache cache = (FormCache) cacheByFormID.get(formId);
            if (cache != null)
            {
                cache.removeEntry(cacheId);
            }
        }
    }

    public static class CacheEntry implements Serializable
    {
        private Object cachedObject;

        private CacheEntry()
        {
        }

        /**
         * Builds on the first call and keeps the result. If build returns null, the task runs
         * again on the next call. Once a value exists, any task passed later is ignored. Holding
         * this entry's lock makes concurrent callers wait for a single build.
         */
        public synchronized Object getCachedObject(InitializerTask initTask)
        {
            if (cachedObject == null)
            {
                cachedObject = initTask.build();
            }
            return cachedObject;
        }
    }

    private static class FormCache implements Serializable
    {
        Map formCache;
        String formDescription;

        FormCache(String description)
        {
            formDescription = description;
            formCache = new HashMap();
        }

        /**
         * Called only under the outer lock, from DWFCacheManager.get and invalidateFormCache,
         * which is why the inner map needs no lock of its own.
         */
        CacheEntry get(String entryId)
        {
            CacheEntry entry = (CacheEntry) formCache.get(entryId);
            if (entry == null)
            {
                entry = new CacheEntry();
                formCache.put(entryId, entry);
            }
            return entry;
        }

        void removeEntry(String entryId)
        {
            formCache.remove(entryId);
        }

    }

    public interface InitializerTask
    {
        Object build();
    }
}
