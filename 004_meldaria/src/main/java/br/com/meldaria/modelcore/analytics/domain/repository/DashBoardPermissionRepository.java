/*
 * Contract for saving, deleting and listing dashboard permissions, where each call answers with a
 * Gson JsonObject and may throw a checked Exception.
 */
package br.com.meldaria.modelcore.analytics.domain.repository;

import br.com.meldaria.modelcore.analytics.domain.model.DashBoardPermission;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public interface DashBoardPermissionRepository {


    public JsonObject save(DashBoardPermission dash) throws Exception;

    public JsonObject delete(DashBoardPermission dash) throws Exception;

    public JsonObject findAll(BigDecimal id) throws Exception;

}
