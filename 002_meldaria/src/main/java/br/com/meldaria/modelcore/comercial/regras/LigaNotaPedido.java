/*
 * After an item is inserted or updated, this rule links it in CompraVendavariosPedido to pending
 * items of its origin notes. It runs only when the auto-link parameter is on, the item has no link
 * yet, and the session is not exploding WMS lots. The origin rows come from queNotaOrigem.sql,
 * looked up by the item's NUNOTA and CODPROD. The item's QTDNEG is spread over their open
 * balances, with one link row for each origin item used.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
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

public class LigaNotaPedido extends RegraAdapter {	
	
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		boolean autoLigarProdutos = ((Boolean)MGECoreParameter.getParameter("auto.ligar.produtos.na.origem")).booleanValue();
		boolean explodirLoteWms = JapeSession.getPropertyAsBoolean("wms.explodir.lote", Boolean.FALSE);
		// Checking for existing links first keeps an update from creating a second set of links
		// for an item that is already tied to its origins.
		if (autoLigarProdutos && !this.existeLigacaoNaVar(ctx) && !explodirLoteWms) {
			ligarProdutosIguais(ctx);
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		boolean autoLigarProdutos = ((Boolean)MGECoreParameter.getParameter("auto.ligar.produtos.na.origem")).booleanValue();
		boolean explodirLoteWms = JapeSession.getPropertyAsBoolean("wms.explodir.lote", Boolean.FALSE);
		if (autoLigarProdutos && !this.existeLigacaoNaVar(ctx) && !explodirLoteWms) {
			ligarProdutosIguais(ctx);
		}
	}
	
	/**
	 * Returns true when any CompraVendavariosPedido row has the item's NUNOTA and SEQUENCIA.
	 */
	private boolean existeLigacaoNaVar(ContextoRegra ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();		
		Collection ligacoesItens = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? and this.SEQUENCIA = ?", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")}));
		return !ligacoesItens.isEmpty();
	}
	
	private void ligarProdutosIguais(ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		try{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO itemVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
			double qtdNeg = itemVO.asDouble("QTDNEG");
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(getClass(), "queNotaOrigem.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			ResultSet rsQueNotaOrigem = queNotaOrigem.executeQuery();
			while (rsQueNotaOrigem.next()) {
				double qtdNegOrig = rsQueNotaOrigem.getDouble("QTDNEG");
				double qtdEntregueOrig = rsQueNotaOrigem.getDouble("QTDENTREGUE");
				// Origin items that are already fully delivered are skipped; the open balance is
				// QTDNEG minus QTDENTREGUE.
				if (qtdNegOrig > qtdEntregueOrig) {
					double qtdSaldo = qtdNegOrig - qtdEntregueOrig;
					
					// Distribui a quantidade do item entre os saldos pendentes das notas de origem
					while (qtdNeg != 0.0 && qtdSaldo != 0.0) {
						// Each pass zeroes either qtdNeg or qtdSaldo, so this loop runs at most
						// once per origin row. With QTDNEG 10 and open balances of 4 and then 8,
						// the first origin gets 4 and the second gets 6, and later rows get
						// nothing because qtdNeg is then 0.
						double qtdVar = 0.0;
						if (qtdSaldo > qtdNeg) {
							qtdVar = qtdNeg;
							qtdSaldo -= qtdNeg;
						} else {
							qtdVar = qtdSaldo;
							qtdSaldo = 0.0;
						}
						DynamicVO newVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
						newVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
						newVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
						newVO.setProperty("NUNOTAORIG", rsQueNotaOrigem.getBigDecimal("NUNOTA"));
						newVO.setProperty("SEQUENCIAORIG", rsQueNotaOrigem.getBigDecimal("SEQUENCIA"));
						newVO.setProperty("STATUSNOTA", itemVO.asString("STATUSNOTA"));
						newVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(qtdVar));
						dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO)newVO);
						qtdNeg -= qtdVar;
					}
				}
			}			
		}finally{
			// The session is closed in finally, so it is released even if the query or an insert
			// throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}	
}
