/*
 * Exposes JMX operations, through StandardMBean over the ServerMBean interface, for four things:
 * reading and resetting SAS ping statistics, storing each new maximum ping interval as a database
 * row, switching the calendar-sync debug flag, and keeping a shared string property store.
 * Recording works by registering a PingStatistics listener. Of its callbacks, only onMaxInterval
 * does anything: it opens its own Jape session and transaction and inserts into
 * EstatisticasPingSAS. stopRecoringSasPing removes the listener. The property map is static and
 * synchronized, so values set through the MBean can also be read through the static
 * getMBeanProperty.
 */
package br.com.meldaria.modelcore.mbean;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.PingStatistics;
import br.com.meldaria.sascomm.SASComm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.StandardMBean;

public class SankhyawMBeanImpl extends StandardMBean implements ServerMBean {

	private static Map<String, String> PROPERTIES = Collections
			.synchronizedMap(new HashMap<String, String>());

	public SankhyawMBeanImpl() {
		// The false argument registers a standard MBean rather than an MXBean, with ServerMBean's
		// methods as the management interface.
		super(ServerMBean.class, false);
	}

	public String showSasPingStatistics() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuffer buf = new StringBuffer();

		// The %s placeholders are filled in order: the average first, then the value and formatted
		// time of the maximum, minimum and last intervals.
		buf.append("Média de intervalo de pings: %sms\n");
		buf.append("Maior intervalo: %sms em %s\n");
		buf.append("Menor intervalo: %sms em %s\n");
		buf.append("Último intervalo: %sms em %s");

		return String.format(buf.toString(),
				PingStatistics.getPingAvg(), PingStatistics.getMaxInterval(),
				dateFormat.format(PingStatistics.getMaxIntervalTime()),
				PingStatistics.getMinInterval(),
				dateFormat.format(PingStatistics.getMinIntervalTime()),
				PingStatistics.getLastInterval(), dateFormat.format(PingStatistics.getLastPingTime()));
	}

	public void resetSasPingStatistics() {
		PingStatistics.initialize();
	}

	public void startRecoringSasPing() {
		// onMaxInterval is the only callback that acts; the other callbacks are empty.
		PingStatistics.registryListener(new PingStatistics.PingListener() {
			public void onUnregistry() {
				// do nothing
			}

			public void onRegistry() {
				// do nothing
			}

			public void onPing(int interval, Timestamp time) {
				// do nothing
			}

			public void onMinInterval(int interval, Timestamp time) {
				// do nothing
			}

			public void onMaxInterval(final int interval, final Timestamp time) {

				JapeSession.SessionHandle hnd = null;

				try {
					// If open throws, hnd is still null, and that null is what the finally block
					// passes to close.
					hnd = JapeSession.open();

					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							EntityFacade dwfFacade = EntityFacadeFactory
									.getDWFFacade();

							DynamicVO vo = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("EstatisticasPingSAS");

							vo.setProperty("INTERVALO",
									new BigDecimal(interval));

							vo.setProperty("HORARIO", time);
							
							// Stores how many modules are registered at the moment the new maximum
							// is seen.
							vo.setProperty("QTDMODULOS", new BigDecimal(SASComm.getQtdRegisteredModules()));

							dwfFacade.createEntity(
									"EstatisticasPingSAS", (EntityVO) vo);
						}
					});
				} catch (Exception e) {
					// Failures are printed and swallowed, so no exception leaves the listener back
					// into PingStatistics.
					e.printStackTrace();
				} finally {
					JapeSession.close(hnd);
				}
			}
		});
	}

	public void stopRecoringSasPing() {
		PingStatistics.unregistryListener();
	}

	public boolean changeSyncCalendarDebugMode() {

		// Flips the static flag on SincronizadorAgendaUtil, then reads it back to return the new
		// value.
		setSyncCalendarDebugMode(!SincronizadorAgendaUtil.debugMode);
		
		return getSyncCalendarDebugMode();
	}
	
	public boolean getSyncCalendarDebugMode() {
		return SincronizadorAgendaUtil.debugMode;
	}

	public void setSyncCalendarDebugMode(boolean value) {
		SincronizadorAgendaUtil.debugMode = value;
	}

	public void setProperty(String name, String value) {
		PROPERTIES.put(name, value);
	}

	public String getProperty(String name) {
		return PROPERTIES.get(name);
	}

	/**
	 * Reads the same static map as getProperty, for code that has no MBean instance; a name that
	 * was never set gives null.
	 */
	public static String getMBeanProperty(String name) {
		return PROPERTIES.get(name);
	}
}
