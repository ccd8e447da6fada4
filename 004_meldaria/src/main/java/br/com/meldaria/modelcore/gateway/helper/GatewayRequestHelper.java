/*
 * Turns gateway request maps into query inputs: getObjectFromMap pulls named properties,
 * hasInputFields checks the first field set, and createPaginacao builds a Paginate from either a
 * nested paginate map or the top-level offsetPage and sizePage keys. All methods are static and
 * keep no state.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.modelcore.gateway.entity.Paginate;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayRequestHelper {
	
	/**
	 * fieldSet must hold at least one map, and only the first entry of that map is checked; true
	 * comes only when its value is an entity map with at least one entry.
	 */
	public static Boolean hasInputFields(List<Map<String, Object>> fieldSet) {
	    Map<String, Object> map = fieldSet.get(0);
		
		if (map.isEmpty()) {
			return false;
		}
		
		Map.Entry<String, Object> entry = map.entrySet().iterator().next();
		
		Object value = entry.getValue();
		
		if (GatewayHelper.isEntity(value)) {
		        @SuppressWarnings("unchecked") Map<String, Object> mapValue = (Map<String, Object>)value;
			return mapValue.entrySet().iterator().hasNext();
		}
		
		return false;
	}
	
	public static Object getObjectFromMap(String objectName, Map<String, Object> map) throws Exception {
		Object value = map.get(objectName);
		
		// A criteria key, matched case-insensitively, always yields a new map {criteria: value},
		// with a missing value turned into an empty string, so callers get a map either way.
		if ("criteria".equalsIgnoreCase(objectName)) {
			if (value == null) {
				value = "";
			}
			
			Map<String, Object> criteriaMap = new HashMap<>(1);
			criteriaMap.put("criteria", value);
			return criteriaMap;
		} else {
			// Any other missing or null property raises the error registered as CORE_E07260,
			// except a property named values, for which null is returned.
			if ((value == null) && (isValuesProperty(objectName, map) == Boolean.FALSE)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07260", new Exception("A propriedade " + objectName + " não foi informada no objeto de consulta"));
			}
			return value;
		}
	}
	
	public static Boolean isValuesProperty(String objectName, Map<String, Object> map) {
	  return objectName.equalsIgnoreCase("values");
	}
	
	public static Paginate createPaginacao(Map<String, Object> dataSet) throws Exception {
		Paginate paginacao = new Paginate();
		Integer page = getOffset(dataSet);
		Integer sizePage = getSizePage(dataSet);
		
		// A paginate map overrides the top-level keys: with offsetPage 0, sizePage 20 and paginate
		// {page: 1, pageSize: 2.0} the result is page 1, size 2; with no paginate it is page 0,
		// size 20, or 0 and 50 when both keys are absent.
		if (hasPaginate(dataSet)) {
		        @SuppressWarnings("unchecked") Map<String, Object> mapPaginacao = (Map<String, Object>)getObjectFromMap("paginate", dataSet);
			page = getPage(mapPaginacao);
			sizePage = getPageSize(mapPaginacao);
		}
		
		paginacao.setPage(page);
		paginacao.setPageSize(sizePage);
		
		return paginacao;
	}
	
	public static Boolean hasPaginate(Map<String, Object> input) {
		return input.get("paginate") != null;
	}
	
	public static Integer getOffset(Map<String, Object> dataSet) {
		Object value = dataSet.get("offsetPage");
		
		if (value == null) {
			return 0;
		}
		
		return Integer.parseInt(value.toString());
	}

	public static Integer getSizePage(Map<String, Object> dataSet) {
		Object value = dataSet.get("sizePage");
		
		if (value == null) {
			return 50;
		}
		
		return Integer.parseInt(value.toString());
	}

	public static Integer getPageSize(Map<String, Object> dataSet) {
		if (dataSet.get("pageSize") != null) {
			String strElementosPorPagina = dataSet.get("pageSize").toString();
			
			// Text from the dot on is cut, so "2.0" parses as 2; a missing pageSize gives 0.
			if ( strElementosPorPagina.contains( "." ) ) {
				strElementosPorPagina = strElementosPorPagina.substring(0, strElementosPorPagina.indexOf(".") );
			}
			
			return Integer.parseInt(strElementosPorPagina);
		}
		return 0;
	}
	
	public static Integer getPage(Map<String, Object> dataSet) {
		if (dataSet.get("page") != null) {
			String strPagina =  dataSet.get("page").toString();
			
			if ( strPagina.contains( "." ) ) {
				strPagina = strPagina.substring(0, strPagina.indexOf(".") );
			}
			
			return Integer.parseInt(strPagina);
		}
		return 0;
	}

}
