package br.com.meldaria.agent;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.labs.homologacao.ArquivoUpload;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AgentRuntime {

	private Map<String, AgentClassLoader> classLoaders;
	private SchedulerRuntime scheduler;
	private AgentSyncWorker syncWorker;
	private AgentPoller poller;

	public static final long INTERVALO_EXECUCAO = 10l * 60l * 1000l; // minutos
																		// * 60
																		// seg *
																		// 1000
																		// milis

	private static final String DECODED_TEXT = AgentToReceive.decryptString("");
	private static Long lastSasIdTime = 0L;

	private static final long SAS_ID_REFRESH_MS = 7l * 1000l * 60l;
	private String sasId;

	private Map<String, AgentDescriptor> descriptors;

	public AgentRuntime() {
		descriptors = Collections.synchronizedMap(new HashMap<String, AgentDescriptor>());
	}

	public static boolean isLog() {
		return ArquivoUpload.decryptString("").equals(SankhyawMBeanImpl.getMBeanProperty(AgentToReceive.decryptString("")));
	}

	public static boolean isCompatible(AgentToReceive agent, String sasId) {
		// verifica o intervalo de versão suportado
		if (!isVersionInRange(agent.getMinVersion(), agent.getMinVersionBuild(), agent.getMaxVersion(), agent.getMaxVersionBuild())) {
			return false;
		}

		// verifica o SO
		if (!ArquivoUpload.decryptString("").equals(agent.getSo()) && !isOsCompatible(agent.getSo())) {
			return false;
		}

		// verifica o BD
		if (!AgentToReceive.decryptString("").equals(agent.getDb()) && !isDatabaseCompatible(agent.getDb())) {
			return false;
		}

		// verifica o identificador do servidor (SASID)
		if (agent.getIdCliente() != null && !agent.getIdCliente().equals(sasId)) {
			return false;
		}

		return true;
	}

	public static String montarDirTemp(String dirTemp) {
		return System.getProperty(AgentToReceive.decryptString("")) + ArquivoUpload.decryptString("") + dirTemp;
	}

	public static boolean isVersionInRange(String minVersion, String minBuild, String maxVersion, String maxBuild) {
		SkwVersion currentVersion = null;

		String serverVersion = SystemProperties.asString(AgentToReceive.decryptString(""));

		try {
			currentVersion = new SkwVersion(serverVersion);
		} catch (Exception error) {
			if (isLog()) {
				error.printStackTrace();
			}

			currentVersion = null;
		}

		if (currentVersion == null) {
			return false;
		}

		// verifica o compatibilidade de versão 'mínima'
		SkwVersion minVer = parseVersion(minVersion, minBuild);
		if (minVer != null && minVer.compareTo(currentVersion) > 0) {
			log(String.format(ArquivoUpload.decryptString(""), currentVersion.toString(), minVer.toString()));
			return false;
		}

		// verifica o compatibilidade de versão 'máxima'
		SkwVersion maxVer = parseVersion(maxVersion, maxBuild);
		if (maxVer != null && maxVer.compareTo(currentVersion) < 0) {
			log(String.format(AgentToReceive.decryptString(""), currentVersion.toString(), maxVer.toString()));
			return false;
		}

		return true;
	}

	private static boolean isOsCompatible(String so) {
		if (so == null) {
			return false;
		}
		String osName = System.getProperty(AgentToReceive.decryptString("")).toLowerCase();
		return osName.contains(so);
	}

	private static boolean isDatabaseCompatible(String dbVendor) {
		if (dbVendor == null) {
			return false;
		}

		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDatabaseVendor().equals(dbVendor);
	}

	private URLClassLoader createClassLoader(String agentId, List<URL> urls) {
		AgentClassLoader cl = classLoaders.get(agentId);

		if (cl == null) {
			cl = new AgentClassLoader(agentId, urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
			classLoaders.put(agentId, cl);
		}

		return cl;
	}

	String getSasId() {
		long now = System.currentTimeMillis();
		synchronized (lastSasIdTime) {

			if ((sasId == null && MGEUtils.isSasPresent()) || (now - lastSasIdTime) > SAS_ID_REFRESH_MS) {
				log(ArquivoUpload.decryptString(""));
				sasId = SASComm.getId();
				lastSasIdTime = System.currentTimeMillis();
				log(AgentToReceive.decryptString(""));
			}
		}

		return sasId;
	}

	private ScheduledAction createScheduledAction(String className, ClassLoader classLoader, AgentRuntime runtime, AgentDescriptor descriptor)
			throws Exception {
		Class agentClass = classLoader.loadClass(className);
		Constructor agentConstructor = agentClass.getConstructor(AgentRuntime.class, AgentDescriptor.class);
		Agent agent = (Agent) agentConstructor.newInstance(runtime, descriptor);

		Class scheduleActionClass = classLoader.loadClass(AgentScheduledAction.class.getName());

		Constructor actionConstructor = null;
		Constructor[] constructors = scheduleActionClass.getDeclaredConstructors();

		if (constructors.length > 0) {
			actionConstructor = constructors[0];
			actionConstructor.setAccessible(true);
		}

		if (actionConstructor == null) {
			throw SKError.registry(TSLevel.ERROR, ArquivoUpload.decryptString(""), new RuntimeException(
					AgentToReceive.decryptString("") + className + ArquivoUpload.decryptString("")));
		}

		return (ScheduledAction) actionConstructor.newInstance(agent);
	}

	/**
	 * Remove o classLoader do agente, caso ainda esteja registrado.
	 */
	private void removeClassLoader(String agentId) {

		if (classLoaders.get(agentId) != null) {

			@SuppressWarnings("resource")
			URLClassLoader classLoader;
			classLoader = null;
			classLoaders.remove(agentId);
		}
	}

	private ClassLoader getClassLoader(String agentId) {
		AgentClassLoader classLoader = classLoaders.get(agentId);
		if (classLoader == null) {
			throw SKError.registry(TSLevel.ERROR, AgentToReceive.decryptString(""), new RuntimeException(ArquivoUpload.decryptString("") + agentId));
		}
		return classLoader;
	}

	public void stopAgent(String id) {
		this.stopAgent(id, true);
	}

	public void stopAgent(String id, boolean updateEntity) {
		if (!descriptors.containsKey(id)) {
			return;
		}

		JapeSession.SessionHandle sessionHandle = JapeSession.open();
		try {
			if (updateEntity) {
				sessionHandle = JapeSession.open();
				final PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(ArquivoUpload.decryptString(""), id);
				final DynamicVO vo = (DynamicVO) entity.getValueObject();
				vo.setProperty(AgentToReceive.decryptString(""), ArquivoUpload.decryptString(""));
				vo.setProperty(AgentToReceive.decryptString(""), ArquivoUpload.decryptString(""));
				sessionHandle.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						entity.setValueObject((EntityVO) vo);
					}
				});
			}

			if (scheduler != null) {
				scheduler.stopJob(id);
				removeClassLoader(id);

				descriptors.remove(id);
			}
		} catch (Exception error) {
			System.out.println(AgentToReceive.decryptString(""));
			error.printStackTrace();
		} finally {
			JapeSession.close(sessionHandle);
		}
	}

	public void addAgent(AgentDescriptor agent, Map<URL, String> urls) {
		if (descriptors.containsKey(agent.getId())) {
			return;
		}

		try {
			ArrayList urlList = new ArrayList(urls.keySet());

			createClassLoader(agent.getId(), urlList);
			descriptors.put(agent.getId(), agent);

			if (scheduler == null)
				return;
			if (scheduler.listRunningJobs().contains(agent.getId()))
				scheduler.stopJob(agent.getId());
			scheduler.startJob(agent.getId());
		} catch (Exception error) {
			System.err.println(ArquivoUpload.decryptString(""));
			error.printStackTrace();
		}
	}

	public void init() {
		syncWorker = new AgentSyncWorker(this);

		poller = new AgentPoller(this);

		classLoaders = new HashMap<String, AgentClassLoader>();

		initScheduler();
	}

	private void initScheduler() {
		final SchedulerRuntime.Locale locale = SchedulerRuntime.Locale.PT_BR;
		final AgentRuntime runtime = this;
		try {

			SchedulerRuntimeDelegation delegation = new AgentSchedulerRuntimeDelegation();

			delegation.setEnvironment(new SchedulerRuntimeDelegation.Environment() {

				Map<String, Integer> vezesRodadas = new HashMap<String, Integer>();
				List<String> finalizados = new ArrayList<String>();

				@Override
				public SchedulerRuntimeDelegation.ConnectionHolder getConnectionHolder(final JobMetadata jobMetadata) {
					return null;
				}

				/**
				 * Insere um agent no scheduler.
				 */
				@Override
				public JobMetadata loadJob(final String jobUid) {
					JobMetadata jmd = null;
					AgentDescriptor agente = descriptors.get(jobUid);
					jmd = buildJobMetadata(agente);
					return jmd;
				}

				/**
				 * Insere todos os agents no scheduler.
				 */
				@Override
				public Collection<JobMetadata> loadJobs() {

					Collection<JobMetadata> jobs = new ArrayList<JobMetadata>();
					for (Map.Entry<String, AgentDescriptor> agenteEntry : descriptors.entrySet()) {
						AgentDescriptor agente = agenteEntry.getValue();
						jobs.add(buildJobMetadata(agente));
					}
					return jobs;
				}

				private JobMetadata buildJobMetadata(AgentDescriptor descriptor) {
					try {
						final int callbackType = 0;

						JobMetadata jmd = new JobMetadata(descriptor.getId(), callbackType, locale);
						jmd.setDescription(descriptor.getDescription());
						jmd.setTargetName(descriptor.getMainEntryPoint().getClazz());
						jmd.setTxType(1);
						jmd.setLoginData(null);

						String expressaoCron = normalizeCronExpression(descriptor.getMainEntryPoint().getSchedule().getCronExpression());
						if (StringUtils.isEmpty(expressaoCron)) {
							throw SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new RuntimeException(AgentResultSetProxy.decryptString("")));
						}
						jmd.setTriggerExp(expressaoCron);
						jmd.setTriggerType(0);

						if (callbackType == 0) {
							ClassLoader acl = getClassLoader(descriptor.getId());
							ScheduledAction action = createScheduledAction(jmd.getTargetName(), acl, runtime, descriptor);
							jmd.setJobAction(action);
						}

						jmd.setDataSourceName(Agent.decryptString(""));

						return jmd;
					} catch (Exception error) {
						throw SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decryptString(""), new IllegalStateException(error));
					}
				}

				/**
				 * Normaliza a expressão cron do agendamento do agente.
				 * 
				 * @param cronExpr
				 *            expressão cron original
				 * @return A expressão cron normalizada
				 */
				private String normalizeCronExpression(String cronExpr) {
					String expressaoCron = cronExpr;
					if (StringUtils.isNotEmpty(cronExpr)) {
						String[] partesCron = expressaoCron.split(Agent.decryptString(""));
						if (AgentResultSetProxy.decryptString("").equals(partesCron[0]) || partesCron[0].contains(Agent.decryptString(""))) {
							StringBuilder sb = new StringBuilder();
							sb.append(AgentResultSetProxy.decryptString(""));
							for (int i = 1; i < partesCron.length; i++) {
								sb.append(partesCron[i]);
								sb.append(Agent.decryptString(""));
							}
							expressaoCron = sb.toString().trim();
						}
					}
					return expressaoCron;
				}

				@Override
				public void runWithTransaction(final JobMetadata jobMetadata, final Runnable action) {
					throw SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decryptString(""), new RuntimeException(Agent.decryptString("")));
				}

				/**
				 * Executa o job do agente e controla o limite de execuções.
				 */
				@Override
				public void runWithoutTransaction(JobMetadata jobMetadata, final Runnable action) {
					JapeSession.SessionHandle sessionHandle = null;

					final String uid = jobMetadata.getUid();

					try {

						sessionHandle = JapeSession.open();

						action.run();

						final AgentDescriptor descritor = descriptors.get(uid);

						// Vezes rodadas
						int qtdExec = 0;
						try {
							final PersistentLocalEntity agenteEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(AgentResultSetProxy.decryptString(""),
									descritor.getId());
							final DynamicVO agenteVO = (DynamicVO) agenteEntity.getValueObject();
							qtdExec = agenteVO.asBigDecimalOrZero(Agent.decryptString("")).intValue() + 1;
							sessionHandle.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									agenteVO.setProperty(Agent.decryptString(""), agenteVO.asBigDecimalOrZero(AgentClassLoader.decryptString("")).add(BigDecimal.ONE));
									agenteEntity.setValueObject((EntityVO) agenteVO);
								}
							});
						} catch (Exception error) {
						}

						// Se tiver um máximo de vezes a serem rodadas, verifica e para.
						int until = descritor.getMainEntryPoint().getSchedule().getUntil();
						if (until > 0 && (until == 1 || qtdExec >= until)) {
							stopAgent(jobMetadata.getUid());
							finalizados.add(uid);
						}

					} catch (Throwable error) {
						error.printStackTrace();
					} finally {
						JapeSession.close(sessionHandle);
					}
				}

				@Override
				public void login(JobMetadata jmd) {

				}

				@Override
				public void logout(JobMetadata jmd) {

				}
			});

			delegation.setJmxName(AgentToReceive.decryptString(""));
			// Cria o Scheduler
			scheduler = SchedulerRuntime.create(ArquivoUpload.decryptString(""), delegation, locale, AgentToReceive.decryptString(""));

		} catch (Exception error) {
			System.out.println(ArquivoUpload.decryptString(""));
			error.printStackTrace();
		}
	}

	public String getAgentId(Agent instance) {
		AgentDescriptor descriptor = null;

		for (Iterator iterator = descriptors.values().iterator(); iterator.hasNext();) {
			AgentDescriptor ds = (AgentDescriptor) iterator.next();
			if (ds.getMainEntryPoint().getClazz().equals(instance.getClass().getCanonicalName())) {
				descriptor = ds;
				break;
			}
		}

		return descriptor.getId();
	}

	public static void log(String msg) {
		if (isLog()) {
			System.out.println(ArquivoUpload.decryptString("") + msg);
		}
	}

	private static SkwVersion parseVersion(String version, String build) {
		if (version != null) {
			StringBuilder str = new StringBuilder();
			str.append(version);

			if (build != null) {
				str.append(AgentToReceive.decryptString(""));
				str.append(build);
			}

			SkwVersion skwV = null;

			try {
				skwV = new SkwVersion(str.toString());
			} catch (Exception e) {
				if (isLog()) {
					e.printStackTrace();
				}

				skwV = null;
			}

			return skwV;
		}

		return null;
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

	public List<String> getIdsAtivos() {

		List<String> ids = new ArrayList<String>();

		Collection<AgentDescriptor> values = descriptors.values();
		Iterator<AgentDescriptor> iterator = values.iterator();

		while (iterator.hasNext()) {
			AgentDescriptor descriptor = iterator.next();
			ids.add(descriptor.getId());
		}

		return ids;
	}

	public class AgentSchedulerRuntimeDelegation extends SchedulerRuntimeDelegation {
		final AgentRuntime runtime;

		public AgentSchedulerRuntimeDelegation() {
			this.runtime = AgentRuntime.this;
		}

		@Override
		public ClassLoader getCallbackClassLoader(String agentId) {
			ClassLoader classLoader = runtime.classLoaders.get(agentId);
			if (classLoader == null) {
				throw SKError
						.registry(TSLevel.ERROR, ArquivoUpload.decryptString(""), new RuntimeException(Agent.decryptString("") + agentId));
			}
			return classLoader;
		}
	}

}
