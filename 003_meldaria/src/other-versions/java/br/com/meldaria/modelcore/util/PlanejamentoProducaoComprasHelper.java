/*
 * Checks whether a product's bill of materials has enough levels for the production stages of a
 * structure. getMpsFormula walks the product's main formula recursively and files each leaf raw
 * material under its depth in a shared map. validaNiveisPlanejamento compares the number of levels
 * found, plus one, with the count of production-generating stages from
 * getQtdEtapasEstruturaGeraProducao. One reused query serves every level of the recursion.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PlanejamentoProducaoComprasHelper {

	public boolean validaNiveisPlanejamento(BigDecimal codEst, BigDecimal codProd, JdbcWrapper jdbc) throws Exception {
		NativeSql queMpsFormula = new NativeSql(jdbc);
		// Fetches the components of the product's main formula, restricted to the lowest VARIACAO
		// for that product, location and control. It includes the formula's CODEST so that the
		// lower levels can skip rows that carry one.
		queMpsFormula.appendSql(" SELECT ICP.*, FCP.CODEST, PRO.DESCRPROD FROM TGFICP ICP, TGFFCP FCP, TGFPRO PRO ");
		queMpsFormula.appendSql(" WHERE ICP.CODPROD = FCP.CODPROD ");
		queMpsFormula.appendSql(" AND FCP.CODLOCAL = ICP.CODLOCAL ");
		queMpsFormula.appendSql(" AND FCP.VARIACAO = ICP.VARIACAO ");
		queMpsFormula.appendSql(" AND FCP.CONTROLE = ICP.CONTROLE ");
		queMpsFormula.appendSql(" AND PRO.CODPROD = ICP.CODMATPRIMA ");
		queMpsFormula.appendSql(" AND FCP.FORMPRINCIPAL = 'S' ");
		queMpsFormula.appendSql(" AND FCP.CODPROD = :CODPROD ");
		queMpsFormula.appendSql(
				" AND FCP.VARIACAO = (SELECT MIN(VARIACAO) FROM TGFFCP FCP2 WHERE FCP2.CODPROD = FCP.CODPROD AND FCP2.CODLOCAL = FCP.CODLOCAL AND FCP2.CONTROLE = FCP.CONTROLE) ");
		queMpsFormula.setReuseStatements(true);
		Map<Integer, Collection<ItemComposicaoProduto>> niveisInsumosProducao = new HashMap<Integer, Collection<ItemComposicaoProduto>>();
		getMpsFormula(queMpsFormula, codProd, niveisInsumosProducao, 1, true);
		BigDecimal totalEtapasEstrutura = getQtdEtapasEstruturaGeraProducao(codEst);
		// For example, leaves at levels 1 and 2 give 2 + 1 = 3, which passes for three stages and
		// fails for four.
		if ((niveisInsumosProducao.size() + 1) < totalEtapasEstrutura.longValue()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns codProd's direct components. As it goes, it files each component that has no
	 * components of its own under that component's level. The top call passes isPA true, so none
	 * of its rows are skipped.
	 */
	private Collection<ItemComposicaoProduto> getMpsFormula(NativeSql queMpsFormula, BigDecimal codProd,
			Map<Integer, Collection<ItemComposicaoProduto>> materiasPrimas, int nivel, boolean isPA) throws Exception {
		queMpsFormula.setNamedParameter("CODPROD", codProd);
		ResultSet rset = queMpsFormula.executeQuery();

		Collection<ItemComposicaoProduto> mps = new ArrayList<ItemComposicaoProduto>();
		boolean incrementNivel = true;
		// All rows are read into mps and the result set is closed before recursing, because each
		// recursive call re-executes the same shared statement.
		while (rset.next()) {
			if (!isPA) {
				// Insumos que possuem estrutura propria nao entram na lista
				if (rset.getBigDecimal("CODEST") != null) {
					// incrementNivel ends up reflecting only the last row read. If that row
					// carried a CODEST, the children are searched at the same level.
					incrementNivel = false;
					continue;
				} else {
					incrementNivel = true;
				}
			}
			ItemComposicaoProduto item = new ItemComposicaoProduto();
			item.codProd = rset.getBigDecimal("CODMATPRIMA");
			item.nivel = nivel;
			mps.add(item);

		}

		if (incrementNivel) {
			nivel++;
		}
		rset.close();

		// Consider product P with component A, where A has component B. The call for P sets A to
		// level 1 and recurses at level 2. The call for A sets B to level 2. B has no rows, so B
		// is filed under level 2. A has a child, so A is not filed.
		for (ItemComposicaoProduto item : mps) {
			Collection<ItemComposicaoProduto> filhos = getMpsFormula(queMpsFormula, item.codProd, materiasPrimas, nivel,
					false);
			if (filhos.isEmpty()) {
				if (materiasPrimas.containsKey(item.nivel)) {
					Collection<ItemComposicaoProduto> ite = materiasPrimas.get(item.nivel);
					ite.add(item);
				} else {
					Collection<ItemComposicaoProduto> ite = new ArrayList<ItemComposicaoProduto>();
					ite.add(item);
					materiasPrimas.put(item.nivel, ite);
				}
			}
		}
		return mps;
	}

	class ItemComposicaoProduto {
		int nivel;
		BigDecimal codProd;
	}

	/**
	 * Opens and closes its own session on the DWF facade's JDBC wrapper, and yields zero when the
	 * count is null.
	 */
	public BigDecimal getQtdEtapasEstruturaGeraProducao(BigDecimal codEstrutura) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal total = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			ResultSet resultSet = null;

			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT COUNT(1) as TOTAL FROM TGFEEP  ");
			query.appendSql(" WHERE GERAPRODUCAO ='S' ");
			query.appendSql(" AND CODEST = :CODEST ");
			query.setNamedParameter("CODEST", codEstrutura);
			resultSet = query.executeQuery();
			if (resultSet.next()) {
				total = BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("TOTAL"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return total;
	}
}
