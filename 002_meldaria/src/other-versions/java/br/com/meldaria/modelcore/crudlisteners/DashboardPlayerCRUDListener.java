/*
 * Keeps a per-user ORDEM sequence for DashboardPlayer rows. An insert appends after the user's
 * highest ORDEM. An update reorders only when a JapeSession flag asks for a move up, a move down
 * or a move to a given position. A delete shifts the later rows down by one. Neighbouring rows are
 * changed by writing their entities' value objects. The row being saved only has ORDEM set on the
 * VO it arrived with.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class DashboardPlayerCRUDListener extends CRUDServiceListenerAdapter {
	/**
	 * The new row takes the maximum plus one, so with orders 1 to 4 it gets 5. For a user with no
	 * rows, MAX yields SQL NULL, getInt reads it as 0, and the row gets 1.
	 */
	public void beforeInsert(final DynamicVO vo) throws Exception {
		final BigDecimal ordemMaxima = buscaOrdemMaxima((BigDecimal) vo.getProperty("CODUSU"));
		vo.setProperty("ORDEM", ordemMaxima.add(BigDecimal.ONE));
	}

	public void beforeUpdate(final DynamicVO vo) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Moving up swaps with the nearest row at or below current minus one, found by sorting in
		// descending order. For example, current 3 becomes 2 and that neighbour takes 3. If no row
		// is found, nothing changes.
		if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_UP", Boolean.FALSE)) {
			final BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			final BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			final BigDecimal novaOrdem = ordemCorrente.subtract(BigDecimal.ONE);
			final FinderWrapper finderWrapper = new FinderWrapper(
					"DashboardPlayer", "this.CODUSU = ? AND this.ORDEM <= ?", new Object[] {
							codUsu, novaOrdem
					});
			finderWrapper.setOrderBy("ORDEM DESC");
			final Collection<PersistentLocalEntity> entitys = dwfEntityFacade
					.findByDynamicFinder(finderWrapper);
			if (!entitys.isEmpty()) {
				vo.setProperty("ORDEM", novaOrdem);
				final PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) entitys
						.iterator().next();
				final DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity.getValueObject();
				slideAnteriorVO.setProperty("ORDEM", ordemCorrente);
				slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
			}
		} else {
			// Moving down mirrors moving up, using the nearest row at or above current plus one.
			// The flags are tested in the order up, down, to, and only the first true one is acted
			// on.
			if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_DOWN", Boolean.FALSE)) {
				final BigDecimal codUsu = vo.asBigDecimal("CODUSU");
				final BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
				final BigDecimal novaOrdem = ordemCorrente.add(BigDecimal.ONE);
				final FinderWrapper finderWrapper = new FinderWrapper(
						"DashboardPlayer", "this.CODUSU = ? AND this.ORDEM >= ?", new Object[] {
								codUsu, novaOrdem
						});
				finderWrapper.setOrderBy("ORDEM");
				final Collection<PersistentLocalEntity> entitys = dwfEntityFacade
						.findByDynamicFinder(finderWrapper);
				if (!entitys.isEmpty()) {
					vo.setProperty("ORDEM", novaOrdem);
					final PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) entitys
							.iterator().next();
					final DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity
							.getValueObject();
					slideAnteriorVO.setProperty("ORDEM", ordemCorrente);
					slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
				}
			} else {
				// ordenaItens first shifts the rows lying between the old and new positions. This
				// row then takes the requested position, capped at the maximum plus one. For
				// example, a request for 9 against a cap of 6 yields 6.
				if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_TO", Boolean.FALSE)) {
					final BigDecimal novaOrdem = JapeSession
							.getPropertyAsBigDecimal("DashboardPlayer.MOVE_TO.novaOrdem");
					final BigDecimal codUsu = vo.asBigDecimal("CODUSU");
					final BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
					ordenaItens(codUsu, ordemCorrente, novaOrdem);
					final BigDecimal ordemMaxima = buscaOrdemMaxima(codUsu).add(BigDecimal.ONE);
					if (novaOrdem.compareTo(ordemMaxima) > 0) {
						vo.setProperty("ORDEM", ordemMaxima);
					} else {
						vo.setProperty("ORDEM", novaOrdem);
					}
				}
			}
		}
	}

	/**
	 * The rows after this one are shifted down by one, using a target just past the current
	 * maximum, and this row's ORDEM is set to that target. For example, deleting 2 from orders 1
	 * to 5 turns 3, 4 and 5 into 2, 3 and 4.
	 */
	public void beforeDelete(final DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			final BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			final BigDecimal novaOrdem = buscaOrdemMaxima(codUsu).add(BigDecimal.ONE);
			ordenaItens(codUsu, ordemCorrente, novaOrdem);
			vo.setProperty("ORDEM", novaOrdem);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Opens a gap for a row moving from ordemCorrente to novaOrdem. When moving later, the rows in
	 * (current, new] each drop by one. When moving earlier, the rows in [new, current) each rise
	 * by one. Equal positions touch nothing. For example, current 2 with new 4 turns orders 3 and
	 * 4 into 2 and 3.
	 */
	private void ordenaItens(final BigDecimal codUsu, final BigDecimal ordemCorrente,
			final BigDecimal novaOrdem) throws Exception {
		Collection<PersistentLocalEntity> entitys = null;
		if (novaOrdem.compareTo(ordemCorrente) > 0) {
			final FinderWrapper finder = new FinderWrapper("DashboardPlayer",
					"this.CODUSU = ? AND this.ORDEM > ? AND this.ORDEM <= ?",
					new Object[] {
							codUsu, ordemCorrente, novaOrdem
					});
			finder.setOrderBy("this.ORDEM");
			entitys = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			if (!entitys.isEmpty()) {
				final Iterator iterator = entitys.iterator();
				while (iterator.hasNext()) {
					final PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) iterator
							.next();
					final DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity
							.getValueObject();
					final BigDecimal ordemAtualDoItem = slideAnteriorVO.asBigDecimal("ORDEM");
					slideAnteriorVO.setProperty("ORDEM", ordemAtualDoItem.subtract(BigDecimal.ONE));
					slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
				}
			}
		} else {
			if (novaOrdem.compareTo(ordemCorrente) < 0) {
				final FinderWrapper finder = new FinderWrapper("DashboardPlayer",
						"this.CODUSU = ? AND this.ORDEM >= ? AND this.ORDEM < ?", new Object[] {
								codUsu, novaOrdem, ordemCorrente
						});
				finder.setOrderBy("this.ORDEM DESC");
				entitys = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
				if (!entitys.isEmpty()) {
					PersistentLocalEntity slideAnteriorEntity = null;
					DynamicVO slideAnteriorVO = null;
					BigDecimal ordemAtualDoItem = null;
					final Iterator iterator = entitys.iterator();
					while (iterator.hasNext()) {
						slideAnteriorEntity = (PersistentLocalEntity) iterator.next();
						slideAnteriorVO = (DynamicVO) slideAnteriorEntity.getValueObject();
						ordemAtualDoItem = slideAnteriorVO.asBigDecimal("ORDEM");
						slideAnteriorVO.setProperty("ORDEM", ordemAtualDoItem.add(BigDecimal.ONE));
						slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
					}
				}
			}
		}
	}

	/**
	 * Reads MAX(ORDEM) for the user through a named parameter and closes the JDBC session even
	 * when the query fails. The result defaults to 1 only when the query returns no row.
	 */
	private BigDecimal buscaOrdemMaxima(final BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal ordemMaxima = BigDecimal.ONE;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final NativeSql queUltimoSlide = new NativeSql(jdbc);
			queUltimoSlide.appendSql("SELECT MAX(ORDEM) FROM TSITVP WHERE CODUSU = :CODUSU");
			queUltimoSlide.setNamedParameter("CODUSU", codUsu);
			final ResultSet rsQueUltimoSlide = queUltimoSlide.executeQuery();
			if (rsQueUltimoSlide.next()) {
				ordemMaxima = new BigDecimal(rsQueUltimoSlide.getInt(1));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return ordemMaxima;
	}
}
