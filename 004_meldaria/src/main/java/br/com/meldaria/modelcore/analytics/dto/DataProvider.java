/*
 * Names a SQL source and turns it into a FROM fragment, either as a bare table name or as a
 * subquery with optional LEFT JOINs to linked queries. It also carries a dsName and a list of
 * Param values.
 */
package br.com.meldaria.modelcore.analytics.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class DataProvider {
	String name;
	String sql;
	JsonArray linkedProviders;
	String dsName;
	List<Param> params = new ArrayList<Param>();
		
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public JsonArray getLinkedProviders() {
		return linkedProviders;
	}
	public void setLinkedProviders(JsonArray linkedProviders) {
		this.linkedProviders = linkedProviders;
	}
	/**
	 * With sql null, returns the name alone. Otherwise each linked entry adds a join on only the
	 * first pair in its "fields" array. For name "v", sql "Q", and a link with sql "S2", linkTo
	 * "w" and field pair a/b, the result is "( Q ) v LEFT JOIN ( S2 ) w ON ( v.a = w.b ) ".
	 */
	public String getProviderToSql() {
		if (this.sql != null) {
			StringBuffer providerSql = new StringBuffer("( "+this.sql+" ) "+name);
			if(linkedProviders != null && linkedProviders.size() > 0) {			
				for(int i=0; i <= linkedProviders.size()-1; i++) {
					JsonObject link = linkedProviders.get(i).getAsJsonObject();
					JsonArray fields =link.get("fields").getAsJsonArray();
					String sql =link.get("sql").getAsString();
					String linkTo =link.get("linkTo").getAsString();
					providerSql.append(" LEFT JOIN ( ");
					providerSql.append(sql);
					providerSql.append(" ) ");
					providerSql.append(linkTo);
					providerSql.append(" ON ( ");
					JsonObject fieldNames = fields.get(0).getAsJsonObject();
					String left = fieldNames.get("left").getAsString();
					String right = fieldNames.get("right").getAsString();
					providerSql.append(name).append(".").append(left).append(" = ").append(linkTo).append(".").append(right);
					providerSql.append(" ) ");
				}
			}
			return providerSql.toString();
		}else {
			return name;
		}
	}
	public String getDsName() {
		return dsName;
	}
	public void setDsName(String dsName) {
		this.dsName = dsName;
	}
	public List<Param> getParams() {
		return params;
	}
	public void setParams(List<Param> params) {
		this.params = params;
	}
	
}
