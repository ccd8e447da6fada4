/*
 * Runs as a background daemon thread that samples the state of every JVM thread about every two
 * seconds while the cached flag MONITORLIVETHREADS is "S". Each state is folded into a
 * per-thread-name timeline of state runs. About every two minutes, or sooner when forced, the
 * timelines are saved through ThreadsRepository, old data is cleaned, and the map and time window
 * start over. The first call to init() builds the only instance and starts the thread. After that,
 * the loop is the only code that touches liveThreads and TIME_MILLIS_BEFORE.
 */
package br.com.meldaria.modelcore.monitor;

import br.com.meldaria.modelcore.repository.ThreadsRepository;
import br.com.meldaria.modelcore.telemetry.DomainStateThread;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;

import com.meldaria.util.DateUtils;

import java.lang.management.ThreadInfo;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadsLiveMonitor extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ThreadsLiveMonitor.class.getName());

    /**
     * Pause in milliseconds at the end of every loop pass, whether or not sampling ran.
     */
    private Long TIME_MILLIS_EXECUTE = 2000L;
    /**
     * Keyed by trimmed thread name, so the TreeMap iterates in name order and threads sharing a
     * name share one entry.
     */
    private Map<String, ThreadStatistic> liveThreads = new TreeMap<>();
    private static ThreadsLiveMonitor singleton = null;
    /**
     * Start of the current persist window; null means the next validateTimeMillis call opens a new
     * window at the current time.
     */
    private Long TIME_MILLIS_BEFORE = null;

    private int countErrors = 0;

    /**
     * Makes the next loop pass persist regardless of elapsed time; it is reset to false right
     * after persisting.
     */
    private boolean forcePersist = false;

    private final ThreadsRepository threadsRepo = new ThreadsRepository();
    private final ThreadsMonitorProvider threadsProvider = new ThreadsMonitorProvider();

    /**
     * The constructor starts the thread itself, so building the instance begins monitoring; being
     * a daemon, the thread does not keep the JVM alive.
     */
    private ThreadsLiveMonitor() {
        super();
        setName("Threads LIve Monitor");
        setDaemon(true);
        start();
    }

    /**
     * The class lock ensures concurrent first calls create and start only one monitor thread;
     * later calls return the same instance.
     */
    public static ThreadsLiveMonitor init() {
        synchronized (ThreadsLiveMonitor.class) {
            if (singleton == null) singleton = new ThreadsLiveMonitor();
        }
        return singleton;
    }

    /**
     * Same as init(), so calling it also starts the monitor if it is not running yet.
     */
    public static ThreadsLiveMonitor getSingleton() {
        return init();
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Sampling depends on the flag, but validateTimeMillis runs on every pass, so
                // persisting and the sleep continue even while sampling is switched off.
                if (isActiveLiveMonitor())
                    collect();
                validateTimeMillis();
            }
        } catch (final Exception ex) {
            // Any exception from the loop body, including InterruptedException from the sleep,
            // leaves the while loop and lands here; once this block finishes, run returns and the
            // thread ends.
            countErrors++;
            if (countErrors >= 4) {
                LOGGER.log(Level.WARNING, "Nao foi possivel persistir os dados de threads, limpando dados forcadamente.", ex);
                clearLiveThreads();
                countErrors = 0;
            }
        }
    }

    private void collect() throws Exception {
        // Lock details are not requested (false, false), so each snapshot holds only name, id,
        // state and stack.
        for (final ThreadInfo ti: threadsProvider.fetchThreadInfo(false, false)) {
            final String tName = ti.getThreadName().trim();
            final String id = tName;
            // Maps Thread.State to DomainStateThread by enum name; valueOf throws
            // IllegalArgumentException if DomainStateThread lacks that name.
            final DomainStateThread tState = DomainStateThread.valueOf(ti.getThreadState().name());
            if (existInLiveThreads(id))
                updateLiveThreads(id, tState);
            else
                insertLiveThreads(id, tName, tState);
        }
    }

    /**
     * Creates a statistic whose first timeline entry starts now. The trace-taking constructor is
     * used only for a non-null sTrace, and collect always passes null through the shorter
     * overload.
     */
    private void insertLiveThreads(final String id, final String tName, final String sTrace, final DomainStateThread tState) {
        final ThreadTimeLine tTimeLine = new ThreadTimeLine(tState, new Date());
        final ThreadStatistic tStatistic = (sTrace != null) ? new ThreadStatistic(tName, sTrace) : new ThreadStatistic(tName);
        tStatistic.addTimeLine(tTimeLine);
        getLiveThreads().put(id, tStatistic);
    }

    private void insertLiveThreads(final String id, final String tName, final DomainStateThread tState) {
        insertLiveThreads(id, tName, null, tState);
    }

    /**
     * Requires that id already be in the map, which collect checks first. For samples RUNNABLE,
     * RUNNABLE, WAITING, the second sample only extends the first entry's time and the third
     * appends a new entry, giving two entries.
     */
    private void updateLiveThreads(final String id, final String sTrace, final DomainStateThread tState) {
        final ThreadStatistic tStatistic = getLiveThreads().get(id);
        if (sTrace != null) tStatistic.settTrace(sTrace);
        if (tStatistic.getLastTimeLine().compareToState(tState))
            tStatistic.updateLastTimeLine(new Date());
        else
            tStatistic.addTimeLine(new ThreadTimeLine(tState, new Date()));
    }

    private void updateLiveThreads(final String id, final DomainStateThread tState) {
        updateLiveThreads(id, null, tState);
    }

    /**
     * On the first call after a reset, the window starts now. Once DateUtils reports at least 2
     * minutes since that start, or forcePersist is set, it saves the map, runs cleanup with the
     * cached STATSYSTIME value, resets the map and window, and clears the force flag. It sleeps
     * last, so each loop pass takes at least TIME_MILLIS_EXECUTE.
     */
    private void validateTimeMillis() throws Exception {
        if (TIME_MILLIS_BEFORE == null)
            TIME_MILLIS_BEFORE = System.currentTimeMillis();
        final Date beforeDate = new Date(TIME_MILLIS_BEFORE);
        final Date currentDate = new Date();
        final Long diffMinutes = DateUtils.diffDatesMinutes(currentDate, beforeDate);
        if (diffMinutes >= 2 || this.forcePersist) {
            threadsRepo.saveThreadsData(liveThreads);
            threadsRepo.cleanThreadsData(TelemetryCacheManager.getValueTeleCache("STATSYSTIME"));
            clearLiveThreads();
            this.forcePersist = false;
        }
        Thread.sleep(TIME_MILLIS_EXECUTE);
    }

    private boolean existInLiveThreads(final String id) {
        return getLiveThreads().containsKey(id);
    }

    /**
     * The map is dropped rather than emptied; getLiveThreads recreates it on next use, and the
     * null window start makes the next cycle open a fresh window.
     */
    private void clearLiveThreads() {
        liveThreads = null;
        TIME_MILLIS_BEFORE = null;
    }

    public Map<String, ThreadStatistic> getLiveThreads() {
        // Lazy recreation means callers going through this getter never see null after
        // clearLiveThreads.
        if (liveThreads == null) liveThreads = new TreeMap<>();
        return liveThreads;
    }

    public Boolean isActiveLiveMonitor() throws Exception {
        // Comparing on the literal means a missing (null) or other cache value simply disables
        // sampling; "s" also enables it.
        return "S".equalsIgnoreCase(TelemetryCacheManager.getValueTeleCache("MONITORLIVETHREADS"));
    }

    public void setForcePersist(final boolean force) {
        this.forcePersist = force;
    }

}
