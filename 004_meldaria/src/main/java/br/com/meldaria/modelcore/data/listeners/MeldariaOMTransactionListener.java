package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.core.ITransactionListener;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecordTX;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecordTXKey;
import br.com.meldaria.modelcore.gateway.persistencelogs.logger.DatabaseLogger;
import br.com.meldaria.modelcore.gateway.persistencelogs.logger.PersistenceLogsFlusher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener de transacao para iniciar arquivar os logs de persistencia no BD para fins de
 * integracao de auditoria.
 * 
 */
public class MeldariaOMTransactionListener implements ITransactionListener {
    private static final Logger logger = Logger.getLogger(MeldariaOMTransactionListener.class.getName());

    /**
     * The value is in milliseconds; the default is 600000 (10 minutes), overridable through the
     * system property.
     */
    public static final long MAX_PENDING_AGE = Long.getLong("mge.transaction_log.max.pending.age", 10 * 60L * 1000L); // 10 minutos

    /**
     * Tabela de leitura dos MeldariaOMTransactionListener de modo a serem analisadas ao fim do
     * commit.
     */
    private static final Map<LogRecordTXKey, LogRecordTX> pendingTx = Collections
            .synchronizedMap(new HashMap<LogRecordTXKey, LogRecordTX>());

    /**
     * Fila de logs representando as transacoes commitadas. A fila eh esvaziada por uma thread em
     * background, conforme haja novos logs de transacoes.
     */
    private static final BlockingQueue<LogRecordTX> commitedTx = new LinkedBlockingQueue<LogRecordTX>();

    static {
        // Registra o dreno do buffer transacional
        final Thread flusher = new Thread(new PersistenceLogsFlusher());
        flusher.setName(PersistenceLogsFlusher.class.getName());
        // The drain thread is a daemon, so it never keeps the JVM alive. It is started once, when
        // the class loads.
        flusher.setDaemon(true);
        flusher.start();
    }

    /**
     * Indica os MeldariaOMTransactionListener pendentes e não auditados, acumulando suas informações
     * para uso após o commit da transação, visando enviá-los para registro de auditoria dentro da
     * base de dados de forma assíncrona.
     */
    public void beforeCommit(String transactionId) {
        // Throwable is caught so a logging failure never breaks the commit.
        try {
            // When logging is disabled nothing is stored, so afterCommit later finds no entry and
            // returns.
            if (!DatabaseLogger.canLog()) {
                return;
            }
            executeBeforeCommit(transactionId);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Servico de logs LOGTABOPER incapaz de ser executado. Erro:", e);
        }
    }

    /**
     * Confirmam os MeldariaOMTransactionListener auditados e acumulados duranto o evento de
     * beforeCommit, se o commit for efetivado. Em caso de rollback, descarta os itens previamente
     * acumulados.
     */
    public void afterCommit(String transactionId, int transactionStatus) {
        try {
            if (!DatabaseLogger.canLog()) {
                return;
            }
            executeAfterCommit(transactionId, transactionStatus);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Servico de logs LOGTABOPER incapaz de ser executado. Erro:", e);
        }
    }

    /**
     * Coleta os registros de log da transacao e, havendo algum, guarda-os como pendentes.
     * 
     * @param transactionId
     */
    private void executeBeforeCommit(String transactionId) {
        try {
            LogRecordTX logRecordTx = DatabaseLogger.findLogRecords();
            // Transactions with no log records are not stored.
            if (!logRecordTx.getLogRecords().isEmpty()) {
                pendingTx.put(new LogRecordTXKey(transactionId), logRecordTx);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Erro ao armazenar logs de persistencia.", e);
        }
    }

    /**
     * Adiciona o item auditado a uma fila de transacoes ja commitadas para efetivacao apos o
     * encerramento da transacao
     * 
     * @param transactionId
     * @param transactionStatus
     */
    private void executeAfterCommit(String transactionId, int transactionStatus) {
        try {
            // The entry is removed on commit and on rollback alike, and only status 3 queues it.
            LogRecordTX recordTx = pendingTx.remove(new LogRecordTXKey(transactionId));
            // 3 = transacao efetivada (commit)
            if (recordTx == null || transactionStatus != 3) {
                return;
            }
            // The queue is unbounded, so put does not wait for the flusher.
            commitedTx.put(recordTx);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Erro ao armazenar registro de afterCommit.", e);
        }
    }

    /**
     * Verifica os elementos em espera e remove-os baseando-se no tempo maximo de backlog. A
     * premissa eh que nao haja um MeldariaOMTransactionListener cuja transacao dure mais que esse
     * tempo (10 minutos).
     */
    public static void removeTimedOutPendingRecords(long now) {
        // Keys are copied first because entries are removed while iterating. Example: key time
        // 1000 and now 601000 gives exactly 600000, so the entry is dropped.
        for (LogRecordTXKey key : new ArrayList<LogRecordTXKey>(pendingTx.keySet())) {
            if (now - key.getTime() >= MAX_PENDING_AGE) {
                pendingTx.remove(key);
            }
        }
    }

    /**
     * Recupera a fila de logs referente as transacoes commitadas
     * 
     * @return fila com referencia aos logs de transacoes que foram commitadas
     */
    public static BlockingQueue<LogRecordTX> getCommitedTx() {
        // Returns the live queue itself, which the background thread drains.
        return commitedTx;
    }
}
