/*
 * Holds one gateway request parsed from a JSON body and the response built for it. init parses the
 * body into input and takes fieldSet, values, paginate and criteria from it, resets the response
 * holders, and then derives the criteria expression and pagination. That order matters because
 * both derivations read fields that only createObjects fills. Callers then fill responseMap and
 * call createResponse, which turns it, together with the paginate object, into the JSON response.
 */
package br.com.meldaria.modelcore.gateway.entity;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericFindHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayRequestHelper;
import br.com.meldaria.modelcore.gateway.helper.JsonHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class GatewayRequest {

    /**
     * getRootEntity and getFieldSetAsMap read only the first element.
     */
    private List<Map<String, Object>> fieldSet;
    private List<Map<String, Object>> values;
    private Map<String, Object> input;
    private List<Object> listEntity;
    private Map<String, Object> criteria;
    private Paginate paginate;
    /**
     * Neither init nor createObjects sets offsetPage or sizePage; only the setters do.
     */
    private Integer offsetPage;
    private Integer sizePage;
    private Map<String, Object> responseMap;
    private String mainCriteriaExpression;
    private FinderWrapper.Pagination pagination;
    private JsonObject jsonResponse;
    
    public void init(JsonObject json) throws Exception {
    	this.createObjects(json);
        // Fresh holders on each init, so a reused instance does not carry over an earlier
        // response.
        jsonResponse = new JsonObject();
        responseMap = new HashMap<>();
        mainCriteriaExpression = GatewayGenericFindHelper.getCriteriaExpression(getCriteria());
        pagination = GatewayGenericFindHelper.createPagination(getPaginate());
    }
    
    /**
     * Only reparses the body; unlike init it leaves the response, criteria expression and
     * pagination as they were.
     */
    public void createObjects(ServiceContext sctx) throws Exception {
    	JsonObject json = sctx.getJsonRequestBody();
    	this.createObjects(json);
    }
    
    public void createObjects(JsonObject json) throws Exception {
        this.input = JsonHelper.gsonJsonToMap(json);
        this.fieldSet = (List<Map<String, Object>>) GatewayRequestHelper.getObjectFromMap("fieldSet", this.input);
        this.values = (List<Map<String, Object>>) GatewayRequestHelper.getObjectFromMap("values", this.input);
        this.paginate = GatewayRequestHelper.createPaginacao(this.input);
        this.criteria = (Map<String, Object>) GatewayRequestHelper.getObjectFromMap("criteria", input);
    }

    public void createResponse() {
    	// Paginate is added under the key paginate only when the request had one, alongside
    	// whatever the caller already put in the map.
    	if (this.getPaginate() != null) {
        	this.getResponseMap().put("paginate", this.getPaginate());
        }
    	
    	Gson gson = JsonHelper.createJsonResponseFromMapGeneric();
    	// Replaces any earlier response; it needs responseMap to be non-null, which init ensures.
    	this.setResponse(gson.toJsonTree(this.getResponseMap()).getAsJsonObject());
    }
    
    public String getRootEntity() {
    	Map<String, Object> map = this.getFieldSet().get(0);
    	// Takes the key the map's iterator yields first; an empty fieldSet list or an empty map
    	// throws instead of returning null.
    	Entry<String, Object> entry = map.entrySet().iterator().next();
    	return entry.getKey();
    }
    
    public String getRootEntityFromValues(int index) {
    	// index must be within values, and the chosen map must have at least one entry.
    	Map<String, Object> map = this.getValues().get(index);
    	Entry<String, Object> entry = map.entrySet().iterator().next();
    	return entry.getKey();
    }

    public List<Map<String, Object>> getFieldSet() {
        return this.fieldSet;
    }
    
    public Map<String, Object> getFieldSetAsMap() {
        return this.getFieldSet().get(0);
    }

    public void setFieldSet(List<Map<String, Object>> requestBody) {
        this.fieldSet = requestBody;
    }

    public int getOffsetPage() {
        // Unboxes the Integer, so it throws NullPointerException when no setter has run.
        return this.offsetPage;
    }

    public void setOffsetPage(int offsetPage) {
        this.offsetPage = offsetPage;
    }

    public int getSizePage() {
        return this.sizePage;
    }

    public void setSizePage(int sizePage) {
        this.sizePage = sizePage;
    }

    public List<Object> getListEntity() {
        return this.listEntity;
    }

    public void setListEntity(List<Object> listEntity) {
        this.listEntity = listEntity;
    }

    public Map<String, Object> getCriteria() {
        return this.criteria;
    }

    public void setCriteria(Map<String, Object> criteria) {
        this.criteria = criteria;
    }

    public Paginate getPaginate() {
        return this.paginate;
    }

    public void setPaginate(Paginate paginate) {
        this.paginate = paginate;
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<Map<String, Object>> values) {
        this.values = values;
    }

    public Map<String, Object> getInput() {
        return input;
    }

    public void setInput(Map<String, Object> input) {
        this.input = input;
    }

    public Map<String, Object> getResponseMap() {
        return responseMap;
    }

    public void setResponseMap(Map<String, Object> responseMap) {
        this.responseMap = responseMap;
    }

    public String getMainCriteriaExpression() {
        return mainCriteriaExpression;
    }

    public void setMainCriteriaExpression(String mainCriteriaExpression) {
        this.mainCriteriaExpression = mainCriteriaExpression;
    }

    public FinderWrapper.Pagination getPagination() {
        return pagination;
    }

    public void setPagination(FinderWrapper.Pagination pagination) {
        this.pagination = pagination;
    }

    public JsonObject getResponse() {
        return jsonResponse;
    }

    public void setResponse(JsonObject response) {
        this.jsonResponse = response;
    }

}
