/*
 * After an item is saved, links it to open origin items of the same product when the
 * auto.ligar.produtos.na.origem parameter is on. It does this only if the item has no
 * CompraVendavariosPedido rows yet, so a save that finds links already in place adds none.
 * Candidates come from queNotaOrigem.sql, filtered by the item's NUNOTA and CODPROD. The item's
 * QTDNEG is spread over their open balances in result order, and each portion allocated becomes
 * one link row.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class LigaNotaPedido extends RegraAdapter{
	public void afterInsert(ContextoRegra ctx) throws Exception {
		boolean autoLigarProdutos = (boolean) MGECoreParameter.getParameter("auto.ligar.produtos.na.origem");

		if (autoLigarProdutos && !existeLigacaoNaVar(ctx)) {
			ligarProdutosIguais(ctx);
		}
	}

	public void afterUpdate(ContextoRegra ctx) throws Exception {
		boolean autoLigarProdutos = (boolean) MGECoreParameter.getParameter("auto.ligar.produtos.na.origem");

		if (autoLigarProdutos && !existeLigacaoNaVar(ctx)) {
			ligarProdutosIguais(ctx);
		}
	}

	/**
	 * Returns true when at least one link row exists for the item's NUNOTA and SEQUENCIA.
	 */
	private boolean existeLigacaoNaVar(ContextoRegra ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		Collection ligacoesItens = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido",
				"this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")}));

		return !ligacoesItens.isEmpty();
	}

	private void ligarProdutosIguais(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

			// qtdNeg is the quantity still to allocate. It is shared across all origin rows, so
			// earlier rows are filled first and later rows get nothing once it reaches zero.
			double qtdNeg = itemVO.asDouble("QTDNEG");

			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(getClass(), "queNotaOrigem.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", (BigDecimal) itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("CODPROD", (BigDecimal) itemVO.asBigDecimal("CODPROD"));

			ResultSet rsQueNotaOrigem = queNotaOrigem.executeQuery();

			while (rsQueNotaOrigem.next()) {
				double qtdNegOrig = rsQueNotaOrigem.getDouble("QTDNEG");
				double qtdEntregueOrig = rsQueNotaOrigem.getDouble("QTDENTREGUE");

				// Rows whose delivered quantity already equals or exceeds the negotiated quantity
				// have no balance and are skipped.
				if (qtdNegOrig > qtdEntregueOrig) {
					double qtdSaldo = qtdNegOrig - qtdEntregueOrig;
					double qtdVar;
					// distribui a quantidade negociada sobre o saldo pendente do item de origem
					for (; qtdNeg != 0.0D && qtdSaldo != 0.0D; qtdNeg -= qtdVar) {
						qtdVar = 0.0D;
						// For example, with qtdNeg 10 and origin balances 4 then 8, the first row
						// takes 4 and leaves 6. The second row takes 6, keeps a balance of 2, and
						// qtdNeg reaches 0.
						if (qtdSaldo > qtdNeg) {
							qtdVar = qtdNeg;
							qtdSaldo -= qtdNeg;
						} else {
							qtdVar = qtdSaldo;
							qtdSaldo = 0.0D;
						}

						DynamicVO newVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
						newVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
						newVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
						newVO.setProperty("NUNOTAORIG", rsQueNotaOrigem.getBigDecimal("NUNOTA"));
						newVO.setProperty("SEQUENCIAORIG", rsQueNotaOrigem.getBigDecimal("SEQUENCIA"));
						newVO.setProperty("STATUSNOTA", itemVO.asString("STATUSNOTA"));
						// QTDATENDIDA records only this portion, not the whole item quantity.
						newVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(qtdVar));

						dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) newVO);
					}
				}
			}

		} finally {
			// The JDBC session is closed whether the allocation succeeds or throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
