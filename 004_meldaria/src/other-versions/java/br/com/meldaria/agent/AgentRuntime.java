/*
 * Keeps agent descriptors in a synchronized map and one URL class loader per agent id, and
 * registers each agent as a cron job in a scheduler. init must run before any other instance
 * method: it creates the class-loader map and the scheduler that addAgent, stopAgent and the job
 * callbacks use. When the scheduler asks for a job, the environment in startScheduler builds the
 * job metadata from the descriptor. It then loads the agent class and its action through that
 * agent's loader. After each run it raises a persisted run counter and stops the agent once its
 * run limit is reached. The static checks decide whether a received agent fits this server's
 * version, OS, database and client.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.skw.environment.utils.SkwVersion;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.Properties;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;

public class AgentRuntime {
	
	private static final String logTag = BaseAgentClassLoader.decodeString("");

	/**
	 * 10 * 60000 ms is 600000 ms, ten minutes.
	 */
	public static final long INTERVALO_EXECUCAO = 10 * 60000;
	
	//PERSISTENCIA EM MEMORIA DOS AGENTES E CLASSLOADERS ATIVOS
	private Map<String, AgentDescriptor> agents = Collections.synchronizedMap(new HashMap<String, AgentDescriptor>());
	/**
	 * Keyed by agent id like agents, but a plain HashMap that stays null until init runs.
	 */
	private Map<String, AgentClassLoader> classLoaders;
	
	//INSTANCIAS DO SASID E TIMESTAMP DE QUANDO FOI ATUALIZADO
	private String sasId;
	/**
	 * Static, so the refresh time is shared by all instances. Starting at 0 makes the first
	 * fetchSasId call refresh.
	 */
	private static Long lastSasIdTime = 0L;
	/**
	 * 420000 ms, seven minutes.
	 */
	private static final long sasIdTtlMillis = 420000L;

	//OBJETOS DO SERVICO
	private AgentSyncWorker controller;
	private AgentPoller monitor;
	/**
	 * Stays null if startScheduler fails; addAgent and stopAgent then skip all job handling.
	 */
	private SchedulerRuntime scheduler;
	
	/**
	 * Returns false if the running version cannot be parsed. A null or unparsable bound is not
	 * checked. Both bounds are inclusive: a version equal to the minimum gives compareTo 0 and
	 * passes.
	 */
	public static boolean isVersionInRange(String menorVersao, String menorBuild, String maiorVersao, String maiorBuild) {
		final String rawVersion = SystemProperties.asString(BaseAgentClassLoader.decodeString(""));
		SkwVersion skwVersion = null;
		
		try {
			skwVersion = new SkwVersion(rawVersion);
		} catch (Exception e) {
			if (isLog()) e.printStackTrace();
			skwVersion = null;
		}
		
		if (skwVersion == null) return false;
		
		SkwVersion aux;

		// VERIFICA A MENOR VERSAO SUPORTADA
		aux = buildVersion(menorVersao, menorBuild);
		if (aux != null && aux.compareTo(skwVersion) > 0) {
			log(String.format(BaseAgentClassLoader.decodeString(""), skwVersion.toString(), aux.toString()));
			return false;
		}

		// VERIFICA A MAIOR VERSAO SUPORTADA
		aux = buildVersion(maiorVersao, maiorBuild);
		if (aux != null && aux.compareTo(skwVersion) < 0) {
			log(String.format(BaseAgentClassLoader.decodeString(""), skwVersion.toString(), aux.toString()));
			return false;
		}

		return true;
	}

	/**
	 * Appends the build, behind a fixed separator, only when it is non-null. A null version or a
	 * parse failure yields null, which callers treat as no bound.
	 */
	private static SkwVersion buildVersion(String version, String build) {
		if (version != null) {
			StringBuilder versionString = new StringBuilder();
			versionString.append(version);
			if (build != null) {
				versionString.append(BaseAgentClassLoader.decodeString(""));
				versionString.append(build);
			}
			try {
				return new SkwVersion(versionString.toString());
			} catch (Exception e) {
				if (isLog()) e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only the OS name is lowercased, so the pattern matches as a substring only if it is written
	 * in lowercase.
	 */
	private static boolean isOsNameMatch(String osNamePattern) {
		if (osNamePattern == null) return false;
		final String OS = System.getProperty(BaseAgentClassLoader.decodeString("")).toLowerCase();
		return OS.contains(osNamePattern);
	}

	/**
	 * Exact, case-sensitive comparison with the vendor name reported by the JDBC wrapper.
	 */
	private static boolean isDatabaseVendor(String databaseVendor) {
		if (databaseVendor == null) return false;
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDatabaseVendor().equals(databaseVendor);
	}

	/**
	 * Checks run in order and the first failure returns false. For OS and database, one fixed
	 * marker value skips the check. A null client id accepts any client.
	 */
	public static boolean isCompatible(AgentToReceive novo, String idClient) {
		if (!AgentRuntime.isVersionInRange(novo.getMinVersion(), novo.getMinVersionBuild(), novo.getMaxVersion(), novo.getMaxVersionBuild())) {
			return false;
		}

		if (!BaseAgentClassLoader.decodeString("").equals(novo.getSo()) && !AgentRuntime.isOsNameMatch(novo.getSo())) {
			return false;
		}

		if (!BaseAgentClassLoader.decodeString("").equals(novo.getDb()) && !AgentRuntime.isDatabaseVendor(novo.getDb())) {
			return false;
		}

		if ((novo.getIdCliente() != null) && (!novo.getIdCliente().equals(idClient))) {
			return false;
		}
		return true;
	}

	public static String montarDirTemp(String nomeDir) {
		// System property value, then a fixed separator, then nomeDir.
		return System.getProperty(BaseAgentClassLoader.decodeString("")) + BaseAgentClassLoader.decodeString("") + nomeDir;
	}

	/**
	 * An id that is already registered is ignored, so the existing loader and descriptor stay in
	 * place. Only the map's URL keys are used here.
	 */
	public void addAgent(AgentDescriptor agent, Map<URL, String> urlsParaBaixar){
		if(!agents.containsKey(agent.getId())) {
			try {
				
				List<URL> urls = new ArrayList<>(urlsParaBaixar.keySet());
				
				//CARREGA UM CLASSLOADER PARA ESSE AGENTE E MANTEM ACESSÍVEL DE FORMA PERSISTENTE
				this.getOrCreateClassLoader(agent.getId(), urls);
				
				//ADICIONA EM MEMORIA DE FORMA PERSISTENTE
				agents.put(agent.getId(), agent);
				
				// Without a scheduler the agent is still stored and gets its loader, but no job is
				// started.
				if (scheduler == null) return;
				
				//REINICIA O ADD DO JOB, PARA APLICAR AS MUDANCAS CAS HOUVER
				List<String> listJob = scheduler.listRunningJobs();
				// A running job is stopped first, so startJob asks the environment's loadJob for
				// fresh metadata built from the new descriptor.
				if (listJob.contains(agent.getId())) {
					scheduler.stopJob(agent.getId());
				}
				scheduler.startJob(agent.getId());
				
			} catch (Exception e) {
				System.err.println(BaseAgentClassLoader.decodeString(""));
				e.printStackTrace();
			}
		}
	}
	
	private URLClassLoader getOrCreateClassLoader(String id, List<URL> urls) {
		// An existing loader is returned as is, even if urls differ. A new one uses the calling
		// thread's context loader as parent.
		AgentClassLoader classLoader = classLoaders.get(id);
		if (classLoader == null) {
			classLoader = new AgentClassLoader(id, urls.toArray(new URL[] {}), Thread.currentThread().getContextClassLoader());
			classLoaders.put(id, classLoader);
		}
		return classLoader;
	}
	
	private void removeClassLoader(String id) {
		// Only drops the map entry; the loader is not closed here.
		URLClassLoader classLoader = classLoaders.get(id);
		if (classLoader != null) {
			classLoader = null;
			classLoaders.remove(id);
		}
	}
	
	/**
	 * TRATAMENTO PARA PEGARA O CLASSLOADER DO AGENTE E CASO NAO EXISTA LANCA UMA EXEPTION
	 */
	private ClassLoader getClassLoader(String id) {
		// Fails with a registered RuntimeException when addAgent never created a loader for this
		// id.
		ClassLoader classLoader = classLoaders.get(id);
		if (classLoader == null) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new RuntimeException(BaseAgentClassLoader.decodeString("") + id));
		}
		return classLoader;
	}
	
	/**
	 * FUNCAO PARA REQUERIR E ATUALIZAR O SAS.ID
	 */
	String fetchSasId() {
		// Refreshes when no id is cached and SAS is present, or when the last fetch is more than
		// 420000 ms old. Example: fetched at time T, a call at T+300000 returns the cached id, and
		// a call at T+420001 fetches again.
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

	public void init() {
		// Poller and worker both receive this runtime. The loader map is created before the
		// scheduler, so jobs built from then on can find their loaders.
		monitor = new AgentPoller(this);
		
		controller = new AgentSyncWorker(this);
		
		classLoaders = new HashMap<>();
		
		startScheduler();
	}

	public List<String> getIdsAtivos() {
		// Returns a new list, so callers may change it without touching the registry.
		List<String> ids = new ArrayList<>();
		for (AgentDescriptor d : agents.values()) {
			ids.add(d.getId());
		}
		return ids;
	}
	
	/**
	 * Returns the id of the first descriptor whose entry-point class equals the agent's canonical
	 * class name, or null when none matches.
	 */
	public String getAgentId(Agent newAgent) {
		String agentId = null;
		for (AgentDescriptor agentDescriptor : agents.values()) {
			if (agentDescriptor.getMainEntryPoint().getClazz().equals(newAgent.getClass().getCanonicalName())) {
				agentId = agentDescriptor.getId();
				break;
			}
		}
		return agentId;
	}

	public static boolean isLog() {
		// Logging is on only when the MBean property equals one fixed value; log and the
		// stack-trace prints depend on it.
		return BaseAgentClassLoader.decodeString("").equals(SankhyawMBeanImpl.getMBeanProperty(BaseAgentClassLoader.decodeString("")));
	}
	
	public static void log(String msg) {
		if (isLog()) {
			System.out.println(BaseAgentClassLoader.decodeString("") + msg);
		}
	}


	static class ScheduleActionImpl implements ScheduledAction {

		private Agent agent;

		ScheduleActionImpl(Agent agent) {
			this.agent = agent;
		}

		public void onTime(ScheduledActionContext ctx) {
			agent.onTime();
		}

	}

	/**
	 * Unknown ids return at once. With updateValue, two properties of the agent's persisted entity
	 * are written inside a transaction before the job is stopped. Exceptions are printed and the
	 * session is closed in finally.
	 */
	public void stopAgent(String id, boolean updateValue) {
		
		if (!agents.containsKey(id)) { 
			return;
		}
			
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			
			if (updateValue) {
				hnd = JapeSession.open();
				PersistentLocalEntity agentEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(BaseAgentClassLoader.decodeString(""), id);
				
				DynamicVO valueObject = (DynamicVO) agentEntity.getValueObject();
				
				valueObject.setProperty(BaseAgentClassLoader.decodeString(""), BaseAgentClassLoader.decodeString(""));
				valueObject.setProperty(BaseAgentClassLoader.decodeString(""), BaseAgentClassLoader.decodeString(""));
				
				// The entity is only written inside execWithTX, so the change is saved within that
				// transaction.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						agentEntity.setValueObject((EntityVO) valueObject);
					}
				});
			}

			// Job, loader and descriptor are removed only when a scheduler exists; otherwise the
			// agent stays registered.
			if (this.scheduler != null) {
				this.scheduler.stopJob(id);
				this.removeClassLoader(id);
				this.agents.remove(id);
			}
		} catch (Exception e) {
			System.out.println(BaseAgentClassLoader.decodeString(""));
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	
	public void stopAgent(String id) {
		// Defaults to writing the persisted change.
		stopAgent(id, true);
	}

	/**
	 * Answers the scheduler's class-loader requests from classLoaders, using targetName as the
	 * key, and raises a registered error when no loader is found.
	 */
	public class AgentSchedulerRuntimeDelegation extends SchedulerRuntimeDelegation {

		final AgentRuntime owner;

		public AgentSchedulerRuntimeDelegation() {
			owner = AgentRuntime.this;
		}

		@Override
		public ClassLoader getCallbackClassLoader(final String targetName) {
			ClassLoader classLoader = null;
			if ((classLoader = owner.classLoaders.get(targetName)) == null) {
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, AuthenticationException.decodeWithCallerName(""), new RuntimeException(AgenteInfo.decodeString("") + targetName));
			}
			return classLoader;
		}
	}

	/**
	 * Any failure while creating the scheduler is printed and leaves scheduler null.
	 */
	private void startScheduler() {

		final SchedulerRuntime.Locale locale = SchedulerRuntime.Locale.PT_BR;
		final AgentRuntime runtime = this;

		AgentSchedulerRuntimeDelegation runtimeDelegation;
		try {
			runtimeDelegation = new AgentSchedulerRuntimeDelegation();

			runtimeDelegation.setEnvironment(new SchedulerRuntimeDelegation.Environment() {

				// Collects ids of agents stopped after reaching their run limit.
				List<String> finalizados = new ArrayList<>();
				Map<String, Integer> vezesRodadas = new HashMap<>();

				public void logout(final JobMetadata jmd) {
				}

				public void login(final JobMetadata jmd) {
				}

				public JobMetadata loadJob(final String jobUid) {
					// For an unknown id the descriptor is null, and buildJobMetadata fails with an
					// IllegalStateException.
					AgentDescriptor agentDescriptor = agents.get(jobUid);
					JobMetadata jobMetadata = null;
					jobMetadata = buildJobMetadata(agentDescriptor);
					return jobMetadata;
				}

				public Collection<JobMetadata> loadJobs() {
					// Builds one job per registered agent. A failure for any single agent aborts
					// the whole load.
					Collection<JobMetadata> collection = new ArrayList<>();
					for (Map.Entry<String, AgentDescriptor> id : agents.entrySet()) {
						AgentDescriptor agent = id.getValue();
						collection.add(buildJobMetadata(agent));
					}

					return collection;
				}

				public SchedulerRuntimeDelegation.ConnectionHolder getConnectionHolder(final JobMetadata jobMetadata) {
					SchedulerRuntimeDelegation.ConnectionHolder connectionHolder = null;

					return connectionHolder;
				}

				public void runWithTransaction(final JobMetadata jobMetadata, final Runnable targetBusinessMethod) {
					// Raises a registered error instead of running the job.
					throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new RuntimeException(RuntimeServices.decodeString("")));
				}

				public void runWithoutTransaction(final JobMetadata jobMetadata, final Runnable targetBusinessMethod) {
					// Runs the agent, then adds one to its persisted run counter and stops it when
					// the limit is reached. Any Throwable is printed, and the session is always
					// closed.
					JapeSession.SessionHandle hnd = null;
					String id = jobMetadata.getUid();
					try {
						hnd = JapeSession.open();
						targetBusinessMethod.run();

						AgentDescriptor agentDescriptor = agents.get(id);
						int count = 0;
						try {
							
							PersistentLocalEntity agentEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(RuntimeServices.decodeString(""), agentDescriptor.getId());
							final DynamicVO valueObject = (DynamicVO) agentEntity.getValueObject();
							
							// A missing stored value counts as zero, so a stored 4 gives count 5.
							count = valueObject.asBigDecimalOrZero(BaseAgentClassLoader.decodeString("")).intValue() + 1;
							
							hnd.execWithTX(new JapeSession.TXBlock() {
								public void doWithTx() throws Exception {
									valueObject.setProperty(AgentContext.decodeString(""), valueObject.asBigDecimalOrZero(Agent.decodeString("")).add(BigDecimal.ONE));
									agentEntity.setValueObject((EntityVO) valueObject);
								}
							});
						}catch(Exception ex) {
						}
						
						int until = agentDescriptor.getMainEntryPoint().getSchedule().getUntil();
						// A limit of 0 or less never stops the agent. With limit 3 and count 3 the
						// agent stops. A limit of 1 stops after the first run whatever the count
						// is.
						if (until > 0 && (until == 1 || count >= until)) {
							// Uses the one-argument stopAgent, so the persisted properties are
							// also updated.
							AgentRuntime.this.stopAgent(jobMetadata.getUid());
							finalizados.add(id);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						JapeSession.close(hnd);
					}

				}

				/**
				 * AJUSTA O PRIMEIRO CAMPO DA EXPRESSAO CRON ANTES DE PASSAR PARA O SCHEDULE
				 */
				private String normalizeCronExpression(String triggerExp) {
					// Empty or null input is returned unchanged. The expression is split on a
					// fixed separator. When the first field equals a fixed value or contains a
					// fixed fragment, it is replaced by a fixed field. Each remaining field is
					// then appended followed by the separator, and the result is trimmed. Other
					// expressions pass through unchanged.
					String cron = triggerExp;
					if (StringUtils.isNotEmpty(triggerExp)) {
						String[] split = cron.split(BaseAgentClassLoader.decodeString(""));
						
						if(RuntimeServices.decodeString("").equals(split[0])  || split[0].contains(BaseAgentClassLoader.decodeString(""))) {
							
							StringBuilder builder = new StringBuilder();
							builder.append(RuntimeServices.decodeString(""));
							for (int i = 1; i < split.length; i++) {
								builder.append(split[i]);
								builder.append(BaseAgentClassLoader.decodeString(""));
							}
							
							cron = builder.toString().trim();
						}
					}
					return cron;
				}

				/**
				 * MONTA O JOBMETADATA DO AGENTE PARA O SCHEDULE
				 */
				private JobMetadata buildJobMetadata(AgentDescriptor agentDescriptor) {
					// The job uid is the agent id and the target name is the entry-point class
					// name. Any failure, including a null descriptor, is rethrown as a registered
					// IllegalStateException.
					JobMetadata jobMetadata = null;

					try {
						int actionType = 0;
						jobMetadata = new JobMetadata(agentDescriptor.getId(), actionType, locale);
						
						jobMetadata.setDescription(agentDescriptor.getDescription());
						jobMetadata.setTargetName(agentDescriptor.getMainEntryPoint().getClazz());
						jobMetadata.setTxType(1);
						jobMetadata.setLoginData(null);
						jobMetadata.putProperty(RuntimeServices.decodeString(""), Boolean.TRUE);

						String triggerExp = agentDescriptor.getMainEntryPoint().getSchedule().getCronExpression();
						triggerExp = normalizeCronExpression(triggerExp);
						
						// An expression that is empty after normalizing is rejected, so no job is
						// created without a trigger.
						if (StringUtils.isEmpty(triggerExp)) {
							throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new RuntimeException(RuntimeServices.decodeString("")));
						}
						jobMetadata.setTriggerExp(triggerExp);
						jobMetadata.setTriggerType(0);

						// actionType is fixed at 0, so this branch is always taken.
						if (actionType == 0) {
							// Throws when addAgent did not create a loader for this agent.
							final ClassLoader classLoader = getClassLoader(agentDescriptor.getId());
							jobMetadata.setJobAction(createScheduledAction(jobMetadata.getTargetName(), classLoader, runtime, agentDescriptor));
						} 

						jobMetadata.setDataSourceName(BaseAgentClassLoader.decodeString(""));

					} catch (Exception e) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, RuntimeServices.decodeString(""), new IllegalStateException(e));
					}

					return jobMetadata;
				}
			});

			runtimeDelegation.setJmxName(BaseAgentClassLoader.decodeString(""));

			Properties properties = new Properties();
			properties.setProperty(BaseAgentClassLoader.decodeString(""), BaseAgentClassLoader.decodeString(""));
			// The environment and JMX name must be set on the delegation before this call, since
			// create receives the delegation.
			this.scheduler = SchedulerRuntime.create(BaseAgentClassLoader.decodeString(""), runtimeDelegation, locale, BaseAgentClassLoader.decodeString(""), null, properties);
		} catch (Exception e) {
			System.out.println(BaseAgentClassLoader.decodeString(""));
			e.printStackTrace();
		}
	}

	private ScheduledAction createScheduledAction(String className, ClassLoader classLoader, AgentRuntime agentRuntime, AgentDescriptor agentDescritor) throws Exception {
		// The class is loaded through the agent's own loader, and it needs a public constructor
		// taking (AgentRuntime, AgentDescriptor).
		Class<?> clazz = classLoader.loadClass(className);

		Agent agent = (Agent) clazz.getConstructor(new Class<?>[] { AgentRuntime.class, AgentDescriptor.class }).newInstance(agentRuntime, agentDescritor);

		// A ACAO TAMBEM E CARREGADA PELO CLASSLOADER DO AGENTE
		Class<?> actionClass = classLoader.loadClass(AgentRuntime$4.class.getName());

		Constructor constructor = null;

		Constructor[] constructors2 = actionClass.getDeclaredConstructors();
		if (constructors2.length > 0) {
			// Takes the first declared constructor and makes it accessible, because the action's
			// constructor is package-private.
			constructor = constructors2[0];
			constructor.setAccessible(true);
		}

		// A class with no declared constructor ends here with a registered error that names the
		// agent class.
		if (constructor == null) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new RuntimeException(BaseAgentClassLoader.decodeString("") + className + BaseAgentClassLoader.decodeString("")));
		}

		// The constructor receives the agent, so each trigger calls that agent's onTime.
		ScheduledAction action = (ScheduledAction) constructor.newInstance(agent);

		return action;
	}

}
