/*
 * Describes one entity of a dataset: its name, description and dotted path, plus per-field maps of
 * property descriptors, display order, lookup references, options and attributes. Fields enter
 * through addField or addFields, where an optional FieldsFilter decides at insertion time which
 * descriptors are kept. The order map, lookups, options and attributes are stored independently
 * and are not checked against the kept fields. Getters hand back the internal maps themselves, so
 * a caller that modifies one changes this object.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSetEntity
{
	private EntityDAO entityDAO;
	private String entityName;
	private FieldsFilter fieldsFilter;
	private String path;
	private String normalizedPath;
	private Map fields;
	private Map orderFieldsByName;
	private String entityDescription;
	private Map attributesByField;
	private Map optionsByField;
	private Map lookUpFkByField;

	public DataSetEntity(String entityName, String entityDescription, String path)
	{
		this.entityName = entityName;
		this.entityDescription = entityDescription;
		// LinkedHashMap keeps fields, and their display orders, in the order they were first
		// added.
		this.fields = new LinkedHashMap();
        this.orderFieldsByName = new LinkedHashMap();
        this.lookUpFkByField = new HashMap();
        this.optionsByField = new HashMap();
        this.attributesByField = new HashMap();
		setPath(path);
	}

	public void addField(String fieldName, EntityPropertyDescriptor epd)
	{
		// A null descriptor is rejected: the new exception goes through SKError.registry with code
		// CORE_E04064, and whatever that returns is cast and thrown.
		if(epd == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04064", new IllegalArgumentException("Descritor do campo '" + fieldName + "' inválido."));
		// The filter is consulted only here, so it must be set before fields are added. Fields it
		// rejects are dropped without error, and a filter set later does not remove fields already
		// kept. Re-adding a name replaces its descriptor but keeps its original position.
		if(this.fieldsFilter == null || this.fieldsFilter.acceptField(epd))
			this.fields.put(fieldName, epd);
	}

	public void addFieldOrder(String fieldName, Integer order)
	{
		this.orderFieldsByName.put(fieldName, order);
	}
	
	public void addFields(Map<String, EntityPropertyDescriptor> fields)
	{
		for(Iterator<Map.Entry<String, EntityPropertyDescriptor>> ite = fields.entrySet().iterator(); ite.hasNext();)
		{
			Map.Entry<String, EntityPropertyDescriptor> entry = ite.next();
			this.addField(entry.getKey(), entry.getValue());
		}
	}

	public void addLookUpFk(String fieldName, EntityReference lookUpFK)
	{
		this.lookUpFkByField.put(fieldName, lookUpFK);
	}
	
	public EntityDAO getEntityDAO()
    {
        return this.entityDAO;
    }

	public EntityReference getLookUpFk(String fieldName)
	{
		return (EntityReference) this.lookUpFkByField.get(fieldName);
	}

	public void removeField(String field)
	{
		this.fields.remove(field);
	}

	public void setEntityDAO(EntityDAO entityDAO)
	{
		this.entityDAO = entityDAO;
	}

	public void setFieldsFilter(FieldsFilter fieldsFilter)
	{
		this.fieldsFilter = fieldsFilter;
	}

	public String getEntityName()
	{
		return this.entityName;
	}

	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	public String getPath()
	{
		return this.path;
	}

	/**
	 * A null path leaves normalizedPath at its previous value, which is null when the constructor
	 * gets no path. The escaped regex matches a literal dot, so "a.b.c" becomes "a_b_c".
	 */
	public void setPath(String path)
	{
		this.path = path;
		if(path != null)
			this.normalizedPath = path.replaceAll("\\.", "_");
	}

	public Map getFields()
	{
		return this.fields;
	}

	public void setFields(Map fields)
	{
		this.fields = fields;
	}

	public String getEntityDescription()
	{
		return this.entityDescription;
	}

	public void setEntityDescription(String entityDescription)
	{
		this.entityDescription = entityDescription;
	}

	public Map getOrderFieldsByName()
	{
		return this.orderFieldsByName;
	}

	public void setOrderFieldsByName(Map orderFieldsByName)
	{
		this.orderFieldsByName = orderFieldsByName;
	}

	public Map getAttributesByField()
	{
		return this.attributesByField;
	}

	public void setAttributesByField(Map attributesByField)
	{
		this.attributesByField = attributesByField;
	}

	public Map getOptionsByField()
	{
		return this.optionsByField;
	}

	public void setOptionsByField(Map optionsByField)
	{
		this.optionsByField = optionsByField;
	}

	public String getNormalizedPath()
	{
		return this.normalizedPath;
	}

	public static interface FieldsFilter
	{
		public boolean acceptField(EntityPropertyDescriptor epd);
	}
}
