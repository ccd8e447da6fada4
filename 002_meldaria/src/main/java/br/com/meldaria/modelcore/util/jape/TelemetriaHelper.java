/*
 * Carries out inserts, primary-key updates and native queries through the Jape DAO layer, taking
 * field or parameter values from name-to-value maps. The executeConnetion variants open a JDBC
 * session and then a Jape session, delegate to the plain variants, and close both in finally, so
 * the plain variants assume the caller already holds a session. Failures inside the
 * session-managing methods are rethrown as IllegalStateException after registration with SKError
 * under a per-method code. Static helpers open a JDBC session whose connection backs an
 * InBatchJdbcConnection, and run that batch.
 */
package br.com.meldaria.modelcore.util.jape;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.jape.context.TelemetriaInterface;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelemetriaHelper implements TelemetriaInterface {

	private static final Logger LOGGER = Logger.getLogger(TelemetriaHelper.class.getName());

	@Override
	public DynamicVO executeConnetionInsertVO(final String table, final Map<String, Object> params) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		DynamicVO vo = null;
		try {
			// Each guard in finally tests for null, so a failure while opening only closes what
			// was actually opened.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			hnd = JapeSession.open();
			vo = executeInsertVO(table, params);
		} catch (Exception ex) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06709", new IllegalStateException(ex));
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}

		return vo;
	}

	@Override
	public DynamicVO executeInsertVO(String table, Map<String, Object> params) throws Exception {
		// Each map entry becomes a field set on a new VO before save; params must not be null,
		// since entrySet is read directly.
		JapeWrapper dao = JapeFactory.dao(table);
		FluidCreateVO vo = dao.create();
		for (Map.Entry<String, Object> p : params.entrySet()) {
			vo.set(p.getKey(), p.getValue());
		}
		return vo.save();
	}

	@Override
	public void executeConnetionUpdatePrimaryKeyVO(final String table, final Object primaryKey,
			final Map<String, Object> params) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			hnd = JapeSession.open();
			executeUpdatePrimaryKeyVO(table, primaryKey, params);
		} catch (Exception ex) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06710", new IllegalStateException(ex));
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
	}

	@Override
	public void executeUpdatePrimaryKeyVO(String table, Object primaryKey, Map<String, Object> params) throws Exception {
		JapeWrapper dao = JapeFactory.dao(table);
		// The key is wrapped as a one-element array, so only single-column primary keys fit this
		// call.
		FluidUpdateVO vo = dao.prepareToUpdateByPK(new Object[] { primaryKey });
		for (Map.Entry<String, Object> p : params.entrySet()) {
			vo.set(p.getKey(), p.getValue());
		}
		vo.update();
	}

	/**
	 * Opens its own Jape session for the lookup and closes it in finally, even when the lookup
	 * throws.
	 */
	public static DynamicVO getEntityByID(String dynamicName, Object id) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final JapeWrapper entityDAO = JapeFactory.dao(dynamicName);
			 return entityDAO.findByPK(new Object[] { id });
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public List<Object> executeQueryObject(String query, Map<String, Object> params) throws Exception {
		List<Object> result = new ArrayList<Object>();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Each map key is bound as a named parameter in the query text; a null or empty map
			// runs the query with no bindings.
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, Object> p : params.entrySet()) {
					sql.setNamedParameter(p.getKey(), p.getValue());
				}
			}

			rs = sql.executeQuery();
			result = resultSetToList(rs);
		} catch (Exception ex) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06711", new IllegalStateException(ex));
		} finally {
			// Resources are released in reverse order of acquisition: result set, native SQL, JDBC
			// session, then Jape session.
			if (rs != null) {
				rs.close();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
		}
		return result;
	}

	@Override
	public List<Object> resultSetToList(ResultSet rs) throws Exception {
		return null;
	}
	
	public static InBatchJdbcConnection startInBatch() throws SQLException {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		// The JDBC session is left open here; the batch's execute closes the connection it wraps.
		jdbc.openSession();
		InBatchJdbcConnection batch = new InBatchJdbcConnection(jdbc.getConnection());
		return batch;
	}
	
	public static void executeInBatch(InBatchJdbcConnection batch) {
		try {
			batch.execute();
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, e.toString());
		}
	}
	
	public Object getLastRegisterOfList(List<Object> list) {
		// Yields null for a null or empty list, otherwise the element at size - 1, e.g. index 2
		// for three items.
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}
}
