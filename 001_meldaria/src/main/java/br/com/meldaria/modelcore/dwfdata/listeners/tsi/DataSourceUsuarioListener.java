/*
 * Enforces that each user has at most one TSIDSU row per NUGDG value, with a null NUGDG counting
 * as the user's single default data source. The check runs before a row is inserted, or before an
 * update that changes CODUSU or NUGDG. Both hooks go through validaRegraExclusiva, which runs an
 * existence query and throws when another matching row is found.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class DataSourceUsuarioListener extends PersistenceEventAdapter{
	
	public void beforeInsert( PersistenceEvent event ) throws Exception {		
		DynamicVO vo = (DynamicVO) event.getVo();
		validaRegraExclusiva(null, vo.asBigDecimal("CODUSU"), vo.asBigDecimal("NUGDG"));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// The query runs only when one of the two columns that form the uniqueness pair is being
		// changed.
		if(modifingFields.isModifingAny("CODUSU,NUGDG")){
			validaRegraExclusiva(vo.asBigDecimal("SEQUENCIA"), vo.asBigDecimal("CODUSU"), vo.asBigDecimal("NUGDG"));
		}
	}
	
	/**
	 * Não permite mais de uma Fonte de Dados padrão (sem um Componente do BI) por Usuário, nem mais de uma Fonte
	 * para o mesmo Componente do BI do mesmo Usuário.
	 */
	private void validaRegraExclusiva(BigDecimal sequencia, BigDecimal codUsu, BigDecimal nuGdg) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			NativeSql query = new NativeSql(jdbc);
			
			query.appendSql(" SELECT ");
			query.appendSql(" \t\t1 ");
			query.appendSql(" FROM ");
			query.appendSql(" \t\tTSIDSU ");
			query.appendSql(" WHERE ");
			query.appendSql(" \t\tCODUSU = :CODUSU ");
			
			query.setNamedParameter("CODUSU", codUsu);
			
			// On update the row's own SEQUENCIA is excluded so it is not counted against itself;
			// on insert sequencia is null and every row of the user is considered.
			if(sequencia != null){
				query.appendSql("\tAND SEQUENCIA <> :SEQUENCIA ");
				
				query.setNamedParameter("SEQUENCIA", sequencia);
			}
			
			// SQL equality never matches NULL, so the default source is looked up with IS NULL.
			// Example: user 7 already has a default row; inserting another default row finds it
			// and throws.
			if(nuGdg == null)
				query.appendSql(" \t\tAND NUGDG IS NULL ");
			else{
				query.appendSql(" \t\tAND NUGDG = :NUGDG ");
				
				query.setNamedParameter("NUGDG", nuGdg);
			}
			
			ResultSet rs = query.executeQuery();
			
			// One returned row is enough to reject; the message depends on whether the clash is on
			// the default source or on a component-specific one.
			if(rs.next()) {
				String msg;
				
				if(nuGdg == null)
					msg = "J\u00e1 existe uma fonte de dados padr\u00e3o para este usu\u00e1rio. Se for necess\u00e1rio, podem ser cadastradas fontes de dados espec\u00edficas por componente de BI.";
				else
					msg = "Para o componente de BI selecionado j\u00e1 foi definida uma fonte de dados espec\u00edfica.";
				
				throw (javax.resource.spi.IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01371", new javax.resource.spi.IllegalStateException(msg) );
			}
			
		} finally {
			JdbcWrapper.closeSession ( jdbc );
		}
	}
	
}
