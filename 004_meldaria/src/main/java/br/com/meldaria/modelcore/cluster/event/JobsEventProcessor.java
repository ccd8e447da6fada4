/*
 * Answers job-control requests from other nodes and writes each answer to the distributed map
 * skw.cluster.jobs.info under the event's mapKey, where the requester can read it. Only a node for
 * which isNodeRunningJobs is true handles list, refresh, start and stop requests; clearCache is
 * handled on every node. Listing methods store the scheduler's text, actions store "true", and any
 * failure stores "_-err-_" followed by the message.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;

import com.meldaria.util.BigDecimalUtil;

import java.util.Map;

public class JobsEventProcessor implements ClusterEventProcessor
{
    @Override
    public void process(Event event)
    {
        String method = event.getParam("method");
        String mapKey = event.getParam("mapKey");
        String nameRegisteredScheduler = event.getParam("nameRegisteredScheduler");
        
        Log.info("JobsEventProcessor: ",method,mapKey);
        
        // The clearCache test lets every node drop its cached custom module, while other methods
        // need the scheduler that only the job node runs.
        if("clearCache".equals(method) || ScheduledActionsUtils.isNodeRunningJobs())
        {
            Map mapInfoRet = ClusterFactory.getDistributedMap("skw.cluster.jobs.info");
            
            // A method name that matches no branch writes nothing to the map.
            try
            {
                if ("listJobs".equals(method))
                {
                    Log.info("listJobs");
                    String jobsRunning = ScheduledActionsUtils.getSchedulerRuntime(false, nameRegisteredScheduler).listJobs();
                    mapInfoRet.put(mapKey, jobsRunning);
                }
                else if ("listRunningJobs".equals(method))
                {
                    Log.info("listRunningJobs");
                    String jobsRunning = ScheduledActionsUtils.getSchedulerRuntime(false, nameRegisteredScheduler).listRunningJobs();   
                    mapInfoRet.put(mapKey, jobsRunning);
                }
                else if ("refreshJob".equals(method))
                {
                    String jobUID = event.getParam("jobUID");
                    Log.info("refreshJob ",jobUID);
                    // A missing jobUID throws here, and the error branch below records it under
                    // mapKey.
                    ScheduledActionsUtils.getSchedulerRuntime(false, nameRegisteredScheduler).refreshJob(jobUID.toString());
                    mapInfoRet.put(mapKey, "true");
                }
                else if ("startJob".equals(method))
                {
                    String jobUID = event.getParam("jobUID");
                    Log.info("startJob ",jobUID);
                    ScheduledActionsUtils.getSchedulerRuntime(false, nameRegisteredScheduler).startJob(jobUID.toString());
                    mapInfoRet.put(mapKey, "true");
                }
                else if ("stopJob".equals(method))
                {
                    String jobUID = event.getParam("jobUID");
                    Log.info("stopJob ",jobUID);
                    ScheduledActionsUtils.getSchedulerRuntime(false, nameRegisteredScheduler).stopJob(jobUID.toString());
                    mapInfoRet.put(mapKey, "true");
                }
                else if ("clearCache".equals(method))
                {
                    String moduleID = event.getParam("moduleID");
                    Log.info("clearCache ",moduleID);
                    // moduleID is converted by BigDecimalUtil.valueOf before the module is
                    // invalidated.
                    CustomModuleLoader.invalidateModule(BigDecimalUtil.valueOf(moduleID));
                    mapInfoRet.put(mapKey, "true");
                }
            }
            catch (Exception e)
            {
                // Example: an exception with no message stores "_-err-_[NPE]"; one with message
                // "x" stores "_-err-_x".
                String msg = e.getMessage() == null ? "[NPE]" : e.getMessage();
                mapInfoRet.put(mapKey, "_-err-_" + msg);
            }
        }
        else
        {
            // Nodes that skip the request write nothing, so the requester's answer comes only from
            // the job node.
            Log.info(" jobs não roda aqui");
        }
    }
}
