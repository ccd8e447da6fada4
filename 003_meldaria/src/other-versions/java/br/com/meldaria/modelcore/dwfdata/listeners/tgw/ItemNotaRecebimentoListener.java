/*
 * Before a received-item row is inserted or updated, it loads the invoice item with the same
 * NUNOTA and SEQNOTA and takes that item's linked product. It hands that product, with the event's
 * JDBC wrapper, to WmsHelper.validaExigenciaNormaPaletizacao. Anything thrown by the lookup or the
 * helper propagates out of the listener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ItemNotaRecebimentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
			
		validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaNormaPaletizacao(vo, event.getJdbcWrapper());
	}
		
	private void validaNormaPaletizacao(DynamicVO iterVO, JdbcWrapper jdbc) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO iteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", 
				new Object[] { iterVO.asBigDecimal("NUNOTA"), iterVO.asBigDecimal("SEQNOTA") });
		
		DynamicVO produtoVO = iteVO.asDymamicVO("Produto");

		WmsHelper.validaExigenciaNormaPaletizacao(produtoVO, jdbc);

	}
}
