/*
 * Keeps the exclusion totals of an IRPJ assessment in step with its exclusion rows. After any
 * insert, update or delete of a row, atualizarApuracaoIRPJ re-sums all TCBIRPJEX values for the
 * same CODEMP and REFERENCIA, once for IRPJ ('I') and once for CSLL ('C'). It then writes the two
 * sums into the matching ApuracaoIRPJ record and clears that entity's session cache. The totals
 * are recomputed from the table each time, not adjusted by the changed row's value.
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

public class ExclusaoApuracaoIRPJListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		this.atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		this.atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		this.atualizarApuracaoIRPJ((DynamicVO) event.getVo());
	}

	private void atualizarApuracaoIRPJ(DynamicVO vo) throws Exception {

		BigDecimal vlrLancIrpj = BigDecimal.ZERO;
		BigDecimal vlrLancCsll = BigDecimal.ZERO;
		// CODEMP and REFERENCIA of the changed row form the composite key of the assessment that
		// is updated below.
		BigDecimal codEmp = vo.asBigDecimal("CODEMP");
		Timestamp referencia = vo.asTimestamp("REFERENCIA");

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		ResultSet rsIrpj = null;
		ResultSet rsCsll = null;
		NativeSql sqlIrpj = null;
		NativeSql sqlCsll = null;
		NativeSql sqlUpdate = null;

		try {

			StringBuilder sbIrpj = new StringBuilder();
			// SUM over no rows yields null; getValueOrZero then turns it into zero. With no 'I'
			// rows, TOTALEXCLUSOES becomes 0.
			sbIrpj.append("SELECT sum(nullvalue(B.VLRLANC, 0)) AS VLRLANC ");
			sbIrpj.append("FROM TCBIRPJEX B ");
			sbIrpj.append("WHERE B.CODEMP = :CODEMP ");
			sbIrpj.append("AND B.REFERENCIA = :REFERENCIA ");
			sbIrpj.append("AND TIPOIMPOSTO = 'I'");

			sqlIrpj = new NativeSql(jdbc);
			sqlIrpj.appendSql(sbIrpj.toString());
			sqlIrpj.setNamedParameter("CODEMP", codEmp);
			sqlIrpj.setNamedParameter("REFERENCIA", referencia);

			rsIrpj = sqlIrpj.executeQuery();

			if (rsIrpj.next()) {
				vlrLancIrpj = vlrLancIrpj.add(BigDecimalUtil.getValueOrZero(rsIrpj.getBigDecimal("VLRLANC")));
			}

			StringBuilder sbCsll = new StringBuilder();
			sbCsll.append("SELECT sum(nullvalue(B.VLRLANC, 0)) AS VLRLANC ");
			sbCsll.append("FROM TCBIRPJEX B ");
			sbCsll.append("WHERE B.CODEMP = :CODEMP ");
			sbCsll.append("AND B.REFERENCIA = :REFERENCIA ");
			sbCsll.append("AND TIPOIMPOSTO = 'C'");

			sqlCsll = new NativeSql(jdbc);
			sqlCsll.appendSql(sbCsll.toString());
			sqlCsll.setNamedParameter("CODEMP", codEmp);
			sqlCsll.setNamedParameter("REFERENCIA", referencia);

			rsCsll = sqlCsll.executeQuery();

			if (rsCsll.next()) {
				vlrLancCsll = vlrLancCsll.add(BigDecimalUtil.getValueOrZero(rsCsll.getBigDecimal("VLRLANC")));
			}

			// Key order is CODEMP, then REFERENCIA. The assessment is assumed to exist, since the
			// result is used without a null check.
			DynamicVO apuracaoIrpjVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
					new Object[] { codEmp, referencia });

			apuracaoIrpjVO.setProperty("TOTALEXCLUSOES", vlrLancIrpj);
			apuracaoIrpjVO.setProperty("TOTALEXCLUSOES_CSLL", vlrLancCsll);

			dwfFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoIrpjVO);
			// The session cache is cleared so that later reads in the session see the new totals.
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
