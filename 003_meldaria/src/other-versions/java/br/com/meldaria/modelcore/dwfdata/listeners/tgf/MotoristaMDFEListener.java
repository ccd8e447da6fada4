/*
 * Limits how many drivers a trip's MDF-e can hold. Before a driver row is inserted, the existing
 * TGFMME rows for the same NUVIAG are counted, and the insert is refused once ten are present.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class MotoristaMDFEListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Valida a quantidade de motoristas permitido no MDFe
			NativeSql sqlMotorista = new NativeSql(jdbc);
			// COUNT(CODPARC) skips rows whose CODPARC is null, and the new row is not stored yet.
			// So 9 existing drivers let the 10th in, while 10 existing refuse the 11th.
			sqlMotorista.appendSql(" SELECT COUNT(CODPARC) AS QTDMOT ");
			sqlMotorista.appendSql(" FROM TGFMME ");
			sqlMotorista.appendSql(" WHERE NUVIAG = :NUVIAG ");
			sqlMotorista.cleanParameters();
			sqlMotorista.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
			ResultSet rsMotorista = sqlMotorista.executeQuery();
			if (rsMotorista.next()) {
				if (rsMotorista.getInt("QTDMOT") >= 10) {
					throw new Exception("SÃ³ sÃ£o permitidos atÃ© 10 motoristas no MDF-e.");
				}
			}
			rsMotorista.close();
		} finally {
			// Both sessions are closed in finally, also when the limit error is thrown.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
