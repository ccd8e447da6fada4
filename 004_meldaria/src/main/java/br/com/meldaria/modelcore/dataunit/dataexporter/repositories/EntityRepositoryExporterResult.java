/*
 * Holds an open ResultSet together with the finder and DAO that produced it. Callers move through
 * the rows with first and next and read plain columns by name or joined columns by entity and
 * field. Typed getters turn any read failure into null, while cursor moves wrap an SQLException in
 * a checked Exception.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.repositories;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class EntityRepositoryExporterResult {
	
	private FinderWrapper finderWrapper;
	private EntityDAO dao;
	private ResultSet rs;

	public EntityRepositoryExporterResult(FinderWrapper finderWrapper, EntityDAO dao, ResultSet rs) {
		this.finderWrapper = finderWrapper;
		this.dao = dao;
		this.rs = rs;		
	}

	/**
	 * Decodes every joined field of the current row through the DAO on each call, then picks the
	 * one registered for this entity and field; returns null when no such join exists.
	 */
	public Object getValue(String entityName, String fieldName) throws Exception {
		EntityDAO.JoinedColumnsMetadata joinedColumns = finderWrapper.getJoinedColumnsMetadata();
		Object[] joined = dao.getJoinedFieldsFromExternalResultSet(rs, joinedColumns);

		EntityDAO.JoinedColumnsMetadata.Column column = joinedColumns.getColumn(entityName, fieldName);
		if (column == null) {
			return null;
		}
		return joined[column.getIndex()];
	}
	
	/**
	 * JDBC's getBoolean gives false for SQL NULL, so null here means only that the read failed.
	 */
	public Boolean getBoolean(String fieldName) throws Exception {
		return getValue(() -> rs.getBoolean(fieldName));
	}

	public String getString(String fieldName) throws Exception {
		return getValue(() -> rs.getString(fieldName));
	}
	
	public Object getObject(String fieldName) throws Exception {
		return getValue(() -> rs.getObject(fieldName));
	}
	
	public Date getDate(String fieldName) throws Exception {
		return getValue(() -> rs.getDate(fieldName));
	}
	
	/**
	 * JDBC's getDouble gives 0.0 for SQL NULL; null here means only a failed read.
	 */
	public Double getDouble(String fieldName) throws Exception {
		return getValue(() -> rs.getDouble(fieldName));
	}

	// Any failure while reading the column yields null
	private static <T> T getValue(ValueGetter<T> valueGetter) {
		try {
			return valueGetter.getValue();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Moving back to the first row needs a scrollable ResultSet; on a forward-only one JDBC raises
	 * SQLException, which is rethrown wrapped.
	 */
	public void first() throws Exception {
		try {
			rs.first();
		} catch (SQLException e) {
			throw new Exception(e);
		}
	}
	
	public boolean next() throws Exception {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Closes only the ResultSet; the session that produced it is released through the repository.
	 */
	public void close() throws Exception {
		rs.close();
	}

	/**
	 * Lets each typed getter pass its JDBC call to the shared wrapper that returns null on
	 * failure.
	 */
	public interface ValueGetter<T> {
		T getValue() throws Exception;
	}

}
