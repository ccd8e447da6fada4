/*
 * Rejects the insert of a per-company product reference record when a matching one already exists.
 * beforeInsert reads the incoming value object and runs a query, loaded from a SQL resource, keyed
 * by company, product and reference date. It throws CORE_E02108 if that query returns any row. The
 * delete and update hooks take no action.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class EFDProduto0200EmpresaListener extends PersistenceEventAdapter {
	public void afterDelete(PersistenceEvent event) throws Exception {
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		
		EntityFacadeFactory.getDWFFacade();

		if (existeAliquotaCadastrada(event.getJdbcWrapper(), aliquotaVO)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02108", new Exception("Alíquota Interna cadastrada para essa mesma referência e empresa."));		
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}
	
	/**
	 * Returns true as soon as the query yields a first row, and the row's content is never read. A
	 * missing CODEMP or CODPROD is bound as zero, while DTREF is bound as read.
	 */
	private boolean existeAliquotaCadastrada(JdbcWrapper jdbc, DynamicVO aliquotaVO) throws Exception {
		boolean existeAliquotaCadastrada = false;
		NativeSql sqlExisteAliquotaCadastrada = null;
		ResultSet rsetExisteAliquotaCadastrada = null;
		try{
			sqlExisteAliquotaCadastrada = new NativeSql(jdbc);
			sqlExisteAliquotaCadastrada.loadSql(this.getClass(), "queExisteAliquota0200EmpCadastrada.sql");
			sqlExisteAliquotaCadastrada.setNamedParameter("CODEMP", aliquotaVO.asBigDecimalOrZero("CODEMP"));
			sqlExisteAliquotaCadastrada.setNamedParameter("CODPROD", aliquotaVO.asBigDecimalOrZero("CODPROD"));
			sqlExisteAliquotaCadastrada.setNamedParameter("DTREF", aliquotaVO.asTimestamp("DTREF"));
			
			rsetExisteAliquotaCadastrada = sqlExisteAliquotaCadastrada.executeQuery();
			existeAliquotaCadastrada = rsetExisteAliquotaCadastrada.next();
		}finally{
			NativeSql.releaseResources(sqlExisteAliquotaCadastrada);
			JdbcUtils.closeResultSet(rsetExisteAliquotaCadastrada);
		}
		
		return existeAliquotaCadastrada;
	}
}
