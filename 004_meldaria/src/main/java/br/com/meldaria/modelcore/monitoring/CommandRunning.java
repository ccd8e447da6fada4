/*
 * Holds one running command: its text, numeric sid, user and database identifiers, origin,
 * executor and thread names, global id, command date as text, and call id. The constructor sets
 * every field, and every field except dtCommand also has a setter. The getters for typeCommand,
 * origin, executorName, dbUserName, threadName and globalId return lower-cased copies, while the
 * stored values keep their case.
 */
package br.com.meldaria.modelcore.monitoring;

import java.math.BigDecimal;

public class CommandRunning {
    private String command;
    private int sid;
    private String uid;
    private String typeCommand;
    private String origin;
    private String executorName;
    private String dbUserName;
    private String threadName;
    private String globalId;
    private String dtCommand;
    private BigDecimal userId;
    private String callID;

    /**
     * Arguments map one-to-one onto fields in declaration order; nothing is validated or copied.
     */
    public CommandRunning(final String pCommand, final int pSID, final String pUid, final String pTypeCommand, final String pOrigin, final String pExecutorName, final String pDbUserName,
		    final String pThreadName, final String pGlobalId, final String pDtCommand, final BigDecimal pUserId, final String pCallID) {
	super();
	this.command = pCommand;
	this.sid = pSID;
	this.uid = pUid;
	this.typeCommand = pTypeCommand;
	this.origin = pOrigin;
	this.executorName = pExecutorName;
	this.dbUserName = pDbUserName;
	this.threadName = pThreadName;
	this.globalId = pGlobalId;
	this.dtCommand = pDtCommand;
	this.userId = pUserId;
	this.callID = pCallID;
    }

    public String getCommand() {
	return this.command;
    }

    public void setCommand(final String pCommand) {
	this.command = pCommand;
    }

    public int getSid() {
	return this.sid;
    }

    public void setSid(final int pSid) {
	this.sid = pSid;
    }

    public String getUid() {
	return this.uid;
    }

    public void setUid(final String pUid) {
	this.uid = pUid;
    }

    public String getTypeCommand() {
	// Lower-cases with the default locale on every read, and throws NullPointerException if the
	// field is null; the same holds for the other lower-casing getters.
	return this.typeCommand.toLowerCase();
    }

    public void setTypeCommand(final String pTypeCommand) {
	this.typeCommand = pTypeCommand;
    }

    public String getOrigin() {
	return this.origin.toLowerCase();
    }

    public void setOrigin(final String pOrigin) {
	this.origin = pOrigin;
    }

    public String getExecutorName() {
	return this.executorName.toLowerCase();
    }

    public void setExecutorName(final String pExecutorName) {
	this.executorName = pExecutorName;
    }

    public String getDbUserName() {
	return this.dbUserName.toLowerCase();
    }

    public void setDbUserName(final String pDbUserName) {
	this.dbUserName = pDbUserName;
    }

    public String getThreadName() {
	return this.threadName.toLowerCase();
    }

    public void setThreadName(final String pThreadName) {
	this.threadName = pThreadName;
    }

    public String getGlobalId() {
	return this.globalId.toLowerCase();
    }

    public void setGlobalId(final String pGlobalId) {
	this.globalId = pGlobalId;
    }

    /**
     * Kept as raw text and only set by the constructor, since it has no setter.
     */
    public String getDtCommand() {
	return this.dtCommand;
    }

    /**
     * BigDecimal, unlike the int sid, so the value keeps whatever scale it was given.
     */
    public BigDecimal getUserId() {
	return this.userId;
    }

    public void setUserId(final BigDecimal pUserId) {
	this.userId = pUserId;
    }

    public String getCallID() {
	return this.callID;
    }

    public void setCallID(final String pCallID) {
	this.callID = pCallID;
    }
}
