/*
 * Aggregates service-call statistics into the database in the background: one row per user, per
 * MD5 hash of operationInfo and per hoje value. Producers call persist, which only appends to
 * filaEntrada under its lock and wakes the single consumer thread. For each batch, that thread
 * opens a JDBC session and prepares the exists, update and insert statements. It then either adds
 * each call to an existing row or inserts a new one, and sleeps five seconds so that later calls
 * gather into larger batches.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class ServicoSistemaPersister implements Runnable {

    /* Constantes */
    private static String EXISTS_SQL, INSERT_SQL, UPDATE_SQL;

    private static final int SLEEP_TIME = 5000;
    public static final String ENTITY_NAME = "EstatisticaServicoSistema";

    /* instanciados no estaticamente */
	private static ServicoSistemaPersister instance;

    /*
     * instanciados em tempo de inicialização
     */
	private ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> filaEntrada = new ArrayList<>();
	/**
	 * Only the consumer thread touches this list, so unlike filaEntrada it needs no lock. Items
	 * leave it one at a time once handled.
	 */
	private ArrayList<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> execSevQueue = new ArrayList<>();
    private PreparedStatement psExist, psIns, psUpd;
    private Thread consumerMsgThread = new Thread(this, "ServicoSistemaPersister");

    // IMPLEMENTAÇÃO SINGLETON

    /**
     * Obtém a instância singleton desta classe
     */
	public static synchronized ServicoSistemaPersister getInstance() {
        if (instance == null) {
            instance = new ServicoSistemaPersister();

            // The consumer thread is already running but waits on the empty queue. persist can
            // only be reached through the returned instance, so the SQL is always loaded before
            // any batch is processed.
            loadSqlFiles();
        }
        return instance;
    }

    private static void loadSqlFiles() {
        try {
            EXISTS_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/getEstatisticaServicoByPk.sql"));
            INSERT_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/insertEstatisticaServico.sql"));
            UPDATE_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/updateEstatisticaServico.sql"));
        } catch (Exception ignored) {

        }
    }

    /**
	 * Construtor privado para implementação do padrão Singleton
	 */
	private ServicoSistemaPersister() {
        // Starts the only consumer thread. getInstance is synchronized and creates the instance
        // once, so one thread serves all producers.
        consumerMsgThread.start();
    }

    // fim IMPLEMENTAÇÃO SINGLETON

    // MÉTODOS PÚBLICOS
    public void persist(ServicoSistemaMessageReceiver.ServicoSistemaPersistData serviceData) {
        try {
            synchronized (filaEntrada) {
                // notifyAll wakes the consumer if it is waiting in run, so producers never wait on
                // the database.
                filaEntrada.add(serviceData);
                filaEntrada.notifyAll();
            }
        } catch (Exception e) {
            if (ServicoSistemaMessageReceiver.isLog()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        ServicoSistemaMessageReceiver.ServicoSistemaPersistData carga = null;
        JdbcWrapper jdbc = null;
        while (true) {
            try {
                synchronized (filaEntrada) {
                    while (filaEntrada.isEmpty()) {
                        filaEntrada.wait();
                    }

                    // Items are moved out under the lock so that producers can keep adding while
                    // this batch is written.
                    execSevQueue.addAll(filaEntrada);
                    filaEntrada.clear();
                }

                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                psExist = jdbc.getPreparedStatement(EXISTS_SQL);
                psUpd = jdbc.getPreparedStatement(UPDATE_SQL);
                psIns = jdbc.getPreparedStatement(INSERT_SQL);

                Iterator<ServicoSistemaMessageReceiver.ServicoSistemaPersistData> filaIte = execSevQueue.iterator();
                while (filaIte.hasNext()) {
                    carga = filaIte.next();
                    persitMsg(carga);
                    // An item is removed only after persitMsg returns. An exception that escapes
                    // persitMsg leaves this item and the ones after it in execSevQueue for the
                    // next cycle.
                    filaIte.remove();
                }
				// The pause happens outside the lock, so new calls gather in filaEntrada and are
				// written together in the next cycle.
				Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException ie) {
                // An interruption is rethrown out of run, which ends the consumer thread. Other
                // exceptions are logged, and the loop goes on.
                throw SKError.registry(TSLevel.ERROR, "CORE_E04382", new IllegalStateException("ServicoSistemaPersister foi interrompido!", ie));
            } catch (Exception e) {
                if (ServicoSistemaMessageReceiver.isLog()) {
                    e.printStackTrace();
                }
            } finally {
                // Runs at the end of each cycle, after the pause, so no statement or session is
                // held while the thread waits for new data.
                EnvironmentUtil.close(psExist);
                EnvironmentUtil.close(psIns);
                EnvironmentUtil.close(psUpd);
                JdbcWrapper.closeSession(jdbc);
            }

        }
    }

    private void persitMsg(ServicoSistemaMessageReceiver.ServicoSistemaPersistData serviceData) throws Exception {

        Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        // The lookup key uses the hex MD5 of operationInfo rather than the text itself. The full
        // text is stored only on insert.
        String hash = StringUtils.toHexString(md5.digest(serviceData.getOperationInfo().getBytes()));

        ResultSet rs = null;

        boolean isUpdate = false;

        try {
            // prepara comando de verificação da existência da estatística no banco de
            // dados
            psExist.setBigDecimal(1, serviceData.getCodUsu());
            psExist.setString(2, hash);
            psExist.setTimestamp(3, hoje);

            // executa
            rs = psExist.executeQuery();

            // The assignment records which branch was taken, so the error message can tell whether
            // an update failed.
            if (isUpdate = rs.next()) {

                // atualiza
                long qtd = rs.getLong(1);
                qtd++;

                // cáculo da estatística
                long tempoTotal = rs.getLong(2);
                tempoTotal = tempoTotal + serviceData.getTempoExecucao();

                long tempoMenor = rs.getLong(3);
                tempoMenor = Math.min(tempoMenor, serviceData.getTempoExecucao());

                long tempoMaior = rs.getLong(4);
                tempoMaior = Math.max(tempoMaior, serviceData.getTempoExecucao());

                // Columns 1 to 4 read above are the count, total, minimum and maximum. For
                // example, a row of 2, 300, 100, 200 plus a call of 50 becomes 3, 350, 50, 200,
                // with mean 350 / 3 = 116 by integer division.
                long tempoMedio = tempoTotal / qtd;

                psUpd.setLong(1, qtd);
                psUpd.setLong(2, tempoTotal);
                psUpd.setLong(3, tempoMenor);
                psUpd.setLong(4, tempoMedio);
                psUpd.setLong(5, tempoMaior);

                // valores para o WHERE
                psUpd.setBigDecimal(6, serviceData.getCodUsu());
                psUpd.setString(7, hash);
                psUpd.setTimestamp(8, hoje);

                psUpd.executeUpdate();
            } else {
                // insere nova estatística
                psIns.setBigDecimal(1, serviceData.getCodUsu());
                psIns.setString(2, hash);
                psIns.setString(3, serviceData.getOperationInfo());
                psIns.setTimestamp(4, hoje);
                psIns.setString(5, serviceData.getServiceName());
                psIns.setString(6, serviceData.getResourceId());
                // A first call sets the count to 1 and the total at position 8 to its time.
                // Positions 9 to 11 get that same time.
                psIns.setLong(7, 1);
                psIns.setLong(8, serviceData.getTempoExecucao()); // tempo total
                psIns.setLong(9, serviceData.getTempoExecucao());
                psIns.setLong(10, serviceData.getTempoExecucao());
                psIns.setLong(11, serviceData.getTempoExecucao());

                psIns.executeUpdate();
            }

        } catch (Exception e) {
            // Errors are printed only when isLog is on. Either way, the exception stays here and
            // run removes the item from the queue.
            if (ServicoSistemaMessageReceiver.isLog()) {
                StringBuilder err = new StringBuilder();
                err.append("Erro ao ");

                if (isUpdate) {
                    err.append("efetuar update");
                } else {
                    err.append("");
                }

                err.append(" chamada de serviço: ");
                err.append(serviceData.getServiceName());
                if (serviceData.getCodUsu() != null) {
                    err.append(" | usuário: ");
                    err.append(serviceData.getCodUsu().toString());
                }
                if (serviceData.getResourceId() != null) {
                    err.append(" | resourceID: ");
                    err.append(serviceData.getResourceId());
                }
                err.append(" | ");
                err.append(e.getMessage());

                System.out.println(err.toString());
            }
        } finally {
            EnvironmentUtil.close(rs);
        }
    }

}
