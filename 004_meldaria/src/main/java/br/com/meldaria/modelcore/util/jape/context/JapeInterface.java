/*
 * Declares operations for inserting and updating records of a named entity from
 * field-name-to-value maps, and for running SQL with named parameters, returning rows either as
 * column maps or as plain object lists.
 */
package br.com.meldaria.modelcore.util.jape.context;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public interface JapeInterface {
	
	DynamicVO executeConnetionInsertVO(String entidade, Map<String, Object> campos) throws Exception;

	DynamicVO executeInsertVO(String entidade, Map<String, Object> campos) throws Exception;

	void executeConnetionUpdatePrimaryKeyVO(String entidade, Object chave, Map<String, Object> campos) throws Exception;

	/**
	 * Takes the key values as trailing varargs after the field map, unlike the single key passed
	 * before the map above.
	 */
	void executeUpdatePrimaryKeyVO(String entidade, Map<String, Object> campos, Object... chaves) throws Exception;

	List<Map<String, Object>> executeQuery(String sql, Map<String, Object> params) throws Exception;

	List<Object> executeQueryObject(String sql, Map<String, Object> params) throws Exception;

	boolean executeUpdate(String sql, Map<String, Object> params) throws Exception;

	public List<Object> resultSetToList(ResultSet rs) throws Exception;
}
