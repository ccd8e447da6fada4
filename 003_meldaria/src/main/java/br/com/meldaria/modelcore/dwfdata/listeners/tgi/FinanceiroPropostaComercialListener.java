/*
 * Keeps the proposal header's installation and training totals, and its grand total, in step with
 * its financial items. beforeUpdate re-apportions an item whose VLRDESP changes. After an insert,
 * update or delete, queTotalDesp.sql sums VLRDESP for that item's type, and the sum is written
 * into VLRTREINAMENTO or VLRINSTALACAO before the proposal is totalized. Deletes first remove the
 * item's apportionment and redistribute costs. The session flag
 * "ignorar.processamento.listener.financeiro.proposta.comercial" skips the insert and delete work
 * but not the update work.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.CalculoPrecosCustosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FinanceiroPropostaComercialListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO itemFinanceiroNewVO = (DynamicVO) event.getVo();
		DynamicVO itemFinanceiroOldVO = (DynamicVO) event.getOldVO();
		
		// The header is loaded only for its exchange rate VLRMOEDA.
		DynamicVO cabecalhoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoPropostaComercial",  new Object[]{
				itemFinanceiroNewVO.asBigDecimal("NUPROJETO"), itemFinanceiroNewVO.asString("VERSAOPROJETO")
				});
		
		ModifingFields mf = event.getModifingFields();
		if (mf.isModifing("VLRDESP")) {
			CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
			// The previous VLRDESP is passed, with null treated as zero, so the re-apportionment
			// can work from the old and new values.
			helper.refazValorRateioFinanceiro(itemFinanceiroNewVO, itemFinanceiroOldVO.asBigDecimalOrZero("VLRDESP"), 
						cabecalhoVO.asBigDecimalOrZero("VLRMOEDA"));
		}	
		
		
	}
	
	/**
	 * Unlike insert and delete, this path ignores the skip flag, so every update recalculates
	 * totals.
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception {
		recalcularTotalGeral(event);
	}
	
	public void afterDelete(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.financeiro.proposta.comercial", Boolean.FALSE)) {
			return;
		}
		
		DynamicVO itemFinanceiroVO = (DynamicVO) event.getVo();
		
		BigDecimal nuProjeto = itemFinanceiroVO.asBigDecimal("NUPROJETO");
		String versaoProjeto = itemFinanceiroVO.asString("VERSAOPROJETO");
		
		String tipFin = itemFinanceiroVO.asString("TIPFIN");
		
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		// The apportionment is removed by project, version, type and CODNAT. Only then are costs
		// redistributed and the header total recomputed.
		helper.excluirRateio(nuProjeto, versaoProjeto, tipFin, itemFinanceiroVO.asBigDecimal("CODNAT"));
		
		helper.distribuirCustos(nuProjeto, versaoProjeto);
		
		recalcularTotalGeral(nuProjeto, versaoProjeto, tipFin);
		
	}
	
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.financeiro.proposta.comercial", Boolean.FALSE)) {
			return;
		}
		
		recalcularTotalGeral(event);
	}
	
	private void recalcularTotalGeral(PersistenceEvent event) throws Exception{
		DynamicVO itemFinanceiroVO = (DynamicVO) event.getVo();
		
		recalcularTotalGeral(itemFinanceiroVO.asBigDecimal("NUPROJETO"), itemFinanceiroVO.asString("VERSAOPROJETO"), itemFinanceiroVO.asString("TIPFIN"));
	}
	
	/**
	 * When the query returns no row, the header is left untouched and no totalization runs.
	 */
	private void recalcularTotalGeral(BigDecimal nuProjeto, String versaoProjeto, String tipFin) throws Exception{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queTotalDesp = new NativeSql(jdbc, CalculoPrecosCustosHelper.class, "queTotalDesp.sql");
			queTotalDesp.setNamedParameter("NUPROJETO", nuProjeto);
			queTotalDesp.setNamedParameter("VERSAOPROJETO", versaoProjeto);
			queTotalDesp.setNamedParameter("TIPFIN", tipFin);
			
			ResultSet rsetTotalDesp = queTotalDesp.executeQuery();
			if (rsetTotalDesp.next()) {
				PersistentLocalEntity cabecalho = dwfFacade.findEntityByPrimaryKey("CabecalhoPropostaComercial", new Object[]{nuProjeto, versaoProjeto});
				DynamicVO cabecalhoVO = (DynamicVO) cabecalho.getValueObject();
				// Only "T" goes to training; any other type, including "I" or null, writes to
				// VLRINSTALACAO.
				if ("T".equals(tipFin)) {
					// A null sum is stored as zero.
					cabecalhoVO.setProperty("VLRTREINAMENTO", BigDecimalUtil.getValueOrZero(rsetTotalDesp.getBigDecimal("VLRDESP")));
				} else {
					cabecalhoVO.setProperty("VLRINSTALACAO", BigDecimalUtil.getValueOrZero(rsetTotalDesp.getBigDecimal("VLRDESP")));
				}
				
				// The header is saved before totalizarPropostaComercial runs.
				cabecalho.setValueObject((EntityVO) cabecalhoVO);
				
				CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
				helper.totalizarPropostaComercial(nuProjeto, versaoProjeto);
			}
		} finally {
			// The JDBC session is closed in finally, so it is released even when the query or the
			// save fails.
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
