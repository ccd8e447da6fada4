/*
 * Buffers monitor events in a bounded in-memory queue and saves them one at a time on a single
 * background thread. Callers use addInQueue to append an event and wake the worker. The worker,
 * started by init and interrupted by stop, takes the oldest event, maps it with
 * TelemetryModelMapper and saves it through TelemetryEventHelpper inside a JapeSession
 * transaction. The queue list serves as the lock and wait monitor for both sides.
 */
package br.com.meldaria.modelcore.process.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.FinalWrapper;

import java.util.ArrayList;
import java.util.List;

public class TelemetryEventProcessor {

	private static final TelemetryEventProcessor INSTANCE = new TelemetryEventProcessor();
	
	/**
	 * Read from the system property tamanho.max.fila.processo, defaulting to 10000; a non-numeric
	 * value makes class initialization fail.
	 */
	private static final int MAX_QUEUE_SIZE = Integer.parseInt(System.getProperty("tamanho.max.fila.processo", "10000"));
	
	private List<Trace.MonitorEventInfo> queue;
	
	private TelemetryModelMapper modelMapper;
	
	private Thread execution;
	
	
	public static TelemetryEventProcessor getInstance() {
		return INSTANCE;
	}
	
	public TelemetryEventProcessor() {
		queue = new ArrayList<Trace.MonitorEventInfo>();
		modelMapper = new TelemetryModelMapper();
	}
	
	/**
	 * After a successful start, later calls do nothing until stop clears the thread reference.
	 */
	public void init() {
		if (execution == null) {
			execution = new Thread(new Runnable() {
				@Override
				public void run() {
					initProcessLoop();
				}
			}, "Telemetry Event Processor");
			execution.start();
		}
	}
	
	public void stop() {
		if (execution != null) {
			execution.interrupt();
			execution = null;
		}
	}
	
	public void addInQueue(Trace.MonitorEventInfo eventInfo) {
		synchronized (queue) {
			// At capacity the event is dropped with an info log, and the caller is never blocked.
			if (queue.size() < MAX_QUEUE_SIZE) {
				queue.add(eventInfo);
				queue.notifyAll();
			} else {
				Log.info("Evento será ignorado devido ter atingido o limite máximo da fila");
			}
		}
	}
	
	private void initProcessLoop() {
		while (! Thread.currentThread().isInterrupted()) {
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper wrapper = null;
			try {
				final FinalWrapper<Trace.MonitorEventInfo> evt = new FinalWrapper<Trace.MonitorEventInfo>();
				synchronized (queue) {
					// Waiting in a loop covers spurious wakeups; an interrupt from stop surfaces
					// here as InterruptedException.
					while (queue.isEmpty()) {
						queue.wait();
					}
					evt.setWrapperReference(queue.remove(0));
				}
				hnd = JapeSession.open();
				wrapper = entityFacade.getJdbcWrapper();
				final TelemetryEventHelpper helpper = new TelemetryEventHelpper(entityFacade, wrapper);
				// The event has already left the queue, so an exception while saving is printed
				// and the event is not retried.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						helpper.saveProcess(modelMapper.mapToTelemetryProcess(evt.getWrapperReference()));
						evt.setWrapperReference(null);
					}
				});// hnd.execWithTx
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// restaura o flag para que o loop termine apos stop()
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				JapeSession.close(hnd);
			}
		}
	}
	
}
