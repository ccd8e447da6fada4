/*
 * On insert, fills a record's NUMNOTA and DTNEG from its CabecalhoNota header when either value is
 * missing. After delete, removes the linked Financeiro entry when the configuration enables
 * cascading.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.mgeliv.model.ApuracaoDivergenciaICMSSTConfig;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ApuracaoDivergenciaICMSSTListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		vincularInfoNota(vo);
	}

	/**
	 * Complementa o número e a data da nota
	 */
	private void vincularInfoNota(DynamicVO vo) throws Exception {

		// Both fields are copied from the header when either is empty, so a value already filled
		// is replaced by the header's value.
		if (BigDecimalUtil.isEmpty(vo.asBigDecimal("NUMNOTA")) || vo.asTimestamp("DTNEG") == null) {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
			vo.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
			vo.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ApuracaoDivergenciaICMSSTConfig config = new ApuracaoDivergenciaICMSSTConfig();

		// The configuration is read on each delete, and the financial entry is removed only after
		// the record itself is gone.
		if (config.isExcluirFinanceiroEmCascata()) {

			this.excluirFinanceiroApuracao(vo);

		}
	}

	private void excluirFinanceiroApuracao(final DynamicVO vo) throws Exception {

		// A missing NUFIN becomes zero instead of null, so the emptiness check below never
		// receives null.
		BigDecimal nuFinanceiro = vo.asBigDecimalOrZero("NUFIN");

		if (!BigDecimalUtil.isEmpty(nuFinanceiro)) {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			dwf.removeEntity("Financeiro", new Object[] { nuFinanceiro });
		}

	}

}
