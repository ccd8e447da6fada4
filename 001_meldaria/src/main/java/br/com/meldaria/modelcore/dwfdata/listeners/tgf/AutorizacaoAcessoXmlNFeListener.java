/*
 * Before a new row is inserted into TGFAAXN, counts the rows already stored for the same CODEMP
 * and rejects the insert when one more would go past ten. beforeInsert opens a session on the
 * event's JdbcWrapper and hands it, with the VO, to the validation. The validation runs a single
 * COUNT query and frees its statement and result set in finally.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class AutorizacaoAcessoXmlNFeListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO autorizacaoAcessoXmlNFeVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		this.validaQuantidadeAutorizador(jdbc, autorizacaoAcessoXmlNFeVO);
	}

	private void validaQuantidadeAutorizador(JdbcWrapper jdbc, DynamicVO autorizacaoAcessoXmlNFeVO) throws Exception {
		NativeSql sqlQtdRegistros = null;
		ResultSet rsetQtdRegistros = null;

		try {
			sqlQtdRegistros = new NativeSql(jdbc);

			sqlQtdRegistros.appendSql("SELECT COUNT(1) AS TOTAL ");
			sqlQtdRegistros.appendSql("FROM TGFAAXN ");
			sqlQtdRegistros.appendSql("WHERE CODEMP = :CODEMP ");
			// A missing CODEMP is bound as zero through asBigDecimalOrZero, so the count is taken
			// for company 0 instead of failing.
			sqlQtdRegistros.setNamedParameter("CODEMP", autorizacaoAcessoXmlNFeVO.asBigDecimalOrZero("CODEMP"));

			// Example: with 10 rows for the company, TOTAL is 10 and 10 + 1 = 11 > 10, so
			// CORE_E02066 is raised; with 9 rows, 9 + 1 = 10 is not > 10 and the insert goes on.
			rsetQtdRegistros = sqlQtdRegistros.executeQuery();

			// limite de 10 autorizados por empresa
			if( rsetQtdRegistros.next() && rsetQtdRegistros.getInt("TOTAL") + 1 > 10 ) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02066", new Exception("Não é possível cadastrar mais parceiros para acesso ao XML da NF-e. O limite estipulado pela SEFAZ é de 10 pessoas autorizadas."));
			}
		} finally {
			// Released in finally so both resources are closed even when the limit error is
			// thrown.
			NativeSql.releaseResources(sqlQtdRegistros);
			JdbcUtils.closeResultSet(rsetQtdRegistros);
		}
	}

}
