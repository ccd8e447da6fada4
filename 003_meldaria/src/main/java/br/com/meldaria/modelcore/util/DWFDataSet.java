/*
 * Holds per-session working sets of rows. A map goes from an auth id to a map from form number to
 * DataSetEntry, and each entry keeps DynamicVO rows keyed by primary key in insertion order.
 * Creating the singleton starts a daemon Collector thread that wakes every minute and drops
 * entries untouched for more than 75 minutes. Each row operation refreshes that timestamp.
 * getEntry and closeEntries change the outer map under its monitor and then notify it, which wakes
 * the collector if it is waiting on an empty map. stop interrupts the collector and ends its loop.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DWFDataSet implements Serializable
{

    /**
     * Shared between caller threads and the collector thread. It is read and written only inside
     * synchronized(dataSetsBySessionID), and the same object serves as the wait/notify monitor.
     */
    private Map dataSetsBySessionID;

    private Thread cleaner;

    private static DWFDataSet singleton;

    private DWFDataSet()
    {
        dataSetsBySessionID = new HashMap();
        cleaner = new Thread(new Collector(), "DWFDataSet Collector");
        cleaner.setDaemon(true);
        cleaner.start();
    }

    public static synchronized DWFDataSet getSingleton()
    {
        if (singleton == null)
        {
            singleton = new DWFDataSet();
        }
        return singleton;
    }

    /**
     * After stop, the singleton stays in place without a collector, so idle entries are no longer
     * expired. getSingleton does not start a new thread for the existing instance.
     */
    public static synchronized void stop()
    {
        if (singleton != null && singleton.cleaner != null)
        {
            singleton.cleaner.interrupt();
            singleton.cleaner = null;
        }
    }

    @SuppressWarnings("unchecked")
    public DataSetEntry getEntry(Integer authID, BigDecimal formID) throws Exception
    {
        DataSetEntry entry = null;
        synchronized (dataSetsBySessionID)
        {
            Map entriesByFormID = (Map) dataSetsBySessionID.get(authID);
            if (entriesByFormID == null)
            {
                entriesByFormID = new HashMap();
                dataSetsBySessionID.put(authID, entriesByFormID);
            }
            entry = (DataSetEntry) entriesByFormID.get(formID);
            if (entry == null)
            {
                entry = new DataSetEntry(formID);
                entriesByFormID.put(formID, entry);
            }
            dataSetsBySessionID.notifyAll();
        }
        return entry;
    }

    /**
     * Removes the session's whole form map and empties each entry in it. Any caller still holding
     * one of those DataSetEntry objects sees no rows afterward.
     */
    public void closeEntries(Integer authID) throws Exception
    {
        synchronized (dataSetsBySessionID)
        {
            Map entriesByAuthID = (Map) dataSetsBySessionID.remove(authID);
            if (entriesByAuthID != null)
            {
                DataSetEntry entry = null;
                Iterator ite = entriesByAuthID.entrySet().iterator();
                while (ite.hasNext())
                {
                    entry = (DataSetEntry) ((Map.Entry) ite.next()).getValue();
                    entry.clear();
                }
                entriesByAuthID.clear();
            }
            dataSetsBySessionID.notifyAll();
        }
    }

    public static class DataSetEntry implements Serializable
    {

        BigDecimal formId;

        Map data;

        /**
         * Epoch milliseconds of the latest access through this entry's methods. The collector
         * compares it against MAX_INACTIVITY_AGE.
         */
        long lastActivity;

        private DataSetEntry(BigDecimal formId)
        {
            this.formId = formId;
            this.data = new LinkedHashMap();
            updateActivity();
        }

        /**
         * Returns the live map, not a copy, so changes made directly through it do not refresh
         * lastActivity.
         */
        public Map getData()
        {
            updateActivity();
            return this.data;
        }

        public long getLastActivity()
        {
            return this.lastActivity;
        }

        @SuppressWarnings("unchecked")
        public Collection getRows()
        {
            updateActivity();
            return new ArrayList(data.values());
        }

        public void addRow(DynamicVO rowVO)
        {
            updateActivity();
            // Rows are keyed by DynamicVO.getPrimaryKey(). Adding a row whose key is already
            // present replaces it and keeps its original position in the LinkedHashMap.
            data.put(rowVO.getPrimaryKey(), rowVO);
        }

        public void addRows(Collection rows)
        {
            Iterator ite = rows.iterator();
            while (ite.hasNext())
            {
                addRow((DynamicVO) ite.next());
            }
        }

        public void clear()
        {
            updateActivity();
            data.clear();
        }

        public void removeRow(EntityPrimaryKey key)
        {
            updateActivity();
            data.remove(key);
        }

        /**
         * Stores the row under the key passed in, not under rowVO.getPrimaryKey(). Passing the
         * existing key replaces the row in place without changing its order.
         */
        public void updateRow(EntityPrimaryKey key, DynamicVO rowVO)
        {
            updateActivity();
            data.put(key, rowVO);
        }

        private void updateActivity()
        {
            this.lastActivity = System.currentTimeMillis();
        }
    }

    private class Collector implements Runnable
    {
        private final static long COLLECTOR_INTERVAL = 1000 * 60; // 1 minuto;

        private final static long MAX_INACTIVITY_AGE = 1000 * 60 * 75; // 75 minutos;

        @SuppressWarnings("unchecked")
        public void run()
        {
            try
            {
                // The loop ends on interruption. Both sleep and wait throw InterruptedException,
                // which the catch below handles before the termination message is printed.
                while (!Thread.currentThread().isInterrupted())
                {
                    Thread.sleep(COLLECTOR_INTERVAL);
                    synchronized (dataSetsBySessionID)
                    {
                        // Blocks while there are no sessions, so the thread does not sweep an
                        // empty map. getEntry and closeEntries wake it.
                        while (dataSetsBySessionID.isEmpty())
                        {
                            dataSetsBySessionID.wait();
                        }

                        long now = System.currentTimeMillis();
                        Iterator ite = dataSetsBySessionID.entrySet().iterator();
                        while (ite.hasNext())
                        {
                            Map datasetsByFormID = (Map) ((Map.Entry) ite.next()).getValue();
                            Iterator ite2 = datasetsByFormID.entrySet().iterator();
                            DataSetEntry dse = null;
                            while (ite2.hasNext())
                            {
                                dse = (DataSetEntry) ((Map.Entry) ite2.next()).getValue();
                                // Example: an entry last touched at t=0 expires once now exceeds
                                // 4,500,000 ms (75 × 60 × 1000). Because the sweep runs about once
                                // a minute, the entry is dropped after roughly 75 to 76 minutes
                                // idle. Removing through the iterator keeps the traversal valid.
                                // Per-session maps left empty stay in the outer map.
                                if ((dse.getLastActivity() + MAX_INACTIVITY_AGE) < now)
                                {
                                    ite2.remove();
                                    dse.clear();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored)
            {
                ignored.printStackTrace();
            }
            System.out.println(Thread.currentThread().getName() + " terminated.");
        }
    }
}
