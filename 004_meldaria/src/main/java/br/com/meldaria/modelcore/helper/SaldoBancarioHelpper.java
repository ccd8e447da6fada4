/*
 * Keeps one balance row per account and month in the SaldoBancario entity (table TGFSBC), holding
 * a real balance and a bank balance, and reports or corrects them against movement sums taken from
 * TGFMBC. The XML readers open a JDBC session and run one of two private SQL builders,
 * executeQuerySaldoReal or executeQuerySaldoBanco. They emit each row with its movement and the
 * next balance (current plus movement). The corrigir methods first call ajustaMesesSaldoBancario
 * so that missing months get zero rows and rows off day 1 are dropped, then carry a running
 * balance forward and rewrite stored balances that disagree. getDtImplantacao supplies the start
 * date when none is given, and salvarSaldos writes the opening month that later reads depend on.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

public class SaldoBancarioHelpper {

    /**
     * Monta o XML com o saldo real, o movimento e o saldo seguinte de cada referência da conta.
     */
    public static Element getSaldosRealNaReferencia(BigDecimal codCtaBcoInt, Timestamp dtImplant) throws Exception {
        // Stays null until the facade hands out a wrapper, so the finally block may receive null
        // if getting it fails.
        JdbcWrapper jdbcWrapper = null;
        Element saldosRealConta = new Element("saldosReal");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            // Passing false selects every month from dtImplant on, or every month when dtImplant
            // is null, ordered by reference.
            ResultSet resultSet = executeQuerySaldoReal(jdbcWrapper, codCtaBcoInt, dtImplant, false);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (resultSet.next()) {
                Element saldoRealConta = new Element("saldoReal");

                // A month with no movements makes the SUM subquery yield NULL, so both values are
                // turned into zero before rounding to two decimals.
                BigDecimal currentSaldoReal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("SALDOREAL")), 2);
                BigDecimal movimento = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("MOVIMENTO")), 2);

                XMLUtils.addContentElement(saldoRealConta, "REFERENCIA", simpleDateFormat.format(resultSet.getDate("REFERENCIA")));
                XMLUtils.addContentElement(saldoRealConta, "SALDOREAL", currentSaldoReal);
                XMLUtils.addContentElement(saldoRealConta, "MOVIMENTO", movimento);

                // Example: SALDOREAL 1000.00 with MOVIMENTO -250.00 gives PROXIMO 750.00, which is
                // what the following month should hold if balances are consistent.
                BigDecimal nextSaldoReal = BigDecimalUtil.getRounded(currentSaldoReal.add(movimento), 2);
                XMLUtils.addContentElement(saldoRealConta, "PROXIMO", nextSaldoReal);
                saldosRealConta.addContent(saldoRealConta);
            }
        } finally {
            // Closing here releases the session whether or not the loop finished; the result set
            // is read only inside the try.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return saldosRealConta;
    }

    public static BigDecimal getSaldoDiasReal(BigDecimal codConta, Timestamp dtReferenciaIniMes, Timestamp dtReferencia) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            // The time of day is cleared so that a reference with hours bound as DTREF compares as
            // a plain date.
            dtReferencia = new Timestamp(TimeUtils.clearTime(dtReferencia.getTime()));

            NativeSql queSaldoDiasReal = new NativeSql(jdbcWrapper);
            // The SQL text is loaded as a resource next to this class; only the three named
            // parameters below are bound.
            queSaldoDiasReal.loadSql(SaldoBancarioHelpper.class, "SaldoBancarioHelpper_queSaldoDiasReal.sql");
            queSaldoDiasReal.setNamedParameter("CODCTABCOINT", codConta);
            queSaldoDiasReal.setNamedParameter("REFERENCIA", dtReferenciaIniMes);
            queSaldoDiasReal.setNamedParameter("DTREF", dtReferencia);
            ResultSet rsQueSaldoDiasReal = queSaldoDiasReal.executeQuery();
            if (rsQueSaldoDiasReal.next()) {
                // The first column of the first row is returned as is, so a NULL sum comes back as
                // null, while an empty result falls through to zero.
                return rsQueSaldoDiasReal.getBigDecimal(1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Monta o XML com o saldo do banco, o movimento conciliado e o saldo seguinte de cada referência da conta.
     */
    public static Element getSaldosBancoNaReferencia(BigDecimal codCtaBcoInt, Timestamp dtImplant) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element saldosBanco = new Element("saldosBanco");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            // Both flags are false, so movements are summed whether conciliated or not, grouped by
            // the month of DHCONCILIACAO, for every month from dtImplant on.
            ResultSet resultSet = executeQuerySaldoBanco(jdbcWrapper, codCtaBcoInt, dtImplant, false, false);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (resultSet.next()) {
                Element saldoBanco = new Element("saldoBanco");

                BigDecimal currentSaldoBanco = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("SALDOBCO")), 2);
                BigDecimal movimento = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(resultSet.getBigDecimal("MOVIMENTO")), 2);

                XMLUtils.addContentElement(saldoBanco, "REFERENCIA", simpleDateFormat.format(resultSet.getDate("REFERENCIA")));
                XMLUtils.addContentElement(saldoBanco, "SALDOBCO", currentSaldoBanco);
                XMLUtils.addContentElement(saldoBanco, "MOVIMENTO", movimento);

                // The next value is the bank balance plus that month's movement, rounded to two
                // decimals.
                BigDecimal nextSaldoReal = BigDecimalUtil.getRounded(currentSaldoBanco.add(movimento), 2);
                XMLUtils.addContentElement(saldoBanco, "PROXIMO", nextSaldoReal);
                saldosBanco.addContent(saldoBanco);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return saldosBanco;
    }

    /**
     * Builds a per-month query where MOVIMENTO is the sum of VLRLANC times RECDESP over movements
     * whose DTLANC falls in the same year and month as the reference.
     */
    private static ResultSet executeQuerySaldoReal(JdbcWrapper jdbcWrapper, BigDecimal codCtaBcoInt, Timestamp referencia, boolean ultimoNaReferencia) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbcWrapper);

        nativeSql.appendSql(" SELECT");
        nativeSql.appendSql("    S.REFERENCIA,");
        nativeSql.appendSql("    S.SALDOREAL,");
        nativeSql.appendSql("    (SELECT SUM(M.VLRLANC*M.RECDESP)");
        nativeSql.appendSql("      FROM TGFMBC M");
        nativeSql.appendSql("     WHERE M.CODCTABCOINT = S.CODCTABCOINT");
        nativeSql.appendSql("          AND yearMonth(S.REFERENCIA) = yearMonth(M.DTLANC)");
        nativeSql.appendSql("    ) AS MOVIMENTO");
        nativeSql.appendSql(" FROM TGFSBC S");
        nativeSql.appendSql(" WHERE S.CODCTABCOINT = :CODCTABCOINT ");
        // Without ultimoNaReferencia all rows from DTREF on are listed, and a null DTREF lists all
        // of them; with it only the latest reference not after DTREF is returned.
        if (!ultimoNaReferencia) {
            nativeSql.appendSql(" AND (:DTREF IS NULL OR S.REFERENCIA >= :DTREF)");
        } else {
            nativeSql.appendSql(" AND S.REFERENCIA = (");
            nativeSql.appendSql("                     SELECT MAX(T2.REFERENCIA)");
            nativeSql.appendSql("                     FROM TGFSBC T2");
            nativeSql.appendSql("                     WHERE T2.CODCTABCOINT = S.CODCTABCOINT");
            nativeSql.appendSql("                     AND T2.REFERENCIA <= :DTREF)");
        }

        nativeSql.appendSql("ORDER BY S.REFERENCIA");
        nativeSql.setNamedParameter("CODCTABCOINT", codCtaBcoInt);
        // The single named DTREF binding serves every occurrence of :DTREF in either branch.
        nativeSql.setNamedParameter("DTREF", referencia);
        return nativeSql.executeQuery();
    }

    /**
     * Uses positional parameters, so addParameter calls must stay in the same order as the
     * question marks appended before them.
     */
    private static ResultSet executeQuerySaldoBanco(JdbcWrapper jdbcWrapper, BigDecimal codCtaBcoInt, Timestamp referencia, boolean somenteConciliados, boolean ultimoNaReferencia) throws Exception {
        NativeSql saldoBancoSql = new NativeSql(jdbcWrapper);
        saldoBancoSql.appendSql(" SELECT S.REFERENCIA, ");
        saldoBancoSql.appendSql("    S.SALDOBCO, ");
        saldoBancoSql.appendSql("    (SELECT SUM(M.VLRLANC * M.RECDESP) ");
        saldoBancoSql.appendSql("     FROM TGFMBC M ");
        saldoBancoSql.appendSql("     WHERE M.CODCTABCOINT = S.CODCTABCOINT ");
        if (somenteConciliados) {
            saldoBancoSql.appendSql("    AND M.CONCILIADO = 'S' ");
        }
        // Movements are matched by the month of DHCONCILIACAO, not of DTLANC as in the
        // real-balance query.
        saldoBancoSql.appendSql("    AND yearMonth(S.REFERENCIA) = yearMonth(M.DHCONCILIACAO) ");

        saldoBancoSql.appendSql("     ) AS MOVIMENTO ");
        saldoBancoSql.appendSql(" FROM TGFSBC S");
        saldoBancoSql.appendSql(" WHERE S.CODCTABCOINT = ? ");
        // Bound right after its placeholder so it stays first in the parameter list.
        saldoBancoSql.addParameter(codCtaBcoInt);
        if (ultimoNaReferencia) {
            saldoBancoSql.appendSql("    AND S.REFERENCIA = (SELECT MAX(SBC.REFERENCIA) ");
            saldoBancoSql.appendSql("                       FROM TGFSBC SBC ");
            saldoBancoSql.appendSql("                       WHERE SBC.CODCTABCOINT = S.CODCTABCOINT ");
            // Compares year and month only, so any reference inside the month of the given date
            // qualifies as the latest one.
            saldoBancoSql.appendSql("                           AND yearMonth(SBC.REFERENCIA) <= ? )");
            saldoBancoSql.addParameter(TimeUtils.getYearMonth(referencia));
        } else {
            // Two placeholders need the same value twice; a null referencia makes the first test
            // true and lists every row.
            saldoBancoSql.appendSql(" AND (? IS NULL OR S.REFERENCIA >= ?)");
            saldoBancoSql.addParameter(referencia);
            saldoBancoSql.addParameter(referencia);
        }
        saldoBancoSql.appendSql(" ORDER BY S.REFERENCIA");

        return saldoBancoSql.executeQuery();
    }

    /**
     * Runs on the caller's wrapper and leaves the session open. Returns null when the account has
     * no row up to that month.
     */
    public static BigDecimal getSaldoBancoAntesDaReferencia(JdbcWrapper jdbcWrapper, BigDecimal codConta, Timestamp dtReferencia) throws Exception {
        BigDecimal saldoBanco = null;

        // Only conciliated movements count here, and only the latest row not after the month of
        // dtReferencia.
        ResultSet rsSaldoBanco = executeQuerySaldoBanco(jdbcWrapper, codConta, dtReferencia, true, true);
        if (rsSaldoBanco.next()) {
            // Example: SALDOBCO 500 and conciliated MOVIMENTO 120 give 620, the closing bank
            // balance of that month.
            saldoBanco = BigDecimalUtil.getValueOrZero(rsSaldoBanco.getBigDecimal("SALDOBCO")).add(BigDecimalUtil.getValueOrZero(rsSaldoBanco.getBigDecimal("MOVIMENTO")));
        }
        return saldoBanco;
    }

    public static BigDecimal getSaldoRealAntesDaReferencia(JdbcWrapper jdbcWrapper, BigDecimal codConta, Timestamp dtReferencia) throws Exception {
        BigDecimal saldoReal = null;

        // Picks the latest row whose reference is not after dtReferencia and adds its month's
        // movement to the stored real balance.
        ResultSet rsSaldoReal = executeQuerySaldoReal(jdbcWrapper, codConta, dtReferencia, true);
        if (rsSaldoReal.next()) {
            saldoReal = BigDecimalUtil.getValueOrZero(rsSaldoReal.getBigDecimal("SALDOREAL"));

            saldoReal = saldoReal.add(BigDecimalUtil.getValueOrZero(rsSaldoReal.getBigDecimal("MOVIMENTO")));
        }
        return saldoReal;
    }

    /**
     * Opens its own session, fills month gaps first, then recomputes every real balance from the
     * first returned row forward.
     */
    public static void corrigirSaldoReal(BigDecimal codCtaBcoInt, Timestamp dtImplant) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            // Runs through the facade rather than this wrapper, and must precede the query so
            // inserted months appear in the result and the running balance passes through them.
            ajustaMesesSaldoBancario(codCtaBcoInt, dtImplant);
            ResultSet saldoRealResultSet = executeQuerySaldoReal(jdbcWrapper, codCtaBcoInt, dtImplant, false);
            if (saldoRealResultSet.next()) {
                // The first row's stored balance is taken as correct and seeds the running total.
                BigDecimal saldoRealAtual = BigDecimalUtil.getValueOrZero(saldoRealResultSet.getBigDecimal("SALDOREAL"));
                Calendar calendar = new GregorianCalendar();
                Collection<DynamicVO> toRemove = new ArrayList<>();

                do {
                    Timestamp referencia = saldoRealResultSet.getTimestamp("REFERENCIA");
                    calendar.setTime(referencia);
                    Integer day = calendar.get(Calendar.DAY_OF_MONTH);
                    PersistentLocalEntity saldoBancarioEntity;
                    // A reference not on day 1 is queued for deletion and its movement is left out
                    // of the running total.
                    if (day != 1) {
                        saldoBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[]{codCtaBcoInt, referencia});
                        DynamicVO voSaldoBancario = (DynamicVO) saldoBancarioEntity.getValueObject();
                        toRemove.add(voSaldoBancario);
                    } else {
                        // Example: first month 1000 with movement +200 makes the running value
                        // 1200; a next month stored as 1150 is rewritten to 1200, and an equal
                        // value is left untouched.
                        if (saldoRealAtual.compareTo(BigDecimalUtil.getValueOrZero(saldoRealResultSet.getBigDecimal("SALDOREAL"))) != 0) {
                            saldoBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[]{codCtaBcoInt, referencia});
                            DynamicVO voSaldoBancario = (DynamicVO) saldoBancarioEntity.getValueObject();
                            // Stored with four decimals, while the XML readers round to two.
                            voSaldoBancario.setProperty("SALDOREAL", BigDecimalUtil.getRounded(saldoRealAtual, 4));
                            saldoBancarioEntity.setValueObject((EntityVO) voSaldoBancario);
                        }

                        // Added after the comparison, so each month is checked against the sum of
                        // all earlier months only.
                        saldoRealAtual = saldoRealAtual.add(BigDecimalUtil.getValueOrZero(saldoRealResultSet.getBigDecimal("MOVIMENTO")));
                    }
                } while (saldoRealResultSet.next());

                // Deletions happen only once the cursor is exhausted, so rows are not removed
                // while the same result set is still being read.
                Iterator<DynamicVO> ite = toRemove.iterator();
                while (ite.hasNext()) {
                    DynamicVO vo = ite.next();

                    // Each queued row is looked up again by its primary key to obtain an entity
                    // that can be removed.
                    PersistentLocalEntity tgfsbcVO = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", (EntityPrimaryKey) vo.getPrimaryKey());
                    tgfsbcVO.remove();
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Same walk as corrigirSaldoReal, applied to SALDOBCO with movements grouped by the month of
     * conciliation.
     */
    public static void corrigirSaldoBanco(BigDecimal codCtaBcoInt, Timestamp dtImplant) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            ajustaMesesSaldoBancario(codCtaBcoInt, dtImplant);
            // Both flags false: every month from dtImplant on, with conciliated and unconciliated
            // movements alike.
            ResultSet saldoBancoResultSet = executeQuerySaldoBanco(jdbcWrapper, codCtaBcoInt, dtImplant, false, false);
            if (saldoBancoResultSet.next()) {
                BigDecimal saldoBancoAtual = BigDecimalUtil.getValueOrZero(saldoBancoResultSet.getBigDecimal("SALDOBCO"));
                Calendar calendar = new GregorianCalendar();
                Collection<DynamicVO> toRemove = new ArrayList<DynamicVO>();

                do {
                    Timestamp referencia = saldoBancoResultSet.getTimestamp("REFERENCIA");

                    calendar.setTime(referencia);
                    // Field 5 is Calendar.DAY_OF_MONTH.
                    Integer day = Integer.valueOf(calendar.get(5));
                    if (day.intValue() != 1) {

                        PersistentLocalEntity saldoBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[]{codCtaBcoInt, referencia});
                        DynamicVO voSaldoBancario = (DynamicVO) saldoBancarioEntity.getValueObject();
                        toRemove.add(voSaldoBancario);
                    } else {
                        // A stored bank balance that differs from the running value is replaced
                        // with it, rounded to four decimals.
                        if (saldoBancoAtual.compareTo(BigDecimalUtil.getValueOrZero(saldoBancoResultSet.getBigDecimal("SALDOBCO"))) != 0) {
                            PersistentLocalEntity saldoBancarioEntity = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[]{codCtaBcoInt, referencia});
                            DynamicVO voSaldoBancario = (DynamicVO) saldoBancarioEntity.getValueObject();
                            voSaldoBancario.setProperty("SALDOBCO", BigDecimalUtil.getRounded(saldoBancoAtual, 4));
                            saldoBancarioEntity.setValueObject((EntityVO) voSaldoBancario);
                        }

                        BigDecimal movimento = BigDecimalUtil.getValueOrZero(saldoBancoResultSet.getBigDecimal("MOVIMENTO"));
                        // The movement is added only for day-1 rows, so queued rows never affect
                        // later balances.
                        saldoBancoAtual = saldoBancoAtual.add(movimento);
                    }

                } while (saldoBancoResultSet.next());

                Iterator<DynamicVO> ite = toRemove.iterator();
                while (ite.hasNext()) {
                    DynamicVO vo = ite.next();

                    PersistentLocalEntity tgfsbcVO = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", (EntityPrimaryKey) vo.getPrimaryKey());
                    tgfsbcVO.remove();
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }


    /**
     * Percorre os saldos da conta a partir de quatro anos atrás, incluindo com saldo zero os meses que faltam
     * e removendo as referências que não caem no dia 1.
     *
     * @param codCtaCoInt
     * @return resultado com ajustou = S quando algum mês foi incluído, senão N
     */
    public static Element ajustarFechamentoDoSaldoBanco(BigDecimal codCtaCoInt) throws Exception {
        // Holds the first day of the month expected next; it is rebuilt from the first recent row.
        GregorianCalendar calBase;
        Element resultado = new Element("resultado");
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper saldoBancarioFinder = new FinderWrapper("SaldoBancario", "this.CODCTABCOINT = ? ", new Object[]{codCtaCoInt});
        saldoBancarioFinder.setOrderBy("this.REFERENCIA");
        Collection<PersistentLocalEntity> saldos = dwfEntityFacade.findByDynamicFinder(saldoBancarioFinder);

        Calendar calQuatroAnosAtras = new GregorianCalendar();
        calQuatroAnosAtras.setTimeInMillis(TimeUtils.getToday());
        // Field 5 is Calendar.DAY_OF_MONTH; 1461 days is 4 × 365 + 1, moving today back about four
        // years.
        calQuatroAnosAtras.add(5, -1461);
        Timestamp dtQuatroAnosAtras = new Timestamp(calQuatroAnosAtras.getTimeInMillis());

        boolean incluiu = false;

        Collection toRemove = new ArrayList();
        Iterator<PersistentLocalEntity> ite = saldos.iterator();
        while (ite.hasNext()) {
            DynamicVO saldoBancarioVo = (DynamicVO) ite.next().getValueObject();
            Timestamp dataReferencia = saldoBancarioVo.asTimestamp("REFERENCIA");

            // Older rows are skipped. The first row at or after the limit becomes the base, and
            // the inner loop then drains the iterator, so the outer loop does not revisit later
            // rows.
            if (dataReferencia.before(dtQuatroAnosAtras)) {
                continue;
            }

            calBase = new GregorianCalendar();
            calBase.setTime(saldoBancarioVo.asTimestamp("REFERENCIA"));
            // The base is moved to day 1 of the first recent row's month; that row itself is
            // neither checked nor removed.
            calBase.set(5, 1);
            Calendar calRef = new GregorianCalendar();
            while (ite.hasNext()) {
                saldoBancarioVo = (DynamicVO) ite.next().getValueObject();
                calRef.setTime(saldoBancarioVo.asTimestamp("REFERENCIA"));
                // Rows off day 1 are only queued; they do not move the base month.
                if (calRef.get(5) != 1) {
                    toRemove.add(saldoBancarioVo);
                } else {
                    // Field 2 is Calendar.MONTH. Example: base January and the next row in April
                    // create February and March with zero balances, and the loop stops when the
                    // base reaches April.
                    calBase.add(2, 1);
                    while (TimeUtils.compareDates(calBase, calRef) != 0) {
                        DynamicVO novoSaldoBancarioVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");
                        novoSaldoBancarioVo.setProperty("CODCTABCOINT", codCtaCoInt);
                        novoSaldoBancarioVo.setProperty("REFERENCIA", new Timestamp(calBase.getTimeInMillis()));
                        novoSaldoBancarioVo.setProperty("SALDOREAL", BigDecimal.ZERO);
                        novoSaldoBancarioVo.setProperty("SALDOBCO", BigDecimal.ZERO);
                        dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) novoSaldoBancarioVo);
                        // Reported as ajustou = S; removals alone leave it N.
                        incluiu = true;
                        calBase.add(2, 1);
                    }
                }
            }
        }

        // Queued rows are removed after both loops so the entity collection being iterated is not
        // altered.
        Iterator ite1 = toRemove.iterator();
        while (ite1.hasNext()) {
            DynamicVO vo = (DynamicVO) ite1.next();

            PersistentLocalEntity tgfsbc = dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", (EntityPrimaryKey) vo.getPrimaryKey());
            tgfsbc.remove();
        }
        XMLUtils.addContentElement(resultado, "ajustou", incluiu ? "S" : "N");
        return resultado;
    }

    public static Timestamp getDtImplantacao(BigDecimal codCtaBco) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            // Opens its own Jape session, so it can be called outside an existing one; both are
            // closed in the finally block.
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);
            // The single bound parameter is reused by both queries on the same NativeSql.
            query.addParameter(codCtaBco);
            // The account's own implantation date takes priority over the history.
            rs = query.executeQuery("SELECT DTIMPLANT FROM TSICTA WHERE CODCTABCOINT = ?");
            if (rs.next()) {
                Timestamp dtImplantacao = rs.getTimestamp(1);
                if (dtImplantacao != null) {
                    return rs.getTimestamp(1);
                }
            }
            // Fallback: the earliest monthly row of the account, so an account with history but no
            // DTIMPLANT still gets a date.
            rs = query.executeQuery("SELECT MIN(REFERENCIA) FROM TGFSBC WHERE CODCTABCOINT = ?");
            if (rs.next()) {
                Timestamp dtImplantacao = rs.getTimestamp(1);
                if (dtImplantacao != null) {
                    return rs.getTimestamp(1);
                }
            }
            // Neither source gave a date: the error is registered under CORE_E00843 and the
            // exception is thrown.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00843", new Exception("N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel determinar a data de implanta\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo da conta de c\u00ef\u00bf\u00bddigo: " + codCtaBco));
        } finally {

            if (rs != null) {
                rs.close();
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Turns the end of iteration into null so the loop in ajustaMesesSaldoBancario can stop on a
     * null row.
     */
    private static DynamicVO nextOrNull(Iterator<DynamicVO> ite) {
        if (ite.hasNext()) {
            return ite.next();
        }
        return null;
    }

    /**
     * Walks the rows in reference order against an expected month that starts at the implantation
     * month, inserting zero rows for missing months and deleting rows off day 1.
     */
    public static void ajustaMesesSaldoBancario(BigDecimal codCtaBco, Timestamp dtImplant) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("SaldoBancario", " this.CODCTABCOINT = ? ", codCtaBco);
        finder.setOrderBy(" this.REFERENCIA ");
        Collection<DynamicVO> saldosBancVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        // An account with no rows is left as is; no months are created from the implantation date
        // alone.
        if (saldosBancVO.isEmpty()) {
            return;
        }

        if (dtImplant == null) {
            // Looked up only when there are rows to adjust; getDtImplantacao throws if no date can
            // be found.
            dtImplant = getDtImplantacao(codCtaBco);
        }

        GregorianCalendar calReferencia = new GregorianCalendar();
        // Non-lenient, so an invalid field value raises an error instead of rolling into another
        // month.
        calReferencia.setLenient(false);

        calReferencia.setTimeInMillis(dtImplant.getTime());
        // Field 5 is Calendar.DAY_OF_MONTH, so the expected month starts on its first day.
        calReferencia.set(5, 1);

        Iterator<DynamicVO> iterator = saldosBancVO.iterator();
        DynamicVO saldoBancoVO = iterator.next();

        while (saldoBancoVO != null) {

            Timestamp dtRefCorreta = new Timestamp(calReferencia.getTimeInMillis());
            Timestamp dtRefVO = saldoBancoVO.asTimestamp("REFERENCIA");

            if (TimeUtils.getDayOfMonth(dtRefVO) != 1) {
                dwfEntityFacade.removeEntity("SaldoBancario", new Object[]{codCtaBco, dtRefVO});
                // Also drops the row from the in-memory list, keeping it in step with the table.
                iterator.remove();
                saldoBancoVO = nextOrNull(iterator);
            } else if (TimeUtils.compareOnlyDates(dtRefVO, dtRefCorreta) == 0) {
                saldoBancoVO = nextOrNull(iterator);
                // A match moves both the row and the expected month forward; field 2 is
                // Calendar.MONTH.
                calReferencia.add(2, 1);
            } else if (TimeUtils.compareOnlyDates(dtRefVO, dtRefCorreta) < 0) {
                // Rows before the expected month, such as months before implantation, are passed
                // over untouched.
                saldoBancoVO = nextOrNull(iterator);
            } else {
                // The row lies after the expected month, so that month is missing. Example: rows
                // 01/01 and 01/04 with implantation in January create February and March, then
                // April matches.
                DynamicVO novoSaldoBancVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");
                novoSaldoBancVO.setProperty("CODCTABCOINT", saldoBancoVO.getProperty("CODCTABCOINT"));
                novoSaldoBancVO.setProperty("REFERENCIA", dtRefCorreta);
                novoSaldoBancVO.setProperty("SALDOREAL", BigDecimal.ZERO);
                novoSaldoBancVO.setProperty("SALDOBCO", BigDecimal.ZERO);
                dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) novoSaldoBancVO);
                // The same row stays current and is compared again against the following month.
                calReferencia.add(2, 1);
            }
        }
    }

    /**
     * Reads the account's implantation date and balances as attributes, each an empty string when
     * null.
     */
    public static Element getDadosSaldoConta(BigDecimal codCtaBco) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Element data = new Element("data");
        Timestamp dtImplantacao = null;
        BigDecimal saldoBanco = null;
        BigDecimal saldoReal = null;
        try {
            DynamicVO saldo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBco});
            dtImplantacao = (Timestamp) saldo.getProperty("DTIMPLANT");
            saldoBanco = (BigDecimal) saldo.getProperty("SALDOBCO");
            saldoReal = (BigDecimal) saldo.getProperty("SALDOREAL");
        } catch (FinderException e) {
        }

        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
        data.setAttribute("dtImplantacao", dtImplantacao == null ? "" : dtFormat.format(dtImplantacao));
        data.setAttribute("saldoBco", saldoBanco == null ? "" : saldoBanco.toString());
        data.setAttribute("saldoReal", saldoReal == null ? "" : saldoReal.toString());
        return data;
    }

    public static Element getInfoSaldo(BigDecimal codCtaBco, Timestamp dtImplantacao) throws Exception {
        Element saldo;
        DynamicVO contaVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (dtImplantacao != null) {
            // Any date is moved to the first day of its month, the key used for monthly rows.
            dtImplantacao = new Timestamp(TimeUtils.getMonthStart(dtImplantacao.getTime()));
            Collection<DynamicVO> saldos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SaldoBancario", "this.CODCTABCOINT = ? and this.REFERENCIA = ?", new Object[]{codCtaBco, dtImplantacao}));
            contaVO = !saldos.isEmpty() ? (DynamicVO) saldos.iterator().next() : null;
        }

        saldo = new Element("saldo");
        // temSaldo is N when no date was given, no row exists for that month, or any of the three
        // fields is null.
        if ((contaVO == null) || (contaVO.getProperty("SALDOREAL") == null) || (contaVO.getProperty("SALDOBCO") == null) || (contaVO.getProperty("REFERENCIA") == null)) {
            saldo.setAttribute("temSaldo", "N");
        } else {
            saldo.setAttribute("temSaldo", "S");
            saldo.setAttribute("saldoReal", contaVO.getProperty("SALDOREAL").toString());
            saldo.setAttribute("saldoBco", contaVO.getProperty("SALDOBCO").toString());
        }
        return saldo;
    }

    /**
     * Creates the opening month's row and copies the same month and balances onto the account.
     */
    public static void salvarSaldos(BigDecimal codCtaBco, Timestamp dtRef, BigDecimal saldoReal, BigDecimal saldoBco) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Example: dtRef 17/03 becomes 01/03, so the key matches the day-1 rows the other methods
        // keep.
        Timestamp referencia = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));

        try {
            dwfEntityFacade.findEntityByPrimaryKey("SaldoBancario", new Object[]{codCtaBco, referencia});
            // Reached only when the row already exists: the error is registered under CORE_E00844
            // and propagates, because the catch below handles only FinderException.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00844", new IllegalStateException("J\u00ef\u00bf\u00bd existe saldo para a conta: " + codCtaBco));
        } catch (FinderException e) {

            // A FinderException means the month is free, so the new row is built here.
            DynamicVO histSaldo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");

            histSaldo.setProperty("CODCTABCOINT", codCtaBco);
            histSaldo.setProperty("REFERENCIA", referencia);
            histSaldo.setProperty("SALDOREAL", saldoReal);
            histSaldo.setProperty("SALDOBCO", saldoBco);

            dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) histSaldo);

            PersistentLocalEntity contaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[]{codCtaBco});

            DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
            // Setting DTIMPLANT makes getDtImplantacao return this month before it falls back to
            // the earliest row.
            contaVO.setProperty("DTIMPLANT", referencia);
            contaVO.setProperty("SALDOREAL", saldoReal);
            contaVO.setProperty("SALDOBCO", saldoBco);

            contaEntity.setValueObject((EntityVO) contaVO);
        }
    }
}
