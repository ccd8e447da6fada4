/*
 * Reacts to cluster connection changes: on the first CONNECTED event it registers the cluster
 * event processors by name, broadcasts a registration message and starts a daemon thread that
 * competes for the job-running role. That thread blocks on the distributed lock skw-jobs-lock and
 * then runs ClusterJobExecutorsMonitor inline, so the heartbeat loop runs only while this node
 * holds the lock. The lock is released whenever the monitor returns or throws, and the thread then
 * tries again. startJobCallback is passed to each new monitor and is what actually starts the
 * jobs.
 */
package br.com.meldaria.modelcore.cluster;

import br.com.meldaria.cluster.ClusterClient;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.ClusterServerEvent;
import br.com.meldaria.cluster.ClusterServerListener;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.modelcore.cluster.event.CleanParamCacheEventProcessor;
import br.com.meldaria.modelcore.cluster.event.CoreRuntimeParameterEventProcessor;
import br.com.meldaria.modelcore.cluster.event.EntityMetadataCreateEventProcessor;
import br.com.meldaria.modelcore.cluster.event.EntityMetadataRestartEventProcessor;
import br.com.meldaria.modelcore.cluster.event.InMemoryDatasetEventProcessor;
import br.com.meldaria.modelcore.cluster.event.JobsEventProcessor;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

public class ClusterServerListenerImpl implements ClusterServerListener
{
    private Runnable startJobCallback;
    /**
     * Ensures that later CONNECTED events, such as reconnects, neither register the processors
     * again nor start a second competing thread.
     */
    private boolean firtConnection = true;
    
    public ClusterServerListenerImpl(final Runnable callback)
    {
        this.startJobCallback = callback;
    }
    
    @Override
    public void clusterStateChanged(final ClusterServerEvent evt)
    {
        Log.info("clusterStateChanged "+firtConnection);
        switch (evt.getConnectionState())
        {
            case CONNECTED:

                if (firtConnection)
                {
                    connectClusterClient();

                    startJobs();

                    firtConnection = false;
                }

                break;

            default:
                break;
        }
    }

    private void connectClusterClient()
    {
        try
        {
            ClusterClient clusterClient = ClusterFactory.newClient();

            // Each string is an event name sent by other nodes; it selects the processor class of
            // the same name in the event package.
            clusterClient.addEventProcessor("entityMetadataRestart", new EntityMetadataRestartEventProcessor());
            clusterClient.addEventProcessor("cleanParamCache", new CleanParamCacheEventProcessor());
            clusterClient.addEventProcessor("inMemoryDataSet", new InMemoryDatasetEventProcessor());
            clusterClient.addEventProcessor("jobInfo", new JobsEventProcessor());
            clusterClient.addEventProcessor("entityMetadataCreate", new EntityMetadataCreateEventProcessor());
            clusterClient.addEventProcessor("runtimeParamOp", new CoreRuntimeParameterEventProcessor());

            // Sent after all processors are registered, so events that follow the broadcast find a
            // handler.
            initMessageToCluster();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Erro ao iniciar client do cluster: "+e.getMessage());
        }
    }

    private void startJobs()
    {
        Thread threadJobs = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean jobsStarted = false;

                while (!Thread.currentThread().isInterrupted())
                {
                    // Checked before every lock attempt; if the property is set to anything but
                    // "true", the thread ends for good.
                    if (!thisNodeShouldRunJobs())
                    {
                        Log.info("Devido a propriedade -Dskw.cluster.pref.run.job não conter o valor 'true', esse nó não se canditará a execução de jobs.");
                        break;
                    }
                    try
                    {
                        Log.info("Aguardando lock de controle de jobs...");
                        // Blocks until no other node holds the lock, so at most one node per
                        // cluster runs the monitor loop at a time.
                        ClusterFactory.getClientLock().lock("skw-jobs-lock"); 
                        Log.info(" ... lock ok");
                        ClusterJobExecutorsMonitor jobRunnerRegister = new ClusterJobExecutorsMonitor(startJobCallback);
                        // Called with run, not start, so the loop executes on this thread and the
                        // lock stays held for as long as the loop runs.
                        jobRunnerRegister.run();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.info("Erro ao obter lock distribudo: "+e.getMessage());
                    }
                    finally
                    {
                        // Released even after a failure, so another node can take the lock and
                        // later take over the job row.
                        ClusterFactory.getClientLock().release("skw-jobs-lock");
                    }
                }
            }
        }, "ClusterServerListener");

        // As a daemon this thread does not keep the JVM alive at shutdown.
        threadJobs.setDaemon(true);
        threadJobs.start();
    }
    
    private boolean thisNodeShouldRunJobs()
    {
        // Example: an absent property gives "true" and so true; "TRUE" gives false because the
        // comparison is case-sensitive.
        return "true".equals(System.getProperty("skw.cluster.pref.run.job", "true"));
    }

    /**
     * Affects only monitors created after this call, because each monitor copies the runnable when
     * it is constructed.
     */
    public void setCallback(Runnable r)
    {
        this.startJobCallback = r;
    }

    private void initMessageToCluster()
    {
        try
        {
            // Any failure to broadcast is dropped silently.
            MessageBroadcaster.getSingleton().sendMessage(new Message("cluster", "cluster.bp.registration.init", null, null));
        }
        catch (Exception e)
        {
        }
    }
}
