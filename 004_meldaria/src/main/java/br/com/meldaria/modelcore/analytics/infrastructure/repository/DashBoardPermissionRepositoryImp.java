/*
 * Stores, lists and removes the users and groups allowed to see a dashboard, kept as TSIDSBAPER
 * rows keyed by dashboard number, type and code. Each method builds a NativeSql on the shared
 * JdbcWrapper, binds named parameters and returns a JsonObject. save and delete report failure as
 * an "error" property, and findAll wraps its rows in a "dashboardPermissions" array. Type "U"
 * selects the user table for names; any other type is treated as a group.
 */
package br.com.meldaria.modelcore.analytics.infrastructure.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.analytics.domain.model.DashBoardPermission;
import br.com.meldaria.modelcore.analytics.domain.repository.DashBoardPermissionRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class DashBoardPermissionRepositoryImp implements DashBoardPermissionRepository {
	
	JdbcWrapper jdbc;
	
	public DashBoardPermissionRepositoryImp(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public JsonObject save(DashBoardPermission dsbPer) throws Exception {
		JsonObject result = new JsonObject();
		Timestamp dhInc = new Timestamp(System.currentTimeMillis());

		NativeSql sqlGetName = new NativeSql(jdbc);
		// The name is looked up before the insert so the response can include it. When no user or
		// group row exists, the name stays an empty string and the insert still runs.
		if("U".equals(dsbPer.getTipo())) {
			sqlGetName.appendSql(" SELECT NOMEUSU AS NOME FROM TSIUSU WHERE CODUSU = :CODIGO ");
		} else {
			sqlGetName.appendSql(" SELECT NOMEGRUPO AS NOME FROM TSIGRU WHERE CODGRUPO = :CODIGO ");
		}
		sqlGetName.setNamedParameter("CODIGO", dsbPer.getCodigo());
		ResultSet rsetName = sqlGetName.executeQuery();
		String name = "";
		
		if (rsetName.next()) {
			name = rsetName.getString("NOME");
		}
		
		NativeSql insert = new NativeSql(jdbc);
		insert.appendSql("INSERT INTO TSIDSBAPER (NUDSB, TIPO, CODIGO, DHINC) VALUES (:NUDSB, :TIPO, :CODIGO, :DHINC)");	
		insert.setNamedParameter("NUDSB", dsbPer.getId());
		insert.setNamedParameter("TIPO", dsbPer.getTipo());
		insert.setNamedParameter("CODIGO", dsbPer.getCodigo());
		insert.setNamedParameter("DHINC", dhInc);
		
		// A false result from executeUpdate yields only the error property; otherwise the response
		// echoes the type, the code and the name that was found.
		boolean rowsAffected = insert.executeUpdate();
		if (!rowsAffected) {			
			result.addProperty("error", "Erro ao salvar o registro");
		} else {
			result.addProperty("tipo", dsbPer.getTipo());
			result.addProperty("codigo", dsbPer.getCodigo());
			result.addProperty("name", name);
		}
		
		return result;
	}

	@Override
	public JsonObject findAll(BigDecimal id) throws Exception {
		JsonObject dashsObject = new JsonObject();
		JsonArray dashsPer = new JsonArray();

		NativeSql sql = new NativeSql(jdbc);
		// Type and name are resolved in SQL: 'U' rows get a user label and the user's name, and
		// all other rows are labelled Grupo and get the group's name from a correlated subquery.
		sql.appendSql("SELECT CASE TIPO WHEN 'U' THEN 'Usu\u00c3\u00a1rio' ELSE 'Grupo' END AS TIPO, CODIGO, CASE TIPO WHEN 'U' THEN (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = CODIGO) ELSE (SELECT NOMEGRUPO FROM TSIGRU WHERE CODGRUPO = CODIGO) END AS NOME FROM TSIDSBAPER WHERE NUDSB = :NUDSB");
		sql.setNamedParameter("NUDSB", id);
		ResultSet rset = sql.executeQuery();
		
		while (rset.next()) {
			JsonObject dashPer = new JsonObject();
			// CODIGO is read as an int, so it is sent as a JSON number.
			dashPer.addProperty("codigo", rset.getInt("CODIGO"));
			dashPer.addProperty("type", rset.getString("TIPO"));
			dashPer.addProperty("name", rset.getString("NOME"));
			
			dashsPer.add(dashPer);
		}
		
		dashsObject.add("dashboardPermissions", dashsPer);
		
		return dashsObject;
	}
 

	@Override
	public JsonObject delete(DashBoardPermission dsbPer) throws Exception {
		JsonObject result = new JsonObject();
		
		NativeSql remove = new NativeSql(jdbc);
		// All three columns must match, so removing one user's permission leaves a group
		// permission with the same code untouched.
		remove.appendSql("DELETE FROM TSIDSBAPER WHERE NUDSB = :NUDSB AND TIPO = :TIPO AND CODIGO = :CODIGO");
		remove.setNamedParameter("NUDSB", dsbPer.getId());
		remove.setNamedParameter("TIPO", dsbPer.getTipo());
		remove.setNamedParameter("CODIGO", dsbPer.getCodigo());
			
		boolean rowsAffected = remove.executeUpdate();
		if (!rowsAffected) {			
			result.addProperty("error", "Erro ao remover o registro");	
		}
		
		return result;
	}
}
