/*
 * Checks a tax code against its TGFIMA rows and throws an Exception with a message when they break
 * the monthly-base rules in its messages: one shared non-zero rate, and no base reduction. Each
 * check gets a JdbcWrapper from the facade, opens a session, runs one parameterized query and
 * closes the session in finally. Nothing is returned, so success means no exception.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AliquotaImpostoHelper {
	
	private static final String MSG_CALC_BASE_MENSAL = "As alíquotas por Empresa e por TOP devem ser iguais quando o campo \"Calcular com base mensal?\" estiver marcado.";
	
	public static void validaAliquotasCalcBaseMensal(BigDecimal codImp) throws Exception {
		// Delegates with pending rate 0 and insert false, so only the stored rows decide the
		// outcome.
		validaAliquotasCalcBaseMensal(codImp, 0, false);
	}
	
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
			double vlrAliq = 0;
			int totAliq = 0;
			int aliqDiferentes = 0;
			while(rs.next()) {
				aliqDiferentes++;
				
				// The query groups by rate, so a second row means a second distinct non-zero rate,
				// and the method fails at once.
				if(aliqDiferentes > 1)
					throw new Exception(MSG_CALC_BASE_MENSAL);
				
				// Only one group ever gets past the check above. totAliq ends as the number of
				// rows holding that rate, and vlrAliq ends as the rate itself.
				totAliq += rs.getInt(1);
				vlrAliq = rs.getDouble(2);
			}
			
			// Fails when the rate being saved differs from the stored one and either an insert
			// meets any stored rate or an update finds more than one row with it. Example: one row
			// stored at 12 and an insert of 18 gives 12 - 18 ≠ 0 with aliqDiferentes 1, so it
			// throws; the same values on update pass because totAliq is 1. With no rows, vlrAliq
			// stays 0.
			if (vlrAliq - novoVlrAliq != 0 && (insert && aliqDiferentes != 0 || !insert && totAliq > 1))
				throw new Exception(MSG_CALC_BASE_MENSAL);
			
		} finally {
			// jdbcWrapper stays null if getJdbcWrapper throws, and then there is no session to
			// close.
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}
	
	/**
	 * The same rate rule without a pending value: distinct non-zero rates are counted, and a
	 * second one throws. Zero rates or one rate pass.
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
			while(rs.next()) {
				aliqDiferentes++;
				
				if(aliqDiferentes > 1)
					throw new Exception(MSG_CALC_BASE_MENSAL);
			}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}
	
	public static void temReducao(BigDecimal codImp) throws Exception {
		temReducao(codImp, 0, false);
	}
	
	/**
	 * Throws if any 'E' or 'T' row of the tax has a non-zero REDBASE, or if an insert brings a
	 * positive reducaoAtual. The one-argument form passes 0 and false, so only stored rows count
	 * there.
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
			
			if(!rs.next())
				return;
			
			if(rs.getInt("QTD") > 0 || (insert && reducaoAtual > 0))
				throw new Exception("Não é permitido redução de base quando o imposto utiliza base Mensal.");
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}
}
