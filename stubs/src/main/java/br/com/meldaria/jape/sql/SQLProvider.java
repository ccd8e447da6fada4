/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.SQLProvider.
 * The SQL view of an entity's fields.
 */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.PersistentObjectUID;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SQLProvider {
	public static final Pattern CLOB_LAZY_PATTERN = Pattern.compile("(?i)\\bLAZY_CLOB\\b");

	private final EntityDAO dao;

	public SQLProvider(EntityDAO dao) {
		this.dao = dao;
	}

	public Map<String, EntityPropertyDescriptor> getAllFieldsByName() {
		Map<String, EntityPropertyDescriptor> m = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (EntityPropertyDescriptor epd : dao.getFieldDescriptorsForDatabaseLoad()) {
			m.put(epd.getName(), epd);
		}
		return m;
	}

	public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() {
		return getAllFieldsByName();
	}

	public Map getAllFields(String[] names) {
		Map<String, EntityPropertyDescriptor> m = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (String n : names) {
			EntityPropertyDescriptor epd = dao.getEntityPropertyDescriptor(n);
			if (epd != null) {
				m.put(epd.getName(), epd);
			}
		}
		return m;
	}

	/** The fields added to the entity beyond its own table (none here). */
	public Map getAllFieldsAdditional() {
		return new LinkedHashMap<String, EntityPropertyDescriptor>();
	}

	public Map getTransientFieldsByName() {
		return new LinkedHashMap<String, EntityPropertyDescriptor>();
	}

	/** Fields keyed "Entity.COLUMN". */
	public Map getPersistentFieldsByColumn() {
		Map<String, EntityPropertyDescriptor> m = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (EntityPropertyDescriptor epd : dao.getFieldDescriptorsForDatabaseLoad()) {
			m.put(dao.getEntityName() + "." + epd.getName(), epd);
		}
		return m;
	}

	public String buildInsertEntitySQL(java.util.Collection<EntityPropertyDescriptor> descriptors) {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (EntityPropertyDescriptor epd : descriptors) {
			cols.append(cols.length() == 0 ? "" : ", ").append(epd.getColumnMetadata().getName());
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		return "INSERT INTO " + dao.getTableName() + " (" + cols + ") VALUES (" + marks + ")";
	}

	public String getRemoveEntitySQL() {
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(dao.getTableName()).append(" WHERE ");
		String[] pk = dao.getPrimaryKeyByName().toArray(new String[0]);
		for (int i = 0; i < pk.length; i++) {
			sb.append(i == 0 ? "" : " AND ").append(dao.col(pk[i])).append(" = ?");
		}
		return sb.toString();
	}

	public PersistentObjectUID getPkObjectUID() {
		String[] names = dao.getPrimaryKeyByName().toArray(new String[0]);
		EntityPropertyDescriptor[] fds = new EntityPropertyDescriptor[names.length];
		for (int i = 0; i < names.length; i++) {
			fds[i] = dao.getEntityPropertyDescriptor(names[i]);
		}
		String[] columns = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			columns[i] = dao.col(names[i]);
		}
		return new PersistentObjectUID(dao.getTableName(), columns, fds);
	}

	public String getTableName() {
		return dao.getTableName();
	}
}
