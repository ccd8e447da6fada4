/*
 * Guards a note's header, financial entries and items against insert, update and delete. Each hook
 * resolves the owning header and rejects any change when it is a confirmed CF/SAT note. Otherwise
 * it hands over to ComercialUtils.podeModificarNota. Update passes editando true and delete passes
 * excluindo true; insert passes both false.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class AlteracaoNotaConfirmada extends RegraAdapter {

	public void beforeDelete(ContextoRegra ctx) throws Exception {

		validaAlteracao(ctx, false, true);
	}

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validaAlteracao(ctx, false, false);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validaAlteracao(ctx, true, false);
	}

	private void validaAlteracao(ContextoRegra ctx, boolean editando, boolean excluindo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
		DynamicVO cabVO = null;

		// A header VO is used as is. Financeiro and ItemNota rows load their header by the NUNOTA
		// of the new VO, and any other entity returns with no check.
		if ("CabecalhoNota".equals(entityName)) {

			cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		} else if ("Financeiro".equals(entityName)) {
			DynamicVO finVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { finVO.asBigDecimal("NUNOTA") });
		} else {
			if (!"ItemNota".equals(entityName)) {
				return;
			}
			DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

			cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { iteVO.asBigDecimal("NUNOTA") });
		}

		boolean ehCFSATConfirmado = ComercialUtils.validarNotaCFSATConfirmada(cabVO);

		// The message depends on the operation: delete is checked first, then update, and anything
		// else is reported as an insert.
		if (ehCFSATConfirmado) {
			if (excluindo) {
				throw new Exception(
						"Não é permitido excluir Cupom Fiscal Eletrônico. Utilize o Fast Service para cancelar.");
			}
			if (editando) {
				throw new Exception(
						"Alteração proibida. Cupom Fiscal Eletrônico está confirmado. Não pode ser modificado.");
			}
			throw new Exception(
					"Inclusão proibida. Cupom Fiscal Eletrônico está confirmado. Não pode ser modificado.");

		}

		// Only editando is forwarded; the last flag is always false here.
		ComercialUtils.podeModificarNota(cabVO, entityName, editando, false);
	}
}
