package br.com.meldaria.modelcore.mbean;

/**
 * Management interface of SankhyawMBeanImpl: SAS ping statistics, the calendar sync debug flag and
 * the shared named string properties.
 */
public interface SankhyawMBean {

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
