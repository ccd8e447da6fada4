/*
 * Turns data-set requests decoded from JSON into field metadata, and converts records between
 * typed values and the string arrays sent back as JSON. A Request lists dotted field names, and
 * buildDsInfo resolves them once into a DatasetInfo whose FieldInfo entries carry the DAO or
 * stand-alone metadata used for formatting and parsing. Outgoing rows from value objects, maps or
 * a JDBC result set become one JSON array per record, with values in allFields order, placed under
 * "result" in the service context's response. Incoming Record values are keyed by that same field
 * index and parsed back into typed values.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;

public class DatasetUtils {
	/**
	 * Matches a whole value like "$file.session.key{abc}", capturing the word characters inside
	 * the braces as the session attribute name.
	 */
	public static final Pattern FILE_SESSION_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}$");

	/**
	 * Save responses have the same shape as refresh responses.
	 */
	public static void buildSaveResponse(ServiceContext ctx, Request request, Collection<DynamicVO> vos) throws Exception {
		buildRefreshResponse(ctx, request, vos);
	}

	public static void buildRefreshResponse(ServiceContext ctx, Request request, Collection<DynamicVO> vos) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JsonObject response = new JsonObject();

		response.add("result", buildEntityVOArray(dwfFacade, request, vos));

		ctx.setJsonResponse(response);
	}

	public static void buildRefreshResponseFromResultSet(ServiceContext ctx, Request request, ResultSet rs) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JsonObject response = new JsonObject();

		response.add("result", buildEntityResultSetArray(dwfFacade, request, rs));

		ctx.setJsonResponse(response);
	}

	public static void buildRefreshResponseFromMap(ServiceContext ctx, Request request, Collection<Map<String, Object>> entities) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JsonObject response = new JsonObject();

		response.add("result", buildEntityMapArray(dwfFacade, request, entities));

		ctx.setJsonResponse(response);
	}

	private static Collection<Map<String, Object>> convertVOCollectionToMapCollection(EntityFacade dwfFacade, Request request, Collection<DynamicVO> vos) throws Exception {
		Collection<Map<String, Object>> newCollection = new ArrayList<>();
		for (DynamicVO vo : vos) {
			newCollection.add(convertVOToMap(dwfFacade, request, vo));
		}
		return newCollection;
	}

	/**
	 * Stand-alone fields are copied only when the VO has the property, while entity fields are
	 * always read; a null VO yields null.
	 */
	private static Map<String, Object> convertVOToMap(EntityFacade dwfFacade, Request request, DynamicVO vo) throws Exception {
		if (vo == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		for (FieldInfo field : request.buildDsInfo(dwfFacade).allFields) {
			String fullFieldName = field.getFullFieldName();
			if ((field.standAloneMD == null) || (vo.containsProperty(fullFieldName))) {
				map.put(fullFieldName, vo.getProperty(fullFieldName));
			}
		}
		return map;
	}

	public static JsonArray buildEntityVOArray(EntityFacade dwfFacade, Request request, Collection<DynamicVO> vos) throws Exception {
		return buildEntityMapArray(dwfFacade, request, convertVOCollectionToMapCollection(dwfFacade, request, vos));
	}

	/**
	 * Each record becomes an array of strings in allFields order, so the client maps columns by
	 * position; a key missing from the map formats a null value.
	 */
	public static JsonArray buildEntityMapArray(EntityFacade dwfFacade, Request request, Collection<Map<String, Object>> entities) throws Exception {
		JsonArray jsRecords = new JsonArray();

		DatasetInfo datasetInfo = request.buildDsInfo(dwfFacade);

		for (final Map<String, Object> entity : entities) {
			JsonArray jsRecord = new JsonArray();

			for (FieldInfo field : datasetInfo.allFields) {
				String fullFieldName = field.getFullFieldName();
				Object value = entity.get(fullFieldName);

				jsRecord.add(new JsonPrimitive(field.getValueAsString(value)));
			}

			jsRecords.add(jsRecord);
		}

		return jsRecords;
	}

	/**
	 * Advances the result set to its end. Columns are read by full field name, so the query's
	 * column labels must match those dotted names, and each raw value is typed before it is
	 * formatted.
	 */
	public static JsonArray buildEntityResultSetArray(EntityFacade dwfFacade, Request request, ResultSet rs) throws Exception {
		JsonArray jsRecords = new JsonArray();

		DatasetInfo datasetInfo = request.buildDsInfo(dwfFacade);

		while (rs.next()) {
			JsonArray jsRecord = new JsonArray();

			for (FieldInfo field : datasetInfo.allFields) {
				String fullFieldName = field.getFullFieldName();
				Object value = field.getTypedValueResultSet(rs.getObject(fullFieldName));

				jsRecord.add(new JsonPrimitive(field.getValueAsString(value)));
			}

			jsRecords.add(jsRecord);
		}

		return jsRecords;
	}

	/**
	 * Builds the field list in request order. A dotted name splits at its last dot, e.g. "a.b.c"
	 * gives path "a.b" and field "c", and its DAO is resolved through that path from the root DAO.
	 * A plain name without stand-alone metadata uses the root DAO and its descriptor. The entity
	 * name "StandAloneEntity" skips loading a root DAO, so its plain fields need stand-alone
	 * metadata.
	 */
	private static DatasetInfo buildDatasetInfo(EntityFacade dwfFacade, Request request) throws Exception {
		DatasetInfo datasetInfo = new DatasetInfo();

		if (!("StandAloneEntity".equals(request.entityName))) {
			datasetInfo.entityDAO = dwfFacade.getDAOInstance(request.entityName);
		}

		if (request.fields != null) {
			String field;
			String fieldName;
			String path;
			EntityDAO dao;
			boolean isFk;
			StandAloneFieldMD standAloneMD;
			EntityPropertyDescriptor epd;
			for (Iterator ite = request.fields.iterator(); ite.hasNext();) {
				field = (String)ite.next();
				dao = null;

				fieldName = null;
				path = null;
				isFk = false;
				standAloneMD = null;
				epd = null;

				// Stand-alone metadata is looked up by the full dotted name exactly as sent.
				if (request.standAloneFieldsMD != null) {
					standAloneMD = request.standAloneFieldsMD.get(field);
				}

				if (field.contains(".")) {
					isFk = true;
					int lastIndex = field.lastIndexOf(".");
					fieldName = field.substring(lastIndex + 1);
					path = field.substring(0, lastIndex);

					if (datasetInfo.entityDAO != null) {
						CRUDUtils.ReferenceInfo referenceInfo = CRUDUtils.getDAOFromPath(datasetInfo.entityDAO, path, dwfFacade);
						dao = referenceInfo.getReferenceDAO();
					}
				} else {
					fieldName = field;
					if (standAloneMD == null) {
						dao = datasetInfo.entityDAO;
						epd = (EntityPropertyDescriptor)dao.getSQLProvider().getAllFieldsByName().get(fieldName);
					}
				}

				FieldInfo fieldInfo = new FieldInfo(path, fieldName, dao, isFk, standAloneMD, epd);
				datasetInfo.allFields.add(fieldInfo);
				// Foreign-key fields are also listed in fkFields, sharing the same FieldInfo
				// object as allFields.
				if (fieldInfo.isFk) {
					datasetInfo.fkFields.add(fieldInfo);
				}
			}
		}

		return datasetInfo;
	}

	/**
	 * Builds the key in the DAO's primary-key field order, reading each value from the map by
	 * field name, so extra map entries are ignored. Returns null as soon as one key field types to
	 * null, e.g. a missing key column, and throws when the map is null or empty.
	 */
	public static EntityPrimaryKey buildEntityPrimaryKey(Map<String, String> jsPk, EntityDAO rootDAO) throws Exception {
		if ((jsPk == null) || (jsPk.entrySet().size() == 0)) {
			throw new MGEModelException("E obrigat\u00f3rio pelo menos um campo para a montar chave de uma entidade.");
		}

		PersistentObjectUID objectUID =  rootDAO.getSQLProvider().getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		Object[] pkArray = new Object[pkFields.length];

		for (int i = 0; i < pkFields.length; i++) {
			EntityField field = pkFields[i].getField();
			String fieldName = field.getName();
			Object typedValue = rootDAO.getFieldTypedValue(jsPk.get(fieldName), fieldName);
			if (typedValue == null) {
				return null;
			}
			pkArray[i] = typedValue;
		}

		return new EntityPrimaryKey(pkArray);
	}

	/**
	 * Deserialized by Gson from the request JSON; the field names are the JSON property names.
	 */
	public static class Request {
			public String dataSetID;

			public String parentEntityName;

			public String entityName;

			public boolean standAlone;

			public ArrayList<String> fields;

			public HashMap<String, StandAloneFieldMD> standAloneFieldsMD;

			public ArrayList<String> finderInterceptors;

			public HashMap<String,String> txProperties;

			public String crudListener;

			 private DatasetCRUDListener crudListenerInstance;

			/**
			 * Cached result of buildDsInfo; it is built once, so later changes to fields or
			 * standAloneFieldsMD are not seen.
			 */
			DatasetInfo dsInfo;

			public DatasetInfo buildDsInfo(EntityFacade dwfFacade) throws Exception {
				if (this.dsInfo == null) {
					this.dsInfo = DatasetUtils.buildDatasetInfo(dwfFacade, this);
				}
				return this.dsInfo;
			}

			/**
			 * Loads the named class from the context class loader and instantiates it through its
			 * no-argument constructor. A CRUDServiceListener is checked first and wrapped in a
			 * delegator, so callers get a DatasetCRUDListener. The instance is cached. When no
			 * class name is set, or the class implements neither type, null is returned and the
			 * class is loaded again on the next call.
			 */
			public DatasetCRUDListener getCRUDListener() throws Exception {
				if ((this.crudListenerInstance == null) && (this.crudListener != null)) {
					Class<?> listenerClass = ClasspathUtils.getClassFromContextClassLoader(this.crudListener);
					if (CRUDServiceListener.class.isAssignableFrom(listenerClass) || DatasetCRUDListener.class.isAssignableFrom(listenerClass)) {
						Object listener = listenerClass.newInstance();
						if (listener instanceof CRUDServiceListener) {
							this.crudListenerInstance = new Html5CRUDServiceListenerDelegator((CRUDServiceListener)listener);
						} else if (listener instanceof DatasetCRUDListener) {
							this.crudListenerInstance = (DatasetCRUDListener)listener;
						}
					}
				}
				return this.crudListenerInstance;
			}

			/**
			 * Transaction properties are set up right after deserialization, before the request is
			 * used.
			 */
			public static Request fromJson(Class<? extends Request> clazz, JsonObject json) throws Exception {
				Gson gson = new Gson();
				Request request = gson.fromJson(json, clazz);

				CRUDUtils.setupTxProperties(request.txProperties);
				return request;
			}
	}

	public static class LoadRecordsRequest extends Request {
		public String pagerID;

		public String orderByExpression;

		public boolean parallelLoader;

		public CRUDUtils.Criteria criteria;

		/**
		 * Without criteria the finder has no where clause and an empty parameter array; the order
		 * expression is passed through even when null.
		 */
		public FinderWrapper buildFinder() throws Exception {
			String where = (criteria != null ? criteria.getExpression() : null);
			Object[] parameters = (criteria != null ? criteria.getConvertedParameters() : new Object[0]);
			FinderWrapper finder = new FinderWrapper(entityName, where, parameters);
			finder.setOrderBy(orderByExpression);
			return finder;
		}
	}

	public static class LoadRecordRequest extends Request {
		public ArrayList<HashMap<String,String>> pks;
	}

	public static class RemoveRecordRequest extends Request {
		public ArrayList<HashMap<String,String>> pks;
	}

	public static class SaveRequest extends Request {
		public ArrayList<Record> records;
	}

	public static class Record {
			public HashMap<String, String> pk;

			public HashMap<String, String> oldPk;

			public HashMap<String, String> foreignKey;

			public HashMap<Integer,String> values;

			public EntityPrimaryKey buildEntityPK(EntityDAO dao) throws Exception {
				return DatasetUtils.buildEntityPrimaryKey(this.pk, dao);
			}

			public void populateVO(DynamicVO dynVO, DatasetInfo dsInfo) throws Exception {
				ValueObjectManager.getSingleton().updateValueObject(dynVO, this.buildModifiedValues(dsInfo));
			}

			public void populateVO(DynamicVO dynVO, Map<String, Object> newValues) throws Exception {
				ValueObjectManager.getSingleton().updateValueObject(dynVO, newValues);
			}

			/**
			 * Each string is typed by its FieldInfo and stored under the full dotted name. For
			 * example, with fields [x, y.z] the entry {1: "5"} ends up as "y.z" mapped to the
			 * value typed for z. An index outside allFields throws IndexOutOfBoundsException.
			 */
			public Map<String,Object> buildModifiedValues(DatasetInfo dsInfo) throws Exception {
				Map<String,Object> map = new HashMap<>();
				FieldInfo fieldInfo;
				Object value;

				// keys of "values" are indexes into dsInfo.allFields
				for (Map.Entry<Integer, String> entry : this.values.entrySet()) {
					fieldInfo = dsInfo.allFields.get(entry.getKey().intValue());
					value = fieldInfo.getTypedValue(entry.getValue());
					map.put(fieldInfo.getFullFieldName(), value);
				}

				return map;
			}
	  }

	public static class StandAloneFieldMD {
			public String fieldType;
			public String userType;

			/**
			 * Maps the type code by substring search: "F", "I", "N" or "T" give 2 (parsed as
			 * BigDecimal), "D" or "H" give 0 (timestamp), and any other code such as "S" gives 1
			 * (kept as a string).
			 */
			public int getFieldType() {
				if (("F-I-N-T".indexOf(this.fieldType)) > -1) {
					return 2;
				}

				if (("D-H".indexOf(this.fieldType)) > -1) {
					return 0;
				}

				return 1;
			}
	}

	public static class FieldInfo {
		  public String path;
		  public String fieldName;
		  public EntityDAO dao;
		  public boolean isFk;
		  public StandAloneFieldMD standAloneMD;
		  public EntityPropertyDescriptor epd;
		  public int fieldType;

		  public FieldInfo(String path, String fieldName, EntityDAO dao, boolean isFk, StandAloneFieldMD standAloneMD, EntityPropertyDescriptor epd) {
					this.path = path;
					this.fieldName = fieldName;
					this.dao = dao;
					this.isFk = isFk;
					this.standAloneMD = standAloneMD;
					this.epd = epd;
					// Fields without a descriptor, such as stand-alone or dotted ones, get type 0.
					this.fieldType = (epd != null ? epd.getField().getType() : 0);
		  }

		  public String getFullFieldName() {
					if (this.path != null) {
						return this.path + "." + this.fieldName;
					}
					return this.fieldName;
		  }

		  /**
		   * Stand-alone metadata takes precedence over the DAO; otherwise the DAO formats the
		   * value by the short field name.
		   */
		  public String getValueAsString(Object value) throws Exception {
					if (this.standAloneMD != null) {
						return EntityDAO.getFieldAsString(value, this.standAloneMD.getFieldType(), this.standAloneMD.userType);
					}
					return this.dao.getFieldAsString(value, this.fieldName);
		  }

		  public Object getTypedValue(Object value) throws Exception {
					if (value == null) {
						return null;
					}
					if (this.standAloneMD != null) {
						if (value instanceof String) {
							String valueAsString = (String)value;
							
							// value refers to an uploaded file kept in the request session
							Matcher matcher = DatasetUtils.FILE_SESSION_KEY.matcher(valueAsString);
							if (matcher.matches()) {
								final String attName = matcher.group(1);
								// A FileItem is replaced by its byte content; any other attribute
								// value is returned as found.
								Object file = ServiceContext.getCurrent().getRequestSessionAttribute(attName);
								if (file instanceof FileItem) {
									file = ((FileItem)file).get();
								}
								
								// The session attribute is removed only in the transaction's
								// success listener, so it stays in the session if that listener
								// never runs.
								TXManagerUtil.addOnSucessListener(new Runnable() {
									@Override
									public void run() {
										ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
									}
								});
								return file;
							}
							
							switch (this.standAloneMD.getFieldType()) {
								case  0:
									// "${cur.date}" gives today's timestamp with the time cleared,
									// "${cur.datetime}" gives the current instant, and any other
									// text is parsed by TimeUtils.
									if ("${cur.date}".equals(valueAsString)) {
										return new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
									}

									if ("${cur.datetime}".equals(valueAsString)) {
										return new Timestamp(System.currentTimeMillis());
									}

									return TimeUtils.buildTimestamp(valueAsString);
								case  1:
									return valueAsString;
								case  2:
									return new BigDecimal(valueAsString);
								case  3:
									return valueAsString.getBytes("ISO-8859-1");
								case  4:
									return valueAsString.toCharArray();
							}

							throw new PersistenceError("Tipo n\u00e3o suportado para 'getTypedValue': " + this.standAloneMD.getFieldType());
						}
						// Non-string values for stand-alone fields pass through unchanged.
						return value;
					}

					return this.dao.getFieldTypedValue(value, this.fieldName);
		  }

		  public Object getTypedValueResultSet(Object value) throws Exception {
					if (value == null) {
						return null;
					}
					if (this.standAloneMD != null) {
						// Every raw column value is turned into a string first, so a date column
						// must render in the yyyy-mm-dd hh:mm:ss[.fffffffff] form that
						// Timestamp.valueOf accepts.
						String valueAsString = String.valueOf(value);

						switch (this.standAloneMD.getFieldType()) {
							case  0:
								return Timestamp.valueOf(valueAsString);
							case  1:
								return valueAsString;
							case  2:
								return new BigDecimal(valueAsString);
							case  3:
								return valueAsString.getBytes("ISO-8859-1");
							case  4:
								return valueAsString.toCharArray();
						}

						throw new PersistenceError("Tipo n\u00e3o suportado para 'getTypedValue': " + this.standAloneMD.getFieldType());
					}

					return this.dao.getFieldTypedValue(value, this.fieldName);
		  }
	}

	public static class DatasetInfo {
		  /**
		   * Fields in request order; positions in this list are the column positions of JSON
		   * records and the keys of Record.values.
		   */
		  public ArrayList<FieldInfo> allFields = new ArrayList();
		  public ArrayList<FieldInfo> fkFields = new ArrayList();
		  public EntityDAO entityDAO;
	}

}
