/*
 * Blocks changes to a purchase planning's CONFIG once orders exist for it. Before an update that
 * modifies CONFIG, it searches for CabecalhoNota rows with the same NUPCA and throws if it finds
 * any. Updates that leave CONFIG untouched skip the query.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class PlanejamentoCompraListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO planejamentoVO = (DynamicVO) event.getVo();

		if(modFields.isModifing("CONFIG")){
			Collection<DynamicVO> cabVos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUPCA = ?", planejamentoVO.asBigDecimal("NUPCA")));
			
			if(!cabVos.isEmpty()){
				throw new Exception("Planejamento de compras ja possui pedidos lançados. Não é permitido alterar a configuração");
			}
		}
		
	}

}
