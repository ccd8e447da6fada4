// Replacement for br.com.meldaria.util.troubleshooting.SKError (outside platform code), written from its callers.
package br.com.meldaria.util.troubleshooting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Logger;

/**
 * Registry of the errors the code raises, each with its code (such as "CORE_E01234"), for troubleshooting:
 * every registered error is logged (level FINE) and kept among the last {@link #MAX_KEPT}. registry returns the error it
 * was given, so the caller can throw it.
 */
public final class SKError {

    public static final int MAX_KEPT = 200;

    private static final Logger LOGGER = Logger.getLogger("br.com.meldaria.troubleshooting");
    private static final Deque<Entry> LAST = new ArrayDeque<Entry>();

    /** One registered error. */
    public static final class Entry {
        private final long time;
        private final TSLevel level;
        private final String code;
        private final Object error;

        Entry(TSLevel level, String code, Object error) {
            this.time = System.currentTimeMillis();
            this.level = level;
            this.code = code;
            this.error = error;
        }

        public long getTime() {
            return time;
        }

        public TSLevel getLevel() {
            return level;
        }

        public String getCode() {
            return code;
        }

        public Object getError() {
            return error;
        }
    }

    private SKError() {
    }

    public static <T extends Throwable> T registry(TSLevel level, Object code, T error) {
        record(level, code, error);
        return error;
    }

    public static Object registry(TSLevel level, Object code, Object error) {
        record(level, code, error);
        return error;
    }

    /** The errors registered last, oldest first. */
    public static List<Entry> getLastErrors() {
        synchronized (LAST) {
            return new ArrayList<Entry>(LAST);
        }
    }

    private static void record(TSLevel level, Object code, Object error) {
        synchronized (LAST) {
            if (LAST.size() >= MAX_KEPT) {
                LAST.removeFirst();
            }
            LAST.addLast(new Entry(level, code == null ? null : String.valueOf(code), error));
        }
        // Registered errors are usually thrown on and reported by whoever catches them: logged here in detail only.
        java.util.logging.Level logLevel = java.util.logging.Level.FINE;
        if (LOGGER.isLoggable(logLevel)) {
            String message = level + " [" + code + "] " + (error instanceof Throwable ? ((Throwable) error).getMessage() : String.valueOf(error));
            if (error instanceof Throwable) {
                LOGGER.log(logLevel, message, (Throwable) error);
            } else {
                LOGGER.log(logLevel, message);
            }
        }
    }
}
