/*
 * Reads a user's saved filter configuration, stored as XML characters in the ConfiguracaoRecurso
 * row keyed by resource, the literal type "F" and user, and turns it into compiled query criteria.
 * getSelectedFilter picks the filter whose id matches the root's active attribute. Both
 * getSelectedsFilter overloads instead gather every filter flagged active and merge them through
 * processListFilters into one AND expression with one parameters list. FilterInfo carries the root
 * entity, aliases and caller-supplied values, and its processParams resolves one value per
 * parameter element in document order, refreshing elements from the data dictionary when no value
 * is found. getCompiledCriteria hands the expression and the ordered values to the entity's DAO.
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
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
	 * Returns null when the user has no stored configuration or no filter matches the active id.
	 * processParams must run before getParams is read, because it fills the value list that
	 * buildCompiledCriteria binds by position against the expression.
	 */
	public static EntityDAO.CompiledCriteria getCompiledCriteria(EntityFacade entityFacade, FilterInfo filterInfo) throws Exception{
		Element filtroElem = getSelectedFilter(entityFacade, filterInfo.getResourceID(), filterInfo.getUserID());
		
		if(filtroElem != null){
			String expression = XMLUtils.getContentChildAsString(filtroElem, "expression");
			// FilterInfo's value list is only ever appended to, so the values bound are those
			// added by every processParams call made on this instance.
			filterInfo.processParams(filtroElem.getChild("parameters"));
			EntityDAO entityDao = DataDictionaryUtils.getDao(filterInfo.getRootEntity(), entityFacade);
			
			return entityDao.buildCompiledCriteria(expression, filterInfo.getAliases(), filterInfo.getParams());
		}
		
		return null;
	}
	
	public static Element getSelectedFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID) throws Exception{
		Element source = null;

		try{
			// The key is the resource id, the fixed type "F" and the user id. A missing row raises
			// ObjectNotFoundException, which is caught below, so the method returns null.
			DynamicVO configVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {resourceID, "F", userID});
			char[] charConfig = (char[])configVo.getProperty("CONFIG");
						
			if(charConfig != null){
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				SAXBuilder builder = new SAXBuilder();
				//Nao resolve entidades externas
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();				
			}				
		}catch(ObjectNotFoundException e){
			//Ignorar pois, a ConfiguracaoRecurso nao existe ainda
		}

		if(source != null){
			// The root's active attribute holds the selected filter's id, and both sides are
			// compared by intValue. For example, active="3" returns the first filter child with
			// id="3"; if no child matches, the loop ends and null is returned.
			BigDecimal active = XMLUtils.getAttributeAsBigDecimal(source, "active");
			
			for(Iterator iterator = source.getChildren("filter").iterator(); iterator.hasNext();){
				Element filtroElem = (Element)iterator.next();
				
				if(active.intValue() == XMLUtils.getAttributeAsBigDecimal(filtroElem, "id").intValue()){
					return filtroElem;
				}
			}
		}

		
		return null;		
	}
	
	
	/**
	 * Merges the chosen filters into one new filter element, and an empty list yields null. Each
	 * expression is wrapped in parentheses and joined with AND, so "A = ?" and "B > ?" become "(A
	 * = ?) AND (B > ?)". Parameter children are appended in list order, which keeps them aligned
	 * with the placeholders in the joined text.
	 */
	private static Element processListFilters(List<Element> listFilters) {
		
		if (listFilters.size() == 0){
			return null;
		}
		
		final StringBuffer buff = new StringBuffer();
		Element parameters = new Element("parameters");
		
		for (Element element : listFilters) {
			buff.append("(").append(element.getChild("expression").getValue()).append(") AND ");
			
	        Element parametersElem = element.getChild("parameters");

	        if (parametersElem != null && parametersElem.getChildren().size() > 0) {
	        	parameters.addContent(parametersElem.getChildren());
	        }
			
		}
		// Drops the trailing " AND " (five characters) left after the last expression. The list is
		// non-empty here, so at least one expression precedes it.
		buff.delete(buff.length()-5,buff.length());

		Element filter = new Element("filter");
		Element expression = new Element("expression");
		expression.setText(buff.toString());
		filter.addContent(expression);
		filter.addContent(parameters);
		return filter;
	}
	
	/**
	 * Monta um XML consolidado para os filtros selecionados.
	 */
	public static Element getSelectedsFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID) throws Exception{
		Element source = null;

		try{
			DynamicVO configVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {resourceID, "F", userID});
			char[] charConfig = (char[])configVo.getProperty("CONFIG");
						
			if(charConfig != null){
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				SAXBuilder builder = new SAXBuilder();
				//Nao resolve entidades externas
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document resourceDocument = builder.build(input);
				source = resourceDocument.getRootElement();				
			}				
		}catch(ObjectNotFoundException e){
			//Ignorar pois, a ConfiguracaoRecurso nao existe ainda
		}

		if(source != null){
			
			List<Element> listFilters = new ArrayList();
			for(Iterator iterator = source.getChildren("filter").iterator(); iterator.hasNext();){
				Element filtroElem = (Element)iterator.next();
				
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active");
				if (active){
					listFilters.add(filtroElem);
				}
				
			}
			
			return processListFilters(listFilters);
		}

		
		return null;
	}	
	
	/**
	 * Does the same selection over an already-loaded element. The first "filters" child whose id
	 * equals resourceID is used and its active "filter" children are merged. Returns null when no
	 * group matches or none of its filters is active.
	 */
	public static Element getSelectedsFilter(Element source, String resourceID, BigDecimal userID) throws Exception{
		Element filter = null;
		
		for (Element child : (List<Element>)source.getChildren("filters")) {
			String id = XMLUtils.getAttributeAsString(child, "id");
			if (id.equals(resourceID)){
				filter = child;
				break;
			}
		}

		
		if(filter != null){
			List<Element> listFilters = new ArrayList();
			for(Iterator iterator = filter.getChildren("filter").iterator(); iterator.hasNext();){
				Element filtroElem = (Element)iterator.next();
				
				boolean active = XMLUtils.getAttributeAsBoolean(filtroElem, "active");
				if (active){
					listFilters.add(filtroElem);
				}
				
			}
			
			return processListFilters(listFilters);
		}

		
		return null;
	}	
	
	
	
	/**
	 * Rewrites a parameter element from the dictionary field named by its entityName and fieldName
	 * attributes. Without both attributes, or with no metadata found, the element is left as it
	 * is. Its content becomes the field description, which processParams then reads back as the
	 * lookup key. uiType is chosen in this order: CB for checkboxes; SELECT_DISTINCT when the
	 * property useSelectDistinct is "true"; COMBO with an options list when the field has options;
	 * SEARCH from search metadata; and finally SEARCH on the entity itself when fieldName is its
	 * single key field.
	 */
	public static void injectDataDictionaryOnParameter(Element paramElem) throws Exception{
		String entityName = XMLUtils.getAttributeAsString(paramElem, "entityName");
		String fieldName = XMLUtils.getAttributeAsString(paramElem, "fieldName");
		
		if(entityName != null && fieldName != null){
			//Obtem o FieldMetadata do campo referenciado pelo parametro
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
			if(fm != null){
				//Remove o conteudo atual do parametro, que sera substituido
				paramElem.removeContent();
				//Adiciona a ele o label do parametro
				paramElem.addContent(new CDATA(fm.getDescription()));
				
				if(fm.isCheckBox()){
					paramElem.setAttribute("uiType", "CB");
				}else{
					//Obtem as opcoes do campo, para verificar se devem ser exibidas opcoes
					Collection<FieldOption> options = fm.getOptions();
					
					//Obtem as propriedades do campo, que podem ter indicadores de controles usados para a obtencao dos parametros
					Map<String,String> properties = fm.getProperties();
					// Starts as an empty string, so a missing properties map falls through to the
					// options check. Only the exact text "true" selects SELECT_DISTINCT.
					String useSelectDisting = "";
					if (properties != null) {
					useSelectDisting = properties.get("useSelectDistinct");
					}
					if (useSelectDisting != null && useSelectDisting.equals("true")) {
						paramElem.setAttribute("uiType", "SELECT_DISTINCT");
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
						
					} else if(!options.isEmpty()){
						paramElem.setAttribute("uiType", "COMBO");
						Element optionsElem = new Element("options");
						
						// Each option becomes an option element, with the description as CDATA
						// text and the value in its value attribute, in the collection's order.
						for(FieldOption fo : options){
							Element opt = XMLUtils.buildCDATAElement("option", fo.getDescription());
							XMLUtils.setAttibuteValue(opt, "value", fo.getValue());
							optionsElem.addContent(opt);
						}
						
						paramElem.addContent(optionsElem);
						XMLUtils.addCDATAContentElement(paramElem, "label", fm.getDescription());
						
					}else{
						SearchMetadata sm = fm.getSearchMetadata();
						
						if(sm != null){
							paramElem.setAttribute("uiType", "SEARCH");
							XMLUtils.setAttibuteValue(paramElem, "searchEntity", sm.getTargetEntity());
							XMLUtils.setAttibuteValue(paramElem, "searchField", sm.getTargetField());
							XMLUtils.setAttibuteValue(paramElem, "descriptionField", sm.getDescriptionField());
						}else{
							//Obtem a chave primaria da entidade associada ao parametro
							EntityDAO dao = DataDictionaryUtils.getDao(entityName, EntityFacadeFactory.getDWFFacade());
							EntityPropertyDescriptor[] pks = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
							
							// Only a single-column key qualifies. For a composite key, or a field
							// that is not the key, no uiType is set, though the content was
							// already replaced.
							if(pks.length == 1 && fieldName.equals(pks[0].getField().getName())){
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
	 * Holds what getCompiledCriteria needs for one filter run. The constructor creates empty
	 * params and aliases. paramValues stays null until setParamValues is called, and while it is
	 * null every parameter takes its saved lastValue.
	 */
	public static class FilterInfo{
		private String rootEntity;
		private String resourceID;
		private BigDecimal userID;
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
		 * Obtem os parametros do filtro analisando os parametros recebidos do front-end e tambem os parametros (salvos) de ultima execucao
		 * Primeira vez que carrega o filtro, ele pega os parametros que ja foram usados na execucao anterior
		 * Se for o caso, ele atualiza os parametros a partir do dicionario de dados, deixando-os atualizados, pois eh possivel ter o mesmo filtro salvo
		 * para varios relatorios e ja existirem no dicionario tipos de campos, labels, descricoes, etc diferentes, com um valor setado para determinado momento.
		 */
		private void processParams(Element source) throws Exception{
			// Holds the parameter's position among the parameter children and serves as the
			// fallback key; the third parameter is looked up under "2".
			int count = 0;
			
			for(Element paramElem : (Collection<Element>)source.getChildren("parameter")){
				//Essa chave pode ser a label do parametro, a descricao do campo referenciado associado ou a posicao (0, 1, etc)
				String key = XMLUtils.getContentAsString(paramElem);
				Object value = null;
				
				// Lookups are tried in turn: first the element's current text, then its position,
				// and last, after refreshing the element from the data dictionary, its new text.
				if(paramValues != null){
					value = paramValues.get(key);
					
					if(value == null){
						value = paramValues.get(String.valueOf(count));//Verifica se existe algum parametro dinamico
						
						if(value == null){
							// This changes the loaded element itself, so its content and uiType
							// afterwards come from the current dictionary.
							injectDataDictionaryOnParameter(paramElem);
							key = XMLUtils.getContentAsString(paramElem);
							value = paramValues.get(key);
						}
					}					
				}
				
				//Primeira vez que carregando o filtro
				if(value == null){
					String dataType = paramElem.getAttributeValue("type");//Tipo do dado
					
					// The type attribute is found by substring search in these lists. I, F and T
					// read lastValue as a number (for example, "F" is found at index 2), D and H
					// read it as a timestamp, and any other type reads it as text.
					if("I-F-T".indexOf(dataType) > -1){//Numerico
						value = XMLUtils.getAttributeAsBigDecimal(paramElem, "lastValue");
					}else if("D-H".indexOf(dataType) > -1){//Data ou hora
						value = XMLUtils.getAttributeAsTimestamp(paramElem, "lastValue");
					}else{
						value = XMLUtils.getAttributeAsString(paramElem, "lastValue");
					}
				}
				
				// A null value is still added, which keeps each value at the same index as its
				// parameter.
				params.add(value);
				count++;
			}
		}	
		
		/**
		 * Returns the values in the order of the parameter elements, which is the order
		 * buildCompiledCriteria binds them.
		 */
		public Object[] getParams(){
			return params.toArray();
		}
		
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
