/*
 * Keeps billing-exception rows in TCSFAT in step with the record this listener watches, keyed by
 * its NUNOTA. On insert it looks up the service-order items of that NUNOTA that are neither
 * charged nor rework and have no TCSFAT row yet, and writes one row per item flagged EXCECAOFAT
 * 'S'. On delete it removes exactly those flagged rows. Insert and update both stamp the record
 * with the session user and the current time.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ExcecaoFatPedidoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Matches items through the OrdemServico link on NUNOTA. The NOT EXISTS clause skips items
		// already in TCSFAT, so a repeated insert for the same NUNOTA adds no second row for an
		// item.
		final FinderWrapper finder = new FinderWrapper("ItemOrdemServico",
				"OrdemServico->NUNOTA = ? " +
						"AND this.COBRAR = 'N' " +
						"AND this.RETRABALHO = 'N' " +
						"AND NOT EXISTS (SELECT 1 FROM TCSFAT WHERE NUMOS = this.NUMOS AND NUMITEM = this.NUMITEM)",
				vo.asBigDecimal("NUNOTA"));

		final Collection<DynamicVO> itemsOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if (!itemsOS.isEmpty()) {
			final NativeSql sqlInsTCSFAT = new NativeSql(event.getJdbcWrapper());
			sqlInsTCSFAT.appendSql("INSERT INTO TCSFAT ");
			sqlInsTCSFAT.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA, EXCECAOFAT) ");
			sqlInsTCSFAT.appendSql("VALUES ");
			sqlInsTCSFAT.appendSql("  (?, ?, ?, ?, ?, ?) ");
			sqlInsTCSFAT.setReuseStatements(true);

			for (final DynamicVO itemOrdemServicoVO : itemsOS) {
				// Parameters are cleared on each pass so the reused statement binds only this
				// item's six values, in column order; both financial numbers start at zero.
				sqlInsTCSFAT.cleanParameters();
				sqlInsTCSFAT.addParameter(itemOrdemServicoVO.asBigDecimal("NUMOS"));
				sqlInsTCSFAT.addParameter(itemOrdemServicoVO.asBigDecimal("NUMITEM"));
				sqlInsTCSFAT.addParameter(BigDecimal.ZERO);
				sqlInsTCSFAT.addParameter(BigDecimal.ZERO);
				sqlInsTCSFAT.addParameter(vo.asBigDecimal("NUNOTA"));
				sqlInsTCSFAT.addParameter("S");

				sqlInsTCSFAT.executeUpdate();
			}
		}

		// Runs whether or not any item was found, so the user and time stamp is set even when
		// nothing is written to TCSFAT.
		this.registrarAlteracao(vo);
	}


	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		this.registrarAlteracao(vo);
	}


	public void afterDelete(final PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final NativeSql sqlDelTCSFAT = new NativeSql(event.getJdbcWrapper());
		sqlDelTCSFAT.appendSql("DELETE FROM TCSFAT");
		// Only rows flagged 'S' are removed, so TCSFAT rows for the same NUNOTA that carry another
		// EXCECAOFAT value stay.
		sqlDelTCSFAT.appendSql(" WHERE NUNOTA = ? AND EXCECAOFAT = 'S'");
		sqlDelTCSFAT.addParameter(vo.asBigDecimal("NUNOTA"));
		sqlDelTCSFAT.executeUpdate();
	}


	private void registrarAlteracao(final DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

}
