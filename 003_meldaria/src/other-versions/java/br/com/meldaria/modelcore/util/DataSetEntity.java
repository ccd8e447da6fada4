/*
 * Collects the field descriptors, per-field lookup references, ordering and other per-field maps
 * that describe one entity within a data set, together with its name, description and dotted path.
 * Fields enter through addField, which rejects a null descriptor and, when a FieldsFilter is set,
 * keeps only the descriptors that filter accepts. setFields replaces the whole map without any
 * filtering. The path is stored both as given and with its dots turned into underscores.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSetEntity {

	private EntityDAO entityDAO;
	private FieldsFilter fieldsFilter;
	private Map attributesByField;
	/**
	 * Keyed by field name; the constructor makes it a LinkedHashMap, so iteration follows
	 * insertion order.
	 */
	private Map fields;

	private Map lookUpFkByField;

	private Map optionsByField;

	private Map orderFieldsByName;

	private String entityDescription;
	private String entityName;
	private String path;
	/**
	 * Holds the path with every dot replaced by an underscore, e.g. "a.b.c" becomes "a_b_c"; it
	 * stays null while the path is null.
	 */
	private String normalizedPath;

	public DataSetEntity(String entityName, String entityDescription, String path) {
		this.entityName = entityName;
		this.entityDescription = entityDescription;

		this.fields = new LinkedHashMap();
		this.orderFieldsByName = new LinkedHashMap();
		this.lookUpFkByField = new HashMap();
		this.optionsByField = new HashMap();
		this.attributesByField = new HashMap();
		setPath(path);
	}

	/**
	 * The filter is consulted only at insertion time, so setting or changing it later does not
	 * remove fields already added; a repeated field name replaces the earlier descriptor.
	 */
	public void addField(String fieldName, EntityPropertyDescriptor epd) {
		if (epd == null) {
			throw new IllegalArgumentException("Descritor do campo '" + fieldName + "' inv\u00e1lido.");
		}
		if ((this.fieldsFilter == null) || (this.fieldsFilter.acceptField(epd))) {
			this.fields.put(fieldName, epd);
		}
	}

	public void addFieldOrder(String fieldName, Integer order) {
		this.orderFieldsByName.put(fieldName, order);
	}

	/**
	 * Goes through addField for each entry, so a null descriptor throws partway through and leaves
	 * the entries before it already added.
	 */
	public void addFields(Map<String, EntityPropertyDescriptor> fields) {
		for (Iterator ite = fields.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			addField((String)entry.getKey(), (EntityPropertyDescriptor)entry.getValue());
		}
	}

	public void addLookUpFk(String fieldName, EntityReference lookUpFK) {
		this.lookUpFkByField.put(fieldName, lookUpFK);
	}

	public EntityDAO getEntityDAO() {
		return this.entityDAO;
	}

	public EntityReference getLookUpFk(String fieldName) {
		return (EntityReference)this.lookUpFkByField.get(fieldName);
	}

	public void removeField(String field) {
		this.fields.remove(field);
	}

	public void setEntityDAO(EntityDAO entityDAO) {
		this.entityDAO = entityDAO;
	}

	public void setFieldsFilter(FieldsFilter fieldsFilter) {
		this.fieldsFilter = fieldsFilter;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * A null path leaves normalizedPath at its previous value rather than clearing it.
	 */
	public void setPath(String path) {
		this.path = path;
		if (path != null) {
			this.normalizedPath = path.replaceAll("\\.", "_");
		}
	}

	public Map getFields() {
		return this.fields;
	}

	/**
	 * Replaces the map directly, skipping the null check and the filter that addField applies.
	 */
	public void setFields(Map fields) {
		this.fields = fields;
	}

	public String getEntityDescription() {
		return this.entityDescription;
	}

	public void setEntityDescription(String entityDescription) {
		this.entityDescription = entityDescription;
	}

	public Map getOrderFieldsByName() {
		return this.orderFieldsByName;
	}

	public void setOrderFieldsByName(Map orderFieldsByName) {
		this.orderFieldsByName = orderFieldsByName;
	}

	public Map getAttributesByField() {
		return this.attributesByField;
	}

	public void setAttributesByField(Map attributesByField) {
		this.attributesByField = attributesByField;
	}

	public Map getOptionsByField() {
		return this.optionsByField;
	}

	public void setOptionsByField(Map optionsByField) {
		this.optionsByField = optionsByField;
	}

	public String getNormalizedPath() {
		return this.normalizedPath;
	}

	public static abstract interface FieldsFilter {
		public abstract boolean acceptField(EntityPropertyDescriptor paramEntityPropertyDescriptor);
	}
}
