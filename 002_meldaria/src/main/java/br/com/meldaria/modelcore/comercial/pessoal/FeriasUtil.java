/*
 * Reads an employee's open vacation entitlement and derives vacation dates from it. Both
 * getInfoFerias overloads build an InfoFerias, either by querying TFPFER joined with TSIEMP or by
 * copying from an already loaded VO. Each sets the deadline to one year after the end of the
 * acquisition period. InfoFerias then derives the balance after abono and absence discount, the
 * latest start and scheduling dates, and departure or return dates moved by FeriadoUtil using the
 * company's city. It writes these values as XML attributes. dtRetorno is filled only by
 * calculaSaida or calculaRetorno, so it appears in the XML only after one of them runs.
 */
package br.com.meldaria.modelcore.comercial.pessoal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jdom.Element;

public class FeriasUtil {

    /**
     * Only rows with DTSAIDA null and ATUALFERGOZ null or 'N' count. With agruparAgendamentos,
     * NUMDIASFER is summed over all such rows of the same acquisition period, and the other
     * columns come from the lowest SEQUENCIA row. Otherwise only that lowest-sequence row's own
     * NUMDIASFER is used; e.g. sequences 1 and 2 with 10 and 20 days give 30 grouped or 10
     * ungrouped. Only the first result row is read and there is no ORDER BY. When nothing matches,
     * the InfoFerias keeps null dates and zero counts.
     */
    public static InfoFerias getInfoFerias(EntityFacade entityFacade, BigDecimal codEmp, BigDecimal codFunc, boolean agruparAgendamentos) throws Exception {
        InfoFerias info = new InfoFerias();

        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
        NativeSql query = new NativeSql(jdbc);

        if (agruparAgendamentos) {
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
            query.appendSql("             SUM(NUMDIASFER) > 0 "); // Só agrupa aquisitivos com saldo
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

        
        }  else {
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

        // Both branches use :CODEMP and :CODFUNC, so the parameters are bound once after either
        // SQL text is built.
        query.setNamedParameter("CODEMP", codEmp);
        query.setNamedParameter("CODFUNC", codFunc);

        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            info.dtIniAqui = rs.getTimestamp("DTINIAQUI");
            info.dtFimAqui = rs.getTimestamp("DTFINAQUI");
            info.saldoDiasAtual = rs.getInt("NUMDIASFER");
            info.dtSaida = rs.getTimestamp("DTPREVISTA");
            info.adianta13Sal = "S".equals(rs.getString("ADIANTA13SAL"));
            info.qtdFaltasPeriodo = rs.getInt("FALTPER");
            info.abonoPecuniario = rs.getInt("ABONOPEC");
            info.codCid = rs.getBigDecimal("CODCID");

            // The vacation deadline is DTFINAQUI plus one calendar year.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(rs.getTimestamp("DTFINAQUI"));
            cal.add(Calendar.YEAR, 1);
            info.dtLimiteFerias = new Timestamp(cal.getTimeInMillis());
        }

        NativeSql.releaseResources(query);

        return info;
    }

    /**
     * Same result as the query overload but read from a loaded VO. The balance comes from
     * SALDODIAS instead of NUMDIASFER, and the city comes from the EmpresaPessoal.Empresa.CODCID
     * path. A null DTFINAQUI makes setTime throw.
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
        cal.add(Calendar.YEAR, 1);
        info.dtLimiteFerias = new Timestamp(cal.getTimeInMillis());

        return info;
    }

    /**
     * Values for one acquisition period. dtRetorno and carencia are not filled by getInfoFerias,
     * and dtSaida is overwritten by calculaSaida and calculaRetorno.
     */
    public static class InfoFerias {
        private BigDecimal codCid;
        private int saldoDiasAtual;
        private int qtdFaltasPeriodo;
        private int abonoPecuniario;
        private Timestamp dtSaida;
        private Timestamp dtRetorno;
        private Timestamp dtLimiteFerias;
        private Timestamp dtFimAqui;
        private Timestamp dtIniAqui;
        private boolean adianta13Sal;
        private int carencia;

        /**
         * Balance is available days minus abono days minus the absence discount; e.g. 30 days, 10
         * abono and 8 absences give 30 - 10 - 6 = 14. The result can be negative.
         */
        public int getSaldoFerias() {
            return saldoDiasAtual - abonoPecuniario - getDescontoPorFalta();
        }

        /**
         * Bands by absences are 0 to 5 none, 6 to 14 six, 15 to 23 twelve, 24 to 31 eighteen, and
         * 32 or more thirty; e.g. exactly 5 gives 0 and exactly 6 gives 6.
         */
        private int getDescontoPorFalta() {
            if (qtdFaltasPeriodo > 31) {
                return 30;
            } else if (qtdFaltasPeriodo > 23) {
                return 18;
            } else if (qtdFaltasPeriodo > 14) {
                return 12;
            } else if (qtdFaltasPeriodo > 5) {
                return 6;
            } else {
                return 0;
            }
        }

        /**
         * The deadline is moved back by the current balance, e.g. a balance of 14 gives the
         * deadline minus 14 days. With diaUtil, getProximoDiaUtil is called on cal with -1 for the
         * company's city, its return value is ignored, and cal is read afterwards.
         */
        public Timestamp getLimiteInicioFerias(boolean diaUtil) throws Exception {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dtLimiteFerias.getTime());
            cal.add(Calendar.DAY_OF_MONTH, getSaldoFerias() * -1);

            // Regra - "Não agendar se cair em sábado ou domingo"
            if (diaUtil) {
                FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
            }

            return new Timestamp(cal.getTimeInMillis());
        }

        /**
         * Starts from the start limit without the business-day adjustment, then subtracts
         * carencia, with a negative carencia treated as zero. The business-day adjustment is
         * applied once, at the end, and only when diaUtil is set.
         */
        public Timestamp getLimiteAgendamentoFerias(boolean diaUtil) throws Exception {
            GregorianCalendar cal = new GregorianCalendar();          
            cal.setTimeInMillis(getLimiteInicioFerias(false).getTime());
            int carenciaMinima = 0;
            cal.add(Calendar.DAY_OF_MONTH, Math.max(carencia, carenciaMinima) * -1);
            // Regra - "Não agendar se cair em sábado ou domingo"
            if (diaUtil) {
                FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
            }

            return new Timestamp(cal.getTimeInMillis());
        }

        /**
         * Earliest departure is the day after the acquisition period ends; a null dtFimAqui makes
         * setTime throw.
         */
        public Timestamp getDtMinSaiFerias() {
            GregorianCalendar cal = new GregorianCalendar();          
            cal.setTime(dtFimAqui);
            cal.add(Calendar.DAY_OF_MONTH, 1);

            return new Timestamp(cal.getTimeInMillis());
        }

        /**
         * Fails only when the request exceeds the balance, with error CORE_E05548; a request equal
         * to the balance, zero or negative passes.
         */
        private void validaDiasSolicitados(int dias) {
            int saldo = getSaldoFerias();
            if (saldo < dias) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05548", new IllegalArgumentException("A quantidade de dias solicitado é superior ao saldo de férias. Saldo de férias: " + saldo));
            }
        }

        /**
         * Validation runs before any field changes, so a rejected request leaves dtSaida and
         * dtRetorno untouched. Departure is the return date minus dias, then always passed to
         * getProximoDiaUtil with -1, unlike the limit methods where it is optional.
         */
        public void calculaSaida(Timestamp retorno, int dias) throws Exception {
            validaDiasSolicitados(dias);

            dtRetorno = retorno;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dtRetorno.getTime());
            cal.add(Calendar.DAY_OF_MONTH, dias * -1);

            // Regra - "Não salvar se cair em sábado ou domingo"
            FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);

            dtSaida = new Timestamp(cal.getTimeInMillis());
        }

        /**
         * Mirror of calculaSaida: departure is taken as given, and return is inicio plus dias,
         * passed to getProximoDiaUtil with 1.
         */
        public void calculaRetorno(Timestamp inicio, int dias) throws Exception {
            validaDiasSolicitados(dias);

            dtSaida = inicio;
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(dtSaida.getTime());
            cal.add(Calendar.DAY_OF_MONTH, dias);

            // Regra - "Não salvar se cair em sábado ou domingo"
            FeriadoUtil.getProximoDiaUtil(cal, codCid, 1);

            dtRetorno = new Timestamp(cal.getTimeInMillis());
        }

        /**
         * dtLimiteFerias and dtSaida must be non-null because formatting a null date throws, while
         * dtRetorno is written only when set. dtLimiteAgendamento uses the business-day variant.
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

            if (dtRetorno != null) {
                XMLUtils.addAttributeElement(elem, "dtRetorno", sdf.format(dtRetorno));
            }

            return elem;
        }

        /**
         * Writes the same attributes as buildXML but onto the caller's element, and returns that
         * same element.
         */
        public Element buildTimeLine(Element elem) throws Exception {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            XMLUtils.addAttributeElement(elem, "saldo", getSaldoFerias());
            XMLUtils.addAttributeElement(elem, "dtLimite", sdf.format(dtLimiteFerias));
            XMLUtils.addAttributeElement(elem, "dtLimiteAgendamento", sdf.format(getLimiteAgendamentoFerias(true)));
            XMLUtils.addAttributeElement(elem, "diasAbono", abonoPecuniario);
            XMLUtils.addAttributeElement(elem, "adianta13Sal", adianta13Sal ? "S" : "N");
            XMLUtils.addAttributeElement(elem, "dtPrevista", sdf.format(dtSaida));

            if (dtRetorno != null) {
                XMLUtils.addAttributeElement(elem, "dtRetorno", sdf.format(dtRetorno));
            }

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
         * Exposes the absence discount band, e.g. 10 absences give 6.
         */
        public int getDescDiasFaltas() {
            return getDescontoPorFalta();

        }

        /**
         * Days subtracted in getLimiteAgendamentoFerias; neither getInfoFerias sets it, so it
         * stays 0 unless setCarencia is called.
         */
        public int getCarencia() {
            return carencia;
        }

        public void setCarencia(int carencia) {
            this.carencia = carencia;
        }
    }
}
