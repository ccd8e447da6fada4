/*
 * Loads a user's saved filters for a resource from the CONFIG XML of a ConfiguracaoRecurso row and
 * turns them into query criteria. getCompiledCriteria picks the filter whose id matches the root's
 * "active" attribute. It then lets FilterInfo resolve that filter's parameter values and compiles
 * the expression through the root entity's DAO. The getSelectedsFilter variants instead merge
 * every filter flagged active into one synthetic filter through processListFilters.
 * injectDataDictionaryOnParameter rewrites a parameter element from field metadata, which also
 * changes the text FilterInfo uses as that parameter's key.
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

public class PersonalizedFilterUtil {
	/**
	 * Returns null when the user has no configuration or no filter matches. Otherwise
	 * processParams fills the values before getParams reads them, so the values follow the order
	 * of the filter's parameters.
	 */
	public static EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade entityFacade, FilterInfo filterInfo) throws Exception {
		EntityDAO.CompiledCriteria compiledCriteria = null;
		Element filtroElem = getSelectedFilter(entityFacade, filterInfo.getResourceID(), filterInfo.getUserID());
		if (filtroElem != null) {
			String expression = XMLUtils.getContentChildAsString(filtroElem, "expression");
			filterInfo.processParams(filtroElem.getChild("parameters"));

			EntityDAO entityDao = DataDictionaryUtils.getDao(filterInfo.getRootEntity(), entityFacade);
			compiledCriteria = entityDao.buildCompiledCriteria(expression, filterInfo.getAliases(), filterInfo.getParams());
		}
		return compiledCriteria;
	}
	
	public static Element getSelectedFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID) throws Exception {
		Element source = null;
		try {
			// The key is the resource id, the fixed type "F" and the user id. A missing row is
			// caught below and treated as having no configuration.
			DynamicVO configVo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO(
				"ConfiguracaoRecurso", new Object[]{resourceID, "F", userID});
			
			char[] charConfig = (char[])configVo.getProperty("CONFIG");
			if (charConfig != null) {
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				SAXBuilder builder = new SAXBuilder();
				// External general and parameter entities are disabled, so parsing the stored XML
				// does not pull in outside content.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();
			}
		} catch (ObjectNotFoundException ex) {
			//Ignora
		}
		
		if (source != null) {
			BigDecimal selected = XMLUtils.getAttributeAsBigDecimal(source, "active");
			for (Element filtroElem : source.getChildren("filter")) {
				// Ids are compared as ints, and the first filter whose id equals the root's
				// "active" value is returned. A configuration that exists must carry the "active"
				// attribute on its root.
				if (selected.intValue() == XMLUtils.getAttributeAsBigDecimal(filtroElem, "id").intValue()) {
					return filtroElem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Joins the given filters' expressions with AND, each one wrapped in parentheses. It also
	 * gathers their parameter children into one parameters element in the same order, so
	 * positional values stay aligned with the combined expression. Example: "A = ?" and "B = ?"
	 * give "(A = ?) AND (B = ?)". An empty list gives null.
	 */
	private static Element processListFilters(List<Element> listFilters) {
		if (listFilters.size() == 0) {
			return null;
		}
		StringBuffer buff = new StringBuffer();
		Element parameters = new Element("parameters");
		for (Element element : listFilters) {
			buff.append("(").append(element.getChild("expression").getValue()).append(") AND ");
			Element parametersElem = element.getChild("parameters");
			if (parametersElem != null && parametersElem.getChildren().size() > 0) {
				parameters.addContent(parametersElem.getChildren());
			}
		}
		// Removes the trailing " AND ", which is exactly five characters long.
		buff.delete(buff.length() - 5, buff.length());
		Element filter = new Element("filter");
		Element expression = new Element("expression");
		expression.setText(buff.toString());
		filter.addContent(expression);
		filter.addContent(parameters);
		return filter;
	}
	
	public static Element getSelectedsFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID) throws Exception {
		Element source = null;
		try {
			DynamicVO configVo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO(
				"ConfiguracaoRecurso", new Object[]{resourceID, "F", userID});
			
			char[] charConfig = (char[])configVo.getProperty("CONFIG");
			if (charConfig != null) {
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();
			}
		} catch (ObjectNotFoundException ex) {
			//Ignora
		}
		
		if (source != null) {
			List<Element> listFilters = new ArrayList<Element>();
			for (Element filtroElem : source.getChildren("filter")) {
				// Only filters whose own "active" attribute reads as true are merged. The root's
				// "active" id plays no part here.
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active"); 
				if (active) {
					listFilters.add(filtroElem);
				}
			}
			return processListFilters(listFilters);
		}
		
		return null;
	}
	
	/**
	 * Works on an XML tree the caller has already loaded. It takes the first "filters" child whose
	 * "id" equals resourceID, then merges that child's active filters the same way as above.
	 */
	public static Element getSelectedsFilter(Element source, String resourceID, BigDecimal userID) throws Exception {
		Element filter = null;
		for (Element child : source.getChildren("filters")) {
			String id = XMLUtils.getAttributeAsString(child, "id");
			
			if (id.equals(resourceID)) {
				filter = child;
				break;
			}
		}
		
		if (filter != null) {
			List<Element> listFilters = new ArrayList<Element>();
			for (Element filtroElem : filter.getChildren("filter")) {
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active"); 
				if (active) {
					listFilters.add(filtroElem);
				}
			}
			return processListFilters(listFilters);
		}
		
		return null;
	}
	
	
	
	public static void injectDataDictionaryOnParameter(Element paramElem) throws Exception {
		String entityName = XMLUtils.getAttributeAsString(paramElem, "entityName");
		String fieldName = XMLUtils.getAttributeAsString(paramElem, "fieldName");
		
		// Nothing changes unless both attributes are present and the data dictionary returns
		// metadata for the field.
		if (entityName != null && fieldName != null) {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
			if (fm != null) {
				
				// Replaces the element's content with the field description, which processParams
				// then reads as the new lookup key.
				paramElem.removeContent();
				paramElem.addContent(new CDATA(fm.getDescription()));
				
				// The uiType is chosen in this order: checkbox; SELECT_DISTINCT when the
				// useSelectDistinct property is "true"; COMBO when the field has options; SEARCH
				// when it has search metadata. Otherwise it is SEARCH on the entity itself, but
				// only when the field is the entity's single primary-key field. If none of these
				// applies, no uiType is set.
				if (fm.isCheckBox()) {
					paramElem.setAttribute("uiType", "CB");
				} else {
					Collection<FieldOption> options = fm.getOptions();
					
					Map<String, String> properties = fm.getProperties();
					String useSelectDisting = "";
					
					if(properties != null ) {
						useSelectDisting = properties.get("useSelectDistinct");
					}
					
					if(useSelectDisting != null && useSelectDisting.equals("true")) {
						paramElem.setAttribute("uiType", "SELECT_DISTINCT");
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
					} else if (!options.isEmpty()) {
						paramElem.setAttribute("uiType", "COMBO");
						
						Element optionsElem = new Element("options");
						for (FieldOption fo : options) {
							Element opt = XMLUtils.buildCDATAElement("option", fo.getDescription());
							XMLUtils.setAttibuteValue(opt, "value", fo.getValue());
							optionsElem.addContent(opt);
						}
						
						paramElem.addContent(optionsElem);
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
					} else {
						SearchMetadata sm = fm.getSearchMetadata();
						if (sm != null && fm.isSearch()) {
							paramElem.setAttribute("uiType", "SEARCH");
							XMLUtils.setAttibuteValue(paramElem, "searchEntity", sm.getTargetEntity());
							XMLUtils.setAttibuteValue(paramElem, "searchField", sm.getTargetField());
							XMLUtils.setAttibuteValue(paramElem, "descriptionField", sm.getDescriptionField());
						} else {
							//Campos pk isolados e selecionaveis por lupa
							EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
							EntityPropertyDescriptor[] pks = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
							if (pks.length == 1 && fieldName.equals(pks[0].getField().getName())) {
								paramElem.setAttribute("uiType", "SEARCH");
								XMLUtils.setAttibuteValue(paramElem, "searchEntity", entityName);
								XMLUtils.setAttibuteValue(paramElem, "searchField", fieldName);
								XMLUtils.setAttibuteValue(paramElem, "descriptionField", dao.getEntity().getPresentationFieldName());
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Carries the root entity, the resource and user ids, optional caller-supplied values and the
	 * aliases into getCompiledCriteria. It also collects the parameter values resolved there.
	 */
	public static class FilterInfo {
		private String rootEntity;
		private String resourceID;
		private BigDecimal userID;
		/**
		 * Resolved values in parameter order. processParams appends to this list, so each call
		 * adds to whatever earlier calls left in it.
		 */
		private Collection<Object> params;
		private Map<String, Object> paramValues;
		private Map<String, String> aliases;
		
		public FilterInfo(String rootEntity, String resourceID, BigDecimal userID) {
			this.rootEntity = rootEntity;
			this.resourceID = resourceID;
			this.userID = userID;
			this.params = new ArrayList<Object>();
			this.aliases = new HashMap<String, String>();
		}
		
		/**
		 * For each parameter, the value is looked up by the element's text, then by its 0-based
		 * position as a string. Failing both, it is looked up again by the new text after
		 * injectDataDictionaryOnParameter has rewritten the element. Example: a second parameter
		 * with text "X" that is absent from the map is tried under "1". Without paramValues, every
		 * parameter goes straight to the lastValue fallback.
		 */
		private void processParams(Element source) throws Exception {
			Object value = null;
			int count = 0;
			for (Element paramElem : source.getChildren("parameter")) {
				String key = XMLUtils.getContentAsString(paramElem);
				value = null;
				if (paramValues != null) {
					value = paramValues.get(key);
					if (value == null) {
						value = paramValues.get(String.valueOf(count));
						if (value == null) {
							injectDataDictionaryOnParameter(paramElem);
							key = XMLUtils.getContentAsString(paramElem);
							value = paramValues.get(key);
						}
					}
				}
				
				if (value == null) {
					//Valor não fornecido na chamada do serviço; usar o último valor registrado no parâmetro
					String dataType = paramElem.getAttributeValue("type");
					// The lastValue attribute is typed like the value: I, F and T as BigDecimal, D
					// and H as a timestamp, and anything else as a string.
					if ("I-F-T".indexOf(dataType) > -1) {
						value = XMLUtils.getAttributeAsBigDecimal(paramElem, "lastValue");
					} else if ("D-H".indexOf(dataType) > -1) {
						value = XMLUtils.getAttributeAsTimestamp(paramElem, "lastValue");
					} else {
						value = XMLUtils.getAttributeAsString(paramElem, "lastValue");
					}
				}
				
				params.add(value);
				count++;
			}
		}
		
		/**
		 * Returns the values as an array in the order processParams added them.
		 */
		public Object[] getParams() {
			return params.toArray(); 
		}
		
		
		// === Get/Set ===
		public String getRootEntity() {
			return rootEntity;
		}
		
		public void setRootEntity(String rootEntity) {
			this.rootEntity = rootEntity;
		}
		
		public String getResourceID() {
			return resourceID;
		}
		
		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}
		
		public BigDecimal getUserID() {
			return userID;
		}
		
		public void setUserID(BigDecimal userID) {
			this.userID = userID;
		}
		
		/**
		 * May stay null, in which case every parameter uses its lastValue.
		 */
		public void setParamValues(Map<String, Object> paramValues) {
			this.paramValues = paramValues;
		}
		
		public Map<String, String> getAliases() {
			return aliases;
		}
		
		public void setAliases(Map<String, String> aliases) {
			this.aliases = aliases;
		}
		
	}
}
