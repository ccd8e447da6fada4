/*
 * Runs tasks in the background on one daemon worker thread per queue. Each queue is keyed by the
 * caller's class-loader context name plus a domain. addTask resolves the key, creates the queue
 * and its QueueProcessor worker on first use, then appends the task and wakes the worker. The
 * worker removes tasks in FIFO order and runs them, optionally inside a JapeSession and a
 * transaction. The queues map is guarded by its own monitor and each queue list by itself.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.skw.environment.utils.ThreadContextClassLoaderUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class AsyncAction {
    /**
     * Maps a context name to the queue keys created for it. Entries are added only inside the
     * queues lock in addTask, and a null context is never recorded.
     */
    private static Map<String, List<String>> DOMAIN_CUSTOM_BY_CONTEXT = new HashMap<String, List<String>>();
    private static final String MAIN_QUEUE = "__main", MAIN_CONTEXT = "__core";
    /**
     * Maps a queue key to its pending tasks. A queue stays in the map after it is emptied, so its
     * worker keeps waiting on it.
     */
    private static Map<String, List<AsyncTask>> queues = new HashMap<String, List<AsyncTask>>();

    public static void addTask(AsyncTask task) throws Exception {
        addTask(MAIN_QUEUE, task);
    }

    /**
     * insere uma tarefa assincrona na fila domain
     * 
     * @param domain: Uma string com o nome de um domínio
     * @param task: uma instancia de tarefa
     */
    public static void addTask(String domain, AsyncTask task) throws Exception {
        // The body must be set with setTaskBody before queuing. Otherwise an IllegalStateException
        // registered through SKError is thrown and nothing is queued.
        if (task.runnable == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01176",
                    new IllegalStateException("Task sem corpo de execução: " + task.description));
        }

        String context, queueDomain;
        synchronized (AsyncAction.class) {
            context = ThreadContextClassLoaderUtil.resolveContextNameClassLoader();
            // The key is 'context.domain'. For example, addTask(task) from a thread with no
            // context name gives '__core.__main'.
            queueDomain = resolveQueueDomain(context, domain);
        }

        List<AsyncTask> queue = null;
        synchronized (queues) {
            queue = queues.get(queueDomain);
            if (queue == null) {
                // Creating the queue, recording the key for the context and starting the worker
                // all happen under the queues lock, so two callers cannot start two workers for
                // one key.
                queues.put(queueDomain, queue = new ArrayList<AsyncTask>());
                addReferenceDomainCustomByContext(context, queueDomain);

                // inicia o worker
                Thread t = new Thread(new QueueProcessor(queue), "AsyncAction.worker." + queueDomain);
                // The worker is a daemon so that an idle worker, which waits indefinitely on an
                // empty queue, does not keep the JVM from exiting.
                t.setDaemon(true);
                t.start();
            }
        }

        synchronized (queue) {
            queue.add(task);
            // Wakes the worker blocked in queue.wait(). The add and the notify hold the same queue
            // lock that the worker waits on.
            queue.notifyAll();
        }
    }

    private static String resolveQueueDomain(String contextModule, String domain) {
        return String.format("%s.%s", contextModule == null ? AsyncAction.MAIN_CONTEXT : contextModule, domain);
    }

    public static boolean containsTaskQueued(String name) {
        return containsTaskQueued(MAIN_QUEUE, name);
    }

    public static boolean containsTaskQueued(String domain, String name) {
        List<AsyncTask> queue = null;
        synchronized (queues) {
            // Matches every queue whose key ends with the domain text, across all contexts, and
            // merges their tasks. A task the worker has already taken is no longer in any list and
            // is not found.
            queue = queues.entrySet().stream().filter(entry -> entry.getKey().endsWith(domain))
                    .flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList());
        }
        if (queue == null)
            return false;

        List<AsyncTask> localQ = null;

        synchronized (queue) {
            if (queue.isEmpty())
                return false;

            localQ = new ArrayList<>(queue);
        }

        for (AsyncTask asyncTask : localQ) {
            if (asyncTask.description.equals(name))
                return true;
        }

        return false;
    }

    public static int getPendingTaskCountByContext(String context) {
        List<String> referencesContext = getReferencesDomainCustomByContext(context);
        if (referencesContext == null)
            return 0;

        // Tasks still in the lists have not been taken by a worker yet, so this sums the waiting
        // tasks of the context's queues. Keys with no queue are skipped.
        return referencesContext.stream()
                .map(queues::get)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(task -> !AsyncTaskStatus.DONE.equals(task.status))
                .mapToInt(task -> 1)
                .sum();
    }

    public static void cancelTasksByContext(String context) {
        List<String> referencesContext = getReferencesDomainCustomByContext(context);
        if (referencesContext == null) {
            System.out.println(String.format("Não foi possível encontrar nenhuma referência de domínio customizado do contexto '%s'.", context));
            return;
        }

        // Clearing drops only tasks that are still waiting; a task already running carries on.
        synchronized (queues) {
            referencesContext.stream()
                    .map(queues::get)
                    .filter(Objects::nonNull)
                    .forEach(List::clear);
        }
    }

    private static void addReferenceDomainCustomByContext(String domain) {
        addReferenceDomainCustomByContext(ThreadContextClassLoaderUtil.resolveContextNameClassLoader(), domain);
    }

    private static void addReferenceDomainCustomByContext(String context, String domain) {
        if (context == null)
            return;

        List<String> domains = DOMAIN_CUSTOM_BY_CONTEXT.computeIfAbsent(context, k -> new ArrayList<String>());
        if (domains.contains(domain))
            return;

        domains.add(domain);
    }

    private static List<String> getReferencesDomainCustomByContext(String context) {
        return DOMAIN_CUSTOM_BY_CONTEXT.get(context);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////// CLASSES AUXILIARES
    // ///////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////

    public static class AsyncTask {
        private String description;
        private boolean useJapeSession;
        private boolean useTransaction;
        private Runnable runnable;
        private AsyncTaskStatus status = AsyncTaskStatus.WAITING;

        public AsyncTask(String description, boolean useJapeSession, boolean useTransaction) {
            this.description = description;
            // A transaction needs a JapeSession, so useTransaction=true also forces
            // useJapeSession.
            this.useJapeSession = useJapeSession || useTransaction;
            this.useTransaction = useTransaction;
        }

        public void setTaskBody(Runnable runnable) {
            this.runnable = runnable;
        }

        public void setStatus(AsyncTaskStatus status) {
            this.status = status;
        }

        public AsyncTaskStatus getStatus() {
            return status;
        }
    }

    public static enum AsyncTaskStatus {
        WAITING, RUNNING, DONE
    }

    private static class QueueProcessor implements Runnable {
        private List<AsyncTask> queue;

        QueueProcessor(List<AsyncTask> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            // An InterruptedException from wait() falls into the empty catch below and ends the
            // worker loop.
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    AsyncTask toRun;
                    synchronized (queue) {
                        while (queue.isEmpty())
                            queue.wait();

                        toRun = queue.remove(0);
                    }

                    execTask(toRun);
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }

        private void execTask(AsyncTask currentTask) {
            currentTask.setStatus(AsyncTaskStatus.RUNNING);
            try {
                if (currentTask.useJapeSession) {
                    execWithJape(currentTask);
                } else {
                    currentTask.runnable.run();
                }
            } catch (Exception e) {
                System.out.println("Erro na execução da task " + currentTask.description);
                e.printStackTrace();
            } finally {
                // DONE is set even when the body throws, so a failed task counts as finished and
                // is only reported on standard output.
                currentTask.setStatus(AsyncTaskStatus.DONE);
            }
        }

        private void execWithJape(final AsyncTask task) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                if (task.useTransaction) {
                    // With useTransaction the body runs inside execWithTX on the open session.
                    // Otherwise it runs in the session without a transaction, and the session is
                    // closed in either case.
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            task.runnable.run();
                        }
                    });
                } else {
                    task.runnable.run();
                }
            } finally {
                JapeSession.close(hnd);
            }
        }
    }
}
