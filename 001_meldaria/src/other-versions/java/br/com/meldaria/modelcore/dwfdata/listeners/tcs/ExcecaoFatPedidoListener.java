/*
 * Keeps billing-exception rows in TCSFAT in step with the exception record for an order NUNOTA,
 * and stamps who changed the record and when. Insert creates the rows, update only re-stamps, and
 * afterDelete removes the rows again.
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
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Selects items of service orders linked to this NUNOTA that are neither charged nor
		// rework and have no TCSFAT row yet, so existing rows are not duplicated: with items 1, 2
		// and 3 where item 2 already has a row, only 1 and 3 get one.
		FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "OrdemServico->NUNOTA = ? "
				+ "AND this.COBRAR = 'N' "
				+ "AND this.RETRABALHO = 'N' "
				+ "AND NOT EXISTS "
				+ "(SELECT 1 "
				+ "FROM TCSFAT "
				+ "WHERE NUMOS = this.NUMOS AND NUMITEM = this.NUMITEM)",
				vo.asBigDecimal("NUNOTA"));
		Collection<DynamicVO> itemsOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		if (!itemsOS.isEmpty()) {
			NativeSql sqlInsTCSFAT = new NativeSql(event.getJdbcWrapper());
			sqlInsTCSFAT.appendSql("INSERT INTO TCSFAT ");
			sqlInsTCSFAT.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA, EXCECAOFAT) ");
			sqlInsTCSFAT.appendSql("VALUES ");
			sqlInsTCSFAT.appendSql("  (?, ?, ?, ?, ?, ?) ");
			// One statement is reused for every item, so parameters are cleared before each row;
			// NUFINPROVISAO and NUFINREAL are written as zero and EXCECAOFAT as 'S'.
			sqlInsTCSFAT.setReuseStatements(true);

			for (DynamicVO itemOrdemServicoVO : itemsOS) {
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

		this.registrarAlteracao(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		this.registrarAlteracao(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		NativeSql sqlDelTCSFAT = new NativeSql(event.getJdbcWrapper());
		sqlDelTCSFAT.appendSql("DELETE FROM TCSFAT");
		// Only rows flagged EXCECAOFAT 'S' for this NUNOTA are deleted, leaving other TCSFAT rows
		// of the same order in place.
		sqlDelTCSFAT.appendSql(" WHERE NUNOTA = ? AND EXCECAOFAT = 'S'");
		sqlDelTCSFAT.addParameter(vo.asBigDecimal("NUNOTA"));
		sqlDelTCSFAT.executeUpdate();
	}

	/**
	 * Shared by insert and update: overwrites CODUSU with the logged user and DHALTER with the
	 * current time.
	 */
	private void registrarAlteracao(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}
	
}
