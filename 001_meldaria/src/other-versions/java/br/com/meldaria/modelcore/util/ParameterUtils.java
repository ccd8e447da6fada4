/*
 * Reads and writes system parameters. updateGlobalParameterValues takes a map from parameter keys
 * to text values for one parameter group. For each key it converts the text by the type the group
 * declares, then deletes, updates or creates the matching ParametroSistema row, and finally clears
 * the group's cache. getParametersMap and processParameters turn a parameters XML element into
 * typed values keyed by each element's text, kept in document order. getParameter only delegates
 * to MGECoreParameter.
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
	public static Object getParameter(final String parName) throws Exception {
		return MGECoreParameter.getParameter(parName);
	}
	
	public static void updateGlobalParameterValues(Map paramValues, String groupName) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		
		MapIterator iterator = new MapIterator(paramValues);
		
		final Class voClazz = ParametroSistemaVO.class;
		// Indexes the group's declared parameters by getKey, so each incoming key can find its
		// type, description and name. Every key in paramValues is expected to appear here.
		final Map paramsByKey = ReflectUtils.buildMapFromCollection(manager.getParameters(), ParameterElement.class, "getKey");
		
		iterator.iterate(
			new MapIterator.IteratorHandler() {
				public boolean onNextItem(Object key, Object value) {
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					// Rows are addressed by the parameter key plus a second key part of zero.
					EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[]{key, BigDecimalUtil.valueOf(0L)});
					// A null value means the parameter is to be removed. A failed removal, such as
					// for a row that does not exist, is ignored.
					if (value == null) {
						try {
							dwfEntityFacade.removeEntity("ParametroSistema", paramKey);
						} catch (Exception ex) {
							//Ignore
						}
						return true;
					}
					
					ParametroSistemaVO vo = null;
					PersistentLocalEntity param = null;
					
					// Only text values are accepted, because each one is parsed below according to
					// the declared type.
					if (!(value instanceof String)) {
						throw (IllegalArgumentException)SKError.registry(
							TSLevel.ERROR, "CORE_E02158", new IllegalArgumentException("Erro interno: Valor de parâmetro não é um String"));
					}
					
					String paramValue = (String)value;
					ParameterElement paramElement = (ParameterElement)paramsByKey.get(key);
					String paramType = null;
					try {
						// Types 0 and 1 parse the text as BigDecimal (stored type "I"), 2 keeps
						// the text ("T"), 3 parses dd/MM/yyyy ("D"), and 4 becomes true only for
						// "S" in any letter case ("L"). Any other type leaves the value as text
						// and the stored type null.
						switch (paramElement.getType()) {
							case 0:
							case 1:
								paramType = "I";
								try {
									value = BigDecimalUtil.valueOf(paramValue);
								} catch (Exception ex) {
									throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02161",
										new IllegalArgumentException("Valor numérico com formato inválido:" + paramValue));
								}
								break;
							case 2:
								paramType = "T";
								break;
							case 3:
								paramType = "D";
								try {
									value = new SimpleDateFormat("dd/MM/yyyy").parse(paramValue);
								} catch (Exception ex) {
									throw (IllegalArgumentException)SKError.registry(
										TSLevel.ERROR, "CORE_E02160", new IllegalArgumentException("Data com formato inválido:" + paramValue));
								}
								break;
							case 4:
								value = Boolean.valueOf("S".equalsIgnoreCase(paramValue));
								paramType = "L";
								break;
							default:
								break;
						}
						
						try {
							// An existing row is updated in place. FinderException means no row
							// exists yet, so a new one is created with the key, description, type
							// and value.
							param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);
							DynamicVO voDyn = (DynamicVO)param.getValueObject();
							vo = (ParametroSistemaVO) voDyn.wrapInterface(voClazz);
							setParameterValue(paramElement.getType(), vo, value);
							param.setValueObject(vo);
						} catch (FinderException ex) {
							vo = (ParametroSistemaVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema", voClazz);
							vo.setCHAVE((String)key);
							
							String description = paramElement.getDescription();
							// An empty or missing description falls back to the parameter's name.
							if (description == null || description.length() == 0) {
								description = paramElement.getName();
							}
							
							vo.setDESCRICAO(description);
							vo.setTIPO(paramType);
							setParameterValue(paramElement.getType(), vo, value);
							dwfEntityFacade.createEntity("ParametroSistema", vo);
						}
						
						return true;
					} catch (Exception ex) {
						IllegalArgumentException ie = (IllegalArgumentException)SKError
							.registry(TSLevel.ERROR, "CORE_E02159", new IllegalArgumentException(ex.getMessage()));
						ie.initCause(ex);
						throw ie;
					}
				}
				
				// Writes the converted value into the column that matches the declared type. Type
				// 4 is stored as "S" or "N", and unknown types write nothing.
				private void setParameterValue(int type, ParametroSistemaVO vo, Object value) {
					switch (type) {
						case 0:
							vo.setINTEIRO((BigDecimal)value);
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
						default:
							break;
					}
				}
			}
		);
		
		// Clears the manager's cache so later reads through it pick up the values just written.
		manager.clearCache();
	}
	
	/**
	 * Each parameter child's "value" attribute is typed by its "type": I, F, T and N are read as
	 * BigDecimal, S as a string, and D and H as a timestamp. Any other type raises a registered
	 * error. The LinkedHashMap keeps the entries in document order.
	 */
	public static LinkedHashMap<String, Object> getParametersMap(Element parametersElem) throws Exception {
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		
		if (parametersElem != null) {
			Collection<Element> parametersList = parametersElem.getChildren("parameter");
			
			int count = 0;
			for(Element parameterElem : parametersList) {
				String dataType = parameterElem.getAttributeValue("type");
				Object value = null;
				if ("I-F-T-N".indexOf(dataType) > -1) {
					value = XMLUtils.getAttributeAsBigDecimal(parameterElem, "value");
				} else if ("S".equals(dataType)) {
					value = XMLUtils.getAttributeAsString(parameterElem, "value");
				} else if ("D-H".indexOf(dataType) > -1) {
					value = XMLUtils.getAttributeAsTimestamp(parameterElem, "value");
				} else {
					throw (Exception)SKError.registry(
						TSLevel.ERROR, "CORE_E02162", new Exception("Tipo de dado desconhecido: " + dataType));
				}
				
				// The key is the element's text, or the current map size when the text is empty. A
				// key already in the map gets "-" and the 0-based position appended. Example:
				// texts "A", "" and "A" give the keys "A", "1" and "A-2".
				String chave = StringUtils.getEmptyAsNull(parameterElem.getText());
				if (chave == null) {
					chave = String.valueOf(parameters.size());
				}
				
				if (parameters.containsKey(chave)) {
					chave = chave + "-" + count;
				}
				
				parameters.put(chave, value);
				count++;
			}
		}
		
		return parameters;
	}
	
	/**
	 * The values in document order, with the keys dropped.
	 */
	public static Collection<Object> processParameters(Element parametersElem) throws Exception {
		return getParametersMap(parametersElem).values();
	}
}
