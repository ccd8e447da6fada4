/*
 * Checks the company and project referenced by a pricing record before it is saved. On insert,
 * both checks run. On update, they run only when CODPROJ changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class PrecificacaoPorTopListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validacoes((DynamicVO) event.getVo());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// A change to CODEMP alone does not rerun the checks, so the company's active state is
		// enforced only on insert or together with a project change.
		if (event.getModifingFields().isModifing("CODPROJ"))
			validacoes((DynamicVO) event.getVo());
	}
	
	private void validacoes(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// A null CODEMP skips the company check. Otherwise ATIVO must be exactly "S", so a null or
		// "N" value fails with CORE_E01054.
		if (vo.asBigDecimal("CODEMP") != null) {
			DynamicVO projVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", vo.asBigDecimal("CODEMP"));
			if (!("S".equals(projVO.asString("ATIVO")))) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01054", new IllegalArgumentException("A empresa precisa estar marcada como ativa!"));
			}
		}
		if (vo.asBigDecimal("CODPROJ") != null) {
			DynamicVO projVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Projeto", vo.asBigDecimal("CODPROJ"));
			// The project must pass both conditions; a project that is active but not analytic, or
			// the reverse, fails with CORE_E01055.
			if ((!("S".equals(projVO.asString("ANALITICO")))) || (!("S".equals(projVO.asString("ATIVO"))))) {
				throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01055", new IllegalArgumentException("O projeto deve ser analítico e precisa estar ativo!"));
			}
		}
	}

}
