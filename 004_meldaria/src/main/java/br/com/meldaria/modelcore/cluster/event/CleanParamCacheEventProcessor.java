/*
 * On a cleanParamCache event, clears every parameter cache and the data dictionary cache, then
 * applies a new session timeout when the changed parameter is TRATIMEOUT.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.parameter.client.ParameterManagerFactory;

public class CleanParamCacheEventProcessor implements ClusterEventProcessor
{
    @Override
    public void process(Event event)
    {
        Log.info("CleanParamCacheEventProcessor "+event);
        ParameterManagerFactory.getInstance().clearAllCaches();
        DataDictionaryCache.getSingleton().invalidateCache();
        
        // Both caches are cleared before this point, so a failure in the timeout check cannot stop
        // them from being cleared.
        try
        {
            verificarParametros(event);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void verificarParametros(Event event) throws Exception
    {
        String operation = event.getParam("operation");
        // Events with no operation, or with the delete operation, change no timeout.
        if (operation != null && !operation.equals("delete"))
        {
            String chave = event.getParam("chave");
            String inteiro = event.getParam("inteiro");

            if ("TRATIMEOUT".equals(chave))
            {
                // A non-numeric value throws here and is caught and printed by process.
                int timeout = Integer.parseInt(inteiro);

                // Example: "30" sets a timeout of 30; "0" or "-5" keeps the current timeout.
                if (timeout > 0)
                {
                    SessionManager.Timeout.getInstance().setSessionTimeout(timeout);
                }
            }
        }
    }
}
