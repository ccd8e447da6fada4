/*
 * Reacts to persistence events on an external-account link record keyed by company code. After an
 * insert it runs a SQL script loaded as a resource next to this class, bound to the record's
 * CODEMP. Before an update that changes MASCCTAEXT, it queries TCBVCED for any row with the same
 * CODEMP and rejects the change if one exists. Both paths run their SQL through the event's own
 * JdbcWrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class VinculoContaExternaListener extends PersistenceEventAdapter {

	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vinculoCtaExternaVO = (DynamicVO) event.getVo();
		
		incluirRegistroContaContabilExterna(event.getJdbcWrapper(), vinculoCtaExternaVO);

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vinculoCtaExternaVO = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifingAny("MASCCTAEXT")) {
			verificaVinculoContaExterna(vinculoCtaExternaVO, event.getJdbcWrapper());
		}
		
	}

	/**
	 * Throws CORE_E01102 when at least one TCBVCED row shares the record's CODEMP. The query
	 * selects a constant, so only whether a row exists matters.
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

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01102",
						new Exception("Existem contas externas cadastradas para este vínculo, não é possível alterar a máscara."));

			}

		} finally {

			// The finally block closes the result set and then the event's session, on both the
			// passing path and the rejection path.
			JdbcUtils.closeResultSet(rsetTemContaExternaVinculada);
			JdbcWrapper.closeSession(jdbc);

		}

	}
	
	/**
	 * Loads queInsertContaContabilExterna.sql relative to this class and executes it as an update,
	 * with CODEMP as its only bound parameter. The NativeSql is released in finally even when
	 * loading or execution fails.
	 */
	private void incluirRegistroContaContabilExterna(JdbcWrapper jdbc, DynamicVO vinculoCtaExternaVO) throws Exception
	{
		NativeSql sqlIncluirRegistro = null;
		
		try {
			
			sqlIncluirRegistro = new NativeSql(jdbc);
			sqlIncluirRegistro.loadSql(this.getClass(), "queInsertContaContabilExterna.sql");
			sqlIncluirRegistro.setNamedParameter("CODEMP", vinculoCtaExternaVO.asBigDecimal("CODEMP"));
			
			sqlIncluirRegistro.executeUpdate();
			
		} finally {
			
			NativeSql.releaseResources(sqlIncluirRegistro);
			
		}
		
	}

}
