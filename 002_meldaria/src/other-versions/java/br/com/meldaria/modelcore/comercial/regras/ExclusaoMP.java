/*
 * Before an item is deleted, finds the CompraVendavariosPedido rows of the same note whose origin
 * is that note and whose SEQUENCIAORIG is the deleted item's SEQUENCIA. Only rows whose own
 * SEQUENCIA still has an item in TGFITE are kept. If any are found, a client event asks the screen
 * to reload the note's item grid, and each linked item is then removed by NUNOTA and the row's
 * SEQUENCIA.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

import javax.ejb.FinderException;

public class ExclusaoMP extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		final DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? AND ");
		where.append(" this.NUNOTA = this.NUNOTAORIG AND ");
		where.append(" this.SEQUENCIAORIG = ? AND ");
		where.append(" EXISTS( ");
		where.append(" \t\tSELECT 1 FROM TGFITE ITE ");
		where.append(" \t\t\t\tWHERE ITE.NUNOTA = this.NUNOTA AND ");
		where.append(" \t\t\t\t  \t  ITE.SEQUENCIA = this.SEQUENCIA) ");
		
		// Parameters fill the two placeholders in order: the item's NUNOTA, then its SEQUENCIA.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[]{iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA")});
		
		Collection<PersistentLocalEntity> entitiesTGFVAR = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		
		// One reload event per deletion, queued only when linked rows exist.
		if(!entitiesTGFVAR.isEmpty()) {
		    
            ClientEvent clientEventProduto = new ClientEvent("central.recarrega.grade.itens");
            clientEventProduto.putAttribute("NUNOTA", iteVO.asBigDecimal("NUNOTA"));
            ctx.getBarramentoRegra().getDadosBarramento().addClientEvent(clientEventProduto);
		}
		
		for(PersistentLocalEntity tgfVarEntity : entitiesTGFVAR) {

			// Each returned entity is used directly as a DynamicVO to read its SEQUENCIA.
			DynamicVO tgfVarVO = (DynamicVO) tgfVarEntity;
			// A FinderException for one row is caught inside the loop, so the remaining rows are
			// still processed.
			try {
			    PersistentLocalEntity itemFilhoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {iteVO.asBigDecimal("NUNOTA"), tgfVarVO.asBigDecimal("SEQUENCIA") });
			    itemFilhoEntity.remove();
			} catch (FinderException e) {
			    // item not found: nothing to remove
			}
		}
	}
}
