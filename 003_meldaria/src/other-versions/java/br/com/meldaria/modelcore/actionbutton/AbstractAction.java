/*
 * Collects named values per row from an XML request so that a subclass's execute can use them.
 * parseSource reads a params block and then a rows block, and stores every value through
 * addRowParam into params. Params values are converted by a declared code; rows values are
 * converted using the field metadata of their entity. Row 0 holds global parameters and master-row
 * fields, and selected root-entity rows are numbered from 1. setRootEntity must be called before
 * parseSource, because field metadata is looked up for rootEntity first.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public abstract class AbstractAction implements ActitonExecutor {
	/**
	 * Maps a row index to that row's name/value pairs; a later put with the same name and row
	 * overwrites the earlier value.
	 */
	protected Map<Integer, Map<String, Object>> params = new HashMap<Integer, Map<String, Object>>();
	protected BigDecimal userId;
	/**
	 * Counts the rows without an entityName seen by the last parseSource; it is also the row index
	 * where those rows' fields are stored.
	 */
	protected int selectedRowsSize;
	protected String rootEntity;
	
	/**
	 * Creates the row map on first use, so a row exists only once a value has been added to it.
	 */
	public void addRowParam(String name, Object value, int rowIndex) {
		Map<String, Object> map = (Map<String, Object>)this.params.get(Integer.valueOf(rowIndex));
		if (map == null) {
			map = new HashMap<String, Object>();
			this.params.put(Integer.valueOf(rowIndex), map);
		}

		map.put(name, value);
	}

	public void setUserID(BigDecimal value) {
		this.userId = value;
	}

	public void setRootEntity(String value) {
		this.rootEntity = value;
	}

	public void addParam(String name, Object value) {
		addRowParam(name, value, 0);
	}

	/**
	 * Clears the collected values but leaves selectedRowsSize and userId as they are.
	 */
	public void reset() {
		if (this.params != null) {
			this.params.clear();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void parseSource(Element source, EntityFacade dwfFacade) throws Exception {
		Element paramsElement = source.getChild("params");
		if (paramsElement != null) {
			for (Iterator<Element> i = paramsElement.getChildren().iterator(); i.hasNext();) {
				Element paramElem = (Element)i.next();

				String type = XMLUtils.getRequiredAttributeAsString(paramElem, "type");
				Object value = null;
				String paramName = XMLUtils.getRequiredAttributeAsString(paramElem, "paramName");
				if ("I".equals(type))
					value = Integer.valueOf(XMLUtils.getContentAsBigDecimal(paramElem).intValue());
				else if ("F".equals(type))
					value = Double.valueOf(XMLUtils.getContentAsBigDecimal(paramElem).doubleValue());
				else if ("D".equals(type))
					value = XMLUtils.getContentAsTimeStamp(paramElem);
				else {
					value = XMLUtils.getContentAsString(paramElem);
				}
				// A sequence attribute sends the value to that row, and without one it goes to row
				// 0; a non-numeric sequence throws NumberFormatException.
				String seq = paramElem.getAttributeValue("sequence");
				if (seq == null)
					addParam(paramName, value);
				else {
					addRowParam(paramName, value, Integer.parseInt(seq));
				}
			}
		}

		// Caches field descriptors by entity name, so each entity's DAO is looked up at most once
		// per call.
		Map allFields = new HashMap();
		EntityDAO dao = DataDictionaryUtils.getDao(this.rootEntity, dwfFacade);
		allFields.put(this.rootEntity, dao.getSQLProvider().getAllFieldsByName());
		Element rowsElement = source.getChild("rows");
		this.selectedRowsSize = 0;
		if (rowsElement != null) {
			for (Iterator<Element> i = rowsElement.getChildren().iterator(); i.hasNext();) {
				Element rowElem = (Element)i.next();

				String entityName = rowElem.getAttributeValue("entityName");
				if (entityName == null) {
					entityName = this.rootEntity;

					// The counter goes up before the row's fields are read, so the first root row
					// uses index 1. A row that names another entity keeps the current index, so
					// its fields join the last root row, or row 0 if none came yet.
					this.selectedRowsSize += 1;
				}

				for (Iterator<Element> j = rowElem.getChildren().iterator(); j.hasNext();) {
					Element fieldElem = (Element)j.next();

					String fieldName = XMLUtils.getRequiredAttributeAsString(fieldElem, "fieldName");
					Object value = null;
					if (!allFields.containsKey(entityName)) {
						dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
						allFields.put(entityName, dao.getSQLProvider().getAllFieldsByName());
					}
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor)((Map<?, EntityPropertyDescriptor>)allFields.get(entityName)).get(fieldName);
					// A field unknown to its entity is still stored, with a null value.
					if (epd != null) {
						switch (epd.getField().getType()) {
						case 2:
							try {
								value = XMLUtils.getContentAsBigDecimal(fieldElem);
							} catch (Exception e) {
								throw new IllegalArgumentException(e.getMessage() + " Erro na conversão da coluna '" + fieldName + "'.");
							}
							if (value != null)
								switch (epd.getField().getSqlType()) {
								case 3:
								case 6:
								case 8:
									value = Double.valueOf(((BigDecimal)value).doubleValue());

									break;
								default:
									// A whole number that fits an int becomes an Integer and a
									// larger one a Long: 42 gives Integer 42 and 5000000000 gives
									// Long. A fraction is cut down, so 2.7 becomes Integer 2.
									if (((BigDecimal)value).intValue() != ((BigDecimal)value).longValue())
										value = Long.valueOf(((BigDecimal)value).longValue());
									else {
										value = Integer.valueOf(((BigDecimal)value).intValue());
									}
								}
							break;
						case 0:
							try {
								value = XMLUtils.getContentAsTimeStamp(fieldElem);
							} catch (Exception e) {
								throw new IllegalArgumentException(e.getMessage() + ". Erro na conversão da coluna '" + fieldName + "'.");
							}
							break;
						case 1:
						default:
							value = XMLUtils.getContentAsString(fieldElem);
						}


					}

					// Fields of a master row go to row 0 with a MASTER_ prefix, so ID becomes
					// MASTER_ID.
					if ("S".equals(rowElem.getAttributeValue("master")))
						addParam("MASTER_" + fieldName, value);
					else
						addRowParam(fieldName, value, this.selectedRowsSize);
				}
			}
		}
	}

	public abstract String execute()
			throws Exception;
}
