/*
 * Stores a runtime parameter sent by another node through CoreRuntimeParameter, but only when
 * name, value and type are all present.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.modelcore.evo.remoteparamcontrol.CoreRuntimeParameter;

public class CoreRuntimeParameterEventProcessor implements ClusterEventProcessor
{
    @Override
    public void process(Event event)
    {
        Log.info("CoreRuntimeParameterEventProcessor " + event);
        
        try
        {
            String key = event.getParam("name");
            String value = event.getParam("value");
            String type = event.getParam("type");

            // An event missing any of the three parameters is dropped without a log entry.
            if (key != null && value!= null && type != null)
            {
                CoreRuntimeParameter.getInstance().saveParameter(key, value, type);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
