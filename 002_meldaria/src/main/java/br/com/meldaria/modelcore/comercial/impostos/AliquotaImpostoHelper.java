/*
 * Static validations that read the TGFIMA rows for one tax code (CODIMP) with TIPO 'T' or 'E'.
 * They reject setups that conflict when the tax is computed on a monthly base, by throwing an
 * exception registered through SKError. Each method gets its own JDBC session from the DWF entity
 * facade, runs one parameterized query, walks the result and closes the session in a finally
 * block, so the methods share no state and can be called in any order. The overloads that take
 * only codImp check stored rows alone; the longer forms also weigh a value about to be inserted or
 * changed.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AliquotaImpostoHelper 
{
	/**
	 * Shared by validaAliquotasCalcBaseMensal and validaImpostoCalcBaseMensal; the latter
	 * registers it under CORE_E04297 rather than CORE_E04296.
	 */
	private final static String MSG_CALC_BASE_MENSAL = "As alíquotas por Empresa e por TOP devem ser iguais quando o campo \"Calcular com base mensal?\" estiver marcado.";
	private final static String MSG_TRIBUTACAO_IRRF = "A Tributação IRRF por Empresa e por TOP devem ser iguais quando o campo \"Calcular com base mensal?\" estiver marcado.";
	
	public static void validaAliquotasCalcBaseMensal( BigDecimal codImp ) throws Exception
	{
		// Passing 0 and false checks stored rows only. With insert false, the final rule fires
		// when the single stored nonzero rate differs from 0 and more than one row carries it.
		AliquotaImpostoHelper.validaAliquotasCalcBaseMensal( codImp, 0, false );
	}

	/**
	 * Fails when the stored nonzero rates for codImp are not all equal, or when novoVlrAliq
	 * differs from the stored rate. On insert, any stored rate counts; on update, at least two
	 * stored rows are needed.
	 */
	public static void validaAliquotasCalcBaseMensal( BigDecimal codImp, double novoVlrAliq, boolean insert ) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;

		try  {
			// Obtained inside the try so that the finally block closes a session only when a
			// wrapper was actually obtained.
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*), ALIQUOTA ");
			sql.append(" FROM TGFIMA");
			sql.append(" WHERE CODIMP = ?");
			sql.append(" AND TIPO IN ('T', 'E')");
			sql.append(" AND ALIQUOTA <> 0");
			// Grouping by rate gives one row per distinct nonzero rate with its row count, so a
			// second result row already means two different rates.
			sql.append(" GROUP BY ALIQUOTA");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch( sql.toString() );
			pstm.setBigDecimal( 1, codImp );
			ResultSet rs = pstm.executeQuery();

			double vlrAliq = 0;
			int totAliq = 0;
			int aliqDiferentes = 0;
			while ( rs.next() ) {
				aliqDiferentes++;
				if ( aliqDiferentes > 1 ) {
					throw ((Exception) SKError.registry( TSLevel.ERROR, "CORE_E04296", new Exception( MSG_CALC_BASE_MENSAL ) ));
				}
				
				// Only one group can get here, so totAliq is that group's row count and vlrAliq
				// its rate; with no rows both stay 0 and nothing is thrown.
				totAliq += rs.getInt( 1 );
				vlrAliq = rs.getDouble( 2 );
			}
			
			// Example: an insert with one stored rate of 12 and novoVlrAliq 18 gives 12 - 18 != 0
			// and aliqDiferentes 1, so it throws. An update of a rate held by a single row
			// (totAliq 1) passes whatever the new value. Values are compared as doubles.
			if ( vlrAliq - novoVlrAliq != 0 && ( ( insert && aliqDiferentes != 0 ) || ( !insert && totAliq > 1 ) ) ) {
				throw ((Exception) SKError.registry( TSLevel.ERROR, "CORE_E04296", new Exception( MSG_CALC_BASE_MENSAL ) ));
			}
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Rejects novoCodTrib when any stored non-null TPIRRFEXT for codImp differs from it. A null
	 * novoCodTrib skips every comparison, so only the query runs.
	 */
	public static void validaTributacaoIRRF( BigDecimal codImp, BigDecimal novoCodTrib ) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;

		try  {
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TPIRRFEXT ");
			sql.append(" FROM TGFIMA");
			sql.append(" WHERE CODIMP = ?");
			sql.append(" AND TIPO IN ('T', 'E')");
			sql.append(" AND TPIRRFEXT IS NOT NULL");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch( sql.toString() );
			pstm.setBigDecimal( 1, codImp );
			ResultSet rs = pstm.executeQuery();

			int tribDiferentes = 0;
			while ( rs.next() ) {
				tribDiferentes++;
				
				BigDecimal codTrib = rs.getBigDecimal( 1 );
				
				// compareTo ignores scale, so 1 and 1.00 count as equal; the first differing row
				// throws CORE_E04297.
				if ( tribDiferentes > 0 && novoCodTrib != null && codTrib.compareTo( novoCodTrib ) != 0 ) {
					throw ((Exception) SKError.registry( TSLevel.ERROR, "CORE_E04297", new Exception( MSG_TRIBUTACAO_IRRF ) ));
				}
			}
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Takes no new value and fails only when the stored nonzero rates of codImp hold two distinct
	 * values.
	 */
	public static void validaImpostoCalcBaseMensal( BigDecimal codImp ) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;

		try  {
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT DISTINCT ALIQUOTA ");
			sql.append(" FROM TGFIMA");
			sql.append(" WHERE CODIMP = ?");
			sql.append(" AND TIPO IN ('T', 'E')");
			sql.append(" AND ALIQUOTA <> 0");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch( sql.toString() );
			pstm.setBigDecimal( 1, codImp );
			ResultSet rs = pstm.executeQuery();
			
			int aliqDiferentes = 0;
			while ( rs.next() ) {
				aliqDiferentes++;
				if ( aliqDiferentes > 1 ) {
					throw ((Exception) SKError.registry( TSLevel.ERROR, "CORE_E04297", new Exception( MSG_CALC_BASE_MENSAL ) ));
				}
			}
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Checks stored rows only, since isInsert false turns off the reducaoAtual test.
	 */
	public static void temReducao(BigDecimal codImp) throws Exception {
		temReducao(codImp, 0, false);
	}

	/**
	 * Fails with CORE_E04298 when any matching row has a nonzero REDBASE, or when an insert brings
	 * reducaoAtual above 0. For example, a count of 0 with isInsert true and reducaoAtual 10 still
	 * throws.
	 */
	public static void temReducao(BigDecimal codImp, double reducaoAtual, boolean isInsert) throws Exception {

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;

		try {

			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(1) AS QTD ");
			sql.append(" FROM TGFIMA ");
			sql.append(" WHERE CODIMP = ? ");
			sql.append(" AND TIPO IN ('E', 'T') ");
			sql.append(" AND REDBASE <> 0 ");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codImp);

			ResultSet rs = pstm.executeQuery();

			// COUNT returns one row even when nothing matches, so rs.next() is true and the
			// outcome rests on QTD and the insert flag.
			if (rs.next() && (rs.getInt("QTD") > 0 || (isInsert && reducaoAtual > 0))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04298",
						(new Exception("Não é permitido redução de base quando " + "o imposto utiliza base Mensal.")));
			}

		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
}
