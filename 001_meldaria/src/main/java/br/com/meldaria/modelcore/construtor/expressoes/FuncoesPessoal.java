/*
 * Static functions, each tagged with MethodInfo, that count days over date ranges and look up band
 * values by age, all through SQL. The range form of fDiasUteis runs one query per day and sums a
 * per-day database value. The month form, fDiasTrab and fDiasUteisNaoUteisFerias build on that
 * range form, and the last subtracts overlapping TFPFER periods. fValorConvenio and
 * fValorConvenioDPD read a birth date, derive a whole-year age and pass it to ftf through
 * BuscaValorFaixa. The nested Query and ResultSetVisitor classes share the plumbing: Query runs
 * positional SQL in its own session and hands the open result set to the visitor, which copies the
 * rows into maps.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.pessoal.helper.DiasUteisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FuncoesPessoal {

    //------------------- Dias úteis -------------------

    @MethodInfo(name = "", description = "Retorna os dias \u00ef\u00bf\u00bdteis.", arguments = { "dataRef", "codEmp" }, category = "Outra")
    public static int fDiasUteis(String dataRef, int codEmp) throws Exception {
        // Purifica datas
        Calendar c = Calendar.getInstance();
        // Drops the time part, then the next line moves to day 1, so any date inside a month
        // yields that month's first day; dtFin is taken from that first day.
        c.setTimeInMillis(TimeUtils.clearTime(TimeUtils.buildTimestamp(dataRef)).getTime());
        c.set(Calendar.DATE, 1);
        Timestamp dtRef = new Timestamp(c.getTimeInMillis());
        Timestamp dtFin = new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
        // Calcula
        return fDiasUteis(TimeUtils.formataDDMMYYYY(dtRef), TimeUtils.formataDDMMYYYY(dtFin), codEmp);
    }

    /**
     * Delegates the whole month to the range form below, so both ends are included.
     */
    @MethodInfo(name = "", description = "Retorna os dias \u00ef\u00bf\u00bdteis.", arguments = { "dataIni", "dataFin", "codEmp" }, category = "Outra")
    public static int fDiasUteis(String dataIni, String dataFin, int codEmp) throws Exception {
        // The Query and visitor are built once and reused for every day of the range; only
        // params[0] changes between runs.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ${user.name}.Eh_Dia_Util_Emp(?, ?) EHDIAUTIL ");
        sql.append(" FROM DUAL ");

        Object[] params = new Object[2];
        // params[1] stays fixed for the whole loop, while params[0] receives the current day each
        // iteration; the same array is handed to setArguments each time.
        params[1] = codEmp;

        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql.toString(), params, rset);

        // Purifica datas
        Timestamp dtIni = TimeUtils.buildTimestamp(dataIni);
        Timestamp dtFin = TimeUtils.buildTimestamp(dataFin);
        Calendar c = Calendar.getInstance();
        int diasUteis = 0;

        Timestamp dtCur = new Timestamp(dtIni.getTime());
        // i counts days already stepped from dtIni, so after the first query dtCur becomes dtIni
        // plus one day, then plus two, and so on. The loop stops once dtCur passes dtFin, so a
        // start after the end returns 0 and a one-day range makes a single query.
        for (int i = 1; dtCur.compareTo(dtFin) <= 0; i++) {
            params[0] = dtCur;
            query.setArguments(params);
            // Each execute opens and closes its own session, so a 31-day range costs 31 round
            // trips.
            query.execute();

            // The cast relies on the visitor, which turns Double and Integer values into
            // BigDecimal; the visitor's rows are replaced on every execute, so only the current
            // day's row is read.
            diasUteis += ((BigDecimal) rset.getFirstValue("EHDIAUTIL")).intValue();

            // Prepara a próxima iteração
            // Não basta incrementar a data, porque seria problemático o ajuste de horário de verão.
            c.setTimeInMillis(dtIni.getTime());
            c.add(Calendar.DAY_OF_YEAR, i);
            dtCur.setTime(c.getTimeInMillis());
        }

        return diasUteis;
    }

    @MethodInfo(name = "", description = "Retorna os dias trabalhados.", arguments = { "codEmp", "codFunc", "dataRef" }, category = "Outra")
    public static int fDiasTrab(int codEmp, int codFunc, String dataRef) throws Exception {
        // Purifica datas
        Timestamp dtRef = new Timestamp(TimeUtils.getMonthStart(TimeUtils.buildTimestamp(dataRef).getTime()));
        Timestamp dtFin = new Timestamp(TimeUtils.getMonthEnd(dtRef.getTime()));
        // Calcula
        return fDiasUteisNaoUteisFerias(codEmp, codFunc, TimeUtils.formataDDMMYYYY(dtRef), TimeUtils.formataDDMMYYYY(dtFin));
    }

    /**
     * Counts days over dtIni..dtFin with fDiasUteis, then removes the fDiasUteis count of every
     * TFPFER row whose dates overlap the range.
     */
    @MethodInfo(name = "", description = "Retorna os dias \u00ef\u00bf\u00bdteis menos os n\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bdteis e f\u00ef\u00bf\u00bdrias.", arguments = { "codEmp", "codFunc", "dtIni", "dtFin" }, category = "Outra")
    public static int fDiasUteisNaoUteisFerias(int codEmp, int codFunc, String dtIni, String dtFin) throws Exception {
        Timestamp dataInicio = TimeUtils.buildTimestamp(dtIni);
        Timestamp dataFim = TimeUtils.buildTimestamp(dtFin);

        int diasUteis = fDiasUteis(dtIni, dtFin, codEmp);
        // The day difference from compareOnlyDates minus the fDiasUteis count; the vacation query
        // runs only while this is positive.
        int diasNaoUteis = TimeUtils.compareOnlyDates(dataFim, dataInicio) - diasUteis;

        if (diasNaoUteis > 0) {
            StringBuilder queFeriasPeriodo = new StringBuilder();
            queFeriasPeriodo.append(" SELECT ");
            queFeriasPeriodo.append("   DTSAIDA AS DTINICIO, ");
            // DTFIM is derived from DTSAIDA and NUMDIASFER through Snk_Date_Add, minus one, and is
            // used below as the last day of the period.
            queFeriasPeriodo.append("   ${user.name}.Snk_Date_Add(DTSAIDA, 'DD', NUMDIASFER) - 1 AS DTFIM ");
            queFeriasPeriodo.append(" FROM TFPFER ");
            queFeriasPeriodo.append(" WHERE CODEMP = ? ");
            queFeriasPeriodo.append("   AND CODFUNC = ? ");
            queFeriasPeriodo.append("   AND DTSAIDA <= ? ");
            // Keeps rows that start on or before the range end and whose Snk_Date_Add value is on
            // or after the range start, i.e. rows overlapping the range.
            queFeriasPeriodo.append("   AND ${user.name}.Snk_Date_Add(DTSAIDA, 'DD', NUMDIASFER) >= ? ");

            Object[] params = new Object[4];
            params[0] = codEmp;
            params[1] = codFunc;
            params[2] = dataInicio;
            params[3] = dataFim;

            ResultSetVisitor rset = new ResultSetVisitor();
            Query query = new Query(queFeriasPeriodo.toString(), params, rset);
            query.execute();
            for (Map row : rset.getRows()) {
                Timestamp datIniFer = (Timestamp) row.get("DTINICIO");
                Timestamp datFimFer = (Timestamp) row.get("DTFIM");

                // A row that covers the whole range zeroes both counters.
                if (datIniFer.compareTo(dataInicio) <= 0 && datFimFer.compareTo(dataFim) >= 0) {
                    diasUteis = 0;
                    diasNaoUteis = 0;
                } else {
                    // Otherwise the row is clipped to the range: a row running from day 25 to day
                    // 34 of a range that ends on day 30 becomes 25..30, and only the fDiasUteis
                    // count of those six days is subtracted.
                    if (datIniFer.compareTo(dataInicio) < 0)
                        datIniFer = dataInicio;
                    if (datFimFer.compareTo(dataFim) > 0)
                        datFimFer = dataFim;

                    int diasUteisFerias = fDiasUteis(TimeUtils.formataDDMMYYYY(datIniFer), TimeUtils.formataDDMMYYYY(datFimFer), codEmp);
                    diasUteis -= diasUteisFerias;
                    // The +1 makes the clipped span inclusive; the day count minus its fDiasUteis
                    // count is taken from diasNaoUteis.
                    diasNaoUteis -= TimeUtils.compareOnlyDates(datFimFer, datIniFer) + 1 - diasUteisFerias;
                }
            }
        }

        return diasUteis;
    }

    //------------------- Convênios -------------------

    @MethodInfo(name = "", description = "Retorna valor do conv\u00ef\u00bf\u00bdnio.", arguments = { "codEmp", "codFunc", "codTab", "codFaixa", "dataRefEntrada", "tipoTab", "booPlanoSaude" }, category = "Outra")
    public static double fValorConvenio(int codEmp, int codFunc, int codTab, int codFaixa, String dataRefEntrada, String tipoTab, boolean booPlanoSaude) throws Exception {
        //Organiza a data
        if (dataRefEntrada.length() == 21 && dataRefEntrada.indexOf(".") == 19) {
            // A 21-character text with a dot at index 19 has the form yyyy-MM-dd HH:mm:ss.S;
            // cutting it to 19 characters leaves a form that fabricaTimestamp matches.
            dataRefEntrada = dataRefEntrada.substring(0, 19);
        }
        Timestamp datRef = fabricaTimestamp(dataRefEntrada);
        // The age is measured at the end of the reference month, not at the reference date itself.
        Timestamp dtLimite = new Timestamp(TimeUtils.getMonthEnd(datRef.getTime()));

        // select parametrizado
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DTNASC");
        sql.append(" FROM TFPFUN");
        sql.append(" WHERE CODEMP = ?");
        sql.append(" AND CODFUNC = ?");

        //prepara para executar a query
        Object[] params = new Object[2];
        params[0] = codEmp;
        params[1] = codFunc;

        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql.toString(), params, rset);
        query.execute();

        Timestamp dtNasc = (Timestamp) rset.getFirstValue("DTNASC");
        // An employee row without a birth date, or no row at all, gives 0 with no band lookup.
        if (dtNasc == null)
            return 0.0D;

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(dtNasc.getTime());
        c2.setTimeInMillis(dtLimite.getTime());

        // Only the years are subtracted, so someone born in any month of year Y counts as 30 at
        // the end of any month of year Y+30, whether or not the birthday has passed.
        int idade = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        double result = BuscaValorFaixa(codTab, codFaixa, idade, TimeUtils.formataDDMMYYYY(datRef), tipoTab);

        // When booPlanoSaude is false, the value found by fValorConvenioDPD with codDependente 0
        // is added.
        if (!booPlanoSaude) {
            result += fValorConvenioDPD(codEmp, codFunc, codTab, codFaixa, TimeUtils.formataDDMMYYYY(datRef), tipoTab, 0);
        }

        return result;
    }

    @MethodInfo(name = "", description = "Retorna o valor faixa.", arguments = { "codTab", "codFaixa", "idade", "datRef", "tipoTab" }, category = "Outra")
    public static double BuscaValorFaixa(int codTab, int codFaixa, int idade, String datRef, String tipoTab) throws Exception {
        // Passes the age as ftf's valLim, which is compared with LIMFAIXA.
        return ftf(codTab, codFaixa, idade, datRef, tipoTab);
    }

    @MethodInfo(name = "", description = "Retorna valor do conv\u00ef\u00bf\u00bdnio do dependente.", arguments = { "codEmp", "codFunc", "codTab", "codFaixa", "dataRef", "tipoTab", "codDependente" }, category = "Outra")
    public static double fValorConvenioDPD(int codEmp, int codFunc, int codTab, int codFaixa, String dataRef, String tipoTab, int codDependente) throws Exception {
        // Organiza as datas
        Timestamp datRef = TimeUtils.buildTimestamp(dataRef);
        // As in fValorConvenio, the age is taken at the end of the reference month.
        Timestamp dtLimite = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.buildTimestamp(dataRef).getTime()));

        // select parametrizado
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DTNASC");
        sql.append(" FROM TFPDPD");
        sql.append(" WHERE CODEMP = ?");
        sql.append(" AND CODFUNC = ?");
        // With codDependente 0 the filter keeps dependents having CONVENIO = 'S'; with a positive
        // code it keeps the one whose SEQUENCIA equals it. The value fills three placeholders
        // because they are positional.
        sql.append(" AND ((CONVENIO = 'S' AND ? = 0)");
        sql.append(" OR (? > 0 AND SEQUENCIA = ?))");

        //prepara para executar a query
        Object[] params = new Object[5];
        params[0] = codEmp;
        params[1] = codFunc;
        params[2] = codDependente;
        params[3] = codDependente;
        params[4] = codDependente;

        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql.toString(), params, rset);
        query.execute();

        double result = 0D;
        // Only the first returned row is used; with no rows the result stays 0.
        if (rset.getRows().size() > 0) {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTimeInMillis(( (Timestamp) rset.getFirstValue("DTNASC") ).getTime());
            c2.setTimeInMillis(dtLimite.getTime());

            int Idade = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
            result = BuscaValorFaixa(codTab, codFaixa, Idade, TimeUtils.formataDDMMYYYY(datRef), tipoTab);
        }

        return result;
    }

    //------------------- Outros -------------------

    @MethodInfo(name = "", description = "Retorna os dias trabalhados da pr\u00ef\u00bf\u00bdxima refer\u00ef\u00bf\u00bdncia.", arguments = { "codEmp", "codFunc", "dataRef", "codBen" }, category = "Outra")
    public static int diasTrabProximaReferencia(int codEmp, int codFunc, String dataRef, int codBen) throws Exception {
        JdbcWrapper jdbc = null;
        int qtdDiasTrab = 0;
        try {
            // The wrapper is closed in the finally block even when the helper throws; the count
            // itself comes entirely from DiasUteisHelper.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            DiasUteisHelper d = new DiasUteisHelper(jdbc);
            qtdDiasTrab = d.diasTrabProximaReferencia(codEmp, codFunc, dataRef, codBen);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return qtdDiasTrab;
    }

    @MethodInfo(name = "", description = "Retorna valor do conv\u00ef\u00bf\u00bdnio do dependente.", arguments = { "codTab", "codFai", "valLim", "dataRef", "tipo" }, category = "Outra")
    public static double ftf(int codTab, int codFai, double valLim, String dataRef, String tipo) throws Exception {
        double result = 0D;
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // select parametrizado
            NativeSql nsql = new NativeSql(jdbc);
            nsql.appendSql(" SELECT  ");
            nsql.appendSql("   CODTAB, ");
            nsql.appendSql("   VALOR1, ");
            nsql.appendSql("   VALOR2, ");
            nsql.appendSql("   VALOR3, ");
            nsql.appendSql("   VALOR4, ");
            nsql.appendSql("   VALOR5, ");
            nsql.appendSql("   VALOR6, ");
            nsql.appendSql("   VALOR7, ");
            nsql.appendSql("   LIMFAIXA ");
            nsql.appendSql(" FROM TFPFAI ");
            nsql.appendSql(" WHERE CODTAB = :CODTAB ");
            // Together with ORDER BY LIMFAIXA, the first row is the band with the smallest limit
            // at or above valLim; for an age of 30 and limits 18, 29 and 39, the row with limit 39
            // is chosen.
            nsql.appendSql("   AND LIMFAIXA >= :LIMFAIXA ");
            nsql.appendSql("   AND REFERENCIA = :REFERENCIA ");
            nsql.appendSql("   AND TIPOTAB    = :TIPOTAB ");
            nsql.appendSql(" ORDER BY LIMFAIXA ");

            nsql.setNamedParameter("CODTAB", BigDecimal.valueOf(codTab));
            nsql.setNamedParameter("LIMFAIXA", BigDecimal.valueOf(valLim));
            nsql.setNamedParameter("REFERENCIA", TimeUtils.buildTimestamp(dataRef));
            nsql.setNamedParameter("TIPOTAB", tipo);

            ResultSet rset = null;

            try {
                rset = nsql.executeQuery();
                if (rset.next()) {
                    // Column 1 is CODTAB, so codFai 1 reads VALOR1 in column 2 and codFai 7 reads
                    // VALOR7 in column 8. No matching row or a null value leaves the result at 0.
                    BigDecimal value = rset.getBigDecimal(codFai + 1);
                    if (value != null)
                        result = value.doubleValue();
                }
            } finally {
                // The result set is closed in the inner finally before the session is closed in
                // the outer one.
                JdbcUtils.closeResultSet(rset);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }

    //------------------- Core -------------------

    public interface IResultSetVisitor {
        public void visit(ResultSet rset) throws Exception;
    }

    /**
     * Copies an entire result set into a list of maps keyed by column label, so callers read
     * aliases such as EHDIAUTIL or DTINICIO after the query's resources are closed.
     */
    public static class ResultSetVisitor implements IResultSetVisitor {
        /**
         * Stays null until visit has run, so getRows, getList and getFirstValue depend on a prior
         * execute.
         */
        private List<Map<String, Object>> rows;

        @Override
        public void visit(ResultSet rset) throws Exception {
            // A fresh list on each visit means a reused visitor holds only the last query's rows.
            rows = new ArrayList<Map<String, Object>>();

            ResultSetMetaData rsetMeta = rset.getMetaData();
            Map<String, Object> row = null;
            Object value = null;

            while (rset.next()) {
                row = new HashMap<String, Object>();

                for (int i = 1; i <= rsetMeta.getColumnCount(); i++) {
                    value = rset.getObject(i);
                    // Normalises driver types so that callers can cast numbers to BigDecimal and
                    // dates to Timestamp, as fDiasUteis and fDiasUteisNaoUteisFerias do.
                    if (value instanceof Double) {
                        value = BigDecimal.valueOf((Double) value);
                    } else if (value instanceof Integer) {
                        value = BigDecimal.valueOf((Integer) value);
                    } else if (value instanceof Date && !(value instanceof Timestamp)) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    row.put(rsetMeta.getColumnLabel(i), value);
                }

                rows.add(row);
            }
        }

        public List<Map<String, Object>> getRows() {
            return rows;
        }

        /**
         * Gives one entry per row in row order, with null where the label is absent.
         */
        public List getList(String columnLabel) {
            List<Object> list = new LinkedList<Object>();

            for (Map<String, Object> row : rows) {
                list.add(row.get(columnLabel));
            }

            return list;
        }

        /**
         * Returns the label's value in the first row, or null when there are no rows; the loop
         * always breaks after its first pass.
         */
        public Object getFirstValue(String columnLabel) {
            Object value = null;

            for (int i = 0; i < rows.size(); ++i) {
                value = rows.get(i).get(columnLabel);
                break;
            }

            return value;
        }
    }

    /**
     * Holds SQL, positional arguments and a visitor; the constructors without a facade take
     * EntityFacadeFactory.getDWFFacade(), and all of them end in the five-argument one.
     */
    public static class Query {

        private EntityFacade dwf;
        private String sql;
        private Object[] args;
        private IResultSetVisitor resultSetVisitor;

        public Query(String sql, IResultSetVisitor resultSetVisitor) {
            this(sql, new Object[0], resultSetVisitor);
        }

        public Query(String sql, Object arg, IResultSetVisitor resultSetVisitor) {
            this(EntityFacadeFactory.getDWFFacade(), sql, new Object[] { arg }, resultSetVisitor);
        }

        public Query(String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
            this(EntityFacadeFactory.getDWFFacade(), sql, args, resultSetVisitor);
        }

        public Query(EntityFacade dwf, String sql, Object arg, IResultSetVisitor resultSetVisitor) {
            this(dwf, sql, new Object[] { arg }, resultSetVisitor);
        }

        public Query(EntityFacade dwf, String sql, Object[] args, IResultSetVisitor resultSetVisitor) {
            this.dwf = dwf;
            this.sql = sql;
            this.args = args;
            this.resultSetVisitor = resultSetVisitor;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public void setArgument(Object arg) {
            setArguments(new Object[] { arg });
        }

        public void setArguments(Object[] args) {
            // Stores the array itself, so a caller that later changes it changes the arguments of
            // the next execute.
            this.args = args;
        }

        public void setResultSetVisitor(IResultSetVisitor resultSetVisitor) {
            this.resultSetVisitor = resultSetVisitor;
        }

        public void execute() throws Exception {
            JdbcWrapper jdbc = null;
            NativeSql nsql = null;
            ResultSet rset = null;

            try {
                jdbc = dwf.getJdbcWrapper();
                nsql = new NativeSql(jdbc);

                nsql.appendSql(sql);
                // Arguments are added in array order and so must line up with the '?' placeholders
                // from left to right.
                for (Object arg : args) {
                    nsql.addParameter(arg);
                }

                rset = nsql.executeQuery();

                // The visitor must read everything it needs here, because the finally block closes
                // the result set right after.
                resultSetVisitor.visit(rset);
            } finally {
                // Resources are released in the reverse order of opening, and the session is
                // closed even when the query or the visitor throws.
                JdbcUtils.closeResultSet(rset);
                NativeSql.releaseResources(nsql);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Accepts yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, dd/MM/yyyy and dd/MM/yyyy HH:mm:ss, each checked
     * against the whole string.
     */
    public static Timestamp fabricaTimestamp(String data) throws ParseException {
        SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy");
        String formato = "";

        if (data.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            formato = "yyyy-MM-dd HH:mm:ss";
        } else if (data.matches("\\d{4}-\\d{2}-\\d{2}")) {
            formato = "yyyy-MM-dd";
            dfm = new SimpleDateFormat("yyyy-MM-dd");
        } else if (data.matches("\\d{2}/\\d{2}/\\d{4}"))
            formato = "dd/MM/yyyy";

        else if (data.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"))
            formato = "dd/MM/yyyy HH:mm:ss";

        // Whatever formatter was built earlier, the one parsed with is built here from formato.
        dfm = new SimpleDateFormat(formato);
        long d = dfm.parse(data).getTime();
        return new Timestamp(d);
    }
}
