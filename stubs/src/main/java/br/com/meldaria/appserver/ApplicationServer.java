/*
 * Stand-in for the application server that hosts Meldaria. It does what the host does at deployment
 * (creates the database from the schema script when it is empty, registers the hooks the code hands the
 * host, binds the entity listeners), and no more: it runs one service, scheduled action or job bean as
 * the host would, or starts the agent runtime.
 *
 *   service XxxSP.method [request-file]   request body (XML or JSON) from the file or standard input
 *   action  <ScheduledAction class> [job uid]
 *   job     <job bean class>               calls onSchedule() once
 *   agents                                 starts the agent runtime and runs until stopped
 *
 * service, action and job end the program when their run is over; action and job print whether it succeeded
 * and end with a non-zero status when it did not.
 *
 * Settings are system properties, or a meldaria.properties file in the working folder: meldaria.jdbc.url,
 * meldaria.jdbc.user, meldaria.jdbc.password (the persistence layer reads them) and meldaria.user, the
 * user whose session is opened (default SUP).
 */
package br.com.meldaria.appserver;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.ConnectionLifeCycleListener;
import br.com.meldaria.jape.core.EntityConfigurationProvider;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSessionLifeCycle;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import javax.ejb.SessionContext;

import org.cuckoo.core.JobMetadata;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.SchedulerRuntime;
import org.cuckoo.core.SchedulerRuntimeDelegation;

public class ApplicationServer {
	public static final String SCHEMA = "/db/schema.sql";
	public static final String LISTENERS = "/db/entity-listeners.properties";
	public static final String DICTIONARY = "/db/dictionary-entities.properties";
	public static final String FINDER_LISTENERS = "/db/finder-listeners.properties";
	private static final String FACADES = "br.com.meldaria.modelcore.facades.";

	private static boolean deployed;
	/** The EJB object of each bean built behind a home, as the bean's session context answers it. */
	private static final java.util.Map<Object, Object[]> EJB_OBJECTS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, Object[]>());
	/** The facades' homes by the JNDI name each declares. */
	private static java.util.Map<String, Class<?>> homes;
	/** The HTTP session of the configured user, kept across the calls of a run as the web tier keeps it. */
	private static final javax.servlet.http.HttpSession httpSession = br.com.meldaria.ws.LocalServletObjects.newSession();

	public static javax.servlet.http.HttpSession httpSession() {
		return httpSession;
	}
	private static Runnable cleanupTask;
	private static SchedulerRuntimeDelegation.ExecutionListener executionListener;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: service XxxSP.method [request-file] | action <class> [uid] | job <class> | agents");
			System.exit(2);
		}
		loadSettings(new File("meldaria.properties"));
		deploy();
		String command = args[0];
		if ("service".equals(command)) {
			String body = args.length > 2 ? new String(Files.readAllBytes(new File(args[2]).toPath()), StandardCharsets.UTF_8)
					: readAll(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			System.out.println(callService(args[1], body));
			System.exit(0);
		} else if ("action".equals(command) || "job".equals(command)) {
			// the run is over when the scheduler answers: the program ends with its outcome, as a command does
			boolean ran;
			try {
				ran = "action".equals(command) ? runScheduledAction(args[1], args.length > 2 ? args[2] : args[1]) : runJobBean(args[1]);
			} catch (Throwable t) {
				t.printStackTrace();
				System.out.println(command + " " + args[1] + ": failed: " + t);
				System.exit(1);
				return;
			}
			System.out.println(command + " " + args[1] + (ran ? ": succeeded" : ": not run (the scheduler refused it)"));
			System.exit(ran ? 0 : 1);
		} else if ("agents".equals(command)) {
			startAgents();
			Thread.currentThread().join();
		} else {
			System.err.println("unknown command: " + command);
			System.exit(2);
		}
	}

	static void loadSettings(File file) throws IOException {
		if (!file.isFile()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, props.getProperty(name));
			}
		}
	}

	/** What the host does at deployment: the database, the hooks and the entity listeners. */
	public static synchronized void deploy() throws Exception {
		if (deployed) {
			return;
		}
		// the maker's account and store services are looked for on this machine unless a setting says otherwise, and
		// keys are numbered from TGFNUM by the program's own code (the database has no numbering procedure); the server's
		// temporary folder is the system's
		for (String[] setting : new String[][] { { "account.environment", "local" }, { "store.environment", "LOCAL" },
				{ "skw.use.procedure.tgfnum", "false" }, { "jboss.server.temp.dir", System.getProperty("java.io.tmpdir") } }) {
			if (System.getProperty(setting[0]) == null) {
				System.setProperty(setting[0], setting[1]);
			}
		}
		DatabaseDriver.install();
		createDatabaseWhenEmpty();
		Jape jape = Jape.getSingleton();
		String dwf = "br.com.meldaria.modelcore.dwfdata.";
		Object hook;
		if (loadable(dwf + "GlobalEntityListenerImpl")) {
			jape.registerGlobalListener(dwf + "GlobalEntityListenerImpl");
		}
		if ((hook = newHook(dwf + "JapeSessionLifeCycleImpl")) != null) {
			jape.addSessionLifeCycle((JapeSessionLifeCycle) hook);
		}
		if ((hook = newHook(dwf + "ConnectionLifeCycleListenerImpl")) != null) {
			jape.addConnectionLifeCycleListener((ConnectionLifeCycleListener) hook);
		}
		if ((hook = newHook(dwf + "EntityConfigurationProviderImpl")) != null) {
			jape.setEntityConfigurationProvider((EntityConfigurationProvider) hook);
		}
		if ((hook = newHook("br.com.meldaria.modelcore.data.listeners.MeldariaOMTransactionListener")) != null) {
			jape.addTransactionListener(hook);
		}
		cleanupTask = (Runnable) newHook("br.com.meldaria.servicebroker.CleanupTask");
		executionListener = (SchedulerRuntimeDelegation.ExecutionListener) newHook("br.com.meldaria.scheduler.DefaultExecutionCukooListener");
		loadable("br.com.meldaria.modelcore.metadata.DataDictionaryCache");
		registerListeners(jape, LISTENERS);
		registerListeners(jape, FINDER_LISTENERS);
		registerDictionaryEntities(DICTIONARY);
		bindValueObjectInterfaces(jape);
		// the service broker of the main module, through which the code calls services directly
		new br.com.meldaria.ws.HttpServiceBroker("mge", br.com.meldaria.ws.LocalServletObjects.getServletContext());
		// the host's own schedulers, which the code looks up by name to refresh, stop and list its jobs
		for (String name : new String[] { "MeldariaDefaultScheduler", "MeldariaDefaultInternalScheduler", "MeldariaExtratorDadosScheduler",
				"MeldariaConsolidadorDadosScheduler", "MeldariaAnalisadorCrossdockingScheduler" }) {
			SchedulerRuntime.create(name, delegation(), SchedulerRuntime.Locale.PT_BR);
		}
		// the flight recorder, which the services report their operations to (its tasks run only when sysmon.* says so)
		String recorder = "br.com.meldaria.modelcore.monitoring.SnkFlightRecorder";
		if (loadable(recorder)) {
			Class.forName(recorder).getMethod("startMonitoring", File.class).invoke(null, new File(System.getProperty("user.home")));
		}
		javax.naming.spi.NamingManager.setInitialContextFactoryBuilder(ApplicationServer::contextFactory);
		// the consumer of the large-volume invoicing's pending links, which runs on a thread of its own
		Runnable pendingLinks = (Runnable) newHook(FACADES + "ProcessadorLigacoesPendentes");
		if (pendingLinks != null) {
			Thread consumer = new Thread(pendingLinks, "ProcessadorLigacoesPendentes");
			consumer.setDaemon(true);
			consumer.start();
		}
		deployed = true;
	}

	static void registerListeners(Jape jape, String resource) throws Exception {
		Properties listeners = new Properties();
		try (InputStream in = ApplicationServer.class.getResourceAsStream(resource)) {
			if (in != null) {
				listeners.load(in);
			}
		}
		for (String entity : listeners.stringPropertyNames()) {
			for (String className : listeners.getProperty(entity).split(",")) {
				Object hook = newHook(className.trim());
				// the host's entity metadata binds an entity's finder listeners and key generator as it binds its listeners
				if (hook instanceof br.com.meldaria.jape.core.FinderListener) {
					jape.registerFinderListener(entity, (br.com.meldaria.jape.core.FinderListener) hook);
				}
				if (hook instanceof br.com.meldaria.jape.KeyGenerator) {
					jape.registerKeyGenerator(entity, (br.com.meldaria.jape.KeyGenerator) hook);
				}
				if (hook instanceof br.com.meldaria.jape.event.PersistenceEventListener
						|| hook != null && !(hook instanceof br.com.meldaria.jape.core.FinderListener) && !(hook instanceof br.com.meldaria.jape.KeyGenerator)) {
					jape.registerEntityListener(entity, hook);
				}
			}
		}
	}

	/**
	 * The host's metadata of the entities whose fields are not named after their columns (the dictionary's own
	 * "dd.*" entities): entity = TABLE field:COLUMN ...; field types come from the table's columns, and the typed value object is
	 * data.vo.<Name>VO.
	 */
	static void registerDictionaryEntities(String resource) throws Exception {
		Properties entities = new Properties();
		try (InputStream in = ApplicationServer.class.getResourceAsStream(resource)) {
			if (in != null) {
				entities.load(in);
			}
		}
		try (Connection conn = Jape.getSingleton().openConnection()) {
			for (String entity : entities.stringPropertyNames()) {
				String[] def = entities.getProperty(entity).trim().split("\\s+");
				EntityMetadataImpl md = new EntityMetadataImpl(entity);
				EntityMetadataImpl.SimpleObject table = new EntityMetadataImpl.SimpleObject(entity, def[0], true);
				for (int i = 1; i < def.length; i++) {
					String[] fieldColumn = def[i].split(":");
					try (ResultSet rs = conn.getMetaData().getColumns(null, null, def[0], fieldColumn[1])) {
						if (rs.next()) {
							int sqlType = rs.getInt("DATA_TYPE");
							int type = sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.INTEGER ? EntityField.TYPE_NUMBER_ANY
									: sqlType == Types.DATE || sqlType == Types.TIMESTAMP ? EntityField.TYPE_DATETIME
									: sqlType == Types.CLOB ? EntityField.TYPE_CHAR_ARRAY : EntityField.TYPE_CHAR;
							table.addField(new EntityMetadataImpl.SimpleField(fieldColumn[0], fieldColumn[1], type, sqlType, rs.getInt("COLUMN_SIZE"), table));
						}
					}
				}
				md.addEntityObject(table);
				md.setMainObject(entity);
				EntityFacade.getDefault().registryEntity(md);
				String vo = "br.com.meldaria.modelcore.data.vo." + entity.substring(entity.indexOf('.') + 1) + "VO";
				if (loadable(vo)) {
					Jape.getSingleton().registerValueObjectInterface(entity, Class.forName(vo));
				}
			}
		}
	}

	/** The typed value objects of the dictionary's entities: vo.<table prefix>.<Entity>VO or vo.<Entity>VO. */
	static void bindValueObjectInterfaces(Jape jape) throws Exception {
		try (Connection conn = jape.openConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT NOMEINSTANCIA, NOMETAB FROM TDDINS")) {
			while (rs.next()) {
				String entity = rs.getString(1);
				String prefix = rs.getString(2).substring(0, 3).toLowerCase();
				for (String vo : new String[] { "br.com.meldaria.modelcore.dwfdata.vo." + prefix + "." + entity + "VO",
						"br.com.meldaria.modelcore.dwfdata.vo." + entity + "VO" }) {
					if (loadable(vo)) {
						jape.registerValueObjectInterface(entity, Class.forName(vo));
						break;
					}
				}
			}
		}
	}

	/** Runs the schema script when the database has no user table yet. */
	static void createDatabaseWhenEmpty() throws Exception {
		try (Connection conn = Jape.getSingleton().openConnection()) {
			try (ResultSet rs = conn.getMetaData().getTables(null, null, "TSIUSU", null)) {
				if (rs.next()) {
					return;
				}
			}
			String script;
			try (InputStream in = ApplicationServer.class.getResourceAsStream(SCHEMA)) {
				script = readAll(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			try (Statement st = conn.createStatement()) {
				for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
					if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
						st.execute(sql);
					}
				}
			}
		}
	}

	/** Calls one service as the host's broker does and answers with the response body. */
	public static String callService(String serviceName, String body) throws Exception {
		deploy();
		String trimmed = body.trim();
		String request;
		if (trimmed.startsWith("<serviceRequest") || trimmed.startsWith("{\"serviceName\"")) {
			request = trimmed;
		} else if (trimmed.startsWith("{") || trimmed.isEmpty()) {
			request = "{\"serviceName\":\"" + serviceName + "\",\"requestBody\":" + (trimmed.isEmpty() ? "{}" : trimmed) + "}";
		} else {
			request = "<serviceRequest serviceName=\"" + serviceName + "\"><requestBody>" + trimmed + "</requestBody></serviceRequest>";
		}
		ServiceContext ctx = ServiceContext.fromRequest(request, br.com.meldaria.ws.LocalServletObjects.newRequest(httpSession, null, null));
		ctx.setServiceName(serviceName);
		int dot = serviceName.lastIndexOf('.');
		Object bean = createBean(beanClass(serviceName.substring(0, dot)));
		Method method = bean.getClass().getMethod(serviceName.substring(dot + 1), ServiceContext.class);
		JapeSession.SessionHandle hnd = JapeSession.open();
		Jape jape = Jape.getSingleton();
		String response;
		try {
			ctx.setAutentication(login());
			ctx.makeCurrent();
			jape.beginTransaction();
			method.invoke(bean, ctx);
			if (rollbackOnly(bean)) {
				jape.rollback();
			} else {
				jape.commit();
			}
		} catch (Exception e) {
			if (jape.isTransactionActive()) {
				jape.rollback();
			}
			ctx.serviceFailed(e instanceof InvocationTargetException ? e.getCause() : e);
		} finally {
			response = ctx.getResponseText();
			ctx.unregistry();
			JapeSession.close(hnd);
			if (cleanupTask != null) {
				cleanupTask.run();
			}
			logout();
		}
		return response;
	}

	/** Runs a scheduled action once, as its scheduler does. */
	public static boolean runScheduledAction(String className, String jobUid) throws Exception {
		deploy();
		JobMetadata jmd = new JobMetadata(jobUid, JobMetadata.CALLBACK_SCHEDULED_ACTION, SchedulerRuntime.Locale.PT_BR);
		jmd.setDescription(className);
		jmd.setJobAction((ScheduledAction) Class.forName(className).getDeclaredConstructor().newInstance());
		return SchedulerRuntime.runOnce(jmd, delegation());
	}

	/** Runs a job bean's onSchedule() once, as the host's EJB scheduler does. */
	public static boolean runJobBean(String className) throws Exception {
		deploy();
		final Object bean = createBean(Class.forName(className));
		final Method onSchedule = bean.getClass().getMethod("onSchedule");
		JobMetadata jmd = new JobMetadata(className, JobMetadata.CALLBACK_SCHEDULED_ACTION, SchedulerRuntime.Locale.PT_BR);
		jmd.setJobAction(ctx -> {
			try {
				onSchedule.invoke(bean);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return SchedulerRuntime.runOnce(jmd, delegation());
	}

	/** Starts the agent runtime (it then runs on its own threads). */
	public static void startAgents() throws Exception {
		deploy();
		Class<?> runtime = Class.forName("br.com.meldaria.agent.AgentRuntime");
		Method init = runtime.getMethod("init");
		login();
		init.invoke(java.lang.reflect.Modifier.isStatic(init.getModifiers()) ? null : runtime.getDeclaredConstructor().newInstance());
	}

	static SchedulerRuntimeDelegation delegation() {
		SchedulerRuntimeDelegation d = new SchedulerRuntimeDelegation();
		d.setExecutionListener(executionListener);
		d.setEnvironment(new SchedulerRuntimeDelegation.Environment() {
			private final ThreadLocal<JapeSession.SessionHandle> handle = new ThreadLocal<JapeSession.SessionHandle>();

			public JobMetadata loadJob(String jobUid) {
				return null;
			}

			public java.util.Collection<JobMetadata> loadJobs() {
				return java.util.Collections.emptyList();
			}

			public SchedulerRuntimeDelegation.ConnectionHolder getConnectionHolder(JobMetadata jobMetadata) {
				return null;
			}

			public void login(JobMetadata jobMetadata) {
				try {
					ApplicationServer.login();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				handle.set(JapeSession.open());
			}

			public void logout(JobMetadata jobMetadata) {
				JapeSession.close(handle.get());
				handle.remove();
				ApplicationServer.logout();
			}

			public void runWithTransaction(JobMetadata jobMetadata, Runnable body) {
				Jape jape = Jape.getSingleton();
				try {
					jape.beginTransaction();
					body.run();
					jape.commit();
				} catch (RuntimeException e) {
					jape.rollback();
					throw e;
				} catch (Exception e) {
					jape.rollback();
					throw new IllegalStateException(e);
				}
			}

			public void runWithoutTransaction(JobMetadata jobMetadata, Runnable body) {
				body.run();
			}
		});
		return d;
	}

	/** The container's creation of a session bean: its container class where there is one. */
	public static Class<?> beanClass(String name) throws ClassNotFoundException {
		String base = name.endsWith("SP") ? name.substring(0, name.length() - 2) : name;
		for (String candidate : new String[] { name + "Session", name + "Bean", base + "SPSession", base + "SPBean", base + "sSPBean", base + "SpBean" }) {
			try {
				return Class.forName(FACADES + candidate);
			} catch (ClassNotFoundException e) {
				// next name
			}
		}
		throw new ClassNotFoundException("no service bean for " + name);
	}

	public static Object createBean(Class<?> beanClass) throws Exception {
		Object bean;
		if (java.lang.reflect.Modifier.isAbstract(beanClass.getModifiers())) {
			// as the container does for a bean class it completes: the EJB callbacks the bean leaves abstract do nothing
			javassist.util.proxy.ProxyFactory factory = new javassist.util.proxy.ProxyFactory();
			factory.setSuperclass(beanClass);
			factory.setFilter(m -> java.lang.reflect.Modifier.isAbstract(m.getModifiers()));
			bean = factory.create(new Class<?>[0], new Object[0], (self, method, proceed, args) -> null);
		} else {
			bean = beanClass.getDeclaredConstructor().newInstance();
		}
		if (bean instanceof javax.ejb.SessionBean) {
			Object[] ejbObject = new Object[1];
			((javax.ejb.SessionBean) bean).setSessionContext(sessionContext(ejbObject));
			EJB_OBJECTS.put(bean, ejbObject);
		}
		try {
			beanClass.getMethod("ejbCreate").invoke(bean);
		} catch (NoSuchMethodException e) {
			// a bean with no ejbCreate
		}
		return bean;
	}

	private static final ThreadLocal<boolean[]> ROLLBACK_ONLY = new ThreadLocal<boolean[]>();

	private static boolean rollbackOnly(Object bean) {
		boolean[] flag = ROLLBACK_ONLY.get();
		ROLLBACK_ONLY.remove();
		return flag != null && flag[0];
	}

	/** The bean's session context: rollback-only marks the call's transaction; the rest is not served here. */
	static SessionContext sessionContext(Object[] ejbObject) {
		final boolean[] flag = new boolean[1];
		ROLLBACK_ONLY.set(flag);
		return (SessionContext) Proxy.newProxyInstance(ApplicationServer.class.getClassLoader(), new Class<?>[] { SessionContext.class },
				(proxy, m, a) -> {
					if ("setRollbackOnly".equals(m.getName())) {
						flag[0] = true;
						return null;
					}
					if ("getRollbackOnly".equals(m.getName())) {
						return flag[0];
					}
					if ("getEJBObject".equals(m.getName()) && ejbObject[0] != null) {
						return ejbObject[0];
					}
					throw new IllegalStateException(m.getName() + " is not served by this host");
				});
	}

	/** The factory that a context names for itself (an LDAP directory's), else this program's naming. */
	private static javax.naming.spi.InitialContextFactory contextFactory(java.util.Hashtable<?, ?> env) throws javax.naming.NamingException {
		Object named = env == null ? null : env.get(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
		if (named == null) {
			return e -> naming();
		}
		try {
			return (javax.naming.spi.InitialContextFactory) Class.forName(named.toString()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			javax.naming.NamingException refused = new javax.naming.NoInitialContextException(named.toString());
			refused.setRootCause(e);
			throw refused;
		}
	}

	/** The container's naming: a session bean's home under its JNDI name (".../<Name>" -> facades.<Name>Home). */
	static javax.naming.Context naming() {
		return (javax.naming.Context) Proxy.newProxyInstance(ApplicationServer.class.getClassLoader(), new Class<?>[] { javax.naming.Context.class },
				(proxy, m, args) -> {
					if (!m.getName().equals("lookup")) {
						return null;
					}
					String name = String.valueOf(args[0]);
					Class<?> homeClass = homes().get(name);
					try {
						if (homeClass == null) {
							homeClass = Class.forName(FACADES + name.substring(name.lastIndexOf('/') + 1) + "Home");
						}
					} catch (ClassNotFoundException e) {
						throw new javax.naming.NameNotFoundException(name);
					}
					String bean = homeClass.getSimpleName().substring(0, homeClass.getSimpleName().length() - 4);
					return home(homeClass, bean.endsWith("Local") ? bean.substring(0, bean.length() - 5) : bean);
				});
	}

	static synchronized java.util.Map<String, Class<?>> homes() {
		if (homes == null) {
			homes = new java.util.HashMap<String, Class<?>>();
			org.reflections.Reflections facades = new org.reflections.Reflections(FACADES.substring(0, FACADES.length() - 1));
			java.util.Set<Class<?>> found = new java.util.HashSet<Class<?>>(facades.getSubTypesOf(javax.ejb.EJBHome.class));
			found.addAll(facades.getSubTypesOf(javax.ejb.EJBLocalHome.class));
			for (Class<?> home : found) {
				try {
					homes.put((String) home.getField("JNDI_NAME").get(null), home);
				} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
					// a home with no JNDI name of its own
				}
			}
		}
		return homes;
	}

	/** A home whose create(...) answers a new bean, called through its interface in a container transaction. */
	static Object home(Class<?> homeClass, String beanName) {
		return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class<?>[] { homeClass }, (home, create, createArgs) -> {
			if (create.getName().equals("getEJBMetaData")) {
				Class<?> remote = null;
				for (Method m : homeClass.getMethods()) {
					remote = m.getName().startsWith("create") ? m.getReturnType() : remote;
				}
				Class<?> remoteInterface = remote;
				return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class<?>[] { javax.ejb.EJBMetaData.class }, (md, m, a) -> m.getName().equals("getEJBHome") ? home
						: m.getName().equals("getHomeInterfaceClass") ? homeClass : m.getName().equals("getRemoteInterfaceClass") ? remoteInterface
						: m.getName().startsWith("is") ? Boolean.valueOf(m.getName().startsWith("isSession")) : null);
			}
			if (!create.getName().startsWith("create")) {
				return null;
			}
			Object bean = createBean(beanClass(beanName));
			for (Method ejbCreate : bean.getClass().getMethods()) {
				if (ejbCreate.getName().equals("ejbCreate") && createArgs != null && ejbCreate.getParameterCount() == createArgs.length) {
					invoke(ejbCreate, bean, createArgs);
				}
			}
			Object ejbObject = Proxy.newProxyInstance(homeClass.getClassLoader(), new Class<?>[] { create.getReturnType() }, (object, m, args) -> {
				Method target;
				try {
					target = bean.getClass().getMethod(m.getName(), m.getParameterTypes());
				} catch (NoSuchMethodException e) {
					return null; // the EJB object's own methods (remove, handle)
				}
				Jape jape = Jape.getSingleton();
				if (jape.isTransactionActive()) {
					return invoke(target, bean, args);
				}
				JapeSession.SessionHandle hnd = JapeSession.open();
				try {
					login();
					jape.beginTransaction();
					Object result = invoke(target, bean, args);
					jape.commit();
					return result;
				} finally {
					if (jape.isTransactionActive()) {
						jape.rollback();
					}
					JapeSession.close(hnd);
					logout();
				}
			});
			Object[] holder = EJB_OBJECTS.get(bean);
			if (holder != null) {
				holder[0] = ejbObject;
			}
			return ejbObject;
		});
	}

	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Opens the session of the configured user: AuthenticationInfo made current, user in the session context. */
	static Object login() throws Exception {
		String userName = System.getProperty("meldaria.user", "SUP");
		BigDecimal codUsu;
		BigDecimal codGrupo;
		BigDecimal codEmp;
		try (PreparedStatement ps = Jape.getSingleton().getConnection().prepareStatement("SELECT CODUSU, CODGRUPO, CODEMP FROM TSIUSU WHERE NOMEUSU = ?")) {
			ps.setString(1, userName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalStateException("no user " + userName + " in TSIUSU");
				}
				codUsu = rs.getBigDecimal(1);
				codGrupo = rs.getBigDecimal(2);
				codEmp = rs.getBigDecimal(3);
			}
		}
		Class<?> authClass = Class.forName("br.com.meldaria.modelcore.auth.AuthenticationInfo");
		Object auth = authClass.getConstructor(String.class, BigDecimal.class, BigDecimal.class, Integer.class)
				.newInstance(userName, codUsu, codGrupo, Integer.valueOf(1));
		authClass.getMethod("setLocale", String.class).invoke(auth, "pt_BR");
		authClass.getMethod("makeCurrent").invoke(auth);
		// the session's properties that the host's login sets: the authentication (also in the HTTP session), the user, the user's
		// company, now and today
		httpSession.setAttribute("usuarioLogado", auth);
		JapeSessionContext.putProperty("authInfo", auth);
		JapeSessionContext.putProperty("usuario_logado", codUsu);
		JapeSession.putProperty("usuario_logado", codUsu);
		JapeSessionContext.putProperty("emp_usu_logado", codEmp);
		JapeSessionContext.putProperty("dh_atual", new java.sql.Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new java.sql.Timestamp(com.meldaria.util.TimeUtils.getToday()));
		return auth;
	}

	static void logout() {
		try {
			Class.forName("br.com.meldaria.modelcore.auth.AuthenticationInfo").getMethod("unregistry").invoke(null);
		} catch (Exception e) {
			// no session to close
		}
	}

	private static boolean loadable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static Object newHook(String className) throws Exception {
		return loadable(className) ? Class.forName(className).getDeclaredConstructor().newInstance() : null;
	}

	static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}
}
