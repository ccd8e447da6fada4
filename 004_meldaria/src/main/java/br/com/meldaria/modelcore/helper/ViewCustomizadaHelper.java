/*
 * Manages database views described by "ViewCustomizada" records: it checks name collisions,
 * screens and test-runs a SELECT, issues CREATE or DROP VIEW for Oracle or SQL Server, and reads a
 * view's source back into its record. Every public JDBC method opens the shared wrapper session
 * and closes it in a finally block. The vendor is detected lazily into dbType, and fetchSourceView
 * depends on it being set first. reCreateView and updateFromDb load the record by primary key
 * inside a JapeSession and then delegate to the JDBC steps.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.SqlCodeFormat;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewCustomizadaHelper {
	private JdbcWrapper jdbc = null;
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Stays null until fetchOrInitDbType first runs, then is cached for the life of this instance.
	 */
	private DBType dbType;

	private static final String CREATE_VIEW_ORACLE = "CREATE OR REPLACE FORCE VIEW ";
	private static final String CREATE_VIEW_SQLSERVER = "CREATE OR ALTER VIEW  ";
	/**
	 * Group 1 captures from the first WITH or SELECT after an AS to the end of the text, with
	 * [\s\S] spanning line breaks; for example, "CREATE VIEW V AS SELECT 1" yields "SELECT 1".
	 */
	private static final String REGEX_SOURCE_VIEW_SQLSERVER = "(?i)AS\\s+((WITH|SELECT)[\\s\\S]*)";
	private static final Pattern PATTERN_SOURCE_SQLSERVER = Pattern.compile(REGEX_SOURCE_VIEW_SQLSERVER);
	/**
	 * Any match rejects the query. Because \b follows EXEC, "EXECUTE" does not match here, so
	 * EXECUTE followed by a quote is checked by the separate pattern below.
	 */
	private static final Pattern REGEX_MALICIOUS_CONTENT = Pattern.compile("\\b((INSERT)\\s+\\bINTO\\b|DELETE|(DROP\\s+(TABLE|PROCEDURE|FUNCTION|TRIGGER))|(UPDATE)\\s+\\b\\w+\\b\\s+\\bSET\\b|(CREATE\\s+(TABLE|PROCEDURE|FUNCTION|TRIGGER|OR\\s+REPLACE))|(ALTER\\s+(TABLE|PROCEDURE|FUNCTION|TRIGGER))|COMMAND|CONSTRAINT|IMMEDIATE|EXEC|BEGIN\\s+STP_\\w+)\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	private static final Pattern REGEX_MALICIOUS_EXECUTE = Pattern.compile("\\bEXECUTE\\b\\s+[']", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Matches block comments and line comments, where MULTILINE makes $ stop each "--" comment at
	 * the end of its line.
	 */
	private static final Pattern COMENT_REGEX = Pattern.compile("/\\*.*?\\*/|--.*?$",Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CASE);

	public ViewCustomizadaHelper() {
		jdbc = dwfFacade.getJdbcWrapper();
	}

	/**
	 * The name is upper-cased, then tables and views in the current user's schema are checked in
	 * that order, each with its own error message; for example, "minhaview" is looked up as
	 * MINHAVIEW.
	 */
	public void checkExistView(String nameView) throws Exception {
		nameView = nameView.toUpperCase();
		String dbUserName = null;
		try {
			jdbc.openSession();
			DatabaseMetaData md = jdbc.getConnection().getMetaData();
			try (ResultSet rsTables = md.getTables(null, md.getUserName(), nameView, new String[] { "TABLE" })) {
				if (rsTables.next()) {
					throw new Exception("Existe uma tabela com o nome: " + nameView);
				}
			}
			try (ResultSet rsViews = md.getTables(null, md.getUserName(), nameView, new String[] { "VIEW" })) {
				if (rsViews.next()) {
					throw new Exception("View já existe no banco de dados.");
				}
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Any product name not containing ORACLE is treated as SQL Server; "Oracle" upper-cases to
	 * "ORACLE" and selects DBType.ORACLE.
	 */
	private void fetchOrInitDbType(final DatabaseMetaData md) throws Exception {
		if (dbType == null) {
			String dbVendor = md.getDatabaseProductName().toUpperCase();
			if (dbVendor.contains("ORACLE")) {
				dbType = DBType.ORACLE;
			} else {
				dbType = DBType.MS_SQLSERVER;
			}
		}
	}

	public void validateSelectView(String query) throws Exception {
		if (query == null || query.trim().isEmpty()) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		}
		// Comments are stripped first, so keywords that appear only inside comments do not trigger
		// a rejection, and the stripped text is what gets test-run.
		query = COMENT_REGEX.matcher(query).replaceAll("").trim();
		Matcher mc = REGEX_MALICIOUS_CONTENT.matcher(query);
		Matcher me = REGEX_MALICIOUS_EXECUTE.matcher(query);
		if (mc.find() || me.find()) {
			throw new IllegalArgumentException("Permitido apenas a execução de consultas, a instrução possui 'UPDATE', 'DELETE' ou 'INSERT' e tais comandos não são permitidos.");
		}
		try {
			jdbc.openSession();
			// Only one row is needed, because the run just proves that the statement parses and
			// executes.
			jdbc.setMaxRows(1);
			try (PreparedStatement pstm = jdbc.getPreparedStatement(query);
					ResultSet rs = pstm.executeQuery()) {
				rs.next();
			}
		} catch (Exception e) {
			// Any failure, including SQL errors, is rethrown with the "Verifique a select."
			// prefix, and a null message becomes empty text.
			String msg = (e.getMessage() == null) ? "" : e.getMessage();
			throw new RuntimeException("Verifique a select. " + msg, e);
		} finally {
			jdbc.closeSession();
		}
	}

	public void createView(String nameView, String query, BigDecimal nuView) throws Exception {
		if (!isValidViewName(nameView)) {
			throw new RuntimeException("Nome da view inválido. É permitido apenas letras númereros e _");
		}
		try {
			jdbc.openSession();
			DatabaseMetaData md = jdbc.getConnection().getMetaData();
			fetchOrInitDbType(md);
		
			StringBuilder createView = new StringBuilder();
			// For example, "vw_x" with "SELECT 1 FROM DUAL" on Oracle gives "CREATE OR REPLACE
			// FORCE VIEW VW_X AS SELECT 1 FROM DUAL".
			if (dbType == DBType.ORACLE) {
				createView.append(CREATE_VIEW_ORACLE);
			} else {
				createView.append(CREATE_VIEW_SQLSERVER);
			}
			createView.append(nameView.toUpperCase());
			createView.append(" AS ");
			createView.append(query);
			
			// The try-with-resources block closes the connection obtained from the wrapper once
			// the statement has run.
			try (Connection conn = jdbc.getConnection()) {
				Statement stm = conn.createStatement();
				stm.executeUpdate(createView.toString());
			}
			
			// DHSINC is stamped only after executeUpdate returns without throwing.
			updateDhSinc(nuView);

		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Runs the DHSINC update in its own transaction; exceptions are printed and not rethrown, so
	 * createView finishes normally even if the stamp fails.
	 */
	private void updateDhSinc(final BigDecimal nuView) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JapeWrapper viewDAO = JapeFactory.dao("ViewCustomizada");
					viewDAO.prepareToUpdateByPK(new Object[] { nuView }).set("DHSINC", TimeUtils.getNow()).update();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}
	/**
	 * The name is validated before any session is opened, and it is used as given, without
	 * upper-casing.
	 */
	public void dropView(String oldNameView) throws Exception {
		try {

			if (isValidViewName(oldNameView)) {
				jdbc.openSession();
				try (Connection conn = jdbc.getConnection()) {
					Statement stm = conn.createStatement();
					stm.executeUpdate("DROP VIEW " + oldNameView);
				}
			} else {
				throw new RuntimeException("Nome da view inválido. É permitido apenas letras númereros e _");
			}
		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Null or empty names fail; only ASCII letters, digits and underscore pass, so "vw-1" is
	 * rejected.
	 */
	public static boolean isValidViewName(String viewName) {
	    return viewName != null && viewName.matches("[a-zA-Z0-9_]+");
	}

	public void reCreateView(final BigDecimal nuView) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeWrapper viewDAO = JapeFactory.dao("ViewCustomizada");
			DynamicVO vo = viewDAO.findByPK(new Object[] { nuView });
			// createView opens and closes its own JDBC session around the DDL.
			createView(vo.asString("NOME"), vo.asString("SELECTVIEW"), nuView);
		} finally {
			JapeSession.close(hnd);
		}
		
	}

	public void updateFromDb(final BigDecimal nuView) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			JapeWrapper viewDAO = JapeFactory.dao("ViewCustomizada");
			DynamicVO vo = viewDAO.findByPK(new Object[] { nuView });
			
			jdbc.openSession();
			
			Connection conn = jdbc.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			// This must run before fetchSourceView, which branches on dbType.
			fetchOrInitDbType(md);

			String nameView = vo.asString("NOME");
			nameView = nameView.toUpperCase();

			// The view must exist in the current user's schema; otherwise the record is left
			// unchanged and an exception is thrown.
			try (ResultSet rsTables = md.getTables(null, md.getUserName(), nameView, new String[] { "VIEW" })) {
				if (rsTables.next()) {
					String selectView = fetchSourceView(conn, nameView);
					viewDAO.prepareToUpdate(vo).set("SELECTVIEW", selectView.toCharArray()).set("DHSINC", TimeUtils.getNow()).update();
				} else {
					throw new Exception("View não existe no banco de dados.");
				}
			}
			
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Oracle's TEXT column in USER_VIEWS holds only the query body, while SQL Server's
	 * OBJECT_DEFINITION returns the full CREATE VIEW text. If no row comes back, viewSql stays "".
	 */
	private String fetchSourceView(final Connection connection, final String nameView) throws Exception {
		StringBuilder sql = new StringBuilder();

		if (dbType == DBType.ORACLE) {
			sql.append(" SELECT ");
			sql.append(" \tTEXT ");
			sql.append(" FROM ");
			sql.append(" \tUSER_VIEWS ");
			sql.append(" WHERE ");
			sql.append(" \tVIEW_NAME=?");
		} else {
			sql.append(" SELECT ");
			sql.append(" \tOBJECT_DEFINITION ");
			sql.append(" \t(OBJECT_ID(?)) ");
			sql.append(" AS VIEW_DEF ");
		}
		
		PreparedStatement st = null;
		ResultSet rs = null;

		String viewSql = "";
		try {
			st = connection.prepareStatement(sql.toString());
			st.setString(1, nameView);
			rs = st.executeQuery();
			if (rs.next()) {
				viewSql = rs.getString(1);
			}
		} finally {
			EnvironmentUtil.close(rs);
			EnvironmentUtil.close(st);
		}
		// On SQL Server the header is cut away so that only the part from WITH or SELECT onward is
		// stored; if the pattern does not match, the text is kept whole.
		if (dbType != DBType.ORACLE) {
			Matcher matcher = PATTERN_SOURCE_SQLSERVER.matcher(viewSql);
			if (matcher.find()) {
				viewSql = matcher.group(1);		
			}
		}
		return new SqlCodeFormat().format(viewSql);
	}
}
