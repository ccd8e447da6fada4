/*
 * Loads one employee's vacation data for an acquisition period into an InfoFerias holder, either
 * by querying TFPFER joined to TSIEMP or by reading an already loaded DynamicVO. InfoFerias
 * subtracts abono days and an absence-based discount from the raw day count. Both loaders set
 * dtLimiteFerias to one year after DTFINAQUI, and that date anchors the start and scheduling
 * deadlines. calculaSaida and calculaRetorno fill in the missing end of a leave range and shift it
 * through FeriadoUtil using the company's city code. buildXML and buildTimeLine write the same
 * attributes, so dtLimiteFerias and dtSaida must be set before either one is called.
 */
package br.com.meldaria.modelcore.comercial.pessoal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.FeriadoUtil;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.jdom.Element;

public class FeriasUtil {

    /**
     * Runs one of two queries for the given company and employee, both limited to rows with
     * DTSAIDA null and ATUALFERGOZ null or 'N', and copies only the first row returned. Neither
     * query has ORDER BY, so when several open periods match, the database decides which row is
     * picked. With no row, the returned holder keeps null dates and zero counts, and its deadline
     * methods would then hit a null dtLimiteFerias.
     */
    public static InfoFerias getInfoFerias(EntityFacade dwfFacade, BigDecimal empresa, BigDecimal funcionario, boolean variasFerias) throws Exception {
		InfoFerias info = new InfoFerias();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		NativeSql query = new NativeSql(jdbc);

		// This grouped form sums NUMDIASFER over all rows of the same period and drops periods
		// whose sum is not above zero. It then joins back to the lowest-SEQUENCIA row for the
		// other columns. For example, rows of 10 and 20 days give NUMDIASFER 30 with the first
		// row's DTPREVISTA.
		if(variasFerias) {
			query.appendSql(" SELECT ");
			query.appendSql("      GFER.*, ");
			query.appendSql("      FER.DTPREVISTA, ");
			query.appendSql("      FER.ADIANTA13SAL, ");
			query.appendSql("      FALTPER, ");
			query.appendSql("      ABONOPEC, ");
			query.appendSql("      EMP.CODCID ");
			query.appendSql(" FROM ( ");
			query.appendSql("     SELECT ");
			query.appendSql("             CODEMP, ");
			query.appendSql("             CODFUNC, ");
			query.appendSql("             DTINIAQUI, ");
			query.appendSql("             MIN(SEQUENCIA) AS MENOR_SEQUENCIA, ");
			query.appendSql("             DTFINAQUI, ");
			query.appendSql("             SUM(NUMDIASFER) AS NUMDIASFER ");
			query.appendSql("     FROM ");
			query.appendSql("             TFPFER FER ");
			query.appendSql("     WHERE ");
			query.appendSql("             (FER.ATUALFERGOZ IS NULL OR FER.ATUALFERGOZ = 'N') ");
			query.appendSql("             AND FER.DTSAIDA IS NULL ");
			query.appendSql("     GROUP BY ");
			query.appendSql("             CODEMP, ");
			query.appendSql("             CODFUNC, ");
			query.appendSql("             DTINIAQUI, ");
			query.appendSql("             DTFINAQUI ");
			query.appendSql("     HAVING ");
			query.appendSql("             SUM(NUMDIASFER) > 0 ");
			query.appendSql("     ) GFER ");
			query.appendSql("     INNER JOIN TSIEMP EMP ON EMP.CODEMP = GFER.CODEMP ");
			query.appendSql("     INNER JOIN TFPFER FER ON ");
			query.appendSql(" \t            FER.CODEMP = GFER.CODEMP ");
			query.appendSql(" \t            AND FER.CODFUNC = GFER.CODFUNC ");
			query.appendSql(" \t            AND FER.DTINIAQUI = GFER.DTINIAQUI ");
			query.appendSql(" \t            AND FER.SEQUENCIA = GFER.MENOR_SEQUENCIA ");
			query.appendSql(" \tWHERE ");
			query.appendSql(" \t     GFER.CODEMP = :CODEMP ");
			query.appendSql(" \t     AND GFER.CODFUNC = :CODFUNC ");
		}else {
			// This single-row form takes only the lowest-SEQUENCIA open row of each period, so
			// NUMDIASFER is that row's own value, not a sum.
			query.appendSql(" SELECT ");
			query.appendSql(" \t FER.DTINIAQUI, ");
			query.appendSql(" \t FER.DTFINAQUI, ");
			query.appendSql(" \t FER.NUMDIASFER, ");
			query.appendSql(" \t FER.DTPREVISTA, ");
			query.appendSql(" \t FER.ADIANTA13SAL, ");
			query.appendSql(" \t FER.FALTPER, ");
			query.appendSql(" \t FER.ABONOPEC, ");
			query.appendSql(" \t EMP.CODCID ");
			query.appendSql(" FROM ");
			query.appendSql("    TFPFER FER");
			query.appendSql(" \t INNER JOIN TSIEMP EMP ON (EMP.CODEMP = FER.CODEMP)");
			query.appendSql(" WHERE ");
			query.appendSql("     FER.CODEMP = :CODEMP ");
			query.appendSql("     AND FER.CODFUNC = :CODFUNC ");
			query.appendSql("     AND FER.DTSAIDA IS NULL ");
			query.appendSql("     AND (FER.ATUALFERGOZ IS NULL OR FER.ATUALFERGOZ = 'N') ");
			query.appendSql("     AND FER.SEQUENCIA = ( ");
			query.appendSql("     \tSELECT ");
			query.appendSql("            MIN(F.SEQUENCIA) ");
			query.appendSql("        FROM ");
			query.appendSql("            TFPFER F ");
			query.appendSql("        WHERE ");
			query.appendSql("            F.CODEMP = FER.CODEMP ");
			query.appendSql("            AND F.CODFUNC = FER.CODFUNC ");
			query.appendSql("            AND F.DTINIAQUI = FER.DTINIAQUI ");
			query.appendSql("            AND (FER.ATUALFERGOZ IS NULL OR FER.ATUALFERGOZ = 'N') ");
			query.appendSql("            AND F.DTSAIDA IS NULL) ");
			query.appendSql("     ) ");
		}

		query.setNamedParameter("CODEMP", empresa);
		query.setNamedParameter("CODFUNC", funcionario);
		ResultSet rs = query.executeQuery();
		if(rs.next()) {
			info.dtIniAqui = rs.getTimestamp("DTINIAQUI");
			info.dtFimAqui = rs.getTimestamp("DTFINAQUI");
			info.saldoDiasAtual = rs.getInt("NUMDIASFER");
			info.dtSaida = rs.getTimestamp("DTPREVISTA");
			info.adianta13Sal = "S".equals(rs.getString("ADIANTA13SAL"));
			info.qtdFaltasPeriodo = rs.getInt("FALTPER");
			info.abonoPecuniario = rs.getInt("ABONOPEC");
			info.codCid = rs.getBigDecimal("CODCID");

			// The limit is the same calendar day one year after the period end.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(rs.getTimestamp("DTFINAQUI"));
			cal.add(GregorianCalendar.YEAR, 1);
			info.dtLimiteFerias = new Timestamp(cal.getTimeInMillis());
		}
		NativeSql.releaseResources(query);

		return info;
	}
	
	/**
	 * Builds the holder from an already loaded record without touching the database. The day count
	 * comes from SALDODIAS rather than NUMDIASFER, and the city code is read through the
	 * EmpresaPessoal.Empresa path. The limit is computed as in the query version, so DTFINAQUI
	 * must be present.
	 */
	public static InfoFerias getInfoFerias(DynamicVO programacaoFeriasVO) {
		InfoFerias info = new InfoFerias();
		info.dtIniAqui = programacaoFeriasVO.asTimestamp("DTINIAQUI");
		info.dtFimAqui = programacaoFeriasVO.asTimestamp("DTFINAQUI");
		info.saldoDiasAtual = programacaoFeriasVO.asInt("SALDODIAS");
		info.dtSaida = programacaoFeriasVO.asTimestamp("DTPREVISTA");
		info.adianta13Sal = "S".equals(programacaoFeriasVO.asString("ADIANTA13SAL"));
		info.qtdFaltasPeriodo = programacaoFeriasVO.asInt("FALTPER");
		info.abonoPecuniario = programacaoFeriasVO.asInt("ABONOPEC");
		info.codCid = programacaoFeriasVO.asBigDecimal("EmpresaPessoal.Empresa.CODCID");
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(programacaoFeriasVO.asTimestamp("DTFINAQUI"));
		cal.add(GregorianCalendar.YEAR, 1);
		info.dtLimiteFerias = new Timestamp(cal.getTimeInMillis());
		
		return info;
	}

    /**
     * A mutable holder whose derived getters recompute from the current fields on every call, so
     * changing abono, absences or carencia through the setters changes later balances and
     * deadlines.
     */
    public static class InfoFerias {

    	/**
    	 * The city code passed to FeriadoUtil for every business-day shift.
    	 */
    	private BigDecimal codCid;
		private int saldoDiasAtual;
		private int qtdFaltasPeriodo;
		private int abonoPecuniario;
		private Timestamp dtSaida;
		/**
		 * Set only by calculaSaida or calculaRetorno; buildXML and buildTimeLine leave it out
		 * while it is null.
		 */
		private Timestamp dtRetorno;
		private Timestamp dtLimiteFerias;
		private Timestamp dtFimAqui;
		private Timestamp dtIniAqui;
		private boolean adianta13Sal;
		/**
		 * The number of days taken off the start limit to get the scheduling limit; it is set only
		 * through setCarencia and defaults to 0.
		 */
		private int carencia;

		/**
		 * For example, 30 days with 10 abono days and 10 absences (discount 6) gives 14. Nothing
		 * clamps the result, so it can go negative.
		 */
		public int getSaldoFerias() {
			return saldoDiasAtual - abonoPecuniario - getDescontoPorFalta();
		}

		// Dias descontados do saldo conforme a quantidade de faltas no periodo aquisitivo
		private int getDescontoPorFalta() {
			// The bands by absence count are: 0–5 gives 0, 6–14 gives 6, 15–23 gives 12, 24–31
			// gives 18, and 32 or more gives 30. For example, 24 absences fall into the > 23
			// branch and cost 18 days.
			if (qtdFaltasPeriodo > 31) {
				return 30;
			} else if (qtdFaltasPeriodo > 23) {
				return 18;
			} else if (qtdFaltasPeriodo > 14) {
				return 12;
			} else if (qtdFaltasPeriodo > 5) {
				return 6;
			}
			return 0;
		}

		/**
		 * Returns the latest start that still fits the whole balance before dtLimiteFerias; a
		 * balance of 14 moves the limit back 14 days. FeriadoUtil's return value is ignored, so
		 * the shift relies on it adjusting cal in place. It is passed -1, the same direction as
		 * the subtraction.
		 */
		public Timestamp getLimiteInicioFerias(boolean diaUtil) throws Exception{
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtLimiteFerias.getTime());
			cal.add(GregorianCalendar.DAY_OF_MONTH, getSaldoFerias() * -1);
			if (diaUtil) FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
			return new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * Starts from the unshifted start limit (false), then subtracts max(carencia, 0) days, so
		 * a negative carencia acts as zero. For example, a balance of 14 and a carencia of 30 put
		 * the result 44 days before dtLimiteFerias, before any business-day shift.
		 */
		public Timestamp getLimiteAgendamentoFerias(boolean diaUtil) throws Exception {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(getLimiteInicioFerias(false).getTime());
			int carenciaMinima = 0;
			cal.add(GregorianCalendar.DAY_OF_MONTH, Math.max(carencia,carenciaMinima) * -1);
			if (diaUtil) FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
			return new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * The earliest leave date is the day after the period end.
		 */
		public Timestamp getDtMinSaiFerias(){
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(dtFimAqui);
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			return new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * Rejects only requests above the balance. Asking for exactly the balance, or for zero or
		 * negative days, passes.
		 */
		private void validaDiasSolicitados(int dias){
			int saldo = getSaldoFerias();

			if(saldo < dias){
				throw new IllegalArgumentException("A quantidade de dias solicitado é superior ao saldo de férias. Saldo de férias: " + saldo);
			}
		}

		/**
		 * Validates before assigning, so a rejected request leaves dtRetorno and dtSaida
		 * unchanged. The departure is the return date minus the days, always shifted with -1
		 * whatever flag the caller has. It replaces any DTPREVISTA value loaded earlier.
		 */
		public void calculaSaida(Timestamp retorno, int dias) throws Exception {
			validaDiasSolicitados(dias);
			dtRetorno = retorno;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtRetorno.getTime());
			cal.add(GregorianCalendar.DAY_OF_MONTH, dias * -1);
			FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
			dtSaida =  new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * Works like calculaSaida in reverse: it keeps the given start, adds the days, and shifts
		 * the return with 1, matching the direction of the addition.
		 */
		public void calculaRetorno(Timestamp inicio, int dias) throws Exception {
			validaDiasSolicitados(dias);
			dtSaida = inicio;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtSaida.getTime());
			cal.add(GregorianCalendar.DAY_OF_MONTH, dias);
			FeriadoUtil.getProximoDiaUtil(cal, codCid, 1);
			dtRetorno =  new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * Formats dates as dd/MM/yyyy. dtLimiteFerias and dtSaida are always formatted, so both
		 * must be non-null. dtLimiteAgendamento uses the business-day-shifted scheduling limit,
		 * while dtLimite is the raw one-year limit.
		 */
		public Element buildXML() throws Exception {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Element elem = new Element("infoFerias");
			XMLUtils.addAttributeElement(elem, "saldo", getSaldoFerias());
			XMLUtils.addAttributeElement(elem, "dtLimite", sdf.format(dtLimiteFerias));
			XMLUtils.addAttributeElement(elem, "dtLimiteAgendamento", sdf.format(getLimiteAgendamentoFerias(true)));
			XMLUtils.addAttributeElement(elem, "diasAbono", abonoPecuniario);
			XMLUtils.addAttributeElement(elem, "adianta13Sal", adianta13Sal ? "S" : "N");
			XMLUtils.addAttributeElement(elem, "dtPrevista", sdf.format(dtSaida));
			// dtRetorno is written only after calculaSaida or calculaRetorno has run.
			if (dtRetorno != null)
				XMLUtils.addAttributeElement(elem, "dtRetorno", sdf.format(dtRetorno));
			return elem;
		}

		/**
		 * Writes the same attributes as buildXML, but onto the caller's element, which is changed
		 * and returned rather than copied.
		 */
		public Element buildTimeLine(Element elem) throws Exception {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			XMLUtils.addAttributeElement(elem, "saldo", getSaldoFerias());
			XMLUtils.addAttributeElement(elem, "dtLimite", sdf.format(dtLimiteFerias));
			XMLUtils.addAttributeElement(elem, "dtLimiteAgendamento", sdf.format(getLimiteAgendamentoFerias(true)));
			XMLUtils.addAttributeElement(elem, "diasAbono", abonoPecuniario);
			XMLUtils.addAttributeElement(elem, "adianta13Sal", adianta13Sal ? "S" : "N");
			XMLUtils.addAttributeElement(elem, "dtPrevista", sdf.format(dtSaida));
			if (dtRetorno != null)
				XMLUtils.addAttributeElement(elem, "dtRetorno", sdf.format(dtRetorno));
			return elem;
		}

		public boolean isAdianta13Sal() {
			return adianta13Sal;
		}

		public void setAdianta13Sal(boolean adianta13Sal) {
			this.adianta13Sal = adianta13Sal;
		}

		public int getAbonoPecuniario() {
			return abonoPecuniario;
		}

		public void setAbonoPecuniario(int abonoPecuniario) {
			this.abonoPecuniario = abonoPecuniario;
		}

		public Timestamp getDtFimAqui() {
			return dtFimAqui;
		}

		public void setDtFimAqui(Timestamp dtFimAqui) {
			this.dtFimAqui = dtFimAqui;
		}

		public Timestamp getDtIniAqui() {
			return dtIniAqui;
		}

		public void setDtIniAqui(Timestamp dtIniAqui) {
			this.dtIniAqui = dtIniAqui;
		}

		public int getQtdFaltasPeriodo() {
			return qtdFaltasPeriodo;
		}

		public void setQtdFaltasPeriodo(int qtdFaltasPeriodo) {
			this.qtdFaltasPeriodo = qtdFaltasPeriodo;
		}

		/**
		 * Exposes the private absence discount, using the same bands as getDescontoPorFalta.
		 */
		public int getDescDiasFaltas() {
			return getDescontoPorFalta();
		}

		public int getCarencia() {
			return carencia;
		}

		public void setCarencia(int carencia) {
			this.carencia = carencia;
		}
	}
}
