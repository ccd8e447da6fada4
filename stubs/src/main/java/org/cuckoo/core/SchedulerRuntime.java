// Replacement for org.cuckoo.core.SchedulerRuntime (job scheduler library, not served by any registry).
package org.cuckoo.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronExpression;

/**
 * A named job scheduler. Its jobs come from the delegation's Environment (loadJobs at creation,
 * loadJob on startJob/refreshJob); each job fires on its trigger (a cron expression or an interval
 * such as "min:15") and runs its ScheduledAction's onTime between the environment's login and
 * logout, inside runWithTransaction or runWithoutTransaction as the job's txType says, once the
 * delegation's ExecutionListener (when there is one) allows it. A job does not overlap itself: a
 * firing that comes while the previous run goes on is skipped.
 *
 * Settings (the properties given to create, else system properties): "cuckoo.threads", the number
 * of worker threads (default 4).
 */
public class SchedulerRuntime {

	public enum Locale {
		PT_BR("Agendador", "job(s)", "gatilho", "proxima execucao", "ultima execucao", "em execucao", "pausado");

		private final String[] labels;

		Locale(String... labels) {
			this.labels = labels;
		}

		String label(int index) {
			return labels[index];
		}
	}

	/** Interval triggers: a unit and a number at the end, as "sec:30", "min:15" or "hour:2". */
	private static final Pattern INTERVAL = Pattern.compile("(sec|min|hour):(\\d+)$", Pattern.CASE_INSENSITIVE);

	private static final Map<String, SchedulerRuntime> REGISTRY = new ConcurrentHashMap<String, SchedulerRuntime>();

	private static final Set<String> PAUSED = ConcurrentHashMap.newKeySet();

	private String name;
	private SchedulerRuntimeDelegation delegation;
	private Locale locale = Locale.PT_BR;
	private String dataSourceName;
	private Properties properties = new Properties();
	private ScheduledExecutorService executor;
	private boolean ownExecutor;

	private final Map<String, ScheduledJob> jobs = new ConcurrentHashMap<String, ScheduledJob>();
	private final Map<String, ScheduledAction> actionCache = new ConcurrentHashMap<String, ScheduledAction>();
	private final Map<String, JobMetadata> runningJobs = new ConcurrentHashMap<String, JobMetadata>();
	private final Map<String, Date> lastRuns = new ConcurrentHashMap<String, Date>();

	/**
	 * For subclasses that forward the operations elsewhere; a scheduler that runs jobs comes from create.
	 */
	protected SchedulerRuntime() {
	}

	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation delegation, Locale locale) {
		return create(name, delegation, locale, null, null, null);
	}

	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation delegation, Locale locale, String dataSourceName) {
		return create(name, delegation, locale, dataSourceName, null, null);
	}

	/**
	 * Creates the scheduler, registers it under its name (stopping one registered before under the
	 * same name) and schedules every job of the environment's loadJobs.
	 *
	 * @param executor the executor that runs the jobs; null makes the scheduler its own, which stop() ends.
	 * @param properties settings ("cuckoo.threads"); may be null.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation delegation, Locale locale, String dataSourceName,
			ScheduledExecutorService executor, Properties properties) {
		if (name == null) {
			throw new IllegalArgumentException("scheduler name is null");
		}
		if (delegation == null || delegation.getEnvironment() == null) {
			throw new IllegalArgumentException("scheduler " + name + " has no delegation environment");
		}
		SchedulerRuntime runtime = new SchedulerRuntime();
		runtime.name = name;
		runtime.delegation = delegation;
		runtime.locale = locale == null ? Locale.PT_BR : locale;
		runtime.dataSourceName = dataSourceName;
		if (properties != null) {
			runtime.properties.putAll(properties);
		}
		if (executor != null) {
			runtime.executor = executor;
		} else {
			runtime.executor = newExecutor(runtime.threadNamePrefix(), runtime.intSetting("cuckoo.threads", 4));
			runtime.ownExecutor = true;
		}
		SchedulerRuntime old = REGISTRY.put(name, runtime);
		if (old != null && old != runtime) {
			old.stop();
		}
		runtime.loadAllJobs();
		return runtime;
	}

	public static SchedulerRuntime getRegisteredScheduler(String name) {
		return name == null ? null : REGISTRY.get(name);
	}

	/**
	 * Pauses the job in every scheduler: its firings are skipped until resumeJob.
	 */
	public static void pauseJobInSchedules(String jobUid) {
		PAUSED.add(jobUid);
	}

	public static void resumeJob(String jobUid) {
		PAUSED.remove(jobUid);
	}

	public static boolean isJobPaused(String jobUid) {
		return PAUSED.contains(jobUid);
	}

	/**
	 * Runs the job once, now, on the calling thread, as a firing of a scheduler with this delegation
	 * would (ExecutionListener, login, runWith(out)Transaction, onTime, logout). An exception of the
	 * job reaches the caller.
	 *
	 * @return false when the job was not run (paused, or refused by the ExecutionListener).
	 */
	public static boolean runOnce(JobMetadata jobMetadata, SchedulerRuntimeDelegation delegation) {
		if (delegation == null || delegation.getEnvironment() == null) {
			throw new IllegalArgumentException("no delegation environment to run job " + jobMetadata);
		}
		SchedulerRuntime runtime = new SchedulerRuntime();
		runtime.name = "runOnce";
		runtime.delegation = delegation;
		runtime.locale = jobMetadata.getLocale() == null ? Locale.PT_BR : jobMetadata.getLocale();
		return runtime.execute(jobMetadata);
	}

	/**
	 * Runs the job of this scheduler's environment with that uid once, now, on the calling thread
	 * (see runOnce); its schedule is unchanged.
	 */
	public boolean runJob(String jobUid) {
		JobMetadata jmd = environment().loadJob(jobUid);
		if (jmd == null) {
			throw new IllegalStateException("Job " + jobUid + " not found in scheduler " + name);
		}
		return execute(jmd);
	}

	public String getName() {
		return name;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public SchedulerRuntimeDelegation getDelegation() {
		return delegation;
	}

	/**
	 * Loads the job from the environment and schedules it (again, when it was scheduled).
	 */
	public void startJob(String jobUid) {
		JobMetadata jmd = environment().loadJob(jobUid);
		if (jmd == null) {
			throw new IllegalStateException("Job " + jobUid + " not found in scheduler " + name);
		}
		schedule(jmd);
	}

	public void stopJob(String jobUid) {
		ScheduledJob job = jobs.remove(jobUid);
		if (job != null) {
			job.cancel();
		}
	}

	/**
	 * Stops the job, forgets its action instance and loads it again from the environment; a job the
	 * environment no longer gives stays stopped.
	 */
	public void refreshJob(String jobUid) {
		stopJob(jobUid);
		actionCache.remove(jobUid);
		JobMetadata jmd = environment().loadJob(jobUid);
		if (jmd != null) {
			schedule(jmd);
		}
	}

	public void refreshAllJobs() {
		for (String uid : new ArrayList<String>(jobs.keySet())) {
			stopJob(uid);
		}
		actionCache.clear();
		loadAllJobs();
	}

	/**
	 * Stops every job, ends the scheduler's own executor and unregisters it.
	 */
	public void stop() {
		for (String uid : new ArrayList<String>(jobs.keySet())) {
			stopJob(uid);
		}
		if (ownExecutor && executor != null) {
			executor.shutdownNow();
		}
		if (name != null) {
			REGISTRY.remove(name, this);
		}
	}

	/**
	 * Forgets the action instances made from target classes of jobs whose property "moduleID" is this
	 * module (all of them when moduleID is null), so that the next firing loads the class again.
	 */
	public void clearCache(String moduleID) {
		if (moduleID == null) {
			actionCache.clear();
			return;
		}
		for (ScheduledJob job : jobs.values()) {
			Object jobModule = job.jmd.getProperty("moduleID");
			if (jobModule != null && moduleID.equals(String.valueOf(jobModule))) {
				actionCache.remove(job.jmd.getUid());
			}
		}
	}

	/**
	 * One line per scheduled job: uid, description, trigger, next and last run, and whether it is
	 * paused or running.
	 */
	public String listJobs() {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append(locale.label(0)).append(' ').append(name).append(": ").append(jobs.size()).append(' ').append(locale.label(1)).append('\n');
		for (ScheduledJob job : new TreeMap<String, ScheduledJob>(jobs).values()) {
			String uid = job.jmd.getUid();
			sb.append(uid);
			if (job.jmd.getDescription() != null) {
				sb.append(" - ").append(job.jmd.getDescription());
			}
			sb.append(" | ").append(locale.label(2)).append(": ").append(job.jmd.getTriggerExp());
			Date next = job.nextFire;
			sb.append(" | ").append(locale.label(3)).append(": ").append(next == null ? "-" : fmt.format(next));
			Date last = lastRuns.get(uid);
			sb.append(" | ").append(locale.label(4)).append(": ").append(last == null ? "-" : fmt.format(last));
			if (PAUSED.contains(uid)) {
				sb.append(" | ").append(locale.label(6));
			}
			if (runningJobs.containsKey(uid)) {
				sb.append(" | ").append(locale.label(5));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * The uids of the jobs running now, one per line.
	 */
	public String listRunningJobs() {
		StringBuilder sb = new StringBuilder();
		for (JobMetadata jmd : runningJobs.values()) {
			sb.append(jmd.getUid());
			if (jmd.getDescription() != null) {
				sb.append(" - ").append(jmd.getDescription());
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private SchedulerRuntimeDelegation.Environment environment() {
		if (delegation == null || delegation.getEnvironment() == null) {
			throw new IllegalStateException("Scheduler " + name + " has no environment");
		}
		return delegation.getEnvironment();
	}

	private void loadAllJobs() {
		Collection<JobMetadata> all = environment().loadJobs();
		if (all == null) {
			return;
		}
		for (JobMetadata jmd : all) {
			if (jmd == null) {
				continue;
			}
			try {
				schedule(jmd);
			} catch (RuntimeException e) {
				System.err.println("[" + name + "] job " + jmd.getUid() + " not scheduled: " + e.getMessage());
			}
		}
	}

	private void schedule(JobMetadata jmd) {
		if (executor == null) {
			throw new IllegalStateException("Scheduler " + name + " does not run jobs");
		}
		Trigger trigger = Trigger.of(jmd);
		ScheduledJob job = new ScheduledJob(jmd, trigger);
		ScheduledJob old = jobs.put(jmd.getUid(), job);
		if (old != null) {
			old.cancel();
		}
		job.scheduleNext();
	}

	/**
	 * One run of the job on the calling thread.
	 *
	 * @return false when the run was skipped.
	 */
	private boolean execute(final JobMetadata jmd) {
		String uid = jmd.getUid();
		if (PAUSED.contains(uid)) {
			return false;
		}
		SchedulerRuntimeDelegation.ExecutionListener listener = delegation.getExecutionListener();
		if (listener != null && !listener.canExecute(jmd)) {
			return false;
		}
		if (runningJobs.putIfAbsent(uid, jmd) != null) {
			return false;
		}
		try {
			SchedulerRuntimeDelegation.Environment env = environment();
			final ScheduledAction action = resolveAction(jmd);
			lastRuns.put(uid, new Date());
			env.login(jmd);
			SchedulerRuntimeDelegation.ConnectionHolder holder = null;
			try {
				holder = env.getConnectionHolder(jmd);
				final ScheduledActionContext ctx = new ScheduledActionContext(jmd, this, holder);
				Runnable body = new Runnable() {
					public void run() {
						action.onTime(ctx);
					}
				};
				if (jmd.getTxType() == JobMetadata.TX_NONE) {
					env.runWithoutTransaction(jmd, body);
				} else {
					env.runWithTransaction(jmd, body);
				}
			} finally {
				try {
					if (holder != null) {
						holder.release();
					}
				} finally {
					env.logout(jmd);
				}
			}
			return true;
		} finally {
			runningJobs.remove(uid);
		}
	}

	private ScheduledAction resolveAction(JobMetadata jmd) {
		if (jmd.getJobAction() != null) {
			return jmd.getJobAction();
		}
		ScheduledAction cached = actionCache.get(jmd.getUid());
		if (cached != null) {
			return cached;
		}
		String target = jmd.getTargetName();
		if (target == null || target.trim().isEmpty()) {
			throw new IllegalStateException("Job " + jmd.getUid() + " has neither an action nor a target class");
		}
		try {
			ClassLoader loader = delegation.getCallbackClassLoader(target.trim());
			Class<?> clazz = Class.forName(target.trim(), true, loader);
			Object instance = clazz.getDeclaredConstructor().newInstance();
			if (!(instance instanceof ScheduledAction)) {
				throw new IllegalStateException("Class " + target + " of job " + jmd.getUid() + " is not a " + ScheduledAction.class.getName());
			}
			ScheduledAction action = (ScheduledAction) instance;
			actionCache.put(jmd.getUid(), action);
			return action;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the action " + target + " of job " + jmd.getUid(), e);
		}
	}

	private String threadNamePrefix() {
		String jmx = delegation == null ? null : delegation.getJmxName();
		return (jmx != null && !jmx.isEmpty()) ? jmx : "cuckoo-" + name;
	}

	private int intSetting(String key, int def) {
		String v = properties.getProperty(key, System.getProperty(key));
		if (v == null) {
			return def;
		}
		try {
			int n = Integer.parseInt(v.trim());
			return n > 0 ? n : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static ScheduledExecutorService newExecutor(final String prefix, int threads) {
		final AtomicInteger count = new AtomicInteger();
		ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(threads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		ex.setRemoveOnCancelPolicy(true);
		return ex;
	}

	/**
	 * A scheduled job: fires at its trigger's next time, runs, then takes the following time.
	 */
	private final class ScheduledJob implements Runnable {

		final JobMetadata jmd;
		final Trigger trigger;
		volatile boolean cancelled;
		volatile ScheduledFuture<?> future;
		volatile Date nextFire;

		ScheduledJob(JobMetadata jmd, Trigger trigger) {
			this.jmd = jmd;
			this.trigger = trigger;
		}

		synchronized void scheduleNext() {
			if (cancelled) {
				return;
			}
			Date now = new Date();
			Date next = trigger.next(now);
			nextFire = next;
			if (next == null) {
				jobs.remove(jmd.getUid(), this);
				return;
			}
			future = executor.schedule(this, Math.max(0L, next.getTime() - now.getTime()), TimeUnit.MILLISECONDS);
		}

		synchronized void cancel() {
			cancelled = true;
			nextFire = null;
			if (future != null) {
				future.cancel(false);
			}
		}

		public void run() {
			if (cancelled) {
				return;
			}
			try {
				execute(jmd);
			} catch (Throwable t) {
				System.err.println("[" + name + "] job " + jmd.getUid() + " failed: " + t);
				t.printStackTrace();
			} finally {
				scheduleNext();
			}
		}
	}

	/**
	 * When a job fires: a Quartz cron expression (an optional one-letter prefix such as "C:" is
	 * dropped, and the five-field form without seconds is accepted) or a fixed interval.
	 */
	static final class Trigger {

		private final CronExpression cron;
		private final long intervalMillis;

		private Trigger(CronExpression cron, long intervalMillis) {
			this.cron = cron;
			this.intervalMillis = intervalMillis;
		}

		static Trigger of(JobMetadata jmd) {
			String exp = jmd.getTriggerExp();
			if (exp == null || exp.trim().isEmpty()) {
				throw new IllegalStateException("Job " + jmd.getUid() + " has no trigger expression");
			}
			exp = exp.trim();
			Matcher m = INTERVAL.matcher(exp);
			if (m.find()) {
				long n = Long.parseLong(m.group(2));
				if (n <= 0) {
					throw new IllegalStateException("Job " + jmd.getUid() + ": interval must be positive: " + exp);
				}
				String unit = m.group(1).toLowerCase();
				long unitMillis = "sec".equals(unit) ? 1000L : "min".equals(unit) ? 60000L : 3600000L;
				return new Trigger(null, n * unitMillis);
			}
			if (jmd.getTriggerType() == JobMetadata.TRIGGER_INTERVAL) {
				throw new IllegalStateException("Job " + jmd.getUid() + ": not an interval (sec|min|hour:N): " + exp);
			}
			try {
				return new Trigger(new CronExpression(toQuartz(exp)), 0L);
			} catch (ParseException e) {
				throw new IllegalStateException("Job " + jmd.getUid() + ": bad cron expression '" + exp + "': " + e.getMessage(), e);
			}
		}

		static String toQuartz(String exp) {
			if (exp.length() > 2 && Character.isLetter(exp.charAt(0)) && exp.charAt(1) == ':') {
				exp = exp.substring(2).trim();
			}
			String[] f = exp.split("\\s+");
			List<String> fields = new ArrayList<String>();
			if (f.length == 5) {
				// minute hour day month weekday (weekday 0-7, Sunday = 0 or 7) -> Quartz (weekday 1-7, Sunday = 1)
				fields.add("0");
				for (int i = 0; i < 4; i++) {
					fields.add(f[i]);
				}
				fields.add(shiftWeekdays(f[4]));
			} else {
				for (String s : f) {
					fields.add(s);
				}
			}
			if (fields.size() >= 6 && !"?".equals(fields.get(3)) && !"?".equals(fields.get(5))) {
				if ("*".equals(fields.get(5))) {
					fields.set(5, "?");
				} else if ("*".equals(fields.get(3))) {
					fields.set(3, "?");
				}
			}
			return String.join(" ", fields);
		}

		private static String shiftWeekdays(String field) {
			StringBuffer sb = new StringBuffer();
			Matcher m = Pattern.compile("(/?)(\\d+)").matcher(field);
			while (m.find()) {
				String rep = m.group(1).isEmpty() ? String.valueOf(Integer.parseInt(m.group(2)) % 7 + 1) : m.group(0);
				m.appendReplacement(sb, rep);
			}
			m.appendTail(sb);
			return sb.toString();
		}

		Date next(Date after) {
			if (cron != null) {
				return cron.getNextValidTimeAfter(after);
			}
			return new Date(after.getTime() + intervalMillis);
		}
	}
}
