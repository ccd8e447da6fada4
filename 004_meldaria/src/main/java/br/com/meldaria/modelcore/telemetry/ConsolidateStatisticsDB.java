/*
 * Carries one command's raw execution statistics and identifying details until
 * CommandToConsolid.getInstance reads a list of them. Instances come from build() or the
 * constructor and are filled through setters that return this for chaining, except setDtCommand,
 * which returns void and so ends a chain. On creation, startTime and dtCommand take the current
 * time, count is 1, the primitive statistics start at 0, and the boxed snapshotStart, average,
 * trun and snapshotEnd start null. The getters box the primitive fields into Long, so those
 * getters never return null.
 */
package br.com.meldaria.modelcore.telemetry;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Consolidar as estatísticas de um comando em uma entidade que será transferida de uma VO para outra.
 * 
 *
 * Pode-se obter instância padrão {@link #build()}.
 * 
 */
public class ConsolidateStatisticsDB {

	private String md5;
	/**
	 * Read from the clock in epoch milliseconds when the object is created.
	 */
	private long startTime = System.currentTimeMillis();
	// Valor padrão igual a 1
	private long count = 1L;
	private long maxTime;
	private long minTime;
	private long totalTime;
	/**
	 * Held as a long, so this average has no fractional part; getInstance converts it to float.
	 */
	private long averageWithoutMaxMin;
	private boolean isDML;
	private int sid;
	private String executorType;
	private String executorName;
	private String dbUserName;
	private String threadName;
	private String globalID;
	private BigDecimal userId;
	/**
	 * Holds the creation instant unless setDtCommand replaces it. getInstance copies this value,
	 * and convertToVO then needs it to be non-null.
	 */
	private Date dtCommand = new Date();
	// ScoresDB
	private Long snapshotStart;
	/**
	 * This field and snapshotStart stay null until they are set. getInstance calls floatValue on
	 * this one and unboxes snapshotStart into a Date, so both must be set before consolidation.
	 */
	private Long average;
	// StacktraceDB
	private String stackTraceWhenCreated;
	private Long trun;
	private String command;
	private String hashCode;
	private Long snapshotEnd;

	private String callID;

	/**
	 * Equivalent to new ConsolidateStatisticsDB(); use it as the start of a setter chain.
	 */
	public static ConsolidateStatisticsDB build() {
		return new ConsolidateStatisticsDB();
	}

	public Long getStartTime() {
		return startTime;
	}

	/**
	 * Takes a Long but stores it in a primitive, so passing null throws NullPointerException. The
	 * same holds for setCount, setMaxTime, setMinTime, setTotalTime and setAverageWithoutMaxMin.
	 */
	public ConsolidateStatisticsDB setStartTime(Long startTime) {
		this.startTime = startTime;
		return this;
	}

	public Long getCount() {
		return count;
	}

	public ConsolidateStatisticsDB setCount(Long count) {
		this.count = count;
		return this;
	}

	public Long getMaxTime() {
		return maxTime;
	}

	public ConsolidateStatisticsDB setMaxTime(Long maxTime) {
		this.maxTime = maxTime;
		return this;
	}

	public Long getMinTime() {
		return minTime;
	}

	public ConsolidateStatisticsDB setMinTime(Long minTime) {
		this.minTime = minTime;
		return this;
	}

	public String getMd5() {
		return md5;
	}

	public ConsolidateStatisticsDB setMd5(String md5) {
		this.md5 = md5;
		return this;
	}

	public Long getTotalTime() {
		return totalTime;
	}

	public ConsolidateStatisticsDB setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
		return this;
	}

	public Long getAverageWithoutMaxMin() {
		return averageWithoutMaxMin;
	}

	public ConsolidateStatisticsDB setAverageWithoutMaxMin(Long averageWithoutMaxMin) {
		this.averageWithoutMaxMin = averageWithoutMaxMin;
		return this;
	}

	public boolean isDML() {
		return isDML;
	}

	/**
	 * Decides whether getInstance assigns the 'D' or the 'Q' command type.
	 */
	public ConsolidateStatisticsDB setDML(boolean isDML) {
		this.isDML = isDML;
		return this;
	}

	public int getSid() {
		return sid;
	}

	public ConsolidateStatisticsDB setSid(int sid) {
		this.sid = sid;
		return this;
	}

	public String getExecutorType() {
		return executorType;
	}

	public ConsolidateStatisticsDB setExecutorType(String executorType) {
		this.executorType = executorType;
		return this;
	}

	public String getExecutorName() {
		return executorName;
	}

	public ConsolidateStatisticsDB setExecutorName(String executorName) {
		this.executorName = executorName;
		return this;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public ConsolidateStatisticsDB setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
		return this;
	}

	public String getThreadName() {
		return threadName;
	}

	public ConsolidateStatisticsDB setThreadName(String threadName) {
		this.threadName = threadName;
		return this;
	}

	public String getGlobalID() {
		return globalID;
	}

	public ConsolidateStatisticsDB setGlobalID(String globalID) {
		this.globalID = globalID;
		return this;
	}

	public Date getDtCommand() {
        return dtCommand;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setDtCommand(Date dtCommand) {
        this.dtCommand = dtCommand;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public ConsolidateStatisticsDB setUserId(BigDecimal userId) {
        this.userId = userId;
        return this;
    }

    // Scores
	public Long getSnapshotStart() {
		return snapshotStart;
	}

	public ConsolidateStatisticsDB setSnapshotStart(Long snapshotStart) {
		this.snapshotStart = snapshotStart;
		return this;
	}

	public Long getAverage() {
		return average;
	}

	public ConsolidateStatisticsDB setAverage(Long average) {
		this.average = average;
		return this;
	}

	// Stacktraces
	public String getStackTraceWhenCreated() {
		return stackTraceWhenCreated;
	}

	public ConsolidateStatisticsDB setStackTraceWhenCreated(String stackTraceWhenCreated) {
		this.stackTraceWhenCreated = stackTraceWhenCreated;
		return this;
	}

	public Long getTrun() {
		return trun;
	}

	public ConsolidateStatisticsDB setTrun(Long trun) {
		this.trun = trun;
		return this;
	}

	public String getCommand() {
		return command;
	}

	public ConsolidateStatisticsDB setCommand(String command) {
		this.command = command;
		return this;
	}

	public String getHashCode() {
		return hashCode;
	}

	public ConsolidateStatisticsDB setHashCode(String hashCode) {
		this.hashCode = hashCode;
		return this;
	}

	public Long getSnapshotEnd() {
		return snapshotEnd;
	}

	public ConsolidateStatisticsDB setSnapshotEnd(Long snapshotEnd) {
		this.snapshotEnd = snapshotEnd;
		return this;
	}

	public String getCallID() {
        return callID;
    }

    public ConsolidateStatisticsDB setCallID(String callID) {
        this.callID = callID;
        return this;
    }
}
