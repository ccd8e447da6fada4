/*
 * Reads global system parameters through MGECoreParameter, writes a group's parameter values into
 * ParametroSistema entities, and turns a parameters XML element into an ordered map. The update
 * path looks up each key's ParameterElement from the group's ParameterManager. That element
 * decides how the string value is converted and which VO column receives it. The entity is then
 * created or updated through the DWF EntityFacade, or deleted when the value is null. The
 * manager's cache is cleared once the whole map has been processed, and processParameters reuses
 * getParametersMap, returning only its values.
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

/**
 * Provê acesso aos parâmetros globais do sistema.
 */

public class ParameterUtils {
	

	/**
	 * Obtém o valor de um parâmetro global do sistema.
	 * @param parName Código do parâmetro
	 * @return Valor do parâmetro solicitado
	 * @throws Exception
	 */
	public static Object getParameter(String parName) throws Exception {
		return MGECoreParameter.getParameter(parName);
	}

	/**
	 * Atualiza parâmetros globais do sistema
	 * @param paramValues Mapa de parâmetros e seus valores
	 * @param groupName Grupo de parâmetros
	 * @throws Exception
	 */
	public static void updateGlobalParameterValues(Map paramValues, final String groupName) throws Exception {
		ParameterManager manager =
			ParameterManagerFactory.getInstance().getParameterManager(groupName);

		MapIterator iterator = new MapIterator(paramValues);

		final Class voClazz = ParametroSistemaVO.class;
		// Index of the group's parameter definitions by key, used below to find each entry's type,
		// description and name.
		final Map paramsByKey =
			ReflectUtils.buildMapFromCollection(manager.getParameters(), ParameterElement.class, "getKey");

		iterator.iterate(new MapIterator.IteratorHandler() {
			public boolean onNextItem(Object key, Object value) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Every parameter written here is keyed by its key plus a zero second component.
				EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[]{key, BigDecimalUtil.valueOf(0L)});

				// A null value deletes the row, a failure to remove is ignored, and the handler
				// returns true just as the successful path does.
				if (value == null) {
					try {
						dwfEntityFacade.removeEntity("ParametroSistema", paramKey);
					} catch (Exception e) {
						// Já não existe de qualquer forma...
					}

					// Não existe a necessidade de atualizar o parâmetro.
					return true;
				}
				ParametroSistemaVO vo = null;
				PersistentLocalEntity param = null;

				// Neste caso, os parâmetros globais devem todos ser modificados a partir do valor String.
				if (!(value instanceof String)) {
					throw new IllegalArgumentException("Erro interno: Valor de parâmetro não é um String");
				}

				String paramValue = (String)value;
				ParameterElement paramElement = (ParameterElement)paramsByKey.get(key);
				String paramType = null;

				try {
					// Type codes 0 and 1 parse as BigDecimal and both get TIPO "I", 2 stays text
					// ("T"), 3 parses day/month/four-digit year into a Timestamp ("D"), and 4 is
					// true only for "S" in any case ("L"). Any other code leaves value as the
					// String and paramType null.
					switch (paramElement.getType()) {
						case 0:
						case 1:
							paramType = "I";
							try {
								value = BigDecimalUtil.valueOf(paramValue);
							} catch (Exception e) {
								throw new IllegalArgumentException("Valor numérico com formato inválido:"+paramValue);
							}
							break;
						case 2:
							paramType = "T";
							break;
						case 3:
							paramType = "D";
							try {
								value = new Timestamp((new SimpleDateFormat("dd/MM/yyyy")).parse(paramValue).getTime());
							} catch (Exception e) {
								throw new IllegalArgumentException("Data com formato inválido:"+paramValue);
							}
							break;
						case 4:							
							value = new Boolean("S".equalsIgnoreCase(paramValue));
							paramType = "L";
							break;
					}

					try {
						// An existing row only has its value column replaced; its stored TIPO and
						// DESCRICAO are left as they are.
						param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);	// Atualizar
						DynamicVO voDyn = (DynamicVO)param.getValueObject();
						vo = (ParametroSistemaVO) voDyn.wrapInterface(voClazz);
						setParameterValue(paramElement.getType(), vo, value);
						param.setValueObject(vo);
					} catch (FinderException ignored) {
						// No row yet: a new VO gets the key, the description (the element's name
						// when that is null or empty), the type letter and the value.
						vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema", voClazz);	// Novo
						vo.setCHAVE((String)key);
						String description = paramElement.getDescription();
						if (description == null || description.length() == 0) description = paramElement.getName();
						vo.setDESCRICAO(description);
						vo.setTIPO(paramType);
						setParameterValue(paramElement.getType(), vo, value);
						dwfEntityFacade.createEntity("ParametroSistema", vo);
					}
					return true;
					
				} catch (Exception e) {
					// Failures inside this block, including the conversion errors above, are
					// rethrown as IllegalArgumentException with the original kept as cause.
					IllegalArgumentException ie = new IllegalArgumentException(e.getMessage());
					ie.initCause(e);
					throw ie;
				}
			}

			// Picks the column from the element type: 0 INTEIRO, 1 NUMDEC, 2 TEXTO, 3 DATA, 4
			// LOGICO stored as "S" or "N". The value must already hold the matching Java type or
			// the cast fails.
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
				}
			}
		});

		// Runs once, after the whole map has been iterated.
		manager.clearCache();
	}
	
	/**
	 * Obtém Map contendo parâmetros
	 * @param parametersElem Elemento com os parâmetros
	 * @return LinkedHashMap de parâmetros e seus respectivos valores
	 * @throws Exception
	 */
	public static LinkedHashMap<String, Object> getParametersMap(Element parametersElem) throws Exception {
		// A null element returns this map empty.
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		if (parametersElem != null) {
			Collection<Element> parametersList = parametersElem.getChildren("parameter");
			Object value;
			String dataType, chave;
			int count = 0;
			for (Element parameterElem : parametersList) {
				dataType = parameterElem.getAttributeValue("type");
				value = null;
				// The type attribute picks the conversion: I, F, T or N read value as BigDecimal,
				// S as String, and D or H as Timestamp. Anything else aborts the whole call.
				if ("I-F-T-N".indexOf(dataType)>-1)
					value = XMLUtils.getAttributeAsBigDecimal(parameterElem, "value");
				else if ("S".equals(dataType))
					value = XMLUtils.getAttributeAsString(parameterElem, "value");
				else if ("D-H".indexOf(dataType)>-1)
					value = XMLUtils.getAttributeAsTimestamp(parameterElem, "value");
				else
					throw new Exception("Tipo de dado desconhecido: "+dataType);
				
				// The element's text is the key, and blank text falls back to the map's current
				// size.
				chave = StringUtils.getEmptyAsNull(parameterElem.getText());
				
				if (chave == null) chave = String.valueOf(parameters.size());
				// Example: texts "a", "", "a" give keys "a", "1" and "a-2", since count is the
				// element's position.
				if (parameters.containsKey(chave)) chave+="-"+count;				
				parameters.put(chave, value);
				count++;
			}
			return parameters; 
		} else {
			return parameters;
		}
	}
	
	public static Collection<Object> processParameters(Element parametersElem) throws Exception {
		// The values view of a LinkedHashMap keeps insertion order, so parameters come back as
		// they appear in the XML.
		return getParametersMap(parametersElem).values();
	}
}
