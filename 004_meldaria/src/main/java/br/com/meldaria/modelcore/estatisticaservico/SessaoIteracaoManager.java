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

/**
 * Esta classe serve para controlar as sessões de iteração do usuário Para cada
 * requisição feita pelo usuário, esta deve ser registrada através do método
 * register.
 */
public class SessaoIteracaoManager {

	/**
	 * In milliseconds. UM_SEGUNDO is also bound as a plain number in the update statement.
	 */
	private static long UM_SEGUNDO = 1000L;
	private static long UM_MINUTO = 60 * UM_SEGUNDO;

	private static SessaoIteracaoManager instance;

	private static String EXISTS_SQL;
	private static String INSERT_SQL;
	private static String UPDATE_SQL;

	private Thread lifeCheckerThread;

	private Collection<SessaoIteracao> filaEntrada = new ArrayList<>();

	private PreparedStatement psExist;
	private PreparedStatement psIns;
	private PreparedStatement psUpd;

	/**
	 * Synchronized so only one manager and one worker thread are ever created. The SQL texts are
	 * loaded after the thread starts, which still works: the worker blocks on the empty queue
	 * until register is called, and register can only be reached through the instance returned
	 * after loadSqlFiles finishes. Both sides lock filaEntrada, so the loaded strings are visible
	 * to the worker.
	 */
	public static synchronized SessaoIteracaoManager getInstance() {
		if (instance == null) {
			instance = new SessaoIteracaoManager();
			loadSqlFiles();
		}
		return instance;
	}

	/**
	 * Resources resolve relative to the package of ServicoSistemaPersister, so the sql folder must
	 * sit beside that class. Any failure is registered and rethrown as IllegalStateException.
	 */
	private static void loadSqlFiles() {
		try {
			//@formatter:off
			EXISTS_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream("sql/getSessaoIteracao.sql") );
			INSERT_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream("sql/insertSessaoIteracao.sql") );
			UPDATE_SQL = FileUtil.readStream( ServicoSistemaPersister.class.getResourceAsStream("sql/updateSessaoIteracao.sql") );
			//@formatter:on
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry( //
					TSLevel.ERROR, // 
					"CORE_E03282", // 
					new IllegalStateException( "Erro ao carregar arquivos SQL", e ) );
		}
	}

	/**
	 * Registra uma nova requisição no manager de sessões
	 * 
	 * Este registro será processado na thread SessaoIteracaoLifeChecker
	 * 
	 * @param codUsu      Código do usuário
	 * @param globalID    GlobalID da requisação
	 * @param resourceId  ResourceID da requisição
	 */
	public void register(long codUsu, String globalID, String resourceId) {
		// Inclui requisição na lista de entrada.
		// Este registro será processado na thread SessaoIteracaoLifeChecker
		synchronized ( filaEntrada ) {
			// Each call queues a new object. The worker merges objects sharing a globalID, so a
			// later object's timestamps are dropped.
			filaEntrada.add( new SessaoIteracao( codUsu, resourceId, globalID ) );
			// Notifica a thread SessaoIteracaoLifeChecker que tem algo na lista de entrada
			filaEntrada.notify();
		}
	}

	/**
	 * Starts the worker as soon as the single instance is built; its loop has no exit.
	 */
	private SessaoIteracaoManager() {
		lifeCheckerThread = new Thread( new SessaoIteracaoLifeChecker() );
		lifeCheckerThread.start();
	}

	/**
	 * Esta classe representa uma sessão de iteração. Armazena a quantidade de
	 * iterações e as datas de início e da última atividade para serem persistidas.
	 */
	private static class SessaoIteracao {
		private String globalID;
		private long codUsu;
		private String resourceId;
		private long qtdIteracoes;
		private Timestamp dhInicio;
		private Timestamp dhUltimaAtividade;

		/**
		 * Start and last activity begin equal. qtdIteracoes starts at 0 and becomes 1 when the
		 * worker counts this first registration.
		 */
		public SessaoIteracao(long codUsu, String resourceId, String globalID) {
			this.globalID = globalID;
			this.codUsu = codUsu;
			this.resourceId = resourceId;
			dhInicio = new Timestamp( System.currentTimeMillis() );
			dhUltimaAtividade = dhInicio;
		}

		public void contabilizaIteracao() {
			qtdIteracoes++;
		}

	}

	/**
	 * Esta classe recebe os registros de sessões de iteração e persiste as
	 * estatísticas das sessões.
	 * 
	 * Se a sessão ainda não existir em banco, ela é inserida; caso contrário, é
	 * atualizada em batch. Após cada ciclo a thread aguarda antes de processar
	 * novamente a fila de entrada.
	 */
	private class SessaoIteracaoLifeChecker implements Runnable {

		/**
		 * Pause after every cycle, so sessions are written at most about every 10 s plus
		 * processing time.
		 */
		private static final int SLEEP_TIME = 10000; // 10 segundos

		/* Armazena as sessões de iteração dos usuários */
		private Map<Long, Map<String, SessaoIteracao>> sessoesIteracao;

		private static final int BATCH_SIZE = 100;

		private int countUpdBatchSize = 0;

		public SessaoIteracaoLifeChecker() {
			sessoesIteracao = new HashMap<>();
		}

		@Override
		public void run() {
			while (true) {
				JdbcWrapper jdbc = null;
				try {

					// Obtém uma cópia da fila de entrada do gerenciador de iterações e
					// Armazena uma cópia na lista de cópias das sessões de iteração
					obtemFilaEntrada();

					// Statements are rebuilt each cycle and closed in the finally below, so
					// nothing stays open while the thread waits or sleeps.
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();

					psExist = jdbc.getPreparedStatement( EXISTS_SQL );
					psUpd = jdbc.getPreparedStatement( UPDATE_SQL );
					psIns = jdbc.getPreparedStatement( INSERT_SQL );

					/*
					 * Para cada Map de sessões de iteração de um usuário
					 */

					for ( Map.Entry<Long, Map<String, SessaoIteracao>> usuSess : sessoesIteracao.entrySet() ) {
						ResultSet rs = null;

						SessaoIteracao sessao = null;

						try {
							/*
							 * Obtém um iterator das sessões de iteração do usuário
							 */
							Iterator<SessaoIteracao> sIte = usuSess.getValue().values().iterator();

							while ( sIte.hasNext() ) {
								sessao = sIte.next();

								psExist.setString( 1, sessao.globalID );
								rs = psExist.executeQuery();


								/*
								 * Se a sessão já existir em banco, atualiza; senão, insere
								 */
								if ( rs.next() ) {
									/* Atualiza */
									rs.getLong( 1 );
									Timestamp dbUltAtividade = rs.getTimestamp( 3 );

									// Absolute gap between this in-memory start and the last
									// activity stored in column 3. For example, a start of
									// 10:00:30 and a stored 10:00:00 give 30000 ms.
									long timeout = Math.abs( sessao.dhInicio.getTime() - dbUltAtividade.getTime() );

									psUpd.setLong( 1, sessao.qtdIteracoes );
									psUpd.setLong( 2, timeout );
									psUpd.setLong( 3, sessao.dhUltimaAtividade.getTime() );
									psUpd.setLong( 4, UM_SEGUNDO );
									psUpd.setTimestamp( 5, sessao.dhUltimaAtividade );
									psUpd.setString( 6, sessao.globalID );
									// The update statement takes globalID twice.
									psUpd.setString( 7, sessao.globalID );
									psUpd.addBatch();
									countUpdBatchSize++;
									/*
									 * Executa os registros acumulados e faz uma pausa entre as execuções em batch
									 */
									if ( countUpdBatchSize == BATCH_SIZE ) {
										psUpd.executeBatch();
										countUpdBatchSize = 0;
										Thread.sleep( 100 );
									}
								} else {
									/* Insere */
									psIns.setString( 1, sessao.globalID );
									psIns.setLong( 2, sessao.codUsu );
									psIns.setString( 3, sessao.resourceId );
									psIns.setLong( 4, sessao.qtdIteracoes );
									psIns.setLong( 5, 0L );
									psIns.setTimestamp( 6, sessao.dhInicio );
									psIns.setTimestamp( 7, sessao.dhUltimaAtividade );

									// Inserts run one at a time, never batched, each followed by a
									// 100 ms pause.
									psIns.execute();
									/*
									 * Faz uma pausa entre as execuções
									 */
									Thread.sleep( 100 );
								}
								// A session leaves memory only after its statement ran or was
								// queued. If an exception stops this user's loop, the remaining
								// sessions stay in the map and are retried next cycle with their
								// counts kept.
								sIte.remove();
							}
						} catch (Exception e) {
							// Errors are printed only when isLog() is on; otherwise the loop goes
							// silently to the next user.
							if ( ServicoSistemaMessageReceiver.isLog() ) {
								StringBuilder err = new StringBuilder();
								err.append( "Erro ao persistir sessão de iteração: " );
								err.append( "GlboalID: " );
								err.append( sessao.globalID );
								err.append( " |ResourceID: " );
								err.append( sessao.resourceId );
								err.append( " |Usuário: " );
								err.append( sessao.codUsu );
								err.append( " | " );
								System.out.println( err.toString() );
								e.printStackTrace();
							}
						} finally {
							EnvironmentUtil.close( rs );
						}
					}
					/*
					 * Executa o batch de updates que não atingiu o tamanho máximo para execução
					 */
					if ( countUpdBatchSize > 0 ) {
						psUpd.executeBatch();
						countUpdBatchSize = 0;
						Thread.sleep( 100 );
					}

				} catch (Exception e) {
					/* [Resilient code] Ignored codes */
				} finally {
					/* Close all objects */
					EnvironmentUtil.close( psExist );
					EnvironmentUtil.close( psIns );
					EnvironmentUtil.close( psUpd );
					JdbcWrapper.closeSession( jdbc );
				}
				/* Tempo de descanso (Sleep mode) */
				try {
					Thread.sleep( SLEEP_TIME );
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Obtém todos os registros de entrada das sessões encontrados na lista de
		 * entrada
		 * 
		 * Este método faz uma cópia da lista de entrada e processa no loop do método
		 * run. Os registros originais são removidos da lista de entrada para que novos
		 * registros sejam inclusos
		 * 
		 * Se a lista de entrada estiver vazia, este método trava a execução no monitor
		 * wait até receber um notify (uma nova sessão de iteração é enviada e
		 * registrada no método register)
		 * 
		 * Ao receber o notify, este método libera e obtem a cópia da lista de entrada.
		 */
		private void obtemFilaEntrada() throws InterruptedException {
			Collection<SessaoIteracao> workCopy = new ArrayList<>();
			synchronized ( filaEntrada ) {
				// Enquanto a fila estiver vazia
				while ( filaEntrada.isEmpty() ) {
					// Espera até receber o notify
					filaEntrada.wait();
				}
				// Copy and clear under the lock, so register is blocked only for the copy and not
				// during database work.
				workCopy.addAll( filaEntrada );
				// Libera todos os registros de processamento
				filaEntrada.clear();
			}
			// Para cada sessão de iteração registrada na lista de entrada
			for ( SessaoIteracao sessao : workCopy ) {
				// Obtém a lista de iterações do usuário
				Map<String, SessaoIteracao> usuarioSIs = sessoesIteracao.get( sessao.codUsu );
				// Se a lista de iterações do usuário ainda não houver sido criada,
				// ela é criada e incluída no loop de controle
				if ( usuarioSIs == null ) {
					usuarioSIs = new HashMap<>();
					sessoesIteracao.put( sessao.codUsu, usuarioSIs );
				}
				// Obtem a sessão da tela
				SessaoIteracao telaSI = usuarioSIs.get( sessao.globalID );
				// Se a sessão da tela ainda não tiver sido criada,
				// esta tela está iniciando seu controle de sessão de iterações
				if ( telaSI == null ) {
					usuarioSIs.put( sessao.globalID, sessao );
					telaSI = sessao;
				}
				// Somente é contabilizada a iteração
				telaSI.contabilizaIteracao();
			}
		}

	}
}
