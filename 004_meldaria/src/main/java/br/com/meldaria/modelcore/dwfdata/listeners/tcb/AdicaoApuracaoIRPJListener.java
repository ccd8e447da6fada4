/*
 * Keeps the IRPJ assessment totals in step with its addition lines after any insert, update or
 * delete of a line. For the line's company and reference, it sums VLRLANC over all TCBIRPJAD rows,
 * separately for TIPOIMPOSTO 'I' and 'C'. It writes the two sums to TOTALADICOES and
 * TOTALADICOES_CSLL of the ApuracaoIRPJ entity keyed by that company and reference. The totals are
 * recomputed from the table instead of being shifted by the changed line's amount, so one routine
 * serves all three events.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class AdicaoApuracaoIRPJListener extends PersistenceEventAdapter {
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	private void atualizarApuracaoIRPJ(DynamicVO vo) throws Exception {
		EntityFacade dwfFacade = null;
        JdbcWrapper jdbc = null;
        ResultSet rsIrpj = null;
        ResultSet rsCsll = null;
        NativeSql sqlIrpj = null;
		NativeSql sqlCsll = null;
		NativeSql sqlUpdate = null;

		BigDecimal vlrLancIrpj = BigDecimal.ZERO;
		BigDecimal vlrLancCsll = BigDecimal.ZERO;
		// On delete these come from the removed line's values, which still identify its parent
		// assessment.
		BigDecimal codEmp = vo.asBigDecimal("CODEMP");
		Timestamp referencia = vo.asTimestamp("REFERENCIA");

		dwfFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfFacade.getJdbcWrapper();

		try{
			StringBuilder sbIrpj = new StringBuilder();
			sbIrpj.append("SELECT sum(nullvalue(B.VLRLANC, 0)) AS VLRLANC ");
			sbIrpj.append("FROM TCBIRPJAD B ");
			sbIrpj.append("WHERE B.CODEMP = :CODEMP ");
			sbIrpj.append("AND B.REFERENCIA = :REFERENCIA ");
			sbIrpj.append("AND TIPOIMPOSTO = 'I'");

			sqlIrpj = new NativeSql(jdbc);
			sqlIrpj.appendSql(sbIrpj.toString());
			sqlIrpj.setNamedParameter("CODEMP", codEmp);
			sqlIrpj.setNamedParameter("REFERENCIA", referencia);

			rsIrpj = sqlIrpj.executeQuery();

			// An aggregate without GROUP BY yields one row, and SUM over no rows is null, which
			// getValueOrZero turns into zero. Example: 'I' lines of 100 and 50 give 150, and a
			// reference with no 'I' lines writes 0.
			if (rsIrpj.next())
				vlrLancIrpj = vlrLancIrpj.add(BigDecimalUtil.getValueOrZero(rsIrpj.getBigDecimal("VLRLANC")));


			StringBuilder sbCsll = new StringBuilder();
			sbCsll.append("SELECT sum(nullvalue(B.VLRLANC, 0)) AS VLRLANC ");
			sbCsll.append("FROM TCBIRPJAD B ");
			sbCsll.append("WHERE B.CODEMP = :CODEMP ");
			sbCsll.append("AND B.REFERENCIA = :REFERENCIA ");
			sbCsll.append("AND TIPOIMPOSTO = 'C'");

			sqlCsll = new NativeSql(jdbc);
			sqlCsll.appendSql(sbCsll.toString());
			sqlCsll.setNamedParameter("CODEMP", codEmp);
			sqlCsll.setNamedParameter("REFERENCIA", referencia);

			rsCsll = sqlCsll.executeQuery();

			if (rsCsll.next())
				vlrLancCsll = vlrLancCsll.add(BigDecimalUtil.getValueOrZero(rsCsll.getBigDecimal("VLRLANC")));

			// The assessment is looked up by the composite key (CODEMP, REFERENCIA), and both
			// totals are overwritten, not added to.
			DynamicVO apuracaoIrpjVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ", new Object[] { codEmp, referencia });
			apuracaoIrpjVO.setProperty("TOTALADICOES", vlrLancIrpj);
			apuracaoIrpjVO.setProperty("TOTALADICOES_CSLL", vlrLancCsll);
			dwfFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoIrpjVO);
			// Clears the facade's session cache for ApuracaoIRPJ after the save, so cached copies
			// of the entity are dropped once the totals are written.
			EntityFacadeFactory.getDWFFacade().clearSessionCache("ApuracaoIRPJ");

		} finally {
			JdbcUtils.closeResultSet(rsIrpj);
			JdbcUtils.closeResultSet(rsCsll);
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(sqlIrpj);
			NativeSql.releaseResources(sqlCsll);
			NativeSql.releaseResources(sqlUpdate);
		}
}
}
