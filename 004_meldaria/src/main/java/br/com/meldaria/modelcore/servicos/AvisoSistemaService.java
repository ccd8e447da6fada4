/*
 * Keeps an in-memory cache of system notices and of which users have read them, and answers
 * per-user queries against it. The singleton constructor runs the refresh task once on the calling
 * thread and then schedules it every 30 seconds on a single-thread executor. markAsRead updates
 * the in-memory read map at once and queues the read in a shared set. The next refresh writes the
 * queue to the database as RespostaAvisoSistema entities before it reloads notices and reads. Each
 * refresh also runs the registered custom notice contexts and caches two parameters for
 * getParameter.
 */
package br.com.meldaria.modelcore.servicos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoSistemaHelper;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoSistemaHelper.AvisoSistema;
import br.com.meldaria.modelcore.facades.avisossistema.AvisoValidacaoAppNameDataSource;
import br.com.meldaria.modelcore.facades.avisossistema.EmpresaSemLicencaAvisoCtx;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistemaCtx;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AvisoSistemaService {
	private static AvisoSistemaService singleton;

	/**
	 * Replaced as a whole by each successful refresh, so anything added through addAviso lasts
	 * only until the next reload.
	 */
	private List<AvisoSistema> avisoSistemas;
	/**
	 * Maps NUAVISO to the codes of users who read it. It is rebuilt from the database on each
	 * refresh, and markAsRead adds entries between refreshes.
	 */
	private Map<BigDecimal, Set<BigDecimal>> avisoLidoPorUsuario;

	/**
	 * Keyed by notice identifier rather than NUAVISO, holding only the two keys put in the
	 * constructor. Nothing reloads it, so its entries survive refreshes until
	 * limpaAvisoPersistente removes a user.
	 */
	private final Map<String, Set<BigDecimal>> avisoLidoPersistentesPorUsuario;
	/**
	 * Holds (NUAVISO, CODUSU) pairs waiting to be persisted. It is also the lock shared by
	 * markAsRead and the persistence step.
	 */
	private static final Set<Entry<BigDecimal, BigDecimal>> respostaAvisoSistemaPorUsuario = new HashSet<Entry<BigDecimal, BigDecimal>>();
	private static final Map<String, Object> parametersCache = new ConcurrentHashMap<String, Object>();
	private static final Set<String> parametersToLoad = new HashSet<String>();
	/**
	 * Each refresh runs every context here with a null argument.
	 */
	private final static Collection<IAvisoSistemaCtx> avisosRegistrados;

	static {
		parametersToLoad.add("global.acesso.carga.horaria.padrao");
		parametersToLoad.add("global.tempo.maximo.sessao.inativa");

		avisosRegistrados = new ArrayList<IAvisoSistemaCtx>();
		avisosRegistrados.add(new EmpresaSemLicencaAvisoCtx());
		avisosRegistrados.add(new AvisoValidacaoAppNameDataSource());
	}

	/**
	 * Loads notices whose type is not 'I' and that were created since :DATA. A notice must already
	 * be due, with a null DTNOTIFICACAO counting as today, and not expired. User-specific notices
	 * already answered in TSIRAV are excluded. A null ORDEM sorts last through the largest int,
	 * with ties ordered by creation time.
	 */
	private static final String queMsgAvisosCache =
			"SELECT\t"
					+ "AVI.CODUSU,\t"
					+ "AVI.CODGRUPO, AVI.NUAVISO, AVI.NUAVISOPAI, AVI.TITULO, AVI.DESCRICAO, AVI.IDENTIFICADOR, AVI.DHCRIACAO, AVI.IMPORTANCIA, AVI.CODUSUREMETENTE, "
					+ "USU.NOMEUSU AS NOMEREMETENTE "
					+ "FROM TSIAVI AVI "
					+ "LEFT JOIN TSIUSU USU ON(AVI.CODUSUREMETENTE = USU.CODUSU) "
					+ "WHERE "
					+ "nullValue(AVI.TIPO, 'P') <> 'I' "
					+ "AND DHCRIACAO >= :DATA "
					+ "AND onlydate(nullValue(AVI.DTNOTIFICACAO,dbDate())) <= onlydate(dbDate()) "
					+ "AND onlydate(nullValue(AVI.DTEXPIRACAO, dbDate())) >= onlydate(dbDate()) "
					+ "AND (NOT EXISTS "
					+ "(SELECT "
					+ "1 "
					+ "FROM TSIRAV RAV "
					+ "WHERE "
					+ "RAV.NUAVISO = AVI.NUAVISO AND RAV.CODUSU = AVI.CODUSU) OR AVI.CODUSU IS NULL) "
					+ "ORDER BY nullValue(AVI.ORDEM,2147483647), AVI.DHCRIACAO";

	/**
	 * Loads the read pairs only for notices with no CODUSU, within the same date window. GROUP BY
	 * collapses duplicate answers into one row per pair.
	 */
	private static final String queMsgAvisosCacheGrupoLidas =
			"SELECT RAV.NUAVISO, RAV.CODUSU "
					+ "FROM TSIRAV RAV "
					+ "    INNER JOIN TSIAVI AVI ON nullValue(AVI.TIPO, 'P') <> 'I' AND AVI.NUAVISO = RAV.NUAVISO "
					+ "WHERE \t"
					+ "AVI.DHCRIACAO >= :DATA "
					+ "AND onlydate(nullValue(AVI.DTEXPIRACAO, dbDate())) >= onlydate(dbDate()) "
					+ "AND AVI.CODUSU IS NULL "
					+ "GROUP BY\t"
					+ "RAV.NUAVISO, RAV.CODUSU";

	/**
	 * The fields are set before the first run because the task reads and replaces them directly.
	 * The first getInstance call blocks through a full database load. With a fixed delay, each
	 * later run starts 30 seconds after the previous one ends.
	 */
	private AvisoSistemaService() {
		singleton = this;
		this.avisoSistemas = Collections.emptyList();
		this.avisoLidoPorUsuario = Collections.emptyMap();

		this.avisoLidoPersistentesPorUsuario = new HashMap<>();
		this.avisoLidoPersistentesPorUsuario.put("SYS_EMPNAOLICENCIADA", Collections.synchronizedSet(new HashSet<>()));
		this.avisoLidoPersistentesPorUsuario.put("SYS_DSMSSQLAPPNAME", Collections.synchronizedSet(new HashSet<>()));

		AvisoSistemaTask avisoSistemaTask = new AvisoSistemaTask();
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		avisoSistemaTask.run();
		executor.scheduleWithFixedDelay(avisoSistemaTask, 30, 30, TimeUnit.SECONDS);
	}

	/**
	 * The lock makes only one thread construct the instance. getInstance reads the field without
	 * the lock first.
	 */
	private synchronized static void init() {
		if (singleton == null)
			new AvisoSistemaService();
	}

	public static AvisoSistemaService getInstance() {
		if (singleton == null)
			init();

		return singleton;
	}

	/**
	 * Marca um aviso de sistema como lido pelo usuario.
	 *
	 * @param nuaviso Id do aviso a ser lido
	 * @param codUsuLogado Codigo do usuario que leu o aviso
	 */
	public static void markAsRead(BigDecimal nuaviso, BigDecimal codUsuLogado) {
		// Sharing the lock with the persistence step keeps a pair from being added while the queue
		// is being written and cleared.
		synchronized (respostaAvisoSistemaPorUsuario) {
			Set<BigDecimal> usuarios = getInstance().avisoLidoPorUsuario.get(nuaviso);
			if (usuarios == null) {
				usuarios = new HashSet<>();
				getInstance().avisoLidoPorUsuario.put(nuaviso, usuarios);
			}

			// A repeated read of the same notice by the same user is queued only once.
			if (!usuarios.contains(codUsuLogado)) {
				usuarios.add(codUsuLogado);

				Entry<BigDecimal, BigDecimal> entry = new SimpleImmutableEntry<BigDecimal, BigDecimal>(nuaviso, codUsuLogado);
				respostaAvisoSistemaPorUsuario.add(entry);
			}
		}
	}

	/**
	 * Adiciona manualmente um Aviso de Sistema.
	 *
	 * @param avisoSistema Aviso a ser adicionado
	 */
	public static synchronized void addAviso(AvisoSistema avisoSistema) {
		getInstance().avisoSistemas.add(avisoSistema);
	}

	/**
	 * Passes false, which makes getAvisos' XOR keep notices with nonzero importancia and not mark
	 * them read.
	 */
	public static List<AvisoSistema> getAvisoBrowserNotification(BigDecimal codUsuLogado, BigDecimal codGrupoUsuLogado) {
		AvisoSistemaService instance = getInstance();
		return instance.getAvisos(codUsuLogado, codGrupoUsuLogado, false);
	}

	/**
	 * Passes true, which makes getAvisos keep notices whose importancia is 0 and mark each
	 * returned one as read.
	 */
	public static List<AvisoSistema> getAvisosUrgentes(BigDecimal codUsuLogado, BigDecimal codGrupoUsuLogado) {
		AvisoSistemaService instance = getInstance();
		return instance.getAvisos(codUsuLogado, codGrupoUsuLogado, true);
	}

	/**
	 * Remove o usuario das listas de avisos lidos, permitindo que os mesmos possam
	 * ser lidos mais de uma vez
	 */
	public static synchronized void limpaAvisoPersistente(BigDecimal codUsuLogado) {
		// After removal, avisoLido returns false once more for that user on the identifier-keyed
		// notices.
		Map<String, Set<BigDecimal>> avisosPersistentes = getInstance().avisoLidoPersistentesPorUsuario;
		for (Set<BigDecimal> usuarios : avisosPersistentes.values()) {
			usuarios.remove(codUsuLogado);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getParameter(String parameterName) {
		// Returns null when the parameter was absent at the last refresh. A mismatched T fails
		// with ClassCastException at the caller's assignment.
		return (T)parametersCache.get(parameterName);
	}

	/*
	 * Obtem os avisos ativos para o usuario logado.
	 */
	private List<AvisoSistema> getAvisos(BigDecimal codUsuLogado, BigDecimal codGrupoUsuLogado, boolean urgentes) {
		List<AvisoSistema> avisoSistemas = new ArrayList<AvisoSistema>();

		for (AvisoSistema avisoSistema : this.avisoSistemas) {
			// With urgentes true, importancia 0 gives true ^ false = true and the notice is kept,
			// while importancia 2 gives true ^ true = false. With urgentes false the choice
			// inverts.
			boolean avisoUrgente = urgentes ^ (avisoSistema.getImportancia() != 0);
			if (avisoUrgente && avisoPertenceAoUsuario(avisoSistema, codUsuLogado, codGrupoUsuLogado)) {
				avisoSistemas.add(avisoSistema);
				if (urgentes)
					markAsRead(avisoSistema.getNuaviso(), codUsuLogado);
			}
		}

		return avisoSistemas;
	}

	private boolean avisoPertenceAoUsuario(AvisoSistema avisoSistema, BigDecimal codUsuLogado, BigDecimal codGrupoUsuLogado) {
		// Short-circuiting means avisoLido, which has a side effect, runs only for notices aimed
		// at this user. A notice with a user or group code needs a non-null matching argument,
		// since compareTo is called on it.
		return ((
				avisoSistema.ehParaTodos()
				|| (avisoSistema.getCodUsuario() != null && codUsuLogado.compareTo(avisoSistema.getCodUsuario()) == 0)
				|| (avisoSistema.getCodGrupo() != null && codGrupoUsuLogado.compareTo(avisoSistema.getCodGrupo()) == 0))

				// Verifica se o aviso nao foi lido
				&& !avisoLido(avisoSistema, codUsuLogado));
	}

	private boolean avisoLido(AvisoSistema avisoSistema, BigDecimal codUsuLogado) {
		// Se o aviso for de empresa não licenciada/app name
		// so marca como lido uma unica vez
		Set<BigDecimal> usuarios = avisoLidoPersistentesPorUsuario.get(avisoSistema.getIdentificador());
		// For identifier-keyed notices, the first check records the user and returns false, so the
		// notice shows once. Later checks return true.
		if (usuarios != null) {
			boolean contains = usuarios.contains(codUsuLogado);
			if (!contains)
				usuarios.add(codUsuLogado);
			return contains;
		}

		// Other notices fall back to the NUAVISO read map. User-specific notices already answered
		// are filtered out by the query itself.
		usuarios = avisoLidoPorUsuario.get(avisoSistema.getNuaviso());
		if (usuarios != null) {
			return usuarios.contains(codUsuLogado);
		}

		return false;
	}

	private class AvisoSistemaTask implements Runnable {
		@Override
		public void run() {
			// Both start as null so the finally block closes only what was opened.
			SessionHandle hnd = null;
			JdbcWrapper jdbc = null;

			try {
				hnd = JapeSession.open();

				// Persiste os avisos lidos
				persisteRespostaAvisoSistema(hnd);

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				// Taking abs and negating makes the sign of the setting irrelevant: 7 or -7 both
				// search back 7 days.
				int quantidadeDiasBusca = - Math.abs(MGECoreParameter.getParameterAsInt("mge.core.avisosistema.diasexipira"));
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, quantidadeDiasBusca);
				Timestamp parametroDias = new Timestamp(calendar.getTimeInMillis());

				// Popula os avisos
				avisoSistemas = populateAvisos(jdbc, parametroDias);
				avisoLidoPorUsuario = populateLidos(jdbc, parametroDias);

				// Executa os avisos customizados
				for (IAvisoSistemaCtx avisoCtx : avisosRegistrados)
					avisoCtx.executar(null);

				// Carrega os parametros necessarios para o servico
				for (String parameterName : parametersToLoad) {
					Object parameterValue = MGECoreParameter.getParameter(parameterName);
					if (parameterValue != null) {
						// ConcurrentHashMap rejects null values, so a missing parameter is removed
						// instead of stored.
						parametersCache.put(parameterName, parameterValue);
					} else {
						parametersCache.remove(parameterName);
					}
				}
			} catch (Exception e) {
				// Catching here keeps the fixed-delay schedule alive, since an exception escaping
				// run would cancel later runs. Cached data keeps whatever the completed steps
				// assigned.
				e.printStackTrace();
				return;
			} finally {
				JapeSession.close(hnd);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		private void persisteRespostaAvisoSistema(SessionHandle hnd) throws Exception {
			// The queue is cleared only after every entity is created. If one creation throws,
			// clear is skipped and the pairs stay queued for the next run.
			hnd.execWithTX(new TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					synchronized (respostaAvisoSistemaPorUsuario) {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

						for (Entry<BigDecimal, BigDecimal> entry : respostaAvisoSistemaPorUsuario) {
							DynamicVO respostaAvisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaAvisoSistema");
							respostaAvisoSistema.setProperty("NUAVISO", entry.getKey());
							respostaAvisoSistema.setProperty("CODUSU", entry.getValue());

							dwfEntityFacade.createEntity("RespostaAvisoSistema", (EntityVO) respostaAvisoSistema);
						}

						respostaAvisoSistemaPorUsuario.clear();
					}
				}
			});
		}

		/**
		 * Maps each row to an AvisoSistema in query order. It expects DHCRIACAO to be non-null,
		 * since getTime is called on it.
		 */
		private List<AvisoSistema> populateAvisos(JdbcWrapper jdbc, Timestamp parametroDias) throws Exception {
			NativeSql queAvisosDisponiveis = new NativeSql(jdbc);
			queAvisosDisponiveis.appendSql(queMsgAvisosCache);
			queAvisosDisponiveis.setNamedParameter("DATA", parametroDias);

			ResultSet rsQueAvisosDisponiveis = null;
			List<AvisoSistema> avisos = new ArrayList<AvisoSistema>();

			try {
				rsQueAvisosDisponiveis = queAvisosDisponiveis.executeQuery();
				while (rsQueAvisosDisponiveis.next()) {
					AvisoSistema aviso = new AvisoSistema();
					aviso.setCodUsuario(rsQueAvisosDisponiveis.getBigDecimal("CODUSU"));
					aviso.setCodGrupo(rsQueAvisosDisponiveis.getBigDecimal("CODGRUPO"));
					aviso.setImportancia(rsQueAvisosDisponiveis.getInt("IMPORTANCIA"));
					aviso.setNuaviso(rsQueAvisosDisponiveis.getBigDecimal("NUAVISO"));
					aviso.setNuavisoPai(rsQueAvisosDisponiveis.getBigDecimal("NUAVISOPAI"));
					aviso.setTitulo(rsQueAvisosDisponiveis.getString("TITULO"));
					aviso.setDescricao(rsQueAvisosDisponiveis.getString("DESCRICAO"));
					aviso.setCodRemetente(rsQueAvisosDisponiveis.getBigDecimal("CODUSUREMETENTE"));
					aviso.setNomeRemetente(rsQueAvisosDisponiveis.getString("NOMEREMETENTE"));
					aviso.setIdentificador(rsQueAvisosDisponiveis.getString("IDENTIFICADOR"));
					Timestamp dtCriacao = rsQueAvisosDisponiveis.getTimestamp("DHCRIACAO");
					aviso.setDtCriacao(AvisoSistemaHelper.getDataAmigavel(dtCriacao)); //Obtem a data amigável para a descrição do aviso
					aviso.setLongDtCriacao(dtCriacao.getTime()); //Guarda a data de criação em milissegundos

					avisos.add(aviso);
				}
			} finally {
				// The result set and the statement are released even when mapping a row throws.
				if (rsQueAvisosDisponiveis != null)
					rsQueAvisosDisponiveis.close();

				NativeSql.releaseResources(queAvisosDisponiveis);
			}

			return avisos;
		}

		/**
		 * Groups the read pairs into NUAVISO mapped to a set of user codes, in the shape avisoLido
		 * looks up.
		 */
		private Map<BigDecimal, Set<BigDecimal>> populateLidos(JdbcWrapper jdbc, Timestamp parametroDias) throws Exception {
			NativeSql queAvisosDisponiveis = new NativeSql(jdbc);
			queAvisosDisponiveis.appendSql(queMsgAvisosCacheGrupoLidas);
			queAvisosDisponiveis.setNamedParameter("DATA", parametroDias);

			ResultSet rsQueAvisosDisponiveis = null;
			Map<BigDecimal, Set<BigDecimal>> lidos = new HashMap<>();

			try {
				rsQueAvisosDisponiveis = queAvisosDisponiveis.executeQuery();
				while (rsQueAvisosDisponiveis.next()) {
					BigDecimal nuAviso = rsQueAvisosDisponiveis.getBigDecimal("NUAVISO");

					Set<BigDecimal> usuarios = lidos.get(nuAviso);
					if (usuarios == null) {
						usuarios = new HashSet<>();
						lidos.put(nuAviso, usuarios);
					}

					BigDecimal codUsuario = rsQueAvisosDisponiveis.getBigDecimal("CODUSU");
					usuarios.add(codUsuario);
				}
			} finally {
				if (rsQueAvisosDisponiveis != null)
					rsQueAvisosDisponiveis.close();

				NativeSql.releaseResources(queAvisosDisponiveis);
			}

			return lidos;
		}
	}
}
