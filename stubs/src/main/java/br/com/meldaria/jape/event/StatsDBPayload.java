/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.StatsDBPayload.
 * What is known about one database command: who ran it, when, how long it took, and free properties.
 */
package br.com.meldaria.jape.event;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StatsDBPayload {
	private final String uid = UUID.randomUUID().toString();
	private final String command;
	private final boolean dml;
	private final Thread thread = Thread.currentThread();
	private final long tstart = System.currentTimeMillis();
	private final Timestamp dtCommand = new Timestamp(tstart);
	private final StackTraceElement[] stackTraceWhenCreated = new Throwable().getStackTrace();
	private String stackTraceText;
	private final Map<String, Object> props = new HashMap<String, Object>();
	private String callID;
	private String dbUserName;
	private String globalID;
	private Integer sid = Integer.valueOf(0);
	private BigDecimal userId;
	private long tEnd;
	private volatile boolean canceled;

	public StatsDBPayload(String command, boolean dml) {
		this.command = command;
		this.dml = dml;
	}

	public String getUid() {
		return uid;
	}

	public String getCommand() {
		return command;
	}

	public boolean isDML() {
		return dml;
	}

	public Thread getThread() {
		return thread;
	}

	public long getTstart() {
		return tstart;
	}

	public long getTEnd() {
		return tEnd;
	}

	public void setTEnd(long tEnd) {
		this.tEnd = tEnd;
	}

	private long executionTotalTime = -1;

	public long getExecutionTotalTime() {
		if (executionTotalTime >= 0) {
			return executionTotalTime;
		}
		return (tEnd == 0 ? System.currentTimeMillis() : tEnd) - tstart;
	}

	public void setExecutionTotalTime(long executionTotalTime) {
		this.executionTotalTime = executionTotalTime;
	}

	public Timestamp getDtCommand() {
		return dtCommand;
	}

	/** Where the command was created: the stack trace as text, one frame a line. */
	public String getStackTraceWhenCreated() {
		if (stackTraceText == null) {
			StringBuilder sb = new StringBuilder();
			for (StackTraceElement e : stackTraceWhenCreated) {
				sb.append("\tat ").append(e).append('\n');
			}
			stackTraceText = sb.toString();
		}
		return stackTraceText;
	}

	public void addProp(String name, String value) {
		props.put(name, value);
	}

	public Object getProp(String name) {
		return props.get(name);
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public String getGlobalID() {
		return globalID;
	}

	public void setGlobalID(String globalID) {
		this.globalID = globalID;
	}

	/** The database session of the command (0 when not known). */
	public Integer getSid() {
		return sid;
	}

	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	/** Asks the command to stop (the thread running it is interrupted). */
	public void cancel() {
		canceled = true;
		thread.interrupt();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** The end of a command. */
	public static class EndEvent {
		private final StatsDBPayload start;

		public EndEvent(StatsDBPayload start) {
			this.start = start;
			start.setTEnd(System.currentTimeMillis());
		}

		public StatsDBPayload getStart() {
			return start;
		}

		/** The id of the command that ended. */
		public String getuId() {
			return start.getUid();
		}

		public long getExecutionTotalTime() {
			return start.getExecutionTotalTime();
		}

		public long getTEnd() {
			return start.getTEnd();
		}
	}
}
