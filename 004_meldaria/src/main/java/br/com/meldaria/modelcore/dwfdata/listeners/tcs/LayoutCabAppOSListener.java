/*
 * Before each insert, rejects a layout row whose NOMECAMPO already exists in TCSAOS. It does this
 * with a one-row existence query and throws a registered error with a localized message. Updates
 * are not checked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class LayoutCabAppOSListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		//Atributo NOMECAMPO não pode ser repetido na tabela.
		boolean possuiRegistro = this.validaRegistro(vo.asString("NOMECAMPO"), event.getJdbcWrapper());
		
		if(possuiRegistro) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07333", new Exception(I18nServerSideBundle.getString("msgEsteCampoExisteLayout", LayoutCabAppOSListener.class)));
		}
		
	}
	
	/**
	 * Returns true only when the query finds a row. Any exception while querying leaves the result
	 * false, so the insert goes on.
	 */
	private boolean validaRegistro(String nomeCampo, JdbcWrapper jdbcWrapper) {
		boolean possuiRegistro = false;
		
		NativeSql ns = new NativeSql(jdbcWrapper);
		ResultSet rs = null;
		
		try {
			ns.appendSql("SELECT 1 FROM TCSAOS WHERE NOMECAMPO = :NOMECAMPO");
			ns.setNamedParameter("NOMECAMPO", nomeCampo);
			
			rs = ns.executeQuery();
			if(rs.next()) {
				possuiRegistro = true;
			}
			
		} catch (Exception e) {
			possuiRegistro = false;
		}finally {
			// Runs on success and on failure, and releases the statement and closes the result
			// set.
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
		
		return possuiRegistro;
	}
}
