/*
 * Refuses to link a sharing row to a company unless that company is flagged as Simples Nacional.
 * Inserts and updates both run the same query against TSIEMP, keyed by the row's CODEMP. They
 * throw IllegalArgumentException when the query finds no company with SIMPLES = 'S'.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class PartilhaSimplesNacXEmpListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificaOpcaoSimplesNacional(event.getJdbcWrapper(), vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		verificaOpcaoSimplesNacional(event.getJdbcWrapper(), vo);
	}

	private void verificaOpcaoSimplesNacional(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
		NativeSql queEmpSimples = null;
		EntityFacadeFactory.getDWFFacade();

		try {
			queEmpSimples = new NativeSql(jdbc);
			// Returns a row for the given company only when its SIMPLES flag is 'S'; an empty
			// result means the company is not eligible.
			queEmpSimples.appendSql("SELECT 1 FROM TSIEMP WHERE CODEMP = :CODEMP AND SIMPLES = 'S'");
			queEmpSimples.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));

			ResultSet rs = queEmpSimples.executeQuery();

			if (!rs.next())
				throw new IllegalArgumentException("Não é possível vincular uma partilha a uma empresa não optante ao Simples Nacional.");
		} finally {
			// The statement is released even when the check throws.
			NativeSql.releaseResources(queEmpSimples);
		}
	}

}
