/*
 * Management bean that reports and resets ping interval statistics, can record each new maximum
 * ping interval as a database entity, toggles the calendar synchronizer's debug flag and keeps a
 * shared string property map. Statistics live in the static PingStatistics class and the debug
 * flag in a static field, so every instance reads and changes the same state.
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

public class SankhyawMBeanImpl extends StandardMBean implements SankhyawMBean {

	/**
	 * Static and synchronized, shared by all instances; getMBeanProperty lets other code read
	 * values set through the management interface, and a missing name returns null.
	 */
	private static Map<String, String> PROPERTIES = Collections.synchronizedMap(new HashMap<String, String>());
	
	public SankhyawMBeanImpl() {
		super(SankhyawMBean.class, false);
	}
	
	/**
	 * Fills seven %s slots in order: the average, then the maximum, minimum and last interval,
	 * each followed by its time formatted as dd/MM/yyyy HH:mm:ss.
	 */
	@Override
	public String showSasPingStatistics() {
		
		// inicializa o formato de data.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		// concantena a mensagem.
		StringBuffer buf = new StringBuffer();
		buf.append("Média de intervalo de pings: %sms\n");
		buf.append("Maior intervalo: %sms em %s\n");
		buf.append("Menor intervalo: %sms em %s\n");
		buf.append("Último intervalo: %sms em %s");
		String menssage = buf.toString();
		
		//formata a mensagem.
		String formatedMessage = String.format(menssage, PingStatistics.getPingAvg(),
				PingStatistics.getMaxInterval(), dateFormat.format(PingStatistics.getMaxIntervalTime()),
				PingStatistics.getMinInterval(), dateFormat.format(PingStatistics.getMinIntervalTime()),
				PingStatistics.getLastInterval(), dateFormat.format(PingStatistics.getLastPingTime()));
		
		return formatedMessage;
	}

	@Override
	public void resetSasPingStatistics() {
		// reseta todas a esatisticas de pings.
		 PingStatistics.initialize();
	}

	@Override
	public void startRecoringSasPing() {
		
		// adiciona o listener na classe.
		PingStatistics.registryListener(new PingStatistics.PingListener() {
			public void onRegistry() {}
			public void onUnregistry() {}
			public void onPing(int interval, Timestamp time) {}
			public void onMinInterval(int interval, Timestamp time) {}
			// Only a new maximum interval is stored: it opens its own session and, in a
			// transaction, creates an EstatisticasPingSAS entity with the interval, its time and
			// the current count of registered modules.
			public void onMaxInterval(final int interval, final Timestamp time) {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
							DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EstatisticasPingSAS");
							vo.setProperty("INTERVALO", new BigDecimal(interval));
							vo.setProperty("HORARIO", time);
							vo.setProperty("QTDMODULOS", new BigDecimal(SASComm.getQtdRegisteredModules()));
							dwfFacade.createEntity("EstatisticasPingSAS", (EntityVO) vo);
						}
					});
				} catch (Exception e) {
					// Failures are printed and not rethrown, so the listener call returns
					// normally.
					e.printStackTrace();
				} finally {
					// The session is closed whether or not the insert succeeded.
					JapeSession.close(hnd);
				}
			}
		});
	}

	@Override
	public void stopRecoringSasPing() {
		
		// remove todos os listeners adicionados na classe.
		PingStatistics.unregistryListener();
	}
	
	@Override
	public boolean changeSyncCalendarDebugMode() {
		// Flips the current value and returns it as read back from the same static field.
		setSyncCalendarDebugMode(!SincronizadorAgendaUtil.debugMode);
		
		return getSyncCalendarDebugMode();
	}
	
	@Override
	public boolean getSyncCalendarDebugMode() {
		return SincronizadorAgendaUtil.debugMode;
	}
	
	@Override
	public void setSyncCalendarDebugMode(boolean value) {
		SincronizadorAgendaUtil.debugMode = value;
	}
	
	@Override
	public void setProperty(String name, String value) {

		PROPERTIES.put(name, value);
		
	}
	@Override
	public String getProperty(String name) {

		return PROPERTIES.get(name);
		
	}

	public static String getMBeanProperty(String name) {

		return PROPERTIES.get(name);
		
	}
}
