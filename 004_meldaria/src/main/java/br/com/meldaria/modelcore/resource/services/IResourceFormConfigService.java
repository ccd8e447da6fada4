/*
 * Contract for fetching a user's or the default form configuration and converting legacy config
 * JSON to form config; get() returns a new ResourceFormConfigService on each call.
 */
package br.com.meldaria.modelcore.resource.services;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public interface IResourceFormConfigService {

    JsonObject fetchConfigByUser(BigDecimal codUsu, String resourceId) throws Exception;
    /**
     * Declares no checked exception; the shown implementation returns null on any failure instead.
     */
    JsonObject fetchLegacyConfigByUser(BigDecimal codUsu, String resourceId);
    String fetchDefaultConfig(String resourceId) throws Exception;
    JsonObject convertToFormConfig(JsonObject config) throws Exception;
    String convertToFormConfigAsString(JsonObject config) throws Exception;

    static IResourceFormConfigService get() {
        return new ResourceFormConfigService();
    }

}
