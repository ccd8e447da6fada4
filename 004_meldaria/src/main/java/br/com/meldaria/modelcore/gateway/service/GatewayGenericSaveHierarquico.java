/*
 * Saves a request's records as a tree of related entities and returns the saved root records as
 * the response "fieldSet", with any per-record errors under "error". Each root record is saved in
 * its own transaction inside one Jape session, and nested objects and lists are saved depth first
 * by proccessInputAndSave. A child that holds the reference to its parent cannot be saved until
 * the parent exists, so it is queued in saveMapAfter and saved after the root, with the root's key
 * copied into it.
 */
package br.com.meldaria.modelcore.gateway.service;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.gateway.dto.RelacionamentoDTO;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericSaveHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.gateway.repository.GatewayRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayGenericSaveHierarquico extends GatewayRequest {

	/**
	 * Failures of single records, recreated on each execute call; a failing record does not stop
	 * the others.
	 */
	private List<Object> listError;
	/**
	 * Maps each entity name to the field maps queued for it; it is shared by the whole recursion
	 * of one root record and emptied after that record succeeds.
	 */
	private Map<String, Object> saveMapAfter = new HashMap<>();
	/**
	 * Saved root records grouped by entity name, later turned into the response data.
	 */
	private Map<String, List<DynamicVO>> entityResponse = new HashMap<>();

	public void execute() throws Exception {
		List<Object> listResponse = null;
		listError = new ArrayList<>();
		listResponse = prepareDataAndSave();
		getResponseMap().put("fieldSet", listResponse);
		if (listError != null && !listError.isEmpty()) {
			getResponseMap().put("error", listError);
		}
		setPaginate(null);
		createResponse();
	}

	private List<Object> prepareDataAndSave() throws Exception {
		List<Object> listResponse = new ArrayList<>();

		List<Map<String, Object>> values = getValues();
		int index = 0;
		// The index counts records across all input maps, not maps. For example, if the first map
		// holds a list of 3 records, the second map is resolved with getRootEntityFromValues(3).
		for (Map<String, Object> mapValue : values) {
			List<Map<String, Object>> listValue = getValuesAsList(mapValue, index);
			index = processValues(listValue, index);
		}
		listResponse = GatewayGenericSaveHelper.createResponseData(entityResponse, getFieldSet(), getPagination() );

		return listResponse;
	}

	/**
	 * Uses one session for the whole list and one transaction per record, so a failing record
	 * rolls back only its own saves. Returns the index advanced by the number of records
	 * processed.
	 */
	private int processValues(List<Map<String, Object>> listValue, int index) {
		final String entity = getRootEntityFromValues(index);
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			for (final Map<String, Object> map : listValue) {
				try {
					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							String pkField = GatewayHelper.getPkByEntity(entity);
							// The root is saved as non-inverted, so it is persisted and a VO is
							// returned whose key can be read.
							DynamicVO dynamicVO = proccessInputAndSave(entity, map, pkField, false);
							Object pkValue = dynamicVO.getProperty(pkField);
							// Queued children can only be saved now that the root key exists;
							// clearing the queue afterwards keeps them from being saved again with
							// the next record.
							proccessRelationshipInverted(pkField, pkValue);
							clearSaveMapAfter();
							entityResponse.putAll(GatewayGenericSaveHelper.setDynamicVO(entityResponse, entity, dynamicVO));
						}
					});
				} catch (Exception error) {
					listError.add(GatewayHelper.proccessError(map, (Map) getFieldSetAsMap().get(entity), error));
				}
				index++;
			}
		}finally {
			JapeSession.close(hnd);
		}
		return index;
	}

	/**
	 * Accepts either one object or a list under the root entity key; {entity: {...}} becomes a
	 * one-element list.
	 */
	private List<Map<String, Object>> getValuesAsList(Map<String, Object> mapValue, int index) {
		String entity = getRootEntityFromValues(index);
		Object value = mapValue.get(entity);
		final List<Map<String, Object>> values;
		if (value instanceof Map) {
			values = new ArrayList<>();
			values.add((Map<String, Object>) value);
		} else {
			values = (List<Map<String, Object>>) value;
		}
		return values;
	}

	private void clearSaveMapAfter() {
		if (saveMapAfter != null && !saveMapAfter.isEmpty()) {
			saveMapAfter.clear();
		}
	}

	/**
	 * Writes the parent's key, under the parent's key field name, into each queued map, then
	 * inserts that map only when buscarDados finds no existing row. The saved VOs are not kept.
	 */
	private void proccessRelationshipInverted(String pkField, Object pkValue) throws Exception {
		for (Map.Entry<String, Object> entry : saveMapAfter.entrySet()) {
			String entity = entry.getKey();

			List<Map<String, Object>> values = (List<Map<String, Object>>) entry.getValue();
			for (Map<String, Object> map : values) {
				map.put(pkField, pkValue);
				DynamicVO vo = GatewayHelper.buscarDados(map, entity);
				if (vo == null) {
					vo = GatewayRepository.save(entity, map);
				}

			}
		}

	}

	
	/**
	 * Builds the field map to save by merging what dataProccess returns for each input entry. When
	 * inverted is true, the map is queued and null is returned; otherwise an existing row is
	 * returned or a new one is inserted.
	 */
	public DynamicVO proccessInputAndSave(String entity, Map<String, Object> map, String pkField, Boolean invertedRelationship) throws Exception {
		Map<String, RelacionamentoDTO> relacionShip = GatewayRepository.getRelationship(entity, pkField);
		Map<String, Object> saveMap = new HashMap<>();

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			RelacionamentoDTO relacionamento = relacionShip.get(entry.getKey());

			saveMap.putAll(dataProccess(entry, relacionamento, pkField, entity,invertedRelationship));
		}

		if (invertedRelationship) {
			processInvertedRelationship(entity, saveMap);
			return null;
		}

		return persistData(entity, saveMap);

	}

	/**
	 * Returns the existing row when buscarDados finds one, so sending the same data again does not
	 * insert a second row.
	 */
	private DynamicVO persistData(String entity, Map<String, Object> map) throws Exception {
		DynamicVO dynamicVO = GatewayHelper.buscarDados(map, entity);
		if (dynamicVO == null) {
			dynamicVO = GatewayRepository.save(entity, map);
		}
		return dynamicVO;
	}

	/**
	 * A list entry contributes no fields, because its elements are saved or queued on their own.
	 */
	private Map<String, Object> dataProccess(Map.Entry<String, Object> entry, RelacionamentoDTO relacionamento, String pkField, String entity, Boolean invertedRelationship) throws Exception {
		String key = entry.getKey();
		Object value = entry.getValue();
		Map<String, Object> map = new HashMap<>();
		if (GatewayHelper.isEntity(value)) {
			map.putAll(processSubEntity(entry, relacionamento, entity));
		} else if (GatewayHelper.isList(value)) {
			processSubEntityAsList(entry, relacionamento, pkField, entity);
		} else {
			map.put(key, value);
		}
		return map;

	}

	private void processSubEntityAsList(Map.Entry<String, Object> entry, RelacionamentoDTO relacionamento, String pkField, String entity) throws Exception {

		String key = entry.getKey();

		List<Map<String, Object>> values = (List<Map<String, Object>>) entry.getValue();

		for (Map<String, Object> valuesSubEntityList : values) {
			// Each element uses the parent's key field name as its own key field.
			proccessInputAndSave(key, valuesSubEntityList, pkField, isInvertedRelationship(relacionamento, entity));
		}

	}

	/**
	 * Saves the child first, keyed on the relationship's target field. When the child is saved
	 * directly, the parent gets origin field = child's target value; with origin A, target B and a
	 * child saved with B=10, this returns {A=10}. When the child is queued, the map is empty.
	 */
	private Map<String, Object> processSubEntity(Map.Entry<String, Object> entry, RelacionamentoDTO relacionamento, String entity) throws Exception {
		String key = entry.getKey();
		Object value = entry.getValue();
		Map<String, Object> map = new HashMap<>();

		DynamicVO dynamicVO = proccessInputAndSave(key, (Map<String, Object>) entry.getValue(), relacionamento.getTargetField(), isInvertedRelationship(relacionamento, entity));
		if (dynamicVO != null) {
			key = relacionamento.getOrigenField();
			value = dynamicVO.getProperty(relacionamento.getTargetField());
			map.put(key, value);

		}

		return map;

	}

	/**
	 * True when the relationship's origin entity is not the entity being saved, meaning the child
	 * side holds the reference.
	 */
	private Boolean isInvertedRelationship(RelacionamentoDTO relacionamento, String entity) {
		return !relacionamento.getOrigenEntity().equals(entity);
	}

	/**
	 * Appends to the entity's queued list, creating the list on first use.
	 */
	private void processInvertedRelationship(String entity, Map<String, Object> map) {
		List<Object> list = null;
		if (saveMapAfter.get(entity) != null) {
			Object value = saveMapAfter.get(entity);
			list = List.class.cast(value);
		} else {
			list = new ArrayList<>();
		}
		list.add(map);
		saveMapAfter.put(entity, list);

	}
}
