/*
 * Builds a DataProvider from its JSON description, taking name, SQL, links and data source, plus
 * one Param per entry of the params array. Each param's default is converted by type: TEXTO values
 * become a parenthesised list of quoted SQL literals, DH and DATE values are parsed into
 * Timestamps, ENTIDADE values may be null, and any other type keeps its raw string. The name of
 * every param, its description and its type are required.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.DataProvider;
import br.com.meldaria.modelcore.analytics.dto.Param;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DataProviderBuilder {

	/**
	 * The pattern is day, month and four-digit year with no separators, then a space and a 24-hour
	 * time, and it serves DH params; dateFormat below drops the time and serves DATE params.
	 */
	private static final SimpleDateFormat dhFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Doubles each single quote and wraps the value in single quotes, so it's becomes 'it''s'.
	 */
	private static String quoteText(String value) {
		return "'" + value.replace("'", "''") + "'";
	}
	
	public static DataProvider build(JsonObject metaData, JsonArray linkedProviders) throws ParseException {
		
		DataProvider dp = new DataProvider();
		
		dp.setName(metaData.get("name").getAsString());
		dp.setSql(metaData.has("sql") ? metaData.get("sql").getAsString() : null);
		dp.setLinkedProviders(metaData.has("links") ? metaData.get("links").getAsJsonArray() : null);
		dp.setDsName(metaData.has("dataSource") ? metaData.get("dataSource").getAsString() : null);
		
		JsonArray jsonParams = (metaData.has("params") ? metaData.get("params").getAsJsonArray() : new JsonArray());
		
		for (int i = 0; i < jsonParams.size(); i++) {
			JsonObject paramObj = jsonParams.get(i).getAsJsonObject();
			Param param = new Param();
			param.setName(paramObj.get("name").getAsString());
			param.setDescription(paramObj.get("description").getAsString());
			param.setType(paramObj.get("type").getAsString());
			if ("TEXTO".equalsIgnoreCase(paramObj.get("type").getAsString())) {
				param.setSelecaoUnicaTexto(paramObj.has("selecaoUnicaTexto") ? paramObj.get("selecaoUnicaTexto").getAsBoolean() : false);
				StringBuffer valueTexto = new StringBuffer();
				valueTexto.append("(");
				// With single selection, the required valueDefault becomes a one-element list such
				// as ('x').
				if (paramObj.has("selecaoUnicaTexto") && paramObj.get("selecaoUnicaTexto").getAsBoolean()) {
					valueTexto.append(quoteText(paramObj.get("valueDefault").getAsString())).append(")");
				} else {
					// An array default quotes each element and writes JSON nulls as NULL, so ["a",
					// null, "b"] gives ('a',NULL,'b') and an empty array gives ().
					if (paramObj.get("valueDefault").isJsonArray()) {
						JsonArray interationValues = paramObj.get("valueDefault").getAsJsonArray();
						for (int j = 0; j < interationValues.size(); j++) {
							String valueSelected = null;
							if (JsonNull.INSTANCE.equals(interationValues.get(j))) {
								valueTexto.append("NULL");
							} else {
								valueSelected = interationValues.get(j).getAsString();
								valueTexto.append(quoteText(valueSelected));
							}
							if (j != interationValues.size() - 1) {
								valueTexto.append(",");
							}
						}
					} else if ("".equals(paramObj.get("valueDefault").getAsString())) {
						JsonArray interationValues = paramObj.get("options").getAsJsonArray();
						for (int j = 0; j < interationValues.size(); j++) {
							JsonObject optionTexto = interationValues.get(j).getAsJsonObject();
							if (!JsonNull.INSTANCE.equals(optionTexto.get("value")) && !"".equals(optionTexto.get("value").getAsString())) {
								// separator only between values actually written, skipping empty options
								if (valueTexto.length() > 1) {
									valueTexto.append(",");
								}
								valueTexto.append(quoteText(optionTexto.get("value").getAsString()));
							}
						}
					} else {
						valueTexto.append(quoteText(paramObj.get("valueDefault").getAsString()));
					}
					valueTexto.append(")");
				}
				param.setValue(valueTexto.toString());
			} else if ("DH".equalsIgnoreCase(paramObj.get("type").getAsString()) || "DATE".equalsIgnoreCase(paramObj.get("type").getAsString())) {
				String pValueIni = null;
				String pValueFin = null;
				// Both bounds are optional, and an absent, JSON null or empty value leaves the
				// bound null. A malformed date throws ParseException out of build.
				if (paramObj.has("valueDefaultIni") && !JsonNull.INSTANCE.equals(paramObj.get("valueDefaultIni"))) {
					pValueIni = paramObj.get("valueDefaultIni").getAsString();
				}
				if (paramObj.has("valueDefaultFin") && !JsonNull.INSTANCE.equals(paramObj.get("valueDefaultFin"))) {
					pValueFin = paramObj.get("valueDefaultFin").getAsString();
				}
				param.setTypeDataHora(paramObj.get("typeDataHora").getAsString());
				if ("DH".equalsIgnoreCase(paramObj.get("type").getAsString())) {
					param.setValueIni(pValueIni != null && !"".equals(pValueIni)? new java.sql.Timestamp(dhFormat.parse(pValueIni).getTime()) : null);
					// typeDataHora is required here, and only PERIODO also sets the end bound; any
					// other value leaves valueFin unset.
					if ("PERIODO".equalsIgnoreCase(paramObj.get("typeDataHora").getAsString())) {
						param.setValueFin(pValueFin != null && !"".equals(pValueFin) ? new java.sql.Timestamp(dhFormat.parse(pValueFin).getTime()) : null);
					}					
				} else {
					param.setValueIni(pValueIni != null && !"".equals(pValueIni)? new java.sql.Timestamp(dateFormat.parse(pValueIni).getTime()) : null);	
					if ("PERIODO".equalsIgnoreCase(paramObj.get("typeDataHora").getAsString())) {
						param.setValueFin(pValueFin != null && !"".equals(pValueFin) ? new java.sql.Timestamp(dateFormat.parse(pValueFin).getTime()) : null);
					}					
				}
			} else if ("ENTIDADE".equalsIgnoreCase(paramObj.get("type").getAsString())) {
				String pEntidade = null;
				// ENTIDADE accepts a missing or null default and stores null. The final else
				// instead requires valueDefault to be present.
				if (paramObj.has("valueDefault") && !JsonNull.INSTANCE.equals(paramObj.get("valueDefault"))) {
					pEntidade = paramObj.get("valueDefault").getAsString();				
				}
				param.setValue(pEntidade);				
			} else {
				param.setValue(paramObj.get("valueDefault").getAsString());				
			}
			dp.getParams().add(param);
		} // of: for do json.params do dataProvider
		
		return dp;
	
	}
	
}
