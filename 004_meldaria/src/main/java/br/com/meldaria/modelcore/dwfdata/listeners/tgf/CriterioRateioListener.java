/*
 * When an apportionment criterion is deleted, removes the rows with ORIGEM 'C' that point to it.
 * The parameter mge.usar.rateio.por.veiculo chooses whether those rows are removed from
 * RateioVeiculo or from RateioRecDesp.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import javax.ejb.FinderException;

public class CriterioRateioListener extends PersistenceEventAdapter implements TransactionListener {
	
	@Override
	public void beforeCommit(TransactionContext t) throws Exception {
		
	}
		
	/**
	 * Runs before the delete, so dependent rows are removed while the criterion still exists.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO criterioRateioVO = (DynamicVO) event.getVo();		
		desvincularRateio(criterioRateioVO);
	}
	
	private void desvincularRateio(DynamicVO criterioRateioVO) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();		
		boolean usaRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		// In both entities the criterion's CODCRITERIO is bound to NUFIN, and only rows with
		// ORIGEM 'C' match.
		String whereSqlDelete = " this.ORIGEM='C' AND NUFIN=? ";
		
		// A FinderException from either removal is swallowed, so the criterion delete goes on even
		// when nothing matched.
		try {
			if (usaRateioPorVeiculo) {
				FinderWrapper finderDelete = new FinderWrapper("RateioVeiculo", whereSqlDelete);
				finderDelete.setFinderArguments(new Object[] { criterioRateioVO.asBigDecimal("CODCRITERIO") });
				dwf.removeByCriteria(finderDelete);
			} else {
				FinderWrapper finderDelete = new FinderWrapper("RateioRecDesp", whereSqlDelete);
				finderDelete.setFinderArguments(new Object[] { criterioRateioVO.asBigDecimal("CODCRITERIO") });				
				dwf.removeByCriteria(finderDelete);
			}		
		} catch (FinderException e) {
			//Nada
		}	
	}
}
