/*
 * Contract for storing, changing, listing and fetching FonteDadosModelo records, with each call
 * answering with a Gson JsonObject.
 */
package br.com.meldaria.modelcore.analytics.domain.repository;

import br.com.meldaria.modelcore.analytics.domain.model.FonteDadosModelo;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public interface FonteDadosModeloRepository {

    public JsonObject save(FonteDadosModelo fonteDadosModelo) throws Exception;

    /**
     * Deletes by key alone, not by the whole record, unlike DashBoardRepository.delete.
     */
    public JsonObject delete(BigDecimal id) throws Exception;

    public JsonObject findAll() throws Exception;

    public JsonObject update(FonteDadosModelo fonteDadosModelo) throws Exception;

    public JsonObject findById(BigDecimal id) throws Exception;

    JsonObject paramsInternal() throws Exception;
}
