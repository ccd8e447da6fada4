package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class CentralFinanceiro {
	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private EntityFacade dwfEntityFacade;
	private boolean umaNotaPorPedido;
	private Boolean paramRecalcFinAoDigitarImp;
	/**
	 * Read-only flags for the fields of the financial screen, all false when built with the
	 * no-argument constructor.
	 */
	public static class FinanceiroInfo {
		private boolean codEmpReadOnly;
		private boolean codParcReadOnly;
		private boolean codTipTitReadOnly;
		private boolean desdobramentoReadOnly;
		private boolean dtVencReadOnly;
		private boolean nuBcoReadOnly;
		private boolean nuDevReadOnly;
		private boolean nuFinReadOnly;
		private boolean parceiroReadOnly;
		private boolean prazoReadOnly;
		private boolean textoCentral;
		private boolean vlrDesdobReadOnly;
		private boolean vlrINSSReadOnly;
		private boolean vlrIRFReadOnly;
		private boolean vlrISSReadOnly;

		public FinanceiroInfo() {
		}

		public FinanceiroInfo(boolean dtVencReadOnly, boolean prazoReadOnly, boolean vlrDesdobReadOnly,
				boolean parceiroReadOnly) {
			super();
			this.dtVencReadOnly = dtVencReadOnly;
			this.prazoReadOnly = prazoReadOnly;
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
			this.parceiroReadOnly = parceiroReadOnly;
		}

		public void liga(String digVenda, String tipoPar) {
			// The fields are matched against these strings by substring, so digVenda must not be
			// null. Due date is editable for 1 or 2, term for 3 or 4, and value for 1, 3 or 5.
			this.dtVencReadOnly = "1-2".indexOf(digVenda) < 0;
			this.prazoReadOnly = "3-4".indexOf(digVenda) < 0;
			this.vlrDesdobReadOnly = "1-3-5".indexOf(digVenda) < 0;
			// The partner is editable only when tipoPar is "D", and parceiroReadOnly always
			// mirrors codParcReadOnly.
			this.codParcReadOnly = !"D".equals(tipoPar);
			this.parceiroReadOnly = this.codParcReadOnly;
		}

		public void desliga(String tipoPar) {
			// Locks due date, term and value whatever digVenda is, and applies the same partner
			// rule as liga.
			this.dtVencReadOnly = true;
			this.prazoReadOnly = true;
			this.vlrDesdobReadOnly = true;
			this.codParcReadOnly = !"D".equals(tipoPar);
			this.parceiroReadOnly = this.codParcReadOnly;
		}


		public boolean isCodEmpReadOnly() {
			return this.codEmpReadOnly;
		}

		public boolean isCodParcReadOnly() {
			return this.codParcReadOnly;
		}

		public boolean isCodTipTitReadOnly() {
			return this.codTipTitReadOnly;
		}

		public boolean isDesdobramentoReadOnly() {
			return this.desdobramentoReadOnly;
		}

		public boolean isDtVencReadOnly() {
			return this.dtVencReadOnly;
		}

		public boolean isNuBcoReadOnly() {
			return this.nuBcoReadOnly;
		}

		public boolean isNuDevReadOnly() {
			return this.nuDevReadOnly;
		}

		public boolean isNuFinReadOnly() {
			return this.nuFinReadOnly;
		}

		public boolean isParceiroReadOnly() {
			return this.parceiroReadOnly;
		}

		public boolean isPrazoReadOnly() {
			return this.prazoReadOnly;
		}

		public boolean isTextoCentral() {
			return this.textoCentral;
		}

		public boolean isVlrDesdobReadOnly() {
			return this.vlrDesdobReadOnly;
		}

		public boolean isVlrINSSReadOnly() {
			return this.vlrINSSReadOnly;
		}

		public boolean isVlrIRFReadOnly() {
			return this.vlrIRFReadOnly;
		}

		public boolean isVlrISSReadOnly() {
			return this.vlrISSReadOnly;
		}

		public void setCodEmpReadOnly(boolean codEmpReadOnly) {
			this.codEmpReadOnly = codEmpReadOnly;
		}

		public void setCodParcReadOnly(boolean codParcReadOnly) {
			this.codParcReadOnly = codParcReadOnly;
		}

		public void setCodTipTitReadOnly(boolean codTipTitReadOnly) {
			this.codTipTitReadOnly = codTipTitReadOnly;
		}

		public void setDesdobramentoReadOnly(boolean desdobramentoReadOnly) {
			this.desdobramentoReadOnly = desdobramentoReadOnly;
		}

		public void setDtVencReadOnly(boolean dtVencReadOnly) {
			this.dtVencReadOnly = dtVencReadOnly;
		}

		public void setNuBcoReadOnly(boolean nuBcoReadOnly) {
			this.nuBcoReadOnly = nuBcoReadOnly;
		}

		public void setNuDevReadOnly(boolean nuDevReadOnly) {
			this.nuDevReadOnly = nuDevReadOnly;
		}

		public void setNuFinReadOnly(boolean nuFinReadOnly) {
			this.nuFinReadOnly = nuFinReadOnly;
		}

		public void setParceiroReadOnly(boolean parceiroReadOnly) {
			this.parceiroReadOnly = parceiroReadOnly;
		}

		public void setPrazoReadOnly(boolean prazoReadOnly) {
			this.prazoReadOnly = prazoReadOnly;
		}

		public void setTextoCentral(boolean textoCentral) {
			this.textoCentral = textoCentral;
		}

		public void setVlrDesdobReadOnly(boolean vlrDesdobReadOnly) {
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
		}

		public void setVlrINSSReadOnly(boolean vlrINSSReadOnly) {
			this.vlrINSSReadOnly = vlrINSSReadOnly;
		}

		public void setVlrIRFReadOnly(boolean vlrIRFReadOnly) {
			this.vlrIRFReadOnly = vlrIRFReadOnly;
		}

		public void setVlrISSReadOnly(boolean vlrISSReadOnly) {
			this.vlrISSReadOnly = vlrISSReadOnly;
		}
	}

	private static class Sequencia {
		private int sequencia;
	}

	public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
		this.umaNotaPorPedido = umaNotaPorPedido;
	}


	public void execProvisaoFin(BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call PROVISAO_FIN(?)}");
			// The procedure is given 60 seconds, and the session opened here is closed even when
			// it fails.
			cstmt.setQueryTimeout(60);
			cstmt.setBigDecimal(1, nunota);
			cstmt.execute();
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void validaExecProvisaoFin() throws Exception {
		// Provisioning runs only when both helper checks hold for this note.
		if (ItemFaturadoHelper.alteraItemFatParcial(this.cabVO.asBigDecimal("NUNOTA"))
				&& ItemFaturadoHelper.pedidoParcFaturado(this.cabVO.asBigDecimal("NUNOTA"))) {
			execProvisaoFin(this.cabVO.asBigDecimal("NUNOTA"));
		}
	}

	private void recompoeFinanceiro() throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlRecompoeFin = new NativeSql(jdbc);
			sqlRecompoeFin.appendSql(" UPDATE TGFFIN   ");
			// Rows with a negative NUFIN hold the part split off the row with the same absolute
			// number. This folds that part back and clears the payment. It must run before the
			// delete below, because the subquery reads the negative row.
			sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
			sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
			sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
			sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
			sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
			sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
			sqlRecompoeFin.appendSql(" AND NUFIN > 0");
			sqlRecompoeFin.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			sqlRecompoeFin.executeUpdate();

			NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);
			sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
			sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");
			sqlDeleteFinNeg.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			sqlDeleteFinNeg.executeUpdate();

			// Checked only after the fold and the delete have been issued, so those statements
			// have already run when this throws.
			if (oldCabVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02807",
						new Exception("Erro interno: VO anterior não inicializada corretamente."));
			}

			double vlrNotaAntiga = this.oldCabVO.asDouble("VLRNOTA");
			double vlrNotaAtual = this.cabVO.asDouble("VLRNOTA");

			double indice = 0.0D;
			// Relative change of the note value: old 1000.00 and new 1100.00 give 0.10, so a
			// 250.00 installment becomes 275.00 after rounding to two places. Zero means the value
			// did not change and installments are left as they are.
			indice = vlrNotaAtual / vlrNotaAntiga - 1.0D;

			if (indice == 0.0D) {
				return;
			}
			NativeSql sqlUpdateFin = new NativeSql(jdbc);

			sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");
			sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlUpdateFin.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sqlUpdateFin.executeQuery();

			NativeSql sqlSelecionaFin = new NativeSql(jdbc);
			sqlSelecionaFin.setReuseStatements(true);
			sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");
			sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

			while (rs.next()) {
				sqlSelecionaFin.cleanParameters();
				sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));
				double vlrDesdob = BigDecimalUtil.getRoundedDouble(
						rs.getDouble("VLRDESDOB") + rs.getDouble("VLRDESDOB") * indice, 2);
				sqlSelecionaFin.setNamedParameter("VLRDESDOB", new BigDecimal(vlrDesdob));
				sqlSelecionaFin.executeUpdate();
			}

			rs.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Keeps one navigator per JapeSession under the class name. It holds the caller's calendar
	 * object itself, so advancing it also moves that calendar.
	 */
	private static class NavegadorLinearVencimento {
		private static final String SESSION_ID = NavegadorLinearVencimento.class.getName();

		private GregorianCalendar cal;

		private long initialDate;

		private int diaVcto;

		private static NavegadorLinearVencimento registry(GregorianCalendar cal, int diaVcto) {
			// An existing instance is returned unchanged, and the cal and diaVcto passed here are
			// ignored until destroy clears it.
			NavegadorLinearVencimento nav = getInstance();
			if (nav == null) {
				nav = new NavegadorLinearVencimento();
				nav.cal = cal;
				nav.diaVcto = diaVcto;
				nav.initialDate = cal.getTimeInMillis();
				JapeSession.putProperty(SESSION_ID, nav);
			}

			return nav;
		}

		private static NavegadorLinearVencimento getInstance() {
			return (NavegadorLinearVencimento) JapeSession.getProperty(SESSION_ID);
		}

		private static void destroy() {
			JapeSession.putProperty(SESSION_ID, null);
		}

		private Timestamp getVencimentoAtual() {
			return new Timestamp(cal.getTimeInMillis());
		}

		private Timestamp proximoVencimento() throws Exception {
			return proximoVencimento(-1);
		}

		@SuppressWarnings("unused")
		private Timestamp proximoVencimento(int dias) throws Exception {

			int shift;

			// A value of -1 steps one month from the current due date. Any other value restarts
			// from the initial date and shifts dias / 30 whole months, so 45 gives 1 and 75 gives
			// 2.
			if (dias == -1) {
				shift = 1;
			} else {
				shift = Math.round(dias / 30);
				cal.setTimeInMillis(initialDate);
			}


			// Moving to day 1 before adding months stops a date like 31 January from rolling past
			// February.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, shift);
			// The fixed day is capped at the month's length, so a day of 31 in February falls on
			// the 28th or 29th.
			cal.set(Calendar.DAY_OF_MONTH, Math.min(diaVcto, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

			return getVencimentoAtual();
		}
	}

	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;

		Timestamp dataInicialCalcPrazo;

		Timestamp dataInicialCalcPrazoAjustado;

		Timestamp dtNeg;

		int desdobramento;

		int diaFixo;

		int mesAnterior;

		int ano;

		boolean vctNegoc;

		BigDecimal codParc;

		DynamicVO finVO;

		DynamicVO parcVO;

		DynamicVO ppgVO;

	}

	@SuppressWarnings("unused")
	private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {
		boolean refazer = false;
		// True only when the parameter is on, all three VOs are present, CALCICMS is D or B, and
		// at least one withholding value changed. Nulls count as zero, and compareTo treats 10.0
		// and 10.00 as equal.
		if (paramRecalcFinAoDigitarImp && (oldCabVO != null) && (cabVO != null) && (topVO != null)) {
			boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS")
					.compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;
			boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS")
					.compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;
			boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF")
					.compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;
			boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));
			refazer = (topsDigita && (changeIss || changeInss || changeIrf));
		}
		return refazer;
	}

	public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {
		if (ComercialUtils.ehCTE(cabVO) && ("S".equals(cabVO.asString("TERMACORDNOTA")))
				&& ("S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA")))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
			queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
			queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();
			BigDecimal totalFinNota = BigDecimal.ZERO;
			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}
			// Nothing is spread when the total is zero, which also keeps the weight division from
			// running with a zero divisor.
			if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro",
								"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))",
								new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");
				Iterator<?> ite = financeiros.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
					DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
					BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
					if (ite.hasNext()) {
						// Each installment takes a share of the discount in proportion to its
						// value. The last one absorbs what is left, so the shares add up to
						// DESCTERMACORD exactly. A 100.00 discount over three installments of
						// 100.00 gives 33.33, 33.33 and 33.34.
						BigDecimal pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
						BigDecimal descPonderado = BigDecimalUtil
								.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);
						vlrDesdob = vlrDesdob.subtract(descPonderado);
						vlrDescRestante = vlrDescRestante.subtract(descPonderado);
					} else {
						vlrDesdob = vlrDesdob.subtract(vlrDescRestante);
						vlrDescRestante = BigDecimal.ZERO;
					}
					finVO.setProperty("VLRDESDOB", vlrDesdob);
					persistentFinanceiro.setValueObject((EntityVO) finVO);
				}
			}
		}
	}

	private boolean isTruncarParcelas() {
		return CentralFinanceiro.isTruncarParcelas(this.cabVO);
	}

	private boolean isArredondarPrimeiraParcela() {
		return CentralFinanceiro.isArredondarPrimeiraParcela(this.cabVO);
	}

	public static boolean isTruncarParcelas(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		// Sales and orders (V, P) take the flag from the negotiation type, purchases (C, O) from
		// the partner, and any other movement gets false.
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("TRUNCPARCELA"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("TRUNCPARCELA"));
		} else {
			return false;
		}
	}

	public static boolean isArredondarPrimeiraParcela(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		// Uses the same source rule as isTruncarParcelas.
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("ARREDPRIMEIRAPARC"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("ARREDPRIMEIRAPARC"));
		} else {
			return false;
		}
	}

}
