/*
 * Caps the loading terminals of one MDF-e at five. Before a row is inserted, it opens a session
 * and counts the rows of TGFTERCAR that share the new row's NUVIAG and SEQMDFE. It refuses the
 * insert with a registered error when that count has reached five. The Jape session and the JDBC
 * wrapper session are both closed in the finally block, whether or not the check throws.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class TerminalCarregamentoMDFEListener extends PersistenceEventAdapter {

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

			NativeSql sqlTermCarreg = new NativeSql(jdbc);

			sqlTermCarreg.appendSql(" SELECT COUNT(CODTERMCARREG) AS QTDMOT ");
			sqlTermCarreg.appendSql(" FROM TGFTERCAR ");
			sqlTermCarreg.appendSql(" WHERE NUVIAG = :NUVIAG ");
			sqlTermCarreg.appendSql(" AND SEQMDFE = :SEQMDFE ");

			sqlTermCarreg.cleanParameters();

			sqlTermCarreg.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
			sqlTermCarreg.setNamedParameter("SEQMDFE", vo.asBigDecimal("SEQMDFE"));

			ResultSet rsTermCarreg = sqlTermCarreg.executeQuery();

			if (rsTermCarreg.next()) {
				// The row being inserted is not counted yet. Four existing rows let it through to
				// make five, while five existing rows cause the sixth to be refused.
				if (rsTermCarreg.getInt("QTDMOT") >= 5) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02485", new Exception("São permitidos somente 5 terminais de carregamento no MDF-e."));
				}
			}

			rsTermCarreg.close();

		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
