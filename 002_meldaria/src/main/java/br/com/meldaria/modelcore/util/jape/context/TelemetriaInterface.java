/*
 * Declares the insert, primary-key update and query operations that TelemetriaHelper implements;
 * there, each executeConnetion method wraps its plain counterpart in its own sessions.
 */
package br.com.meldaria.modelcore.util.jape.context;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public interface TelemetriaInterface {
	
	DynamicVO executeConnetionInsertVO(final String table, final Map<String, Object> params) throws Exception;
	
	DynamicVO executeInsertVO(String table, Map<String, Object> params) throws Exception;
	
	void executeConnetionUpdatePrimaryKeyVO(final String table, final Object primaryKey, final Map<String, Object> params) throws Exception;
	
	void executeUpdatePrimaryKeyVO(String table, Object primaryKey, Map<String, Object> params) throws Exception;
	
	/**
	 * Map keys name parameters in the query text.
	 */
	List<Object> executeQueryObject(String query, Map<String, Object> params) throws Exception;
	
	List<Object> resultSetToList(ResultSet rs) throws Exception;

}
