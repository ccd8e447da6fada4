/*
 * Requires the CODPERFIL on the saved record to name a TFPPER profile with ANALITICO = 'S'. The
 * check runs on every insert, and on updates only when CODPERFIL changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class PerfilRequisicaoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateAnalitico((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("CODPERFIL")) {
			validateAnalitico((DynamicVO) event.getVo());
		}
	}

	private void validateAnalitico(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		
		try {
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(
					"SELECT 1 FROM TFPPER WHERE CODPERFIL = :CODPERFIL AND ANALITICO = 'S'");

			sql.setNamedParameter("CODPERFIL", vo.getProperty("CODPERFIL"));

			// A row comes back only for an analytic profile. A non-analytic or nonexistent code
			// yields no row and raises CORE_E01952.
			ResultSet rs = sql.executeQuery();
			if(!rs.next()) throw SKError.registry(TSLevel.ERROR, "CORE_E01952", new MGEModelException("Escolha uma perfil analítico"));
			rs.close();
		} finally {
			// The session is closed in finally, even when the error is thrown.
			JdbcWrapper.closeSession(jdbc);
		}

	}
}
