/*
 * Ensures that a requisition profile points to an analytic profile. On insert, and on update only
 * when CODPERFIL changes, it looks up that CODPERFIL in TFPPER with ANALITICO = 'S' and rejects
 * the record with MGEModelException when no row matches.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class PerfilRequisicaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validateAnalitico((DynamicVO)event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		if (event.getModifingFields().isModifing("CODPERFIL")) {
			this.validateAnalitico((DynamicVO)event.getVo());
		}
	}

	private void validateAnalitico(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The session comes from the DWF facade rather than the event, and is closed in the
		// finally block whether the lookup passes or throws.
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPPER WHERE CODPERFIL = :CODPERFIL AND ANALITICO = 'S'");
			sql.setNamedParameter("CODPERFIL", vo.getProperty("CODPERFIL"));

			ResultSet rs = sql.executeQuery();
			// Only existence matters; an empty result means the profile is missing or not
			// analytic.
			if (!rs.next()) {
				throw new MGEModelException("Escolha uma perfil analítico");
			}

			rs.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
