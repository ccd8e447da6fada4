/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.FinderWrapper.
 * A finder of an entity: the where clause (fields as "this.FIELD"), its "?" arguments, the order, limits
 * and paging.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FinderWrapper {
	private String entity;
	private String where;
	private Object[] values;
	private String orderBy;
	private int maxResults;
	private Pagination pagination;
	private boolean ignoreEntityCriteria;
	private boolean fowardOnly;
	private boolean forUpdate;
	private boolean useNoLock;
	private boolean buildExecutableSql;
	private EntityDAO.ExecutableSQLCommand executableSqlCommand;
	private final Map<String, String> additionalTables = new LinkedHashMap<String, String>();
	private final Map<String, Object> namedParameters = new LinkedHashMap<String, Object>();
	private EntityDAO.JoinedColumnsMetadata joinedColumnsMetadata;

	public FinderWrapper(String entity, String where) {
		this.entity = entity;
		this.where = where;
	}

	public FinderWrapper(String entity, String where, Object... values) {
		this.entity = entity;
		if (where == null && values != null && values.length == 1 && values[0] instanceof String) {
			// (entity, null, where)
			this.where = (String) values[0];
		} else {
			this.where = where;
			this.values = flatten(values);
		}
	}

	/**
	 * One collection given as the arguments holds the arguments, unless the where clause takes exactly one
	 * argument and that is an "inCollection" list.
	 */
	private Object[] flatten(Object[] values) {
		if (values != null && values.length == 1 && values[0] instanceof java.util.Collection) {
			if (where != null && where.indexOf("inCollection") >= 0) {
				List<Object> slots = new ArrayList<Object>();
				try {
					EntityDAO.expandInCollection(where, values, slots);
				} catch (IllegalArgumentException e) {
					slots.clear();
				}
				if (slots.size() == 1) {
					return values;
				}
			}
			return ((java.util.Collection<?>) values[0]).toArray();
		}
		return values;
	}

	/** With extra tables ("ALIAS TABLE" pairs separated by commas) joined to "this". */
	public FinderWrapper(String entity, String additionalTables, String where, Object[] values) {
		this(entity, where, values);
		addAdditionalTables(additionalTables);
	}

	private void addAdditionalTables(String tables) {
		if (tables == null || tables.trim().isEmpty()) {
			return;
		}
		for (String t : tables.split(",")) {
			String[] parts = t.trim().split("\\s+");
			if (parts.length >= 2) {
				additionalTables.put(parts[1], parts[0]);
			} else if (parts[0].length() > 0) {
				additionalTables.put(parts[0], parts[0]);
			}
		}
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	/** Adds a condition with AND. */
	public void and(String condition) {
		if (where == null || where.trim().isEmpty()) {
			where = condition;
		} else {
			where = "(" + where + ") AND (" + condition + ")";
		}
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object... values) {
		this.values = flatten(values);
	}

	public void addFinderArgument(Object value) {
		List<Object> l = values == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(values));
		l.add(value);
		values = l.toArray();
	}

	public Map<String, Object> getNamedParameters() {
		return namedParameters;
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name, value);
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Maximum rows (0: the session's default, negative: no limit). */
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getLimitedResultSize() {
		return maxResults > 0 ? maxResults : 0;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public boolean isIgnoreEntityCriteria() {
		return ignoreEntityCriteria;
	}

	public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
		this.ignoreEntityCriteria = ignoreEntityCriteria;
	}

	public boolean isFowardOnly() {
		return fowardOnly;
	}

	public void setFowardOnly(boolean fowardOnly) {
		this.fowardOnly = fowardOnly;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

	public boolean isUseNoLock() {
		return useNoLock;
	}

	public void setUseNoLock(boolean useNoLock) {
		this.useNoLock = useNoLock;
	}

	public boolean isBuildExecutableSql() {
		return buildExecutableSql;
	}

	/** When set, running the finder only builds its SQL (getExecutableSqlCommand) instead of reading rows. */
	public void setBuildExecutableSql(boolean buildExecutableSql) {
		this.buildExecutableSql = buildExecutableSql;
	}

	public EntityDAO.ExecutableSQLCommand getExecutableSqlCommand() {
		return executableSqlCommand;
	}

	public void setExecutableSqlCommand(EntityDAO.ExecutableSQLCommand command) {
		this.executableSqlCommand = command;
	}

	public Map<String, String> getAdditionalTables() {
		return additionalTables;
	}

	public void addJoinedColumn(String path, String fieldName) {
		if (joinedColumnsMetadata == null) {
			joinedColumnsMetadata = new EntityDAO.JoinedColumnsMetadata();
		}
		joinedColumnsMetadata.addColumn(path, fieldName);
	}

	public EntityDAO.JoinedColumnsMetadata getJoinedColumnsMetadata() {
		return joinedColumnsMetadata;
	}

	public String toString() {
		return entity + " WHERE " + where + (values == null ? "" : " " + Arrays.toString(values));
	}

	public static class Pagination {
		private int page;
		private int pageSize;
		private boolean morePage;

		public Pagination() {
		}

		public Pagination(int page, int pageSize) {
			this.page = page;
			this.pageSize = pageSize;
		}

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public boolean hasMore() {
			return morePage;
		}

		public void setMorePage(boolean morePage) {
			this.morePage = morePage;
		}
	}
}
