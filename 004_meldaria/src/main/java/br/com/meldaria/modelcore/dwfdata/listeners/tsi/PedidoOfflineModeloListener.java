/*
 * Guards rows of TSIPOM before they are saved, linking each to an order in TGFCAB and managing the
 * PADRAO default flag per CODCONFIG. Before insert, it first requires that the order's TIPMOV is
 * 'Z', then sets or propagates PADRAO. Before update, it acts only when PADRAO is switched on,
 * clearing it on the other rows of the same CODCONFIG. Each private helper gets its own
 * JdbcWrapper from the DWF facade and closes the session in a finally block.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PedidoOfflineModeloListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal codConfig = vo.asBigDecimal("CODCONFIG");
		BigDecimal nunota = vo.asBigDecimal("NUNOTA");

		// The type check runs before any PADRAO handling, so a rejected insert never clears the
		// default flag on other rows.
		if (!isTipoMovZ(nunota)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06364",
					new Exception("O tipo de movimento do pedido modelo precisa ser igual a 'Z'."));
		}

		// The first row of a CODCONFIG always becomes the default: with CODCONFIG 10 and no other
		// rows, PADRAO is set to 'S' whatever value was sent. When other rows exist and PADRAO is
		// not true, nothing else changes.
		if (!this.existsOthersModelos(codConfig, nunota)) {
			vo.setProperty("PADRAO", "S");
		} else if (vo.asBoolean("PADRAO")) {
			this.markOthersModelosAsNotDefault(codConfig, nunota);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Turning PADRAO off does nothing here, so the CODCONFIG can be left without a default
		// row.
		if (event.getModifingFields().isModifing("PADRAO") && vo.asBoolean("PADRAO")) {
			this.markOthersModelosAsNotDefault(vo.asBigDecimal("CODCONFIG"), vo.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * Returns true as soon as one row matches. The NUNOTA filter leaves out the row being saved,
	 * so only other rows of the same CODCONFIG count.
	 */
	private boolean existsOthersModelos(BigDecimal codConfig, BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT 1 FROM TSIPOM WHERE CODCONFIG = :CODCONFIG AND NUNOTA <> :NUNOTA");

			nSql.setNamedParameter("CODCONFIG", codConfig);
			nSql.setNamedParameter("NUNOTA", nunota);

			ResultSet resultSet = nSql.executeQuery();

			if (!resultSet.next()) {
				return false;
			}

			return true;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sets PADRAO to 'N' on the other rows of the CODCONFIG. The row being saved is excluded and
	 * keeps the value held in its VO.
	 */
	private void markOthersModelosAsNotDefault(BigDecimal codConfig, BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql updateSql = new NativeSql(jdbc);
			updateSql.appendSql("UPDATE TSIPOM SET PADRAO = 'N' WHERE CODCONFIG = :CODCONFIG AND NUNOTA <> :NUNOTA");

			updateSql.setNamedParameter("CODCONFIG", codConfig);
			updateSql.setNamedParameter("NUNOTA", nunota);

			updateSql.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private boolean isTipoMovZ(BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql nSql = new NativeSql(jdbc);

			nSql.appendSql("SELECT 1 FROM TGFCAB WHERE NUNOTA = :NUNOTA AND TIPMOV = 'Z'");

			nSql.setNamedParameter("NUNOTA", nunota);

			ResultSet resultSet = nSql.executeQuery();

			if (!resultSet.next()) {
				return false;
			}

			return true;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
