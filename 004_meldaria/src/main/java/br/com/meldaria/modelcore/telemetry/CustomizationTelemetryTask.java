/*
 * Queues customization telemetry records in a bounded in-memory queue and persists them on a
 * background thread, while a second background thread periodically calls
 * CustomizationTelemetryHelper.clearLogs. Callers reach the one instance through getInstance.
 * addCustomizationTelemetry notifies any registered receiver, reads an on/off flag through
 * NativeSql on first use and caches it, and enqueues the record only when the flag is on and the
 * record is inited. modifyUseTelemetry clears the cached flag so the next add reads it again.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.StringUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomizationTelemetryTask {

    /**
     * 86,400,000 ms; the int product stays below Integer.MAX_VALUE, so it does not overflow before
     * widening to long.
     */
    private static final long SLEEP_TIME_24H = 1000 * 60 * 60 * 24;
    /**
     * Once 50,000 records are waiting, offer returns false and new records are dropped instead of
     * blocking the caller.
     */
    private static final int MAX_QUEUE_SIZE = 50000;

    private Thread customizationTelemetryThreadProcessor;

    private Thread customizationTelemetryThreadCleaner;

    private final BlockingQueue<CustomizationTelemetry> customizationTelemetryQueue;

    private static AtomicBoolean useTelemetry = null;

    public CustomizationTelemetryTask(){

        customizationTelemetryQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

        if (customizationTelemetryThreadProcessor == null || !customizationTelemetryThreadProcessor.isAlive()) {
            customizationTelemetryThreadProcessor = createDaemonThread(new CustomizationTelemetryTaskProcessor());
        }

        if (customizationTelemetryThreadCleaner == null || !customizationTelemetryThreadCleaner.isAlive()) {
            customizationTelemetryThreadCleaner = createDaemonThread(new CustomizationTelemetryTaskCleaner());
        }
    }

    private Thread createDaemonThread(Runnable task) {
        final Thread thread = new Thread(task);
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static final LazyReference<CustomizationTelemetryTask> singleton = new LazyReference<CustomizationTelemetryTask>(CustomizationTelemetryTask.class) {
        @Override
        protected CustomizationTelemetryTask create() throws Exception {
            return new CustomizationTelemetryTask();
        }
    };

    public static synchronized CustomizationTelemetryTask getInstance() {
        return singleton.get();
    }

    public static void modifyUseTelemetry() throws Exception {
        useTelemetry = null;
    }

    public void addCustomizationTelemetry(CustomizationTelemetry customizationTelemetry) {
        // The receiver is notified for every record, even when telemetry is off or the record is
        // not inited.
        NotifyExecution.notify(customizationTelemetry);
        if (useTelemetry == null) {
            initializeUseTelemetry();
        }
        if (useTelemetry.get() && customizationTelemetry.isInited()) {
            if (customizationTelemetryQueue.offer(customizationTelemetry)) {
                synchronized (customizationTelemetryQueue) {
                    customizationTelemetryQueue.notifyAll();
                }
            }
        }
    }

    private void initializeUseTelemetry() {
        try {
            String paramUseTelemetry = StringUtils.getValueOrDefault(NativeSql.getString(
                    "nullValue(LOGICO,'S')", "TSIPAR", "CHAVE = 'ATIVAMONCUS'"),"S");
            // Only the exact string S enables telemetry; equals is case-sensitive, so s or N turns
            // it off.
            useTelemetry = new AtomicBoolean("S".equals(paramUseTelemetry));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CustomizationTelemetryTaskProcessor implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    CustomizationTelemetry customization = customizationTelemetryQueue.take();
                    if (customization != null) {
                        CustomizationTelemetryHelper.getInstance().addPersist(customization);
                    }
                    Thread.yield();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag so the while condition sees it and the thread
                    // exits.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Other failures are logged and the loop goes on, so one bad record does not
                    // stop the processor.
                    e.printStackTrace();
                }
            }
        }
    }

    private class CustomizationTelemetryTaskCleaner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Runs as soon as the thread starts, then once after each 24-hour sleep.
                    CustomizationTelemetryHelper.getInstance().clearLogs();
                    Thread.sleep(SLEEP_TIME_24H);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
