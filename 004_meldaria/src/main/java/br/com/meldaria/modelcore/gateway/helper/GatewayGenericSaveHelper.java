/*
 * Groups saved DynamicVO records by entity and turns them into response maps. setDynamicVO builds
 * the per-entity lists, and createResponseData then reads each list in one of two ways. With a
 * requested field set, it primes GatewayGenericFindHelper through initData and delegates to
 * readMapValues. Without input fields, it copies every non-null field of the entity.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayGenericSaveHelper {

	public static Map<String, List<DynamicVO>> setDynamicVO(Map<String, List<DynamicVO>> entityDynamicVo, String entity,
			DynamicVO dynamicVO) {

		// Creates the list on an entity's first record and appends to it afterwards; the same map
		// is modified and returned.
		if (entityDynamicVo.get(entity) == null) {
			List<DynamicVO> list = new ArrayList<>();
			list.add(dynamicVO);
			entityDynamicVo.put(entity, list);
		} else {
			entityDynamicVo.get(entity).add(dynamicVO);
		}

		return entityDynamicVo;
	}

	/*
	 * Regras de resposta: com campos de entrada, os registros sao lidos conforme a
	 * estrutura informada; sem campos de entrada, retorna todos os campos da
	 * entidade.
	 */
	public static List<Object> createResponseData(Map<String, List<DynamicVO>> entityDynamicVo,
			List<Map<String, Object>> fieldSet, FinderWrapper.Pagination pagination) throws Exception {
		List<Object> listResponse = new ArrayList<>();

		if (!entityDynamicVo.isEmpty()) {
			for (Map.Entry<String, List<DynamicVO>> entry : entityDynamicVo.entrySet()) {
				String key = entry.getKey();
				List<DynamicVO> dynamicVoList = entry.getValue();

				// The same fieldSet decides the shape of the response for every entity in the map.
				if (GatewayRequestHelper.hasInputFields(fieldSet)) {
					listResponse.addAll(proccessInputFields(dynamicVoList, key, fieldSet, pagination));
				} else {
					listResponse.addAll(proccessAllEntityFields(dynamicVoList, key));
				}
			}

		}

		return listResponse;
	}

	private static List<Object> proccessInputFields(List<DynamicVO> dynamicVoList, String rootAlias,
			List<Map<String, Object>> fieldSet, FinderWrapper.Pagination pagination) throws Exception {

		List<Object> listResponse = new ArrayList<>();

		for (Map<String, Object> map : fieldSet) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {

				Object value = entry.getValue();
				String alias = rootAlias;

				// A nested map supplies its own key as alias; a plain field keeps the entity
				// alias.
				if (value instanceof Map) {
					alias = entry.getKey();
				}

				if (isIgnoreLevel(entry.getKey())) {
					continue;
				}

				// Each non-ignored entry assigns listResponse anew, so the list returned is the
				// one built for the last such entry.
				listResponse = proccessRegistersByDynamicVO(dynamicVoList, entry, alias, fieldSet, pagination);
			}
		}
		return listResponse;
	}

	private static List<Object> proccessAllEntityFields(Collection<DynamicVO> dynamicVOs, String entity)
			throws Exception {

		List<Object> listValues = new ArrayList<>();

		for (DynamicVO dynamicVO : dynamicVOs) {
			Map<String, Object> outputMap = GatewayGenericFindHelper.createResponseFromDynamicVO(dynamicVO, entity);
			listValues.add(outputMap);
		}

		return listValues;
	}

	private static List<Object> proccessRegistersByDynamicVO(Collection<DynamicVO> dynamicVOs,
			Map.Entry<String, Object> entry, String alias, List<Map<String, Object>> fieldSet,
			FinderWrapper.Pagination pagination) throws Exception {

		String key = entry.getKey();
		Object value = entry.getValue();
		List<Object> listValues = new ArrayList<>();
		// Sets the shared static state in GatewayGenericFindHelper for this key, with a child
		// limit of 50, before any record is read.
		GatewayGenericFindHelper.initData(key, pagination, 50);

		for (DynamicVO dynamicVO : dynamicVOs) {
			Map<String, Object> inputMap = GatewayGenericSaveHelper.getFieldSetAsMap(fieldSet);
			// A nested entry is read through a fresh copy of its map; otherwise the first fieldSet
			// map is used as it is.
			if (value instanceof Map) {
				inputMap = new HashMap<>((Map) value);
			}

			Map<String, Object> outputMap = GatewayGenericFindHelper.readMapValues(inputMap, alias, dynamicVO,
					alias);
			listValues.add(outputMap);
		}

		return listValues;
	}

	public static Boolean isIgnoreLevel(String entity) {
		// The check ignores case, so "Criteria" and "PAGINATE" are skipped too.
		return "criteria".equalsIgnoreCase(entity) || "paginate".equalsIgnoreCase(entity);
	}

	private static Map<String, Object> getFieldSetAsMap(List<Map<String, Object>> fieldSet) {
		// fieldSet must be non-empty. It always is here, because this is reached only while
		// proccessInputFields iterates over it.
		return fieldSet.get(0);
	}

}
