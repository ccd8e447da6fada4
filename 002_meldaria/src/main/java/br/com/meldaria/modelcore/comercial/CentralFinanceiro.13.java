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
     * Sums the note's retained taxes from its items and from the note itself, then brings the
     * financial taxes down to that total when they exceed it.
     */
    private void ajustarImpostosRetidos(BigDecimal somaImpostosFinanceiro) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();

        BigDecimal totalImpostosNota = BigDecimal.ZERO;
        FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND CODIMP IN (5, 6, 7, 9) AND TIPO = -1", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinder(finder);
        PersistentLocalEntity entity = null;
        DynamicVO vO = null;
        Iterator<?> ite = impostosItemNota.iterator();

        while (ite.hasNext()) {
            entity = (PersistentLocalEntity) ite.next();
            vO = (DynamicVO) entity.getValueObject();
            totalImpostosNota = totalImpostosNota.add(vO.asBigDecimalOrZero("VALOR"));
        }

        finder = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND TIPOIMPOSTO IN (5, 6, 7, 9) AND this.TIPIMP = 0", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> impostosNota = dwfEntityFacade.findByDynamicFinder(finder);
        Iterator<?> ite1 = impostosNota.iterator();

        while (ite1.hasNext()) {
            entity = (PersistentLocalEntity) ite1.next();
            vO = (DynamicVO) entity.getValueObject();
            totalImpostosNota = totalImpostosNota.add(vO.asBigDecimalOrZero("VALOR"));
        }

        // When the financial taxes do not exceed the note taxes, nothing is changed.
        if (somaImpostosFinanceiro.compareTo(totalImpostosNota) > 0) {
            NativeSql sql = new NativeSql(jdbc);
            // The ROWNUM wrapper and TOP 1 each limit the query to one row under their dialect, so
            // only the tax row with the largest value is chosen.
            if (0 == jdbc.getDialect()) {
                sql.appendSql("SELECT * FROM (");
            }

            sql.appendSql("SELECT ");
            if (1 == jdbc.getDialect()) {
                sql.appendSql("TOP 1 ");
            }

            sql.appendSql("FIN.NUFIN AS NUFIN ");
            sql.appendSql(", IMF.CODIMP AS CODIMP ");
            sql.appendSql("FROM TGFFIN FIN ");
            sql.appendSql("INNER JOIN TGFIMF IMF ON FIN.NUFIN = IMF.NUFIN ");
            sql.appendSql("WHERE FIN.NUNOTA = :NUNOTA ");
            sql.appendSql("AND IMF.TIPIMP = -1 ");
            sql.appendSql("ORDER BY IMF.VALOR DESC");
            if (0 == jdbc.getDialect()) {
                sql.appendSql(") WHERE ROWNUM <= 1 ");
            }

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rsFin = sql.executeQuery();
            // With no retained tax row on the note's titles, the excess is left as it is.
            if (rsFin.next()) {
                BigDecimal nuFin = rsFin.getBigDecimal("NUFIN");
                BigDecimal codImp = rsFin.getBigDecimal("CODIMP");
                entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[]{nuFin, codImp});
                vO = (DynamicVO) entity.getValueObject();
                // The whole excess is taken from that single row. Financial 150 against note 120
                // lowers its VALOR by 30.
                vO.setProperty("VALOR", vO.asBigDecimalOrZero("VALOR").subtract(somaImpostosFinanceiro.subtract(totalImpostosNota).abs()));
                entity.setValueObject((EntityVO) vO);
            }
        }

    }

    /**
     * Flags telling which fields of a financial title may be edited.
     */
    public static class FinanceiroInfo {
        private boolean codEmpReadOnly;
        private boolean codParcReadOnly;
        private boolean codTipTitReadOnly;
        private boolean desdobramentoReadOnly;
        private boolean dtVencReadOnly;
        private boolean dtNegReadOnly;
        private boolean nuBcoReadOnly;

        private boolean provisaoReadOnly;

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

        public FinanceiroInfo(boolean dtVencReadOnly, boolean prazoReadOnly, boolean vlrDesdobReadOnly, boolean parceiroReadOnly) {
            this.dtVencReadOnly = dtVencReadOnly;
            this.prazoReadOnly = prazoReadOnly;
            this.vlrDesdobReadOnly = vlrDesdobReadOnly;
            this.parceiroReadOnly = parceiroReadOnly;
        }

        /**
         * Locks due date, term and value. The partner stays editable only when tipoPar is D; a
         * null tipoPar locks it.
         */
        public void desliga(String tipoPar) {
            dtVencReadOnly = true;
            prazoReadOnly = true;
            vlrDesdobReadOnly = true;
            codParcReadOnly = !"D".equals(tipoPar);
            parceiroReadOnly = codParcReadOnly;
        }

        public boolean isCodEmpReadOnly() {
            return codEmpReadOnly;
        }

        public boolean isCodParcReadOnly() {
            return codParcReadOnly;
        }

        public boolean isCodTipTitReadOnly() {
            return codTipTitReadOnly;
        }

        public boolean isDesdobramentoReadOnly() {
            return desdobramentoReadOnly;
        }

        public boolean isDtVencReadOnly() {
            return dtVencReadOnly;
        }

        public boolean isDtNegReadOnly() {
            return dtNegReadOnly;
        }

        public boolean isProvisaoReadOnly() {
            return provisaoReadOnly;
        }

        public boolean isNuBcoReadOnly() {
            return nuBcoReadOnly;
        }

        public boolean isNuDevReadOnly() {
            return nuDevReadOnly;
        }

        public boolean isNuFinReadOnly() {
            return nuFinReadOnly;
        }

        public boolean isParceiroReadOnly() {
            return parceiroReadOnly;
        }

        public boolean isPrazoReadOnly() {
            return prazoReadOnly;
        }

        public boolean isTextoCentral() {
            return textoCentral;
        }

        public boolean isVlrDesdobReadOnly() {
            return vlrDesdobReadOnly;
        }

        public boolean isVlrINSSReadOnly() {
            return vlrINSSReadOnly;
        }

        public boolean isVlrIRFReadOnly() {
            return vlrIRFReadOnly;
        }

        public boolean isVlrISSReadOnly() {
            return vlrISSReadOnly;
        }

        /**
         * Each field is editable when digVenda occurs in the pattern string, tested as a
         * substring. A null digVenda throws NullPointerException.
         */
        public void liga(String digVenda, String tipoPar) {
            dtVencReadOnly = "1-2".indexOf(digVenda) < 0;
            prazoReadOnly = "3-4".indexOf(digVenda) < 0;
            vlrDesdobReadOnly = "1-3-5".indexOf(digVenda) < 0;
            codParcReadOnly = !"D".equals(tipoPar);
            parceiroReadOnly = codParcReadOnly;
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

        public void setDtNegReadOnly(boolean dtNegReadOnly) {
            this.dtNegReadOnly = dtNegReadOnly;
        }

        public void setProvisaoReadOnly(boolean provisaoReadOnly) {
            this.provisaoReadOnly = provisaoReadOnly;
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
            // Gives up after 60 seconds; the session is closed in the finally block whether or not
            // the call succeeds.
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
        // Because && binds tighter than ||, the provision runs when the order is both partially
        // changed and partially invoiced, or when it has any item no longer pending on its own.
        if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA")) || ItemFaturadoHelper.pedidoTemItemNaoPendente(cabVO.asBigDecimal("NUNOTA"))) {
            execProvisaoFin(cabVO.asBigDecimal("NUNOTA"));
        }

    }

    /**
     * SOMA DE VOLTA AOS TITULOS DA NOTA O VALOR DOS TITULOS NEGATIVOS CORRESPONDENTES, ZERA A BAIXA E EXCLUI OS NEGATIVOS.
     * EM SEGUIDA REAJUSTA O VALOR DOS DESDOBRAMENTOS NA PROPORCAO DA VARIACAO DO VALOR DA NOTA.
     */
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
            // Positive title n is paired with the negative title -n of the same magnitude, and its
            // value absorbs the value of that negative title.
            sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
            sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
            sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
            sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
            sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
            sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
            sqlRecompoeFin.appendSql(" AND NUFIN > 0");
            sqlRecompoeFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            sqlRecompoeFin.executeUpdate();
            // The delete must come after the update above, which reads the negative titles being
            // removed here.
            NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);
            sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
            sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");
            sqlDeleteFinNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            sqlDeleteFinNeg.executeUpdate();
            // The previous header is required to compute the rescaling ratio.
            if (oldCabVO == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02807", new Exception("Erro interno: VO anterior n\u00e3o inicializada corretamente."));
            }

            double vlrNotaAntiga = this.oldCabVO.asDouble("VLRNOTA");
            double vlrNotaAtual = this.cabVO.asDouble("VLRNOTA");
            double indice = 0.0D;
            // The ratio of the new note value to the old one, minus 1. For 1000 going to 1100 it
            // is 0.1, so a 250 title becomes 275. An old value of zero gives infinity or NaN here
            // rather than an exception.
            indice = vlrNotaAtual / vlrNotaAntiga - 1.0D;
            // Exact double comparison: only an unchanged note value skips the rescaling.
            if (indice == 0.0D) {
                return;
            }

            NativeSql sqlUpdateFin = new NativeSql(jdbc);
            sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");
            sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sqlUpdateFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rs = sqlUpdateFin.executeQuery();
            NativeSql sqlSelecionaFin = new NativeSql(jdbc);
            // The same UPDATE statement is reused for every row, with its parameters cleared on
            // each pass.
            sqlSelecionaFin.setReuseStatements(true);
            sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");
            sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

            while (rs.next()) {
                sqlSelecionaFin.cleanParameters();
                sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));
                // Each title is rounded to 2 places on its own, so the new titles can differ from
                // the new note value by a few cents in total.
                double vlrDesdob = BigDecimalUtil.getRoundedDouble(rs.getDouble("VLRDESDOB") + rs.getDouble("VLRDESDOB") * indice, 2);
                sqlSelecionaFin.setNamedParameter("VLRDESDOB", new BigDecimal(vlrDesdob));
                sqlSelecionaFin.executeUpdate();
            }

            rs.close();
        } finally {
            // The JapeSession is closed before the JDBC session, even when an exception is thrown.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    private static class NavegadorLinearVencimento {
        private static final String SESSION_ID = NavegadorLinearVencimento.class.getName();
        private GregorianCalendar cal;
        private long initialDate;
        private int diaVcto;

        /**
         * Only the first call in a JapeSession creates the navigator; later calls ignore their
         * arguments and return the stored one until destroy. The caller's calendar object itself
         * is kept and is moved by proximoVencimento.
         */
        private static NavegadorLinearVencimento registry(GregorianCalendar cal, int diaVcto) {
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
            return new Timestamp(this.cal.getTimeInMillis());
        }

        private Timestamp proximoVencimento() throws Exception {
            return this.proximoVencimento(-1);
        }

        /**
         * With -1 the date moves one month from where the calendar is now; any other value
         * restarts from the first date and jumps dias / 30 whole months. The division is between
         * ints and truncates before Math.round, so 59 gives 1 and 29 gives 0.
         */
        private Timestamp proximoVencimento(int dias) throws Exception {
            int shift;
            if (dias == -1) {
                shift = 1;
            } else {
                shift = Math.round(dias / 30);
                this.cal.setTimeInMillis(this.initialDate);
            }

            // Fields 5 and 2 are Calendar.DAY_OF_MONTH and Calendar.MONTH. Going to day 1 before
            // adding months keeps the month step clean, and the day is then capped at the month's
            // length. With diaVcto 31, Jan 31 gives Feb 28 (29 in leap years), then Mar 31.
            this.cal.set(5, 1);
            this.cal.add(2, shift);
            this.cal.set(5, Math.min(this.diaVcto, this.cal.getActualMaximum(5)));
            return this.getVencimentoAtual();
        }
    }

    private static class VencimentoAPrazoParam {
        Timestamp dtBaseVct;
        Timestamp dataInicialCalcPrazo;
        Timestamp dataInicialCalcPrazoAjustado;
        Timestamp dtNeg;
        Timestamp ultimaDataVencimentoCalculada;
        int desdobramento;
        int diaFixo;
        int mesAnterior;
        int ano;
        int ultimoPrazoUtilizado;
        int ultimaBasePrazoUtilizada = -99;
        boolean vctNegoc;
        BigDecimal codParc;
        DynamicVO finVO;
        DynamicVO parcVO;
        DynamicVO ppgVO;
    }

    private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {
        boolean refazer = false;
        // The flag is unboxed first, so it must be set before this is called. Missing values count
        // as zero, and compareTo ignores scale, so 10.0 against 10.00 is no change.
        if (this.paramRecalcFinAoDigitarImp && oldCabVO != null && cabVO != null && topVO != null) {
            boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS").compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;
            boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS").compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;
            boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF").compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;
            // Only operation types whose CALCICMS is D or B can trigger the recalculation.
            boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));
            refazer = topsDigita && (changeIss || changeInss || changeIrf);
        }

        return refazer;
    }


    /**
     * Rotina responsavel por atualizar os valores dos desdobramentos para abater o desconto de um termo de acordo na nota
     */
    public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {
        if (ComercialUtils.ehCTE(cabVO)
                && "S".equals(cabVO.asString("TERMACORDNOTA"))
                && "S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA"))) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

            jdbc.openSession();

            // ==========[begin] Recuperar o valor total dos financeiros da nota ==========
            NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
            queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");

            queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

            BigDecimal totalFinNota = BigDecimal.ZERO;

            if (rs_queTotalFinanceiroNota.next()) {
                totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
            }

            // ==========[end] Recuperar o valor total dos financeiros da nota ==========
            if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
                // Titles with a null DESDOBDUPL are included; only the listed codes are left out.
                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper(
                                "Financeiro",
                                "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))",
                                new Object[]{cabVO.asBigDecimal("NUNOTA")}
                        )
                );

                // DESCTERMACORD must not be null, since it is multiplied and subtracted below.
                BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");

                for (Iterator ite = financeiros.iterator(); ite.hasNext(); ) {
                    PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
                    DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();

                    BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

                    // Every title but the last gets a share of the discount in proportion to its
                    // value; the last takes what is left, so rounding cents land there. Total 300
                    // in three titles of 100 with discount 10 gives 3.33, 3.33 and 3.34.
                    if (ite.hasNext()) { // desconto proporcional ao peso do desdobramento no total
                        // The weight is computed in double and can carry binary rounding; only the
                        // rounded share is subtracted.
                        BigDecimal pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());

                        BigDecimal descPonderado = BigDecimalUtil.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);

                        vlrDesdob = vlrDesdob.subtract(descPonderado);

                        vlrDescRestante = vlrDescRestante.subtract(descPonderado);
                    } else { // ultimo desdobramento recebe o restante do desconto
                        vlrDesdob = vlrDesdob.subtract(vlrDescRestante);

                        vlrDescRestante = BigDecimal.ZERO;
                    }

                    finVO.setProperty("VLRDESDOB", vlrDesdob);

                    persistentFinanceiro.setValueObject((EntityVO) finVO);
                }
            }
        }
    }
}
