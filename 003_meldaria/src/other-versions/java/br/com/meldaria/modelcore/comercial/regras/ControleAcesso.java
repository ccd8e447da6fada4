/*
 * This rule enforces the logged-in user's permissions for the movement type of a confirmed note
 * (STATUSNOTA "L"). It applies to changes to the header itself and to changes to its Financeiro or
 * ItemNota rows. getCabecalhoNotaVO resolves the header for each hook and returns null for other
 * entities, which skips every check. Permissions come from
 * ComercialUtils.getTipoMovimentoWithAccess and are tested with the codes "E", "A" and "I". When
 * there is no access record or no authorization object, the operation passes. Notes that are not
 * confirmed are never checked.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ControleAcesso extends RegraAdapter {
	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// On delete, only the removal of a child row of a confirmed note needs "E". Deleting the
		// CabecalhoNota itself is not checked by this rule.
		DynamicVO cabVO = getCabecalhoNotaVO(ctx);
		if (cabVO != null) {
			BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			String tipMov = cabVO.asString("TIPMOV");
			boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));

			ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess != null ? tipMovAcess.getAuthorization() : null;
			if ((isConfirmada) && (tipMovAcess != null) && (autho != null)
					&& (!"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName()))
					&& (!autho.hasAuthorization("E")))
				throw new IllegalStateException(
						new StringBuilder().append("O usuário logado não possui permissão para excluir o documento \"")
								.append(tipMovAcess.getTipoMovimento().getDescricao()).append("\".").toString());
		}
	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = getCabecalhoNotaVO(ctx);
		if (cabVO != null) {
			BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			String tipMov = cabVO.asString("TIPMOV");
			boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));

			ComercialUtils.TipoMovimentoAccess tipMovAcess = null;

			if (JapeSession.getPropertyAsBoolean("cabecalhoNota.inserindo.pedidoWeb", false)) {
				tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			} else {
				tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
			}

			// On insert, adding a Financeiro or ItemNota row to a confirmed note counts as
			// altering the document and needs "A". The "I" branch is reached only for a
			// CabecalhoNota inserted already with STATUSNOTA "L".
			if ((isConfirmada) && (tipMovAcess != null)) {
				MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

				if ((autho != null)) {
					if ((isConfirmada)
							&& (!"CabecalhoNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName()))) {
						if (!autho.hasAuthorization("A"))
							throw new IllegalStateException(new StringBuilder()
									.append("O usuário logado não possui permissão para alterar o documento \"")
									.append(tipMovAcess.getTipoMovimento().getDescricao()).append("\".").toString());
					} else if (!autho.hasAuthorization("I"))
						throw new IllegalStateException(new StringBuilder()
								.append("O usuário logado não possui permissão para incluir um documento \"")
								.append(tipMovAcess.getTipoMovimento().getDescricao()).append("\".").toString());
				}
			}
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = getCabecalhoNotaVO(ctx);

		// The update check is skipped when the variable-weight processing flag or the
		// ignore-access-validation flag is set in the session.
		boolean chamadoPeloProcessarPesoVariavel = ((Boolean) JapeSessionContext.getProperty(
				"br.com.meldaria.mgewms.processamento.peso.variavel", Boolean.FALSE)).booleanValue();

		boolean ignoraValidacaoAcesso = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.ignora.validacao.acesso",
				Boolean.FALSE);

		if ((!ignoraValidacaoAcesso) && (!chamadoPeloProcessarPesoVariavel) && (cabVO != null)) {
			BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			String tipMov = cabVO.asString("TIPMOV");
			boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));

			ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);

			// Any update that touches a confirmed note, whether the header or a child row, needs
			// "A".
			if ((isConfirmada) && (tipMovAcess != null)) {
				MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

				if (autho != null) {
					if (!autho.hasAuthorization("A"))
						throw new IllegalStateException(new StringBuilder()
								.append("O usuário logado não possui permissão para alterar o documento \"")
								.append(tipMovAcess.getTipoMovimento().getDescricao()).append("\".").toString());
				}
			}
		}
	}

	/**
	 * The header is the new VO when the entity is CabecalhoNota. For Financeiro and ItemNota it is
	 * loaded by NUNOTA, so the stored status is used rather than any unsaved change to the header.
	 */
	private DynamicVO getCabecalhoNotaVO(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		DynamicVO cabVO = null;

		if ("CabecalhoNota".equals(entityName)) {
			cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		} else if ("Financeiro".equals(entityName)) {
			DynamicVO finVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{finVO.asBigDecimal("NUNOTA")});
		} else if ("ItemNota".equals(entityName)) {
			DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
		}

		return cabVO;
	}
}
