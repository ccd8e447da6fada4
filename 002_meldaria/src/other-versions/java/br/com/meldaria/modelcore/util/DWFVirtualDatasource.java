/*
 * Keeps in-memory row sets, each reached through a handle, inside one process-wide instance.
 * Callers open a handle, then read, add, update and remove rows through it, and finally clear or
 * close it. Each entry keeps its rows in insertion order under sequential BigDecimal keys and can
 * call an observer before inserts, updates and removes. Access to the handle map is synchronized
 * on that map, and getEntry refreshes an entry's last-activity time on every handle lookup. A
 * daemon collector thread sweeps once a minute and drops entries idle for more than 75 minutes; it
 * waits while the map is empty and is woken by the notifyAll in open, clear and close.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DWFVirtualDatasource implements Serializable {
    /**
     * Serves as both the handle-to-entry table and the monitor that the collector waits on and
     * that open, clear and close notify.
     */
    private Map datasourcesByHandle = new HashMap();
    private static DWFVirtualDatasource singleton = null;
    private Thread collector = new Thread(new Collector(), "DWFVirtualDatasource Collector");
    /**
     * 1000 * 60 * 75 is 4,500,000 ms, or 75 minutes. COLLECTOR_PERIOD is 60,000 ms, or one minute.
     */
    private static final long MAX_INACTIVITY_LIFE = 1000 * 60 * 75;
    private static final long COLLECTOR_PERIOD = 1000 * 60;

    private DWFVirtualDatasource() {
        collector.setDaemon(true);
        collector.start();
    }

    /**
     * Creates the instance lazily under the class lock, and that first creation starts the
     * collector thread.
     */
    public synchronized static DWFVirtualDatasource getSingleton() {
        if (singleton == null) {
            singleton = new DWFVirtualDatasource();
        }
        return singleton;
    }

    /**
     * Interrupts the collector and drops the instance. A later getSingleton builds a new instance
     * with fresh state and a new collector.
     */
    public synchronized static void stop() {
        if (singleton != null && singleton.collector != null) {
            singleton.collector.interrupt();
            singleton.collector = null;
            singleton = null;
        }
    }

    /**
     * A null observer turns notifications off, because buildEvent then returns null.
     */
    public void setDatasourceObserver(DWFVirtualDatasourceHandle hnd, DatasourceObserver observer) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        entry.dsObserver = observer;
    }

    public void setEntityDAO(DWFVirtualDatasourceHandle hnd, EntityDAO dao) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        entry.setDao(dao);
    }

    public DynamicVO getRow(DWFVirtualDatasourceHandle hnd, EntityPrimaryKey key) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        DynamicVO vo = (DynamicVO) entry.data.get(key);
        if (vo == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05490", new IllegalArgumentException("Chave n\u00e3o encontrada: " + key));
        }
        return vo;
    }

    public Collection getRows(DWFVirtualDatasourceHandle hnd) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        // The new list holds the same VO objects as the entry, while getRowsCopy below stores
        // buildClone copies instead.
        return new ArrayList(entry.data.values());
    }

    public Collection getRowsCopy(DWFVirtualDatasourceHandle hnd) throws Exception {
        Collection rows = getRows(hnd);
        Collection result = new ArrayList();
        DynamicVO sourceVO = null;
        Iterator ite = rows.iterator();
        while (ite.hasNext()) {
            sourceVO = (DynamicVO) ite.next();
            result.add(sourceVO.buildClone());
        }
        return result;
    }

    public boolean isValid(DWFVirtualDatasourceHandle hnd) {
        synchronized (datasourcesByHandle) {
            return datasourcesByHandle.containsKey(hnd);
        }
    }

    /**
     * The observer may swap the row through event.setVo, and whatever getVo returns is what gets
     * stored. addRow then gives that row a new sequential key, replacing any primary key it
     * carried.
     */
    public void add(DWFVirtualDatasourceHandle hnd, DynamicVO dataRow) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        // Notifica o observer
        DatasourceEvent event = buildEvent(entry, null, dataRow);
        if (event != null) {
            entry.dsObserver.beforeInsert(event);
            dataRow = event.getVo();
        }
        entry.addRow(dataRow);
    }

    /**
     * clean resets the key counter, so the loaded rows get keys 0, 1, 2 and so on. No observer is
     * called for these rows.
     */
    public void initialize(DWFVirtualDatasourceHandle hnd, Collection dataRows) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        entry.clean();
        Iterator ite = dataRows.iterator();
        while (ite.hasNext()) {
            DynamicVO rowVO = (DynamicVO) ite.next();
            entry.addRow(rowVO);
        }
    }

    /**
     * Empties the rows but keeps the handle registered, whereas close also removes the handle.
     */
    public void clear(DWFVirtualDatasourceHandle hnd) throws Exception {
        synchronized (datasourcesByHandle) {
            DataSourceEntry dsEntry = (DataSourceEntry) datasourcesByHandle.get(hnd);
            if (dsEntry != null) {
                dsEntry.clean();
            }
            datasourcesByHandle.notifyAll();
        }
    }

    public void close(DWFVirtualDatasourceHandle hnd) throws Exception {
        synchronized (datasourcesByHandle) {
            DataSourceEntry dsEntry = (DataSourceEntry) datasourcesByHandle.remove(hnd);
            if (dsEntry != null) {
                dsEntry.clean();
            }
            datasourcesByHandle.notifyAll();
        }
    }

    /**
     * Handles are collected first and closed afterwards, because close removes from the map that
     * is being iterated. Reentering the map lock from the same thread is allowed.
     */
    public void close(int authenticationID) throws Exception {
        synchronized (datasourcesByHandle) {
            Collection handlesToClose = new ArrayList();
            Iterator ite = datasourcesByHandle.entrySet().iterator();
            DWFVirtualDatasourceHandle hnd = null;
            while (ite.hasNext()) {
                hnd = (DWFVirtualDatasourceHandle) ((Map.Entry) ite.next()).getKey();
                if (hnd.id == authenticationID) {
                    handlesToClose.add(hnd);
                }
            }
            Iterator handlesIte = handlesToClose.iterator();
            while (handlesIte.hasNext()) {
                close((DWFVirtualDatasourceHandle) handlesIte.next());
            }
        }
    }

    public DWFVirtualDatasourceHandle open(EntityDAO targetDAO) throws Exception {
        DWFVirtualDatasourceHandle hnd = null;
        synchronized (datasourcesByHandle) {
            hnd = createHandle();
            DataSourceEntry dsEntry = new DataSourceEntry(targetDAO, hnd);
            datasourcesByHandle.put(hnd, dsEntry);
            datasourcesByHandle.notifyAll();
        }
        return hnd;
    }

    /**
     * A named handle is equal to any other with the same name and session id, so a reopen finds
     * the existing entry and keeps its rows. isNew is set only when the entry is created here.
     */
    public DWFVirtualDatasourceHandle open(String name, int sessionId) throws Exception {
        DWFVirtualDatasourceHandle hnd = null;
        synchronized (datasourcesByHandle) {
            hnd = new DWFVirtualDatasourceHandle(name, sessionId);
            if (!datasourcesByHandle.containsKey(hnd)) {
                DataSourceEntry dsEntry = new DataSourceEntry(hnd);
                datasourcesByHandle.put(hnd, dsEntry);
                hnd.setNew(true);
            }
            datasourcesByHandle.notifyAll();
        }
        return hnd;
    }

    /**
     * The event carries the row currently stored under the key. If the observer throws, the row
     * stays.
     */
    public void remove(DWFVirtualDatasourceHandle hnd, EntityPrimaryKey key) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        DatasourceEvent event = buildEvent(entry, key, null);
        if (event != null) {
            entry.dsObserver.beforeRemove(event);
        }
        entry.data.remove(key);
    }

    public int size(DWFVirtualDatasourceHandle hnd) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        return entry.data.size();
    }

    /**
     * The key must be non-null and already present. Unlike add, the value stored is dataRow
     * itself, not event.getVo(), and it replaces the old row under the same key.
     */
    public void update(DWFVirtualDatasourceHandle hnd, DynamicVO dataRow) throws Exception {
        DataSourceEntry entry = getEntry(hnd);
        EntityPrimaryKey key = (EntityPrimaryKey) dataRow.getPrimaryKey();
        if (key == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05491", new IllegalArgumentException("Imposs\u00edvel atualizar linha, Chave nula."));
        }
        if (!entry.data.containsKey(key)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05492", new IllegalArgumentException("Linha n\u00e3o existe: " + key));
        }
        // Notifica o observer
        DatasourceEvent event = buildEvent(entry, key, dataRow);
        if (event != null) {
            entry.dsObserver.beforeUpdate(event);
        }
        entry.data.put(key, dataRow);
    }

    /**
     * Throws InvalidHandleException for a handle that was closed or removed by the collector. A
     * successful lookup resets the idle clock for that entry.
     */
    private DataSourceEntry getEntry(DWFVirtualDatasourceHandle hnd) {
        DataSourceEntry entry = null;
        synchronized (datasourcesByHandle) {
            entry = (DataSourceEntry) datasourcesByHandle.get(hnd);
            if (entry == null) {
                throw (InvalidHandleException) SKError.registry(TSLevel.ERROR, "CORE_E05493", new InvalidHandleException("DWFVirtualDatasourceHandle inv\u00e1lido ou j\u00e1 expirou."));
            }
            entry.lastActivity = System.currentTimeMillis();
        }
        return entry;
    }

    /**
     * Returns null when no observer is set, so callers skip notification. For a remove (key given,
     * no vo), the event is filled with the current row.
     */
    private DatasourceEvent buildEvent(DataSourceEntry entry, EntityPrimaryKey key, DynamicVO vo) {
        DatasourceEvent event = null;
        if (entry.dsObserver != null) {
            event = new DatasourceEvent();
            event.entry = entry;
            event.key = key;
            event.vo = vo;
            if (vo == null && key != null) {
                event.vo = (DynamicVO) entry.data.get(key);
            }
        }
        return event;
    }

    /**
     * Unnamed handles are keyed by the current time in milliseconds. On a clash the thread sleeps
     * 500 ms and retries. This runs inside open's lock, so other access to the map waits during
     * the sleep.
     */
    private DWFVirtualDatasourceHandle createHandle() throws Exception {
        DWFVirtualDatasourceHandle hnd = null;
        hnd = new DWFVirtualDatasourceHandle(System.currentTimeMillis());
        while (datasourcesByHandle.containsKey(hnd)) {
            Thread.currentThread().sleep(500);
            hnd = new DWFVirtualDatasourceHandle(System.currentTimeMillis());
        }
        return hnd;
    }

    /**
     * Holds one datasource's rows, its optional observer and DAO, the next key to assign, and the
     * time it was last looked up.
     */
    public static class DataSourceEntry implements Serializable {
        DWFVirtualDatasourceHandle hnd;
        private DatasourceObserver dsObserver;
        private EntityDAO dao;
        private Map data = new LinkedHashMap();
        private int nextKey;
        private long lastActivity = System.currentTimeMillis();

        private DataSourceEntry(DWFVirtualDatasourceHandle hnd) {
            this.hnd = hnd;
        }

        private DataSourceEntry(EntityDAO dao, DWFVirtualDatasourceHandle hnd) {
            this.dao = dao;
            this.hnd = hnd;
        }

        public void setDao(EntityDAO dao) {
            this.dao = dao;
        }

        public EntityDAO getDao() {
            return dao;
        }

        /**
         * Keys count up from nextKey as single-element BigDecimal keys 0, 1, 2 and so on. The key
         * is also stored on the row, which is what update later reads back.
         */
        private void addRow(DynamicVO rowVO) {
            EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{BigDecimalUtil.valueOf(nextKey++)});
            data.put(key, rowVO);
            rowVO.setPrimaryKey(key);
        }

        private void clean() {
            data.clear();
            nextKey = 0;
        }

        /**
         * Gives callers a read-only view, so rows can only change through the datasource methods.
         */
        public Map getData() {
            return Collections.unmodifiableMap(data);
        }

        public long getLastActivity() {
            return lastActivity;
        }
    }

    /**
     * Built by buildEvent and passed to the observer. Only vo can be changed by the observer.
     */
    public static class DatasourceEvent implements Serializable {
        private DataSourceEntry entry;
        private DynamicVO vo;
        private EntityPrimaryKey key;

        public DataSourceEntry getEntry() {
            return entry;
        }

        public EntityPrimaryKey getKey() {
            return key;
        }

        public void setVo(DynamicVO vo) {
            this.vo = vo;
        }

        public DynamicVO getVo() {
            return vo;
        }
    }

    public static class InvalidHandleException extends IllegalArgumentException {
        public InvalidHandleException(String msg) {
            super(msg);
        }
    }

    /**
     * Two handles are equal when their id and name match; isNew plays no part. The hash is
     * computed once in the constructor.
     */
    public static class DWFVirtualDatasourceHandle implements Serializable {
        private String name;
        private boolean isNew;
        private int hashCode;
        private long id;

        private DWFVirtualDatasourceHandle(long id) {
            this.id = id;
            hashCode = String.valueOf(id).hashCode();
        }

        private DWFVirtualDatasourceHandle(String name, long id) {
            this.id = id;
            this.name = name;
            // For example, name "grid" with id 42 hashes the string "grid:42".
            hashCode = (name + ":" + id).hashCode();
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof DWFVirtualDatasourceHandle) {
                // handles criados sem nome possuem name nulo
                String otherName = ((DWFVirtualDatasourceHandle) obj).name;
                result = id == ((DWFVirtualDatasourceHandle) obj).id && (name == null ? otherName == null : name.equals(otherName));
            }
            return result;
        }

        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Each callback runs before the change is made, so an exception thrown here aborts that
     * insert, update or remove.
     */
    public interface DatasourceObserver extends Serializable {
        public void beforeInsert(DatasourceEvent event) throws Exception;

        public void beforeUpdate(DatasourceEvent event) throws Exception;

        public void beforeRemove(DatasourceEvent event) throws Exception;
    }

    private class Collector implements Runnable, Serializable {
        public void run() {
            Thread currentThread = Thread.currentThread();
            try {
                while (!currentThread.isInterrupted()) {
                    // Sleeping before the first sweep means no entry is checked until a minute
                    // after the thread starts.
                    Thread.sleep(COLLECTOR_PERIOD);
                    synchronized (datasourcesByHandle) {
                        // wait releases the map lock until open, clear or close calls notifyAll.
                        while (datasourcesByHandle.isEmpty()) {
                            datasourcesByHandle.wait();
                        }
                        long now = System.currentTimeMillis();
                        Iterator ite = datasourcesByHandle.entrySet().iterator();
                        while (ite.hasNext()) {
                            DataSourceEntry entry = (DataSourceEntry) ((Map.Entry) ite.next()).getValue();
                            // An entry last used at time t is removed by the first sweep that runs
                            // after t plus 75 minutes.
                            if (entry.getLastActivity() + MAX_INACTIVITY_LIFE < now) {
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException during the sweep.
                                ite.remove();
                                entry.clean();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println(Thread.currentThread().getName() + " terminated.");
        }
    }
}
