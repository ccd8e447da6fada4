/*
 * Forwards cache-invalidation requests from other nodes to InMemoryDataSet, choosing the call by
 * the method parameter and passing methodArg through. Every call passes false as the second
 * argument. Unknown method names do nothing.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.util.InMemoryDataSet;

import org.apache.commons.lang.ArrayUtils;

public class InMemoryDatasetEventProcessor implements ClusterEventProcessor 
{
    @Override
    public void process(Event event) 
    {
        String method = event.getParam("method");
        String methodArg = event.getParam("methodArg");
        
        Log.info("InMemoryDatasetEventProcessor: ",method, methodArg);
        
        if ("invalidateAll".equals(method)) 
        {
            InMemoryDataSet.invalidateAll(false);
        } 
        else if ("invalidateById".equals(method)) 
        {
            InMemoryDataSet.invalidateById(methodArg, false);
        } 
        else if ("tableWasModified".equals(method)) 
        {
            InMemoryDataSet.tableWasModified(methodArg, false);
        } 
        else if ("tableWasModifiedAsList".equals(method)) 
        {
            // Example: "A;B" marks tables A and B as modified; a null argument marks none.
            String[] tables = (methodArg != null) ? methodArg.split(";") : ArrayUtils.EMPTY_STRING_ARRAY;
            
            for (String tableName: tables) 
            {
                InMemoryDataSet.tableWasModified(tableName, false);
            }
        }
    }
}
