/*
 * Keeps a queue of item stock updates in table TGFFAE and applies each queued item later. A system
 * property read once at class load gates most of the behaviour, and getInstance also needs the
 * mge.usa.adiamento.atualizacao.estoque parameter. incluirAtualEstoque adds a row with status 'P'
 * and refreshes the scheduled internal job when no such row existed before. atualizarEstoque then
 * updates TGFITE, calls the stock procedure and sets the queue row to 'A', while
 * adiarAtualizacaoEstoque toggles deferral on a caller's connection.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;

public class AdiarAtualizacaoEstoqueFaturametnoConcorrente {

    /**
     * Read once when the class loads and defaults to false, so changing the system property later
     * has no effect in this JVM.
     */
    private static final boolean ADIAR_ATUALIZACAO_ESTOQUE_FATURAMENTO_CONCORRENTE = Boolean.parseBoolean(System.getProperty("adiar.atualizacao.estoque.faturamento.concorrente","FALSE"));

    private AdiarAtualizacaoEstoqueFaturametnoConcorrente() {
    }

    public static Boolean isAdiarAtualizacaoEstoque(){
        return ADIAR_ATUALIZACAO_ESTOQUE_FATURAMENTO_CONCORRENTE;
    }

    /**
     * Returns null unless both the system property and the parameter are true, so callers must
     * null-check. A failure reading the parameter is swallowed and counts as false.
     */
    public static AdiarAtualizacaoEstoqueFaturametnoConcorrente getInstance() {
        boolean usaAdiamento = false;
        try {
             usaAdiamento = MGECoreParameter.getParameterAsBoolean("mge.usa.adiamento.atualizacao.estoque");
        } catch (Exception e) { }
        
        AdiarAtualizacaoEstoqueFaturametnoConcorrente instancia = null;        
        if (AdiarAtualizacaoEstoqueFaturametnoConcorrente.isAdiarAtualizacaoEstoque() && usaAdiamento){
            instancia = new AdiarAtualizacaoEstoqueFaturametnoConcorrente();
        }
        return instancia;
    }
    /**
     * Does nothing when the system property is off. Otherwise it calls STP_ADIARATUALIZACAOESTOQUE
     * with S when ligar is true and N when false; only the statement is closed, because the
     * connection belongs to the caller.
     */
    public void adiarAtualizacaoEstoque(JdbcWrapper jdbc, boolean ligar)
            throws Exception {
        if (this.isAdiarAtualizacaoEstoque()) {
            CallableStatement cstm = null;
            try {

                cstm = jdbc.getConnection().prepareCall("{call STP_ADIARATUALIZACAOESTOQUE(?)}");
                cstm.setString(1, ligar ? "S" : "N");
                cstm.execute();
            } finally {
                JdbcUtils.closeStatement(cstm);
            }
        }
    }

    /**
     * Returns true only when no 'P' row existed for this nuNota and sequencia and a new one was
     * inserted; calling again while that row is still 'P' inserts nothing and returns false.
     */
    public boolean incluirAtualEstoque(final BigDecimal nuNota, BigDecimal sequencia, BigDecimal qtdNeg,
            BigDecimal atdAtendida) throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql queFila = null;
        NativeSql insertFila = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            boolean incluiu = false;
            // Read before the insert, so the job refresh below happens only when no 'P' rows
            // existed beforehand, or always when the system property is off, because
            // temFilaAtualEst then returns false.
            boolean temFilaAnterior = temFilaAtualEst();

            queFila = new NativeSql(jdbc);
            queFila.setReuseStatements(true);
            queFila.appendSql(
                    "SELECT STATUS FROM TGFFAE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND STATUS = 'P'");

            insertFila = new NativeSql(jdbc);
            insertFila.setReuseStatements(true);
            insertFila.appendSql(
                    "INSERT INTO TGFFAE (NUNOTA, SEQUENCIA, QTDNEG, QTDATENDIDA, STATUS, DHINCLUSAO) VALUES(:NUNOTA, :SEQUENCIA, :QTDNEG, :QTDATENDIDA, :STATUS, :DHINCLUSAO)");

            ResultSet rs = null;
            try {
                queFila.cleanParameters();
                queFila.setNamedParameter("NUNOTA", nuNota);
                queFila.setNamedParameter("SEQUENCIA", sequencia);
                rs = queFila.executeQuery();
                if (!rs.next()) {
                    insertFila.cleanParameters();
                    insertFila.setNamedParameter("NUNOTA", nuNota);
                    insertFila.setNamedParameter("SEQUENCIA", sequencia);
                    insertFila.setNamedParameter("QTDNEG", qtdNeg);
                    insertFila.setNamedParameter("QTDATENDIDA", atdAtendida);
                    insertFila.setNamedParameter("STATUS", "P");
                    insertFila.setNamedParameter("DHINCLUSAO", TimeUtils.getNow());
                    insertFila.executeUpdate();
                    incluiu = true;
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }

            if (!temFilaAnterior) {
                ScheduledActionsUtils.refreshInternalJob(
                        BigDecimal.valueOf((long) EmbeddedJobID.ATUALIZACAO_ESTOQUE_FATURAMENTO_CONCORRENTE.intValue()));
            }

            return incluiu;
        } finally {
            NativeSql.releaseResources(queFila);
            NativeSql.releaseResources(insertFila);

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns false without querying when the system property is off; otherwise true when any
     * TGFFAE row has status 'P'.
     */
    public static boolean temFilaAtualEst() throws Exception {
        return (isAdiarAtualizacaoEstoque()
                && (NativeSql.getBigDecimal("COUNT(1)", "TGFFAE", "STATUS = 'P'").intValue()) > 0);
    }

    /**
     * Applies one queued item in a transaction ensured by the Jape session. Failures never reach
     * the caller: inner errors are registered and turned into CanceledTransactionException, which
     * the outer catch prints and swallows, so the caller cannot tell whether the item was applied.
     */
    public void atualizarEstoque(final BigDecimal nuNota, final BigDecimal sequencia, final BigDecimal qtdNeg,
            final BigDecimal qtdAtendida) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    JdbcWrapper jdbc = null;
                    NativeSql queIte = null;
                    NativeSql queUpdateTGFITE = null;
                    NativeSql updateFila = null;
                    ResultSet rsIte = null;

                    try {
                        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfFacade.getJdbcWrapper();
                        jdbc.openSession();

                        queIte = new NativeSql(jdbc);
                        queUpdateTGFITE = new NativeSql(jdbc);
                        updateFila = new NativeSql(jdbc);

                        // With qtdAtendida given, it is added to QTDENTREGUE, rounded to 9
                        // decimals. FIXACAO is bound to N, so the CASE always sends the quantity
                        // to QTDENTREGUE and adds 0 to QTDFIXADA.
                        if (qtdAtendida != null) {
                            queUpdateTGFITE.appendSql("UPDATE TGFITE ");
                            queUpdateTGFITE.appendSql(
                                    "   SET QTDENTREGUE = ROUND(QTDENTREGUE + (CASE  WHEN :FIXACAO = 'S' THEN 0 ELSE :QTDATENDIDA END),9),");
                            queUpdateTGFITE.appendSql(
                                    "   QTDFIXADA = nullValue(QTDFIXADA, 0) + (CASE  WHEN :FIXACAO = 'S' THEN :QTDATENDIDA ELSE 0 END)");
                            queUpdateTGFITE.appendSql(" WHERE (NUNOTA = :NUNOTAORIG)");
                            queUpdateTGFITE.appendSql("    AND (SEQUENCIA = :SEQUENCIAORIG)");

                            queUpdateTGFITE.setNamedParameter("FIXACAO", "N");
                            queUpdateTGFITE.setNamedParameter("QTDATENDIDA", qtdAtendida);
                            queUpdateTGFITE.setNamedParameter("NUNOTAORIG", nuNota);
                            queUpdateTGFITE.setNamedParameter("SEQUENCIAORIG", sequencia);

                            queUpdateTGFITE.executeUpdate();
                        }

                        // The item is reread and stock updated when the dialect code is nonzero or
                        // qtdNeg is given; with dialect 0 and no qtdNeg this step is skipped, but
                        // the queue row is still updated.
                        if ((jdbc.getDialect() != 0) || (qtdNeg != null)) {
                            queIte.appendSql(
                                    "SELECT RESERVA, ATUALESTOQUE, CODEMP, CODPROD, CONTROLE, CODLOCALORIG, QTDNEG, STATUSLOTE FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
                            queIte.setNamedParameter("NUNOTA", nuNota);
                            queIte.setNamedParameter("SEQUENCIA", sequencia);

                            rsIte = queIte.executeQuery();

                            // When no TGFITE row matches, the procedure is skipped without error.
                            if (rsIte.next()) {
                                ProcedureCaller atualizaTgfest = new ProcedureCaller("STP_ATUALIZA_TGFEST");
                                atualizaTgfest.setTimeout(-1);
                                atualizaTgfest.addInputParameter(rsIte.getString("RESERVA"));
                                // ATUALESTOQUE is negated when qtdAtendida is given, so a value of
                                // 1 is passed as -1; otherwise it is passed unchanged.
                                atualizaTgfest.addInputParameter(rsIte.getBigDecimal("ATUALESTOQUE").multiply(
                                        (qtdAtendida != null) ? BigDecimal.ONE.negate() : BigDecimal.ONE));
                                atualizaTgfest.addInputParameter(rsIte.getBigDecimal("CODEMP"));
                                atualizaTgfest.addInputParameter(rsIte.getBigDecimal("CODPROD"));
                                atualizaTgfest.addInputParameter(rsIte.getString("CONTROLE"));
                                atualizaTgfest.addInputParameter(rsIte.getBigDecimal("CODLOCALORIG"));
                                atualizaTgfest.addInputParameter(rsIte.getBigDecimal("QTDNEG"));
                                atualizaTgfest.addInputParameter(rsIte.getString("STATUSLOTE"));
                                atualizaTgfest.addOutputParameter(12, "result");
                                atualizaTgfest.execute(jdbc.getConnection());
                            }
                        }

                        // Runs after both earlier steps, so an exception in either of them skips
                        // this update and the row stays at 'P'.
                        updateFila.appendSql(
                                "UPDATE TGFFAE SET STATUS = 'A' WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
                        updateFila.setNamedParameter("NUNOTA", nuNota);
                        updateFila.setNamedParameter("SEQUENCIA", sequencia);

                        updateFila.executeUpdate();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E02634",
                                new JapeSession.CanceledTransactionException());
                    } finally {
                        JdbcUtils.closeResultSet(rsIte);
                        NativeSql.releaseResources(queUpdateTGFITE);
                        NativeSql.releaseResources(queIte);
                        NativeSql.releaseResources(updateFila);

                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }

    }

}
