/*
 * Guards and cascades the product-level internal rate record keyed by product, reference date and
 * ICMS rate. beforeInsert throws CORE_E02108 when a query loaded from a SQL resource finds an
 * existing row for the same key. afterDelete removes the rows of TGFPRO0200EMP that carry the same
 * product, date and rate. The update hook takes no action.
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

public class EFDProduto0200Listener extends PersistenceEventAdapter {

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		// The cascade delete runs on the DWF facade's JDBC wrapper, whereas the existence check in
		// beforeInsert uses the event's own wrapper.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("DELETE FROM TGFPRO0200EMP WHERE CODPROD = ? AND DTREF = ? AND ALIQICMS = ?");
		// Parameters are positional and bound in the order of the three placeholders. asBigDecimal
		// is used here, not the OrZero variant the existence check uses, so an absent value is not
		// turned into zero.
		sql.addParameter(aliquotaVO.asBigDecimal("CODPROD"));
		sql.addParameter(aliquotaVO.asTimestamp("DTREF"));
		sql.addParameter(aliquotaVO.asBigDecimal("ALIQICMS"));

		sql.executeUpdate();
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();

		EntityFacadeFactory.getDWFFacade();

		if (existeAliquotaCadastrada(event.getJdbcWrapper(), aliquotaVO)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02108", new Exception("Alíquota Interna cadastrada para essa mesma referência e produto."));		
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}

	/**
	 * Yields true when the query returns at least one row. CODPROD and ALIQICMS default to zero
	 * when absent, so a record lacking them is compared against zero-valued keys; DTREF is passed
	 * through as read.
	 */
	private boolean existeAliquotaCadastrada(JdbcWrapper jdbc, DynamicVO aliquotaVO) throws Exception {
		boolean existeAliquotaCadastrada = false;
		NativeSql sqlExisteAliquotaCadastrada = null;
		ResultSet rsetExisteAliquotaCadastrada = null;
		try{
			sqlExisteAliquotaCadastrada = new NativeSql(jdbc);
			sqlExisteAliquotaCadastrada.loadSql(this.getClass(),"queExisteAliquota0200Cadastrada.sql");
			sqlExisteAliquotaCadastrada.setNamedParameter("CODPROD", aliquotaVO.asBigDecimalOrZero("CODPROD"));
			sqlExisteAliquotaCadastrada.setNamedParameter("DTREF", aliquotaVO.asTimestamp("DTREF"));
			sqlExisteAliquotaCadastrada.setNamedParameter("ALIQICMS", aliquotaVO.asBigDecimalOrZero("ALIQICMS"));
			
			rsetExisteAliquotaCadastrada = sqlExisteAliquotaCadastrada.executeQuery();
			existeAliquotaCadastrada = rsetExisteAliquotaCadastrada.next();
		}finally{
			NativeSql.releaseResources(sqlExisteAliquotaCadastrada);
			JdbcUtils.closeResultSet(rsetExisteAliquotaCadastrada);
		}
		
		return existeAliquotaCadastrada;
	}
}
