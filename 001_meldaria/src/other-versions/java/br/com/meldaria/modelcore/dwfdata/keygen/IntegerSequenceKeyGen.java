/*
 * Finds the lowest unused integer key above 1 for the history table TSIRHI (column CODCAMPO). It
 * reads existing keys in ordered blocks of 50 and stops at the first break in the sequence. The
 * query is built on first use and cached in the instance, so its table and column are fixed from
 * then on. Every call scans from the same floor, keeping no counter between calls.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class IntegerSequenceKeyGen implements KeyGenerator
{
	private static final long serialVersionUID = 1L;

	private static final int initialUserKey = 1;
	private static final int nextBlockNumber = 50;
	private static final Map<String, String> keyColumn = new HashMap<String, String>();

	static
	{
		keyColumn.put("TSIRHI", "CODCAMPO"); // Historico dos campos
	}

	/**
	 * Cached query built by the first getNextValueAvailable call. Later calls only rebind FLOOR.
	 */
	private NativeSql sql;

	/**
	 * Returns the first value after floor that is missing from the column. Example: floor 1 with
	 * rows 2, 3, 5 returns 4, since 5 is not 3 + 1.
	 */
	private int getNextValueAvailable(String columnName, String tableName, final JdbcWrapper jdbc, int floor) throws Exception
	{
		if (this.sql == null)
		{
			this.sql = new NativeSql(jdbc);
			this.sql.appendSql("SELECT ");

			// The block size is applied as TOP for dialect 1 or as ROWNUM for dialect 0, so each
			// query returns at most 50 keys above the floor.
			if (jdbc.getDialect() == 1) // Caso MSSQLSERVER
			{
				this.sql.appendSql("TOP ").appendSql(String.valueOf(IntegerSequenceKeyGen.nextBlockNumber)).appendSql(" ");
			}

			this.sql.appendSql(columnName).appendSql(" FROM ").appendSql(tableName);
			this.sql.appendSql(" WHERE ").appendSql(columnName).appendSql(" > :FLOOR");

			if (jdbc.getDialect() == 0) // Caso ORACLE
			{
				this.sql.appendSql(" AND ROWNUM <= ").appendSql(String.valueOf(IntegerSequenceKeyGen.nextBlockNumber));
			}
			this.sql.appendSql(" ORDER BY 1");
			this.sql.setReuseStatements(true);
		}

		this.sql.setNamedParameter("FLOOR", floor);
		ResultSet rs = this.sql.executeQuery();
		int previous = floor;
		int rows = 0;
		while (rs.next())
		{
			rows++;
			int current = rs.getInt(1);

			// Keys come back ascending and strictly above the floor, so any jump larger than one
			// leaves previous + 1 unused.
			if (current != previous + 1)
			{
				return previous + 1;
			}
			previous = current;
		}

		rs.close();

		// Bloco incompleto: não existem mais valores acima do último lido
		if (rows < IntegerSequenceKeyGen.nextBlockNumber)
		{
			return previous + 1;
		}
		// A full block with no gap ends at floor + 50, so the next block starts there.
		return getNextValueAvailable(columnName, tableName, jdbc, floor + IntegerSequenceKeyGen.nextBlockNumber);
	}

	@Override
	public Object generateKey(KeyGenerateEvent event) throws PersistenceException
	{
		BigDecimal result = null;
		JdbcWrapper jdbc = null;

		try
		{
			long start = System.currentTimeMillis();
			EntityMetaData entityMetaData = event.getEntityDAO().getEntity();

			String table = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
			String column = keyColumn.get(table);

			if (column == null)
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01108", new Exception("A tabela " + table + " não é válida para esse KeyGen"));

			}

			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			jdbc.openSession();

			// The search starts at floor 1, so the first candidate examined is 2.
			result = BigDecimal.valueOf(getNextValueAvailable(column, table, jdbc, IntegerSequenceKeyGen.initialUserKey));
			DatabaseStats.get().regKeyGenCall(table, (System.currentTimeMillis() - start));
		}
		catch (Exception e)
		{
			PersistenceException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}
}
