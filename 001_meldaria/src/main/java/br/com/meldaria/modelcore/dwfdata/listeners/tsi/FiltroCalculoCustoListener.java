/*
 * Stops a row from being saved when a FiltroCalculoCusto row already has the same TIPFORM, TABELA,
 * CODCHAVE and CODFORM. Insert and update both delegate to validacoes. It builds a parameterised
 * dynamic finder from the incoming value object and runs it through the DWF facade. If any row
 * comes back, it throws CORE_E03367 with the CODCHAVE in the message.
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

public class FiltroCalculoCustoListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.validacoes(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validacoes(event);
	}
	
	// impede Centro de Resultado repetido no mesmo Filtro
	private void validacoes(PersistenceEvent event) throws Exception {
		DynamicVO filtroCalcCusVO = (DynamicVO) event.getVo();
		
		// The parameters bind by position, so their order must match the four placeholders in the
		// where clause.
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
		// One match is enough to refuse, and the rows found are not inspected further.
		if (!filtrosCalcCus.isEmpty()){
			throw SKError.registry(TSLevel.ERROR, "CORE_E03367", new Exception(
					"Não é possível inserir o Centro de Resultado \""+filtroCalcCusVO.asBigDecimal("CODCHAVE")+"\", pois já existe neste Filtro. "));
		}
	}

}
