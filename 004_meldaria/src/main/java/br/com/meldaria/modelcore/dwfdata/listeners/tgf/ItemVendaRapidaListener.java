/*
 * Locks the items of a quick-sale header once the header carries an order number. Before an
 * insert, update or delete, the CabecalhoVendaRapida found by the item's NUCVR is loaded, and a
 * positive NUNOTA on it makes the operation fail with CORE_E07934. Deleting an item that passes
 * this check also removes its ImpostoItemVR rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ItemVendaRapidaListener extends PersistenceEventAdapter {
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoVendaRapida", new Object[]{itemVO
						.asBigDecimal("NUCVR")});

    // asBigDecimalOrZero treats a header without NUNOTA as zero, so the delete goes ahead.
    if (cabVRVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
      exceptPedidoDeVendaExistente(itemVO.asBigDecimal("NUNOTA"));
    }

		BigDecimal nuCVR = itemVO.asBigDecimal("NUCVR");
		BigDecimal seqIVR = itemVO.asBigDecimal("SEQIVR");

		// Tax rows are matched on both NUCVR and SEQIVR, so only this item's taxes are removed,
		// and only after the order check above has passed.
		dwfFacade
				.removeByCriteria(new FinderWrapper(
						"ImpostoItemVR",
						"this.NUCVR = ? AND this.SEQIVR = ? ",
						new Object[] {nuCVR,
								seqIVR}));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoVendaRapida", new Object[]{itemVO
						.asBigDecimal("NUCVR")});

    // An update that itself changes NUNOTA is not blocked by this check, even when the header
    // already has an order number.
    if ((!event.getModifingFields().isModifingAny("NUNOTA"))
        && (cabVRVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0)) {
      exceptPedidoDeVendaExistente(itemVO.asBigDecimal("NUNOTA"));
    }
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO itemVO = (DynamicVO) event.getVo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoVendaRapida", new Object[]{itemVO
						.asBigDecimal("NUCVR")});

    if (cabVRVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
      exceptPedidoDeVendaExistente(cabVRVO.asBigDecimal("NUNOTA"));
    }
	}
	
	/**
	 * Never returns normally: it always throws the registered IllegalStateException, with the
	 * given number placed in the message.
	 */
	private void exceptPedidoDeVendaExistente(BigDecimal nuNota) {
	    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
	        "CORE_E07934",
	        new IllegalStateException("Não é possível alterar este registro, pois ele já gerou um pedido na Central de Vendas. Para fazer modificações, por favor, exclua o pedido de venda número "
	            + nuNota + ", em seguida faça as alterações necessárias através da Venda Assistida."));		
	}

}
