/*
 * Keeps a financial record's discount total in step with its applied discounts. Before any insert
 * or update it sums VLRDESC over the DescontoFinanceiroAplicado rows already stored for the same
 * NUFIN and writes that sum into the Financeiro entity's VLRDESC.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class DescontoFinanceiroAplicadoListener extends PersistenceEventAdapter {

	/**
	 * Running total for one call, reset at the start of atualizaVlrDesc and held on the listener
	 * instance.
	 */
	double somaVlrDesconto;

    @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		atualizaVlrDesc(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		atualizaVlrDesc(vo);
	}
	
	private void atualizaVlrDesc(DynamicVO vo) throws Exception {
		somaVlrDesconto = 0;
		Collection descFinanAplica = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("DescontoFinanceiroAplicado", "this.NUFIN = ?", vo.asBigDecimal("NUFIN")));
		Iterator iterator = descFinanAplica.iterator();
		while (iterator.hasNext()) {	
			
			DynamicVO descFinanAplicVO = (DynamicVO)iterator.next();
			// Sums as double: stored rows of 10.00 and 5.50 give 15.5, which BigDecimal.valueOf
			// keeps as 15.5.
			somaVlrDesconto += descFinanAplicVO.asDouble("VLRDESC");
		}
		
		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUFIN"));
		DynamicVO financeiroVO = (DynamicVO) persistentLocalEntity.getValueObject();
		financeiroVO.setProperty("VLRDESC",BigDecimal.valueOf(somaVlrDesconto));
		// Hands the changed value object back to the entity so the new total is applied to
		// Financeiro.
		persistentLocalEntity.setValueObject((EntityVO)financeiroVO);
	}
}
