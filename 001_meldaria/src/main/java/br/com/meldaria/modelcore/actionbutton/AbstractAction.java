/*
 * Collects the inputs of an action-button run into per-row parameter maps, and subclasses do the
 * actual work in execute. parseSource reads a JDOM element. Its "params" children become typed
 * values, and each child of "rows" becomes a set of field values converted by the entity's field
 * descriptors. Row index 0 holds values not tied to a selected row, and root-entity rows are
 * numbered from 1. setRootEntity must be called before parseSource, because the root entity's
 * descriptors are loaded first.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public abstract class AbstractAction implements ActitonExecutor {
	
	/**
	 * Keyed by row index. Each inner map holds name-to-value pairs and is created on first use by
	 * addRowParam.
	 */
	protected Map<Integer, Map<String, Object>> params = new HashMap();
	protected BigDecimal userId;
	/**
	 * Count of rows without an entityName attribute seen by the last parseSource. It is also the
	 * index under which the current row's fields are stored.
	 */
	protected int selectedRowsSize;
	protected String rootEntity;
	
	public void addRowParam(String name, Object value, int rowIndex)
	{
		// Reuses the row's existing map, so a repeated name on the same row overwrites the earlier
		// value.
		Map<String, Object> map = (Map)this.params.get(Integer.valueOf(rowIndex));
		if (map == null)
		{
			map = new HashMap();
			this.params.put(Integer.valueOf(rowIndex), map);
		}
		map.put(name, value);
	}
	
	public void setUserID(BigDecimal value)
	{
		this.userId = value;
	}
	
	public void setRootEntity(String value)
	{
		this.rootEntity = value;
	}
	
	/**
	 * Shortcut for row 0, the slot for values not tied to a selected row.
	 */
	public void addParam(String name, Object value)
	{
		addRowParam(name, value, 0);
	}
	
	/**
	 * Clears only the parameter maps. selectedRowsSize is reset by parseSource itself.
	 */
	public void reset()
	{
		if (this.params != null) {
			this.params.clear();
		}
	}
	
	public void parseSource(Element source, EntityFacade dwfFacade)
			throws Exception {
		Element paramsElement = source.getChild("params");
		if (paramsElement != null)
		{
			Iterator params = paramsElement.getChildren().iterator();
			while (params.hasNext())
			{
				Element paramElem = (Element)params.next();

				String type = XMLUtils.getRequiredAttributeAsString(paramElem, "type");
				Object value = null;
				String paramName = XMLUtils.getRequiredAttributeAsString(paramElem, "paramName");
				// Type "I" truncates the content to an int and "F" gives a double. "D" or "DH"
				// gives a timestamp, and any other type keeps the text.
				if ("I".equals(type)) {
					value = XMLUtils.getContentAsBigDecimal(paramElem).intValue();
				} else if ("F".equals(type)) {
					value = XMLUtils.getContentAsBigDecimal(paramElem).doubleValue();
				} else if (("D".equals(type)) || ("DH".equals(type))) {
					value = XMLUtils.getContentAsTimeStamp(paramElem);
				} else {
					value = XMLUtils.getContentAsString(paramElem);
				}
				// Without a sequence attribute the value goes to row 0. Otherwise the attribute
				// must parse as an int, and that int picks the row.
				String seq = paramElem.getAttributeValue("sequence");
				if (seq == null)
				{
					addParam(paramName, value);
				}
				else
				{
					addRowParam(paramName, value, Integer.parseInt(seq));
				}
			}
		}
		if (source.getAttributeValue("NUGDG") != null) {
			addParam("NUGDG", source.getAttributeValue("NUGDG"));
		}
		// Caches field descriptors by entity name, so each entity's descriptors are fetched once
		// per call, starting with the root entity.
		Map<String, Map<String, EntityPropertyDescriptor>> allFields = new HashMap();
		
		EntityDAO dao = DataDictionaryUtils.getDao(this.rootEntity, dwfFacade);
		allFields.put(this.rootEntity, dao.getSQLProvider().getAllFieldsByName());
		
		Element rowsElement = source.getChild("rows");
		this.selectedRowsSize = 0;
		if (rowsElement != null) {
			for (Iterator rows = rowsElement.getChildren().iterator(); rows.hasNext();)
			{
				Element rowElem = (Element)rows.next();
				String entityName = rowElem.getAttributeValue("entityName");
				// A row without entityName belongs to the root entity and advances the count
				// before its fields are stored, so the first such row lands at index 1. A row
				// naming another entity keeps the current count, so its fields merge into the
				// preceding root row, or into row 0 if none came before.
				if (entityName == null)
				{
					entityName = this.rootEntity;
					this.selectedRowsSize += 1;
				}

				Iterator fields = rowElem.getChildren().iterator();
				while (fields.hasNext())
				{
					Element fieldElem = (Element)fields.next();

					String fieldName = XMLUtils.getRequiredAttributeAsString(fieldElem, "fieldName");
					Object value = null;
					if (!allFields.containsKey(entityName))
					{
						dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
						allFields.put(entityName, dao.getSQLProvider().getAllFieldsByName());
					}
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map)allFields.get(entityName)).get(fieldName);
					// A field absent from the descriptors is still stored, with a null value.
					if (epd != null) {
						switch (epd.getField().getType())
						{
						// This type is read as a timestamp. A parse failure is registered and
						// rethrown as an IllegalArgumentException naming the column.
						case 0: 
							try {
								value = XMLUtils.getContentAsTimeStamp(fieldElem);
							} catch (Exception e) {
								throw ((IllegalArgumentException)SKError.registry(
										TSLevel.ERROR, "CORE_E01597", 
										new IllegalArgumentException(e.getMessage() + ". Erro na conversão da coluna '" + fieldName + "'.")));
							}
							break;
						
						case 2: 
							try {
								value = XMLUtils.getContentAsBigDecimal(fieldElem);
							} catch (Exception e) {
								throw ((IllegalArgumentException)SKError.registry(
										TSLevel.ERROR, "CORE_E01596", 
										new IllegalArgumentException(e.getMessage() + " Erro na conversão da coluna '" + fieldName + "'.")));
							}
							if (value != null) {
								switch (epd.getField().getSqlType())
								{
								// DECIMAL, FLOAT and DOUBLE columns are passed as double
								case 3: 
								case 6: 
								case 8: 
									value = Double.valueOf(((BigDecimal)value).doubleValue());
									break;
								// Other numeric SQL types become an Integer when the value fits in
								// an int and a Long otherwise. For example, 42 gives Integer 42,
								// while 3000000000 truncates to a different int, so it is kept as
								// a Long.
								default: 
									if (((BigDecimal)value).intValue() != ((BigDecimal)value).longValue()) {
										value = Long.valueOf(((BigDecimal)value).longValue());
									} else {
										value = Integer.valueOf(((BigDecimal)value).intValue());
									}
								}
							}
							break;
						default: 
							value = XMLUtils.getContentAsString(fieldElem);
						}
					}
					// Fields of a row marked master="S" go to row 0 with a MASTER_ prefix, so a
					// field ID is stored as MASTER_ID.
					if ("S".equals(rowElem.getAttributeValue("master"))) {
						addParam("MASTER_" + fieldName, value);
					} else {
						addRowParam(fieldName, value, this.selectedRowsSize);
					}
				}
			}
		}
	}
	
	public abstract String execute()
			throws Exception;
}
