/*
 * Runs one check before each insert, update and delete. The record's CODPROD and VARIACAO,
 * together with a NativeSql built on the event's JDBC wrapper, are passed to
 * FluxoOSHelper.validarOSEmAndamento. The three handlers are identical, so a change to the check
 * has to be made in all of them.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.FluxoOSHelper;

import java.math.BigDecimal;

public class TransicaoPorFluxoProcessoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) vo.getProperty("VARIACAO");
			// The query runs on the event's own JDBC wrapper, which is the connection carrying the
			// pending write.
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

			FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
		} catch (Exception e) {
			// Catching Exception sends checked and runtime failures from the check alike through
			// throwMe.
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) vo.getProperty("VARIACAO");
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

			FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
			BigDecimal variacao = (BigDecimal) vo.getProperty("VARIACAO");
			NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());

			FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}

	}

}
