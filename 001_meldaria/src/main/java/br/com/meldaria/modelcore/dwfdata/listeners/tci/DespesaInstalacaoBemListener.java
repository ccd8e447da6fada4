/*
 * Blocks deletion of an installation-expense apportionment while assets still reference it. Before
 * a delete it reads NURATEIO, using zero when it is null, and opens a session on the DWF facade's
 * JdbcWrapper. It then queries TCIDIBI for any row with that number, and a match raises
 * CORE_E00686 and stops the delete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class DespesaInstalacaoBemListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO despesaInstalacaoVo = (DynamicVO) event.getVo();
		BigDecimal nuRateio = despesaInstalacaoVo.asBigDecimalOrZero("NURATEIO");

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		if (temBensCadastrados(jdbc, nuRateio)) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00686",
					new Exception("O Rateio não pode ser removido, pois existem bens cadastrados. Para excluir este rateio remova os bens primeiro."));

		}

	}

	/**
	 * Returns true as soon as TCIDIBI has at least one row for nuRateio; the constant select means
	 * only existence matters. The NativeSql and ResultSet are released in finally on both return
	 * paths.
	 */
	private boolean temBensCadastrados(JdbcWrapper jdbc, BigDecimal nuRateio) throws Exception {

		ResultSet resultado = null;
		NativeSql queryTCIDIBI = null;

		try {

			queryTCIDIBI = new NativeSql(jdbc);
			queryTCIDIBI.appendSql(" SELECT 1 FROM TCIDIBI WHERE NURATEIO = :NURATEIO ");
			queryTCIDIBI.setNamedParameter("NURATEIO", nuRateio);
			resultado = queryTCIDIBI.executeQuery();

			if (!resultado.next()) {

				return false;

			}

			return true;

		} finally {

			NativeSql.releaseResources(queryTCIDIBI);
			JdbcUtils.closeResultSet(resultado);

		}

	}

}
