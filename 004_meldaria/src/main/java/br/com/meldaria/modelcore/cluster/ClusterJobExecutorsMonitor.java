/*
 * Keeps one cluster node as the runner of scheduled jobs, using the TSIPAR row keyed CLUJOBEXECTR
 * as a shared heartbeat. Every two seconds run opens a session and reads the stored id, which is
 * the JVM name plus a database timestamp. It then creates the row if it is absent, refreshes the
 * row if this node wrote it last, or takes it over when the stored stamp is more than twenty
 * seconds behind this node's previous stamp. On creating or taking over the row it starts the job
 * starter on its own thread and flags the node in the distributed map. The loop ends only when the
 * running thread's interrupt flag is seen at the top of an iteration.
 */
package br.com.meldaria.modelcore.cluster;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

public class ClusterJobExecutorsMonitor extends Thread
{
    /**
     * Prefix of every id this node writes, so ids from different JVMs differ even when their
     * timestamps match.
     */
    private static final String JVM_NAME = ManagementFactory.getRuntimeMXBean().getName();
    private static final String PARAM_CLUSTER_JOB_EXECUTOR = "CLUJOBEXECTR";
    /**
     * The id this node last generated, in the form JVM_NAME:millis; it stays null until the first
     * iteration fills it.
     */
    private String currentAppId;
    private static final long TWO_SECONDS = 2 * 1000;
    /**
     * Takeover threshold: ten missed two-second heartbeats.
     */
    private static final long TWENTH_SECONDS = 20 * 1000;
    private Runnable jobsStarter;
    /**
     * Shared across the cluster; only the jobStarted entry is written here.
     */
    private Map infoMap;
    
    public ClusterJobExecutorsMonitor(final Runnable jobsStarter)
    {
        this.infoMap = ClusterFactory.getDistributedMap("skw.cluster.helper.map");
        this.jobsStarter = jobsStarter;
    }
    
    public void run()
    {
        // The facade is fetched once; a new JDBC session and JapeSession are opened and closed on
        // every iteration.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;
        
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                hnd = JapeSession.open();
                jdbcWrapper = dwfFacade.getJdbcWrapper();
                jdbcWrapper.openSession();
                
                // Gives the first iteration an id, so the split of currentAppId further down never
                // meets null.
                if(currentAppId == null)
                {
                    currentAppId = getNewAppId(jdbcWrapper);
                }
                
                boolean exists = checkIfClusterParamExists(jdbcWrapper);
                
                if(!exists)
                {
                    // No row exists yet, so this node claims the role outright without any age
                    // check.
                    currentAppId = getNewAppId(jdbcWrapper);
                    insertJobRunnerAppId(jdbcWrapper, currentAppId);

                    Thread jobs = new Thread(jobsStarter); // Para não travar o monitor.
                    jobs.start();

                    // Runs after the row is written and the jobs thread is started, so the map
                    // flag is only set once this node holds the row.
                    identifyServerAsJobExecutor();
                    Log.info("Jobs iniciados pelo servidor: " + currentAppId);
                }
                else
                {
                    String lastAppId = getLastAppId(jdbcWrapper);
                    
                    // Equal ids mean no other node has written since this node's last heartbeat,
                    // so it keeps the role by writing a fresh stamp.
                    if(lastAppId.equals(currentAppId))
                    {
                        currentAppId = getNewAppId(jdbcWrapper);
                        updateJobRunnerAppId(jdbcWrapper, currentAppId);
                    }
                    else
                    {
                        // Both stamps are the part after the colon that getNewAppId appends, and
                        // both come from the database clock, so nodes compare on one clock.
                        long lastAppExecution = Long.parseLong(lastAppId.split(":")[1]);
                        long currentAppExecution = Long.parseLong(currentAppId.split(":")[1]);
                        // The new id is taken after both old stamps are parsed, so the test below
                        // compares the stored stamp with this node's previous heartbeat time.
                        currentAppId = getNewAppId(jdbcWrapper);
                        
                        // Example: stored stamp 1000000 and this node's previous stamp 1021500
                        // give 21500 > 20000, so this node takes over; a live owner rewrites every
                        // ~2 s and keeps the gap small.
                        if(currentAppExecution - lastAppExecution > TWENTH_SECONDS)
                        {
                            updateJobRunnerAppId(jdbcWrapper, currentAppId);

                            Thread jobs = new Thread(jobsStarter);
                            jobs.start();                            
                            
                            identifyServerAsJobExecutor();
                            Log.info("Jobs iniciados pelo servidor: " + currentAppId);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both sessions are closed even when a step threw, before the pause.
                JdbcWrapper.closeSession(jdbcWrapper);
                JapeSession.close(hnd);
            }
            
            try
            {
                // Sets the heartbeat rate, which must stay well below TWENTH_SECONDS or a live
                // owner would look dead to other nodes.
                Thread.sleep(TWO_SECONDS);
            }
            catch (Exception ex) {
            	
            }            	
        }        
    }
    
    /**
     * Creates the control row with fixed descriptive columns and the id in TEXTO; run calls it
     * only after the count query found no row.
     */
    private void insertJobRunnerAppId(JdbcWrapper jdbcWrapper, String appId) throws Exception
    {
        String sql = "INSERT INTO TSIPAR (CHAVE, CODUSU, DESCRICAO, TIPO, MODULO, CLASSE, ABA, LOGICO, TEXTO)VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement stam = null;

        try
        {
            stam = jdbcWrapper.getPreparedStatement(sql);
            stam.setObject(1,PARAM_CLUSTER_JOB_EXECUTOR);
            stam.setObject(2,BigDecimal.ZERO);
            stam.setObject(3,"Identifica\u00e7\u00e3o do n\u00f3 que rodar\u00e1 os jobs no cluster");
            stam.setObject(4,"T");
            stam.setObject(5,"B");
            stam.setObject(6,"Diversos");
            stam.setObject(7,"Diversos");
            stam.setObject(8,"N");
            stam.setObject(9,appId);

            stam.executeUpdate();
        }
        finally
        {
            if (stam != null)
            {
                stam.close();
            }
        }
    }

    /**
     * Overwrites only TEXTO, the heartbeat id, of the control row.
     */
    private void updateJobRunnerAppId(JdbcWrapper jdbcWrapper, String appId) throws Exception
    {
        String sql = "UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = ? ";
        PreparedStatement stam = null;

        try
        {
            stam = jdbcWrapper.getPreparedStatement(sql);
            stam.setObject(1, appId);
            stam.setObject(2, PARAM_CLUSTER_JOB_EXECUTOR);

            stam.executeUpdate();
        }
        finally
        {
            if (stam != null)
            {
                stam.close();
            }
        }
    }
    
    /**
     * Returns null when no row matches; run calls it only after checkIfClusterParamExists returned
     * true.
     */
    private String getLastAppId(JdbcWrapper jdbcWrapper) throws Exception
    {
        String appId = null;
        String sql = "SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?";
        PreparedStatement stam = null;
        ResultSet rs = null;

        try
        {
            stam = jdbcWrapper.getPreparedStatement(sql);
            stam.setString(1, PARAM_CLUSTER_JOB_EXECUTOR);

            rs = stam.executeQuery();

            if (rs.next())
            {
                appId = rs.getString(1);
            }
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }

            if (stam != null)
            {
                stam.close();
            }
        }
        return appId;
    }

    /**
     * True when at least one row has key CLUJOBEXECTR; false when the count is zero or no result
     * row is returned.
     */
    private boolean checkIfClusterParamExists(JdbcWrapper jdbcWrapper) throws Exception
    {
        boolean existe = false;
        String sql = "SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = ?";
        PreparedStatement stam = null;
        ResultSet rs = null;
        
        try 
        {
            stam = jdbcWrapper.getPreparedStatement(sql);
            stam.setString(1, PARAM_CLUSTER_JOB_EXECUTOR);
            
            rs = stam.executeQuery();
            
            if (rs.next()) 
            {
                existe = rs.getInt(1) > 0;
            }
        } 
        finally 
        {
            if (rs != null)
            {
                rs.close();
            }
            
            if (stam != null) 
            {
                stam.close();
            }
        }
        
        return existe;
    }

    private void identifyServerAsJobExecutor() throws Exception
    {
        // Set to true here and never reset anywhere in this class.
        infoMap.put("jobStarted",true); // mantem o estado do servidor que está rodando os jobs
        ClusterFactory.getServerInstance().setupRuntimeInfo();
    }

    /**
     * Reads the time from the database rather than the local clock, so stamps from different nodes
     * are comparable; returns 0 when the query yields no row.
     */
    private long getCurrentTimeMillis(JdbcWrapper jdbcWrapper) throws Exception 
    {
        String sql = "SELECT CURRENT_TIMESTAMP FROM DUAL ";
        Statement stam = null;
        ResultSet rs = null;
        
        try 
        {
            stam = jdbcWrapper.getConnection().createStatement();
            rs = stam.executeQuery(sql);
            
            if (!rs.next())
            {
                return 0;
            }

            return rs.getTimestamp(1).getTime();
        } 
        finally 
        {
            if (rs != null)
            {
                rs.close();
            }
            
            if (stam != null)
            {
                stam.close();
            }
        }
    }

    /**
     * Example: JVM name "node" and database time 123456 give "node:123456".
     */
    private String getNewAppId(JdbcWrapper jdbcWrapper) throws Exception
    {
        return JVM_NAME + ":" + getCurrentTimeMillis(jdbcWrapper);    
    }

}
