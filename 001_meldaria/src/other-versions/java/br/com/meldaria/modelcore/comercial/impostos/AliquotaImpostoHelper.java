/*
 * Checks the TGFIMA rows of one tax code, limited to TIPO 'T' or 'E', against monthly-base rules.
 * It throws an error registered through SKError when there is more than one distinct nonzero
 * ALIQUOTA, when a new rate differs from the stored one, or when any row has a nonzero REDBASE.
 * Each public method gets a JdbcWrapper from the DWF facade, opens a session, runs one query bound
 * to codImp and closes the session in a finally block, so a thrown validation error still releases
 * it. The single-argument overloads pass 0.0 and false, so they check only what is already stored.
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

public class AliquotaImpostoHelper {
	private static final String MSG_CALC_BASE_MENSAL = "As alíquotas por Empresa e por TOP devem ser iguais quando o campo \"Calcular com base mensal?\" estiver marcado.";

	public static void validaAliquotasCalcBaseMensal(BigDecimal codImp) throws Exception {
		validaAliquotasCalcBaseMensal(codImp, 0.0, false);
	}
	
	/**
	 * GROUP BY ALIQUOTA makes each result row one distinct nonzero rate with its row count.
	 * totAliq sums those counts, and vlrAliq keeps the rate of the last row read.
	 */
	public static void validaAliquotasCalcBaseMensal(BigDecimal codImp, double novoVlrAliq, boolean insert) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*), ALIQUOTA ");
			sql.append(" FROM TGFIMA");
			sql.append(" WHERE CODIMP = ?");
			sql.append(" AND TIPO IN ('T', 'E')");
			sql.append(" AND ALIQUOTA <> 0");
			sql.append(" GROUP BY ALIQUOTA");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codImp);
			ResultSet rs = pstm.executeQuery();
			double vlrAliq = 0.0;
			int totAliq = 0;
			int aliqDiferentes = 0;

			while (rs.next()) {
				// The pre-increment makes the second row throw at once, before its count is added.
				if (++aliqDiferentes > 1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04296", new Exception(MSG_CALC_BASE_MENSAL));
				}
				
				totAliq += rs.getInt(1);
				vlrAliq = rs.getDouble(2);
			}
			
			// Passes when the new rate equals the stored one. Otherwise an insert fails if any
			// nonzero rate exists, and an update fails only when more than one row holds that
			// rate. Example: a stored rate of 12 on 3 rows, updated to 18 with insert false, gives
			// 12 - 18 != 0 and totAliq 3 > 1, so it throws. With no stored rows, vlrAliq and both
			// counters stay 0 and nothing is thrown.
			if ((vlrAliq - novoVlrAliq != 0) && ((insert && aliqDiferentes != 0) || (!insert && totAliq > 1))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04296", new Exception(MSG_CALC_BASE_MENSAL));
			}
		} finally {
			// The null check covers a failure inside getJdbcWrapper, where no session was opened.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * Uses the same filter without the new-value comparison. DISTINCT leaves one row per rate, so
	 * a second row means two different rates and raises CORE_E04297.
	 */
	public static void validaImpostoCalcBaseMensal(BigDecimal codImp) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT DISTINCT ALIQUOTA ");
			sql.append(" FROM TGFIMA");
			sql.append(" WHERE CODIMP = ?");
			sql.append(" AND TIPO IN ('T', 'E')");
			sql.append(" AND ALIQUOTA <> 0");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codImp);
			ResultSet rs = pstm.executeQuery();
			int aliqDiferentes = 0;

			while (rs.next()) {
				if (++aliqDiferentes > 1)
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04297", new Exception(MSG_CALC_BASE_MENSAL));
			}
			
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}		
	}
	
    public static void temReducao(BigDecimal codImp) throws Exception {
    	temReducao(codImp, 0.0, false);
    }
    
    /**
     * COUNT returns exactly one row even with no matches, so rs.next() is true and the outcome
     * depends on QTD and on reducaoAtual. reducaoAtual is considered only when insert is true.
     * Example: QTD 0, insert true and reducaoAtual 5 throws, while the same with insert false
     * passes.
     */
    public static void temReducao(BigDecimal codImp, double reducaoAtual, boolean insert) throws Exception {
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
    		
    		if (rs.next() && ( (rs.getInt("QTD") > 0) || (insert && reducaoAtual > 0) ) ) {
    	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04298", new Exception("Não é permitido redução de base quando o imposto utiliza base Mensal."));
    		}
    		
    	} finally {
    		if (jdbcWrapper != null) {
    			jdbcWrapper.closeSession();
    		}
    	}
    	
	}
}
