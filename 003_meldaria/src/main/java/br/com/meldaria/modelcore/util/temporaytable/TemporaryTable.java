/*
 * Creates a temporary copy named SWTMP_ plus the source name for each table in the array, while
 * holding a lock keyed by this class's name. On dialect 0 it builds a global temporary table from
 * the source column metadata, and it skips that step when one already exists with the same column
 * names, types, sizes and decimal digits. On dialect 1 it copies the source with SELECT * INTO
 * into a #-prefixed table. Both paths then copy the source primary key. removeTabelasTemporarias
 * drops the #-prefixed tables on dialect 1 and does nothing on dialect 0.
 */
package br.com.meldaria.modelcore.util.temporaytable;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.UIDGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TemporaryTable {

	private String[] tabelas;
	private JdbcWrapper jdbc;
	// 0 = Oracle, 1 = SQL Server
	private int dialeto;
	
	public TemporaryTable(String[] tabelas, JdbcWrapper jdbc) throws Exception{
		this.tabelas = tabelas;
		this.jdbc = jdbc;
		// The dialect is read once, here; every naming and SQL choice below branches on it.
		this.dialeto = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
	}
	
	public void criaTabelasTemporarias() throws Exception{
		
		if (tabelas==null || tabelas.length==0){
			throw new Exception("Favor informar os nomes das tabelas!");
		}
		
		ResourceLock.LockHandle lockHnd = null;
		try{
			// The lock name is the class name, so every instance competes for the same lock. The
			// finally block releases it even when creation fails part way.
			lockHnd = ResourceLock.getLock(getClass().getName());
			
			Connection c = jdbc.getConnection();
			DatabaseMetaData dbmd = c.getMetaData();
			
			for (int i = 0; i < tabelas.length; i++) {
				
				// For example, source table ABC becomes SWTMP_ABC on dialect 0 and #SWTMP_ABC on
				// dialect 1.
				String tempTableName = (dialeto==1?"#":"") + "SWTMP_" + tabelas[i];
				
				boolean criarTabela = true;
				
				// No Oracle a tabela temporaria so e recriada se nao existir ou se a estrutura divergir da original
				if (dialeto==0){
					// The lookup uses the connection's user name as the schema and the exact
					// temporary name as the table pattern.
					ResultSet rset = dbmd.getTables(null, dbmd.getUserName(), tempTableName, null);
					if (rset.next()){
						criarTabela = false;
						Map colsTemp = buildTableColumns(dbmd, dbmd.getUserName(), tempTableName);
						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i]);
						// Both maps are keyed by column name, so equal sizes plus every temporary
						// column matching in the original proves the two sets of columns are the
						// same.
						if (colsTemp.size() == colsOrig.size()){
							Iterator ite = colsTemp.entrySet().iterator();
							while (ite.hasNext()) {
								Map.Entry entry = (Map.Entry) ite.next();
								TableColumn colTemp = (TemporaryTable.TableColumn) entry.getValue();
								TableColumn colOrig = (TemporaryTable.TableColumn) colsOrig.get(colTemp.nome);
								if (colOrig==null){
									criarTabela = true;
									break;
								}
								if (colOrig.size!=colTemp.size || colOrig.type!=colTemp.type || colOrig.decDigits!=colTemp.decDigits){
									criarTabela = true;
									break;
								}
							}
						}else{
							criarTabela = true;
						}
					}else{
						criarTabela = true;
					}
				}
				
				if (criarTabela){					

					Statement stmt = c.createStatement();

					// A failed DROP is ignored, so a table that does not exist yet does not stop
					// its creation.
					try {
						stmt.executeUpdate("DROP TABLE " + tempTableName);
					}catch (SQLException e) { };

					StringBuffer sql = new StringBuffer();

					if (dialeto==0){

						sql.append("CREATE GLOBAL TEMPORARY TABLE ").append(tempTableName).append(" (");

						// Columns come out in HashMap order, not in the source table's column
						// order.
						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i]);

						Iterator ite = colsOrig.entrySet().iterator();
						
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry) ite.next();
							TableColumn col = (TemporaryTable.TableColumn) entry.getValue();
							sql.append(getOracleFieldScript(col));
							// The comma is written only between columns, never after the last one.
							if (ite.hasNext()){
								sql.append(",");
							}
						}

						sql.append(") ON COMMIT DELETE ROWS");

					}else{
						sql.append(buildCreateInsertInto(tempTableName, tabelas[i]));
					}

					stmt.executeUpdate(sql.toString());

					ResultSet rsetPKs = dbmd.getPrimaryKeys(null, dbmd.getUserName(), tabelas[i]);

					// The TreeMap keyed by KEY_SEQ puts key columns back in key order. For
					// example, KEY_SEQ 2=B and 1=A produce PRIMARY KEY (A,B).
					Map pks = new TreeMap();

					while (rsetPKs.next()){
						pks.put(rsetPKs.getInt("KEY_SEQ"), rsetPKs.getString("COLUMN_NAME"));
					}

					if (!pks.isEmpty()){
						StringBuffer pkBuf = new StringBuffer();
						String pkName;
						if (dialeto==0){
							pkName = tempTableName;
						}else{
							// A generated ID is appended so each creation gets a different
							// constraint name.
							pkName = tempTableName + UIDGenerator.getNextID();
						}
						pkBuf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT PK_").append(pkName).append(" PRIMARY KEY (");
						Iterator ite = pks.entrySet().iterator();
						while(ite.hasNext()){
							Map.Entry entry = (Map.Entry) ite.next();
							String pkMember = (String) entry.getValue();
							pkBuf.append(pkMember);
							if (ite.hasNext()){
								pkBuf.append(",");
							}
						}
						pkBuf.append(")");
						stmt.executeUpdate(pkBuf.toString());
					}
				}
			}
		}finally{
			if (lockHnd!=null){
				lockHnd.release();
			}
		}
	}

	/**
	 * Copies the model table's structure and rows into the new table in one statement. The method
	 * is protected, so subclasses may change this SQL.
	 */
	protected String buildCreateInsertInto(String tempTable, String modelTable) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * INTO ").append(tempTable).append(" FROM ").append(modelTable);
		return sql.toString();
	}

	/**
	 * Returns column name to TableColumn; a repeated column name would overwrite the earlier
	 * entry.
	 */
	private Map buildTableColumns(DatabaseMetaData dbmd, String userName, String tableName) throws Exception{

		ResultSet rsetCols = dbmd.getColumns(null, userName, tableName, null);

		Map result = new HashMap();

		while (rsetCols.next()){
			TableColumn col = new TableColumn();
			col.nome = rsetCols.getString("COLUMN_NAME");
			col.type = rsetCols.getInt("DATA_TYPE");
			col.size = rsetCols.getInt("COLUMN_SIZE");
			col.decDigits = rsetCols.getInt("DECIMAL_DIGITS");
			result.put(col.nome, col);
		}

		return result;

	}

	private static class TableColumn{
		String nome;
		int decDigits;
		int size;
		int type;
	}

	/**
	 * Maps a JDBC type to an Oracle column definition. For example, DECIMAL with size 10 and 2
	 * decimal digits gives NUMBER(10,2). Any other type throws, which stops creation of the
	 * remaining tables; the lock is still released.
	 */
	private String getOracleFieldScript(TableColumn col){
		StringBuffer buf = new StringBuffer();

		buf.append(col.nome);

		switch (col.type) {
		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
			buf.append(" DATE");
			break;
		case java.sql.Types.DECIMAL:
			buf.append(" NUMBER(").append(col.size).append(",").append(col.decDigits).append(")");
			break;
		case java.sql.Types.FLOAT:
			buf.append(" FLOAT");
			break;
		case java.sql.Types.VARCHAR:
			buf.append(" VARCHAR2(").append(col.size).append(")");
			break;
		default:
			throw new IllegalStateException("Coluna '" + col.nome + "' com tipo não suportado: " + col.type);
		}

		return buf.toString();

	}

	public void removeTabelasTemporarias() throws Exception{

		if (tabelas==null || tabelas.length==0){
			throw new Exception("Favor informar os nomes das tabelas!");
		}

		Statement stmt = null;
		try{

			// No Oracle as tabelas temporarias globais sao mantidas
			if (dialeto==0){
				return;
			}
			
			Connection c = jdbc.getConnection();

			stmt = c.createStatement();

			for (int i = 0; i < tabelas.length; i++) {
				// The # prefix is fixed here because only dialect 1 reaches this loop.
				String tempTableName = "#SWTMP_" + tabelas[i];
				try {
					stmt.executeUpdate("DROP TABLE " + tempTableName);
				}catch (SQLException e) { };

			}		
		}finally{
			if (stmt!=null){
				stmt.close();
			}
		}		
	}
	
}
