/*
 * Reads trigger and stored-procedure DDL from the database and creates or drops procedures,
 * choosing SQL by the wrapper's dialect: dialect 0 takes the DBMS_METADATA queries and any other
 * value takes the SYS catalog views. Trigger DDL is split into TriggerScript objects whose names
 * and bodies have the table name swapped for a placeholder, so a script read from one table can be
 * replayed for another through getScript and getName. TriggerScript also round-trips through a
 * JDOM "trigger" element. The procedure methods check existence first, so creation can be skipped
 * or done as drop-then-create.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class DBObjectImporter {

	/**
	 * Dialect 0 gets the DBMS_METADATA path and every other dialect the SYS.TRIGGERS path; both
	 * return one TriggerScript per trigger found.
	 */
	public static Collection<TriggerScript> importTriggersFromTable(String table, JdbcWrapper jdbc) throws Exception {
		if (jdbc.getDialect() == 0) {
			return importTriggersOracle(table, jdbc);
		} else {
			return importTriggersSQLServer(table, jdbc);
		}
	}

	/**
	 * Existence is judged by whether the lookup returns a row. Any error during the lookup is
	 * printed and reported as false, so callers treat an unreadable procedure as absent.
	 */
	public static boolean procedureExists(String procName, JdbcWrapper jdbc) throws Exception {
		boolean exists = false;
		PreparedStatement pstm = null;
		try {
			if (jdbc.getDialect() == 0) {
				pstm = jdbc.getConnection()
						.prepareStatement("SELECT DBMS_METADATA.GET_DDL('PROCEDURE', ?) RESULT FROM DUAL");
			} else {
				pstm = jdbc.getConnection().prepareStatement("SELECT 1 FROM SYS.PROCEDURES WHERE NAME = ?");
			}
			pstm.setString(1, procName);
			ResultSet rs = pstm.executeQuery();
			exists = rs.next();
		} catch (Exception ignored) {
			System.out.println(ignored.getMessage());
		} finally {
			if (pstm != null) {
				pstm.close();
			}
		}
		return exists;
	}

	public static void dropProcedure(String procName, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();
		Connection con = jdbc.getConnection();
		// The name is dropped as a quoted identifier, so it must match the stored name exactly,
		// case included.
		if (procedureExists(procName, jdbc)) {
			Statement stm = null;
			try {
				stm = con.createStatement();
				// embedded double quotes are doubled so the name stays a single quoted identifier
				stm.executeUpdate(String.format("DROP PROCEDURE \"%s\"", procName.replace("\"", "\"\"")));
			} finally {
				if (stm != null) {
					stm.close();
				}
			}
		}
	}

	public static void createProcedure(String procName, String command, JdbcWrapper jdbc) throws Exception {
		createProcedure(procName, command, jdbc, false);
	}

	/**
	 * With replace false an existing procedure is left untouched and the command is not run. With
	 * replace true it is dropped first. An empty command returns before running anything, so
	 * replace=true with an empty command only drops.
	 */
	public static void createProcedure(String procName, String command, JdbcWrapper jdbc, boolean replace)
			throws Exception {
		jdbc.openSession();
		Connection con = jdbc.getConnection();
		if (procedureExists(procName, jdbc)) {
			if (!replace) {
				return;
			} else {
				dropProcedure(procName, jdbc);
			}
		}
		if (StringUtils.isEmpty(command)) {
			return;
		}

		Statement stm = null;
		try {
			stm = con.createStatement();
			stm.executeUpdate(command);
		} finally {
			if (stm != null) {
				stm.close();
			}
		}
	}

	/**
	 * Returns the CREATE text line by line, each line ending in a newline, or an empty string when
	 * no row or a null CLOB comes back.
	 */
	public static String getProcedureDefinition(String procName, JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		if (jdbc.getDialect() == 0) {
			query.appendSql(" SELECT ");
			query.appendSql("     DBMS_METADATA.GET_DDL('PROCEDURE', :PROC_NAME) DEFINITION ");
			query.appendSql(" FROM DUAL ");
		} else {
			query.appendSql(" SELECT ");
			query.appendSql(" 	DEFINITION ");
			query.appendSql(" FROM ");
			query.appendSql(" 	SYS.PROCEDURES P ");
			query.appendSql(" 	INNER JOIN SYS.SQL_MODULES S ON S.OBJECT_ID = P.OBJECT_ID ");
			query.appendSql(" WHERE ");
			query.appendSql(" 	P.NAME = :PROC_NAME ");
		}
		query.setNamedParameter("PROC_NAME", procName);
		// matches the CREATE header so the schema qualifier can be dropped from the procedure name
		Pattern patternInitScript = Pattern.compile(
				"^(\\s*CREATE\\s+OR\\s+REPLACE(?:\\s+EDITIONABLE|\\s+NONEDITIONABLE)?\\s+PROCEDURE\\s+)(\\\"[^\"]*\\\"\\.)\\\"([^\"]+)\\\"(.*$)",
				Pattern.CASE_INSENSITIVE);
		ResultSet rs = query.executeQuery();
		StringBuffer definition = new StringBuffer();
		if (rs.next()) {
			Clob clob = rs.getClob(1);
			if (clob != null) {
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					String line;
					while ((line = bufReader.readLine()) != null) {
						Matcher m = patternInitScript.matcher(line);
						// A header line is matched twice: once to detect it, and again after
						// EDITIONABLE and NONEDITIONABLE are stripped. For example, CREATE OR
						// REPLACE EDITIONABLE PROCEDURE "SCHEMA"."P" AS becomes CREATE OR REPLACE
						// PROCEDURE "P" AS, which drops both the edition keyword and the schema
						// qualifier.
						if (m.matches()) {
							m = patternInitScript
									.matcher(line.replace("NONEDITIONABLE", "").replace("EDITIONABLE", ""));
							if (m.matches()) {
								m.appendReplacement(definition, "$1\"$3\"$4");
								m.appendTail(definition);
							}
						} else {
							definition.append(line);
						}
						definition.append("\n");
					}
				} finally {
					if (bufReader != null) {
						bufReader.close();
					}
				}
			}
		}
		return definition.toString();
	}

	/**
	 * Each trigger row becomes one script holding its whole definition, and the table name is
	 * replaced only after every line has been appended. A row with a null definition yields no
	 * script.
	 */
	private static Collection<TriggerScript> importTriggersSQLServer(String table, JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql(" 	TR.NAME, ");
		query.appendSql(" 	S.DEFINITION ");
		query.appendSql(" FROM ");
		query.appendSql(" 	SYS.TRIGGERS TR ");
		query.appendSql(" 	INNER JOIN SYS.SQL_MODULES S ON S.OBJECT_ID = TR.OBJECT_ID ");
		query.appendSql(" WHERE ");
		query.appendSql(" 	TR.PARENT_ID = OBJECT_ID(:TABLE) ");
		query.setNamedParameter("TABLE", table);
		ResultSet rs = query.executeQuery();
		Collection<TriggerScript> objects = new ArrayList<TriggerScript>();
		while (rs.next()) {
			Clob clob = rs.getClob(2);
			if (clob != null) {
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					TriggerScript tr = new TriggerScript(rs.getString(1), table);
					objects.add(tr);
					String line;
					while ((line = bufReader.readLine()) != null) {
						tr.append(line);
					}
					tr.replaceTableName(table);
				} finally {
					if (bufReader != null) {
						bufReader.close();
					}
				}
			}
		}
		return objects;
	}

	/**
	 * GET_DEPENDENT_DDL returns all triggers of the table in one CLOB. A new script starts at each
	 * CREATE OR REPLACE TRIGGER header. ALTER TRIGGER lines are skipped, and lines seen before the
	 * first header are dropped. If the query throws, rs stays null and an empty collection is
	 * returned.
	 */
	private static Collection<TriggerScript> importTriggersOracle(String table, JdbcWrapper jdbc) throws Exception {
		Collection<TriggerScript> objects = new ArrayList<DBObjectImporter.TriggerScript>();
		jdbc.openSession();
		Connection con = jdbc.getConnection();
		PreparedStatement pstm = con
				.prepareStatement("SELECT DBMS_METADATA.GET_DEPENDENT_DDL('TRIGGER',?) RESULT FROM DUAL");
		pstm.setString(1, table);

		ResultSet rs = null;

		try {
			rs = pstm.executeQuery();
		} catch (Exception e) {
		}

		if (rs != null && rs.next()) {
			Clob clob = rs.getClob(1);
			if (clob != null) {
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					TriggerScript currentObject = null;
					Pattern patternInitScript = Pattern.compile(
							"^(\\s*CREATE OR REPLACE TRIGGER )(\"[^\"]*\"\\.)\"([^\"]+)\"(.*$)",
							Pattern.CASE_INSENSITIVE);
					Pattern patternIgnoredScript = Pattern.compile("^ALTER TRIGGER.*$", Pattern.CASE_INSENSITIVE);
					String line;
					while ((line = bufReader.readLine()) != null) {
						Matcher m = patternIgnoredScript.matcher(line);
						if (m.matches()) {
							continue;
						}
						m = patternInitScript.matcher(line);
						if (m.matches()) {
							StringBuffer startCommand = new StringBuffer();
							// Rewrites the header without the schema qualifier and names the
							// script after the unqualified trigger name in group 3.
							m.appendReplacement(startCommand, "$1\"$3\"$4");
							m.appendTail(startCommand);
							currentObject = new TriggerScript(m.group(3), table);
							currentObject.append(startCommand.toString());
							currentObject.replaceTableName(table);
							objects.add(currentObject);
						} else if (currentObject != null) {
							currentObject.append(line);
						}
					}
				} finally {
					if (bufReader != null) {
						bufReader.close();
					}
				}
			}
		}

		return objects;
	}

	/**
	 * Holds one trigger's DDL and name with the table name replaced by ${TABLE_NAME}. The script
	 * buffer is filled by append before replaceTableName rewrites it.
	 */
	public static class TriggerScript {
		private static final String TABLE_NAME_PLACE_HOLDER = "${TABLE_NAME}";
		private StringBuffer script;
		private String name;

		/**
		 * Every case-insensitive occurrence of the table name inside the trigger name becomes the
		 * placeholder. For example, TRG_ORDERS_INS with table ORDERS is stored as
		 * TRG_${TABLE_NAME}_INS, and getName("ITEMS") then yields TRG_ITEMS_INS. A null tableName
		 * keeps the name as given.
		 */
		public TriggerScript(String name, String tableName) {
			if (tableName != null) {
				StringBuffer triggerName = new StringBuffer();
				Pattern p = Pattern.compile(Pattern.quote(tableName), Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(name);
				while (m.find()) {
					m.appendReplacement(triggerName, Matcher.quoteReplacement(TABLE_NAME_PLACE_HOLDER));
				}
				m.appendTail(triggerName);
				name = triggerName.toString();
			}
			script = new StringBuffer();
			this.name = name;
		}

		public void append(String line) {
			script.append(line).append("\n");
		}

		public String getScript(String tableName) {
			return removePlaceHolder(script.toString(), tableName);
		}

		/**
		 * The placeholder is matched literally, so its $ and braces need no escaping in the
		 * pattern.
		 */
		private String removePlaceHolder(String source, String tableName) {
			Pattern p = Pattern.compile(TABLE_NAME_PLACE_HOLDER, Pattern.LITERAL);
			Matcher m = p.matcher(source);
			StringBuffer s = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(s, tableName);
			}
			m.appendTail(s);
			return s.toString();
		}

		public String getName(String tableName) {
			return removePlaceHolder(name, tableName);
		}

		/**
		 * Unlike the name rewrite, this one needs word boundaries. ORDERS in ON ORDERS FOR is
		 * replaced, but inside TRG_ORDERS_INS it is not, because underscores count as word
		 * characters.
		 */
		private void replaceTableName(String tableName) {
			Pattern p = Pattern.compile("\\b" + Pattern.quote(tableName) + "\\b", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(script.toString());
			script.setLength(0);
			while (m.find()) {
				m.appendReplacement(script, Matcher.quoteReplacement(TABLE_NAME_PLACE_HOLDER));
			}
			m.appendTail(script);
		}

		/**
		 * Returns null unless the element is named "trigger". Under the script child, the
		 * dialect-specific child (dbOracle or dbMssql) is preferred; otherwise the script
		 * element's own content is used. The name goes in without placeholder substitution.
		 */
		public static TriggerScript loadFromElement(Element source) throws Exception {
			TriggerScript instance = null;
			if (source != null && "trigger".equals(source.getName())) {
				instance = new TriggerScript(XMLUtils.getRequiredAttributeAsString(source, "name"), null);
				Element scriptElem = XMLUtils.getChild(source, "script");
				String script = null;

				if (scriptElem != null) {
					if (DBObjectImporter.ehOracle()) {
						script = XMLUtils.getContentChildAsString(scriptElem, "dbOracle");
					} else {
						script = XMLUtils.getContentChildAsString(scriptElem, "dbMssql");
					}
				}
				if (script == null) {
					script = XMLUtils.getContentChildAsString(source, "script");
				}

				instance.append(script);
			}

			return instance;
		}

		/**
		 * Writes the script back as CDATA under "script", the plain form that loadFromElement
		 * falls back to.
		 */
		public Element buildElement() throws Exception {
			Element trgElem = new Element("trigger");
			XMLUtils.setAttibuteValue(trgElem, "name", name);
			XMLUtils.addCDATAContentElement(trgElem, "script", script.toString());
			return trgElem;
		}
	}

	/**
	 * Asks the shared facade's wrapper, not a caller-supplied one, so loadFromElement picks the
	 * child for the application's main connection.
	 */
	private static boolean ehOracle() throws Exception {
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0;
	}

}
