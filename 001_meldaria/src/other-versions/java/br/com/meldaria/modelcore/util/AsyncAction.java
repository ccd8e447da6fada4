/*
 * Runs background tasks on named queues. addTask starts one daemon worker thread the first time a
 * domain is used, and that thread serves its queue in FIFO order. The shared queues map is guarded
 * by its own lock and each queue list by another; workers wait on their queue, and addTask
 * notifies them. A task may run inside a JapeSession, optionally within a transaction, and its
 * status moves from WAITING to RUNNING to DONE.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AsyncAction
{

    private static final String MAIN_QUEUE = "__main";
    /**
     * Maps each domain name to its task list; it is read and written only while holding this map's
     * monitor.
     */
    private static Map queues = new HashMap();

    public AsyncAction()
    {
    }

    public static void addTask(AsyncTask task)
        throws Exception
    {
        addTask("__main", task);
    }

    /**
     * A task without a body is refused before any queue or thread is created. The map lock is
     * released before the queue lock is taken, so adding to one domain does not block lookups of
     * other domains.
     */
    public static void addTask(String domain, AsyncTask task)
        throws Exception
    {
        if(task.runnable == null){
            throw SKError.registry(TSLevel.ERROR, "CORE_E01176", new IllegalStateException("Task sem corpo de execução: " + task.description));
        }else{
            List queue = null;
            synchronized(queues)
            {
                queue = (List)queues.get(domain);
                if(queue == null)
                {
                    queues.put(domain, queue = new ArrayList());
                    Thread t = new Thread(new QueueProcessor(queue), "AsyncAction.worker." + domain);
                    t.setDaemon(true);
                    t.start();
                }
            }
            synchronized(queue)
            {
                queue.add(task);
                queue.notifyAll();
            }
            return;
        }
    }

    public static boolean containsTaskQueued(String name)
    {
        return containsTaskQueued("__main", name);
    }

    /**
     * Sees only tasks still waiting, because the worker removes a task before running it. The list
     * is copied under the lock so the scan does not hold up the worker.
     */
    public static boolean containsTaskQueued(String domain, String name)
    {
        List queue = null;
        synchronized(queues)
        {
            queue = (List)queues.get(domain);
        }
        if(queue == null)
            return false;
        List localQ = null;
        synchronized(queue)
        {
            if(queue.isEmpty())
                return false;
            localQ = new ArrayList(queue);
        }
        AsyncTask asyncTask;
        for(Iterator iterator = localQ.iterator(); iterator.hasNext();)
        {
            asyncTask = (AsyncTask)iterator.next();
            if(asyncTask.description.equals(name))
                return true;
        }

        return false;
    }

    public static class AsyncTask
    {

        private String description;
        private boolean useJapeSession;
        private boolean useTransaction;
        private Runnable runnable;
        private AsyncTaskStatus status;

        public AsyncTask(String description, boolean useJapeSession, boolean useTransaction)
        {
            status = AsyncTaskStatus.WAITING;
            this.description = description;
            // Asking for a transaction implies a session, because execWithJape opens the session
            // that execWithTX runs in.
            this.useJapeSession = useJapeSession || useTransaction;
            this.useTransaction = useTransaction;
        }

        public void setTaskBody(Runnable runnable)
        {
            this.runnable = runnable;
        }

        public void setStatus(AsyncTaskStatus status)
        {
            this.status = status;
        }

        public AsyncTaskStatus getStatus()
        {
            return status;
        }
    }

    public static enum AsyncTaskStatus
    {

        WAITING, RUNNING, DONE;

        private AsyncTaskStatus()
        {
        }
    }

    private static class QueueProcessor
        implements Runnable
    {

        private List queue;

        QueueProcessor(List queue)
        {
            this.queue = queue;
        }

        @Override
        public void run()
        {
            try
            {
                // An interrupt during wait raises InterruptedException, which the outer catch
                // absorbs, and that ends this worker's loop.
                while(!Thread.currentThread().isInterrupted())
                {
                    AsyncTask toRun;
                    synchronized(queue)
                    {
                        // Waits in a loop, so a wakeup that finds the queue empty waits again
                        // before removing the head.
                        for(; queue.isEmpty(); queue.wait());
                        toRun = (AsyncTask)queue.remove(0);
                    }
                    execTask(toRun);
                    Thread.yield();
                }
            }catch(Exception exception) { }
        }

        /**
         * Exceptions from the task body are printed and swallowed, so one failing task does not
         * stop the worker. The status becomes DONE even on failure.
         */
        private void execTask(AsyncTask currentTask)
        {
            currentTask.setStatus(AsyncTaskStatus.RUNNING);
            try
            {
                if(currentTask.useJapeSession)
                    execWithJape(currentTask);
                else
                    currentTask.runnable.run();
            }
            catch(Exception e)
            {
                System.out.println("Erro na execução da task " + currentTask.description);
                e.printStackTrace();
            }
            finally
            {
                currentTask.setStatus(AsyncTaskStatus.DONE);
            }
        }

        private void execWithJape(final AsyncTask task)
            throws Exception
        {
            JapeSession.SessionHandle hnd = null;
            try
            {
                hnd = JapeSession.open();
                if(task.useTransaction)
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx()
                            throws Exception
                        {
                            task.runnable.run();
                        }

                    }
);
                else
                    task.runnable.run();
            }
            finally
            {
                JapeSession.close(hnd);
            }
        }
    }
}
