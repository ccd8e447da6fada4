/*
 * Reads trigger and procedure DDL from the database and turns it into scripts that do not depend
 * on one table, choosing between Oracle metadata functions and SQL Server catalog views by the
 * JDBC dialect. For imported triggers, the owning table's name becomes the ${TABLE_NAME}
 * placeholder in the trigger name and in the script lines present when replaceTableName runs, so
 * getName and getScript can later produce the trigger for another table. TriggerScript also
 * converts to and from a JDOM "trigger" element. The procedure helpers check for an existing
 * procedure before dropping or creating one, and getProcedureDefinition removes the schema
 * qualifier from the CREATE header.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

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
    
    public static class TriggerScript	{
		private static final String TABLE_NAME_PLACE_HOLDER = "${TABLE_NAME}";
		private StringBuffer script;
		private String name;
		
		/**
		 * Each occurrence of the table name inside the trigger name becomes the placeholder,
		 * ignoring case, so "TRG_TGFPAR_INS" with table "tgfpar" becomes "TRG_${TABLE_NAME}_INS".
		 * The parameter is reassigned before this.name is set, so the rewritten name is the one
		 * stored. A null table keeps the name as given.
		 */
		public TriggerScript(String name, String tableName)	{
			if (tableName!=null)	{
				StringBuffer triggerName = new StringBuffer();
				Pattern p = Pattern.compile(Pattern.quote(tableName), Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(name);
				
				while (m.find())	{
					m.appendReplacement(triggerName, Matcher.quoteReplacement(TABLE_NAME_PLACE_HOLDER));
				}
				
				m.appendTail(triggerName);
				name = triggerName.toString();
			}
			
			script = new StringBuffer();
			this.name = name;
		}
		
		public void append(String line)	{
			script.append(line).append("\n");
		}
		
		public String getScript(String tableName)	{
			return removePlaceHolder(script.toString(), tableName);
		}

		/**
		 * Fills each literal placeholder with the given table name, so "TRG_${TABLE_NAME}_INS"
		 * with "TGFCAB" yields "TRG_TGFCAB_INS".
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
		
		public String getName(String tableName)	{
			return removePlaceHolder(name, tableName);
		}

		/**
		 * Swaps the table name for the placeholder only where it stands as a whole word, ignoring
		 * case, so "TGFPAR2" and "TGFPAR_X" are left as they are. The matcher works on a snapshot
		 * string, which is why the buffer can be emptied first and then rebuilt from the matches.
		 */
		private void replaceTableName(String tableName) {
			Pattern p = Pattern.compile("\\b" + Pattern.quote(tableName) + "\\b", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(script.toString());
			script.setLength(0);

			while (m.find())	{
				m.appendReplacement(script, Matcher.quoteReplacement(TABLE_NAME_PLACE_HOLDER));
			}

			m.appendTail(script);
		}
		
		/**
		 * Returns null unless the element is named "trigger". The table is passed as null because
		 * a name written by buildElement already carries the placeholder.
		 */
		public static TriggerScript loadFromElement(Element source) throws Exception	{
			TriggerScript instance = null;
			
			if (source!=null && "trigger".equals(source.getName()))	{
				instance = new TriggerScript(XMLUtils.getRequiredAttributeAsString(source, "name"), null);
				instance.append(XMLUtils.getContentChildAsString(source, "script"));
			}
			
			return instance;
		}
		
		public Element buildElement()	throws Exception	{
			Element trgElem = new Element("trigger");
			
			XMLUtils.setAttibuteValue(trgElem, "name", name);
			XMLUtils.addCDATAContentElement(trgElem, "script", script.toString());
			
			return trgElem;
		}
	}
    
    public static Collection<TriggerScript> importTriggersFromTable(String table, JdbcWrapper jdbc) throws Exception {
		// dialeto 0: Oracle
		if (jdbc.getDialect() == 0)
			return importTriggersOracle(table, jdbc);
		else
			return importTriggersSQLServer(table, jdbc);
    }

    /**
     * Any failure, including the error Oracle's DBMS_METADATA.GET_DDL raises for an unknown
     * procedure, is printed and reported as false. Only a returned row counts as the procedure
     * existing. Closing the statement in finally also closes its result set.
     */
    public static boolean procedureExists(String procName, JdbcWrapper jdbc) throws Exception {
    	boolean exists = false;
    	PreparedStatement pstm = null;
    	
		try {
			if (jdbc.getDialect()==0)
				pstm = jdbc.getConnection().prepareStatement("SELECT DBMS_METADATA.GET_DDL('PROCEDURE', ?) RESULT FROM DUAL");
			else
				pstm = jdbc.getConnection().prepareStatement("SELECT 1 FROM SYS.PROCEDURES WHERE NAME = ?");
			
			pstm.setString(1, procName);
			
			ResultSet rs = pstm.executeQuery();
			exists = rs.next();
		} catch (Exception ignored){
			System.out.println(ignored.getMessage());
		}	finally {
			if (pstm!=null) 
				pstm.close();
		}
    	
		return exists;
    }
    
    public static void dropProcedure(String procName, JdbcWrapper jdbc) throws Exception {
    	jdbc.openSession();
		Connection con = jdbc.getConnection();
    	
    	if (procedureExists(procName, jdbc))	{
    		Statement stm = null;
    		
    		try	{
	    		stm = con.createStatement();
	    		// The double quotes make the name a quoted identifier, so it must match the stored
	    		// name's case exactly.
	    		stm.executeUpdate(String.format("DROP PROCEDURE \"%s\"", procName));
    		} finally {
    			if (stm !=null)
    				stm.close();
    		}
    	}
    }
    
    public static void createProcedure(String procName, String command, JdbcWrapper jdbc)	throws Exception	{
    	createProcedure(procName, command, jdbc, false);
    }
    
    /**
     * With replace false, an existing procedure is left alone and the command is not run. With
     * replace true, the procedure is dropped first and then the command, which must be the full
     * CREATE statement, is executed.
     */
    public static void createProcedure(String procName, String command, JdbcWrapper jdbc, boolean replace)	throws Exception	{
    	jdbc.openSession();
		Connection con = jdbc.getConnection();
		
    	if (procedureExists(procName, jdbc) 	)	{
    		if (!replace)
    			return;
    		else
    			dropProcedure(procName, jdbc);
    	}
    	
    	Statement stm = null;
    	
		try {
			stm = con.createStatement();
			stm.executeUpdate(command);
		} finally {
			if (stm !=null)
				stm.close();
		}
    }
    
    public static String getProcedureDefinition(String procName, JdbcWrapper jdbc) throws Exception	{
    	NativeSql query = new NativeSql(jdbc);
    	
    	if (jdbc.getDialect()==0)	{
	    	query.appendSql(" SELECT ");
			query.appendSql("     DBMS_METADATA.GET_DDL('PROCEDURE', :PROC_NAME) DEFINITION ");
			query.appendSql(" FROM DUAL ");
    	} else {
    		query.appendSql(" SELECT ");
			query.appendSql(" \tDEFINITION ");
			query.appendSql(" FROM ");
			query.appendSql(" \tSYS.PROCEDURES P ");
			query.appendSql(" \tINNER JOIN SYS.SQL_MODULES S ON S.OBJECT_ID = P.OBJECT_ID ");
			query.appendSql(" WHERE ");
			query.appendSql(" \tP.NAME = :PROC_NAME ");
    	}
    	
		query.setNamedParameter("PROC_NAME", procName);
		
		// Matches a procedure header with a quoted schema prefix, such as CREATE OR REPLACE
		// EDITIONABLE PROCEDURE "OWNER"."STP_X" (. Group 1 holds the keywords, group 2 the schema
		// and dot, group 3 the bare name and group 4 the rest of the line.
		Pattern patternInitScript = Pattern.compile("^(\\s*CREATE\\s+OR\\s+REPLACE\\s+(?:EDITIONABLE|NONEDITIONABLE)?\\s+PROCEDURE\\s+)(\\\"[^\"]*\\\"\\.)\\\"([^\"]+)\\\"(.*$)", Pattern.CASE_INSENSITIVE);
		
		ResultSet rs = query.executeQuery();
		StringBuffer definition = new StringBuffer();
		
		// Only the first row is read. With no row or a null CLOB, the result is the empty string.
		if (rs.next())	{
			Clob clob = rs.getClob(1);
			
			if (clob!=null)	{
				BufferedReader bufReader = null;
				
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					String line;
					
					while (( line= bufReader.readLine()) != null ) {
						Matcher m = patternInitScript.matcher(line);
						
						if (m.matches())	{
							// NONEDITIONABLE is removed before EDITIONABLE so that no stray "NON"
							// is left behind. The removed keyword leaves two spaces, which still
							// satisfy the two \s+ around the optional group. The rewrite then
							// drops the schema, so the example becomes CREATE OR REPLACE
							// PROCEDURE "STP_X" (.
							m = patternInitScript.matcher(line.replace("NONEDITIONABLE", "").replace("EDITIONABLE", ""));							

							if (m.matches())	{
								m.appendReplacement(definition, "$1\"$3\"$4");
								m.appendTail(definition);
							}
						} else {
							definition.append(line);
						}
						
						definition.append("\n");
					}
				} finally {
					if (bufReader!=null) bufReader.close();
				}
			}
		}

		return definition.toString();
    }
    
	private static Collection<TriggerScript> importTriggersSQLServer(String table, JdbcWrapper jdbc) throws Exception	{
		NativeSql query = new NativeSql(jdbc);
		
		query.appendSql(" SELECT ");
		query.appendSql(" \tTR.NAME, ");
		query.appendSql(" \tS.DEFINITION ");
		query.appendSql(" FROM ");
		query.appendSql(" \tSYS.TRIGGERS TR ");
		query.appendSql(" \tINNER JOIN SYS.SQL_MODULES S ON S.OBJECT_ID = TR.OBJECT_ID ");
		query.appendSql(" WHERE ");
		// OBJECT_ID resolves the table name to its object id, so each trigger on that table comes
		// back as its own row.
		query.appendSql(" \tTR.PARENT_ID = OBJECT_ID(:TABLE) ");
		
		query.setNamedParameter("TABLE", table);
		
		ResultSet rs = query.executeQuery();
		Collection<TriggerScript> objects = new ArrayList<TriggerScript>();
		
		while (rs.next())	{
			Clob clob = rs.getClob(2);
			
			if (clob!=null)	{
				BufferedReader bufReader = null;
				
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					String line;
					// The list holds this same object, so lines appended after the add still
					// appear in the returned result. replaceTableName runs only after the whole
					// definition is loaded, so it covers every line.
					TriggerScript tr = new TriggerScript(rs.getString(1), table);
					
					objects.add(tr);
					
					while (( line= bufReader.readLine()) != null ) {
						tr.append(line);
					}
					
					tr.replaceTableName(table);
				} finally {
					if (bufReader!=null) 
						bufReader.close();
				}
			}
		}
		
		return objects;
	}
 
	private static Collection<TriggerScript> importTriggersOracle(String table, JdbcWrapper jdbc) throws Exception	{
		Collection<TriggerScript> objects = new ArrayList<TriggerScript>();
		
		jdbc.openSession();
		Connection con = jdbc.getConnection();
		// GET_DEPENDENT_DDL returns the DDL of all the table's triggers in one CLOB, and the loop
		// below splits it at the header lines.
		PreparedStatement pstm = con.prepareStatement("SELECT DBMS_METADATA.GET_DEPENDENT_DDL('TRIGGER',?) RESULT FROM DUAL");
		
		pstm.setString(1, table);

		ResultSet rs = null;
		
		// If the query fails, rs stays null and the method returns an empty collection.
		try	{
			rs = pstm.executeQuery();
		} catch (Exception ignore)	{ }
		
		if (rs!=null && rs.next())	{
			Clob clob = rs.getClob(1);
			
			if (clob!=null)	{
				BufferedReader bufReader = null;
				
				try {
					bufReader = new BufferedReader(clob.getCharacterStream());
					String line;
					TriggerScript currentObject = null;
					Pattern patternInitScript = Pattern.compile("^(\\s*CREATE OR REPLACE TRIGGER )(\"[^\"]*\"\\.)\"([^\"]+)\"(.*$)", Pattern.CASE_INSENSITIVE);
					// Lines starting with ALTER TRIGGER are skipped and never reach a script.
					Pattern patternIgnoredScript = Pattern.compile("^ALTER TRIGGER.*$", Pattern.CASE_INSENSITIVE);
					
					while (( line= bufReader.readLine()) != null ) {
						Matcher m = patternIgnoredScript.matcher(line);
						
						if (m.matches())	{
							continue;
						} 
						
						m = patternInitScript.matcher(line);
						
						// Each header line opens a new script named by group 3, the unquoted
						// trigger name. Later lines go to the current script, and lines before the
						// first header are dropped.
						if (m.matches())	{
							StringBuffer startCommand = new StringBuffer();
							m.appendReplacement(startCommand, "$1\"$3\"$4");
							m.appendTail(startCommand);
							
							currentObject = new TriggerScript(m.group(3), table);
							currentObject.append(startCommand.toString());
							// At this point the script holds only the rewritten header line, so
							// the placeholder swap covers that line. Body lines appended
							// afterwards are stored as read.
							currentObject.replaceTableName(table);
							objects.add(currentObject);
						} else if (currentObject!=null)	{
							currentObject.append(line);
						}
					}
				} finally {
					if (bufReader!=null) bufReader.close();
				}
			}
		}
		
		return objects;
	}
}
