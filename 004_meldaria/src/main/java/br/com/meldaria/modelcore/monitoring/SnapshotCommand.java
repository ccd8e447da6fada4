/*
 * Carries one row of database command statistics: the command text and type, session and identity
 * details, the call count, and the max, min and average times, plus the start and end of the
 * snapshot window. The constructor does the only derived work. It turns the two window timestamps
 * into HHmm numbers and builds groupKey from callID, command and sid. Everything else is stored as
 * given and exposed through plain accessors.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.modelcore.telemetry.TelemetryBDUtil;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class SnapshotCommand {

	private String command;
	private String typeCommand;
	private int sid;
	private String md5;
	private String origin;
	private String executorName;
	private String dbUserName;
	private String threadName;
	private String globalID;
	private Long count;
	private Long maxTime;
	private Long minTime;
	private Long average;
	private Long averageWithoutMaxMin;
	/**
	 * When set by the constructor, the window bounds hold hour and minute as one number rather
	 * than epoch time, e.g. 14:30 becomes 1430.
	 */
	private Long snapshotStart; 
	private Long snapshotEnd;
	private String dtCommand;
	private BigDecimal userId;
	private String callID;
	/**
	 * Derived once in the constructor; changing callID, command or sid later through the setters
	 * leaves it untouched.
	 */
	private String groupKey;

	public SnapshotCommand(String command, String typeCommand, int sid, String md5, String origin, String executorName, String dbUserName, String threadName, String globalID, Long count, Long maxTime, Long minTime, Long average, Long averageWithoutMaxMin, Long hourIniSnapshot, Long hourFinSnapshot, String dtCommand, BigDecimal userId, String callID) {
		this.command = command;
		this.typeCommand = typeCommand;
		this.sid = sid;
		this.md5 = md5;
		this.origin = origin;
		this.executorName = executorName;
		this.dbUserName = dbUserName;
		this.threadName = threadName;
		this.globalID = globalID;
		this.count = count;
		this.maxTime = maxTime;
		this.minTime = minTime;
		this.average = average;
		this.averageWithoutMaxMin = averageWithoutMaxMin;
		// The timestamp is formatted with the HHmm pattern and parsed back as a long, so a leading
		// zero is lost: text 0905 becomes 905. A non-numeric result makes parseLong throw
		// NumberFormatException.
		this.snapshotStart = Long.parseLong(TimeUtils.buildPrintableTimestamp(hourIniSnapshot, "HHmm").toString());
		this.snapshotEnd = Long.parseLong(TimeUtils.buildPrintableTimestamp(hourFinSnapshot, "HHmm").toString());
		this.dtCommand = dtCommand;
		this.userId = userId;
		this.callID = callID;
		// Built last, after every field is assigned; it depends only on callID, command and sid.
		groupKey = TelemetryBDUtil.buildGroupKey(callID, command, sid);
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTypeCommand() {
		return typeCommand;
	}

	public void setTypeCommand(String typeCommand) {
		this.typeCommand = typeCommand;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getGlobalID() {
		return globalID;
	}

	public void setGlobalID(String globalID) {
		this.globalID = globalID;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public Long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(Long maxTime) {
		this.maxTime = maxTime;
	}

	public Long getMinTime() {
		return minTime;
	}

	public void setMinTime(Long minTime) {
		this.minTime = minTime;
	}

	public Long getAverage() {
		return average;
	}

	public void setAverage(Long average) {
		this.average = average;
	}
	
	public Long getAverageWithoutMaxMin() {
		return averageWithoutMaxMin;
	}

	public void setAverageWithoutMaxMin(Long averageWithoutMaxMin) {
		this.averageWithoutMaxMin = averageWithoutMaxMin;
	}

	
	/**
	 * Returns snapshotStart, the HHmm number (e.g. 1430), not an epoch timestamp.
	 */
	public Long getHourIniSnapshot() {
		return snapshotStart;
	}

	/**
	 * Stores the value as is, without the HHmm conversion the constructor applies, so callers must
	 * pass an already converted number to keep the field consistent.
	 */
	public void setHourIniSnapshot(Long hourIniSnapshot) {
		this.snapshotStart = hourIniSnapshot;
	}

	public Long getHourFinSnapshot() {
		return snapshotEnd;
	}

	/**
	 * Same rule as setHourIniSnapshot: no conversion is applied here.
	 */
	public void setHourFinSnapshot(Long hourFinSnapshot) {
		this.snapshotEnd = hourFinSnapshot;
	}

	/**
	 * dtCommand has only a getter, so it is fixed at construction.
	 */
	public String getDtCommand() {
		return dtCommand;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}
}
