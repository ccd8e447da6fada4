// Replacement for org.cuckoo.core.JobMetadata (job scheduler library, not served by any registry).
package org.cuckoo.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Description of one job: its uid, what to run (an action instance or a target class name), how
 * to trigger it and whether it runs inside a transaction.
 */
public class JobMetadata {

	/** callbackType: the job runs a ScheduledAction (jobAction, or an instance of the class targetName). */
	public static final int CALLBACK_SCHEDULED_ACTION = 0;

	/** triggerType: triggerExp is a cron expression ("sec min hour day month weekday [year]", or the five-field form without seconds). */
	public static final int TRIGGER_CRON = 0;
	/** triggerType: triggerExp is an interval such as "sec:30", "min:15" or "hour:2". */
	public static final int TRIGGER_INTERVAL = 1;

	/** txType: the environment's runWithTransaction runs the job. */
	public static final int TX_REQUIRED = 0;
	/** txType: the environment's runWithoutTransaction runs the job. */
	public static final int TX_NONE = 1;

	private final String uid;
	private final int callbackType;
	private final SchedulerRuntime.Locale locale;
	private String description;
	private String targetName;
	private int txType = TX_REQUIRED;
	private Object loginData;
	private String triggerExp;
	private int triggerType = TRIGGER_CRON;
	private ScheduledAction jobAction;
	private String dataSourceName;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public JobMetadata(String uid, int callbackType, SchedulerRuntime.Locale locale) {
		if (uid == null) {
			throw new IllegalArgumentException("job uid is null");
		}
		this.uid = uid;
		this.callbackType = callbackType;
		this.locale = locale;
	}

	public String getUid() {
		return uid;
	}

	public int getCallbackType() {
		return callbackType;
	}

	public SchedulerRuntime.Locale getLocale() {
		return locale;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getTxType() {
		return txType;
	}

	public void setTxType(int txType) {
		this.txType = txType;
	}

	public Object getLoginData() {
		return loginData;
	}

	public void setLoginData(Object loginData) {
		this.loginData = loginData;
	}

	public String getTriggerExp() {
		return triggerExp;
	}

	public void setTriggerExp(String triggerExp) {
		this.triggerExp = triggerExp;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(int triggerType) {
		this.triggerType = triggerType;
	}

	public ScheduledAction getJobAction() {
		return jobAction;
	}

	public void setJobAction(ScheduledAction jobAction) {
		this.jobAction = jobAction;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public String toString() {
		return uid + (description == null ? "" : " (" + description + ")");
	}
}
