package br.com.meldaria.modelcore.mbean;

/**
 * Management interface of PersistenceMBeanImpl: persistence diagnostics dumped to files under the
 * dump path, and the switch that records the SetSession resets.
 */
public interface PersistenceMBean {

	String dumpLocks();

	String dumpConnectionUsage();

	String getDumpPath();

	void setDumpPath(String dumpPath);

	String dumpTooManyConnections();

	String dumpSessions(String sessionId, String regexFilter);

	Boolean getRegisterExecSetSession();

	void setRegisterExecSetSession(Boolean registerExecSetSession);

	String dumpQueryUsage();

}
