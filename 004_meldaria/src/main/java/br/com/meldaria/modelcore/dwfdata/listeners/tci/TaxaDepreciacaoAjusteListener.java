package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.ProdutoListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class TaxaDepreciacaoAjusteListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO taxaDepreciacaoAjusteVO = (DynamicVO) event.getVo();

		if (taxaDepreciacaoAjusteVO.asTimestamp("DTINICIO") != null) {
			taxaDepreciacaoAjusteVO.setProperty("DTINICIO",
					new Timestamp(
							TimeUtils.set(taxaDepreciacaoAjusteVO.asTimestamp("DTINICIO").getTime(), 1, 5)));
		}

		boolean inserirTCIBEM = (null == NativeSql.getColumnValue("1", "TCIBEM", "CODPROD=? AND CODBEM='<TODOS>'",
				new Object[] { taxaDepreciacaoAjusteVO.getProperty("CODPROD") }, dwfEntityFacade.getJdbcWrapper()));

		if (inserirTCIBEM) {
			// The VO holds only default values plus CODPROD and USOPROD, and is passed to the
			// helper rather than saved here.
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Produto");
			produtoVO.setProperty("CODPROD", taxaDepreciacaoAjusteVO.getProperty("CODPROD"));
			produtoVO.setProperty("USOPROD", "I");
			ProdutoListener.inserirImobilizadoTodos(produtoVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();

		// The date is adjusted only when DTINICIO is in the change set. The reevaluation flag is
		// set even when the new value is null.
		if (modifingFields.isModifing("DTINICIO")) {
			DynamicVO taxaDepreciacaoVO = (DynamicVO) event.getVo();

			if (taxaDepreciacaoVO.asTimestamp("DTINICIO") != null) {
				taxaDepreciacaoVO.setProperty("DTINICIO", new Timestamp(
						TimeUtils.set(taxaDepreciacaoVO.asTimestamp("DTINICIO").getTime(), 1, 5)));
			}

			modifingFields.setReavaliate(true);
		}
	}
}
