/*
 * Lets only users allowed to alter a note's movement type change the multiple-commission rows of
 * that note once it is confirmed. Insert, update and delete all go through the same check. It
 * applies only when the session marks the call as coming from the notes center.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ComissaoMultiplaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}
	
	private void validarAlteracao(PersistenceEvent event) throws Exception {
		// Any value other than the string "true", including an absent property, skips the whole
		// check.
		boolean ehCentralNotas = "true".equals((String) JapeSession.getProperty("br.com.meldaria.mgecomercial.comissaomultipla.EhCentralNotas"));
		if(ehCentralNotas) {
			DynamicVO comissaoMultiplaVO = (DynamicVO) event.getVo();
			
			DynamicVO cabVO = (DynamicVO)
							EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{comissaoMultiplaVO.asBigDecimal("NUNOTA")});
			
			String tipMov = cabVO.asString("TIPMOV");
			// STATUSNOTA 'L' is the only status treated as confirmed, so unconfirmed notes are
			// never checked.
			boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));
	
			// Read for each call from the session, so the permission follows whichever user is
			// logged in.
			BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
			ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
				
			// A missing access entry or a missing authorization object lets the change through;
			// only an authorization that lacks right "A" throws.
			if(isConfirmada && tipMovAcess != null) {
				MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
				if(autho != null && !autho.hasAuthorization("A")) {
					throw new IllegalStateException(
							"O usuário logado não possui permissão para alterar o documento \""
									+ tipMovAcess.getTipoMovimento().getDescricao() + "\".");
				}
			}
		}
	}
}
