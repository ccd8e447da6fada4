// Replacement for org.cuckoo.core.SchedulerRuntimeDelegation (job scheduler library, not served by any registry).
package org.cuckoo.core;

import java.sql.Connection;
import java.util.Collection;

/**
 * What a SchedulerRuntime asks its host for: the jobs (Environment), the sign-in and the
 * transaction around each run, whether a job may run now (ExecutionListener) and the class loader
 * of a job's target class.
 */
public class SchedulerRuntimeDelegation {

	/**
	 * The host side of a scheduler.
	 */
	public interface Environment {

		/** The job with this uid, or null when there is none. */
		JobMetadata loadJob(String jobUid);

		/** All jobs this scheduler starts with. */
		Collection<JobMetadata> loadJobs();

		/** A connection for the job's context, or null. */
		ConnectionHolder getConnectionHolder(JobMetadata jobMetadata);

		/** Called before each run of the job, on the running thread. */
		void login(JobMetadata jobMetadata);

		/** Called after each run of the job, on the running thread. */
		void logout(JobMetadata jobMetadata);

		/** Runs the job body inside a transaction (txType TX_REQUIRED). */
		void runWithTransaction(JobMetadata jobMetadata, Runnable targetBusinessMethod);

		/** Runs the job body with no transaction around it (txType TX_NONE). */
		void runWithoutTransaction(JobMetadata jobMetadata, Runnable targetBusinessMethod);
	}

	/**
	 * A connection handed to a run, given back after it.
	 */
	public interface ConnectionHolder {

		Connection getConnection();

		void release();
	}

	/**
	 * Asked before each run: false skips that run.
	 */
	public interface ExecutionListener {

		boolean canExecute(JobMetadata jobMetadata);
	}

	private Environment environment;
	private ExecutionListener executionListener;
	private String jmxName;

	public SchedulerRuntimeDelegation() {
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public ExecutionListener getExecutionListener() {
		return executionListener;
	}

	public void setExecutionListener(ExecutionListener executionListener) {
		this.executionListener = executionListener;
	}

	/**
	 * Name under which the scheduler reports itself (its worker threads carry it).
	 */
	public String getJmxName() {
		return jmxName;
	}

	public void setJmxName(String jmxName) {
		this.jmxName = jmxName;
	}

	/**
	 * The class loader that loads the job's target class when the job has no action instance.
	 * By default the thread's context class loader, else this class's own.
	 */
	public ClassLoader getCallbackClassLoader(String targetName) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : SchedulerRuntimeDelegation.class.getClassLoader();
	}
}
