/*
 * Hands out the next service-order number for the company set in the parameter
 * os.empresa.numeracao, using that company's 'TCSOSE' counter row in TGFNUM. The row is read and
 * locked, or created with ULTCOD 0 if missing, and one of three paths is then taken. With
 * AUTOMATICO = 'S' the counter moves forward past numbers already used in TCSOSE. Otherwise a
 * caller-supplied NUMOS is returned as given, or, when negative numbering is enabled, the counter
 * is stepped down by one. Counter writes go through updateUltimoCodigo, which needs the locked row
 * still open.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OrdemServicoKeyGen implements KeyGenerator
{

	@Override
	public Object generateKey(KeyGenerateEvent event)
			throws PersistenceException
	{
		// Both sessions are released in the finally block, so they close even when key generation
		// fails.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper conn = null;
		BigDecimal result = null;
		try
		{
			hnd = JapeSession.open();

			long start = System.currentTimeMillis();
			DynamicVO vo = (DynamicVO) event.getVo();

			BigDecimal numOs = (BigDecimal) vo.getProperty("NUMOS");

			BigDecimal codEmpresa = (BigDecimal) MGECoreParameter
					.getParameter("os.empresa.numeracao");
			boolean numeracaoNegativa = (Boolean) MGECoreParameter
					.getParameter("os.numeracao.negativa");

			conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			conn.openSession();
			StringBuffer sql = new StringBuffer();
			// Oracle (dialect 0) locks the counter row with FOR UPDATE; the scrollable, updatable
			// cursor lets updateUltimoCodigo write ULTCOD back through the same row.
			sql.append("SELECT T.ULTCOD, T.SERIE, T.AUTOMATICO FROM TGFNUM T WHERE T.ARQUIVO = 'TCSOSE' AND T.CODEMP = ?");
			boolean ehOracle = (conn.getDialect() == 0);
			if (ehOracle)
			{
				sql.append(" FOR UPDATE");
			}
			PreparedStatement pstm = conn.getPreparedStatement(sql.toString(),
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			pstm.setBigDecimal(1, codEmpresa);
			ResultSet rset = pstm.executeQuery();
			if (!rset.next())
			{

				// A missing row is inserted with ULTCOD 0 and the same statement is run again. A
				// second empty result is reported as CORE_E00308.
				rset.close();
				PreparedStatement pstmInsTfpNum = conn
						.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES ('TCSOSE', "
								+ codEmpresa + ", 0)");
				pstmInsTfpNum.executeUpdate();
				pstmInsTfpNum.close();
				rset = pstm.executeQuery();

				if (!rset.next())
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00308",
							new Exception(
									"Não foi possivel iniciar a TGFNUM para 'TCSOSE'"));
			}
			else if (!ehOracle)
			{
				// Rewrites the row without changing ULTCOD, so the database locks it the way FOR
				// UPDATE does on Oracle. Concurrent generators then wait here rather than read the
				// same counter.
				PreparedStatement pstmUpdVazio = conn
						.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND SERIE = ?");
				pstmUpdVazio.setBigDecimal(1, codEmpresa);
				pstmUpdVazio.setString(2, rset.getString("SERIE"));
				pstmUpdVazio.executeUpdate();
				pstmUpdVazio.close();
			}
			// Column 1 is ULTCOD, the last number issued for this company.
			int ultimo = rset.getInt(1);
			boolean numeracaoAutomatica = "S".equals(rset
					.getString("AUTOMATICO"));
			if (numeracaoAutomatica)
			{

				StringBuffer sqlBuf = new StringBuffer();
				if (ehOracle)
				{
					sqlBuf.append("SELECT * FROM (");
				}
				sqlBuf.append("SELECT DISTINCT ");
				if (!ehOracle)
				{
					sqlBuf.append("TOP 100 ");
				}
				sqlBuf.append("NUMOS FROM ").append("TCSOSE");
				sqlBuf.append(" WHERE ");
				sqlBuf.append("NUMOS").append(" IS NOT NULL AND ");
				sqlBuf.append("NUMOS").append(" >= ? ");

				if (ehOracle)
				{
					sqlBuf.append("ORDER BY 1) WHERE ROWNUM <= 100");
				}
				else
				{
					sqlBuf.append("ORDER BY 1");
				}

				PreparedStatement pstmConfere = conn
						.getPreparedStatementForSearch(sqlBuf.toString());

				// Example: ULTCOD 41 makes 42 the first candidate. The shared helper uses the
				// up-to-100 NUMOS values at or above it to move past numbers already taken.
				ultimo++;
				ultimo = TgfNumKeyGen.verificaBuracosNumeracao(ultimo,
						pstmConfere);
				pstmConfere.close();

				updateUltimoCodigo(conn, pstm, rset, ultimo, codEmpresa,
						ehOracle);
				result = BigDecimal.valueOf((long) ultimo);
			}
			else
			{
				if (numOs == null)
				{
					if (!numeracaoNegativa)
					{
						throw (PersistenceException) SKError
								.registry(
										TSLevel.ERROR,
										"CORE_E00310",
										new PersistenceException(
												"O número da Ordem de Serviço deve ser informado."));
					}
					// Negative numbering counts down from the counter: ULTCOD 0 yields -1 and
					// stores -1, and the next call yields -2.
					updateUltimoCodigo(conn, pstm, rset, ultimo - 1, codEmpresa,
							ehOracle);
					result = BigDecimalUtil.valueOf(ultimo - 1);
				}
				else
				{
					// Under negative numbering, manual numbers must be zero or positive so they
					// stay apart from the generated negative ones. A supplied number never changes
					// the counter.
					if (numeracaoNegativa && numOs.intValue() < 0)
					{
						throw (PersistenceException) SKError
								.registry(
										TSLevel.ERROR,
										"CORE_E00309",
										new PersistenceException(
												"Numeração de Ordem de Serviço manual não pode ser menor que zero nesta configuração."));
					}
					result = numOs;
				}
			}
			rset.close();
			pstm.close();

			DatabaseStats.get().regKeyGenCall("TCSOSE",
					System.currentTimeMillis() - start);
		}
		catch (Exception e)
		{
			PersistenceException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(conn);
			JapeSession.close(hnd);
		}

		return result;
	}

	/**
	 * Stores ultimo as the new ULTCOD of the row that rset is positioned on. rset must not be
	 * closed before this call.
	 */
	private void updateUltimoCodigo(JdbcWrapper conn, PreparedStatement pstm,
			ResultSet rset, int ultimo, BigDecimal codEmpresa, boolean ehOracle)
			throws Exception
	{
		if (ehOracle)
		{
			// Oracle writes through the locked cursor row, so no second lookup is needed.
			// setMaxRows(0) clears any row limit on the statement.
			pstm.setMaxRows(0);
			rset.updateInt(1, ultimo);
			rset.updateRow();
		}
		else
		{
			// Other dialects update by company and by the SERIE read from the current row,
			// matching the row that was locked earlier.
			PreparedStatement updPstm = conn
					.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND SERIE = ?");
			updPstm.setInt(1, ultimo);
			updPstm.setBigDecimal(2, codEmpresa);
			updPstm.setString(3, rset.getString("SERIE"));
			updPstm.executeUpdate();
			updPstm.close();
		}
	}
}
