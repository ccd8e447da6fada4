/*
 * Builds metadata for an entity created on another node and registers it in the DWF entity facade,
 * so this node can use that entity. Both entityName and isHierarchy are required; when isHierarchy
 * is true, a listener descriptor that supplies only the HierarquiaListener class name is attached.
 * Metadata is read through a connection from the java:/MGEDS data source, which is closed
 * afterwards.
 */
package br.com.meldaria.modelcore.cluster.event;

import br.com.meldaria.cluster.ClusterEventProcessor;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.sql.Connection;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class EntityMetadataCreateEventProcessor implements ClusterEventProcessor
{
    @Override
    public void process(Event event)
    {
        Connection c = null;
        
        try
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            String entityName = event.getParam("entityName");
            String isHierarchy = event.getParam("isHierarchy");
            
            // Missing either parameter logs an error and registers nothing.
            if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(isHierarchy))
            {
                Log.error("Parametro invalido para o processador de evento: entityMetadataCreate");
                return;
            }
            
            EventListener eventListener = null;
            
            // When this is false, buildEntityMetadata receives a null listener.
            if (StringUtils.toBoolean(isHierarchy))
            {
                eventListener = new EventListener()
                {
                    public String getClassName()
                    {
                        return HierarquiaListener.class.getName();
                    }
                    
                    public Map getExcludeMethods()
                    {
                        return null;
                    }
                    
                    public Map getIncludeMethods()
                    {
                        return null;
                    }
                    
                    public PersistenceEventListener getListenerInstance()
                    {
                        return null;
                    }
                    
                    public void setListenerInstance(PersistenceEventListener listenerInstance)
                    {
                    }
                };
            }
            
            // The data source is looked up again for every event.
            Context initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:/MGEDS");

            Connection con = null;
            
            try
            {
                // The raw pooled connection is wrapped by ConnectionProxy before it is used.
                con = ConnectionProxy.wrapConnection(dataSource.getConnection());
                
                EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(entityName, eventListener, con);
                
                dwfEntityFacade.registryEntity(entity);
            }
            finally
            {
                // Skips close when the connection is already closed.
                if (con != null && !con.isClosed())
                {
                    con.close();
                }
                
            }
        }
        catch (Exception e)
        {
            // Every failure, including lookup and metadata building, is printed and the event is
            // dropped.
            e.printStackTrace();
        }
    }
}
