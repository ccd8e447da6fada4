/*
 * Applies a uniqueness check on insert and update through validacoes. It looks up
 * FiltroCalculoCusto rows that match the incoming TIPFORM, TABELA, CODCHAVE and CODFORM. If any
 * exist, it throws CORE_E04273 with the CODCHAVE in the message.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class FiltroCalculoCustoNatListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.validacoes(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validacoes(event);
	}
	
	// impede Natureza repetida no mesmo Filtro
	private void validacoes(PersistenceEvent event) throws Exception {
		DynamicVO filtroCalcCusVO = (DynamicVO) event.getVo();
		
		// This queries the entity FiltroCalculoCusto on the same four fields as the other filter
		// listener, so rows saved through either listener count here when those values coincide.
		FinderWrapper finder = new FinderWrapper(
											"FiltroCalculoCusto",
											" this.TIPFORM = ? AND this.TABELA = ? AND this.CODCHAVE = ? AND this.CODFORM = ?",
											new Object[] { filtroCalcCusVO.asString("TIPFORM"),
														   filtroCalcCusVO.asString("TABELA"),
														   filtroCalcCusVO.asBigDecimal("CODCHAVE"), 
														   filtroCalcCusVO.asBigDecimal("CODFORM") 
												}
							);
		
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> filtrosCalcCus = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		// Any match, even a single one, blocks the save.
		if (!filtrosCalcCus.isEmpty()){
			throw SKError.registry(TSLevel.ERROR, "CORE_E04273", new Exception(
					"Não é possível inserir a Natureza \""+filtroCalcCusVO.asBigDecimal("CODCHAVE")+"\", pois ela já existe neste Filtro. "));
		}
	}

}
