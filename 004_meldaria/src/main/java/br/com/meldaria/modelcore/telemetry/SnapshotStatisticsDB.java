/*
 * Keeps running timing figures for one database command, identified by its MD5, across repeated
 * runs. An instance comes from build(). withTime gives it its key and first measurement,
 * buildWithStatsPayload copies in the thread, user, session and executor details, and
 * updateDataTime folds in each later run time. updateDataTime keeps the count, total, maximum,
 * minimum and the average without extremes up to date. Every setter returns the instance so calls
 * can be chained, except setDtCommand.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.event.StatsDBPayload;

import java.math.BigDecimal;
import java.util.Date;

public class SnapshotStatisticsDB {
    private String md5;
    /**
     * Set when the object is created, independently of snapshotStart, which comes from the
     * payload.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Starts at 1 because withTime supplies the first measurement without incrementing the count.
     */
    private long count = 1;

    private long maxTime;
    private long minTime;
    private long totalTime;
    private long averageWithoutMaxMin;
    private boolean isDML;
    private int sid;
    private String executorType;
    private String executorName;
    private String dbUserName;
    private String threadName;
    private String globalID;
    private BigDecimal userId;
    private Date dtCommand = new Date();
    private Long snapshotStart;
    private Long snapshotEnd;
    private String callID;

    /**
     * Private, so instances can only be made through build().
     */
    private SnapshotStatisticsDB() {
    }

    public static SnapshotStatisticsDB build() {
        return new SnapshotStatisticsDB();
    }

    /**
     * Adds one more run time to the figures. withTime must be called first: otherwise minTime
     * keeps its default of 0 and no non-negative time replaces it. A null argument throws
     * NullPointerException when it is unboxed.
     */
    public SnapshotStatisticsDB updateDataTime(Long executionTotalTime) {
        long measuredTime = executionTotalTime;
        count++;
        totalTime += measuredTime;

        if (measuredTime > maxTime) maxTime = measuredTime;
        if (measuredTime < minTime) minTime = measuredTime;
        // With more than two samples the highest and lowest are dropped. Times 10, 50, 30 give
        // count 3, total 90, max 50 and min 10, so (90 - 60) / 1 = 30. With two samples it is the
        // plain truncated mean: 10 and 50 give 30.
        averageWithoutMaxMin =
                (count > 2) ?
                        (totalTime - (this.maxTime + this.minTime)) / (count - 2) :
                        totalTime / count;

        return this;
    }

    /**
     * Seeds every figure from a single time. After this call max, min, total and the average
     * without extremes are all equal, and count stays at 1.
     */
    public SnapshotStatisticsDB withTime(String md5, Long time) {
        this.md5 = md5;
        this.maxTime = time;
        this.minTime = time;
        this.totalTime = time;
        this.averageWithoutMaxMin = time;

        return this;
    }

    /**
     * Copies the run's details from the payload. startStats.getThread() must not be null. The
     * executor type and name are read through TelemetryBDUtil.changeStringIfNull with the keys
     * executor-type and executor-name.
     */
    public SnapshotStatisticsDB buildWithStatsPayload(StatsDBPayload startStats) {
        this.isDML = startStats.isDML();
        this.sid = startStats.getSid();
        this.executorType = TelemetryBDUtil.changeStringIfNull(startStats,"executor-type");
        this.executorName = TelemetryBDUtil.changeStringIfNull(startStats,"executor-name");
        this.dbUserName = startStats.getDbUserName();
        this.threadName = startStats.getThread().getName();
        this.globalID = startStats.getGlobalID();
        this.callID = startStats.getCallID();
        this.userId = startStats.getUserId();
        this.dtCommand = startStats.getDtCommand();
        this.snapshotStart = startStats.getTstart();
        this.snapshotEnd = startStats.getTEnd();

        return this;
    }

    /**
     * The getters box primitive fields into Long, so they never return null. snapshotStart and
     * snapshotEnd are the exception, since those fields are already boxed.
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * Setters that take a Long unbox it into a primitive field, so passing null throws
     * NullPointerException.
     */
    public SnapshotStatisticsDB setStartTime(Long startTime) {
        this.startTime = startTime;

        return this;
    }

    public Long getCount() {
        return count;
    }

    public SnapshotStatisticsDB setCount(Long count) {
        this.count = count;

        return this;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public SnapshotStatisticsDB setMaxTime(Long maxTime) {
        this.maxTime = maxTime;

        return this;
    }

    public Long getMinTime() {
        return minTime;
    }

    public SnapshotStatisticsDB setMinTime(Long minTime) {
        this.minTime = minTime;

        return this;
    }

    public String getMd5() {
        return md5;
    }

    public SnapshotStatisticsDB setMd5(String md5) {
        this.md5 = md5;

        return this;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public SnapshotStatisticsDB setTotalTime(Long totalTime) {
        this.totalTime = totalTime;

        return this;
    }

    public Long getAverageWithoutMaxMin() {
        return averageWithoutMaxMin;
    }

    public SnapshotStatisticsDB setAverageWithoutMaxMin(Long averageWithoutMaxMin) {
        this.averageWithoutMaxMin = averageWithoutMaxMin;

        return this;
    }

    public boolean isDML() {
        return isDML;
    }

    public SnapshotStatisticsDB setDML(boolean DML) {
        this.isDML = DML;

        return this;
    }

    public int getSid() {
        return sid;
    }

    public SnapshotStatisticsDB setSid(int sid) {
        this.sid = sid;

        return this;
    }

    public String getExecutorType() {
        return executorType;
    }

    public SnapshotStatisticsDB setExecutorType(String executorType) {
        this.executorType = executorType;

        return this;
    }

    public String getExecutorName() {
        return executorName;
    }

    public SnapshotStatisticsDB setExecutorName(String executorName) {
        this.executorName = executorName;

        return this;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public SnapshotStatisticsDB setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;

        return this;
    }

    public String getThreadName() {
        return threadName;
    }

    public SnapshotStatisticsDB setThreadName(String threadName) {
        this.threadName = threadName;

        return this;
    }

    public String getGlobalID() {
        return globalID;
    }

    public SnapshotStatisticsDB setGlobalID(String globalID) {
        this.globalID = globalID;

        return this;
    }

    public Date getDtCommand() {
        return dtCommand;
    }

    /**
     * Returns void, so it ends a chain. It also replaces the creation time that the field
     * initializer assigns by default.
     */
    public void setDtCommand(Date dtCommand) {
        this.dtCommand = dtCommand;
    }

    public BigDecimal getUserId() {
        return userId;
    }

    public SnapshotStatisticsDB setUserId(BigDecimal userId) {
        this.userId = userId;

        return this;
    }

    public Long getSnapshotStart() {
        return snapshotStart;
    }

    /**
     * snapshotStart and snapshotEnd are boxed fields. They stay null until a setter is called or
     * buildWithStatsPayload copies values from the payload, and the payload values may themselves
     * be null.
     */
    public SnapshotStatisticsDB setSnapshotStart(Long snapshotStart) {
        this.snapshotStart = snapshotStart;

        return this;
    }

    public Long getSnapshotEnd() {
        return snapshotEnd;
    }

    public SnapshotStatisticsDB setSnapshotEnd(Long snapshotEnd) {
        this.snapshotEnd = snapshotEnd;

        return this;
    }

    public String getCallID() {
        return callID;
    }

    public SnapshotStatisticsDB setCallID(String callID) {
        this.callID = callID;

        return this;
    }
}
