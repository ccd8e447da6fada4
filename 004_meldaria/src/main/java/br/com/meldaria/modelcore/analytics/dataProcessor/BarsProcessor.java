/*
 * Produces chart JSON for column, bar, line and area components by running the base class's
 * standard statement and passing the resulting rows straight to its generic formatter.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.dto.Component;

import com.google.gson.JsonObject;

import java.sql.ResultSet;

public class BarsProcessor extends DataProcessorBase implements DataProcessor {

	public BarsProcessor(JdbcWrapper jdbc, Component component) {
		super(jdbc, component);
	}

	@Override
	public JsonObject process() throws Exception {
		ResultSet rset = buildStatement();
		return buildComponentData(rset);
	}

}
