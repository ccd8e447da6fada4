/*
 * Computes how overdue a partner is by running a SQL aggregate over open receivable titles in
 * TGFFIN. It takes the due-date cutoff from the partner's own tolerance days or from a global
 * grace-day parameter, and returns the oldest overdue due date and the summed debt in a
 * DadosAtraso. Boolean parameters reshape the query: grouping by the matriz partner, treating
 * titles settled after the base day as still open, and filtering by company. The SQL text and its
 * bind parameters are built in step, so every placeholder added to the buffer needs its parameter
 * added in the same order.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Esta Classe é responsável por centralizar o cálculo de atraso do parceiro, considerando a tolerancia de inadimplencia em dias para o parceiro.
 */

public class AtrasoHelpper {
	
	/**
	 * Calcula o atraso de um parceiro, considerando se usa ou não tolerancia de inadimplencia.
	 */
	public static DadosAtraso getAtrasoParceiro(DynamicVO parceiroVO, Timestamp dtBase) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// An empty CODEMP becomes zero, so the optional company filter added later still binds a
		// value.
		BigDecimal codEmp = BigDecimalUtil.isEmpty(parceiroVO.asBigDecimal("CODEMP")) ? BigDecimal.ZERO : parceiroVO.asBigDecimal("CODEMP");
		// Partner code zero is rejected before any parameter is read or any query runs.
		if (parceiroVO.asInt("CODPARC") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04535", new IllegalStateException("Não existe atraso para o parceiro zero."));
		}

		boolean isBaixaFuturaAberta = (Boolean) MGECoreParameter.getParameter("com.considera.baixa.futura");
		boolean isAtrasoPorMatriz = (Boolean) MGECoreParameter.getParameter("com.atraso.por.matriz");
		boolean toleraInadimplencia = (Boolean) MGECoreParameter.getParameter("com.usa.tolerancia.inadimplencia");
		boolean isAtrasoPorEmpresa  = MGECoreParameter.getParameterAsBoolean("mgecom.validar.atraso.parceiro.por.empresa");

		// With no base date, today at midnight is used.
		if (dtBase == null) {
			dtBase = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		}

		StringBuffer queAtrasoBuff = new StringBuffer();
		// RECDESP is fixed to 1 in the filter, so VLRDESDOB * RECDESP equals the title value.
		queAtrasoBuff.append("SELECT MIN(DTVENC) AS DTVENC, SUM(VLRDESDOB * RECDESP) AS DEBITO ");
		queAtrasoBuff.append("FROM TGFFIN ");
		queAtrasoBuff.append("WHERE CODPARC = ? ");
		queAtrasoBuff.append("AND DTVENC < ? ");
		queAtrasoBuff.append("AND RECDESP = 1 ");
		queAtrasoBuff.append("AND (DHBAIXA IS NULL OR DHBAIXA > ?) ");
		queAtrasoBuff.append("AND PROVISAO = 'N' ");
		
		BigDecimal codParc = parceiroVO.asBigDecimal("CODPARC");
		// In matriz mode codParc becomes the matriz code, and the query sums titles of every
		// partner sharing that matriz. That code is also the one whose tolerance is read and the
		// one returned.
		if (isAtrasoPorMatriz && parceiroVO.asInt("CODPARCMATRIZ") != 0) {
			codParc = parceiroVO.asBigDecimal("CODPARCMATRIZ");
			queAtrasoBuff = new StringBuffer();
			queAtrasoBuff.append("SELECT MIN(F.DTVENC) AS DTVENC, SUM(F.VLRDESDOB * F.RECDESP) AS DEBITO ");
			queAtrasoBuff.append("FROM TGFPAR P ");
			queAtrasoBuff.append(", TGFFIN F ");
			queAtrasoBuff.append("WHERE P.CODPARCMATRIZ = ? ");
			queAtrasoBuff.append("AND P.CODPARC = F.CODPARC ");
			queAtrasoBuff.append("AND F.DTVENC < ? ");
			queAtrasoBuff.append("AND (F.DHBAIXA IS NULL OR F.DHBAIXA > ?) ");
			queAtrasoBuff.append("AND F.RECDESP = 1 ");
			queAtrasoBuff.append("AND F.PROVISAO = 'N' ");
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queAtraso = new NativeSql(jdbcWrapper);
			Timestamp dtVenc = null;
			if (toleraInadimplencia) {
				
				queAtraso.addParameter(codParc);
				ResultSet rset = queAtraso.executeQuery("SELECT TOLERINADIMP FROM TGFPAR WHERE CODPARC = ?");
				
				// Example: dtBase 10 March with TOLERINADIMP 5 gives a cutoff of 5 March, so only
				// titles due up to 4 March count. A SQL NULL tolerance reads as 0, making the
				// cutoff dtBase itself; only a missing partner row falls back to the grace days.
				if (rset.next()) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtBase.getTime());
					cal.add(Calendar.DAY_OF_MONTH, rset.getInt("TOLERINADIMP") * -1);
					dtVenc = new Timestamp(cal.getTimeInMillis());
				}
				
				rset.close();
			}
			
			if (dtVenc == null) {
				// The grace-day parameter is subtracted from dtBase the same way as the tolerance.
				BigDecimal diasCarencia = (BigDecimal) MGECoreParameter.getParameter("com.dias.carencia.atraso");

				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtBase.getTime());
				cal.add(Calendar.DAY_OF_MONTH, (diasCarencia.intValue()) * -1);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			}
		
			// Drops the codParc bound for the tolerance query, so the main query's parameters
			// start at its first placeholder.
			queAtraso.cleanParameters();
			
			queAtraso.addParameter(codParc);
			queAtraso.addParameter(dtVenc);
			
			if (isBaixaFuturaAberta) {
				// Binds the end of the base day, so titles settled after it still count as open.
				queAtraso.addParameter(new Timestamp(TimeUtils.getDayEnd(dtBase.getTime())));
			} else {
				// Without that bind, the placeholder is removed from the SQL so the parameter
				// count still matches. Both spellings are tried because the buffer holds only one,
				// depending on matriz mode.
				StringUtils.replaceString("AND (F.DHBAIXA IS NULL OR F.DHBAIXA > ?)", " AND F.DHBAIXA IS NULL ", queAtrasoBuff, false);
				StringUtils.replaceString("AND (DHBAIXA IS NULL OR DHBAIXA > ?)", " AND DHBAIXA IS NULL ", queAtrasoBuff, false);
			}

			if (isAtrasoPorEmpresa) {
				// o alias F so existe na consulta por matriz
				String campo = (isAtrasoPorMatriz && parceiroVO.asInt("CODPARCMATRIZ") != 0) ? "F.CODEMP" : "CODEMP";
				// The condition is appended after all others, so its parameter is bound last.
				queAtrasoBuff.append(" AND ").append(campo).append(" = ? ");
				queAtraso.addParameter(codEmp);
			}

			ResultSet rset = queAtraso.executeQuery(queAtrasoBuff);
			// An aggregate without GROUP BY yields one row even when no title matches. MIN is then
			// null and getDouble reads the null SUM as 0.
			if (rset.next()) {
				return new DadosAtraso(codParc, rset.getTimestamp("DTVENC"), rset.getDouble("DEBITO"));
			} else {
				return new DadosAtraso(codParc, null, 0D);
			}

		} finally {
			// Closes the session on every path, including when a query throws.
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}

	}

	/**
	 * Classe que contém os dados devolvidos pelo metodo getAtrasoParceiro.
	 *
	 */
	public static class DadosAtraso {
		/**
		 * Partner code the totals belong to, or the matriz code in matriz mode.
		 */
		private BigDecimal codParc;
		/**
		 * Oldest due date among the matched titles; null when none match.
		 */
		private Timestamp dtVenc;
		/**
		 * Summed value of the matched titles; 0 when none match.
		 */
		private double debito;

		public DadosAtraso(BigDecimal codParc, Timestamp dtVenc, double debito) {
			this.codParc = codParc;
			this.dtVenc = dtVenc;
			this.debito = debito;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public Timestamp getDtVenc() {
			return dtVenc;
		}

		public void setDtVenc(Timestamp dtVenc) {
			this.dtVenc = dtVenc;
		}

		public double getDebito() {
			return debito;
		}

		public void setDebito(double debito) {
			this.debito = debito;
		}
	}
}
