/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.EntityDAO.
 * One entity mapped to one table: the table comes from the data dictionary (TDDINS.NOMETAB by
 * NOMEINSTANCIA, or the table of the entity's own name), the columns and the primary key from the JDBC
 * metadata. It reads and writes rows as value objects; the entity facade adds the events around writes.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.TransactionManager;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EntityDAO {
	private final String entityName;
	private final String tableName;
	private final BigDecimal nuInstancia;
	private final Map<String, EntityPropertyDescriptor> fields = new TreeMap<String, EntityPropertyDescriptor>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> columnOrder = new ArrayList<String>();
	private final List<String> pkNames = new ArrayList<String>();
	private final EntityMetadataImpl metadata;
	private final long creationTime = System.currentTimeMillis();
	private long lastCacheInvalidateTime;
	private boolean validateInteger;

	EntityDAO(String entityName, String tableName, BigDecimal nuInstancia, Connection conn) throws SQLException, PersistenceException {
		this.entityName = entityName;
		this.tableName = tableName;
		this.nuInstancia = nuInstancia;
		this.metadata = new EntityMetadataImpl(entityName);
		EntityMetadataImpl.SimpleObject object = new EntityMetadataImpl.SimpleObject(entityName, tableName, true);
		metadata.addEntityObject(object);
		metadata.setMainObject(entityName);

		DatabaseMetaData md = conn.getMetaData();
		String table = findTableName(md, tableName);
		if (table == null) {
			throw new PersistenceException("Tabela " + tableName + " da entidade " + entityName + " não existe no banco de dados.");
		}
		List<String> keys = new ArrayList<String>();
		ResultSet rs = md.getPrimaryKeys(null, null, table);
		try {
			Map<Integer, String> bySeq = new TreeMap<Integer, String>();
			while (rs.next()) {
				bySeq.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME"));
			}
			keys.addAll(bySeq.values());
		} finally {
			rs.close();
		}
		rs = md.getColumns(null, null, table, null);
		try {
			while (rs.next()) {
				String col = rs.getString("COLUMN_NAME");
				if (fields.containsKey(col)) {
					continue;
				}
				int sqlType = rs.getInt("DATA_TYPE");
				DBColumnMetadata cmd = new DBColumnMetadata(col, sqlType, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
						rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF"));
				EntityMetadataImpl.SimpleField field = new EntityMetadataImpl.SimpleField(col, cmd.getJapeType(), sqlType, cmd.getColumnSize(), object);
				object.addField(field);
				fields.put(col, new EntityPropertyDescriptor(field, cmd, keys.contains(col)));
				columnOrder.add(col);
			}
		} finally {
			rs.close();
		}
		pkNames.addAll(keys);
		metadata.setEntityKey(new EntityMetadataImpl.SimpleKey(pkNames));
		describeFields(conn, object);
		readReferences(conn);
	}

	/**
	 * The references the data dictionary links the entity's instance to (TDDLIG, its fields in TDDLGC), each named
	 * after the linked instance: one to one when the linked fields hold the target table's whole key (in the key's
	 * order), else one to many.
	 */
	private void readReferences(Connection conn) {
		Map<String, String> tables = new LinkedHashMap<String, String>();
		Map<String, List<String[]>> links = new LinkedHashMap<String, List<String[]>>();
		try {
			PreparedStatement st = conn.prepareStatement("SELECT RTRIM(ID.NOMEINSTANCIA), RTRIM(ID.NOMETAB), RTRIM(CO.NOMECAMPO), RTRIM(CD.NOMECAMPO)"
					+ " FROM TDDINS IO INNER JOIN TDDLIG LIG ON LIG.NUINSTORIG = IO.NUINSTANCIA INNER JOIN TDDINS ID ON ID.NUINSTANCIA = LIG.NUINSTDEST"
					+ " INNER JOIN TDDLGC LGC ON LGC.NUINSTORIG = LIG.NUINSTORIG AND LGC.NUINSTDEST = LIG.NUINSTDEST"
					+ " INNER JOIN TDDCAM CO ON CO.NUCAMPO = LGC.NUCAMPOORIG INNER JOIN TDDCAM CD ON CD.NUCAMPO = LGC.NUCAMPODEST"
					+ " WHERE IO.NOMEINSTANCIA = ? ORDER BY LIG.NUINSTDEST");
			try {
				st.setString(1, entityName);
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					tables.put(rs.getString(1), rs.getString(2));
					links.computeIfAbsent(rs.getString(1), k -> new ArrayList<String[]>()).add(new String[] { rs.getString(3), rs.getString(4) });
				}
				rs.close();
			} finally {
				st.close();
			}
			for (Map.Entry<String, List<String[]>> link : links.entrySet()) {
				List<String> targetKey = new ArrayList<String>();
				String table = findTableName(conn.getMetaData(), tables.get(link.getKey()));
				ResultSet rs = table == null ? null : conn.getMetaData().getPrimaryKeys(null, null, table);
				Map<Integer, String> bySeq = new TreeMap<Integer, String>();
				while (rs != null && rs.next()) {
					bySeq.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME"));
				}
				if (rs != null) {
					rs.close();
				}
				targetKey.addAll(bySeq.values());
				List<String> targets = new ArrayList<String>();
				for (String[] pair : link.getValue()) {
					targets.add(pair[1]);
				}
				boolean oneToOne = targets.containsAll(targetKey);
				if (oneToOne) {
					link.getValue().sort((a, b) -> Integer.compare(targetKey.indexOf(a[1]), targetKey.indexOf(b[1])));
				}
				EntityMetadataImpl.SimpleReference ref = new EntityMetadataImpl.SimpleReference(link.getKey(), link.getKey(),
						oneToOne ? br.com.meldaria.jape.metadata.EntityReference.ONE_TO_ONE : br.com.meldaria.jape.metadata.EntityReference.ONE_TO_MANY);
				for (String[] pair : link.getValue()) {
					ref.addMember(new EntityMetadataImpl.SimpleLink(pair[0], pair[1]));
				}
				metadata.addEntityReference(ref);
			}
		} catch (SQLException noDictionary) {
			// no link tables: the entity has no references
		}
	}

	/**
	 * Each field's user object: a map of what the data dictionary (TDDCAM) says of its column: "nuCampo",
	 * "descricao", "tipo", "adicional" (S/N) and, where the table has them, "tipoApresentacao" and the
	 * other columns by name. A column with no dictionary row gets its type and name. The field whose row has
	 * APRESENTACAO 'S' (the last by NUCAMPO) is the entity's presentation field.
	 */
	private void describeFields(Connection conn, EntityMetadataImpl.SimpleObject object) {
		Map<String, Map<String, Object>> byColumn = new TreeMap<String, Map<String, Object>>(String.CASE_INSENSITIVE_ORDER);
		try {
			PreparedStatement st = conn.prepareStatement("SELECT * FROM TDDCAM WHERE NOMETAB = ? ORDER BY NUCAMPO");
			try {
				st.setString(1, tableName);
				ResultSet rs = st.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> info = new HashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						String label = md.getColumnLabel(c).toUpperCase();
						Object v = NativeSql.normalize(rs.getObject(c));
						if ("NUCAMPO".equals(label)) {
							info.put("nuCampo", v);
						} else if ("DESCRCAMPO".equals(label)) {
							info.put("descricao", v);
						} else if ("TIPCAMPO".equals(label)) {
							info.put("tipo", v == null ? null : v.toString().trim());
						} else if ("ADICIONAL".equals(label)) {
							info.put("adicional", v == null ? "N" : v.toString().trim());
						} else if ("TIPOAPRESENTACAO".equals(label)) {
							info.put("tipoApresentacao", v == null ? null : v.toString().trim());
						} else {
							info.put(label, v);
						}
					}
					byColumn.put(rs.getString("NOMECAMPO"), info);
					if ("S".equals(info.get("APRESENTACAO"))) {
						metadata.setPresentationFieldName(rs.getString("NOMECAMPO"));
					}
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException noDictionary) {
			// no dictionary table: every column keeps only its own type and name
		}
		for (Object f : object.getFields().values()) {
			EntityMetadataImpl.SimpleField field = (EntityMetadataImpl.SimpleField) f;
			Map<String, Object> info = byColumn.get(field.getColumn());
			if (info == null) {
				info = new HashMap<String, Object>();
				info.put("adicional", "N");
			}
			if (info.get("tipo") == null) {
				info.put("tipo", field.getUserType());
			}
			if (info.get("descricao") == null) {
				info.put("descricao", field.getName());
			}
			field.setDescription((String) info.get("descricao"));
			field.setUserObject(info);
		}
	}

	private static String findTableName(DatabaseMetaData md, String name) throws SQLException {
		for (String candidate : new String[] { name, name.toUpperCase() }) {
			ResultSet rs = md.getTables(null, null, candidate, null);
			try {
				if (rs.next()) {
					return rs.getString("TABLE_NAME");
				}
			} finally {
				rs.close();
			}
		}
		return null;
	}

	/** Reads the entity's table from the data dictionary (or takes the entity name) and its columns. */
	public static EntityDAO load(String entityName) throws PersistenceException {
		return load(entityName, null);
	}

	/** As load(name); without a dictionary row, the main table of the registered metadata (if any) is used. */
	public static EntityDAO load(String entityName, EntityMetaData registered) throws PersistenceException {
		try {
			Connection conn = TransactionManager.current().getConnection();
			String table = null;
			BigDecimal nuInstancia = null;
			String description = null;
			try {
				PreparedStatement st = conn.prepareStatement("SELECT NOMETAB, NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?");
				try {
					st.setString(1, entityName);
					ResultSet rs = st.executeQuery();
					if (rs.next()) {
						table = rs.getString(1);
						nuInstancia = rs.getBigDecimal(2);
						description = rs.getString(3);
					}
					rs.close();
				} finally {
					st.close();
				}
			} catch (SQLException noDictionary) {
				// no dictionary table: the entity name is the table name
			}
			if (table == null && registered != null && registered.getEntityObject(registered.getMainObject()) != null) {
				table = registered.getEntityObject(registered.getMainObject()).getTable();
			}
			if (table == null) {
				if (findTableName(conn.getMetaData(), entityName) == null) {
					throw new br.com.meldaria.jape.InstanceNotFoundException("Entidade não encontrada no dicionário de dados: " + entityName);
				}
				table = entityName;
			}
			EntityDAO dao = new EntityDAO(entityName, table.trim(), nuInstancia, conn);
			dao.metadata.setDescription(description);
			if (Jape.getSingleton().getEntityConfigurationProvider() != null) {
				Jape.getSingleton().getEntityConfigurationProvider().configureDAO(conn, dao);
			}
			return dao;
		} catch (SQLException e) {
			throw new PersistenceException("Erro ao carregar a entidade " + entityName + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- description

	public String getEntityName() {
		return entityName;
	}

	public String getTableName() {
		return tableName;
	}

	public BigDecimal getNuInstancia() {
		return nuInstancia;
	}

	private EntityMetaData registeredMetadata;

	/** The entity's metadata as the code registered it (EntityFacade.registryEntity), or as read here. */
	public EntityMetaData getEntity() {
		return registeredMetadata != null ? registeredMetadata : metadata;
	}

	/** Uses the registered metadata; its key members stand in when the table has no primary key. */
	public void setRegisteredMetadata(EntityMetaData md) {
		this.registeredMetadata = md;
		br.com.meldaria.jape.metadata.EntityObject main = md == null ? null : md.getEntityObject(md.getMainObject());
		if (main != null) {
			for (Object f : main.getFields().values()) {
				EntityField field = (EntityField) f;
				String column = field.getColumn();
				EntityPropertyDescriptor byColumn = column == null ? null : fields.get(column);
				if (byColumn == null || field.getName() == null || field.getName().equalsIgnoreCase(column)) {
					continue;
				}
				// the field has a name of its own: value objects use the name, SQL the column
				String oldName = byColumn.getName();
				EntityPropertyDescriptor named = new EntityPropertyDescriptor(field, byColumn.getColumnMetadata(), byColumn.isPrimaryKey());
				fields.put(field.getName(), named);
				fields.put(column, named);
				columnOrder.set(columnOrder.indexOf(oldName), field.getName());
				int k = pkNames.indexOf(oldName);
				if (k >= 0) {
					pkNames.set(k, field.getName());
				}
			}
		}
		if (md != null && pkNames.isEmpty() && md.getEntityKey() != null) {
			for (Object m : md.getEntityKey().getMembers()) {
				String name = ((br.com.meldaria.jape.metadata.EntityKeyMember) m).getFieldName();
				EntityPropertyDescriptor epd = fields.get(name);
				if (epd != null) {
					pkNames.add(epd.getName());
				}
			}
		}
	}

	/** The names of the key fields, in key order (a copy). */
	public Collection<String> getPrimaryKeyByName() {
		return new ArrayList<String>(pkNames);
	}

	public List<String> getColumnNames() {
		return columnOrder;
	}

	public boolean containsProperty(String name) {
		return fields.containsKey(name);
	}

	public boolean isPrimaryMember(String name) {
		for (String pk : pkNames) {
			if (pk.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	public EntityPropertyDescriptor getEntityPropertyDescriptor(String name) {
		return fields.get(name);
	}

	/** A field of this entity, or of a referenced one when the path goes through references (Parceiro.Cidade.NOMECID). */
	public EntityPropertyDescriptor getEntityPropertyDescriptorByPath(String path) {
		String name = path.startsWith("this.") ? path.substring(5) : path;
		int dot = name.indexOf('.');
		if (dot > 0 && !fields.containsKey(name)) {
			try {
				return br.com.meldaria.jape.EntityFacade.getDefault().getDAOInstance(name.substring(0, dot)).getEntityPropertyDescriptorByPath(name.substring(dot + 1));
			} catch (Exception noReference) {
				return null;
			}
		}
		return fields.get(name);
	}

	public Collection<EntityPropertyDescriptor> getFieldDescriptorsForDatabaseLoad() {
		List<EntityPropertyDescriptor> l = new ArrayList<EntityPropertyDescriptor>();
		for (String c : columnOrder) {
			l.add(fields.get(c));
		}
		return l;
	}

	/** The key member filled by the layer when a new row comes without it (the last numeric one). */
	public EntityPropertyDescriptor getAutoGeneratedProperty() {
		if (pkNames.isEmpty()) {
			return null;
		}
		EntityPropertyDescriptor epd = fields.get(pkNames.get(pkNames.size() - 1));
		return epd != null && epd.getColumnMetadata().getJapeType() == 2 ? epd : null;
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider(this);
	}

	public int getDatabaseType() {
		return JdbcWrapper.ORACLE_DIALECT;
	}

	public boolean isOracle() {
		return true;
	}

	public boolean isMSSQL() {
		return false;
	}

	public DataSourceDescriptor getDataSourceDescriptor() {
		return DataSourceDescriptor.getDefault();
	}

	public DataSourceDescriptor getDSDescriptorForData() {
		return DataSourceDescriptor.getDefault();
	}

	public long getDaoInstanceCreationTime() {
		return creationTime;
	}

	public void setLastCacheInvalidateTime(long time) {
		this.lastCacheInvalidateTime = time;
	}

	public long getLastCacheInvalidateTime() {
		return lastCacheInvalidateTime;
	}

	public void setValidateInteger(boolean validateInteger) {
		this.validateInteger = validateInteger;
	}

	public boolean isValidateInteger() {
		return validateInteger;
	}

	public JdbcWrapper buildJdbcWrapper() {
		return new JdbcWrapper(getDataSourceDescriptor());
	}

	public JdbcWrapper buildJdbcWrapper(boolean forData) {
		return buildJdbcWrapper();
	}

	public boolean tableExistsAtDatabase(String table) throws Exception {
		return findTableName(TransactionManager.current().getConnection().getMetaData(), table) != null;
	}

	/** True when a field of the entity's registered metadata has no column in its table. */
	public boolean missingDatabaseColumns(JdbcWrapper jdbc) throws Exception {
		if (registeredMetadata == null) {
			return false;
		}
		br.com.meldaria.jape.metadata.EntityObject main = registeredMetadata.getEntityObject(registeredMetadata.getMainObject());
		if (main == null) {
			return false;
		}
		for (Object f : main.getFields().values()) {
			EntityField field = (EntityField) f;
			if (!field.isTransient() && field.getColumn() != null && !columnExistsAtDatabase(tableName, field.getColumn())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- value objects and keys

	public DynamicVOPojo newValueObject() {
		return new DynamicVOPojo(entityName);
	}

	/** A new value object with the columns' literal default values (text or number) filled in. */
	public DynamicVO getDefaultValueObjectInstance() {
		DynamicVOPojo vo = newValueObject();
		for (String c : columnOrder) {
			Object def = literalDefault(fields.get(c));
			if (def != null) {
				vo.setProperty(c, def);
			}
		}
		return present(vo);
	}

	private static Object literalDefault(EntityPropertyDescriptor epd) {
		String def = epd.getColumnMetadata().getDefaultValue();
		if (def == null) {
			return null;
		}
		def = def.trim();
		if (def.length() >= 2 && def.startsWith("'") && def.endsWith("'")) {
			return def.substring(1, def.length() - 1).replace("''", "'");
		}
		if (def.matches("-?\\d+(\\.\\d+)?") && epd.getColumnMetadata().getJapeType() == 2) {
			return new BigDecimal(def);
		}
		return null;
	}

	/** The value object as handed to callers: a typed view when one is registered for the entity. */
	public DynamicVO present(DynamicVOPojo vo) {
		Class<?> voInterface = Jape.getSingleton().getValueObjectInterface(entityName);
		if (voInterface == null) {
			return vo;
		}
		return vo.<DynamicVO>wrapInterface(voInterface);
	}

	/** True when the entity has a key and the value object holds every member of it. */
	public boolean isKeyFilled(DynamicVO vo) {
		for (String pk : pkNames) {
			if (vo.getProperty(pk) == null) {
				return false;
			}
		}
		return !pkNames.isEmpty();
	}

	public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
		Object[] values = new Object[pkNames.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = typed(pkNames.get(i), vo.getProperty(pkNames.get(i)));
		}
		return new EntityPrimaryKey(values);
	}

	/** Key values from an EntityPrimaryKey (alone or as the only element of an Object[]), an Object[], a Map or a single value. */
	public Object[] toKeyValues(Object pk) throws PersistenceException {
		Object[] values;
		if (pk instanceof EntityPrimaryKey) {
			values = ((EntityPrimaryKey) pk).getValues();
		} else if (pk instanceof Object[] && ((Object[]) pk).length == 1 && ((Object[]) pk)[0] instanceof EntityPrimaryKey) {
			values = ((EntityPrimaryKey) ((Object[]) pk)[0]).getValues();
		} else if (pk instanceof Object[]) {
			values = (Object[]) pk;
		} else if (pk instanceof Collection) {
			values = ((Collection<?>) pk).toArray();
		} else if (pk instanceof Map) {
			values = buildPrimaryKeyFromPKValues((Map) pk).getValues();
		} else if (pk instanceof DynamicVO) {
			values = getPrimaryKeyFromValueObject((DynamicVO) pk).getValues();
		} else {
			values = new Object[] { pk };
		}
		if (values.length != pkNames.size()) {
			throw new PersistenceException("Chave primária da entidade " + entityName + " tem " + pkNames.size() + " campo(s); informados "
					+ values.length + ": " + Arrays.toString(values));
		}
		Object[] typedValues = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			typedValues[i] = typed(pkNames.get(i), values[i]);
		}
		return typedValues;
	}

	public void fillPrimaryKey(DynamicVO vo, Object pk) throws PersistenceException {
		if (pk == null || (pk instanceof Object[] && ((Object[]) pk).length == 0)) {
			for (String name : pkNames) {
				vo.setProperty(name, null);
			}
			return;
		}
		Object[] values = toKeyValues(pk);
		for (int i = 0; i < values.length; i++) {
			vo.setProperty(pkNames.get(i), values[i]);
		}
	}

	public EntityPrimaryKey buildPrimaryKeyFromPKValues(Map pkValues) {
		Object[] values = new Object[pkNames.size()];
		for (int i = 0; i < values.length; i++) {
			Object v = pkValues.get(pkNames.get(i));
			if (v == null) {
				for (Object k : pkValues.keySet()) {
					if (k != null && k.toString().equalsIgnoreCase(pkNames.get(i))) {
						v = pkValues.get(k);
					}
				}
			}
			values[i] = typed(pkNames.get(i), v);
		}
		return new EntityPrimaryKey(values);
	}

	public EntityPrimaryKey getPrimaryKeyFromMap(Map values) {
		return buildPrimaryKeyFromPKValues(values);
	}

	public Map<String, Object> buildPropertyMapFromPK(EntityPrimaryKey pk) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Object[] values = pk.getValues();
		for (int i = 0; i < pkNames.size() && i < values.length; i++) {
			m.put(pkNames.get(i), values[i]);
		}
		return m;
	}

	public boolean isPrimaryKeyFilled(Map values) {
		for (String pk : pkNames) {
			if (values.get(pk) == null) {
				return false;
			}
		}
		return true;
	}

	/** Fills key members that are missing from the map with null. */
	public void fillMissingKeyValues(Map values) {
		for (String pk : pkNames) {
			if (!values.containsKey(pk)) {
				values.put(pk, null);
			}
		}
	}

	/** The value converted to the type of the field's column (text from a screen becomes a number, ...). */
	public Object getFieldTypedValue(Object value, String fieldName) {
		return typed(fieldName, value);
	}

	Object typed(String fieldName, Object value) {
		EntityPropertyDescriptor epd = fields.get(fieldName);
		if (epd == null || value == null) {
			return value;
		}
		int type = epd.getColumnMetadata().getJapeType();
		if (type == 2 && !(value instanceof BigDecimal)) {
			if (value instanceof String && ((String) value).trim().isEmpty()) {
				return null;
			}
			return DynamicVOPojo.toBigDecimal(value);
		}
		if (type == 0 && epd.getColumnMetadata().getDecimalDigits() == 0 && value instanceof java.util.Date) {
			// a DATE column keeps whole seconds, rounding the fraction as the database does
			long ms = ((java.util.Date) value).getTime();
			if (Math.floorMod(ms, 1000L) != 0) {
				return new Timestamp(Math.floorDiv(ms + 500, 1000L) * 1000);
			}
		}
		if (type == 0 && !(value instanceof Timestamp)) {
			if (value instanceof String) {
				String s = ((String) value).trim();
				if (s.isEmpty()) {
					return null;
				}
				try {
					String pattern = s.length() <= 10 ? "dd/MM/yyyy" : (s.length() <= 16 ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy HH:mm:ss");
					if (s.indexOf('/') > 0) {
						return new Timestamp(new SimpleDateFormat(pattern).parse(s).getTime());
					}
				} catch (java.text.ParseException e) {
					// not in the screen format: try the JDBC one
				}
			}
			return DynamicVOPojo.toTimestamp(value);
		}
		if (type == 1 && (value instanceof Number)) {
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		}
		return value;
	}

	public String getFieldAsString(Object value, String fieldName) {
		EntityPropertyDescriptor epd = fields.get(fieldName);
		return getFieldAsString(value, epd == null ? 1 : epd.getColumnMetadata().getJapeType(), null);
	}

	public String getFieldAsString(Object value, EntityPropertyDescriptor epd) {
		return getFieldAsString(value, epd.getColumnMetadata().getJapeType(), null);
	}

	/** Text of a value: empty for none, dates as dd/MM/yyyy (userType "H": with the time), numbers plain. */
	public static String getFieldAsString(Object value, int japeType, String userType) {
		if (value == null) {
			return "";
		}
		if (value instanceof java.util.Date) {
			String pattern = "H".equals(userType) ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
			return new SimpleDateFormat(pattern).format((java.util.Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}

	public Object getColumnFromResultSet(ResultSet rs, EntityPropertyDescriptor epd, String columnName) throws SQLException {
		return NativeSql.normalize(rs.getObject(columnName));
	}

	public ModifingFields buildModifingFields(DynamicVO newVO, DynamicVO oldVO) {
		ModifingFields mf = new ModifingFields();
		for (String c : columnOrder) {
			Object n = newVO.getProperty(c);
			Object o = oldVO == null ? null : oldVO.getProperty(c);
			if (!sameValue(o, n)) {
				mf.addField(c, o, n);
			}
		}
		return mf;
	}

	public static boolean sameValue(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof Number && b instanceof Number) {
			return DynamicVOPojo.toBigDecimal(a).compareTo(DynamicVOPojo.toBigDecimal(b)) == 0;
		}
		if (a instanceof char[] || b instanceof char[]) {
			return asText(a).equals(asText(b));
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		}
		return a.equals(b);
	}

	private static String asText(Object v) {
		return v instanceof char[] ? new String((char[]) v) : v.toString();
	}

	// ---------------------------------------------------------------- SQL

	/** The column of a field (its own name unless the registered metadata names it otherwise). */
	public String col(String field) {
		EntityPropertyDescriptor epd = fields.get(field);
		return epd == null ? field : epd.getColumnMetadata().getName();
	}

	private static final java.util.regex.Pattern THIS_FIELD = java.util.regex.Pattern.compile("\\bthis\\.(\\w+)");

	/** "this.field" becomes "this.COLUMN" for fields whose name differs from their column. */
	public String toColumns(String expression) {
		if (expression == null || expression.indexOf("this.") < 0) {
			return expression;
		}
		java.util.regex.Matcher m = THIS_FIELD.matcher(expression);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("this." + col(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private Connection conn() throws SQLException {
		return TransactionManager.current().getConnection();
	}

	private void requireKey() throws PersistenceException {
		if (pkNames.isEmpty()) {
			throw new PersistenceException("A tabela " + tableName + " da entidade " + entityName + " não tem chave primária.");
		}
	}

	private String keyWhere(String alias) {
		StringBuilder sb = new StringBuilder();
		for (String pk : pkNames) {
			sb.append(sb.length() == 0 ? "" : " AND ").append(alias).append(col(pk)).append(" = ?");
		}
		return sb.toString();
	}

	public DynamicVOPojo readRow(ResultSet rs) throws SQLException {
		DynamicVOPojo vo = newValueObject();
		ResultSetMetaData md = rs.getMetaData();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			String label = md.getColumnLabel(c);
			EntityPropertyDescriptor epd = fields.get(label);
			vo.getProperties().put(epd != null ? epd.getName() : label.toUpperCase(), NativeSql.normalize(rs.getObject(c)));
		}
		vo.clearModifiedFields();
		return vo;
	}

	/** The row with the key, or null. */
	public DynamicVOPojo loadByPK(Object pk) throws Exception {
		requireKey();
		Object[] values = toKeyValues(pk);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				throw new br.com.meldaria.jape.PKNullElementError("Campo " + pkNames.get(i) + " da chave de " + entityName + " é nulo.");
			}
		}
		PreparedStatement st = conn().prepareStatement("SELECT * FROM " + tableName + " WHERE " + keyWhere(""));
		try {
			for (int i = 0; i < values.length; i++) {
				NativeSql.setParameterValue(st, i + 1, values[i]);
			}
			ResultSet rs = st.executeQuery();
			try {
				return rs.next() ? readRow(rs) : null;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	/** The rows a finder selects: SELECT this.* FROM table this [, additional tables] WHERE ... ORDER BY ... */
	public List<DynamicVOPojo> select(FinderWrapper finder, int defaultMaxRows) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(tableName).append(" this");
		int joinsAt = sql.length();
		if (finder.getAdditionalTables() != null) {
			for (Map.Entry<String, String> e : finder.getAdditionalTables().entrySet()) {
				sql.append(", ").append(e.getValue()).append(' ').append(e.getKey());
			}
		}
		String where = quotedMarks(finder.getWhere());
		Object[] values = finder.getValues();
		if (where != null && where.indexOf("inCollection") >= 0) {
			List<Object> ordered = new ArrayList<Object>();
			where = expandInCollection(where, values, ordered);
			values = ordered.toArray();
		}
		where = ownNamesAsThis(where, finder);
		String criteria = null;
		if (!finder.isIgnoreEntityCriteria() && registeredMetadata != null && registeredMetadata.getEntityCriteria() != null) {
			criteria = registeredMetadata.getEntityCriteria().getExpression();
		}
		if (criteria != null && criteria.trim().length() > 0) {
			where = where == null || where.trim().isEmpty() ? criteria : "(" + criteria + ") AND (" + where + ")";
		}
		Map<String, String> referenceAliases = new LinkedHashMap<String, String>();
		StringBuilder joins = new StringBuilder();
		where = referencePaths(where, referenceAliases, joins);
		String orderBy = referencePaths(ownNamesAsThis(finder.getOrderBy(), finder), referenceAliases, joins);
		sql.insert(joinsAt, joins);
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(toColumns(where));
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql.append(" ORDER BY ").append(toColumns(orderBy));
		}
		FinderWrapper.Pagination pagination = finder.getPagination();
		int max = finder.getMaxResults() != 0 ? finder.getMaxResults() : defaultMaxRows;
		int offset = 0;
		if (pagination != null && pagination.getPageSize() > 0) {
			offset = pagination.getPage() * pagination.getPageSize();
			sql.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(pagination.getPageSize() + 1).append(" ROWS ONLY");
		}
		if (finder.isForUpdate()) {
			sql.append(" FOR UPDATE");
		}
		NativeSql ns = new NativeSql(buildJdbcWrapper());
		try {
			ns.appendSql(sql.toString());
			if (values != null) {
				for (Object v : values) {
					ns.getParameters().add(v);
				}
			}
			if (finder.getNamedParameters() != null) {
				for (Map.Entry<String, Object> e : finder.getNamedParameters().entrySet()) {
					ns.setNamedParameter(e.getKey(), e.getValue());
				}
			}
			if (max > 0 && pagination == null) {
				ns.setMaxRows(max);
			}
			if (finder.isBuildExecutableSql()) {
				finder.setExecutableSqlCommand(new ExecutableSQLCommand(sql.toString(), values));
			}
			List<DynamicVOPojo> result = new ArrayList<DynamicVOPojo>();
			ResultSet rs = ns.executeQuery();
			try {
				while (rs.next()) {
					result.add(readRow(rs));
				}
			} finally {
				rs.close();
			}
			if (pagination != null && pagination.getPageSize() > 0) {
				pagination.setMorePage(result.size() > pagination.getPageSize());
				while (result.size() > pagination.getPageSize()) {
					result.remove(result.size() - 1);
				}
			}
			return result;
		} finally {
			ns.releaseResources();
		}
	}

	private static final java.util.regex.Pattern REFERENCE_PATH = java.util.regex.Pattern.compile("(?<![\\w.$])((?:\\w+->)+)(\\w+)");

	/**
	 * "Ref->FIELD" and "Ref->Ref->FIELD" (each reference names the entity it points to) become the column of the
	 * referenced entity's table, which a LEFT JOIN (added to joins once a path) links to "this", or to the
	 * reference before it, by the dictionary link (else by the target's key fields).
	 */
	private String referencePaths(String text, Map<String, String> aliases, StringBuilder joins) throws Exception {
		if (text == null || text.indexOf("->") < 0) {
			return text;
		}
		java.util.regex.Matcher m = REFERENCE_PATH.matcher(text);
		StringBuilder out = new StringBuilder();
		int last = 0;
		boolean quoted = false;
		int scanned = 0;
		while (m.find()) {
			for (int k = scanned; k < m.start(); k++) {
				if (text.charAt(k) == '\'') {
					quoted = !quoted;
				}
			}
			scanned = m.start();
			if (quoted) {
				continue;
			}
			EntityDAO origin = this;
			String alias = "this";
			String path = "";
			for (String ref : m.group(1).split("->")) {
				path += ref + "->";
				EntityDAO target = br.com.meldaria.jape.EntityFacade.getDefault().getDAOInstance(br.com.meldaria.jape.EntityFacade.getDefault().referenceTarget(origin.getEntityName(), ref));
				String next = aliases.get(path);
				if (next == null) {
					next = "ref_" + (aliases.size() + 1);
					aliases.put(path, next);
					List<String[]> pairs = br.com.meldaria.jape.EntityFacade.getDefault().referenceFields(origin.getEntityName(), ref);
					if (pairs.isEmpty()) {
						throw new PersistenceException("A entidade " + origin.getEntityName() + " não tem a referência " + ref + ".");
					}
					joins.append(" LEFT JOIN ").append(target.getTableName()).append(' ').append(next).append(" ON ");
					for (int i = 0; i < pairs.size(); i++) {
						joins.append(i == 0 ? "" : " AND ").append(next).append('.').append(target.col(pairs.get(i)[1])).append(" = ").append(alias).append('.')
								.append(origin.col(pairs.get(i)[0]));
					}
				}
				origin = target;
				alias = next;
			}
			out.append(text, last, m.start()).append(alias).append('.').append(origin.col(m.group(2)));
			last = m.end();
		}
		out.append(text, last, text.length());
		return out.toString();
	}

	/**
	 * A finder's "?" written inside a quoted text ("LIKE '%?%'", "LIKE '?%'") takes its argument there too: the text
	 * becomes the concatenation of its pieces and the argument, so "'%?%'" is "('%' || ? || '%')".
	 */
	static String quotedMarks(String where) {
		if (where == null || where.indexOf('?') < 0) {
			return where;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("'((?:[^']|'')*)'").matcher(where);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String text = m.group(1);
			if (text.indexOf('?') < 0) {
				continue;
			}
			StringBuilder joined = new StringBuilder("(");
			String[] pieces = text.split("\\?", -1);
			for (int i = 0; i < pieces.length; i++) {
				if (i > 0) {
					joined.append(joined.length() > 1 ? " || " : "").append('?');
				}
				if (pieces[i].length() > 0) {
					joined.append(joined.length() > 1 ? " || " : "").append('\'').append(pieces[i]).append('\'');
				}
			}
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(joined.append(')').toString()));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static final java.util.regex.Pattern IN_COLLECTION = java.util.regex.Pattern
			.compile("(?:\\$IN\\{(.*?)\\}IN\\$\\s*)?inCollection\\s*\\[\\s*(\\d*)\\s*\\]");

	/**
	 * "EXPR inCollection[n]" (or "$IN{EXPR}IN$ inCollection[n]") becomes "EXPR IN (?)" bound to the n-th
	 * finder argument (a collection, expanded by NativeSql); "inCollection[]" takes the next argument, as "?"
	 * does. The "?" take, in order, the arguments that no "inCollection[n]" names.
	 */
	public static String expandInCollection(String where, Object[] values, List<Object> ordered) {
		java.util.Set<Integer> named = new java.util.HashSet<Integer>();
		java.util.regex.Matcher m = IN_COLLECTION.matcher(where);
		while (m.find()) {
			if (m.group(2).length() > 0) {
				named.add(Integer.valueOf(m.group(2)));
			}
		}
		Object[] args = values == null ? new Object[0] : values;
		int next = 0;
		StringBuilder out = new StringBuilder(where.length() + 16);
		int n = where.length();
		for (int i = 0; i < n; i++) {
			char c = where.charAt(i);
			if (c == '\'') {
				int j = where.indexOf('\'', i + 1);
				j = j < 0 ? n - 1 : j;
				out.append(where, i, j + 1);
				i = j;
				continue;
			}
			if ((c == '$' || c == 'i') && (i == 0 || !Character.isJavaIdentifierPart(where.charAt(i - 1)))) {
				m.region(i, n);
				if (m.lookingAt()) {
					int index;
					if (m.group(2).length() > 0) {
						index = Integer.parseInt(m.group(2));
					} else {
						while (named.contains(Integer.valueOf(next))) {
							next++;
						}
						index = next++;
					}
					if (index >= args.length) {
						throw new IllegalArgumentException("Argumento " + index + " de inCollection não informado: " + where);
					}
					if (m.group(1) != null) {
						out.append(m.group(1));
					}
					out.append(" IN (?)");
					ordered.add(args[index] == null ? java.util.Collections.emptyList() : args[index]);
					i = m.end() - 1;
					continue;
				}
			}
			if (c == '?') {
				while (named.contains(Integer.valueOf(next))) {
					next++;
				}
				ordered.add(next < args.length ? args[next] : null);
				next++;
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * "Entity.FIELD" (the entity's own name, or its short name with a lower-case initial, as in "instancia.nome"
	 * for dd.Instancia, as an alias, or the entity's table name) becomes "this.FIELD", unless a subquery of the
	 * where clause selects from a table of that name without an alias of its own.
	 */
	/**
	 * The finder's criterion or order with the entity's own name (as given, with a lower-case initial, or its table)
	 * taken as "this.", unless the finder joins a table under that name.
	 */
	private String ownNamesAsThis(String text, FinderWrapper finder) {
		if (text != null && !finder.getAdditionalTables().containsKey(entityName)) {
			text = entityNameAsThis(text, entityName);
		}
		String alias = entityName.substring(entityName.lastIndexOf('.') + 1);
		alias = Character.toLowerCase(alias.charAt(0)) + alias.substring(1);
		if (text != null && !finder.getAdditionalTables().containsKey(alias) && !text.toUpperCase().contains("SELECT")) {
			text = entityNameAsThis(text, alias);
		}
		if (text != null && !finder.getAdditionalTables().containsKey(tableName)) {
			text = entityNameAsThis(text, tableName);
		}
		return text;
	}

	private String entityNameAsThis(String where, String entityName) {
		if (where.indexOf(entityName + ".") < 0
				|| java.util.regex.Pattern.compile("(?i)\\b(FROM|JOIN)\\s+" + java.util.regex.Pattern.quote(entityName)
						+ "\\b(?!\\s+(?!(WHERE|ON|INNER|LEFT|RIGHT|FULL|CROSS|JOIN|GROUP|ORDER|UNION)\\b)[A-Za-z_])").matcher(where).find()) {
			return where;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\w.$])" + java.util.regex.Pattern.quote(entityName) + "\\.").matcher(where);
		StringBuilder out = new StringBuilder();
		int last = 0;
		boolean quoted = false;
		int scanned = 0;
		while (m.find()) {
			for (int k = scanned; k < m.start(); k++) {
				if (where.charAt(k) == '\'') {
					quoted = !quoted;
				}
			}
			scanned = m.start();
			if (!quoted) {
				out.append(where, last, m.start()).append("this.");
				last = m.end();
			}
		}
		out.append(where, last, where.length());
		return out.toString();
	}

	public int insertRow(DynamicVO vo) throws Exception {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (String c : columnOrder) {
			Object v = vo.getProperty(c);
			if (v == null || v instanceof DynamicVO || v instanceof Collection) {
				continue;
			}
			cols.append(cols.length() == 0 ? "" : ", ").append(col(c));
			marks.append(marks.length() == 0 ? "?" : ", ?");
			values.add(typed(c, v));
		}
		PreparedStatement st = conn().prepareStatement("INSERT INTO " + tableName + " (" + cols + ") VALUES (" + marks + ")");
		try {
			for (int i = 0; i < values.size(); i++) {
				NativeSql.setParameterValue(st, i + 1, values.get(i));
			}
			int n = st.executeUpdate();
			br.com.meldaria.jape.util.InMemoryDataSet.tableWasModified(tableName, false);
			return n;
		} finally {
			st.close();
		}
	}

	public int updateRow(Object[] keyValues, Map<String, Object> changes) throws Exception {
		requireKey();
		if (changes.isEmpty()) {
			return 0;
		}
		StringBuilder sets = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			EntityPropertyDescriptor epd = fields.get(e.getKey());
			if (epd == null) {
				continue;
			}
			sets.append(sets.length() == 0 ? "" : ", ").append(epd.getColumnMetadata().getName()).append(" = ?");
			values.add(typed(epd.getName(), e.getValue()));
		}
		if (values.isEmpty()) {
			return 0;
		}
		PreparedStatement st = conn().prepareStatement("UPDATE " + tableName + " SET " + sets + " WHERE " + keyWhere(""));
		try {
			int i = 1;
			for (Object v : values) {
				NativeSql.setParameterValue(st, i++, v);
			}
			for (Object v : keyValues) {
				NativeSql.setParameterValue(st, i++, v);
			}
			int n = st.executeUpdate();
			br.com.meldaria.jape.util.InMemoryDataSet.tableWasModified(tableName, false);
			return n;
		} finally {
			st.close();
		}
	}

	public int deleteRow(Object[] keyValues) throws Exception {
		requireKey();
		PreparedStatement st = conn().prepareStatement("DELETE FROM " + tableName + " WHERE " + keyWhere(""));
		try {
			for (int i = 0; i < keyValues.length; i++) {
				NativeSql.setParameterValue(st, i + 1, keyValues[i]);
			}
			int n = st.executeUpdate();
			br.com.meldaria.jape.util.InMemoryDataSet.tableWasModified(tableName, false);
			return n;
		} finally {
			st.close();
		}
	}

	/** Fills the missing key member: the registered key generator, or MAX + 1 within the other members. */
	public void generateAutomaticKey(EntityVO entityVO) throws Exception {
		DynamicVO vo = (DynamicVO) entityVO;
		if (pkNames.isEmpty()) {
			return;
		}
		String missing = null;
		for (String pk : pkNames) {
			if (vo.getProperty(pk) == null) {
				missing = pk;
			}
		}
		if (missing == null) {
			return;
		}
		br.com.meldaria.jape.KeyGenerator gen = Jape.getSingleton().getKeyGenerator(entityName);
		if (gen != null) {
			Object key = gen.generateKey(new br.com.meldaria.jape.event.KeyGenerateEvent(this, buildJdbcWrapper(), vo));
			if (key != null) {
				vo.setProperty(missing, typed(missing, key));
				return;
			}
		}
		EntityPropertyDescriptor epd = fields.get(missing);
		if (epd != null && epd.getColumnMetadata().getJapeType() == EntityField.TYPE_DATETIME && epd.getColumnMetadata().getDefaultValue() != null) {
			// a dated key that the database dates when the row is written
			vo.setProperty(missing, new java.sql.Timestamp(System.currentTimeMillis()));
			return;
		}
		if (epd == null || epd.getColumnMetadata().getJapeType() != 2) {
			throw new PersistenceException("Campo " + missing + " da chave da entidade " + entityName + " não informado.");
		}
		StringBuilder sql = new StringBuilder("SELECT MAX(").append(col(missing)).append(") FROM ").append(tableName);
		List<Object> values = new ArrayList<Object>();
		for (String pk : pkNames) {
			if (!pk.equals(missing) && vo.getProperty(pk) != null) {
				sql.append(values.isEmpty() ? " WHERE " : " AND ").append(col(pk)).append(" = ?");
				values.add(typed(pk, vo.getProperty(pk)));
			}
		}
		PreparedStatement st = conn().prepareStatement(sql.toString());
		try {
			for (int i = 0; i < values.size(); i++) {
				NativeSql.setParameterValue(st, i + 1, values.get(i));
			}
			ResultSet rs = st.executeQuery();
			BigDecimal max = null;
			if (rs.next()) {
				max = DynamicVOPojo.toBigDecimal(rs.getObject(1));
			}
			rs.close();
			vo.setProperty(missing, max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE).setScale(0, BigDecimal.ROUND_DOWN));
		} finally {
			st.close();
		}
	}

	// ---------------------------------------------------------------- criteria, structure, columns

	public CompiledCriteria buildCompiledCriteria(String expression) {
		return buildCompiledCriteria(expression, null, null);
	}

	public CompiledCriteria buildCompiledCriteria(String expression, Object[] params) {
		return buildCompiledCriteria(expression, null, params);
	}

	/** The expression with "this." as the entity's table, ready to follow "FROM table". */
	public CompiledCriteria buildCompiledCriteria(String expression, Map aliases, Object[] params) {
		String where = expression == null ? null : toColumns(expression).replace("this.", tableName + ".");
		List<Object> values = new ArrayList<Object>();
		if (params != null) {
			values.addAll(Arrays.asList(params));
		}
		return new CompiledCriteria("", where, values);
	}

	public CompiledCriteria buildCompiledCriteria(String expression, Map aliases, Object[] params, boolean useAliases) {
		return buildCompiledCriteria(expression, aliases, params);
	}

	public String buildSqlForEntityLoad() {
		return "SELECT " + tableName + ".* FROM " + tableName;
	}

	public EntityPrimaryKey getPrimaryKeyFromXMLElement(org.jdom.Element element) {
		Object[] values = new Object[pkNames.size()];
		for (int i = 0; i < values.length; i++) {
			String name = pkNames.get(i);
			String text = element.getChildText(name);
			if (text == null) {
				text = element.getAttributeValue(name);
			}
			values[i] = typed(name, text);
		}
		return new EntityPrimaryKey(values);
	}

	/**
	 * Fills the columns the value object lacks from the stored instance with its key; then each versioned reference
	 * whose date it leaves empty points at the referenced row's latest version.
	 */
	public void populateDeattachedValueObject(DynamicVO vo, Object context, boolean... options) throws Exception {
		DynamicVOPojo row = null;
		if (isKeyFilled(vo)) {
			row = loadByPK(getPrimaryKeyFromValueObject(vo));
		}
		if (row != null) {
			java.util.Set<?> modified = (java.util.Set<?>) vo.getProperty(DynamicVOPojo.MODIFIED_FIELDS);
			for (String c : columnOrder) {
				if (!vo.containsProperty(c)) {
					vo.setProperty(c, row.getProperty(c));
					if (modified != null) {
						modified.remove(c);
					}
				}
			}
		}
		fillLatestVersions(vo);
	}

	/**
	 * A dictionary link to an entity keyed by the linked fields, one of them a date (a version, as the operation and
	 * negotiation types' DHALTER), whose local date field is empty while the other fields are given: the date becomes
	 * the latest version's of the referenced row.
	 */
	private void fillLatestVersions(DynamicVO vo) throws Exception {
		Map<String, List<String[]>> links = new LinkedHashMap<String, List<String[]>>();
		PreparedStatement st = conn().prepareStatement("SELECT ID.NOMEINSTANCIA, CO.NOMECAMPO, CD.NOMECAMPO FROM TDDLGC LGC"
				+ " INNER JOIN TDDINS IO ON IO.NUINSTANCIA = LGC.NUINSTORIG INNER JOIN TDDINS ID ON ID.NUINSTANCIA = LGC.NUINSTDEST"
				+ " INNER JOIN TDDCAM CO ON CO.NUCAMPO = LGC.NUCAMPOORIG INNER JOIN TDDCAM CD ON CD.NUCAMPO = LGC.NUCAMPODEST"
				+ " WHERE IO.NOMEINSTANCIA = ? AND CO.NOMETAB = ?");
		try {
			st.setString(1, entityName);
			st.setString(2, tableName);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				links.computeIfAbsent(rs.getString(1), k -> new ArrayList<String[]>()).add(new String[] { rs.getString(2), rs.getString(3) });
			}
			rs.close();
		} finally {
			st.close();
		}
		for (Map.Entry<String, List<String[]>> link : links.entrySet()) {
			String[] empty = null;
			List<Object> values = new ArrayList<Object>();
			StringBuilder where = new StringBuilder();
			List<String> targetFields = new ArrayList<String>();
			for (String[] pair : link.getValue()) {
				targetFields.add(pair[1]);
				Object v = vo.getProperty(pair[0]);
				if (v != null) {
					where.append(where.length() == 0 ? " WHERE " : " AND ").append(pair[1]).append(" = ?");
					values.add(v);
				} else if (empty == null && fields.containsKey(pair[0]) && fields.get(pair[0]).getColumnMetadata().getJapeType() == EntityField.TYPE_DATETIME) {
					empty = pair;
				} else {
					empty = null;
					break;
				}
			}
			EntityDAO target = empty == null || values.isEmpty() ? null : br.com.meldaria.jape.EntityFacade.getDefault().getDAOInstance(link.getKey());
			if (target == null || !new java.util.HashSet<String>(targetFields).equals(new java.util.HashSet<String>(target.pkNames))) {
				continue;
			}
			PreparedStatement max = conn().prepareStatement("SELECT MAX(" + empty[1] + ") FROM " + target.tableName + where);
			try {
				for (int i = 0; i < values.size(); i++) {
					NativeSql.setParameterValue(max, i + 1, values.get(i));
				}
				ResultSet rs = max.executeQuery();
				if (rs.next() && rs.getTimestamp(1) != null) {
					vo.setProperty(empty[0], rs.getTimestamp(1));
				}
				rs.close();
			} finally {
				max.close();
			}
		}
	}

	public boolean columnExistsAtDatabase(String column) throws Exception {
		return columnExistsAtDatabase(tableName, column);
	}

	public boolean columnExistsAtDatabase(String table, String column) throws Exception {
		DatabaseMetaData md = conn().getMetaData();
		String t = findTableName(md, table);
		if (t == null) {
			return false;
		}
		for (String c : new String[] { column, column.toUpperCase() }) {
			ResultSet rs = md.getColumns(null, null, t, c);
			try {
				if (rs.next()) {
					return true;
				}
			} finally {
				rs.close();
			}
		}
		return false;
	}

	/** Reads the table's columns again. */
	public void reloadColumnMetadata(String column) throws Exception {
		EntityDAO fresh = new EntityDAO(entityName, tableName, nuInstancia, conn());
		fields.clear();
		fields.putAll(fresh.fields);
		columnOrder.clear();
		columnOrder.addAll(fresh.columnOrder);
	}

	/** Reads the entity's references from the data dictionary again. */
	public void refreshRelations() {
		metadata.getEntityReferences().clear();
		try {
			readReferences(conn());
		} catch (SQLException e) {
			throw new br.com.meldaria.jape.PersistenceError("Erro ao ler as ligações de " + entityName + ": " + e.getMessage(), e);
		}
	}

	public RelationshipManager getRelationshipManager(String relationName) {
		br.com.meldaria.jape.metadata.EntityReference ref = metadata.getEntityReference(relationName);
		if (ref == null) {
			ref = new EntityMetadataImpl.SimpleReference(relationName, relationName, br.com.meldaria.jape.metadata.EntityReference.ONE_TO_MANY);
		}
		return new RelationshipManager(ref);
	}

	public boolean isOneToOneRelationType(String path) {
		br.com.meldaria.jape.metadata.EntityReference ref = metadata.getEntityReference(path);
		return ref != null && ref.getRelationType() == br.com.meldaria.jape.metadata.EntityReference.ONE_TO_ONE;
	}

	/** The entity and its fields as a tree. */
	public br.com.meldaria.jape.metadata.EntityTreeNode buildEntityTree() {
		br.com.meldaria.jape.metadata.EntityTreeNode root = new br.com.meldaria.jape.metadata.EntityTreeNode(entityName, entityName, null);
		for (String c : columnOrder) {
			EntityPropertyDescriptor epd = fields.get(c);
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("tipo", EntityField.TYPE_NAMES[epd.getColumnMetadata().getJapeType()]);
			root.addChild(new br.com.meldaria.jape.metadata.EntityTreeNode(entityName + "." + c, epd.getField().getDescription(), info));
		}
		return root;
	}

	/** Adds the instance (with events) and returns its key. */
	public EntityPrimaryKey insertEntity(br.com.meldaria.jape.ejbcontainer.EntityInstance instance, EntityVO vo) throws Exception {
		br.com.meldaria.jape.EntityFacade.getDefault().createEntity(entityName, vo);
		EntityPrimaryKey pk = getPrimaryKeyFromValueObject((DynamicVO) vo);
		if (instance != null) {
			instance.setPrimaryKey(pk);
		}
		return pk;
	}

	/** The values of the given fields read from a result set of the caller, in the fields' order. */
	public Object[] getDataframeFromExternalResultSet(ResultSet rs, Collection<EntityPropertyDescriptor> descriptors) throws SQLException {
		Object[] values = new Object[descriptors.size()];
		int i = 0;
		for (EntityPropertyDescriptor epd : descriptors) {
			values[i++] = NativeSql.normalize(rs.getObject(epd.getColumnMetadata().getName()));
		}
		return values;
	}

	/** The joined columns read from a result set of the caller, in the order they were added. */
	public Object[] getJoinedFieldsFromExternalResultSet(ResultSet rs, JoinedColumnsMetadata joined) throws SQLException {
		if (joined == null) {
			return new Object[0];
		}
		Object[] values = new Object[joined.getColumns().size()];
		for (JoinedColumnsMetadata.Column c : joined.getColumns()) {
			values[c.getIndex()] = NativeSql.normalize(rs.getObject(c.getPath().replace('.', '_') + "_" + c.getFieldName()));
		}
		return values;
	}

	/** Wraps the command with OFFSET/FETCH for the page. */
	public String injectPagination(JdbcWrapper jdbc, String sql, String orderBy, FinderWrapper.Pagination pagination) {
		if (pagination == null || pagination.getPageSize() <= 0) {
			return sql;
		}
		StringBuilder sb = new StringBuilder(sql);
		if (orderBy != null && orderBy.trim().length() > 0) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		sb.append(" OFFSET ").append(pagination.getPage() * pagination.getPageSize()).append(" ROWS FETCH NEXT ").append(pagination.getPageSize() + 1)
				.append(" ROWS ONLY");
		return sb.toString();
	}

	/** Runs a field's SQL expression for the table and returns its value. */
	public Object evaluateFieldScript(EntityField field, JdbcWrapper jdbc, String expression, String table) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT ").appendSql(expression).appendSql(" FROM ").appendSql(table == null ? "DUAL" : table);
			ResultSet rs = sql.executeQuery();
			try {
				return rs.next() ? NativeSql.readValue(rs, 1) : null;
			} finally {
				rs.close();
			}
		} finally {
			sql.releaseResources();
		}
	}

	// ---------------------------------------------------------------- facade shortcuts

	/** The key when its row is in the database, else null. */
	public EntityPrimaryKey findEntity(EntityPrimaryKey pk) throws Exception {
		return loadByPK(pk) != null ? pk : null;
	}

	public Map<String, Object> toMap(DynamicVO vo) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (String c : columnOrder) {
			m.put(c, vo.getProperty(c));
		}
		return m;
	}

	public String toString() {
		return "EntityDAO[" + entityName + " -> " + tableName + "]";
	}

	public static class CompiledCriteria {
		private String from;
		private String where;
		private final Collection<Object> params;
		private List<String> linkExpressions = new ArrayList<String>();

		public CompiledCriteria(String from, String where, Collection<Object> params) {
			this.from = from;
			this.where = where;
			this.params = params;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getWhere() {
			return where;
		}

		public void setWhere(String where) {
			this.where = where;
		}

		public Collection<Object> getParams() {
			return params;
		}

		public List<String> getLinkExpressions() {
			return linkExpressions;
		}

		public void setLinkExpressions(List<String> linkExpressions) {
			this.linkExpressions = linkExpressions;
		}

		public List<String> buildLinkExpressions() {
			return new ArrayList<String>(linkExpressions);
		}
	}

	public static class ExecutableSQLCommand {
		private String sqlCommand;
		private Object[] params;

		public ExecutableSQLCommand(String sqlCommand, Object[] params) {
			this.sqlCommand = sqlCommand;
			this.params = params;
		}

		public String getSqlCommand() {
			return sqlCommand;
		}

		public void setSqlCommand(String sqlCommand) {
			this.sqlCommand = sqlCommand;
		}

		public ResultSet exec(JdbcWrapper jdbc) throws Exception {
			PreparedStatement st = jdbc.getPreparedStatement(sqlCommand);
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					NativeSql.setParameterValue(st, i + 1, params[i]);
				}
			}
			return st.executeQuery();
		}
	}

	public static class PlainExecutableSQLCommand extends ExecutableSQLCommand {
		private int fetchSize;

		public PlainExecutableSQLCommand(String sqlCommand) {
			super(sqlCommand, null);
		}

		public void setFetchSize(int fetchSize) {
			this.fetchSize = fetchSize;
		}

		public int getFetchSize() {
			return fetchSize;
		}
	}

	public static class ForwardOnlyVOCollection extends ArrayList<DynamicVO> {
		private static final long serialVersionUID = 1L;

		public ForwardOnlyVOCollection(Collection<DynamicVO> vos) {
			super(vos);
		}
	}

	public static class JoinedColumnsMetadata {
		private final Map<String, Column> columns = new LinkedHashMap<String, Column>();

		public void addColumn(String path, String fieldName) {
			columns.put(path + "." + fieldName, new Column(path, fieldName, columns.size()));
		}

		public Column getColumn(String path, String fieldName) {
			return columns.get(path + "." + fieldName);
		}

		public Collection<Column> getColumns() {
			return columns.values();
		}

		public static class Column {
			private final String path;
			private final String fieldName;
			private final int index;

			public Column(String path, String fieldName, int index) {
				this.path = path;
				this.fieldName = fieldName;
				this.index = index;
			}

			public String getPath() {
				return path;
			}

			public String getFieldName() {
				return fieldName;
			}

			public int getIndex() {
				return index;
			}
		}
	}
}
