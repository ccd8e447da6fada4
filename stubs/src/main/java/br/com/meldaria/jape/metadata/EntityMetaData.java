/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityMetaData.
 * The description of an entity: its objects (tables) with fields, its key and its references.
 */
package br.com.meldaria.jape.metadata;

import java.util.Map;

public interface EntityMetaData {
	String getName();

	String getFullName();

	String getDescription();

	void setDescription(String description);

	String getMainObject();

	EntityObject getEntityObject(String name);

	Map getEntityObjects();

	void addEntityObject(EntityObject object);

	EntityKey getEntityKey();

	void setEntityKey(EntityKey key);

	EntityReference getEntityReference(String name);

	Map<String, EntityReference> getEntityReferences();

	void addEntityReference(EntityReference reference);

	EntityCriteria getEntityCriteria();

	void setEntityCriteria(EntityCriteria criteria);

	String getDataSource();

	String getDatasourceForData();

	void setDatasourceForData(String dataSource);

	String getPresentationFieldName();

	void setPresentationFieldName(String fieldName);

	void setDataTransformerName(String className);

	void setView(boolean view);

	boolean isView();

	Map<String, String> getAllProperties();

	void removeEntityReference(String name);
}
