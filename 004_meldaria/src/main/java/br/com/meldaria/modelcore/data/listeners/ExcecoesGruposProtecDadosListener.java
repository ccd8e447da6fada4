/*
 * Keeps at most one group exception per classification and group pair. Before insert or update it
 * queries TSIEXG for a row with the same CODCLA and CODGRUPO and fails if one exists. After
 * insert, update or delete it clears the ProtecDataUtil cache.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ProtecDataUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ExcecoesGruposProtecDadosListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		verificaConstraints(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		verificaConstraints(event);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	private void invokeAnonymizationOfData(PersistenceEvent event) throws Exception {
		if (event != null) {
			ProtecDataUtil.resetCache();
		}
	}

	private void verificaConstraints(PersistenceEvent event) throws PersistenceException {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Missing values become zero, so a record without them is checked against rows with code
		// 0.
		BigDecimal CODCLA = vo.asBigDecimalOrZero("CODCLA");
		BigDecimal CODGRUPO = vo.asBigDecimalOrZero("CODGRUPO");

		// The BigDecimal's string form goes straight into the SQL; for CODCLA 3 and CODGRUPO 7 it
		// reads SELECT 1 FROM TSIEXG WHERE CODCLA = 3 AND CODGRUPO = 7.
		String query = "SELECT 1 FROM TSIEXG WHERE CODCLA = " + CODCLA + " AND CODGRUPO = " + CODGRUPO;

		if (ProtecDataUtil.executeQueriesAndReturnsBoolean(query)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07057",
					new PersistenceException(
							"Já existe uma exceção de grupo com essa classificação, por favor, selecione outra classificação."));
		}

	}

}
