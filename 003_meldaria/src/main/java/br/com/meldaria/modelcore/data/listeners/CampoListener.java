/*
 * Enriches field definition records and assigns their display order. When a field is loaded, it
 * gets a primary-key flag, column metadata and a translated description. The metadata comes from a
 * per-table cache built from the first root instance of the table that yields an entity DAO. That
 * cache is rebuilt once the DAO cache or the entity definition is newer than the cached copy.
 * Before an insert it fills in a missing order, and after every insert, update or delete it
 * broadcasts a MODIFIED event.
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

public class CampoListener extends PersistenceEventAdapter {
	/**
	 * TableMetaData keyed by table name. Every access to this map, including removal from
	 * TableMetaData, synchronizes on the map itself.
	 */
	private Map metaDataByTable;

	/**
	 * Backs placeholder metadata for fields with no column in the loaded entity. Any
	 * DBColumnMetadata method throws IllegalStateException naming table.field, while Object
	 * methods such as hashCode or toString run on the handler itself.
	 */
	private class TransientMetadataHandler implements InvocationHandler {
		CampoVO vo;

		public TransientMetadataHandler(CampoVO vo) {
			this.vo = vo;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass().equals(DBColumnMetadata.class)) {
				throw new IllegalStateException(
						"Não existe nenhuma instância base definida: " + vo.getNomeTabela() + "." + vo.getNome());
			}

			return method.invoke(this, args);
		}

	}

	private class TableMetaData implements EntityDAOListener {
		Map columnMetaData;
		Map primaryKeys;
		String tableName;
		/**
		 * Wall-clock build time. getMetaData rebuilds the entry when the DAO's last cache
		 * invalidation, or the table's entity load time, is later than this value.
		 */
		long loadTime;

		TableMetaData(String name) {
			tableName = name;
			columnMetaData = new HashMap();
			loadTime = System.currentTimeMillis();
		}

		/**
		 * Drops this table's entry under the same lock that getMetaData uses, so the next load
		 * rebuilds it.
		 */
		public void daoFinalized(EntityDAO dao) {
			synchronized (metaDataByTable) {
				metaDataByTable.remove(tableName);
			}
		}

		public void daoInitialized(EntityDAO dao) {
		}
	}

	public CampoListener() {
		metaDataByTable = new HashMap();
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterLoadValueObject(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		// When the session property __IMPORTANDO_ENTIDADE__ is TRUE, the record is left exactly as
		// loaded; a missing property counts as FALSE.
		if (Boolean.TRUE.equals(JapeSession.getProperty("__IMPORTANDO_ENTIDADE__", Boolean.FALSE))) {
			return;
		}
		CampoVO vo = (CampoVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();

		TableMetaData md = getMetaData(vo, event);

		// atualiza a descricao do campo com o resultado do contexto de internacionalizacao
		vo.setEhPrimaryKey(new Boolean(md.primaryKeys.containsKey(vo.getNome())));
		vo.setMetadata((DBColumnMetadata) md.columnMetaData.get(vo.getNome()));
		// The stored description, field number, table and name are passed to I18nManager, and its
		// result replaces the description.
		vo.setDescricao(I18nManager.getInstance().getDescricaoCampo(jdbc, vo.getNumero(), vo.getNomeTabela(), vo.getNome(), vo.getDescricao()));
	}

	/**
	 * Calcula a ordem do campo, baseado no maximo da ordem, e caso nao seja chave e sistema.
	 * 
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		CampoVO vo = (CampoVO) event.getVo();

		if (vo.getOrdem() == null) {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();

			// A caller-supplied order is kept, because this block runs only for a null order. Key
			// columns, as reported by JDBC metadata, and fields whose getSistema() is "S" get -1.
			if (isPrimaryKey(vo.getNome(), vo.getNomeTabela(), jdbc.getConnection()) || "S".equals(vo.getSistema())) {
				vo.setOrdem(BigDecimalUtil.valueOf(-1L));
			} else {
				NativeSql nativeSql = new NativeSql(jdbc);
				nativeSql.addParameter(vo.getNomeTabela());
				ResultSet rset = nativeSql.executeQuery("SELECT MAX(ORDEM) FROM TDDCAM WHERE NOMETAB = ?");
				int ultimo = -1;

				if (rset.next()) {
					BigDecimal ultimaOrdem = rset.getBigDecimal(1);

					if (ultimaOrdem != null) {
						ultimo = ultimaOrdem.intValue();
					}
				}
				NativeSql.releaseResources(nativeSql);
				// The new order is the table's maximum plus one. A maximum of 7 gives 8, and a
				// table with no fields (MAX is NULL) gives -1 + 1 = 0. intValue drops any
				// fraction.
				ultimo++;
				vo.setOrdem(BigDecimalUtil.valueOf(ultimo));
			}
		}

	}

	/**
	 * <p>
	 * Retorna os metadados para a tabela relacionada ao campo passado como parâmetro.
	 *        </p>
	 *        <p>
	 *        Este método é <b>thread-safe</b>.
	 *        </p>
	 * 
	 * @param vo
	 * @param event
	 * @return meta-dados para a tabela em questão.
	 * @exception Exception
	 */
	private TableMetaData getMetaData(CampoVO vo, PersistenceEvent event) throws Exception {
		TableMetaData tbMd = null;
		synchronized (metaDataByTable) {
			String tableName = vo.getNomeTabela();
			tbMd = (TableMetaData) metaDataByTable.get(tableName);
			// Rebuild when there is no entry, when the target DAO's cache was invalidated after
			// the entry was built, or when the table's entity was loaded after it.
			if (tbMd == null ||
					event.getTargetDAO().getLastCacheInvalidateTime() > tbMd.loadTime ||
					EntityLoadingUtils.getEntityLoadTimeByTable(tbMd.tableName) > tbMd.loadTime) {
				metaDataByTable.remove(tableName);

				JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
				jdbcWrapper.openSession();
				
				// Root instances of the table (those with no parent) are tried in NUINSTANCIA
				// order. The first one for which the facade returns a DAO is used.
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement(
						"SELECT RTRIM(NOMEINSTANCIA), NUINSTANCIAEXT FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL ORDER BY NUINSTANCIA ");
				pstm.setString(1, tableName);
				ResultSet rset = null;
				EntityDAO dao = null;
				Map pkMembers = new HashMap();

				try {
					rset = pstm.executeQuery();
					while (rset.next()) {
						String nomeInstancia = rset.getString(1);
						try {
							dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(nomeInstancia);
							break; // encontrou a primeira instancia válida
						} catch (Exception ignored) {
							// An instance that fails is skipped. Its stack trace is printed only
							// when NUINSTANCIAEXT is not null.
							BigDecimal nuInstExt = rset.getBigDecimal(2);
							if (nuInstExt != null) // tem instancia externa. Entao, provavelmente, é um erro
							{
								System.out.println("Erro ao buscar DAO para '" + nomeInstancia
										+ "' para a tabela '" + tableName + "'");
								ignored.printStackTrace();
							}
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}

				if (dao != null) {
					PersistentObjectUID uid = dao.getSQLProvider().getPkObjectUID();
					EntityPropertyDescriptor[] pks = uid.getFieldDescriptors();
					for (int i = 0; i < pks.length; i++) {
						// Key names map to null, because only containsKey is ever checked.
						pkMembers.put(pks[i].getField().getName(), null); // não há a necessidade de setar os metadados
					}

					tbMd = new TableMetaData(tableName);
					tbMd.primaryKeys = pkMembers;

					Map entityFields = dao.getSQLProvider().getAllFieldsByName();
					Iterator ite = entityFields.entrySet().iterator();
					while (ite.hasNext()) {
						EntityPropertyDescriptor pd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
						tbMd.columnMetaData.put(pd.getField().getName(), pd.getColumnMetadata());
					}
				}

				// If no instance produced a DAO, tbMd keeps its earlier value. For a table with no
				// prior entry that value is null, which is stored here and then raises the
				// exception below.
				metaDataByTable.put(tableName, tbMd);
			}
		}
		if (tbMd == null)
			throw new Exception("Não foi possivel obter metadados para a tabela '" + vo.getNomeTabela());

		// Campo sem metadados na instância: registra um proxy que falha ao ser consultado.
		if (tbMd.columnMetaData.containsKey(vo.getNome()) == false) {
			// The placeholder is stored in the shared cached entry, so later loads of the same
			// field reuse it.
			DBColumnMetadata metadata = (DBColumnMetadata) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] {
							DBColumnMetadata.class }, new TransientMetadataHandler(vo));

			tbMd.columnMetaData.put(vo.getNome(), metadata);
		}

		return tbMd;
	}

	private boolean isPrimaryKey(String campo, String tabela, Connection connection) throws Exception {
		// Keys are read for the schema named after the connection user. Result column 4 of
		// getPrimaryKeys is COLUMN_NAME, and it is compared case-sensitively with the field name.
		DatabaseMetaData md = connection.getMetaData(); // do usuario
		ResultSet rset = md.getPrimaryKeys(null, md.getUserName(), tabela);
		boolean result = false;
		while (rset.next()) {
			if (campo.equals(rset.getString(4))) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void fireBroadcastEvent(PersistenceEvent event) {
		// The same payload-free MODIFIED event is fired whichever field changed.
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}
}
