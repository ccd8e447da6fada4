/*
 * Holds one consolidated SQL-statistics record in display-ready form: timestamps become strings,
 * command bytes are decoded as UTF-8, and time totals stay as BigDecimal or double. Three
 * constructors fill it from explicit values, from a DynamicVO of the entity, or from the current
 * row of a JDBC ResultSet; the last two read the same Portuguese column names. Only the
 * explicit-value constructor floors decimals to two places and defaults null count, userId and
 * globalID.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ConsolidateBDEventsObject {


    /**
     * Package-private fields. The DynamicVO and ResultSet constructors store count, average and
     * userId as the source returns them, which may be null.
     */
    String md5;
    String date;
    String command;
    String typeCommand;
    int sid;
    String uniqueID;
    String origin;
    String executorName;
    String dbUserName;
    String threadName;
    String globalID;
    byte[] stacktrace;
    BigDecimal count;
    double maxTime;
    double minTime;
    BigDecimal average;
    BigDecimal averageWithoutMaxMin;
    BigDecimal totalTime;

    private String dtCommand;

    private BigDecimal userId;
    private String callID;

    /**
     * date, average, averageWithoutMaxMin and totalTime must not be null, since methods are called
     * on each of them. Null executorName and globalID become empty strings, and null count and
     * userId become zero.
     */
    public ConsolidateBDEventsObject(String md5, Timestamp date, byte[] command, String typeCommand, int sid, String uniqueID,
                                     String origin, String executorName, String dbUserName, String threadName, String globalID, BigDecimal count,
                                     double maxTime, double minTime, BigDecimal average, BigDecimal averageWithoutMaxMin, BigDecimal totalTime,
                                     Timestamp dtCommand, BigDecimal userId, String callID) throws UnsupportedEncodingException {
        this.md5 = md5;
        this.date = date.toString();
        this.command = command != null ? (new String(command, "UTF-8")) : null;
        this.typeCommand = typeCommand;
        this.sid = sid;
        this.uniqueID = uniqueID;
        this.origin = origin;
        this.executorName = executorName == null ? "" : executorName;
        this.dbUserName = dbUserName;
        this.threadName = threadName;
        this.globalID = globalID == null ? "" : globalID;
        this.count = count != null ? count : BigDecimal.ZERO;
        this.maxTime = maxTime;
        this.minTime = minTime;
        // Values with more than two decimals after stripping zeros are floored to two. For
        // example, 12.3456 has scale 4 and becomes 12.34, while 12.500 strips to scale 1 and is
        // kept as given. Floor rounds down, so -1.239 becomes -1.24.
        this.average = average.stripTrailingZeros().scale() > 2 ? average.setScale(2, RoundingMode.FLOOR) : average;
        this.averageWithoutMaxMin = averageWithoutMaxMin.stripTrailingZeros().scale() > 2 ? averageWithoutMaxMin.setScale(2,
                RoundingMode.FLOOR) : averageWithoutMaxMin;
        this.totalTime = totalTime.stripTrailingZeros().scale() > 2 ? totalTime.setScale(2, RoundingMode.FLOOR) : totalTime;
        this.dtCommand = dtCommand != null ? dtCommand.toString() : null;
        this.userId = userId != null ? userId : BigDecimal.ZERO;
        this.callID = callID;
    }

    /**
     * Reads each column by name from the value object; DATA must be present because getTime is
     * called on it, while a missing DTCOMMAND yields null. COMANDO is read twice, once for the
     * null test and once to decode.
     */
    public ConsolidateBDEventsObject(DynamicVO consolidateBDVO) throws Exception {
        md5 = consolidateBDVO.asString("MD5");
        date = TimeUtils.buildPrintableTimestamp(consolidateBDVO.asTimestamp("DATA").getTime(), "dd-MM-YYYY").toString();
        command = consolidateBDVO.asBlob("COMANDO") != null ? (new String(consolidateBDVO.asBlob("COMANDO"), "UTF-8")) : null;
        typeCommand = consolidateBDVO.asString("TIPOCOMANDO");
        sid = consolidateBDVO.asInt("SID");
        uniqueID = consolidateBDVO.asString("UNIQUEID");
        origin = consolidateBDVO.asString("ORIGEM");
        executorName = consolidateBDVO.asString("NMEXECUTOR") == null ? "" : consolidateBDVO.asString("NMEXECUTOR");
        dbUserName = consolidateBDVO.asString("DBUSERNAME");
        threadName = consolidateBDVO.asString("NMTHREAD");
        // TOKEN fills globalID here with no empty-string default, unlike the explicit-value
        // constructor.
        globalID = consolidateBDVO.asString("TOKEN");
        count = consolidateBDVO.asBigDecimal("QTDVEZES");
        maxTime = consolidateBDVO.asDouble("MAIORTEMPO");
        minTime = consolidateBDVO.asDouble("MENORTEMPO");
        average = consolidateBDVO.asBigDecimal("MEDIA");
        averageWithoutMaxMin = consolidateBDVO.asBigDecimal("MEDIASEMMAIORMENORTEMPO");
        totalTime = consolidateBDVO.asBigDecimal("TOTALIZADORTEMPO");
        dtCommand = consolidateBDVO.asTimestamp("DTCOMMAND") != null ?
                TimeUtils.buildPrintableTimestamp(consolidateBDVO.asTimestamp("DTCOMMAND").getTime(),
                        "dd-MM-YYYY HH:mm:ss").toString() : null;
        userId = consolidateBDVO.asBigDecimal("USERID");
        callID = consolidateBDVO.asString("CALLID");
    }

    /**
     * Reads the current row without moving the cursor, so the caller must position it first.
     * COMANDO is tested through getBlob but decoded from getBytes.
     */
    public ConsolidateBDEventsObject(ResultSet rs) throws Exception {
        md5 = rs.getString("MD5");
        date = TimeUtils.buildPrintableTimestamp(rs.getTimestamp("DATA").getTime(), "dd-MM-YYYY").toString();
        command = rs.getBlob("COMANDO") != null ? (new String(rs.getBytes("COMANDO"), "UTF-8")) : null;
        typeCommand = rs.getString("TIPOCOMANDO");
        sid = rs.getInt("SID");
        uniqueID = rs.getString("UNIQUEID");
        origin = rs.getString("ORIGEM");
        executorName = rs.getString("NMEXECUTOR") == null ? "" : rs.getString("NMEXECUTOR");
        dbUserName = rs.getString("DBUSERNAME");
        threadName = rs.getString("NMTHREAD");
        globalID = rs.getString("TOKEN");
        count = rs.getBigDecimal("QTDVEZES");
        // JDBC getDouble returns 0 for SQL NULL, so missing times read as 0.0 here.
        maxTime = rs.getDouble("MAIORTEMPO");
        minTime = rs.getDouble("MENORTEMPO");
        average = rs.getBigDecimal("MEDIA");
        averageWithoutMaxMin = rs.getBigDecimal("MEDIASEMMAIORMENORTEMPO");
        totalTime = rs.getBigDecimal("TOTALIZADORTEMPO");
        dtCommand = rs.getTimestamp("DTCOMMAND") != null ?
                TimeUtils.buildPrintableTimestamp(rs.getTimestamp("DTCOMMAND").getTime(),
                        "dd-MM-YYYY HH:mm:ss").toString() : null;
        userId = rs.getBigDecimal("USERID");
        callID = rs.getString("CALLID");
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public BigDecimal getCount() {
        return count;
    }

    public void setCount(BigDecimal count) {
        this.count = count;
    }

    public double getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    public double getMinTime() {
        return minTime;
    }

    public void setMinTime(double minTime) {
        this.minTime = minTime;
    }

    public BigDecimal getAverage() {
        return average;
    }

    public void setAverage(BigDecimal average) {
        this.average = average;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * dtCommand has no setter, so it keeps the string built by the constructor.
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

    public BigDecimal getAverageWithoutMaxMin() {
        return averageWithoutMaxMin;
    }

    public void setAverageWithoutMaxMin(BigDecimal averageWithoutMaxMin) {
        this.averageWithoutMaxMin = averageWithoutMaxMin;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getMd5() {
        return md5;
    }

}
