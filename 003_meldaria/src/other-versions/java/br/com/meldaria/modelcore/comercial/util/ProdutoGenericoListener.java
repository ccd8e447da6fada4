/*
 * Before the items of an invoice are included or changed, replaces each item's generic product
 * code with the specific product that TGFGXE links to it and whose supplier (CODPARCFORN) is the
 * invoice's partner. It does nothing unless the boolean parameter "mgecom.usa.produto.generico" is
 * on. One JDBC session and one reusable native query serve all the items, and both are released in
 * finally.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;

public class ProdutoGenericoListener implements CACHelper.IncluirAlterarItemListener {

	private CentralItemNota centralItemNota;
	
	public ProdutoGenericoListener() {
		
	}
	
	@Override
	public void setCentralItemNota(CentralItemNota centralItemNota) {
		this.centralItemNota = centralItemNota;
	}

	@Override
	public void beforeIncluirAlterar(DynamicVO notaVO, Collection<PrePersistEntityState> itens) throws Exception {
		// With the parameter off, the items keep their product codes unchanged.
		if(!MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")) return;
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql queProdGenerico = null;
		
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			queProdGenerico = new NativeSql(jdbc);
			// The same query runs once per item with only its parameters changed, so the prepared
			// statement is reused.
			queProdGenerico.setReuseStatements(true);
			queProdGenerico.appendSql("SELECT E.CODPROD");
			queProdGenerico.appendSql(" FROM TGFGXE G");
			queProdGenerico.appendSql("   INNER JOIN TGFPRO P ON(G.CODPROD = P.CODPROD)");
			queProdGenerico.appendSql("   INNER JOIN TGFPRO E ON(E.CODPROD = G.CODPRODESP)");
			queProdGenerico.appendSql(" WHERE ");
			queProdGenerico.appendSql("   G.CODPROD = :CODPROD");
			queProdGenerico.appendSql("   AND E.CODPARCFORN = :CODPARC");
			
			// Troca o produto genérico pelo específico do fornecedor da nota
			for(PrePersistEntityState entityState : itens) {
				DynamicVO itemVO = entityState.getNewVO();
				ResultSet rs = null;
				try {
					// Reads the new VO, so the swap changes the state that is about to be
					// persisted.
					queProdGenerico.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
					queProdGenerico.setNamedParameter("CODPARC", notaVO.asBigDecimal("CODPARC"));
						
					rs = queProdGenerico.executeQuery();
					// Only the first row is used: with no match the code stays generic, and with
					// several matches the database's first row wins.
					if(rs.next()) itemVO.setProperty("CODPROD", rs.getBigDecimal("CODPROD"));
					
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			}			
		} finally {
			NativeSql.releaseResources(queProdGenerico);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
