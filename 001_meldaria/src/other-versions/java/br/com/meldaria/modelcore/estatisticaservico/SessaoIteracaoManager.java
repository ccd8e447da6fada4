/*
 * Records how users interact with screens identified by a global id, and adds the counts to the
 * database. register only queues a SessaoIteracao under the filaEntrada lock. The background
 * SessaoIteracaoLifeChecker thread waits for entries and merges them per user and global id into
 * its own map. Each cycle it then updates or inserts one row per merged session and sleeps ten
 * seconds. Entries leave the map only after their row is written, so failed ones are retried in a
 * later cycle.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SessaoIteracaoManager {

    /**
     * Millisecond constants, used to turn elapsed time into seconds and to decide whether a
     * session continues the stored one.
     */
    private static long UM_SEGUNDO = 1000;
    private static long UM_MINUTO = 60000;

    /** singleton static */
    private static SessaoIteracaoManager instance;

    /**
     * Read once by getInstance. Unlike in ServicoSistemaPersister, a read failure here is raised
     * as CORE_E03282.
     */
    private static String EXISTS_SQL, INSERT_SQL, UPDATE_SQL;

    private Thread lifeCheckerThread;

    private Collection<SessaoIteracao> filaEntrada = new ArrayList<>();
    private PreparedStatement psExist, psIns, psUpd;

    public static synchronized SessaoIteracaoManager getInstance() {
        if (instance == null) {
            instance = new SessaoIteracaoManager();

            // register can only be reached through the returned instance. The checker waits on the
            // empty queue, so the SQL is always loaded before it prepares any statement.
            loadSqlFiles();
        }
        return instance;
    }

    private static void loadSqlFiles() {
        try {
            EXISTS_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/getSessaoIteracao.sql"));
            INSERT_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/insertSessaoIteracao.sql"));
            UPDATE_SQL = FileUtil.readStream(ServicoSistemaPersister.class
                    .getResourceAsStream("sql/updateSessaoIteracao.sql"));
        } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03282", new IllegalStateException("Erro ao carregar arquivos SQL", e));
        }
    }

    /**
     * método invocado pelo receptor de mensagens, de forma <b>assíncrona</b>, inserindo na fila
     * de entrada para que seja processada em outra thread
     */
    public void register(long codUsu, String globalID, String resourceId) {
        synchronized (filaEntrada) {
            filaEntrada.add(new SessaoIteracao(codUsu, resourceId, globalID));
            // notify is enough because the checker is the only thread that waits on this lock.
            filaEntrada.notify();
        }
    }

    private SessaoIteracaoManager() {
        super();
        lifeCheckerThread = new Thread(new SessaoIteracaoLifeChecker());
        lifeCheckerThread.start();
    }

    /**
     * statistica em memória da tela
     *
     */
    private static class SessaoIteracao {
        private String globalID;
        private long codUsu;
        private String resourceId;
        private long qtdIteracoes;
        private Timestamp dhInicio;
        private Timestamp dhUltimaAtividade;

        public SessaoIteracao(long codUsu, String resourceId, String globalID) {
            super();

            this.globalID = globalID;
            this.codUsu = codUsu;
            this.resourceId = resourceId;
            this.dhInicio = new Timestamp(System.currentTimeMillis());
            // Both timestamps start at the creation time of the first registration. Later
            // registrations merged into this one only raise qtdIteracoes.
            this.dhUltimaAtividade = dhInicio;
        }

        public void contabilizaIteracao() {
            qtdIteracoes++;
        }
    }

    private class SessaoIteracaoLifeChecker implements Runnable {
        private static final int SLEEP_TIME = 10000;

        /**
         * Keyed by user, then by global id. Only the checker thread uses this map, so it needs no
         * lock. It holds entries until they are written.
         */
        private Map<Long, Map<String, SessaoIteracao>> sessoesIteracao = new HashMap<>();

        public SessaoIteracaoLifeChecker() {

        }

        @Override
        public void run() {
            JdbcWrapper jdbc;

            while (true) {
                jdbc = null;
                try {
                    // Blocks until register queues something. With no new registrations, no cycle
                    // runs, including for entries left from a failed write.
                    obtemFilaEntrada();

                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();

                    // prepara os statements para utilização
                    psExist = jdbc.getPreparedStatement(EXISTS_SQL);
                    psUpd = jdbc.getPreparedStatement(UPDATE_SQL);
                    psIns = jdbc.getPreparedStatement(INSERT_SQL);

                    for (Map.Entry<Long, Map<String, SessaoIteracao>> usuSess : sessoesIteracao.entrySet()) {
                        ResultSet rs = null;
                        SessaoIteracao sessao = null;

                        try {
                            Iterator<SessaoIteracao> sIte = usuSess.getValue().values().iterator();
                            while (sIte.hasNext()) {
                                sessao = sIte.next();

                                psExist.setString(1, sessao.globalID);
                                rs = psExist.executeQuery();
                                if (rs.next()) {
                                    long qtdIteracoesDB = rs.getLong(1);
                                    long totalSegundosDb = rs.getLong(2);
                                    Timestamp dbUltAtividade = rs.getTimestamp(3);
                                    // timeout is the gap between this session's start and the
                                    // stored last activity. If the gap is a minute or less, the
                                    // session counts as a continuation and the gap is added to the
                                    // stored seconds. For example, starting 30 s after the stored
                                    // activity gives 30000, which is under 60000, so 30 seconds
                                    // are added. A five-minute gap adds nothing.
                                    long timeout = Math.abs(sessao.dhInicio.getTime() - dbUltAtividade.getTime());

                                    // cáculo do totalSegundos com que o usuário ficou na tela levando em
                                    // consideração caso tenha saído e voltado
                                    if (timeout <= UM_MINUTO) {
                                        // incrementa o tempo decorrido durante a sessão iminente agora na memória
                                        totalSegundosDb += (sessao.dhUltimaAtividade.getTime() - dbUltAtividade.getTime())
                                                / UM_SEGUNDO;
                                    }

                                    // update base dados do tempo total que o usuário manteve a tela aberta
                                    psUpd.setLong(1, qtdIteracoesDB + sessao.qtdIteracoes);
                                    psUpd.setLong(2, totalSegundosDb);
                                    psUpd.setTimestamp(3, sessao.dhUltimaAtividade);

                                    // Parameters 4 and 5 both bind the global id. The count above
                                    // is the stored count plus this session's merged
                                    // registrations.
                                    psUpd.setString(4, sessao.globalID);
                                    psUpd.setString(5, sessao.globalID);

                                    psUpd.executeUpdate();
                                } else { // insere nova sessao de iteração
                                    psIns.setString(1, sessao.globalID);
                                    psIns.setLong(2, sessao.codUsu);
                                    psIns.setString(3, sessao.resourceId);
                                    psIns.setLong(4, sessao.qtdIteracoes);
                                    // A new row starts with zero seconds on screen.
                                    psIns.setLong(5, 0);
                                    psIns.setTimestamp(6, sessao.dhInicio);
                                    psIns.setTimestamp(7, sessao.dhUltimaAtividade);

                                    psIns.execute();
                                }

                                // A session is removed only after its row is written. On an
                                // exception, the rest of this user's sessions stay in the map for
                                // a later cycle, and the other users are still processed.
                                sIte.remove();
                            }
                        } catch (Exception e) {
                            if (ServicoSistemaMessageReceiver.isLog()) {
                                StringBuilder err = new StringBuilder();
                                err.append("Erro ao persistir sessão de iteração: ");
                                err.append("GlboalID: ");
                                err.append(sessao.globalID);

                                err.append(" |ResourceID: ");
                                err.append(sessao.resourceId);

                                err.append(" |Usuário: ");
                                err.append(sessao.codUsu);

                                err.append(" | ");

                                System.out.println(err.toString());
                                e.printStackTrace();
                            }
                        } finally {
                            EnvironmentUtil.close(rs);
                        }
                    }
                } catch (Exception ignored) {

				} finally {
					// Closes the statements and the session every cycle. This includes the case
					// where getting the session failed, which the empty catch above ignores.
					EnvironmentUtil.close(psExist);
					EnvironmentUtil.close(psIns);
					EnvironmentUtil.close(psUpd);
					JdbcWrapper.closeSession(jdbc);
				}

                // tempo em que thread de vida fica a dormir antes de varrer a memória e
                // contabilizar no banco as interações da usuário
                try {
                    // The pause lets more registrations gather, so several rows are written per
                    // cycle.
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception ignored) {

                }
            }

        }

        private void obtemFilaEntrada() throws java.lang.InterruptedException {

            // faz um clone da fila de entrada para evitar problemas de concorrencia
            Collection<SessaoIteracao> workCopy = new ArrayList<>();
            // Queued entries are copied out under the lock, so register never waits for the map
            // building or the database work.
            synchronized (filaEntrada) {
                 // wait releases the lock so that register can add. The loop checks for emptiness
                 // again after every wake-up.
                 while (filaEntrada.isEmpty()) {
                    filaEntrada.wait();
                }

                workCopy.addAll(filaEntrada);
                filaEntrada.clear();
            }

            Map<String, SessaoIteracao> usuarioSIs = null;
            SessaoIteracao telaSI = null;

            // constrói o map que será utilizado pela thread de vida para contabilizar no
            // banco de dados de forma agrupada
            for (SessaoIteracao sessao : workCopy) {
                usuarioSIs = sessoesIteracao.get(sessao.codUsu);
                if (usuarioSIs == null) {
                    usuarioSIs = new HashMap<>();
                    sessoesIteracao.put(sessao.codUsu, usuarioSIs);
                }

                // Registrations for the same user and global id merge into the first one held. For
                // example, three in one batch give one entry with qtdIteracoes 3.
                telaSI = usuarioSIs.get(sessao.globalID);
                if (telaSI == null) {
                    usuarioSIs.put(sessao.globalID, sessao);
                    telaSI = sessao;
                }

                // Every registration adds one, the first included, because a new SessaoIteracao
                // starts at zero.
                telaSI.contabilizaIteracao();
            }

        }
    }

}
