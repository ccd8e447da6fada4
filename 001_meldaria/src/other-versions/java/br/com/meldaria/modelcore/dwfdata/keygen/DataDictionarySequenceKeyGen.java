/*
 * Creates keys for three data-dictionary tables, each mapped to its key column, from a range
 * starting at 9999990000. The range ends at an all-nines value as wide as the key column.
 * generateKey first looks for a TSIPAR parameter named MAXKEY_ plus the table. Without one, it
 * takes MAX+1 of the keys in the range. Once a parameter exists, or MAX+1 passes the upper bound,
 * it searches upward for the first unused key instead and stores that key in the parameter for the
 * next call.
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

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DataDictionarySequenceKeyGen implements KeyGenerator
{
	private static final long serialVersionUID = 1L;

	/**
	 * Table name to key column. Tables absent here are rejected with CORE_E05475.
	 */
	private static final Map<String, String> keyColumn;
	/**
	 * Lowest key this generator hands out, and the floor for both MAX and gap searches.
	 */
	private static final BigDecimal initialUserKey = BigDecimalUtil.valueOf("9999990000");

	/**
	 * Upper bound, computed once per instance from the column size and reused by later calls.
	 */
	private BigDecimal lastUserKey = null;

	static
	{
		keyColumn = new HashMap<>();
		keyColumn.put("TDDCAM", "NUCAMPO"); // Campos
		keyColumn.put("TDDINS", "NUINSTANCIA"); // Instancias
		keyColumn.put("TRDCON", "NUCONTROLE"); // Controle
	}

	/**
	 * Returns MAX(column)+1 over keys at or above initialUserKey, or initialUserKey itself when no
	 * such key exists.
	 */
	private BigDecimal getNextFromSelectMax(String columnName, String tableName, final JdbcWrapper jdbc) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT MAX(");
		sql.append(columnName);
		sql.append(") FROM ");
		sql.append(tableName);
		sql.append(" WHERE ");
		sql.append(columnName);
		sql.append(" >= ?");

		jdbc.openSession();
		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());

		ps.setBigDecimal(1, initialUserKey);

		BigDecimal result = initialUserKey;
		ResultSet rs = ps.executeQuery();
		if (rs.next())
		{
			BigDecimal current = rs.getBigDecimal(1);
			if (null != current)
			{
				result = current.add(BigDecimalUtil.valueOf(1L));
			}
		}
		ps.close();

		return result;
	}

	/**
	 * Runs the gap search in blocks of blockSize keys above current, then rejects a result past
	 * lastUserKey with CORE_E05474.
	 */
	private BigDecimal getNextFillingBlanks(String tableName, String fieldName, long current, int blockSize, final JdbcWrapper jdbc)
			throws Exception
	{
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT X.* FROM( ");
		query.appendSql(" \t SELECT  ");
		query.appendSql("\t    ");
		query.appendSql(fieldName);
		query.appendSql(" \t FROM ");
		query.appendSql(tableName);
		query.appendSql(" \t WHERE ");
		query.appendSql(" \t   \t");
		query.appendSql(fieldName);
		query.appendSql(" > :LAST ");
		query.appendSql(" \t    ORDER BY 1 ");
		query.appendSql(" ) X ");
		query.appendSql(" WHERE ");
		query.appendSql(" \t ROWNUM <= :SIZE ");
		query.setReuseStatements(true);

		query.setNamedParameter("SIZE", blockSize);

		BigDecimal next = getNextFillingBlanks(current, query);
		if (next.compareTo(this.lastUserKey) > 0)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05474", new Exception("Limite de numeração alcançado para a tabela \"" + tableName + "\": "
					+ fieldName + "=" + next + "."));
		}

		NativeSql.releaseResources(query);
		return next;
	}

	/**
	 * Walks the block, incrementing current for each row. A row larger than the incremented value
	 * marks a free key. Example: current 100 with rows 101, 102, 105 reaches 103 on the third row
	 * and returns it. A block with no gap is searched again from its last key while that is within
	 * lastUserKey. An empty block returns current + 1.
	 */
	private BigDecimal getNextFillingBlanks(long current, NativeSql query) throws Exception
	{
		query.setNamedParameter("LAST", new BigDecimal(current));
		ResultSet rs = query.executeQuery();
		boolean empty = true;
		while (rs.next())
		{
			empty = false;
			current++;
			if (rs.getLong(1) > current)
			{
				rs.close();
				return new BigDecimal(current);
			}
		}
		rs.close();
		if (!empty && current <= this.lastUserKey.longValue())
		{
			return getNextFillingBlanks(current, query);
		}
		return new BigDecimal(current + 1);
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
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05475", new Exception("A tabela " + table + " não é válida para esse KeyGen"));
			}

			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);

			// Reads the stored last key, taking NUMDEC when it is set and INTEIRO otherwise, from
			// the CODUSU 0 row.
			query.appendSql("SELECT CASE WHEN NUMDEC IS NOT NULL THEN NUMDEC ELSE INTEIRO END AS VALOR FROM TSIPAR WHERE CHAVE = 'MAXKEY_" + table
					+ "' AND CODUSU = 0");

			ResultSet rs = query.executeQuery();

			boolean fillBlank = false;
			boolean existsParameter = false;
			BigDecimal last = null;

			String lastUserKeyStr = "";
			int size = 10;

			// Column 7 of JDBC getColumns is COLUMN_SIZE, and that many nines form the bound.
			// Without a metadata row the size stays 10, giving 9999999999.
			if (this.lastUserKey == null)
			{
				DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
				ResultSet resultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), table, column);

				while (resultSet.next())
				{
					size = resultSet.getInt(7);
				}

				for (int i = 0; i < size; i++)
				{
					lastUserKeyStr += "9";
				}
				this.lastUserKey = BigDecimalUtil.valueOf(lastUserKeyStr);
			}

			if (rs.next())
			{
				fillBlank = true;
				existsParameter = true;
				// A stored value below the range start is lifted to initialUserKey before
				// searching.
				last = new BigDecimal(Math.max(rs.getLong(1), initialUserKey.longValue()));
			}
			else
			{
				result = getNextFromSelectMax(column, table, jdbc);
				// MAX+1 is kept while it is within the bound. Past it, numbering restarts at the
				// range start and fills gaps.
				if (result.compareTo(this.lastUserKey) > 0)
				{
					fillBlank = true;
					last = initialUserKey;
				}
			}

			if (fillBlank)
			{
				// The new key is saved in TSIPAR: the existing parameter is updated, or one is
				// inserted on first use. The next call then searches above it instead of
				// rescanning from the start.
				result = getNextFillingBlanks(table, column, last.longValue(), 100, jdbc);
				PreparedStatement pstm = null;
				if (existsParameter)
				{
					pstm = jdbc.getConnection().prepareStatement("UPDATE TSIPAR SET NUMDEC = ? WHERE CHAVE = 'MAXKEY_" + table + "'");
				}
				else
				{
					pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, NUMDEC) VALUES ('MAXKEY_" + table
							+ "', 'Última chave para " + table + "', 'I', 0, ?)");
				}
				pstm.setBigDecimal(1, result);
				pstm.executeUpdate();
			}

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
