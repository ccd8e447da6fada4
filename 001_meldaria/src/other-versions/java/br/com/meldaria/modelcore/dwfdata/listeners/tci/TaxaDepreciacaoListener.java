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

public class TaxaDepreciacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO taxaDepreciacaoVO = (DynamicVO) event.getVo();

		if (taxaDepreciacaoVO.asTimestamp("DTINICIO") != null) {
			taxaDepreciacaoVO.setProperty("DTINICIO", new Timestamp(
					TimeUtils.set(taxaDepreciacaoVO.asTimestamp("DTINICIO").getTime(), 1, 5)));
		}

		boolean inserirTCIBEM = null == NativeSql.getColumnValue("1", "TCIBEM", "CODPROD=? AND CODBEM='<TODOS>'",
				new Object[] { taxaDepreciacaoVO.getProperty("CODPROD") }, dwfEntityFacade.getJdbcWrapper());

		if (inserirTCIBEM) {
			// Only CODPROD and USOPROD "I" are set on a default Produto instance; this method just
			// passes the VO to ProdutoListener.
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Produto");
			produtoVO.setProperty("CODPROD", taxaDepreciacaoVO.getProperty("CODPROD"));
			produtoVO.setProperty("USOPROD", "I");
			ProdutoListener.inserirImobilizadoTodos(produtoVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing("DTINICIO")) {
			DynamicVO taxaDepreciacaoVO = (DynamicVO) event.getVo();
			if (taxaDepreciacaoVO.asTimestamp("DTINICIO") != null) {
				taxaDepreciacaoVO.setProperty("DTINICIO", new Timestamp(
						TimeUtils.set(taxaDepreciacaoVO.asTimestamp("DTINICIO").getTime(), 1, 5)));
			}
			// Marks the modified fields for reevaluation, because DTINICIO was rewritten on the VO
			// after the change was recorded.
			modifingFields.setReavaliate(true);
		}
	}

}
