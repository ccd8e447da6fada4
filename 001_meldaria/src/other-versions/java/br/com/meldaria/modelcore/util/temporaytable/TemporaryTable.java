package br.com.meldaria.modelcore.util.temporaytable;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.UIDGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Esta classe faz a manutenção de tabelas temporárias. No Oracle é usada uma
 * tabela temporária global; nos demais dialetos a tabela temporária é criada a
 * partir da tabela original com SELECT INTO.
 */
public class TemporaryTable {
	private String[] tabelas;

	private JdbcWrapper jdbc;

	/**
	 * Dialect 0 takes the Oracle path. Dialect 1 gets a "#" prefix on the temporary table name.
	 */
	private int dialeto;

	public TemporaryTable(String[] tabelas, JdbcWrapper jdbc) throws Exception {
		this.tabelas = tabelas;
		this.jdbc = jdbc;
		this.dialeto = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
	}

	public void criaTabelasTemporarias() throws Exception {
		if ((tabelas == null) || (tabelas.length == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01607", new Exception("Favor informar os nomes das tabelas!"));
		}

		ResourceLock.LockHandle lockHnd = null;

		try {
			// The lock is keyed by class name, so check, drop and create never interleave between
			// instances working on the same SWTMP_ tables.
			lockHnd = ResourceLock.getLock(getClass().getName()); // Obtem um lock no nível da classe, ao invés do objeto.

			Connection c = this.jdbc.getConnection();

			DatabaseMetaData dbmd = c.getMetaData();

			for (int i = 0; i < tabelas.length; i++) {
				// For a table named ABC this yields SWTMP_ABC, or #SWTMP_ABC under dialect 1.
				String tempTableName = (this.dialeto == 1 ? "#" : "") + "SWTMP_" + tabelas[i];
				// No Oracle, verificar pela metadata se a tabela temporária já existe com
				// as mesmas colunas da original; caso contrário, ela é recriada.
				boolean criarTabela = true;
				// Only Oracle reuses an existing table. Every other dialect always drops and
				// recreates it.
				if (this.dialeto == 0) {
					ResultSet rset = dbmd.getTables(null, dbmd.getUserName(), tempTableName, null);
					criarTabela = false;
					// Verificar se a tabela realmente existe, que deve ter 1 registro na busca.
					if (rset.next()) {
						// Tabela existe, verificar se a estrutura possui a mesma quantidade de
						// colunas.
						Map colsTemp = buildTableColumns(dbmd, dbmd.getUserName(), tempTableName);
						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i]);
						// A different column count alone forces recreation. Otherwise each column
						// must match by name, type, size and decimal digits.
						if (colsTemp.size() == colsOrig.size()) {
							// Valor igual de colunas, agora validar os tipos e tamanhos
							Iterator ite = colsTemp.entrySet().iterator();
							while (ite.hasNext()) {
								TableColumn colTemp = ((TableColumn) ((Map.Entry) ite.next()).getValue());
								TableColumn colOrig = (TableColumn) colsOrig.get(colTemp.nome);
								// Criteria para a validação: existir o nome, mesmo tipo, mesmo tamanho
								// e a mesma quantidade de digitos decimais.
								if ((colOrig == null) || (colOrig.size != colTemp.size)
										|| (colOrig.type != colTemp.type)
										|| (colOrig.decDigits != colTemp.decDigits)) {
									criarTabela = true;
									break;
								}
							}
						} else {
							criarTabela = true;
						}
					} else {
						criarTabela = true;
					}
				}
				if (criarTabela) {
					Statement stmt = c.createStatement();
					try {
						// A failed DROP is ignored because the table may not exist yet.
						stmt.executeUpdate("DROP TABLE " + tempTableName);
					} catch (SQLException ignored) {
						// A tabela pode não existir ainda.
					}
					StringBuffer sql = new StringBuffer();
					if (this.dialeto == 0) {
						sql.append("CREATE GLOBAL TEMPORARY TABLE ").append(tempTableName).append(" (");
						// Recuperar a estrutura da tabela original e construir a temporária.

						Map colsOrig = buildTableColumns(dbmd, dbmd.getUserName(), tabelas[i]);
						// buildTableColumns returns a HashMap, so columns are not created in the
						// original table's order.
						for (Iterator ite = colsOrig.entrySet().iterator(); ite.hasNext();) {
							TableColumn col = (TableColumn) ((Map.Entry) ite.next()).getValue();
							sql.append(getOracleFieldScript(col));

							if (ite.hasNext()) {
								sql.append(",");
							}
						}
						// Rows disappear at every commit, but the table definition stays. That is
						// why Oracle reuses the table instead of dropping it.
						sql.append(") ON COMMIT DELETE ROWS");
					} else {
						// SELECT INTO copies the model table's columns and also its current rows.
						sql.append(buildCreateInsertInto(tempTableName, tabelas[i]));
					}
					stmt.executeUpdate(sql.toString());
					ResultSet rsetPKs = dbmd.getPrimaryKeys(null, dbmd.getUserName(), tabelas[i]);
					// A TreeMap keyed by KEY_SEQ lists key columns in key order; KEY_SEQ 2 and 1
					// come out as 1, 2.
					Map pks = new TreeMap();
					while (rsetPKs.next()) {
						pks.put(rsetPKs.getInt("KEY_SEQ"), rsetPKs.getString("COLUMN_NAME"));
					}
					if (!pks.isEmpty()) {

						StringBuffer pkBuf = new StringBuffer();
						String pkName;

						if (this.dialeto == 0) {
							pkName = tempTableName;
						} else {
							// A unique suffix gives each creation a distinct constraint name.
							// Oracle keeps a fixed name because its table persists.
							pkName = tempTableName + UIDGenerator.getNextID();
						}
						pkBuf.append("ALTER TABLE ").append(tempTableName).append(" ADD CONSTRAINT PK_")
								.append(pkName).append(" PRIMARY KEY (");
						for (Iterator ite = pks.entrySet().iterator(); ite.hasNext();) {
							String pkMember = (String) ((Map.Entry) ite.next()).getValue();
							pkBuf.append(pkMember);
							if (ite.hasNext()) {
								pkBuf.append(",");
							}
						}
						pkBuf.append(")");
						stmt.executeUpdate(pkBuf.toString());
					}
				}
			}
		} finally {
			if (lockHnd != null) {
				lockHnd.release();
			}
		}
	}

	/**
	 * Constrói o comando SELECT INTO que cria a tabela temporária a partir da tabela modelo.
	 */
	protected String buildCreateInsertInto(String tempTable, String modelTable) {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * INTO ").append(tempTable).append(" FROM ").append(modelTable);
		return sql.toString();
	}

	private Map buildTableColumns(DatabaseMetaData dbmd, String userName, String tableName) throws Exception {
		ResultSet rsetCols = dbmd.getColumns(null, userName, tableName, null);
		Map result = new HashMap();
		while (rsetCols.next()) {
			TableColumn col = new TableColumn();
			col.nome = rsetCols.getString("COLUMN_NAME");
			col.type = rsetCols.getInt("DATA_TYPE");
			col.size = rsetCols.getInt("COLUMN_SIZE");
			col.decDigits = rsetCols.getInt("DECIMAL_DIGITS");
			result.put(col.nome, col);
		}
		return result;
	}

	private static class TableColumn {
		String nome;

		int decDigits;

		int size;

		int type;
	}

	/**
	 * Only DECIMAL, VARCHAR, FLOAT, DATE and TIMESTAMP are mapped. Any other type throws after the
	 * old table was already dropped.
	 */
	private String getOracleFieldScript(TableColumn col) {
		StringBuffer buf = new StringBuffer();
		buf.append(col.nome);
		switch (col.type) {
		case Types.DECIMAL:
			// Size 10 with 2 decimal digits gives NUMBER(10,2).
			buf.append(" NUMBER(").append(col.size).append(",").append(col.decDigits).append(")");
			break;
		case Types.VARCHAR:
			buf.append(" VARCHAR2(").append(col.size).append(")");
			break;
		case Types.FLOAT:
			buf.append(" FLOAT");
			break;
		case Types.TIMESTAMP:
		case Types.DATE:
			buf.append(" DATE");
			break;
		default:
			throw (IllegalStateException) SKError.registry(
					TSLevel.ERROR, "CORE_E05640",
					new IllegalStateException("Coluna '" + col.nome + "' com tipo não suportado: " + col.type));
		}
		return buf.toString();
	}

	public void removeTabelasTemporarias() throws Exception {
		if ((tabelas == null) || (tabelas.length == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01608", new Exception("Favor informar os nomes das tabelas!"));
		}

		Statement stmt = null;

		try {
			if (this.dialeto == 0) {
				// This returns before a statement exists, so the finally block has nothing to
				// close.
				return; // No Oracle a tabela temporária global não é removida.
			}
			Connection c = this.jdbc.getConnection();
			stmt = c.createStatement();

			for (int i = 0; i < tabelas.length; i++) {
				// Drop errors are ignored, so missing tables do not stop the loop.
				String tempTableName = "#SWTMP_" + tabelas[i];
				try {
					stmt.executeUpdate("DROP TABLE " + tempTableName);
				} catch (SQLException ignored) {
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
}
