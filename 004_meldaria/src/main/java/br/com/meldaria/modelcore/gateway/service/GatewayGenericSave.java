/*
 * Saves each record of the request's values in its own Jape session and transaction. A failure in
 * one record is caught, turned into an error entry and does not stop the rest. Saved records are
 * grouped by entity and turned into the "fieldSet" response. Collected errors go under "error",
 * and paging is cleared.
 */
package br.com.meldaria.modelcore.gateway.service;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericSaveHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.gateway.repository.GatewayRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayGenericSave extends GatewayRequest {

    /**
     * Created only on the first failure, so execute adds the "error" key only when at least one
     * save failed.
     */
    private List<Object> listError;

    public void execute() throws Exception {

        List<Object> listResponse = null;

        listResponse = prepareDataAndSave();

        getResponseMap().put("fieldSet", listResponse);

        if (listError != null && !listError.isEmpty()) {
            getResponseMap().put("error", listError);
        }

        setPaginate(null);
        createResponse();
    }

    @SuppressWarnings("unchecked")
    private List<Object> prepareDataAndSave() throws Exception {

        List<Object> listResponse = new ArrayList<>();
        List<Map<String, Object>> values = getValues();
        Map<String, List<DynamicVO>> entityDynamicVo = new HashMap<>();

        int index = 0;
        for (Map<String, Object> map : values) {

            // index advances for every record, failed or not, so the entity looked up stays
            // aligned with the position of map in values.
            String entity = getRootEntityFromValues(index);
            JapeSession.SessionHandle hnd = null;
            hnd = JapeSession.open();
            try {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        // The record's fields sit under its entity name in the map. Saving and
                        // grouping both run inside the transaction block, so a save that throws
                        // adds nothing to entityDynamicVo.
                        DynamicVO dynamicVO = GatewayRepository.save(entity, (Map<String, Object>) map.get(entity));
                        entityDynamicVo.putAll(GatewayGenericSaveHelper.setDynamicVO(entityDynamicVo, entity, dynamicVO));
                    }
                });
            } catch (Exception error) {
                if (listError == null) {
                    listError = new ArrayList<>();
                }
                listError.add(GatewayHelper.proccessError((Map<String, Object>) map.get(entity), getFieldSetAsMap(), error));
            } finally {
                JapeSession.close(hnd);
            }

            index++;
        }

        listResponse = GatewayGenericSaveHelper.createResponseData(entityDynamicVo, getFieldSet(), getPagination());

        return listResponse;
    }

}
