/*
 * Keeps external-account links consistent with their detail rows in TCBVCED. After a link is
 * inserted, SQL loaded from queInsertContaContabilExterna.sql runs with the link's CODEMP on the
 * event's connection. An update that changes MASCCTAEXT is refused when any TCBVCED row exists for
 * that company, because details built under the old mask would no longer match it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class VinculoContaExternaListener extends PersistenceEventAdapter {
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vinculoCtaExternaVO = (DynamicVO)event.getVo();
		
		/*
		 * Inclui o registro de conta contábil externa quando um novo vínculo de conta externa for criado
		 */
		incluirRegistroContaContabilExterna(event.getJdbcWrapper(), vinculoCtaExternaVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vinculoCtaExternaVO = (DynamicVO)event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		// Only a change to the mask needs the check; other fields update freely.
		if (modFields.isModifingAny("MASCCTAEXT")) {
			verificaVinculoContaExterna(vinculoCtaExternaVO, event.getJdbcWrapper());
		}
	}
	
	/**
	 * Any TCBVCED row for the link's CODEMP blocks the change; the query selects only a constant
	 * because one row is enough.
	 */
	private void verificaVinculoContaExterna(DynamicVO vinculoCtaExternaVO, JdbcWrapper jdbc) throws Exception {
		ResultSet rsetTemContaExternaVinculada = null;
		try {
			NativeSql queTemContaExternaVinculada = new NativeSql(jdbc);
			queTemContaExternaVinculada.appendSql("SELECT 1 ");
			queTemContaExternaVinculada.appendSql("FROM TCBVCED ");
			queTemContaExternaVinculada.appendSql("WHERE CODEMP = :CODEMP");
			queTemContaExternaVinculada.setNamedParameter("CODEMP", vinculoCtaExternaVO.asBigDecimal("CODEMP"));
			rsetTemContaExternaVinculada = queTemContaExternaVinculada.executeQuery();
			
			if (rsetTemContaExternaVinculada.next()) {
				throw new Exception("Existem contas externas cadastradas para este vínculo, não é possível alterar a máscara.");
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsetTemContaExternaVinculada);
			// The result set and the session of the wrapper passed in are closed in finally,
			// whether or not the check throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void incluirRegistroContaContabilExterna(JdbcWrapper jdbc, DynamicVO vinculoCtaExternaVO) throws Exception {
		NativeSql sqlIncluirRegistro = null;
		try {
			//executando um update para inserir o novo registro
			sqlIncluirRegistro = new NativeSql(jdbc);
			// The statement is read from a resource next to this class and takes CODEMP as its
			// only named parameter.
			sqlIncluirRegistro.loadSql(this.getClass(), "queInsertContaContabilExterna.sql");
			sqlIncluirRegistro.setNamedParameter("CODEMP", vinculoCtaExternaVO.asBigDecimal("CODEMP"));
			sqlIncluirRegistro.executeUpdate();
			
		} finally {
			// The SQL resources are released in finally even if the update throws; the connection
			// itself belongs to the event.
			NativeSql.releaseResources(sqlIncluirRegistro);
		}
	}
	
}
