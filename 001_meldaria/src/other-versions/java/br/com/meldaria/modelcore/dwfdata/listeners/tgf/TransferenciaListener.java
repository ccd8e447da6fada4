/*
 * Controls changes to transfer rows and keeps the linked financial title's amounts in step with
 * them. Before an update, the old values decide whether the row may change: a linked note with
 * STATUSNOTA "L", or a row already approved, blocks it. After an update, an approved transfer tied
 * to a financial title but not to a note shifts the title's VLRDESDOB and VLRALIBERAR. Which way
 * it shifts depends on whether other pending transfers with SINAL 1 and TIPO other than 'C' remain
 * on that title.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

public class TransferenciaListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Uses the old VO so the checks see the state before this edit. An edit that sets STATUS
		// to "A" is still allowed; only editing a row that is already approved is refused.
		DynamicVO vo = (DynamicVO) event.getOldVO();

		if (!BigDecimalUtil.isEmpty(vo.asBigDecimal("NUNOTA"))) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

			if ("L".equals(cabVO.asString("STATUSNOTA"))) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01096", new Exception("Nota já Confirmada, liberações não podem ser alteradas."));
			}
		}

		if ("A".equals(vo.asString("STATUS")))
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01097", new Exception("Solicitação já foi Aprovada não pode ser alterada."));
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Only transfers tied to a financial title (NUFIN non-zero) and with no note (NUNOTA zero
		// or null) touch TGFFIN.
		if((vo.asBigDecimalOrZero("NUFIN").intValue() != 0) && (vo.asBigDecimalOrZero("NUNOTA").intValue() == 0)) {
			if("A".equals(vo.asString("STATUS"))) {
				// Counts transfers on the same title with TIPO other than 'C', STATUS other than
				// "A" and SINAL 1. The current row is approved, so it never counts itself.
				if(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGMTRA TRA", "TRA.TIPO <> 'C' AND TRA.STATUS <> 'A' AND TRA.NUFIN = ? "
						+ " AND TRA.SINAL = 1", vo.asBigDecimalOrZero("NUFIN"))).intValue() == 0) {
					NativeSql updTGFFINPoeValor = null;
					try {
						updTGFFINPoeValor = new NativeSql(dwfEntityFacade.getJdbcWrapper());
						
						// With none pending, the title takes this row's VLRDESDOB and VLRALIBERAR
						// is zeroed, but only while the title's VLRDESDOB is still 0, so a value
						// already set is not overwritten.
						updTGFFINPoeValor.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB ");
						updTGFFINPoeValor.appendSql(" , VLRALIBERAR = 0 ");
						updTGFFINPoeValor.appendSql(" WHERE NUFIN = :NUFIN ");
						updTGFFINPoeValor.appendSql("   AND VLRDESDOB = 0 ");
						
						updTGFFINPoeValor.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
						updTGFFINPoeValor.setNamedParameter("VLRDESDOB", vo.asBigDecimalOrZero("VLRDESDOB"));
						
						updTGFFINPoeValor.executeUpdate();
					}finally {
						NativeSql.releaseResources(updTGFFINPoeValor);
					}
				}else {
					NativeSql updTGFFINZera = null;
					try {
						updTGFFINZera = new NativeSql(dwfEntityFacade.getJdbcWrapper());
						// With others still pending, the title's VLRDESDOB is moved into
						// VLRALIBERAR and then zeroed; for example, VLRDESDOB 500 becomes
						// VLRALIBERAR 500 and VLRDESDOB 0. The VLRDESDOB <> 0 filter makes a
						// repeated run change nothing.
						updTGFFINZera.appendSql(" UPDATE TGFFIN SET VLRALIBERAR = VLRDESDOB ");
						updTGFFINZera.appendSql(" , VLRDESDOB = 0 ");
						updTGFFINZera.appendSql(" WHERE NUFIN = :NUFIN ");
						updTGFFINZera.appendSql(" 	AND VLRDESDOB <> 0 ");
						updTGFFINZera.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
						
						updTGFFINZera.executeUpdate();
					}finally {
						NativeSql.releaseResources(updTGFFINZera);
					}
				}
			}
		}
	}
}
