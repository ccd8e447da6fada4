/*
 * Contract for the CRUD operations on dashboards, plus lookup by BigDecimal id. Every result comes
 * back as a Gson JsonObject, and any failure surfaces as a checked Exception.
 */
package br.com.meldaria.modelcore.analytics.domain.repository;

import br.com.meldaria.modelcore.analytics.domain.model.DashBoard;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public interface DashBoardRepository {

	public JsonObject save(DashBoard dash) throws Exception;

	public JsonObject delete(DashBoard dash) throws Exception;

	public JsonObject findAll() throws Exception;

	public JsonObject update(DashBoard dash) throws Exception;

	public JsonObject findById(BigDecimal id) throws Exception;

	/**
	 * Takes no argument, unlike every other method here.
	 */
	JsonObject paramsInternal() throws Exception;
}
