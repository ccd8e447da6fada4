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

/**
 * Keeps each user's dashboard items in a sequence through ORDEM. Moves, reorders and deletes shift
 * the neighbouring items.
 */
public class DashboardPlayerCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeInsert(final DynamicVO vo) throws Exception {
		// A new item always goes to the end. With no items, MAX is NULL, getInt reads it as 0, and
		// the first item gets ORDEM 1.
		BigDecimal ordemMaxima = buscaOrdemMaxima((BigDecimal) vo.getProperty("CODUSU"));
		vo.setProperty("ORDEM", ordemMaxima.add(BigDecimal.ONE));
	}

	@Override
	public void beforeUpdate(final DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Ação de mover opção para cima
		if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_UP", Boolean.FALSE)) {
			BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			BigDecimal novaOrdem = ordemCorrente.subtract(BigDecimal.ONE);

			// Takes the nearest item at or above the previous position and swaps ORDEM with it. At
			// the top, nothing is found and ORDEM stays the same.
			FinderWrapper finderWrapper = new FinderWrapper("DashboardPlayer", "this.CODUSU = ? AND this.ORDEM <= ?",
					new Object[] { codUsu, novaOrdem });
			finderWrapper.setOrderBy("ORDEM DESC");
			// Recuperando a opção anterior a atual.
			Collection<PersistentLocalEntity> entitys = dwfEntityFacade.findByDynamicFinder(finderWrapper);

			if (!entitys.isEmpty()) {
				// Fazendo a inversão de posição. A atual vai para a posição anterior.
				vo.setProperty("ORDEM", novaOrdem);

				// The neighbour receives the current item's old ORDEM, whatever its own ORDEM was.
				PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) entitys.iterator().next();
				DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity.getValueObject();
				slideAnteriorVO.setProperty("ORDEM", ordemCorrente);
				slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
			}
			// Ação de mover opção para baixo
		} else if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_DOWN", Boolean.FALSE)) {
			BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			BigDecimal novaOrdem = ordemCorrente.add(BigDecimal.ONE);

			// Mirror of MOVE_UP: swaps with the nearest item at or below the next position.
			FinderWrapper finderWrapper = new FinderWrapper("DashboardPlayer", "this.CODUSU = ? AND this.ORDEM >= ?",
					new Object[] { codUsu, novaOrdem });
			finderWrapper.setOrderBy("ORDEM");
			// Recuperando a opção posterior a atual.
			Collection<PersistentLocalEntity> entitys = dwfEntityFacade.findByDynamicFinder(finderWrapper);

			if (!entitys.isEmpty()) {
				vo.setProperty("ORDEM", novaOrdem);

				PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) entitys.iterator().next();
				DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity.getValueObject();
				slideAnteriorVO.setProperty("ORDEM", ordemCorrente);
				slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
			}
			// Ação de alterar opção de posição (quando existe opções ocultas)
		} else if (JapeSession.getPropertyAsBoolean("DashboardPlayer.MOVE_TO", Boolean.FALSE)) {
			// Used when hidden items make a plain swap unsuitable. The items in between shift
			// first, then this item takes the target slot.
			BigDecimal novaOrdem = JapeSession.getPropertyAsBigDecimal("DashboardPlayer.MOVE_TO.novaOrdem");
			BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			// Faz o ordenamento dos itens
			ordenaItens(codUsu, ordemCorrente, novaOrdem);
			// Verifica se a nova ordem é maior que a última opção existente (novaOrdem >
			// ordemMaxima + 1)
			// em caso positivo, então faz com que o novo vá para o último da fila
			BigDecimal ordemMaxima = buscaOrdemMaxima(codUsu).add(BigDecimal.ONE);
			// A target past the end is clamped. For example, with a maximum of 5 and novaOrdem 9,
			// ORDEM becomes 6.
			if (novaOrdem.compareTo(ordemMaxima) > 0) {
				vo.setProperty("ORDEM", ordemMaxima);
			} else {
				vo.setProperty("ORDEM", novaOrdem);
			}
		}

	}

	@Override
	public void beforeDelete(final DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = vo.asBigDecimal("CODUSU");
			BigDecimal ordemCorrente = vo.asBigDecimal("ORDEM");
			// Calculando ordem máxima atual para efeito de retornar a opção excluída para
			// o final da lista
			BigDecimal novaOrdem = buscaOrdemMaxima(codUsu).add(BigDecimal.ONE);
			// Ordenando os itens
			ordenaItens(codUsu, ordemCorrente, novaOrdem);
			// setando a posição do último item pois foi excluído
			vo.setProperty("ORDEM", novaOrdem);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * método que ordena as opções de usuário considerando a ordem inicial e a nova
	 * posição da ordem
	 */
	private void ordenaItens(final BigDecimal codUsu, final BigDecimal ordemCorrente, final BigDecimal novaOrdem)
			throws Exception {
		Collection<PersistentLocalEntity> entitys = null;

		// Considerando a ordem atual menor que a nova ordem, então deve-se
		// descontar uma opção posterior que está entre a ordem atual e a novaOrdem
		if (novaOrdem.compareTo(ordemCorrente) > 0) {

			Object[] parameters = new Object[] { codUsu, ordemCorrente, novaOrdem };
			FinderWrapper finder = new FinderWrapper("DashboardPlayer",
					"this.CODUSU = ? AND this.ORDEM > ? AND this.ORDEM <= ?", parameters);
			finder.setOrderBy("this.ORDEM");
			entitys = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

			if (!entitys.isEmpty()) {
				Iterator iterator = entitys.iterator();

				while (iterator.hasNext()) {
					PersistentLocalEntity slideAnteriorEntity = (PersistentLocalEntity) iterator.next();
					DynamicVO slideAnteriorVO = (DynamicVO) slideAnteriorEntity.getValueObject();
					BigDecimal ordemAtualDoItem = slideAnteriorVO.asBigDecimal("ORDEM");
					slideAnteriorVO.setProperty("ORDEM", ordemAtualDoItem.subtract(BigDecimal.ONE));
					slideAnteriorEntity.setValueObject((EntityVO) slideAnteriorVO);
				}
			}

		} else if (novaOrdem.compareTo(ordemCorrente) < 0) {
			// considerando a ordem atual maior que a nova ordem, então deve-se somar uma
			// opção para os demais itens
			// posteriores a novaOrdem
			Object[] parameters = new Object[] { codUsu, novaOrdem, ordemCorrente };
			FinderWrapper finder = new FinderWrapper("DashboardPlayer",
					"this.CODUSU = ? AND this.ORDEM >= ? AND this.ORDEM < ?", parameters);
			finder.setOrderBy("this.ORDEM DESC");

			entitys = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			if (!entitys.isEmpty()) {
				PersistentLocalEntity slideAnteriorEntity = null;
				DynamicVO slideAnteriorVO = null;
				BigDecimal ordemAtualDoItem = null;
				Iterator iterator = entitys.iterator();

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

	/**
	 * método que retorna a ordem máxima da lista de opções do usuário
	 */
	private BigDecimal buscaOrdemMaxima(BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		// Only used if the query returns no row. MAX always returns one row.
		BigDecimal ordemMaxima = BigDecimal.ONE;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queUltimoSlide = new NativeSql(jdbc);
			queUltimoSlide.appendSql("SELECT MAX(ORDEM) FROM TSITVP WHERE CODUSU = :CODUSU");
			queUltimoSlide.setNamedParameter("CODUSU", codUsu);
			ResultSet rsQueUltimoSlide = queUltimoSlide.executeQuery();

			if (rsQueUltimoSlide.next()) {
				ordemMaxima = new BigDecimal(rsQueUltimoSlide.getInt(1));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return ordemMaxima;
	}

}
