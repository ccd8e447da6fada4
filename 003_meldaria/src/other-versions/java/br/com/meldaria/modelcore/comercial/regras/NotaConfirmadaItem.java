/*
 * Stops items being inserted into a note that is already confirmed: before an item insert it loads
 * the stored CabecalhoNota header by the item's NUNOTA and throws an IllegalStateException when
 * its STATUSNOTA is 'L'.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class NotaConfirmadaItem extends RegraAdapter {
	
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		ItemNotaVO iteVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		// Reads the persisted header, so the status checked is the saved one, not any pending
		// change to it.
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.getNUNOTA()}, CabecalhoNotaVO.class);
		if("L".equals(cabVO.getSTATUSNOTA())) {
			throw new IllegalStateException("A nota já foi confirmada.");
		}
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ItemNotaVO iteVO = (ItemNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		ItemNotaVO oldVO = (ItemNotaVO) ctx.getPrePersistEntityState().getOldVO().wrapInterface(ItemNotaVO.class);
	}
	
}
