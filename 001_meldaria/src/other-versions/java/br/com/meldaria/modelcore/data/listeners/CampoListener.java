/*
 * Persistence listener for field records. On load it fills in the primary-key flag, the column
 * metadata and a localized description. On insert it assigns a default ORDEM. After any insert,
 * update or delete it broadcasts MODIFIED. Column and key metadata come from getMetaData, which
 * builds one TableMetaData per table from the DAO of the table's first loadable root instance and
 * caches it in metaDataByTable under the map's own lock.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOListener;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CampoListener extends PersistenceEventAdapter
{
    /**
     * Cache of TableMetaData keyed by table name; the map itself is the lock for every rebuild and
     * removal.
     */
    private Map metaDataByTable = new HashMap();

    public CampoListener()
    {
    }

    public void afterLoadValueObject(PersistenceEvent event) throws Exception
    {
        // While this session property is true, loaded fields are left exactly as read.
        if (((Boolean)JapeSession.getProperty("__IMPORTANDO_ENTIDADE__", Boolean.FALSE)).booleanValue())
            return;
        CampoVO vo = (CampoVO)event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        // Opens the session before the metadata and description lookups, which query through the
        // event's JDBC wrapper.
        jdbc.openSession();
        TableMetaData md = getMetaData(vo, event);
        // This is a membership test only, because primaryKeys maps each key field name to null.
        vo.setEhPrimaryKey(new Boolean(md.primaryKeys.containsKey(vo.getNome())));
        // The value may be the failing proxy that getMetaData stores for a field its DAO does not
        // know.
        vo.setMetadata((DBColumnMetadata)md.columnMetaData.get(vo.getNome()));
        vo.setDescricao(I18nManager.getInstance().getDescricaoCampo(jdbc, vo.getNumero(), vo.getNomeTabela(), vo.getNome(), vo.getDescricao()));
    }

    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        CampoVO vo = (CampoVO)event.getVo();
        // ORDEM is assigned only when the caller left it null; an explicit order is kept.
        if (vo.getOrdem() == null)
        {
            JdbcWrapper jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            // Key fields, detected through database metadata, and fields whose sistema is "S" all
            // get order -1.
            if (isPrimaryKey(vo.getNome(), vo.getNomeTabela(), jdbc.getConnection()) || "S".equals(vo.getSistema()))
            {
                vo.setOrdem(BigDecimalUtil.valueOf(-1L));
            } else
            {
                NativeSql nativeSql = new NativeSql(jdbc);
                nativeSql.addParameter(vo.getNomeTabela());
                // Reads the highest order already used in this table; MAX ignores rows whose ORDEM
                // is null.
                ResultSet rset = nativeSql.executeQuery("SELECT MAX(ORDEM) FROM TDDCAM WHERE NOMETAB = ?");
                // Starting at -1 means an empty table, or one with only null orders, yields 0
                // after the increment. With MAX 7 the result is 8; intValue drops any fraction, so
                // 7.5 also gives 8.
                int ultimo = -1;
                if (rset.next())
                {
                    BigDecimal ultimaOrdem = rset.getBigDecimal(1);
                    if (ultimaOrdem != null)
                        ultimo = ultimaOrdem.intValue();
                }
                NativeSql.releaseResources(nativeSql);
                ultimo++;
                vo.setOrdem(BigDecimalUtil.valueOf(ultimo));
            }
        }
    }

    /**
     * Returns the cached metadata for the field's table, rebuilding it when stale, and adds a
     * placeholder for a field the DAO lacks. Throws when no metadata can be built.
     */
    private TableMetaData getMetaData(CampoVO vo, PersistenceEvent event) throws Exception
    {
        TableMetaData tbMd = null;
        // The whole check-and-rebuild runs under the map's lock, so concurrent loads build a
        // table's entry once.
        synchronized (metaDataByTable)
        {
            String tableName = vo.getNomeTabela();
            tbMd = (TableMetaData)metaDataByTable.get(tableName);
            // Rebuilds when there is no entry, when the DAO cache was invalidated after the
            // entry's loadTime, or when the table's entity was loaded after it.
            if (tbMd == null || event.getTargetDAO().getLastCacheInvalidateTime() > tbMd.loadTime || EntityLoadingUtils.getEntityLoadTimeByTable(tbMd.tableName) > tbMd.loadTime)
            {
                metaDataByTable.remove(tableName);
                JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
                jdbcWrapper.openSession();
                // Candidates are the table's root instances in NUINSTANCIA order; the first one
                // whose DAO can be obtained is used.
                PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT RTRIM(NOMEINSTANCIA), NUINSTANCIAEXT FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL ORDER BY NUINSTANCIA ");
                pstm.setString(1, tableName);
                ResultSet rset = null;
                EntityDAO dao = null;
                Map pkMembers = new HashMap();
                try
                {
                    for (rset = pstm.executeQuery(); rset.next();)
                    {
                        String nomeInstancia = rset.getString(1);
                        try
                        {
                            dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(nomeInstancia);
                            break;
                        }
                        catch (Exception ignored)
                        {
                            // A failing instance is skipped; its error is printed only when
                            // NUINSTANCIAEXT is set, and is otherwise dropped silently.
                            BigDecimal nuInstExt = rset.getBigDecimal(2);
                            if (nuInstExt != null)
                            {
                                System.out.println((new StringBuilder()).append("Erro ao buscar DAO para '").append(nomeInstancia).append("' para a tabela '").append(tableName).append("'").toString());
                                ignored.printStackTrace();
                            }
                            continue;
                        }
                    }

                }
                finally
                {
                    JdbcUtils.closeResultSet(rset);
                }
                // If no instance yields a DAO, tbMd keeps what was read earlier (null or the old
                // entry) and that is stored back. A null entry triggers the error below and a
                // retry on the next call.
                if (dao != null)
                {
                    PersistentObjectUID uid = dao.getSQLProvider().getPkObjectUID();
                    EntityPropertyDescriptor pks[] = uid.getFieldDescriptors();
                    // pkMembers serves as a set of key field names, with every value null.
                    for (int i = 0; i < pks.length; i++)
                        pkMembers.put(pks[i].getField().getName(), null);

                    tbMd = new TableMetaData(tableName);
                    tbMd.primaryKeys = pkMembers;
                    Map entityFields = dao.getSQLProvider().getAllFieldsByName();
                    EntityPropertyDescriptor pd;
                    // Maps every entity field name to its column metadata.
                    for (Iterator ite = entityFields.entrySet().iterator(); ite.hasNext(); tbMd.columnMetaData.put(pd.getField().getName(), pd.getColumnMetadata()))
                        pd = (EntityPropertyDescriptor)((java.util.Map.Entry)ite.next()).getValue();

                }
                metaDataByTable.put(tableName, tbMd);
            }
        }
        // The error is registered as CORE_E03945 before it is thrown.
        if (tbMd == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03945", new Exception((new StringBuilder()).append("N\343o foi possivel obter metadados para a tabela '").append(vo.getNomeTabela()).toString()));
        // The placeholder goes into the cached map, so later loads of this field reuse it until
        // the table entry is rebuilt or removed.
        if (!tbMd.columnMetaData.containsKey(vo.getNome()))
        {
            // Fields without a base instance get a metadata proxy that fails on use
            DBColumnMetadata metadata = (DBColumnMetadata)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {
                DBColumnMetadata.class
            }, new TransientMetadataHandler(vo));
            tbMd.columnMetaData.put(vo.getNome(), metadata);
        }
        return tbMd;
    }

    /**
     * Asks JDBC DatabaseMetaData for the table's primary key columns in the schema named after the
     * connected user. Each COLUMN_NAME (result column 4) is compared exactly with fieldName, and
     * the method returns false once the rows run out.
     */
    private boolean isPrimaryKey(String fieldName, String tableName, Connection c) throws Exception
    {
        DatabaseMetaData md = c.getMetaData();
        ResultSet rset = md.getPrimaryKeys(null, md.getUserName(), tableName);
        do
        {
            if (!rset.next())
                return false;
        } while (!fieldName.equals(rset.getString(4)));
        return true;
    }

    /**
     * Backs the placeholder metadata: any DBColumnMetadata call throws an IllegalStateException,
     * registered as CORE_E03946, that names the table and field.
     */
    private class TransientMetadataHandler implements InvocationHandler
    {

        CampoVO vo;

        public TransientMetadataHandler(CampoVO vo)
        {
            this.vo = vo;
        }

        public Object invoke(Object proxy, Method method, Object args[]) throws Throwable
        {
            // Methods declared elsewhere, such as Object's toString, equals and hashCode, run on
            // the handler itself, so the proxy can still be printed or used as a map key.
            if (method.getDeclaringClass().equals(DBColumnMetadata.class))
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03946", new IllegalStateException((new StringBuilder()).append("N\343o existe nenhuma inst\342ncia base definida: ").append(vo.getNomeTabela()).append(".").append(vo.getNome()).toString()));
            else
                return method.invoke(this, args);
        }
    }

    /**
     * One table's key field names and column metadata, stamped with the time the entry was built.
     */
    private class TableMetaData
        implements EntityDAOListener
    {

        Map columnMetaData;
        Map primaryKeys;
        String tableName;
        /**
         * Set in milliseconds at construction and compared with DAO invalidation and entity load
         * times to detect staleness.
         */
        long loadTime;

        /**
         * Removes this table's entry from the shared cache when told that its DAO was finalized,
         * so the next load rebuilds it.
         */
        public void daoFinalized(EntityDAO dao)
        {
            synchronized (metaDataByTable)
            {
                metaDataByTable.remove(tableName);
            }
        }

        public void daoInitialized(EntityDAO dao)
        {
        }

        TableMetaData(String name)
        {
            tableName = name;
            columnMetaData = new HashMap();
            loadTime = System.currentTimeMillis();
        }
    }
    
    /**
     * The event argument is unused; receivers get only the MODIFIED name with a null payload.
     */
    private void fireBroadcastEvent(PersistenceEvent event)
	{
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

    public void afterDelete(PersistenceEvent event) throws Exception
    {
        fireBroadcastEvent(event);
    }

    public void afterInsert(PersistenceEvent event) throws Exception
    {
        fireBroadcastEvent(event);
    }

    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        fireBroadcastEvent(event);
    }
}
