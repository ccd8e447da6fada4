/*
 * Validates, before a delivery plan row is inserted, the order that its NUNOTAORIG points to. It
 * uses two SQL files loaded next to this class. The first query must return at least one row and
 * the second must return none; either failure throws a PersistenceException and stops the insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class PlanejamentoEntregaListener extends PersistenceEventAdapter{
	
	/**
	 * Both queries take the same NUNOTA parameter, and the second runs only after the first has
	 * found a row.
	 */
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql sqlNunotaPedido=null;
		NativeSql sqlItensPedido=null;
		ResultSet rsetNunotaPedido = null;
		ResultSet rsetItensPedido = null;
		
		try{
			
			jdbc = event.getJdbcWrapper();
			DynamicVO newVO = (DynamicVO) event.getVo();
	
			sqlNunotaPedido = new NativeSql(jdbc);
			sqlNunotaPedido.loadSql(this.getClass(), "quePlanejamentoEntrega_VerificaPedido.sql");
			sqlNunotaPedido.setNamedParameter("NUNOTA", newVO.asInt("NUNOTAORIG"));
			
			rsetNunotaPedido = sqlNunotaPedido.executeQuery();	
			// An empty first result means the order is not accepted for planning.
			if(!rsetNunotaPedido.next()){
				throw new PersistenceException("Esse pedido não pode ser usado aqui.");
			}
			rsetNunotaPedido.close();
			
			sqlItensPedido = new NativeSql(jdbc);
			sqlItensPedido.loadSql(this.getClass(), "quePlanejamentoEntrega_VerificaItensPedido.sql");
			sqlItensPedido.setNamedParameter("NUNOTA", newVO.asInt("NUNOTAORIG"));

			rsetItensPedido = sqlItensPedido.executeQuery();
			
			// Any row from the second query rejects the order, so only orders for which it finds
			// nothing pass.
			if(rsetItensPedido.next()){
				throw new PersistenceException("Só é permitido planejar entrega de pedidos que contenham apenas Kits.");
			}
			rsetItensPedido.close();
						
		}
		finally{
			// Both statements and the first result set are released here whether or not a check
			// threw.
			NativeSql.releaseResources(sqlNunotaPedido);
			NativeSql.releaseResources(sqlItensPedido);
			JdbcUtils.closeResultSet(rsetNunotaPedido);
		}
	}

}
