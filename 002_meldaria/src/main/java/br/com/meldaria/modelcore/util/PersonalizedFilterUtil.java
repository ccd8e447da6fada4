/*
 * Turns a user's saved filter configuration into compiled criteria for an entity DAO. The
 * configuration is XML stored in the CONFIG property of a ConfiguracaoRecurso record keyed by
 * resource ID, the literal "F" and user ID. getSelectedFilter picks one filter from it, and
 * getSelectedsFilter merges every active one. Each compile path reads the chosen filter's
 * expression, lets FilterInfo resolve the parameter values in order, and hands expression, aliases
 * and values to the DAO of FilterInfo's root entity.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;

import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class PersonalizedFilterUtil
{

	/**
	 * Compiles the filter whose id matches the configuration root's active attribute. Returns null
	 * when there is no record, no CONFIG or no matching filter; the resolved values are left in
	 * filterInfo as a side effect.
	 */
	public static EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade entityFacade, FilterInfo filterInfo)
			throws Exception
	{
		Element filtroElem = getSelectedFilter(entityFacade, filterInfo.getResourceID(), filterInfo.getUserID());

		if (null != filtroElem)
		{
			String expression = XMLUtils.getContentChildAsString(filtroElem, "expression");
			filterInfo.processParams(filtroElem.getChild("parameters"));
			EntityDAO entityDao = DataDictionaryUtils.getDao(filterInfo.getRootEntity(), entityFacade);
			return entityDao.buildCompiledCriteria(expression, filterInfo.getAliases(), filterInfo.getParams());
		}
		return null;
	}
	
	/**
	 * With verifyActiveFilter false this behaves like the two-argument form. With true it also
	 * requires the chosen filter element's own active attribute to be true, and returns null
	 * otherwise.
	 */
	public static EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade entityFacade, FilterInfo filterInfo, boolean verifyActiveFilter)
			throws Exception
	{
		Element filtroElem = getSelectedFilter(entityFacade, filterInfo.getResourceID(), filterInfo.getUserID());

		if (null != filtroElem)
		{
			if(!verifyActiveFilter){
				return buildCompiledCriteria(entityFacade, filterInfo, filtroElem);
			}else{
				boolean isFilterActive = XMLUtils.getAttributeAsBoolean(filtroElem, "active");				
				if(isFilterActive){
					return buildCompiledCriteria(entityFacade, filterInfo, filtroElem);
				}
			}
		}
		return null;
	}
	
	/**
	 * Parameter values are resolved before the DAO call, because getParams must already hold them,
	 * in the order of the filter's parameter elements, when the criteria are built.
	 */
	public static EntityDAO.CompiledCriteria buildCompiledCriteria(EntityFacade entityFacade, FilterInfo filterInfo, Element filtroElem) throws Exception{
		String expression = XMLUtils.getContentChildAsString(filtroElem, "expression");
		filterInfo.processParams(filtroElem.getChild("parameters"));
		EntityDAO entityDao = DataDictionaryUtils.getDao(filterInfo.getRootEntity(), entityFacade);
		return entityDao.buildCompiledCriteria(expression, filterInfo.getAliases(), filterInfo.getParams());
	}
	/**
	 * Compiles the AND of every active filter at once, using the merged element whose parameters
	 * child keeps each filter's parameters in filter order.
	 */
	public static EntityDAO.CompiledCriteria getCompiledCriteriaFilters(EntityFacade entityFacade, FilterInfo filterInfo)
			throws Exception
	{
		Element selectedFilters = getSelectedsFilter(entityFacade, filterInfo.getResourceID(), filterInfo.getUserID());

		if (selectedFilters != null)
		{
			String expression = XMLUtils.getContentChildAsString(selectedFilters, "expression");
			filterInfo.processParams(selectedFilters.getChild("parameters"));

			EntityDAO entityDao = DataDictionaryUtils.getDao(filterInfo.getRootEntity(), entityFacade);
			return entityDao.buildCompiledCriteria(expression, filterInfo.getAliases(), filterInfo.getParams());
		}
		return null;
	}

	public static Element getSelectedFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID)
			throws Exception
	{		
		return getSelectedFilter(entityFacade, resourceID, userID, null);
	}

	/**
	 * Picks the filter child whose id matches filterID or, when filterID is null, the root's
	 * active attribute. Ids are compared by intValue, so 2 and 2.0 match and a fractional 2.5 also
	 * matches 2.
	 */
	public static Element getSelectedFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID, BigDecimal filterID)
			throws Exception
	{
		Element source = null;
		try
		{
			
			// The key is resource ID, the type flag "F" and the user. A missing record raises
			// ObjectNotFoundException, which the empty catch below absorbs so the method returns
			// null.
			DynamicVO configVo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[]
					{ resourceID, "F", userID });
			char[] charConfig = (char[])(char[])configVo.getProperty("CONFIG");
			if (null != charConfig)
			{
				InputSource input = new org.xml.sax.InputSource(new CharArrayReader(charConfig));
				
				SAXBuilder builder = new SAXBuilder();
				// External general and parameter entities are switched off before the stored XML
				// is parsed.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();
			}
		}
		catch (ObjectNotFoundException e)
		{
		}
		
		if(source != null){
			BigDecimal selected = (null != filterID ) ? filterID : XMLUtils.getAttributeAsBigDecimal(source, "active");
			// The first filter with a matching id is returned; its own active attribute is not
			// consulted here.
			for (Element filtroElem : (List<Element>) source.getChildren("filter"))
			{
				if (selected.intValue() == XMLUtils.getAttributeAsBigDecimal(filtroElem, "id").intValue())
				{
					return filtroElem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Merges filters into one element: expressions a and b become "(a) AND (b)", and every
	 * parameter child is copied into one parameters element in the same order, so the values line
	 * up with the joined expression. An empty list yields null.
	 */
	private static Element processListFilters(List<Element> listFilters)
	{
		if(listFilters.size() == 0)
		{
			return null;
		}
		StringBuffer buff = new StringBuffer();
		Element parameters = new Element("parameters");
		for (Element element : listFilters)
		{
			buff.append("(").append(element.getChild("expression").getValue()).append(") AND ");
			Element parametersElem = element.getChild("parameters");
			if (parametersElem != null && parametersElem.getChildren().size() > 0)
			{
				List<?> params = parametersElem.getChildren();
				for (int i = 0; i < params.size(); i++)
				{
					// The clone is needed because a JDOM element still attached to its original
					// parent cannot be added to another one.
					Element e = (Element)((Element)params.get(i)).clone();
					parameters.addContent(e);
				}
			}
		}
		// Strips the trailing " AND " of five characters left by the loop; the empty-list return
		// above guarantees at least one such suffix exists.
		buff.delete(buff.length() - 5, buff.length());
		
		Element filter = new Element("filter");
		Element expression = new Element("expression");
		expression.setText(buff.toString());
		filter.addContent(expression);
		filter.addContent(parameters);
		
		return filter;
	}

	/**
	 * Loads the same stored configuration as getSelectedFilter, but collects every filter whose
	 * own active attribute is true and merges them. Returns null when there is no record, no
	 * CONFIG or no active filter.
	 */
	public static Element getSelectedsFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID)
			throws Exception
	{
		Element source = null;
		try
		{
			DynamicVO configVo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
					new Object[]
					{ resourceID, "F", userID });
			char[] charConfig = (char[])(char[])configVo.getProperty("CONFIG");
			if (null != charConfig)
			{
				InputSource input = new org.xml.sax.InputSource(new CharArrayReader(charConfig));

				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();
			}
		}
		catch (ObjectNotFoundException e)
		{

		}
		
		if(source != null){
			List<Element> listFilters = new ArrayList<Element>();
			for (Element filtroElem : (List<Element>) (source.getChildren("filter")))
			{
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active");
				
				if(active)
				{
					listFilters.add(filtroElem);
				}
			}
			
			return processListFilters(listFilters);
		}
		return null;
	}
	
	/**
	 * Works on an already parsed element: takes the first filters child whose id equals
	 * resourceID, then merges its active filter children the same way.
	 */
	public static Element getSelectedsFilter(Element source, String resourceID, BigDecimal userID)
			throws Exception
	{
		Element filter = null;
		for (Element child : (List<Element>) (source.getChildren("filters")))
		{
			String id = XMLUtils.getAttributeAsString(child, "id");
			if(id.equals(resourceID))
			{
				filter = child;
				break;
			}
		}
		
		if(filter != null)
		{
			List<Element> listFilters = new ArrayList<Element>();
			for (Element filtroElem : (List<Element>) (filter.getChildren("filter")))
			{
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active");
				
				if(active)
				{
					listFilters.add(filtroElem);
				}
			}
			
			return processListFilters(listFilters);
		}
		return null;
	}
	
	/**
	 * Per-call holder. The root entity picks the DAO, resource and user locate the configuration,
	 * paramValues supplies the caller's values, and params collects the resolved values that
	 * getParams returns.
	 */
	public static class FilterInfo
	{
		private String rootEntity;
		private String resourceID;
		private BigDecimal userID;
		/**
		 * processParams only appends to this list and never clears it, so a second compile with
		 * the same instance puts its values after the first ones.
		 */
		private Collection<Object> params;
		/**
		 * Optional caller values keyed by parameter text, by position as a decimal string ("0",
		 * "1", ...) or by data dictionary description. When null, every value comes from
		 * lastValue.
		 */
		private Map<String, Object> paramValues;
		private Map<String, String> aliases;

		public FilterInfo(String rootEntity, String resourceID, BigDecimal userID)
		{
			this.rootEntity = rootEntity;
			this.resourceID = resourceID;
			this.userID = userID;
			params = new ArrayList<Object>();
			aliases = new HashMap<String, String>();
		}

		/**
		 * Resolves each parameter element in document order by trying, in turn, its text, its
		 * index, and the description of its dictionary field, and finally its stored lastValue
		 * attribute converted by type.
		 */
		private void processParams(Element source) throws Exception
		{
			int count = 0;
			ArrayList<String> chaves = new ArrayList<String>();
			for (Element paramElem : (List<Element>) source.getChildren("parameter"))
			{
				String key = XMLUtils.getContentAsString(paramElem);
				Object value = null;
				if (null != paramValues)
				{
					value = paramValues.get(key);

					if (value == null)
					{
						// Positional lookup: the third parameter, for example, is tried under the
						// key "2".
						value = paramValues.get(String.valueOf(count));

						if (null == value)
						{
							// Rewrites the element's text to the field description, so the key
							// read again becomes that description. A description already used in
							// this loop gets the position appended, so a second "Date" at index 3
							// is looked up as "Date-3".
							injectDataDictionaryOnParameter(paramElem);
							key = XMLUtils.getContentAsString(paramElem);
							if (chaves.contains(key))
							{
								key = key + '-' + count;
							}

							chaves.add(key);
							value = paramValues.get(key);
						}
					}
				}

				if (value == null)
				{
					String dataType = paramElem.getAttributeValue("type");

					// Single-letter type codes I, F and T give a BigDecimal, D and H give a
					// Timestamp, and anything else gives the raw string.
					if ("I-F-T".indexOf(dataType) > -1)
						value = XMLUtils.getAttributeAsBigDecimal(paramElem, "lastValue");
					else if ("D-H".indexOf(dataType) > -1)
					{
						value = XMLUtils.getAttributeAsTimestamp(paramElem, "lastValue");
					}
					else
					{
						value = XMLUtils.getAttributeAsString(paramElem, "lastValue");
					}

				}
				// A null value is still added, so each position stays aligned with its parameter
				// element.
				params.add(value);
				count++;
			}
		}

		public Object[] getParams()
		{
			return this.params.toArray();
		}

		public String getRootEntity()
		{
			return rootEntity;
		}

		public void setRootEntity(String rootEntity)
		{
			this.rootEntity = rootEntity;
		}

		public String getResourceID()
		{
			return resourceID;
		}

		public void setResourceID(String resourceID)
		{
			this.resourceID = resourceID;
		}

		public BigDecimal getUserID()
		{
			return userID;
		}

		public void setUserID(BigDecimal userID)
		{
			this.userID = userID;
		}

		public void setParamValues(Map<String, Object> paramValues)
		{
			this.paramValues = paramValues;
		}

		public Map<String, String> getAliases()
		{
			return aliases;
		}

		public void setAliases(Map<String, String> aliases)
		{
			this.aliases = aliases;
		}
	}

	/**
	 * Rewrites a parameter element from the dictionary metadata of its entityName and fieldName
	 * attributes. The text becomes the field description, and uiType is chosen by the first rule
	 * that applies: checkbox (CB), the useSelectDistinct property (SELECT_DISTINCT), fixed options
	 * (COMBO with an options list), search metadata (SEARCH), or the field being the entity's
	 * single key (SEARCH on that entity). Nothing changes when either attribute or the metadata is
	 * absent.
	 */
	public static void injectDataDictionaryOnParameter(Element paramElem) throws Exception
	{
		String entityName = XMLUtils.getAttributeAsString(paramElem, "entityName");
		String fieldName = XMLUtils.getAttributeAsString(paramElem, "fieldName");

		if ((entityName != null) && (fieldName != null))
		{
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
			if (fm != null)
			{
				paramElem.removeContent();
				paramElem.addContent(new CDATA(fm.getDescription()));
				if (fm.isCheckBox())
				{
					paramElem.setAttribute("uiType", "CB");
				}
				else
				{
					Collection<FieldOption> options = fm.getOptions();
					Map<String,String> properties = fm.getProperties();
					String useSelectDisting = "";
					if(null != properties)
					{
						useSelectDisting = properties.get("useSelectDistinct");
					}
					if ((null != useSelectDisting) && useSelectDisting.equals("true"))
					{
						paramElem.setAttribute("uiType", "SELECT_DISTINCT");
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
					}
					else if (!options.isEmpty())
					{
						paramElem.setAttribute("uiType", "COMBO");

						Element optionsElem = new Element("options");

						for (FieldOption fo : options)
						{
							Element opt = XMLUtils.buildCDATAElement("option", fo.getDescription());
							XMLUtils.setAttibuteValue(opt, "value", fo.getValue());

							optionsElem.addContent(opt);
						}

						paramElem.addContent(optionsElem);
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
					}
					else
					{
						SearchMetadata sm = fm.getSearchMetadata();
						if ((sm != null) && (fm.isSearch()))
						{
							paramElem.setAttribute("uiType", "SEARCH");
							XMLUtils.setAttibuteValue(paramElem, "searchEntity", sm.getTargetEntity());
							XMLUtils.setAttibuteValue(paramElem, "searchField", sm.getTargetField());
							XMLUtils.setAttibuteValue(paramElem, "descriptionField", sm.getDescriptionField());
							XMLUtils.setAttibuteValue(paramElem, "isHierarchyEntity", DataDictionaryUtils.getMaskParameterByEntity(sm.getTargetEntity()) != null);
						}
						else
						{
							EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
							EntityPropertyDescriptor[] pks = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
							// Only a one-column key whose field is this very field gets a search
							// on the entity itself; composite keys and other fields end with only
							// the text replaced.
							if ((pks.length == 1) && (fieldName.equals(pks[0].getField().getName())))
							{
								paramElem.setAttribute("uiType", "SEARCH");
								XMLUtils.setAttibuteValue(paramElem, "searchEntity", entityName);
								XMLUtils.setAttibuteValue(paramElem, "searchField", fieldName);
								XMLUtils.setAttibuteValue(paramElem, "descriptionField", dao.getEntity().getPresentationFieldName());
								XMLUtils.setAttibuteValue(paramElem, "isHierarchyEntity", DataDictionaryUtils.getMaskParameterByEntity(entityName) != null);
							}
						}
					}
				}
			}
		}
	}
}
