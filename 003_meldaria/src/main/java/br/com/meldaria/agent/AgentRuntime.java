/*
 * Runs plugin agents on a cron scheduler, each inside its own class loader. addAgent builds a
 * loader from the agent's URLs, records the descriptor in agentesAtivos and starts a job under the
 * agent id. The scheduler environment turns each descriptor into JobMetadata whose action
 * instantiates the agent's main class through that loader. After each run the agent's QTDEXEC
 * counter is incremented in the database, and the schedule's until limit may stop the agent.
 * Stopping marks the record inactive, stops the job and drops the agent's loader and descriptor.
 * Static helpers decide whether a received agent fits this server's version, operating system,
 * database and client id.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.utils.SkwVersion;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntime.Locale;
import org.cuckoo.core.SchedulerRuntimeDelegation;
import org.cuckoo.core.SchedulerRuntimeDelegation.ConnectionHolder;
import org.cuckoo.core.SchedulerRuntimeDelegation.Environment;

public class AgentRuntime {

	private static final String MBEAN_LOG_PROPERTY_NAME = "agent.log";
	/**
	 * 420000 ms, seven minutes: getIdCliente refreshes the cached client id once more than this
	 * has passed since lasClientIdUpdate.
	 */
	private static final long INTERVALO_UPD_ID_CLIENTE = 7 * 60 * 1000L;
	/**
	 * 600000 ms, ten minutes.
	 */
	public static final long INTERVALO_EXECUCAO = 10 * 60 * 1000L;

	private AgentDeployer agentDeployer;
	private AgentFetcher agentFetcher;
	private SchedulerRuntime sr;
	/**
	 * Active agents keyed by descriptor id; the same id is the scheduler job uid and the key in
	 * loaderByAgent.
	 */
	private Map<String, AgentDescriptor> agentesAtivos = Collections.synchronizedMap(new HashMap<String, AgentDescriptor>());
	/**
	 * Created by init; holds one loader per agent id, added by addAgent and removed by stopAgent.
	 */
	private Map<String, AgentClassLoader> loaderByAgent;

	/**
	 * Starts at 0, so the first getIdCliente call always refreshes, since now minus 0 exceeds the
	 * interval.
	 */
	private static Long lasClientIdUpdate = 0l;

	private String idCliente;

	//INSTANCIAS DO SASID E TIMESTAMP DE QUANDO FOI ATUALIZADO
	private String sasId;
	/**
	 * Starts at 0, so the first fetchSasId call always refreshes.
	 */
	private static Long lastSasIdTime = 0L;
	/**
	 * 420000 ms, seven minutes, the same interval as INTERVALO_UPD_ID_CLIENTE.
	 */
	private static final long sasIdTtlMillis = 420000L;

	public AgentRuntime() {
	}

	/**
	 * Must run before addAgent, because loaderByAgent is null until here.
	 */
	public void init() {
		agentDeployer = new AgentDeployer(this);
		agentFetcher = new AgentFetcher(this);
		loaderByAgent = new HashMap<>();
		initScheduler();
	}

	/**
	 * If any step throws, the error is printed and sr stays null. addAgent then still registers
	 * agents but starts no job, and stopAgent leaves them in the maps.
	 */
	private void initScheduler() {
		final AgentRuntime agentRuntime = this;
		Locale schedulerRuntimeLocale = Locale.PT_BR;

		try {
			SchedulerRuntimeDelegation srp = new AgentSchedulerRuntimeDelegation();
			srp.setEnvironment(new Environment() {
				@Override
				public ConnectionHolder getConnectionHolder(JobMetadata jobMetadata) {
					return null;
				}

				Map<String, Integer> vezesRodadas = new HashMap<String, Integer>();
				// Uids of agents stopped by their until limit after a run.
				List<String> finalizados = new ArrayList<String>();

				// An id missing from agentesAtivos gives a null descriptor, and buildJobMetadata
				// then fails with IllegalStateException.
				@Override
				public JobMetadata loadJob(String jobUid) {
					AgentDescriptor agente = agentesAtivos.get(jobUid);
					JobMetadata jmd = null;
					jmd = buildJobMetadata(agente);
					return jmd;
				}

				// One bad descriptor makes the whole call throw: an empty cron, a missing loader
				// or a failing constructor is enough.
				@Override
				public Collection<JobMetadata> loadJobs() {

					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();

					for (Entry<String, AgentDescriptor> agenteEntry : agentesAtivos.entrySet()) {
						AgentDescriptor agente = agenteEntry.getValue();
						jobs.add(buildJobMetadata(agente));
					}
					return jobs;

				}

				// Maps a descriptor to an action-type-0 job with a cron trigger (trigger type 0)
				// on data source MGEDS. Its action is an instance of the main entry point class,
				// created through the agent's own loader. Any failure, including an empty cron
				// expression, is rethrown as IllegalStateException.
				private JobMetadata buildJobMetadata(AgentDescriptor descriptor) {
					JobMetadata jmd = null;
					try {
						int actionType = 0;

						jmd = new JobMetadata(descriptor.getId(), actionType, schedulerRuntimeLocale);
						jmd.setDescription(descriptor.getDescription());
						jmd.setTargetName(descriptor.getMainEntryPoint().getClazz());
						jmd.setTxType(1);
						jmd.setLoginData(null);

						String expressaoCron = normalizeCronExpression(descriptor.getMainEntryPoint().getSchedule().getCronExpression());
						if (StringUtils.isEmpty(expressaoCron)) {
							throw new RuntimeException("A empressão do cron está inválida.");
						}
						jmd.setTriggerExp(expressaoCron);
						jmd.setTriggerType(0);

						// actionType is fixed at 0 above, so the job action is always built here.
						if (actionType == 0) {
							// Throws if addAgent did not build a loader for this id.
							ClassLoader acl = getAgentClassLoader(descriptor.getId());
							ScheduledAction scheduledAction = buildScheduleAction(jmd.getTargetName(), acl, agentRuntime, descriptor);
							jmd.setJobAction(scheduledAction);
						}

						jmd.setDataSourceName("MGEDS");
						return jmd;
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}

				// Expressions starting with "*" or a step in the first field get a fixed "0" as that field
				private String normalizeCronExpression(String cronExpr) {
					String expressaoCron = cronExpr;
					if (StringUtils.isNotEmpty(cronExpr)) {
						String[] partesCron = expressaoCron.split("\\s");
						if ("*".equals(partesCron[0]) || partesCron[0].contains("/")) {
							StringBuilder sb = new StringBuilder();
							sb.append("0 ");
							for (int i = 1; i < partesCron.length; i++) {
								sb.append(partesCron[i]);
								sb.append(" ");
							}
							expressaoCron = sb.toString().trim();
							return expressaoCron;
						}
					}
					return expressaoCron;
				}

				@Override
				public void runWithTransaction(JobMetadata jobMetadata, Runnable action) {
					throw new RuntimeException("Não implementado.");
				}

				// Runs the agent inside a fresh JapeSession, then counts the run and applies the
				// schedule's until limit. Any Throwable is printed, and the session is closed in
				// finally.
				@Override
				public void runWithoutTransaction(JobMetadata jobMetadata, Runnable action) {
					SessionHandle hnd = null;
					String uid = jobMetadata.getUid();
					try {
						hnd = JapeSession.open();
						action.run();
						AgentDescriptor descritor = agentesAtivos.get(uid);
						int qtdExec = 0;
						try {
							final PersistentLocalEntity agenteEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Agente",
									descritor.getId());
							final DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();

							// qtdExec counts this run: a stored QTDEXEC of 2 gives 3. If reading
							// or saving the record throws, qtdExec stays 0, so an until limit
							// above 1 cannot stop the agent on this run.
							qtdExec = agenteVO.asBigDecimalOrZero("QTDEXEC").intValue() + 1;

							// Writes the same increment into the VO and saves it back through the
							// entity inside a transaction.
							hnd.execWithTX(new TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									agenteVO.setProperty("QTDEXEC", agenteVO.asBigDecimalOrZero("QTDEXEC").add(BigDecimal.ONE));
									agenteEntity.setValueObject((EntityVO) agenteVO);
								}
							});
						} catch (Exception e) {
						}

						// until of 0 or less means no limit, and until 1 stops after the first run
						// whatever the counter says. Otherwise the agent stops once qtdExec
						// reaches until; for example, until 3 stops after the run that brings
						// QTDEXEC to 3.
						int until = descritor.getMainEntryPoint().getSchedule().getUntil();
						if (until > 0) {
							if (until == 1) {
								stopAgent(jobMetadata.getUid());
								finalizados.add(uid);
							} else {
								if (qtdExec >= until) {
									stopAgent(jobMetadata.getUid());
									finalizados.add(uid);
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						JapeSession.close(hnd);
					}
				}

				@Override
				public void login(JobMetadata jmd) {
				}

				@Override
				public void logout(JobMetadata jmd) {
				}
			});

			srp.setJmxName("Meldaria-W:type=Agendador de plugins");

			// sr is assigned only if creation succeeds.
			sr = SchedulerRuntime.create("AgentScheduler", srp, schedulerRuntimeLocale);
		} catch (Exception e) {
			System.out.println("Erro ao iniciar scheduler de plugins");
			e.printStackTrace();
		}
	}

	/**
	 * Ignores ids already active, so a repeated addAgent changes nothing until stopAgent removes
	 * the id. Only the URL keys of agentUrls feed the class loader; the string values are not used
	 * here.
	 */
	public void addAgent(AgentDescriptor descriptor, Map<URL, String> agentUrls) {
		if (!agentesAtivos.containsKey(descriptor.getId())) {
			try {

				List<URL> listaUrls = new ArrayList<URL>(agentUrls.keySet());
				// The loader must exist before startJob, since building the job metadata and the
				// scheduler callback both look it up by id.
				buildClassLoader(descriptor.getId(), listaUrls);

				agentesAtivos.put(descriptor.getId(), descriptor);

				if (sr != null) {
					// A job listed as running under this id is stopped before startJob.
					if (sr.listRunningJobs().contains(descriptor.getId())) {
						sr.stopJob(descriptor.getId());
					}
					sr.startJob(descriptor.getId());
				}
			} catch (Exception e) {
				System.err.println("Erro ao adicionar plugin");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also marks the agent's record inactive.
	 */
	public void stopAgent(String agentId) {
		stopAgent(agentId, true);
	}

	/**
	 * Does nothing for ids that are not active. With canChangeStatus, the Agente record gets
	 * STATUS INATIVO and NOTIFICADO "N" in a transaction before the job is touched. If that
	 * throws, the error is printed and the job and maps are left as they were.
	 */
	public void stopAgent(String agentId, boolean canChangeStatus) {
		if (agentesAtivos.containsKey(agentId)) {
			SessionHandle hnd = JapeSession.open();
			try {
				if (canChangeStatus) {
					hnd = JapeSession.open();
					final PersistentLocalEntity agenteEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Agente", agentId);
					final DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
					agenteVO.setProperty("STATUS", AgentStatus.INATIVO);
					agenteVO.setProperty("NOTIFICADO", "N");
					hnd.execWithTX(new TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							agenteEntity.setValueObject((EntityVO) agenteVO);
						}
					});
				}
				// The job is stopped before its loader and descriptor are removed, because
				// scheduler callbacks look both up by id.
				if (sr != null) {
					sr.stopJob(agentId);
					finalizeClassLoader(agentId);
					agentesAtivos.remove(agentId);
				}
			} catch (Exception e) {
				System.out.println("Erro ao ler agente a ser parado no banco");
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Example: with jboss.server.temp.dir "/tmp/jb" and id "42" the result is "/tmp/jb/plugin-42";
	 * an unset property gives "null/plugin-42".
	 */
	public static String montarDirTemp(String id) {
		return new StringBuilder().append(System.getProperty("jboss.server.temp.dir")).append("/plugin-").append(id).toString();
	}

	/**
	 * Returns a new list, so callers can change it without touching agentesAtivos.
	 */
	public List<String> getIdsAtivos() {
		List<String> ids = new ArrayList<String>();
		for (AgentDescriptor descriptor : agentesAtivos.values()) {
			ids.add(descriptor.getId());
		}
		return ids;
	}

	/**
	 * True when the server version lies between the agent's minimum and maximum, both ends
	 * inclusive. Without a minimum build, versions compare as major.minor.release, and
	 * "desenvolvimento" takes the server's build: "4.2.1b300" split on "b" gives "300", so it
	 * becomes "desenvolvimentob300". That case needs a "b" in versao. With a minimum build, the
	 * bounds become version + "b" + build, and the maximum build is used only in that branch.
	 */
	public static boolean isVersionInRange(String agMinVersion, String agMinVerBuild, String agMaxVersion, String agMaxVerBuild) {
		SkwVersion skwVersion = null;
		SkwVersion minVerAgent = null;
		SkwVersion maxVerAgent = null;
		if (StringUtils.getEmptyAsNull(agMinVerBuild) == null) {
			skwVersion = new SkwVersion(SystemProperties.asString("versao"), VersionPattern.MAJOR_MINOR_RELEASE);
			String[] verSis = SystemProperties.asString("versao").split("b");
			
			if("desenvolvimento".equals(agMinVersion)){
				minVerAgent = new SkwVersion(new StringBuilder().append(agMinVersion).append("b").append(verSis[1]).toString(), VersionPattern.MAJOR_MINOR_RELEASE);
			}else{
				minVerAgent = new SkwVersion(agMinVersion, VersionPattern.MAJOR_MINOR_RELEASE);
			}
			
			if("desenvolvimento".equals(agMaxVersion)) {
				maxVerAgent = new SkwVersion(new StringBuilder().append(agMaxVersion).append("b").append(verSis[1]).toString(), VersionPattern.MAJOR_MINOR_RELEASE);
			}else{
				maxVerAgent = new SkwVersion(agMaxVersion, VersionPattern.MAJOR_MINOR_RELEASE);
			}
			
		} else {
			skwVersion = new SkwVersion(SystemProperties.asString("versao"));
			minVerAgent = new SkwVersion(new StringBuilder().append(agMinVersion).append("b").append(agMinVerBuild).toString(), VersionPattern.MAJOR_MINOR_RELEASE_b_BUILD);
			maxVerAgent = new SkwVersion(new StringBuilder().append(agMaxVersion).append("b").append(agMaxVerBuild).toString(), VersionPattern.MAJOR_MINOR_RELEASE_b_BUILD);
		}

		if (skwVersion.compareTo(minVerAgent) >= 0 && skwVersion.compareTo(maxVerAgent) <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The agent's class must be the main entry point of an active descriptor; otherwise
	 * agentDescriptor stays null and the final getId call fails.
	 */
	public String getAgentId(Agent agente) {
		AgentDescriptor agentDescriptor = null;
		for (AgentDescriptor descriptor : agentesAtivos.values()) {
			if (descriptor.getMainEntryPoint().getClazz().equals(agente.getClass().getCanonicalName())) {
				agentDescriptor = descriptor;
				break;
			}
		}
		return agentDescriptor.getId();
	}

	/**
	 * Reuses an existing loader for the id, so URLs passed later for the same id are ignored. New
	 * loaders take the calling thread's context loader as parent.
	 */
	private URLClassLoader buildClassLoader(String id, List<URL> urls) {
		AgentClassLoader acl = loaderByAgent.get(id);
		if (acl == null) {
			acl = new AgentClassLoader(id, urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
			loaderByAgent.put(id, acl);
		}
		return acl;
	}
	
	/**
	 * Unlike buildClassLoader, never creates a loader; a missing one makes the job metadata build
	 * fail.
	 */
	private ClassLoader getAgentClassLoader(String id){
		AgentClassLoader acl = loaderByAgent.get(id);
		if (acl == null) {
			throw new RuntimeException("Não existe class loader para o agent: " + id);
		} else {
			return acl;
		}
	}

	/**
	 * Removes the id's loader from loaderByAgent; unknown ids are ignored.
	 */
	private void finalizeClassLoader(String id) {
		URLClassLoader cl = loaderByAgent.get(id);
		if (cl != null) {
			cl = null;
			loaderByAgent.remove(id);
		}
	}

	/**
	 * Verifica se o MBean de log encontra-se habilitado.
	 */
	public static boolean isLog() {
		// Only the exact string "true" enables logging; null or "TRUE" do not.
		return "true".equals(SankhyawMBeanImpl.getMBeanProperty(MBEAN_LOG_PROPERTY_NAME));
	}

	/**
	 * Print CONDICIONAL de uma mensagem de log. Esta mensagem somente serah escrita no STDOUT caso o MBean de log
	 * estiver habilitado.
	 */
	public static void log(String msg) {
		if (isLog()) {
			System.out.println(new StringBuilder().append("[-agent-] ").append(msg).toString());
		}
	}

	/**
	 * Checks version range, then operating system, database vendor and client id, returning false
	 * at the first mismatch. "all" skips the OS or database check, while a null OS or database
	 * fails it. A null agent client id accepts any client.
	 */
	public static boolean isCompatible(AgentToReceive agente, String idCliente) {

		if (!isVersionInRange(agente.getMinVersion(), agente.getMinVersionBuild(), agente.getMaxVersion(), agente.getMaxVersionBuild())) {
			return false;
		}
		if (!"all".equals(agente.getSo()) && !isCurrentSo(agente.getSo())) {
			return false;
		}
		if (!"all".equals(agente.getDb()) && !isCurrentDbType(agente.getDb())) {
			return false;
		}
		if (agente.getIdCliente() != null && !(agente.getIdCliente().equals(idCliente))) {
			return false;
		}
		return true;
	}

	private static boolean isCurrentSo(String so) {
		if (so == null) {
			return false;
		}
		// Substring match on the lowercased os.name: "Windows Server" becomes "windows server",
		// which contains "win".
		return System.getProperty("os.name").toLowerCase().contains(so);
	}

	/**
	 * Hands the scheduler each job's agent loader, found by job uid, for running that job's
	 * callbacks.
	 */
	public class AgentSchedulerRuntimeDelegation extends SchedulerRuntimeDelegation {

		public ClassLoader getCallbackClassLoader(String jobUid) {
			ClassLoader cl = loaderByAgent.get(jobUid);
			if (cl == null) {
				throw new RuntimeException("Não foi encontrado um classloader para o agente id=" + jobUid);
			}
			return cl;
		}

	}

	/**
	 * Package-private, with the single declared constructor that buildScheduleAction looks up by
	 * reflection.
	 */
	static class ScheduleActionImpl implements ScheduledAction {

		private Agent agent;

		ScheduleActionImpl(Agent agent) {
			this.agent = agent;
		}

		@Override
		public void onTime(ScheduledActionContext ctx) {
			this.agent.onTime();
		}
	}

	/**
	 * The target class must implement Agent and have a public (AgentRuntime, AgentDescriptor)
	 * constructor. The new agent is wrapped in a ScheduleActionImpl whose class is loaded through
	 * the same loader. That class's first declared constructor is made accessible because it is
	 * package-private.
	 */
	private ScheduledAction buildScheduleAction(String actionTargetName, ClassLoader acl, AgentRuntime agentRuntime, AgentDescriptor descriptor) throws Exception {
		Agent agent = (Agent) acl.loadClass(actionTargetName).getConstructor(AgentRuntime.class, AgentDescriptor.class).newInstance(agentRuntime, descriptor);
		Class clazz = acl.loadClass(ScheduleActionImpl.class.getName());
		Constructor[] cons = clazz.getDeclaredConstructors();
		Constructor<ScheduleActionImpl> construtor = null;
		if (cons.length > 0) {
			construtor = (Constructor<ScheduleActionImpl>) cons[0];
			construtor.setAccessible(true);
		}
		if (construtor != null) {
			ScheduledAction scheduledAction = (ScheduledAction) construtor.newInstance(agent);
			return scheduledAction;
		} else {
			throw new RuntimeException("Construtor do agent: " + actionTargetName + " Não encontrado.");
		}
	}

	/**
	 * Exact, case-sensitive comparison with the JDBC wrapper's database vendor string.
	 */
	private static boolean isCurrentDbType(String db) {
		if (db == null) {
			return false;
		}
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		return jdbc.getDatabaseVendor().equals(db);
	}

	/**
	 * Refreshes the id from SASComm when none is cached and SAS is present, or when more than
	 * seven minutes have passed since the last refresh. Otherwise returns the cached value, which
	 * may still be null.
	 */
	String getIdCliente() {
		long now = System.currentTimeMillis();
		synchronized (lasClientIdUpdate) {
			if ((this.idCliente == null && MGEUtils.isSasPresent()) || (now - lasClientIdUpdate) > INTERVALO_UPD_ID_CLIENTE) {
				log("update idCliente...");
				this.idCliente = SASComm.getId();
				lasClientIdUpdate = System.currentTimeMillis();
				log("   ...update idCliente ok");
			}
		}
		return this.idCliente;
	}

	/**
	 * FUNCAO PARA REQUERIR E ATUALIZAR O SAS.ID
	 */
	String fetchSasId() {
		// Same caching rule as getIdCliente, with its own timestamp and the 420000 ms TTL.
		long now = System.currentTimeMillis();
		
		synchronized (lastSasIdTime) {
			if ((sasId == null && MGEUtils.isSasPresent()) || (now - lastSasIdTime > sasIdTtlMillis)) {
				
				log(BaseAgentClassLoader.decodeString(""));
				sasId = SASComm.getId();
				lastSasIdTime = System.currentTimeMillis();
				log(BaseAgentClassLoader.decodeString(""));
			}
		}
		return sasId;
	}
}
