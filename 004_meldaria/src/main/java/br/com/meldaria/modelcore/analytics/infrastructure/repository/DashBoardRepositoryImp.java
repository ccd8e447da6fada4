/*
 * Stores dashboards in TSIDSBA and returns them as JSON, scoped to the user taken from the current
 * ServiceContext authentication. save picks the next number and stamps the creation and change
 * times; findAll lists only the dashboards the user may see; findById returns one dashboard's
 * configuration. update rewrites the fields supplied, and delete removes the dashboard together
 * with its TSIDSBAPER permission rows. paramsInternal reports the logged-in user's context values
 * and which database type the JdbcWrapper targets. When an insert, update or delete fails, the
 * result carries an "error" property instead of an exception.
 */
package br.com.meldaria.modelcore.analytics.infrastructure.repository;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.analytics.domain.model.DashBoard;
import br.com.meldaria.modelcore.analytics.domain.repository.DashBoardRepository;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class DashBoardRepositoryImp implements DashBoardRepository {
	
	/**
	 * Shared by every query; each method builds new NativeSql objects on it.
	 */
	JdbcWrapper jdbc;
	
	public DashBoardRepositoryImp(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public JsonObject save(DashBoard dsb) throws Exception {
		JsonObject result = new JsonObject();
	    AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		Timestamp dhAlter = new Timestamp(System.currentTimeMillis());

		// GERA A CHAVE PRIMARIA
		NativeSql sqlGetKey = new NativeSql(jdbc);
		// The new key is one above the current maximum; for example, with MAX(NUDSB) at 7 the
		// dashboard gets 8. The value read here is used for both the insert and the response.
		sqlGetKey.appendSql(" SELECT nullValue(MAX(NUDSB),0)+1 AS NUDSB FROM TSIDSBA ");
		ResultSet rsetKey = sqlGetKey.executeQuery();
		
		BigDecimal id = BigDecimal.ZERO;
		if (rsetKey.next()) {
			id = rsetKey.getBigDecimal("NUDSB");
		}
		
		NativeSql insert = new NativeSql(jdbc);
		insert.appendSql("INSERT INTO TSIDSBA (NUDSB, TITULO, CONFIG, DHALTER, DHINC, CODUSUINC) VALUES (:NUDSB, :TITULO, :CONFIG, :DHALTER, :DHINC, :CODUSUINC)");	
		insert.setNamedParameter("NUDSB", id);
		insert.setNamedParameter("TITULO", dsb.getDescricao());
		insert.setNamedParameter("CONFIG", dsb.getJsonDashboard());
		insert.setNamedParameter("DHALTER", dhAlter);
		// Creation and change times start out equal, both taken from the one timestamp captured at
		// the start of save.
		insert.setNamedParameter("DHINC", dhAlter);
		insert.setNamedParameter("CODUSUINC", authInfo.getUserID());
		
		boolean rowsAffected = insert.executeUpdate();
		if (!rowsAffected) {			
			result.addProperty("error", "Erro ao salvar o registro");
		} else {
			result.addProperty("id", id);
			result.addProperty("dhAlter", dhAlter.toString());
			result.addProperty("description", dsb.getDescricao());
		}
		
		return result;
	}

	@Override
	public JsonObject findAll() throws Exception {
		JsonObject dashsObject = new JsonObject();
	    AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		
		JsonArray dashs = new JsonArray();

		NativeSql sql = new NativeSql(jdbc);
		// Visibility rule: user id 0 sees every dashboard. Any other user sees the ones they
		// created plus those granted to their group (TIPO 'G') or to them directly (TIPO 'U').
		// Creator and last-editor names come from TSIUSU subqueries.
		sql.appendSql("SELECT DA.NUDSB, DA.TITULO, DA.CODUSUINC, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = DA.CODUSUINC) AS USUINC, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = DA.CODUSU) AS USUALTER, DA.DHALTER, DA.DHINC FROM TSIDSBA DA WHERE 0 = :CODUSULOG OR (CODUSUINC = :CODUSULOG OR NUDSB IN (SELECT NUDSB FROM TSIDSBAPER WHERE TIPO='G' AND CODIGO = :CODGRULOG UNION SELECT NUDSB FROM TSIDSBAPER WHERE TIPO='U' AND CODIGO = :CODUSULOG) )");
		sql.setNamedParameter("CODUSULOG", authInfo.getUserID());
		sql.setNamedParameter("CODGRULOG", authInfo.getGroupID());

		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			JsonObject dash = new JsonObject();
			dash.addProperty("id", rset.getInt("NUDSB"));
			dash.addProperty("description", rset.getString("TITULO"));
			dash.addProperty("usuInc", rset.getString("USUINC"));
			dash.addProperty("usuAlter", rset.getString("USUALTER"));
			dash.addProperty("dhAlter", rset.getTimestamp("DHALTER").toString());
			dash.addProperty("codUsuInc", rset.getInt("CODUSUINC"));
			
			// DHINC may be null, in which case an empty string is sent instead of the timestamp
			// text.
			if(rset.getTimestamp("DHINC") == null) {
				dash.addProperty("dhInc", "");
			} else {
				dash.addProperty("dhInc", rset.getTimestamp("DHINC").toString());
			}
			
			// Each row repeats the logged-in user id next to codUsuInc.
			dash.addProperty("usuLog", authInfo.getUserID());

			dashs.add(dash);
		}
		
		dashsObject.add("dashboards", dashs);
		
		return dashsObject;
	}

	@Override
	public JsonObject findById(BigDecimal id) throws Exception {
		JsonObject result = new JsonObject();
	    AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT * FROM TSIDSBA WHERE NUDSB = :NUDSB");
		sql.setNamedParameter("NUDSB", id);
		
		ResultSet rset = sql.executeQuery();
		// Only the first matching row is read, and an unknown id returns an empty object. Unlike
		// findAll, usuInc here is the numeric creator code, not the creator's name.
		if (rset.next()) {
			result.addProperty("config", rset.getString("CONFIG"));
			result.addProperty("dhAlter", rset.getTimestamp("DHALTER").toString());
			result.addProperty("description", rset.getString("TITULO"));
			result.addProperty("usuInc", rset.getInt("CODUSUINC"));
			result.addProperty("usuLog", authInfo.getUserID());
			
		}
		
		return result;
	}

	@Override
	public JsonObject delete(DashBoard dsb) throws Exception {
		JsonObject result = new JsonObject();
		
		NativeSql remove = new NativeSql(jdbc);
		NativeSql removePermission = new NativeSql(jdbc);
		
		remove.appendSql("DELETE FROM TSIDSBA WHERE NUDSB = :NUDSB");
		removePermission.appendSql("DELETE FROM TSIDSBAPER WHERE NUDSB = :NUDSB");
		
		remove.setNamedParameter("NUDSB", dsb.getId());
		removePermission.setNamedParameter("NUDSB", dsb.getId());
		
		// Permission rows are deleted first and their result is not checked, so a dashboard with
		// no grants still deletes. Only the TSIDSBA delete decides whether the error property is
		// set.
		removePermission.executeUpdate();
		boolean rowsAffected = remove.executeUpdate();
		if (!rowsAffected) {			
			result.addProperty("error", "Erro ao remover o registro");	
		}
		
		return result;
	}	

	@Override
	public JsonObject update(DashBoard dsb) throws Exception {
		JsonObject result = new JsonObject();
		
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		
		Timestamp dhAlter = new Timestamp(System.currentTimeMillis());
		
		NativeSql updt = new NativeSql(jdbc);
		// Named parameters are bound before the SQL text is added, because the text is known only
		// after the optional fields below are checked.
		updt.setNamedParameter("NUDSB", dsb.getId());

		StringBuffer buffFields = new StringBuffer();
		
		if (dsb.getJsonDashboard() != null) {
			buffFields.append(" CONFIG = :CONFIG ");
			updt.setNamedParameter("CONFIG", dsb.getJsonDashboard());
		}
		
		// The comma is added only when CONFIG is already in the list. For example, both fields
		// present give "CONFIG = :CONFIG , TITULO = :TITULO", and only a title gives "TITULO =
		// :TITULO".
		if (dsb.getDescricao() != null) {
			if (buffFields.length() > 0) {
				buffFields.append(", ");
			}
			buffFields.append(" TITULO = :TITULO ");
			updt.setNamedParameter("TITULO", dsb.getDescricao());
		}

		// DHALTER and the editing user's CODUSU are written on every update, whichever fields
		// changed.
		updt.setNamedParameter("DHALTER", dhAlter);
		updt.setNamedParameter("CODUSU", authInfo.getUserID());
		updt.appendSql(String.format("UPDATE TSIDSBA SET %s, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE NUDSB = :NUDSB", buffFields.toString()));
		
		boolean rowsAffected = updt.executeUpdate();
		if (!rowsAffected) {			
			result.addProperty("error", "Erro ao salvar o registro");
		} else {
			result.addProperty("dhAlter", dhAlter.toString());
		}

		return result;
	}

	@Override
	public JsonObject paramsInternal() throws Exception {
		JsonObject paramsInternal = new JsonObject();
		JsonObject param = new JsonObject();
		
		JapeSession.SessionHandle hnd = null;
		try {
		    // The session is opened around the authentication reads and the seller lookup, and the
		    // finally block closes it even if a lookup throws.
		    hnd = JapeSession.open();
		    
		    AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		    
		    param.addProperty("CODUSU_LOG", authInfo.getUserID());
		    param.addProperty("CODGRU_LOG", authInfo.getGroupID());
		    param.addProperty("CODPARC_B2B", authInfo.getCodParc());
		    // CODVEN_LOG is the seller linked to the logged-in user, as returned by
		    // ComercialUtils.getVendedorUsuLogado.
		    param.addProperty("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
		    
		} finally {
		    JapeSession.close(hnd);
		}
	    paramsInternal.add("paramsInternal", param);
	    
		// The JDBC key names the database type; when none of the three checks is true, the key is
		// left out.
		if(jdbc.isOracle()){
			paramsInternal.addProperty("JDBC", "ORCL");
		} else if (jdbc.isSQLServer()){
			paramsInternal.addProperty("JDBC", "SSQL");
		} else if (jdbc.isMysql()) {
			paramsInternal.addProperty("JDBC", "MSQL");
		}						

		return paramsInternal;
	}
}
