package br.com.meldaria.modelcore.dataunit.utils;

/**
 * A resource path split into its parts: the entity (the URI authority) and the resource id (the
 * first segment of the path).
 */
public class ResourceDetail {

	private String entityName;
	private String resourceId;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
