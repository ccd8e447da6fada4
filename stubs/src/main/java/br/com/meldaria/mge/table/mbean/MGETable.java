// Stand-in for br.com.meldaria.mge.table.mbean.MGETable, the application server's management bean of the table
// component: it keeps when the component's caches were last invalidated.
package br.com.meldaria.mge.table.mbean;

public final class MGETable {

    private static final MGETable INSTANCE = new MGETable();

    private volatile long lastInvalidation;
    private volatile int invalidations;

    private MGETable() {
    }

    public static MGETable getInstance() {
        return INSTANCE;
    }

    /** Invalidates the caches of the table component (they are built again on their next use). */
    public synchronized void ivalidateCache() {
        lastInvalidation = System.currentTimeMillis();
        invalidations++;
    }

    public long getLastInvalidation() {
        return lastInvalidation;
    }

    public int getInvalidations() {
        return invalidations;
    }
}
