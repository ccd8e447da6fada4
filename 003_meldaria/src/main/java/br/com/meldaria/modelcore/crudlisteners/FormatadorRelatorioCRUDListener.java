/*
 * Fills the ACESSOCUBO property of report-formatter records with an access code of up to three
 * letters for the logged-in user, read from TSIACI. beforeLoadRecord handles a single record.
 * afterResult handles a result collection and builds one reusable query for all its records. Both
 * open a session and close it in finally.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class FormatadorRelatorioCRUDListener extends CRUDServiceListenerAdapter {

	/**
	 * Builds a fresh query on each call, for callers that already hold a JdbcWrapper and the user
	 * and group IDs; afterResult instead shares one query across records.
	 */
	public static void carregaAcessosIntoVO(DynamicVO vo, JdbcWrapper jdbc,BigDecimal codUsuLogado, BigDecimal grupoUsuLogado) throws Exception {
		carregaAcessos(vo, buildQueryAcessos(jdbc), codUsuLogado, grupoUsuLogado);
	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal grupoUsuLogado = AuthenticationInfo.getCurrent().getGroupID();
			
			carregaAcessosIntoVO(vo, jdbc, codUsuLogado, grupoUsuLogado);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = buildQueryAcessos(jdbc);
			// Reuse is on because the same statement runs once per record, and carregaAcessos
			// clears parameters before each run.
			sql.setReuseStatements(true);

			for (DynamicVO formatadorRelatorioVO : (Collection<DynamicVO>) result) {
				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				BigDecimal grupoUsuLogado = AuthenticationInfo.getCurrent().getGroupID();
				carregaAcessos(formatadorRelatorioVO, sql, codUsuLogado, grupoUsuLogado);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static void carregaAcessos(DynamicVO vo, NativeSql query,BigDecimal codUsuLogado, BigDecimal grupoUsuLogado) throws Exception {
		String acesso = null;
		// User ID 0 skips the query and gets ASF, the same code a row with all three flags set to
		// S would produce.
		if (codUsuLogado.intValue() == 0) {
			acesso = "ASF";
		} else {
			// Clearing first matters because the query may be shared across records.
			query.cleanParameters();
			query.setNamedParameter("CODREL", vo.asBigDecimal("CODREL"));
			query.setNamedParameter("CODUSU", codUsuLogado);
			query.setNamedParameter("CODGRUPO", grupoUsuLogado);

			ResultSet rset = query.executeQuery();
			// Only the first row is read, and letters are appended in a fixed order, e.g. ALTERA
			// S, SEGURANCA N and FILTRO S give AF.
			if (rset.next()) {
				StringBuffer buf = new StringBuffer();
				if ("S".equals(rset.getString("ALTERA"))) {
					buf.append("A");
				}

				if ("S".equals(rset.getString("SEGURANCA"))) {
					buf.append("S");
				}

				if ("S".equals(rset.getString("FILTRO"))) {
					buf.append("F");
				}
				acesso = buf.toString();
			}
			if (rset != null) rset.close();
		}
		// With no row acesso is null, and a row with no flag set yields an empty string; either
		// passes through getEmptyAsNull before being stored.
		vo.setProperty("ACESSOCUBO", StringUtils.getEmptyAsNull(acesso));
	}

	private static NativeSql buildQueryAcessos(JdbcWrapper jdbc) {
		NativeSql sql = new NativeSql(jdbc);
		// Matches a row for the user with group 0. The group's row with user 0 matches only when
		// no such user row exists for the report, so user rows take precedence.
		sql.appendSql(" SELECT FILTRO, ALTERA, SEGURANCA FROM TSIACI WHERE CODREL = :CODREL AND ");
		sql.appendSql(" ( ");
		sql.appendSql("    (CODUSU = :CODUSU AND CODGRUPO = 0)");
		sql.appendSql("    OR ");
		sql.appendSql("    (CODGRUPO = :CODGRUPO AND CODUSU = 0 AND ");
		sql.appendSql("        NOT EXISTS ( ");
		sql.appendSql("           SELECT 1 FROM TSIACI ACI2 WHERE  ");
		sql.appendSql("              ACI2.CODREL = :CODREL AND ");
		sql.appendSql("              ACI2.CODUSU = :CODUSU AND ");
		sql.appendSql("              ACI2.CODGRUPO = 0 ");
		sql.appendSql("        ) ");
		sql.appendSql("    ) ");
		sql.appendSql(" ) ");
		return sql;
	}
}
