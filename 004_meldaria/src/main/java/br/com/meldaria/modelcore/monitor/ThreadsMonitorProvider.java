/*
 * Reads JVM thread snapshots through ThreadMXBean and finds a single thread's snapshot by matching
 * its trimmed name.
 */
package br.com.meldaria.modelcore.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Set;

public class ThreadsMonitorProvider {

    /**
     * Package-private, so only classes in this package, such as the monitor and the service, can
     * create providers.
     */
    ThreadsMonitorProvider() {
        super();
    }

    public Set<Thread> getAllThreads() {
        return Thread.getAllStackTraces().keySet();
    }

    public ThreadInfo[] fetchThreadInfo(final boolean lockedMonitors, final boolean lockedSynchronizers) {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        final long[] threadIds = threadMXBean.getAllThreadIds();
        return threadMXBean.getThreadInfo(threadIds, lockedMonitors, lockedSynchronizers);
    }

    /**
     * Takes a full snapshot, with lock data both on or both off according to deep, and returns the
     * first entry whose trimmed name equals id exactly. It returns null when no name matches.
     */
    public ThreadInfo fetchThreadInfo(final String id, final boolean deep) {
        final ThreadInfo[] allInfos = fetchThreadInfo(deep, deep);
        for (final ThreadInfo ti: allInfos) {
            final String tName = ti.getThreadName().trim();
            if (tName.equals(id)) return ti;
        }
        return null;
    }

    public ThreadInfo fetchThreadInfo(final String id) {
        return fetchThreadInfo(id, false);
    }

}
