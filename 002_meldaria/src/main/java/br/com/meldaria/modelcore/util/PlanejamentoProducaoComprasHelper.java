/*
 * Checks whether a product's main formula, expanded recursively down to its leaf raw materials, is
 * deep enough for the production steps of a structure. validaNiveisPlanejamento builds one query
 * that is reused for every level. getMpsFormula walks the formula tree depth first and records
 * each leaf item under the level it sits on. getQtdEtapasEstruturaGeraProducao counts, in a
 * separate session, the structure's steps that generate production. The check passes when the
 * number of distinct leaf levels plus one reaches that count.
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

/**
 * Helper utilizado nos processos de Planejamento de Produção e Compras.
 */
public class PlanejamentoProducaoComprasHelper {

	public boolean validaNiveisPlanejamento(BigDecimal codEst, BigDecimal codProd, JdbcWrapper jdbc) throws Exception {

		NativeSql queMpsFormula = new NativeSql(jdbc);
		queMpsFormula.appendSql(" SELECT ICP.*, FCP.CODEST, PRO.DESCRPROD FROM TGFICP ICP, TGFFCP FCP, TGFPRO PRO ");
		queMpsFormula.appendSql(" WHERE ICP.CODPROD = FCP.CODPROD ");
		queMpsFormula.appendSql(" AND FCP.CODLOCAL = ICP.CODLOCAL ");
		queMpsFormula.appendSql(" AND FCP.VARIACAO = ICP.VARIACAO ");
		queMpsFormula.appendSql(" AND FCP.CONTROLE = ICP.CONTROLE ");
		queMpsFormula.appendSql(" AND PRO.CODPROD = ICP.CODMATPRIMA ");
		queMpsFormula.appendSql(" AND FCP.FORMPRINCIPAL = 'S' ");
		queMpsFormula.appendSql(" AND FCP.CODPROD = :CODPROD ");
		// Only the lowest VARIACAO of the main formula for the same product, location and control
		// is read.
		queMpsFormula.appendSql(
				" AND FCP.VARIACAO = (SELECT MIN(VARIACAO) FROM TGFFCP FCP2 WHERE FCP2.CODPROD = FCP.CODPROD AND FCP2.CODLOCAL = FCP.CODLOCAL AND FCP2.CONTROLE = FCP.CONTROLE) ");
		// Reused because the recursion re-executes this same query once for each item.
		queMpsFormula.setReuseStatements(true);

		Map<Integer, Collection<ItemComposicaoProduto>> niveisInsumosProducao = new HashMap<Integer, Collection<ItemComposicaoProduto>>();

		getMpsFormula(queMpsFormula, codProd, niveisInsumosProducao, 1, true);
		BigDecimal totalEtapasEstrutura = getQtdEtapasEstruturaGeraProducao(codEst);
		// Example: leaves at levels 1 and 2 give 2 + 1 = 3, so a structure with 4 production steps
		// fails and one with 3 or fewer passes.
		if ((niveisInsumosProducao.size() + 1) < totalEtapasEstrutura.longValue()) {
			return false;
		} 
		return true;

	}
	private Collection<ItemComposicaoProduto> getMpsFormula(NativeSql queMpsFormula, BigDecimal codProd,
			Map<Integer, Collection<ItemComposicaoProduto>> materiasPrimas, int nivel, boolean isPA) throws Exception {

		// formula > itens
		queMpsFormula.setNamedParameter("CODPROD", codProd);

		ResultSet rset = queMpsFormula.executeQuery();

		Collection<ItemComposicaoProduto> mps = new ArrayList<ItemComposicaoProduto>();
		ItemComposicaoProduto item = null;
		boolean incrementNivel = true;
		while (rset.next()) {

			if (!isPA) {
				// CODEST comes from the queried product's formula header, not from the item. When
				// every row of a sub-product's formula carries a structure code, all its rows are
				// skipped and the product is stored as a leaf.
				if (rset.getBigDecimal("CODEST") != null) {
					incrementNivel = false;
					continue;
				} else {
					incrementNivel = true;
				}
			}

			item = new ItemComposicaoProduto();
			item.codProd = rset.getBigDecimal("CODMATPRIMA");
			item.nivel = nivel;
			mps.add(item);
		}

		// The flag holds the state of the last row read, and it decides whether the children are
		// placed one level deeper.
		if (incrementNivel) {
			nivel++;
		}

		// fecha cursor
		rset.close();
		// proximo dos filhos

		for (ItemComposicaoProduto it : mps) {
			Collection<ItemComposicaoProduto> filhos = getMpsFormula(queMpsFormula, it.codProd, materiasPrimas, nivel,
					false);

			// Only items with no children of their own are recorded, so the map holds leaf levels,
			// keyed by the level each item got when it was read.
			if (filhos.isEmpty()) {
				if (materiasPrimas.containsKey(it.nivel)) {
					Collection<ItemComposicaoProduto> ite = materiasPrimas.get(it.nivel);
					ite.add(it);
				} else {
					Collection<ItemComposicaoProduto> ite = new ArrayList<ItemComposicaoProduto>();
					ite.add(it);
					materiasPrimas.put(it.nivel, ite);
				}
			}
		}

		return mps;
	}

	class ItemComposicaoProduto {
		int nivel;
		BigDecimal codProd;
	}
	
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
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
		return total;
	}

}
