/*
 * Applies a duplicate check to nature rows of a cost-calculation filter. Before insert or update,
 * it queries FiltroCalculoCusto for a row matching TIPFORM, TABELA, CODCHAVE and CODFORM. If any
 * row exists, it aborts with a message naming the CODCHAVE as a nature.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FiltroCalculoCustoNatListener extends PersistenceEventAdapter {
	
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
		
		// Targets the FiltroCalculoCusto entity by name, with the same query text used for
		// result-center rows.
		FinderWrapper finder = new FinderWrapper("FiltroCalculoCusto", " this.TIPFORM = ? AND this.TABELA = ? AND this.CODCHAVE = ? AND this.CODFORM = ?", new Object[] {filtroCalcCusVO.asString("TIPFORM"), filtroCalcCusVO.asString("TABELA"), filtroCalcCusVO.asBigDecimal("CODCHAVE"), filtroCalcCusVO.asBigDecimal("CODFORM")});
		Collection filtrosCalcCus = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		
		if (!filtrosCalcCus.isEmpty()) {
			throw new Exception(new StringBuilder().append("Não é possível inserir a Natureza \"").append(filtroCalcCusVO.asBigDecimal("CODCHAVE")).append("\", pois ela já existe neste Filtro. ").toString());
		}
	}
}
