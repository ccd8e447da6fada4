package br.com.meldaria.modelcore.mbean;

/**
 * The management interface of the server's JMX bean in this package: SAS ping statistics, the calendar
 * sync debug flag and the shared named properties.
 */
public interface ServerMBean {

	String showSasPingStatistics();

	void resetSasPingStatistics();

	void startRecoringSasPing();

	void stopRecoringSasPing();

	boolean changeSyncCalendarDebugMode();

	boolean getSyncCalendarDebugMode();

	void setSyncCalendarDebugMode(boolean value);

	void setProperty(String name, String value);

	String getProperty(String name);
}
