/*
 * Runs submitted tasks one at a time, in order of arrival, on a single background thread started
 * when the class loads. addTask appends to a shared list and wakes the worker; the worker takes
 * the oldest task and runs it outside the lock, optionally inside a Jape session and transaction,
 * then pauses 100 ms. Task status moves from WAITING to RUNNING to DONE, and reaches DONE even
 * when the body throws.
 */
package br.com.meldaria.modelcore.labs.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.List;

public class AsyncLabsAction {
    /**
     * Shared by callers and the worker thread; every access is synchronized on this list, and
     * removal from index 0 keeps first-in, first-out order.
     */
    private static List<AsyncLabsTask> queue = new ArrayList<AsyncLabsTask>();

    static {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        AsyncLabsTask toRun;
                        synchronized (queue) {
                            while (queue.isEmpty()) {
                                // The timed wait re-checks emptiness in a loop; an interrupt here
                                // or during the sleep throws into the empty catch, which ends the
                                // worker thread.
                                queue.wait(5000L);
                            }

                            toRun = queue.remove(0);
                        }

                        // Runs after leaving the synchronized block, so addTask and
                        // containsTaskQueued are not blocked while a task executes.
                        execTask(toRun);

                        Thread.sleep(100L);
                    }
                } catch (Exception e) {
                }
            }
        }, "AsyncLabsAction.executionThread").start();
    }

    private static void execTask(AsyncLabsTask currentTask) {

        currentTask.setStatus(AsyncLabsTaskStatus.RUNNING);

        try {
            if (currentTask.useJapeSession) {
                AsyncLabsAction.execWithJape(currentTask);
            }else{
                currentTask.runnable.run();
            }
        } catch (Exception e) {
            // The error is printed rather than rethrown, so the worker loop goes on to the next
            // task.
            System.out.println("Erro na execução da task " + currentTask.description);
            e.printStackTrace();
        } finally {
            currentTask.setStatus(AsyncLabsTaskStatus.DONE);
        }
    }

    private static void execWithJape(AsyncLabsTask task) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            if (task.useTransaction) {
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
            // Closed in finally so the session is released even if the body throws; hnd stays null
            // if open itself failed.
            JapeSession.close(hnd);
        }

    }

    public static void addTask(AsyncLabsTask task) throws Exception {
        // Checked before queuing so the worker never receives a task without a body.
        if (task.runnable == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03262",
                    new IllegalStateException("Task sem corpo de execução: " + task.description));
        }

        synchronized (queue) {
            queue.add(task);
            queue.notifyAll();
        }
    }

    public static boolean containsTaskQueued(String name) {
        synchronized (queue) {
            for (AsyncLabsTask asyncLabsTask : queue) {
                // Only tasks still waiting are searched; once the worker removes a task to run it,
                // its description no longer matches.
                if (asyncLabsTask.description.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static enum AsyncLabsTaskStatus {
        WAITING, RUNNING, DONE;
    }

    public static class AsyncLabsTask {
        private String description;
        private boolean useJapeSession;
        private boolean useTransaction;
        private Runnable runnable;
        private AsyncLabsTaskStatus status;

        public AsyncLabsTask(String description, boolean useJapeSession, boolean useTransaction) {
            this.status = AsyncLabsTaskStatus.WAITING;
            this.description = description;
            // A transaction needs a session, so (false, true) yields both flags true.
            this.useJapeSession = useJapeSession || useTransaction;
            this.useTransaction = useTransaction;
        }

        public void setTaskBody(Runnable runnable) {
            this.runnable = runnable;
        }

        public void setStatus(AsyncLabsTaskStatus status) {
            this.status = status;
        }

        public AsyncLabsTaskStatus getStatus() {
            return this.status;
        }
    }

}
