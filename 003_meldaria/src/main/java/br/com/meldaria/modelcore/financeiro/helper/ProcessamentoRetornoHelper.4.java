package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.ObjectStateManager;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ProcessamentoRetornoHelper {

    private Collection<Ocorrencia> listaDeOcorrencias;

    private Map<String, String> mapDeCampos;
    private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
    private boolean isPrevia;
    private boolean possuiErro;
    private EntityFacade dwfEntityFacade;

    private Set<BigDecimal> ignorarNossoNum;
    private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
    private int qtdOcorrencias;

    private class CancelException extends Exception {
        public CancelException(String msg) {
            super(msg);
        }
    }

    private interface OcorrenciaRunnable {
        BigDecimal exec() throws Exception;
    }

    /**
     * Processes each pending occurrence, one at a time, in its own session and transaction. In a
     * preview every transaction is rolled back. An exception outside the transaction blocks ends
     * the whole call. The list is cleared only after every occurrence has been handled.
     */
    private void processarOcorrencias() throws Exception {

        // This counts calls that had work to do, not occurrences. A call with three occurrences
        // adds 1, and an empty list adds nothing.
        if (!listaDeOcorrencias.isEmpty()) qtdOcorrencias++;

        for (final Ocorrencia ocorrencia : listaDeOcorrencias) {
            final Collection<BigDecimal> listaNufins;
            JapeSession.SessionHandle hnd = null;
            // This try has no catch. An exception from validarCampos, getListatNuFin or the
            // grouped-title sum leaves the method, skips the remaining occurrences and leaves the
            // list uncleared.
            try {
                hnd = JapeSession.open();
                hnd.addIgnoreFinderListener("TipoOperacao");
                this.validarCampos(ocorrencia);
                // State from the previous occurrence is dropped before the NUFIN list is built, so
                // the -2 lookup below sees only entries made for this occurrence.
                this.ignorarNossoNum.clear();
                this.execOnProcessaOcorrencia.clear();
                this.mapDeCamposCartao.clear();
                listaNufins = this.getListatNuFin(ocorrencia);

                // A null NOSSONUMERO is read as empty, so it takes the general path instead of
                // throwing.
                if (StringUtils.getNullAsEmpty(this.mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
                    JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
                        public void doWithTx()
                                throws Exception {
                            Throwable ex = null;
                            try {
                                // This is reset on every attempt, so a redo does not inherit the
                                // previous attempt's error flag.
                                ProcessamentoRetornoHelper.this.possuiErro = false;

                                // State is restored if the transaction fails, so a redo starts clean
                                ObjectStateManager.saveState(ocorrencia);
                                // The map is deep-copied because a plain reference would also show
                                // the changes made later in the transaction. On failure the field
                                // is pointed back at this copy.
                                final Map<String, String> savedMapCampos =
                                        (Map<String, String>) ObjectSerializer.cloneObject(ProcessamentoRetornoHelper.this.mapDeCampos);
                                TXManagerUtil.addOnFailureListener(new Runnable() {
                                    public void run() {
                                        ObjectStateManager.restore(ocorrencia);
                                        ProcessamentoRetornoHelper.this.mapDeCampos = savedMapCampos;
                                    }
                                });

                                // In this path the interrupt is checked before anything is
                                // written. In the general path it is checked only after insert and
                                // change have already run.
                                if (ocorrencia.isInterromper()) {
                                    (new LogEntry(4)).oco(ocorrencia).getCamposMap()
                                            .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                    new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                            .save();
                                    // This is caught just below. It logs code 32 and ends only
                                    // this occurrence, and it does not set possuiErro, so the
                                    // outer loop goes on with the next occurrence.
                                    throw new ProcessamentoRetornoHelper.CancelException("Processamento do arquivo interrompido na linha " +
                                            ocorrencia.getNroLinha() + ".\nOcorrência \"" + ocorrencia.getDescricao() + "\".");
                                }

                                if (ocorrencia.isReportar()) {
                                    (new LogEntry(5)).oco(ocorrencia).getCamposMap()
                                            .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                    new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                            .save();
                                }

                                if (ocorrencia.isBaixar()) {
                                    // Only the first NUFIN is settled here. An empty list throws
                                    // NoSuchElementException, which the generic catch logs and
                                    // treats as an error.
                                    baixar2(listaNufins.iterator().next(), ocorrencia);
                                }

                                if (ocorrencia.isEntradaRejeitada()) {

                                    if (ocorrencia.isTratarOcorrencia()) {
                                        StringBuilder msg = new StringBuilder();
                                        msg.append("ERRO(S): NUFIN=").append(ocorrencia.getNuFin())
                                                .append(" NOSSONUM: ").append(ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"))
                                                .append(",V.TITULO=").append(ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")).append("\n")
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO1"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO2"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO3"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO4"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO5"), "", ocorrencia))
                                                .append(getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERROCOMPLEMENTO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("TEXTOCOMPLEMENTO"), ocorrencia));
                                        (new LogEntry(6)).oco(ocorrencia).getCamposMap().msg(msg.toString()).save();
                                    } else {
                                        // Only an untreated rejection counts as an error and rolls
                                        // back. A treated rejection is logged and still commits.
                                        String msg = String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM: %s, V.TITULO=%s.", new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")});
                                        (new LogEntry(7)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                        ProcessamentoRetornoHelper.this.possuiErro = true;
                                    }
                                }

                                if (ocorrencia.isRegistraLog()) {
                                    (new LogEntry(41)).oco(ocorrencia).getCamposMap().msg("Registra Log").save();
                                }

                                if (!ocorrencia.isOcorrenciaConfigurada()) {
                                    String msg = String.format("LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s.",
                                            new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()), ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                    ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORBAIXA"),
                                                    ocorrencia.getCodigo()});
                                    (new LogEntry(9)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                }
                            } catch (ProcessamentoRetornoHelper.CancelException e) {
                                (new LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                            } catch (Exception e) {
                                // The exception is kept so it can become the cause of the
                                // cancellation below, outside a preview.
                                ex = e;
                                (new LogEntry(32)).oco(ocorrencia).getCamposMap().msg(ex.getMessage()).save();
                                ProcessamentoRetornoHelper.this.possuiErro = true;
                            }

                            // A preview never commits; errors roll the transaction back
                            if (ProcessamentoRetornoHelper.this.isPrevia || ProcessamentoRetornoHelper.this.possuiErro) {
                                JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                                if (!ProcessamentoRetornoHelper.this.isPrevia && ex != null) {
                                    error.initCause(ex);
                                }
                                throw error;
                            }
                        }
                    };
                    if (this.isPrevia) {
                        // continue skips the grouped-title check and the general path below.
                        hnd.execWithFakeTX(blk);
                        continue;
                    }
                    hnd.execWithTX(blk);
                    continue;
                }
                JdbcWrapper jdbc = null;
                boolean continuar = true;
                // The payment is checked against the grouped titles only when settling more than
                // one grouped title.
                if (ocorrencia.isBaixar() && ocorrencia.isPossuiTitAgrupados() && listaNufins.size() > 1) {
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();
                        BigDecimal sumTitulosAgrupados = BigDecimal.ZERO;

                        for (BigDecimal nuFin : listaNufins) {
                            // These totals are read through a separate JDBC session, outside the
                            // transaction block below.
                            sumTitulosAgrupados = sumTitulosAgrupados.add(BoletoHelper.getTotDuplLiquido(jdbc.getConnection(), nuFin));
                        }

                        BigDecimal valorArquivo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
                        // Only underpayment stops the occurrence. Example: titles of 100.00 and
                        // 50.00 sum to 150.00, so a file value of 149.99 logs code 11 and skips
                        // the transaction. A value of 150.00 or more goes on. compareTo ignores
                        // scale, so 150.0 equals 150.00.
                        if (sumTitulosAgrupados.compareTo(valorArquivo) > 0) {
                            (new LogEntry(11)).oco(ocorrencia).getCamposMap()
                                    .msg(String.format("\n=========================\nERRO: AGRUPAMENTO DE BOLETOS PAGO A MENOR\nNOSSONUM = %s\nSOMA DOS TÍTULOS = %s\nVALOR PAGO = %s\n=========================\n", new Object[]{
                                            this.mapDeCampos.get("NOSSONUMERO"), sumTitulosAgrupados, valorArquivo}))
                                    .save();
                            continuar = false;
                        }
                    } finally {
                        // This also runs when the sum throws, and the exception then leaves the
                        // method.
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

                if (continuar) {
                    JapeSession.TXBlock blk = new JapeSession.TXBlockRedoable() {
                        public void doWithTx()
                                throws Exception {
                            int qtdErros = 0;
                            Throwable deadLockError = null;
                            int qtdErrosDeadLock = 0;

                            // A single failure listener covers all NUFINs of the occurrence, so
                            // one rollback restores the state from before the first title.
                            ObjectStateManager.saveState(ocorrencia);
                            final Map<String, String> savedMapCampos =
                                    (Map<String, String>) ObjectSerializer.cloneObject(ProcessamentoRetornoHelper.this.mapDeCampos);
                            TXManagerUtil.addOnFailureListener(new Runnable() {
                                public void run() {
                                    ObjectStateManager.restore(ocorrencia);
                                    ProcessamentoRetornoHelper.this.mapDeCampos = savedMapCampos;
                                }
                            });
                            for (BigDecimal nuFin : listaNufins) {
                                try {
                                    // The flag is reset per title, so qtdErros below counts titles
                                    // with errors, not error messages.
                                    ProcessamentoRetornoHelper.this.possuiErro = false;
                                    // -2 marks a title whose NUFIN comes from a deferred action
                                    if (nuFin.intValue() == -2) {
                                        // If no action was registered for this key, r is null. The
                                        // resulting exception is logged and counted as an error.
                                        ProcessamentoRetornoHelper.OcorrenciaRunnable r = ProcessamentoRetornoHelper.this.execOnProcessaOcorrencia.get(nuFin);
                                        nuFin = r.exec();
                                    }

                                    // -1 becomes a new title only when the occurrence inserts.
                                    // Otherwise -1 is stored as the NUFIN and used by the
                                    // following steps.
                                    if ((ocorrencia.isInserir()) && (nuFin.intValue() == -1))
                                        nuFin = inserirFinanceiro(ocorrencia);
                                    // This is set before change, settlement and logging, which
                                    // read the NUFIN from the occurrence and not from the loop
                                    // variable.
                                    ocorrencia.setNuFin(nuFin);
                                    if (ocorrencia.isAlterar()) {
                                        alterarFinanceiro(ocorrencia);
                                    }

                                    if (ocorrencia.isReportar()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(5)).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Processando a linha %d.\nOcorrência \"%s\".",
                                                        new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                                .save();
                                    }
                                    // Insert and change made above for this title are not undone
                                    // by the interrupt, since CancelException does not count as an
                                    // error. They commit unless this is a preview or another title
                                    // failed.
                                    if (ocorrencia.isInterromper()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(4)).oco(ocorrencia).getCamposMap()
                                                .msg(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".", new Object[]{
                                                        Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}))
                                                .save();
                                        throw new ProcessamentoRetornoHelper.CancelException(String.format("Processamento do arquivo interrompido na linha %d.\nOcorrência \"%s\".",
                                                new Object[]{Integer.valueOf(ocorrencia.getNroLinha()), ocorrencia.getDescricao()}));
                                    }

                                    if (ocorrencia.isBaixar()) {
                                        baixar(ocorrencia);
                                    }

                                    if (ocorrencia.isConciliar()) {
                                        conciliarTitulo(ocorrencia);
                                    }
                                    if (ocorrencia.isRegistrarNossonum()) {
                                        registrarNossoNumero(ocorrencia);
                                    }

                                    if (ocorrencia.isEntradaRejeitada()) {
                                        if (ocorrencia.isTratarOcorrencia()) {
                                            (new ProcessamentoRetornoHelper.LogEntry(6)).oco(ocorrencia).getCamposMap()
                                                    .msg(String.format("ERRO(S): NUFIN=%d, NOSSONUM=%s, V.TITULO=%s \n%s %s %s %s %s %s.", new Object[]{
                                                            Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO1"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO2"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO3"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO4"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERRO5"), "", ocorrencia),
                                                            getRejeicao(ProcessamentoRetornoHelper.this.mapDeCampos.get("ERROCOMPLEMENTO"),
                                                                    ProcessamentoRetornoHelper.this.mapDeCampos.get("TEXTOCOMPLEMENTO"),
                                                                    ocorrencia)}))

                                                    .save();
                                        } else {
                                            (new ProcessamentoRetornoHelper.LogEntry(7)).oco(ocorrencia).getCamposMap()
                                                    .msg(String.format("ENTRADA REJEITADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s.", new Object[]{
                                                            Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                            ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")}))

                                                    .save();
                                            ProcessamentoRetornoHelper.this.possuiErro = true;
                                        }
                                    }

                                    if ((ocorrencia.getAtualizaoRemessa() != null) && (ocorrencia.getCodOcoRemessa() != null)) {
                                        // Builds the SQL IN list (?,?,...) from the comma separated codes
                                        String[] codigos = ocorrencia.getCodOcoRemessa().split(",");
                                        // Slot 0 holds the NUFIN and the codes follow. Example:
                                        // "[02], 06" gives "(?,?)" and the parameters {nuFin,
                                        // "02", "06"}.
                                        Object[] parametros = new Object[codigos.length + 1];
                                        parametros[0] = nuFin;
                                        // This local variable hides the field of the same name, so
                                        // the field is left untouched.
                                        StringBuilder listaDeOcorrencias = new StringBuilder("(");
                                        for (int i = 0; i < codigos.length; i++) {
                                            if (i > 0) {
                                                listaDeOcorrencias.append(",");
                                            }
                                            listaDeOcorrencias.append("?");
                                            parametros[i + 1] = codigos[i].replaceAll("\\[|\\]| ", "");
                                        }
                                        listaDeOcorrencias.append(")");

                                        // Only remittance records of this title are matched: those
                                        // with status E, or status A of type E, with a remittance
                                        // number set and one of the listed codes.
                                        Collection ocorrenciasDeRemessa = ProcessamentoRetornoHelper.this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND (this.STATUS='E' OR (this.STATUS='A' AND this.TIPO='E')) AND this.NUREMESSA IS NOT NULL AND this.OCORRENCIA IN " + listaDeOcorrencias.toString(), parametros));
                                        String status;
                                        for (PersistentLocalEntity persistOcorrenciaRemessa : (Collection<PersistentLocalEntity>) ocorrenciasDeRemessa) {
                                            DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrenciaRemessa.getValueObject();

                                            // Any value other than "P" marks the record "D".
                                            status = ("P".equals(ocorrencia.getAtualizaoRemessa())) ? "P" : "D";

                                            ocorrenciaRemessaVO.setProperty("STATUS", status);
                                            persistOcorrenciaRemessa.setValueObject((EntityVO) ocorrenciaRemessaVO);

                                            if (ocorrencia.isRegistraLog()) {
                                                // Type E gives "ENTRADA " and type B gives "BAIXA ".
                                                // Any other type gives "ALTERACAO " followed by the
                                                // CAMPO value.
                                                String log = "E".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "ENTRADA " : "B".equals(ocorrenciaRemessaVO.asString("TIPO")) ? "BAIXA " : "ALTERACAO " + ocorrenciaRemessaVO.asString("CAMPO") + " ";

                                                // Any value other than "P" is logged as REJEITADA,
                                                // which matches status "D" above.
                                                log = log + ("P".equals(ocorrencia.getAtualizaoRemessa()) ? "PROCESSADA" : "REJEITADA");

                                                String msg = String.format(log + ": NUFIN=%d, NOSSONUM=%s, V.TITULO=%s", new Object[]{
                                                        Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO")});

                                                (new ProcessamentoRetornoHelper.LogEntry(15)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                            }
                                        }

                                    }

                                    if (ocorrencia.isRegistraLog()) {
                                        (new ProcessamentoRetornoHelper.LogEntry(41)).oco(ocorrencia).getCamposMap().msg("Registra Log").save();
                                    }

                                    if (!ocorrencia.isOcorrenciaConfigurada()) {
                                        String msg = String.format("LINHA NÃO PROCESSADA: NUFIN=%d, NOSSONUM=%s, V.TITULO=%s, V.RECEBIDO=%s, OCORRENCIA=%s",
                                                new Object[]{Integer.valueOf(ocorrencia.getNuFin().intValue()),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("NOSSONUMERO"), ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORTITULO"),
                                                        ProcessamentoRetornoHelper.this.mapDeCampos.get("VALORBAIXA"), ocorrencia.getCodigo()});

                                        (new ProcessamentoRetornoHelper.LogEntry(9)).oco(ocorrencia).getCamposMap().msg(msg).save();
                                    }
                                } catch (ProcessamentoRetornoHelper.CancelException e) {
                                    (new ProcessamentoRetornoHelper.LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    (new ProcessamentoRetornoHelper.LogEntry(32)).oco(ocorrencia).getCamposMap().msg(e.getMessage()).save();
                                    ProcessamentoRetornoHelper.this.possuiErro = true;
                                    // Only the last deadlock is kept as the cause, and the count
                                    // is compared with qtdErros below.
                                    if (TXLock.isDatabaseDeadLockException(e)) {
                                        deadLockError = e;
                                        qtdErrosDeadLock++;
                                    }
                                }
                                // Titles with a treated rejection or a cancellation are not
                                // counted here.
                                qtdErros += ProcessamentoRetornoHelper.this.possuiErro ? 1 : 0;
                            }
                            // This is cleared on every attempt once all titles are done, including
                            // attempts that go on to roll back.
                            ocorrencia.setNuBcoTitAgrupados(null);
                            // The cause is kept only when every error was a deadlock, so the block can be redone
                            if (ProcessamentoRetornoHelper.this.isPrevia || qtdErros > 0) {
                                JapeSession.CanceledTransactionException error = new JapeSession.CanceledTransactionException();
                                // Example: with three failed titles, two deadlocks and one other
                                // error give no cause, while three deadlocks do.
                                if (!ProcessamentoRetornoHelper.this.isPrevia && qtdErrosDeadLock > 0 && qtdErrosDeadLock == qtdErros) {
                                    error.initCause(deadLockError);
                                }
                                throw error;
                            }
                        }
                    };

                    if (this.isPrevia) {
                        hnd.execWithFakeTX(blk);
                        continue;
                    }
                    hnd.execWithTX(blk);
                }
            } finally {
                // The handle is closed for every occurrence, even when processing throws, or open
                // failed and hnd is still null.
                JapeSession.close(hnd);
            }
        }
        // The list is emptied only after every occurrence has been handled without an exception
        // escaping.
        this.listaDeOcorrencias.clear();
    }
}
