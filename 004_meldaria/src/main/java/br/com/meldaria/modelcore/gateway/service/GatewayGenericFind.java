/*
 * Runs the generic search for gateway requests. execute searches once per entry of the request's
 * field set when it has input fields; otherwise it returns every field of the root entity. It then
 * computes paging from the main criteria and the result size, stores the list under "fieldSet" and
 * builds the response. Subclasses decide, per entry key, the extra criteria and the entity name
 * actually queried.
 */
package br.com.meldaria.modelcore.gateway.service;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericFindHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayRequestHelper;
import br.com.meldaria.modelcore.gateway.repository.GatewayRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GatewayGenericFind extends GatewayRequest {

    public void execute() throws Exception {

        String rootAlias = getRootEntity();

        List<Object> listResponse = null;

        if (GatewayRequestHelper.hasInputFields(getFieldSet())) {
            listResponse = proccessInputFields(rootAlias);
        } else {
            listResponse = proccessAllEntityFields(rootAlias);
        }

        setPaginate(GatewayHelper.configureResponsePage(getRootEntity(), getMainCriteriaExpression(), getPaginate(), listResponse.size()));

        getResponseMap().put("fieldSet", listResponse);

        createResponse();

    }

    /**
     * Entries named by isIgnoreLevel are skipped, and every other entry runs its own search. Each
     * search replaces listResponse, so the returned list comes from the last processed entry. An
     * entry whose value is an entity uses its key as alias; the others use the root alias.
     */
    private List<Object> proccessInputFields(String rootAlias) throws Exception {

        List<Object> listResponse = new ArrayList<>();
        for (Map<String, Object> map : getFieldSet()) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                Object value = entry.getValue();

                String alias = rootAlias;
                if (GatewayHelper.isEntity(value)) {
                    alias = entry.getKey();
                }

                if (isIgnoreLevel(entry.getKey())) {
                    continue;
                }

                Collection<DynamicVO> dynamicVOs = searchRegistersByCriteria(entry, getRootEntity());
                listResponse = proccessRegistersByDynamicVO(dynamicVOs, entry, alias);
            }
        }

        return listResponse;
    }

    /**
     * With no entry, the search uses the root entity and the root name as criteria key, and every
     * record is converted whole.
     */
    private List<Object> proccessAllEntityFields(String entity) throws Exception {

        Collection<DynamicVO> dynamicVOs = searchRegistersByCriteria(null, getRootEntity());
        List<Object> listValues = new ArrayList<>();

        for (DynamicVO dynamicVO : dynamicVOs) {

            Map<String, Object> outputMap = GatewayGenericFindHelper.createResponseFromDynamicVO(dynamicVO, entity);

            listValues.add(outputMap);
        }

        return listValues;
    }

    @SuppressWarnings("unchecked")
    private List<Object> proccessRegistersByDynamicVO(Collection<DynamicVO> dynamicVOs, Map.Entry<String, Object> entry, String alias) throws Exception {

        String key = entry.getKey();
        Object value = entry.getValue();
        List<Object> listValues = new ArrayList<>();

        // Criar controlar para paginar e as coleções filhas
        GatewayGenericFindHelper.initData(key, getPagination(), getSizePageChildren());

        for (DynamicVO dynamicVO : dynamicVOs) {

            // A nested entity map is copied into a fresh HashMap for each record; otherwise the
            // whole field-set map is used.
            Map<String, Object> inputMap = getFieldSetAsMap();
            if (GatewayHelper.isEntity(value)) {
                inputMap = new HashMap<String, Object>((Map<String, Object>) value);
            }

            Map<String, Object> outputMap = GatewayGenericFindHelper.readMapValues(inputMap, alias, dynamicVO, alias);

            listValues.add(outputMap);
        }

        return listValues;
    }

    /**
     * The queried entity is the root by default, or the entry's key when its value is an entity.
     * changeEntityName may then rename it, but getCriteriaAditional still receives the original
     * key. This is how FindOrders pairs the renamed entity with the NotaCancelada filter.
     */
    public Collection<DynamicVO> searchRegistersByCriteria(Map.Entry<String, Object> entry, String entity) throws Exception {

        FinderWrapper.Pagination pagination = getPagination();
        String key = entity;
        Object value = null;
        if (entry != null) {
            key = entry.getKey();
            value = entry.getValue();
            if (GatewayHelper.isEntity(value)) {
                entity = key;
            }
        }

        entity = changeEntityName(entity);

        String criteriaExpression = getCriteriaAditional(key, getMainCriteriaExpression());

        Collection<DynamicVO> dynamicVOs = GatewayRepository.findByCriteria(entity, criteriaExpression, pagination);

        return dynamicVOs;

    }

    public Boolean isIgnoreLevel(String entity) {
        return ("criteria".equalsIgnoreCase(entity) || "paginate".equalsIgnoreCase(entity));
    }

    public abstract String getCriteriaAditional(String key, String criteriaExpression);

    public abstract String changeEntityName(String entity);

    /**
     * Default page size for child collections, handed to initData; subclasses may override it.
     */
    public Integer getSizePageChildren() {
        return 50;
    }

}
