/*
 * Blocks saving a cost-calculation filter row when a FiltroCalculoCusto row with the same TIPFORM,
 * TABELA, CODCHAVE and CODFORM already exists. Insert and update both run the same query through
 * the DWF facade's dynamic finder. Any result aborts the write with a message naming the CODCHAVE
 * as a result center.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FiltroCalculoCustoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validacoes(event);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validacoes(event);
	}
	
	private void validacoes(PersistenceEvent event) throws Exception {
		DynamicVO filtroCalcCusVO = (DynamicVO) event.getVo();
		
		// The values are bound in placeholder order and read from the record being saved, so on
		// update the query uses the new values.
		FinderWrapper finder = new FinderWrapper("FiltroCalculoCusto", " this.TIPFORM = ? AND this.TABELA = ? AND this.CODCHAVE = ? AND this.CODFORM = ?", new Object[] {filtroCalcCusVO.asString("TIPFORM"), filtroCalcCusVO.asString("TABELA"), filtroCalcCusVO.asBigDecimal("CODCHAVE"), filtroCalcCusVO.asBigDecimal("CODFORM")});
		Collection filtrosCalcCus = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		
		if (!filtrosCalcCus.isEmpty()) {
			throw new Exception(new StringBuilder().append("Não é possível inserir o Centro de Resultado \"").append(filtroCalcCusVO.asBigDecimal("CODCHAVE")).append("\", pois já existe neste Filtro. ").toString());
		}
	}
}
