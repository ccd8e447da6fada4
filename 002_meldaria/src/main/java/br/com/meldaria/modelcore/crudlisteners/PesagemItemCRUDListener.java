/*
 * Fills a transient SALDODISP column on weighing-item rows after they are read, using the stock
 * balance of each row's contract, when the parameter mgearmazenagem.exibe.saldo.pesagem is on. The
 * facade and JDBC wrapper are taken once in the constructor and reused. afterResult opens the
 * wrapper's session before the lookups and closes it in finally, even when a lookup fails.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class PesagemItemCRUDListener extends DatasetCRUDListenerAdapter {

	EntityFacade dwfEntityFacade;
	JdbcWrapper jdbc = null;

	public PesagemItemCRUDListener() {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		try {
			jdbc.openSession();
			if (MGECoreParameter.getParameterAsBoolean("mgearmazenagem.exibe.saldo.pesagem")) {
				Iterator<DynamicVO> iterator = (Iterator<DynamicVO>) result.iterator();
				while (iterator.hasNext()) {
					DynamicVO pesagemItemVO = iterator.next();
					// The balance is looked up once per row, so a result of n rows makes n helper
					// calls on the shared session.
					BigDecimal saldoEstoque = ArmazensGeraisHelper.getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, pesagemItemVO.asBigDecimal("NUMCONTRATO"));
					pesagemItemVO.setAceptTransientProperties(true);
					// A zero balance leaves SALDODISP unset instead of showing 0.
					if (BigDecimal.ZERO.compareTo(saldoEstoque) != 0)
						pesagemItemVO.setProperty("SALDODISP", saldoEstoque);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
