/*
 * Stops items from being added to a note whose header STATUSNOTA is L. The header is read by the
 * item's NUNOTA before the insert, and error CORE_E01475 is raised. The update hook only wraps the
 * new and old item states and raises nothing.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class NotaConfirmadaItem extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		ItemNotaVO iteVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
				new Object[] {iteVO.getNUNOTA()}, CabecalhoNotaVO.class);
		// The constant-first equals means a null status passes and the insert goes on.
		if ("L".equals(cabVO.getSTATUSNOTA())) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01475", new IllegalStateException("A nota já foi confirmada."));
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ItemNotaVO iteVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		ItemNotaVO oldVO = (ItemNotaVO) ctx.getPrePersistEntityState().getOldVO().wrapInterface(ItemNotaVO.class);
	}
}
