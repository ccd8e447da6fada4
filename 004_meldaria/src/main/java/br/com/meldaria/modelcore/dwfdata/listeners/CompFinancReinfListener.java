/*
 * Keeps tax rows in sync when a financial complement record is inserted or updated. Before insert
 * and update, populacodNatRend copies the record's CODNATREND onto every ImpostoFinanceiro row
 * with the same NUFIN, but only when the parent Financeiro has ORIGEM "F". After insert, the full
 * VLRDEDBASEIRPF plus VLRISENCAOIDADE is subtracted from the tax base in TGFIMF. Before an update,
 * only the change in that sum is subtracted, so repeated edits do not deduct the same amount
 * twice. Both helpers share the dwf facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class CompFinancReinfListener extends PersistenceEventAdapter {
	
	/**
	 * Facade created once per listener instance and used by both helpers for entity lookups, saves
	 * and the JDBC session.
	 */
	EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		populacodNatRend(vo);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		populacodNatRend(vo);
		
		DynamicVO newcompFinancReinfVO           = (DynamicVO) event.getVo();
		DynamicVO oldcompFinancReinfVO           = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields            = event.getModifingFields();
		
		// Passes the change in the two deduction fields, with null counted as zero. Old 100 and 0,
		// new 150 and 20 gives 70, so BASE drops by a further 70. A negative delta raises BASE
		// back.
		if (modifingFields.isModifingAny("VLRDEDBASEIRPF,VLRISENCAOIDADE")) {
			recalcularBaseDeducao(
				newcompFinancReinfVO.asBigDecimal("NUFIN"),
				BigDecimalUtil.getValueOrZero(newcompFinancReinfVO.asBigDecimal("VLRDEDBASEIRPF"))
				.subtract(BigDecimalUtil.getValueOrZero(oldcompFinancReinfVO.asBigDecimal("VLRDEDBASEIRPF")))
				.add(BigDecimalUtil.getValueOrZero(newcompFinancReinfVO.asBigDecimal("VLRISENCAOIDADE"))
					 .subtract(BigDecimalUtil.getValueOrZero(oldcompFinancReinfVO.asBigDecimal("VLRISENCAOIDADE")))
				)
			);
		}
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO compFinancReinfVO = (DynamicVO) event.getVo();
		
		recalcularBaseDeducao(
			compFinancReinfVO.asBigDecimal("NUFIN"),
			BigDecimalUtil.getValueOrZero(compFinancReinfVO.asBigDecimal("VLRDEDBASEIRPF"))
			.add(BigDecimalUtil.getValueOrZero(compFinancReinfVO.asBigDecimal("VLRISENCAOIDADE")))
		);
		
	}
	
	/**
	 * Any failure here, including a failing save, is printed and swallowed, so the surrounding
	 * insert or update still proceeds.
	 */
	private void populacodNatRend(DynamicVO compFinancVO){
		try {
			DynamicVO financeiroVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {compFinancVO.asBigDecimal("NUFIN")});
			
			if (financeiroVO != null && "F".equals(financeiroVO.asString("ORIGEM"))) {
				FinderWrapper finderImpostoFinanceiro = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ?", new Object[] {compFinancVO.asBigDecimal("NUFIN")});
				Collection<DynamicVO> listImpostoFinanceiro = dwf.findByDynamicFinderAsVO(finderImpostoFinanceiro);
	
				for (DynamicVO vo : listImpostoFinanceiro){
					vo.setProperty("CODNATREND", compFinancVO.asBigDecimal("CODNATREND"));
					dwf.saveEntity("ImpostoFinanceiro", (EntityVO) vo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both SET expressions read the pre-update BASE, which is why the subtraction is repeated
	 * inside VALOR: BASE 1000, deduction 200 and ALIQUOTA 15 give BASE 800 and VALOR 120.00. Only
	 * TGFIMF rows of this NUFIN whose CODIMP maps to TIPOIMPOSTO 8 in TGFIMC change, and the
	 * deduction is rounded to two decimals first.
	 */
	private void recalcularBaseDeducao(BigDecimal nuFin, BigDecimal vlrDeducao) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc                             = dwf.getJdbcWrapper();
			NativeSql queUpdateVlrDeducao    = new NativeSql(jdbc);

			queUpdateVlrDeducao.appendSql("UPDATE TGFIMF");
			queUpdateVlrDeducao.appendSql(" SET BASE = BASE - :VLRDEDUCAO, VALOR = ROUND((BASE - :VLRDEDUCAO) * ALIQUOTA / 100, 2)");
			queUpdateVlrDeducao.appendSql(" WHERE CODIMP IN (");
			queUpdateVlrDeducao.appendSql(" SELECT IMF.CODIMP");
			queUpdateVlrDeducao.appendSql(" FROM TGFIMF IMF");
			queUpdateVlrDeducao.appendSql(" INNER JOIN TGFIMC IMC ON IMF.CODIMP = IMC.CODIMP");
			queUpdateVlrDeducao.appendSql(" WHERE IMF.NUFIN = :NUFIN");
			queUpdateVlrDeducao.appendSql(" AND IMC.TIPOIMPOSTO = 8) AND NUFIN = :NUFIN");
			queUpdateVlrDeducao.setNamedParameter("VLRDEDUCAO", BigDecimalUtil.getRounded(vlrDeducao, 2));
			queUpdateVlrDeducao.setNamedParameter("NUFIN", nuFin);
			queUpdateVlrDeducao.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
