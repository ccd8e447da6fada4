/*
 * Serves thread actions to the telemetry layer: interrupting a thread found by name, returning its
 * live stack trace as JSON, and returning a stored thread record as JSON. If the stored record has
 * no stack trace, one is filled in from the live JVM. Every live lookup goes through
 * ThreadsMonitorProvider by trimmed thread name. Failures are registered through SKError with a
 * message resolved by the inherited i18n helpers.
 */
package br.com.meldaria.modelcore.monitor;

import br.com.meldaria.modelcore.repository.ThreadsRepository;
import br.com.meldaria.modelcore.telemetry.SystemThreadInformation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.lang.management.ThreadInfo;
import java.util.Set;

import org.apache.log4j.Logger;

public class ThreadsMonitorService extends ThreadsMonitorI18n {

    /**
     * The logger uses a facade class's category, so its output follows that category's logging
     * configuration rather than this class's.
     */
    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.facades.TelemetriaDaAplicacaoSPBean");

    final ThreadsRepository repository = new ThreadsRepository();

    final ThreadsMonitorProvider threadsProvider = new ThreadsMonitorProvider();

    @Override
    protected Class<?> getClazz() {
        // getClass() returns the runtime class, so a subclass gets its own message lookup.
        return getClass();
    }

    /**
     * Joins frames with CRLF and no trailing separator, so frames a, b, c become "a\r\nb\r\nc". It
     * returns null only for a null stack array; a null ti yields an empty string.
     */
    public static String toStackTraceInfo(final ThreadInfo ti) {
        final StringBuffer buffer = new StringBuffer();
        if (ti != null) {
            final StackTraceElement[] stackTraceElement = ti.getStackTrace();
            if (stackTraceElement == null)
                return null;
            int counter = 0;
            for (final StackTraceElement element: stackTraceElement) {
                if (counter > 0) {
                    buffer.append("\r\n");
                }
                counter++;
                buffer.append(element.toString());
            }
        }

        return buffer.toString();
    }

    /**
     * tid is matched as a thread name, then the live Thread with the same numeric id is found. It
     * only sends an interrupt, which the target must honour to stop. It returns false if no name
     * matches or the thread has left the live set.
     */
    public boolean stopThread(final String tid) {
        final ThreadInfo threadInfo = threadsProvider.fetchThreadInfo(tid);
        if (threadInfo == null) {
            logger.error("Thread not found: '" + tid + "'");
            return false;
        }
        final Set<Thread> setOfThread = threadsProvider.getAllThreads();
        for (final Thread thread: setOfThread) {
            if (thread.getId() == threadInfo.getThreadId()) {
                thread.interrupt();
                logger.info("Interrupt signal sent to Thread id[" + tid + "]");
                return true;
            }
        }
        logger.error("Thread not found: '" + threadInfo.getThreadName() + "'");
        return false;
    }

    public JsonObject getStackTrace(final String tid) throws Exception {
        // If no thread has this name, currentInfo is null and the result is an empty trace rather
        // than the error below.
        final ThreadInfo currentInfo = threadsProvider.fetchThreadInfo(tid, true);
        final String stackTrace = toStackTraceInfo(currentInfo);
        if (stackTrace == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07314", new Exception(i18n("msgStackTraceConvertError")));
        final JsonObject stackTraceJson = new JsonObject();
        JsonUtils.addProperty(stackTraceJson, "stackTrace", stackTrace);
        return stackTraceJson;
    }

    public JsonObject getThreadInfo(final String tid) throws Exception {
        final ObjectMapper objectMapper = new ObjectMapper();
        // The record comes from the repository, while a missing trace is fetched live by matching
        // the record's getThreadId() value against trimmed thread names.
        final SystemThreadInformation thread = repository.manageThreadInfo(tid);
        if (StringUtils.isEmpty(thread.getStackTrace())) {
            logger.info("Empty stackTrace, fetching current stack");
            final ThreadInfo currentInfo = threadsProvider.fetchThreadInfo(thread.getThreadId(), true);
            final String stackTrace = toStackTraceInfo(currentInfo);
            thread.setStackTrace(stackTrace);
            if (stackTrace == null) {
                logger.error("StackTrace cannot be converted");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07315", new Exception(i18n("msgStackTraceConvertError")));
            }
            if (StringUtils.isEmpty(stackTrace)) thread.setStackTrace("");
        }
        // Jackson serializes the record and Gson reparses it, so the method returns the same
        // JsonObject type as getStackTrace.
        final String threadInfoString = objectMapper.writeValueAsString(thread);
        final JsonObject threadJson = new JsonParser().parse(threadInfoString).getAsJsonObject();
        return threadJson;
    }

}
