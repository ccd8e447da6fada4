/*
 * Before an item is deleted, removes the other items of the same note that were derived from it.
 * It finds rows whose NUNOTAORIG equals their own NUNOTA and whose SEQUENCIAORIG is the deleted
 * item's SEQUENCIA. It then asks the client to reload the item grid and removes each of those
 * items by its key.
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
import java.util.Iterator;

import javax.ejb.FinderException;

public class ExclusaoMP extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		// The item being deleted is read from the pre-persist state, and its NUNOTA and SEQUENCIA
		// drive both the search and the removals.
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer where = new StringBuffer();
		
		where.append(" this.NUNOTA = ? AND ");
		where.append(" this.NUNOTA = this.NUNOTAORIG AND ");
		where.append(" this.SEQUENCIAORIG = ? AND ");
		where.append(" EXISTS( ");
		where.append(" \t\tSELECT 1 FROM TGFITE ITE ");
		where.append(" \t\t\t\tWHERE ITE.NUNOTA = this.NUNOTA AND ");
		where.append(" \t\t\t\t  \t  ITE.SEQUENCIA = this.SEQUENCIA) ");

		// - Recupera os itens da mesma nota originados do item excluído, para que sejam removidos junto com ele.
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[] {iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA")});
		Collection<PersistentLocalEntity> entitiesTGFVAR = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		// The reload event is queued once per deletion, and only when at least one derived item
		// was found.
		if (!entitiesTGFVAR.isEmpty()) {
			ClientEvent clientEventProduto = new ClientEvent( "central.recarrega.grade.itens" );
			clientEventProduto.putAttribute( "NUNOTA", iteVO.asBigDecimal("NUNOTA") );
			ctx.getBarramentoRegra().getDadosBarramento().addClientEvent( clientEventProduto ); //Adiciona o client event ao barramento.
		}
		
		for (Iterator iterator = entitiesTGFVAR.iterator(); iterator.hasNext();) {
			DynamicVO tgfVarVO = (DynamicVO) iterator.next();
			try {
				// Each derived item is loaded by the deleted item's NUNOTA and its own SEQUENCIA;
				// if it can no longer be found, the FinderException is swallowed and the loop
				// moves on.
				PersistentLocalEntity itemFilhoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {iteVO.asBigDecimal("NUNOTA"), tgfVarVO.asBigDecimal("SEQUENCIA")});
				itemFilhoEntity.remove();
			} catch (FinderException e) {
				continue;
			}

		}

	}

		
}
