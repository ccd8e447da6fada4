/*
 * Numbers any table that has a CODEMP column, keeping a per-company counter in the TGFNUM row
 * whose ARQUIVO is the entity's main table name. It follows the same pattern as the service-order
 * generator: read and lock the row, creating it with ULTCOD 0 if absent. It then advances past
 * keys already present, writes the counter back, and returns it. Work runs on the event's own JDBC
 * wrapper, with no session handle of its own.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TgfNumCompostaKeyGen implements KeyGenerator
{
	@Override
	public Object generateKey(KeyGenerateEvent event) throws PersistenceException
	{
		BigDecimal result = null;
		DynamicVO vo = (DynamicVO) event.getVo();
		try
		{
			// The table name found here is used both as the TGFNUM ARQUIVO value and as the table
			// scanned for used keys.
			JdbcWrapper conn = event.getJdbcWrapper();
			conn.openSession();
			long start = System.currentTimeMillis();
			String tableName = event.getEntityDAO().getEntity()
					.getEntityObject(event.getEntityDAO().getEntity().getMainObject())
					.getTable();

			// The VO must carry CODEMP (error CORE_E00954), and its value must be non-null (error
			// CORE_E00955). The counter is per company.
			if (!vo.containsProperty("CODEMP"))
			{
				throw (PersistenceException) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E00954",
								new PersistenceException(
										"Erro interno: Tabela '"
												+ tableName
												+ "' não possui coluna CODEMP, não pode ser numerada por TgfNumCompostaKeyGen."));
			}
			BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
			if (codEmpresa == null)
			{
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00955",
						new PersistenceException("Código da Empresa não informado"));
			}

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT T.ULTCOD, T.SERIE FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ?");
			boolean ehOracle = (conn.getDialect() == 0);
			if (ehOracle)
			{
				sql.append(" FOR UPDATE");
			}
			PreparedStatement pstm = conn.getPreparedStatement(sql.toString(),
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			pstm.setString(1, tableName);
			pstm.setBigDecimal(2, codEmpresa);
			ResultSet rset = pstm.executeQuery();
			// First use for a table and company inserts the row with ULTCOD 0 and queries again.
			// Still finding nothing raises CORE_E00956.
			if (!rset.next())
			{
				rset.close();
				PreparedStatement pstmInsTfpNum = conn
						.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES ('"
								+ tableName + "', " + codEmpresa + ", 0)");
				pstmInsTfpNum.executeUpdate();
				pstmInsTfpNum.close();
				rset = pstm.executeQuery();
				if (!rset.next())
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00956", new Exception(
							"Não foi possivel iniciar a TGFNUM para '" + tableName + "'"));
			}
			else if (!ehOracle)
			{
				// The unchanged-value UPDATE locks the counter row on non-Oracle dialects, as FOR
				// UPDATE does on Oracle.
				PreparedStatement pstmUpdVazio = conn
						.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
				pstmUpdVazio.setString(1, tableName);
				pstmUpdVazio.setBigDecimal(2, codEmpresa);
				pstmUpdVazio.setString(3, rset.getString("SERIE"));
				pstmUpdVazio.executeUpdate();
				pstmUpdVazio.close();
			}
			int ultimo = rset.getInt(1);

			StringBuffer sqlBuf = new StringBuffer();
			if (ehOracle)
			{
				sqlBuf.append("SELECT ");
			}
			else
			{
				sqlBuf.append("SELECT TOP 100 ");
			}
			EntityKeyGenerator entityKeyGen = event.getEntityDAO().getEntity().getEntityKey()
					.getKeyGenerator();
			// Looks up the entity's key column, restricted to this company, starting at the
			// candidate value and taking up to 100 rows per query.
			sqlBuf.append(entityKeyGen.getKeyMember()).append(" FROM ").append(tableName);
			sqlBuf.append(" WHERE ");
			sqlBuf.append("CODEMP = ? AND ");
			sqlBuf.append(entityKeyGen.getKeyMember()).append(" >= ? ");

			if (ehOracle)
			{
				sqlBuf.append("AND ROWNUM <= 100 ORDER BY 1");
			}
			else
			{
				sqlBuf.append("ORDER BY 1");
			}
			PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());

			pstm.setMaxRows(0);

			// The candidate starts one past the stored counter.
			ultimo++;

			// Each query lists used keys from the candidate upward. A row equal to the candidate
			// bumps it by one; the first mismatch means the candidate is free. Example: candidate
			// 11 with rows 11, 12, 14 gives 12, then 13, then stops at 14 and returns 13. An empty
			// result also means the candidate is free. A block that is consecutive to its end
			// re-queries from the new candidate.
			busca:
			while (true)
			{
				pstmConfere.setInt(1, codEmpresa.intValue());
				pstmConfere.setInt(2, ultimo);
				ResultSet rsetConfere = pstmConfere.executeQuery();

				if (!rsetConfere.next())
				{
					break;
				}
				do // -- tem rows
				{
					if (rsetConfere.getInt(1) != ultimo)
					{
						break busca;
					}
					ultimo++;
				}
				while (rsetConfere.next());
				rsetConfere.close();
			}
			pstmConfere.close();

			// Writes the chosen key back as ULTCOD, so the next call starts above it. Oracle uses
			// the locked cursor row; other dialects use an UPDATE keyed by SERIE.
			if (ehOracle)
			{
				rset.updateInt(1, ultimo);
				rset.updateRow();
			}
			else
			{
				PreparedStatement updPstm = conn
						.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
				updPstm.setInt(1, ultimo);
				updPstm.setString(2, tableName);
				updPstm.setBigDecimal(3, codEmpresa);

				updPstm.setString(4, rset.getString("SERIE"));

				updPstm.executeUpdate();
				updPstm.close();
			}

			rset.close();
			pstm.close();
			result = new BigDecimal(ultimo);

			DatabaseStats.get().regKeyGenCall(tableName, System.currentTimeMillis() - start);
		}
		catch (Exception e)
		{
			PersistenceException.throwMe(e);
		}
		return result;
	}
}
