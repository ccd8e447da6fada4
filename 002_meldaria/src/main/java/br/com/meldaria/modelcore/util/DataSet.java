/*
 * Describes a set of entities processed under a root entity and a parent entity, keyed by path.
 * Entities keep their insertion order in a LinkedHashMap. The DAOs, relation name and flags are
 * plain properties that callers set and read. processAmbiguous starts true and keepOrder starts
 * false.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSet {
	private EntityDAO parentEntityDAO;

	private EntityDAO rootEntityDAO;

	private Map entities;

	private String parentEntityName;

	private String relationName;

	private String rootEntityName;

	private boolean keepOrder;

	private boolean processAmbiguous = true;

	public DataSet(String rootEntity, String parentEntity) {
		this.rootEntityName = rootEntity;
		this.parentEntityName = parentEntity;
		entities = new LinkedHashMap();
	}

	public void addEntity(DataSetEntity entity) {
		// The key is the entity's path when set, otherwise its entity name. Adding another entity
		// with the same key replaces the earlier one but keeps its original position in the order.
		entities.put(entity.getPath() == null ? entity.getEntityName() : entity.getPath(), entity);
	}

	public Map getEntities() {
		// Returns the live map, so changes made by callers affect this data set.
		return entities;
	}

	public EntityDAO getParentEntityDAO() {
		return parentEntityDAO;
	}

	public String getRelationName() {
		return relationName;
	}

	public EntityDAO getRootEntityDAO() {
		return rootEntityDAO;
	}

	public boolean isKeepOrder() {
		return keepOrder;
	}

	public void setKeepOrder(boolean keepOrder) {
		this.keepOrder = keepOrder;
	}

	public void setParentEntityDAO(EntityDAO parentEntityDAO) {
		this.parentEntityDAO = parentEntityDAO;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public void setRootEntityDAO(EntityDAO rootEntityDAO) {
		this.rootEntityDAO = rootEntityDAO;
	}

	public String getParentEntityName() {
		return parentEntityName;
	}

	public void setParentEntityName(String parentEntityName) {
		this.parentEntityName = parentEntityName;
	}

	public String getRootEntityName() {
		return rootEntityName;
	}

	public void setRootEntityName(String rootEntityName) {
		this.rootEntityName = rootEntityName;
	}

	public boolean isProcessAmbiguous() {
		return processAmbiguous;
	}

	public void setProcessAmbiguous(boolean processAmbiguous) {
		this.processAmbiguous = processAmbiguous;
	}
}
