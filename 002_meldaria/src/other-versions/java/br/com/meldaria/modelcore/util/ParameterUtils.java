/*
 * Writes system parameter values for a named group into the ParametroSistema entity, and turns XML
 * parameter elements into ordered key/value maps. updateGlobalParameterValues takes string values
 * keyed by parameter key and uses the group's ParameterManager definitions to pick each value's
 * type. It converts the value, updates the stored row or creates it, and finally clears the
 * manager's cache. getParametersMap reads each child's type attribute to pick a BigDecimal, String
 * or Timestamp reader, and processParameters returns only those values.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.parameter.client.ParameterManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.xml.ParameterElement;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MapIterator;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ParameterUtils {
	/**
	 * Delegates straight to MGECoreParameter and adds no caching or conversion of its own.
	 */
	public static Object getParameter(String parName) throws Exception {
		return MGECoreParameter.getParameter(parName);
	}

	public static void updateGlobalParameterValues (final Map paramValues, final String groupName) throws Exception {
		final ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		MapIterator iterator = new MapIterator(paramValues);
		final Class voClazz = ParametroSistemaVO.class;
		// Indexes the group's parameter definitions by getKey, so each incoming map key can find
		// its type, name and description.
		final Map paramsByKey = ReflectUtils.buildMapFromCollection(manager.getParameters(), ParameterElement.class, "getKey");
		iterator.iterate(new MapIterator.IteratorHandler() {
			public boolean onNextItem (Object key, Object value) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Each stored row is addressed by the pair (key, 0), so updates, creations and
				// removals for one key all reach the same row.
				EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[] { key, BigDecimalUtil.valueOf(0L) });
				// A null value means delete. Removal failures, such as a row that was never
				// stored, are swallowed and the entry counts as handled.
				if (value == null) {
					try {
						dwfEntityFacade.removeEntity("ParametroSistema", paramKey);
					} catch (Exception e) {
					}
					return true;
				}
				
				ParametroSistemaVO vo = null;
				PersistentLocalEntity param = null;
				String paramType = null;
				
				// This check sits outside the try below, so a non-String value reaches the caller
				// as CORE_E02158 rather than being rewrapped as CORE_E02159.
				if (value instanceof String == false) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02158", new IllegalArgumentException("Erro interno: Valor de parâmetro não é um String"));
				}
				String paramValue = (String) value;
				
				ParameterElement paramElement = (ParameterElement) paramsByKey.get(key);
				try {
					// 0 = inteiro, 1 = decimal, 2 = texto, 3 = data, 4 = lógico
					switch (paramElement.getType()) {
						// Integer and decimal both parse to BigDecimal and share type code I, but
						// setParameterValue still sends them to different columns by the
						// definition's type.
						case 0:
						case 1:
							paramType = "I";
							try {
								value = BigDecimalUtil.valueOf(paramValue);
							} catch (Exception e) {
								throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02161", new IllegalArgumentException("Valor numérico com formato inválido:" + paramValue));
							}
							break;
							
						case 2:
							paramType = "T";
							break;
							
						case 3:
							paramType = "D";
							try {
								// Only the dd/MM/yyyy pattern is accepted, and the result is a
								// Timestamp at midnight of that day in the JVM's default time
								// zone.
								value = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(paramValue).getTime());
							} catch (Exception e) {
								throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02160", new IllegalArgumentException("Data com formato inválido:" + paramValue));
							}
							break;
							
						case 4:
							// Only S, in any letter case, yields true; every other text, including
							// N, is stored as false.
							value = Boolean.valueOf("S".equalsIgnoreCase(paramValue));
							paramType = "L";
							break;
					}
					
					// When the finder succeeds, the existing row is updated. A FinderException
					// means there is no row yet, so a default VO is filled and created instead. A
					// type outside 0 to 4 leaves paramType null and the value as raw text, and
					// setParameterValue then writes no value column.
					try {
						param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);
						DynamicVO voDyn = (DynamicVO) param.getValueObject();
						vo = (ParametroSistemaVO) voDyn.wrapInterface(ParametroSistemaVO.class);
						setParameterValue(paramElement.getType(), vo, value);
						param.setValueObject(vo);
					} catch (FinderException ignored) {
						vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema", ParametroSistemaVO.class);
						vo.setCHAVE((String) key);
						String description = paramElement.getDescription();
						// Falls back to the definition's name when no description is given.
						if (description == null || description.length() == 0) {
							description = paramElement.getName();
						}
						vo.setDESCRICAO(description);
						vo.setTIPO(paramType);
						setParameterValue(paramElement.getType(), vo, value);
						dwfEntityFacade.createEntity("ParametroSistema", vo);
					}
					
					return true;
				} catch (Exception e) {
					// Any failure in conversion or persistence is rewrapped here with the original
					// kept as the cause, including the CORE_E02161 and CORE_E02160 errors thrown
					// above.
					IllegalArgumentException ie = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02159", new IllegalArgumentException(e.getMessage()));
					ie.initCause(e);
					throw ie;
				}
			}
		
			// Writes the converted value into the single column that matches the definition's
			// type. Each cast relies on the switch above having converted value for the same type,
			// and logical values are stored as S or N.
			private void setParameterValue(int type, ParametroSistemaVO vo, Object value) {
				switch (type) {
					case 0: 
						vo.setINTEIRO((BigDecimal) value);
						break;
						
					case 1:
						vo.setNUMDEC((BigDecimal)value);
						break;
						
					case 2:
						vo.setTEXTO((String)value);
						break;
					
					case 3: 
						vo.setDATA((Timestamp)value);
						break;
					
					case 4: 
						boolean b = ((Boolean)value).booleanValue();
						vo.setLOGICO(b ? "S" : "N");
						break;
							
				}
			}
		});
		
		// Reached only after every entry was handled without an exception; it drops the values the
		// manager has cached.
		manager.clearCache();
	}

	public static LinkedHashMap<String,Object> getParametersMap (Element parametersElem) throws Exception {
		LinkedHashMap<String,Object> parameters = new LinkedHashMap<String,Object>(); 
		if(parametersElem != null) {
			Collection<Element> parametersList = parametersElem.getChildren("parameter");
			int count = 0;
			for(Element parameterElem : parametersList) {
				String dataType = parameterElem.getAttributeValue("type");
				Object value = null;
				// This is a substring test: the single letters I, F, T and N select the numeric
				// reader, and D or H select the timestamp reader.
				if("I-F-T-N".indexOf(dataType) > -1) {
					value = XMLUtils.getAttributeAsBigDecimal(parameterElem,"value");
				}else if("S".equals(dataType)) {
					value = XMLUtils.getAttributeAsString(parameterElem,"value");
				}else if("D-H".indexOf(dataType) > -1) {
					value = XMLUtils.getAttributeAsTimestamp(parameterElem,"value");
				}else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02162", new Exception("Tipo de dado desconhecido: "+dataType));
				}
				// The element's text is the map key. With no text, the current map size is used
				// instead, so unnamed parameters get keys 0, 1, 2 in turn when nothing else holds
				// those keys.
				String chave = StringUtils.getEmptyAsNull(parameterElem.getText());
				if(chave == null) {
					chave = String.valueOf(parameters.size());
				}
				// A key already present gets the element's zero-based position appended; for
				// example, a third element keyed A after an earlier A becomes A-2.
				if(parameters.containsKey(chave)) {
					chave = chave+"-"+count;
				}
				parameters.put(chave, value);
				count ++;
			}
		}
		return parameters;
	}

	public static Collection<Object> processParameters(Element parametersElem) throws Exception {		
		// Returns the map's values view, so the order follows insertion order. A null element
		// yields an empty collection.
		return getParametersMap(parametersElem).values();
	}
	
}
