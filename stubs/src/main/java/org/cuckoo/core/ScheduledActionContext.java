// Replacement for org.cuckoo.core.ScheduledActionContext (job scheduler library, not served by any registry).
package org.cuckoo.core;

import java.sql.Connection;

/**
 * What a running job sees: its metadata, the scheduler that fired it and, when the environment
 * hands one out, a connection.
 */
public class ScheduledActionContext {

	private final JobMetadata jobMetadata;
	private final SchedulerRuntime runtime;
	private final SchedulerRuntimeDelegation.ConnectionHolder connectionHolder;

	public ScheduledActionContext(JobMetadata jobMetadata, SchedulerRuntime runtime, SchedulerRuntimeDelegation.ConnectionHolder connectionHolder) {
		this.jobMetadata = jobMetadata;
		this.runtime = runtime;
		this.connectionHolder = connectionHolder;
	}

	public JobMetadata getJobMetadata() {
		return jobMetadata;
	}

	public SchedulerRuntime getSchedulerRuntime() {
		return runtime;
	}

	/**
	 * The connection of the environment's ConnectionHolder, or null when the environment gives none.
	 */
	public Connection getConnection() {
		return connectionHolder == null ? null : connectionHolder.getConnection();
	}
}
