// Replacement for org.cuckoo.core.ScheduledAction (job scheduler library, not served by any registry).
package org.cuckoo.core;

/**
 * A job body. The scheduler calls onTime at each firing of the job's trigger.
 */
public interface ScheduledAction {

	void onTime(ScheduledActionContext ctx);
}
