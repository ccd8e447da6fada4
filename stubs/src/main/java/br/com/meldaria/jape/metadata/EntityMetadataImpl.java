/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.EntityMetadataImpl.
 */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataImpl implements EntityMetaData {
	private final String name;
	private String description;
	private String mainObject;
	private final Map<String, EntityObject> objects = new LinkedHashMap<String, EntityObject>();
	private EntityKey entityKey;
	private final Map<String, EntityReference> references = new LinkedHashMap<String, EntityReference>();
	private EntityCriteria entityCriteria;
	private String dataSource = "default";
	private String datasourceForData;
	private String presentationFieldName;
	private String dataTransformerName;
	private boolean view;
	private int commitType;
	private boolean useEntityBean;
	private EntityRuntimeImpl runtime;
	private final List<EventListener> eventListeners = new ArrayList<EventListener>();

	public EntityMetadataImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMainObject() {
		if (mainObject == null && !objects.isEmpty()) {
			return objects.keySet().iterator().next();
		}
		return mainObject;
	}

	public void setMainObject(String mainObject) {
		this.mainObject = mainObject;
	}

	public EntityObject getEntityObject(String objectName) {
		return objects.get(objectName);
	}

	public Map getEntityObjects() {
		return objects;
	}

	public void addEntityObject(EntityObject object) {
		objects.put(object.getName(), object);
	}

	public EntityKey getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(EntityKey key) {
		this.entityKey = key;
	}

	public EntityReference getEntityReference(String refName) {
		return references.get(refName);
	}

	public Map<String, EntityReference> getEntityReferences() {
		return references;
	}

	public void addEntityReference(EntityReference reference) {
		references.put(reference.getName(), reference);
	}

	public EntityCriteria getEntityCriteria() {
		return entityCriteria;
	}

	public void setEntityCriteria(EntityCriteria criteria) {
		this.entityCriteria = criteria;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getDatasourceForData() {
		return datasourceForData;
	}

	public void setDatasourceForData(String dataSource) {
		this.datasourceForData = dataSource;
	}

	public String getPresentationFieldName() {
		return presentationFieldName;
	}

	public void setPresentationFieldName(String fieldName) {
		this.presentationFieldName = fieldName;
	}

	public void setDataTransformerName(String className) {
		this.dataTransformerName = className;
	}

	public String getDataTransformerName() {
		return dataTransformerName;
	}

	public void setView(boolean view) {
		this.view = view;
	}

	public boolean isView() {
		return view;
	}

	/** Name, description, main object and table as text properties. */
	public Map<String, String> getAllProperties() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("name", name);
		m.put("description", description);
		m.put("mainObject", getMainObject());
		EntityObject main = getEntityObject(getMainObject());
		m.put("table", main == null ? null : main.getTable());
		m.put("dataSource", dataSource);
		return m;
	}

	public void removeEntityReference(String refName) {
		references.remove(refName);
	}

	public void setCommitType(int commitType) {
		this.commitType = commitType;
	}

	public int getCommitType() {
		return commitType;
	}

	public void setUseEntityBean(boolean useEntityBean) {
		this.useEntityBean = useEntityBean;
	}

	public boolean isUseEntityBean() {
		return useEntityBean;
	}

	public void setRuntime(EntityRuntimeImpl runtime) {
		this.runtime = runtime;
	}

	public EntityRuntimeImpl getRuntime() {
		return runtime;
	}

	public Collection<EventListener> getEventListeners() {
		return eventListeners;
	}

	public void addEventListener(EventListener listener) {
		eventListeners.add(listener);
	}

	/** A table of the entity with its fields. */
	public static class SimpleObject implements EntityObject {
		private final String objectName;
		private final String table;
		private final boolean main;
		private final Map<String, EntityField> fields = new LinkedHashMap<String, EntityField>();

		public SimpleObject(String objectName, String table, boolean main) {
			this.objectName = objectName;
			this.table = table;
			this.main = main;
		}

		public String getName() {
			return objectName;
		}

		public String getTable() {
			return table;
		}

		public EntityField getField(String fieldName) {
			return fields.get(fieldName);
		}

		public Map getFields() {
			return fields;
		}

		public void addField(EntityField field) {
			fields.put(field.getName(), field);
		}

		public boolean isMain() {
			return main;
		}
	}

	/** A field (column) of an entity table. */
	public static class SimpleField implements EntityField {
		private final String fieldName;
		private final String column;
		private final int type;
		private final int sqlType;
		private final int size;
		private final EntityObject parent;
		private String description;
		private Object userObject;

		public SimpleField(String fieldName, int type, int sqlType, int size, EntityObject parent) {
			this(fieldName, fieldName, type, sqlType, size, parent);
		}

		/** A field whose value objects use a name other than its column's. */
		public SimpleField(String fieldName, String column, int type, int sqlType, int size, EntityObject parent) {
			this.fieldName = fieldName;
			this.column = column;
			this.type = type;
			this.sqlType = sqlType;
			this.size = size;
			this.parent = parent;
			this.description = fieldName;
		}

		public String getName() {
			return fieldName;
		}

		public String getColumn() {
			return column;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public int getType() {
			return type;
		}

		public int getSqlType() {
			return sqlType;
		}

		public int getSize() {
			return size;
		}

		public String getUserType() {
			return TYPE_NAMES[type];
		}

		public Object getUserObject() {
			return userObject;
		}

		public void setUserObject(Object userObject) {
			this.userObject = userObject;
		}

		public EntityObject getParentObject() {
			return parent;
		}

		public boolean isLazyLoad() {
			return false;
		}

		public boolean isTransient() {
			return false;
		}

		public boolean isDateOnly() {
			return sqlType == java.sql.Types.DATE;
		}

		public boolean isZeroRestricted() {
			return false;
		}

		public String getExpression() {
			return null;
		}

		public int getOrder() {
			int i = 0;
			for (Object f : parent.getFields().values()) {
				if (f == this) {
					return i;
				}
				i++;
			}
			return i;
		}
	}

	/** The key members of an entity. */
	public static class SimpleKey implements EntityKey {
		private final List<EntityKeyMember> members = new ArrayList<EntityKeyMember>();

		public SimpleKey(Collection<String> fieldNames) {
			for (final String f : fieldNames) {
				members.add(new EntityKeyMember() {
					public String getFieldName() {
						return f;
					}
				});
			}
		}

		public Collection<EntityKeyMember> getMembers() {
			return members;
		}

		private EntityKeyGenerator keyGenerator;

		public void setKeyGenerator(EntityKeyGenerator keyGenerator) {
			this.keyGenerator = keyGenerator;
		}

		public EntityKeyGenerator getKeyGenerator() {
			return keyGenerator;
		}
	}

	/** A link of a reference: local field = target field. */
	public static class SimpleLink implements ReferenceLink {
		private final String localField;
		private final String targetField;

		public SimpleLink(String localField, String targetField) {
			this.localField = localField;
			this.targetField = targetField;
		}

		public String getLocalField() {
			return localField;
		}

		public String getTargetField() {
			return targetField;
		}

		public boolean isMandatory() {
			return false;
		}
	}

	/** A reference from the entity to another one. */
	public static class SimpleReference implements EntityReference {
		private final String refName;
		private final String targetEntity;
		private final int relationType;
		private final List<ReferenceLink> members = new ArrayList<ReferenceLink>();
		private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		public SimpleReference(String refName, String targetEntity, int relationType) {
			this.refName = refName;
			this.targetEntity = targetEntity;
			this.relationType = relationType;
		}

		public void addMember(ReferenceLink link) {
			members.add(link);
		}

		public String getName() {
			return refName;
		}

		public String getDescription() {
			return refName;
		}

		public String getTargetEntity() {
			return targetEntity;
		}

		public Collection<ReferenceLink> getMembers() {
			return members;
		}

		public int getRelationType() {
			return relationType;
		}

		public String getCriteria() {
			return null;
		}

		public Object getParameter(String name) {
			return parameters.get(name);
		}

		public Map getParameters() {
			return parameters;
		}

		public boolean isForceOneToOneCardinality() {
			return relationType == ONE_TO_ONE;
		}

		public boolean isSameDomain() {
			return true;
		}
	}
}
