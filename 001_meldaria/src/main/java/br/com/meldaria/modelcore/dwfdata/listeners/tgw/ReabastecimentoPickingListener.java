/*
 * Before a replenishment record is inserted or updated, this listener rejects a receiving address
 * that equals its supplying address. It also rejects a receiving address that already acts as a
 * supplier in another TGWREP row. Both checks run in this order on insert and on update, and each
 * fails with a registered PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class ReabastecimentoPickingListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();

		validaCodEnd((DynamicVO) event.getVo());
		setCodEndPulmaoPicking(vo, jdbc);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();

		validaCodEnd((DynamicVO) event.getVo());
		setCodEndPulmaoPicking(vo, jdbc);

	}

	// Valida que o endereço não seja cadastrado para reabastecer ele mesmo
	private void validaCodEnd(DynamicVO vo) throws Exception {

		if (vo.asBigDecimal("CODENDRECEP").equals(vo.asBigDecimal("CODENDCEDE"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00279", new PersistenceException(String.format("O endereço: [%s] não pode ser cadastrado para reabastecer ele mesmo.", vo.asBigDecimal("CODENDRECEP"))));
		}

	}

	// verifica se o endereço-picking já não foi atribuído como
	// o reabastecimento de outro endereço-picking
	private void setCodEndPulmaoPicking(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT REP.CODENDRECEP");
			sql.appendSql(" , REP.CODENDCEDE");
			sql.appendSql(" FROM TGWREP REP");
			// Example: if a row has CODENDRECEP 10 and CODENDCEDE 20, a new row receiving into 20
			// finds that row and fails with CORE_E00280, naming 20 as the picking and 10 as the
			// one it replenishes.
			sql.appendSql(" WHERE CODENDCEDE = :CODENDRECEP");

			sql.setNamedParameter("CODENDRECEP", vo.asBigDecimal("CODENDRECEP"));
			rset = sql.executeQuery();

			// Only the first matching row is reported, and the message takes both addresses from
			// that existing row, not from the record being saved.
			if (rset.next()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00280", new PersistenceException(String.format("O Picking [%s] já está cadastrado como Reabastecimento do Picking: [%s], e não pode ser reutilizado.", rset.getString("CODENDCEDE"), rset.getString("CODENDRECEP"))));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
	}

}
