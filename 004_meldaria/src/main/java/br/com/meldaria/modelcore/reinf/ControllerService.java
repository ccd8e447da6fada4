package br.com.meldaria.modelcore.reinf;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Coordena o para e continua nao sincronizado entre _este_ processador e
 * outras instâncias. O objetivo é apenas controlar este processador.
 */
public class ControllerService {
	
	/**
	 * Filled only in the constructor, with REINF alone. Any other type makes getProcessorState
	 * throw IllegalStateException.
	 */
	private Map<ReinfService.ServiceType, ProcessorState> processorStateByType = new HashMap<>();
    private static ControllerService singleton;
    
    private final SyncControl syncControl = new SyncControl();
    private final ReentrantLock databaseAccessLock = new ReentrantLock(); 
    
	private ControllerService() {
		processorStateByType.put(ReinfService.ServiceType.REINF, new ProcessorState());
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static ControllerService getInstance() {
		if (singleton == null) {
			singleton = new ControllerService(); 
		}
		return singleton;
	}
	
	public void lockDatabaseAccess() {
		databaseAccessLock.lock();
	}
	
	public void unlockDatabaseAccess() {
		databaseAccessLock.unlock();
	}
	
	/**
	 * Libera temporariamente o lock da base de dados enquanto executa o metodo
	 */
	public Object doWithUnlockedDatabase(Task r) throws Exception {
		// Releases one hold only, and only if this thread holds the lock. If the thread acquired
		// it more than once, the lock stays held during the task. The finally reacquires it even
		// when the task throws, so the caller's hold is restored.
		boolean wasLockOwner = false;
		try {
			if (databaseAccessLock.isHeldByCurrentThread()) {
				wasLockOwner = true;
				unlockDatabaseAccess();
			} 
			return r.doIt();
		} finally {
			if (wasLockOwner) {
				lockDatabaseAccess();
			}
		}
	}
	
	/**
	 * Executa o metodo com o lock da base de dados adquirido
	 */
	public void doWithLockedDatabase(Task r) throws Exception {
		try {
			lockDatabaseAccess();
			r.doIt();
		} finally {
			unlockDatabaseAccess();
		}
	}
	
	/**
	 * Processo de espera de servidor em READY cuidando do 'park' do processador 
	 */
	public void waitForReadyState(ReinfService.ServiceType type) throws Exception {
		ReinfService.ServerState serverState = ReinfService.getInstance().getServerState(); 
		// Waits on the same ServerState object that changeServerState notifies, and must hold its
		// monitor to call wait. The loop rechecks the state after every wake, since notifyAll also
		// wakes this thread for states other than READY.
		synchronized(serverState) {
			ProcessorState pState = getProcessorState(type);
			// o wait libera o lock do serverState enquanto aguarda
			while (serverState.getState() != ReinfService.ServerState.State.READY) {
				// Set before each wait so waitProcessorsToPark counts this processor as parked
				// while it is blocked here.
				pState.parked.set(true);
				serverState.wait();
			}
			// nao precisa notificar daqui para frente, ja que esta dentro do mesmo
			// lock do ServerState
			pState.parked.set(false);
		}
	}
	
	/**
	 * Aguarda ate que todos os processadores estejam parados (parked) ou ate o timeout
	 */
	public boolean waitProcessorsToPark(int timeout) throws Exception {
		// The timeout is in milliseconds and is polled every 500 ms, so the call can return up to
		// about 500 ms late. Example: with timeout 2000, a processor that never parks gives false
		// after roughly 2000 to 2500 ms.
		long start = System.currentTimeMillis();
		while (true) {
			int parked = 0;
			
			for (ProcessorState state : processorStateByType.values()) {
				if (state.parked.get()) {
					++parked;
				}
			}
			
			if (parked >= processorStateByType.size()) {
				// todos parkeados
				return true;
			}
			
			// verifica timeout
			if ((System.currentTimeMillis() - start) > timeout) {
				// deu timeout
				return false;
			}
			
			Thread.sleep(500);
		}
		
	}
	
	/**
	 * Registra um serviço para trabalho em progresso (um commit ou ciclo
	 * de um serviço)
	 */
	public void registryWorkInProgress(ReinfService.ServiceType type) {
		ProcessorState ps = getProcessorState(type);
		// The count change and notifyAll happen under ps's monitor, the one
		// waitForEmptyWorkInProgress waits on, so a waiter cannot miss the change between its
		// check and its wait.
		synchronized(ps) {
			ps.workInProgress.incrementAndGet();
			ps.notifyAll();
		}
	}
	
	/**
	 * Indica o fim de um trabalho em progresso  (um commit ou ciclo
	 * de um serviço)
	 */
	public void unregistryWorkInProgress(ReinfService.ServiceType type) {
		ProcessorState ps = getProcessorState(type);
		synchronized(ps) {
			// Each call must match one earlier registryWorkInProgress for the same type. An extra
			// call drives the count below zero, and a missing one leaves waiters blocked.
			ps.workInProgress.decrementAndGet();
			ps.notifyAll();
		}
	}

	private ProcessorState getProcessorState(ReinfService.ServiceType type) {
		ProcessorState state = processorStateByType.get(type);
		if (state == null) {
			throw new IllegalStateException("ProcessorState n\u00c3\u00a3o conhece esse tipo de servi\u00c3\u00a7o: " + type);
		}
		return state;
	}

	/**
	 * Aguarda ate que nao haja mais trabalhos em progresso para o tipo de servico
	 * informado (commit, ciclos, etc)
	 */
	public void waitForEmptyWorkInProgress(ReinfService.ServiceType type) throws Exception {
		ProcessorState ps = getProcessorState(type);
		synchronized(ps) {
			// Increments also wake this thread, so the count is rechecked after every wake.
			while (ps.workInProgress.get() > 0) {
				ps.wait();
			}
		}
	}
	
	public boolean hasAnyWorkInProgress() {
		for (ProcessorState state : processorStateByType.values()) {
			if (state.workInProgress.get() > 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasWorkInProgress(ReinfService.ServiceType type) {
		return getProcessorState(type).workInProgress.get() > 0;
	}

	/**
	 * parked starts true, so a processor that has not yet reached waitForReadyState counts as
	 * parked.
	 */
	private class ProcessorState {
		// quantos 'trabalhos' estão em andamento dentro do servico
		AtomicInteger workInProgress = new AtomicInteger();
		
		// indica se o processador esta parado aguardando o estado READY
		AtomicBoolean parked = new AtomicBoolean(true);
	}

	/**
	 * Does not create the instance; returns null until getInstance has run once.
	 */
	public static ControllerService getControllerService() {
		return singleton;
	}
	
	/**
	 * Garante que um mesmo evento nao seja processado por mais de uma thread ao mesmo tempo no servico
	 */
	public void syncEventsAndDo(String nomeService, Collection<EventoFilaReinf> eventos, Runnable r) {
		// r runs only if none of the event keys is already registered for this service. Otherwise
		// addEvents throws IllegalStateException and r is skipped.
		try {
			syncControl.addEvents(nomeService, eventos);
			r.run();
		} finally {
			syncControl.removeEvents(nomeService);
		}
	}
	
	private static class SyncControl {
		/**
		 * Maps service name to event key to entry. A key present here is being processed by the
		 * thread named in its entry.
		 */
		Map<String, Map<String, Entry>> byServiceName = new HashMap<>();
		Map<String, Set<Entry>> byThreadName = new HashMap<>();
		
		public synchronized void addEvents(String serviceName, Collection<EventoFilaReinf> eventos) {
			Map<String, Entry> entries = byServiceName.get(serviceName);
			if (entries == null) {
				byServiceName.put(serviceName, entries = new HashMap<>());
			}
			
			long now = System.currentTimeMillis();
			String tName = Thread.currentThread().getName();

			Set<Entry> setOfThreadEntries = new HashSet<>();
			
			for (EventoFilaReinf eventoFila : eventos) {
				Entry entry = entries.get(eventoFila.getChaveEvento());
				if (entry != null) {
					ReinfService.getInstance().printFromDebug(String.format("O evento '%s' j\u00c3\u00a1 est\u00c3\u00a1 em processamento no servico '%s' pela thread '%s': (%d ms)",
							eventoFila.getChaveEvento(), serviceName, entry.tName,
							now - entry.start));
					throw new IllegalStateException("Tentativa de processar evento que j\u00c3\u00a1 est\u00c3\u00a1 em processamento");
				}
				entry = new Entry();
				entry.start = now;
				entry.tName = tName;
				entry.id = eventoFila.getChaveEvento();
				entries.put(entry.id, entry);
				setOfThreadEntries.add(entry);
			}
			
			// Keeps one set per thread name. A second addEvents from the same thread replaces the
			// earlier set.
			byThreadName.put(tName, setOfThreadEntries); 
		}
		
		public synchronized void removeEvents(String serviceName) { 
			// Entries are found by the current thread's name, so this must run on the same thread
			// that called addEvents.
			Set<Entry> setOfEntries = byThreadName.remove(Thread.currentThread().getName());
			if (setOfEntries != null) {
				Map<String, Entry> globalEntries = byServiceName.get(serviceName);
				if (globalEntries != null) {
					for (Entry entry : setOfEntries) {
						globalEntries.remove(entry.id);
					}
				}
			}
		}
		
		private static class Entry {
			long start;
			String tName;
			String id;
		}
	}

	public static class EventoInfo {
		String id;
		String nomeServico;
		String threadName;
	}
	
	public static interface Task {
		Object doIt() throws Exception;
	}
}
