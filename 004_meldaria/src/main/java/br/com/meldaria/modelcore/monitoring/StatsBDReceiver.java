/*
 * Collects database command start and end events from the message broadcaster and hands them to
 * RunningBDCommandsProcessor on a background thread, one at a time and in arrival order. Loading
 * the class starts a daemon dispatcher thread that drains an unbounded static queue, while receive
 * runs on the sender's thread and only enqueues. getInstance registers for the ENBLMONBD parameter
 * change once and reads the monitoring parameter. When monitoring is enabled, it subscribes to the
 * telemetry.database command events and creates the H2 tables. All state is static and shared by
 * every caller.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.event.StatsDBPayload;
import br.com.meldaria.modelcore.telemetry.H2Helper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StatsBDReceiver implements MessageReceiver {
	
	private static final BlockingQueue<Object> queueEvents = new LinkedBlockingQueue<>();
	static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.monitoring.StatsBDReceiver");
	/**
	 * Extra info logging, read once at class load from the core.audit.telemetria.log system
	 * property; any value other than true, ignoring case, leaves it off.
	 */
	static boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log", "false")).booleanValue();

	private static long startMonitoring;
	private static boolean allowMonitor = true;
	/**
	 * Time in millis of the last dispatched event; 0 means none since start or since the parameter
	 * was last toggled.
	 */
	private static AtomicLong lastExecution = new AtomicLong(0);

	
	/**
	 * Set by the dispatcher thread when it starts; until then receive drops every message.
	 */
	private static boolean inititialized = false;
	private static boolean listenerParam = false;

	static {
		// Runs when the class is loaded, before any instance exists; as a daemon it does not keep
		// the JVM alive.
		Thread t = new Thread(new StatsBDReceiver.DBEventsDispatcher(), "StatsBDReceiver.DBEventsDispatcher");
		t.setDaemon(true);
		t.start();
	}
	
	private static LazyReference<StatsBDReceiver> singleton = new LazyReference<StatsBDReceiver>(StatsBDReceiver.class) {
		protected StatsBDReceiver create() throws Exception {
			return new StatsBDReceiver();
		}
	};

	public static StatsBDReceiver getInstance() {
		if(singleton.get() != null && !listenerParam) {
			MessageBroadcaster.getSingleton().addReceiver("param.change", "ENBLMONBD",
					singleton.get());
			listenerParam = true;
		}

		// Re-read on every call, so each call with monitoring enabled subscribes again and re-runs
		// table creation.
		finderParameter();
		if (allowMonitor) {
			inititialize();
		}
		return singleton.get();
	}
	
	private static void inititialize() {
		MessageBroadcaster.getSingleton().addReceiver("telemetry.database", "command.start", singleton.get());
		MessageBroadcaster.getSingleton().addReceiver("telemetry.database", "command.end", singleton.get());
		H2Helper.createH2Tables();
	}
	
	@Override
	public void receive(Message msg) {
		if(!inititialized){
			return;
		}
		
		long timePassedSinceLastExecution = lastExecution.get()==0 ? 0 : System.currentTimeMillis() - lastExecution.get(); 
		
		try {
			if(msg!=null && msg.getSender()!=null && msg.getId()!=null && msg.getSender().equals("ParametroSistemaListener") && msg.getId().equals("ENBLMONBD")) {
				// Only the exact value S enables monitoring and any other value disables it. While
				// disabled, new events are dropped, but events already queued are still
				// dispatched.
				allowMonitor = msg.getData().toString().equals("S");
				lastExecution.set(0);
				if(allowMonitor && !MessageBroadcaster.getSingleton().hasReceivers("telemetry.database"))
					inititialize();
			} else if(allowMonitor) {
				if(log) {
					logger.info("Adicionando dado na fila: " + msg.getData());
				}
				// Other payload types are ignored; queued items are processed by
				// DBEventsDispatcher.
				if (msg.getData() != null && (msg.getData() instanceof StatsDBPayload || msg.getData() instanceof StatsDBPayload.EndEvent)) {
					queueEvents.add(msg.getData());
					if(log) {
						logger.info("Qtd em fila: " + queueEvents.size());
						if(SnapshotBDProcessor.errorDelete) {
							logger.info("Erro ao realizar delete.");
						}else {
							logger.info("Delete realizado com sucesso!");
						}
					}
				}
			}
		} catch(final Exception e){
			e.printStackTrace();
		}
	}

	private static class DBEventsDispatcher implements Runnable {
		public void run() {
			inititialized = true;
			while(!Thread.currentThread().isInterrupted()) {
				try {
					// Blocks until an event arrives.
					Object event = queueEvents.take();
					if(log) {
						logger.info("Qtd em fila: " + queueEvents.size());
						logger.info("Retirou dado da fila: " + event);
					}
					if (event != null) {
						if (event instanceof StatsDBPayload) {
							RunningBDCommandsProcessor.getSingleton().onStart((StatsDBPayload) event);
						} else if (event instanceof StatsDBPayload.EndEvent) {
							RunningBDCommandsProcessor.getSingleton().onEnd((StatsDBPayload.EndEvent) event);
						}
						lastExecution.set(System.currentTimeMillis());
					}
				} catch (Throwable e) {
					e.printStackTrace();
					logger.error("StatsBDReceiver.StartDispatcher: " + e.getMessage());
				}
				Thread.yield();
			}
		}
	}

	private static void finderParameter() {
		try {
			allowMonitor = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.monitoring.bd");
		} catch (Exception e) {
			// A missing or unreadable parameter disables monitoring.
			allowMonitor = false;
		}
	}
}
