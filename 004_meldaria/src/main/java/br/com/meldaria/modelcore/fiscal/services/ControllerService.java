package br.com.meldaria.modelcore.fiscal.services;

import br.com.meldaria.modelcore.fiscal.utils.ServerState;
import br.com.meldaria.modelcore.fiscal.utils.ServiceType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide coordinator: per-service work counters and park flags, one shared database lock,
 * and per-service exclusion of event ids being processed.
 */
public class ControllerService {

	private Map<ServiceType, ProcessorState> processorStateByType = new HashMap<ServiceType, ProcessorState>();
	private static ControllerService singleton;
	private final SyncControl syncControl = new SyncControl();
	
	/**
	 * Controla o acesso exclusivo ao banco de dados
	 */
	private final ReentrantLock databaseAccessLock = new ReentrantLock();
	
	
	/**
	 * Classe interna para informacoes do processamento por servico
	 *
	 */
	private class ProcessorState {
		
		AtomicInteger workInProgress = new AtomicInteger();
		/**
		 * Starts true, so a processor that has not yet reached waitForReadyState already counts as
		 * parked for waitProcessorsToPark.
		 */
		AtomicBoolean parked = new AtomicBoolean(true);
	}
	
	/**
	 * Only REINF gets a state here; any other ServiceType makes getProcessorState throw.
	 */
	private ControllerService () {
		// Inicializa a informação de estado do processador 
		processorStateByType.put(ServiceType.REINF, new ProcessorState());
	}
	
	/**
	 * Devolve a instancia singleton
	 * @return singleton
	 */
	public static synchronized ControllerService getInstance () {
		// The method is synchronized, so concurrent first calls still create a single instance.
		if (singleton == null)
			singleton = new ControllerService();
		return singleton;
	}
	
	/**
	 * Obtem a trava para que somente a Thread que adquiriu a trava possa conectar ao banco de dados.
	 */
	public void lockDatabaseAccess() {
		// Reentrant: each lock needs one unlock from the same thread, and an unlock from a thread
		// that does not hold it throws IllegalMonitorStateException.
		databaseAccessLock.lock();
	}
	
	/**
	 * Libera a trava para que outras Threads tambem possam conectar ao banco de dados.
	 */
	public void unlockDatabaseAccess() {
		databaseAccessLock.unlock();
	}
	
	/**
	 * Unit of work that may return a value and throw any checked exception.
	 */
	public static interface Task {
		public Object doIt () throws Exception;
	}
	
	/**
	 * Permite que a Thread com trava de conexao com o banco de dados realize uma tarefa 
	 * sem impedir a conexao com o banco de dados por outras Threads.
	 * @param r
	 */
	public Object doWithUnlockedDatabase (Task r) throws Exception {
		boolean wasLockOwner = false;
		try {
			// Releases a single hold; if the thread locked more than once, the lock stays held
			// while the task runs.
			if (databaseAccessLock.isHeldByCurrentThread()) {
				wasLockOwner = true;
				unlockDatabaseAccess();
			}
			return r.doIt();
		} finally {
			// Reacquires even when the task throws, so the caller's own matching unlock stays
			// valid.
			if (wasLockOwner)
				lockDatabaseAccess();
		}
	}
	
	/**
	 * Permite que a Thread sem trava de conexao com o banco de dados realize uma tarefa 
	 * que impeça que outras Threads conectem no banco de dados enquanto eh executada.
	 * @param r
	 */
	public void doWithLockedDatabase (Task r) throws Exception {
		try {
			lockDatabaseAccess();
			r.doIt();
		} finally {
			unlockDatabaseAccess();
		}
	}
	
	/**
	 * Coloca a Thread para esperar que a Classe ServerState coloque o processamento em modo Ready.
	 * @param service
	 * @throws Exception
	 */
	public void waitForReadyState (ServiceType type, IService service) throws Exception {
		ServerState serverState = service.getServerState();
		// wait() needs this monitor, and waiters wake only when notify/notifyAll is called on this
		// same ServerState object.
		synchronized (serverState) {
			ProcessorState pState = getProcessorState(type);
			// The loop rechecks after every wakeup, covering spurious wakeups and state changes
			// before the monitor is reacquired.
			while (serverState.getState() != ServerState.State.READY) {
				// Set before blocking so waitProcessorsToPark counts this thread as idle while it
				// waits.
				pState.parked.set(true);
				serverState.wait();
			}
			pState.parked.set(false);
		}
	}
	
	
	/**
	 * Faz o ControllerService aguardar que todas Threads de processamento se estacionem em uma espera via serverState.wait()
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public boolean waitProcessorsToPark (int timeout) throws Exception {
		// Polls every 500 ms with timeout in milliseconds, so it can overshoot by up to one sleep.
		// With timeout 1200 and no parking, it checks at 0, 500, 1000 and 1500 ms, then returns
		// false.
		long start = System.currentTimeMillis();
		while (true) {
			int parked = 0;
			for (ProcessorState state : processorStateByType.values()) {
				if (state.parked.get()) parked++;
			}
			
			if (parked >= processorStateByType.size()) return true;
			if ((System.currentTimeMillis() - start) > timeout) return false;
			Thread.sleep(500);
		}
	}
	
	/**
	 * Informe para o ControllerService que esta sendo iniciado um processamento pela Thread atual
	 */
	public void registryWorkInProgress (ServiceType type) {
		ProcessorState ps = getProcessorState(type);
		// Changed under the monitor that waitForEmptyWorkInProgress waits on, so its waiters see
		// the new count.
		synchronized (ps) {
			ps.workInProgress.incrementAndGet();
			ps.notifyAll();
		}
	}
	
	/**
	 * Informe para o ControllerService que terminou um processamento feito pela Thread atual
	 */
	public void unregistryWorkInProgress (ServiceType type) {
		ProcessorState ps = getProcessorState(type);
		synchronized (ps) {
			// Must pair with registryWorkInProgress. An extra call makes the count negative, which
			// waiters treat as no work.
			ps.workInProgress.decrementAndGet();
			ps.notifyAll();
		}
	}
	
	private ProcessorState getProcessorState(ServiceType type) {
		ProcessorState state = processorStateByType.get(type);
		// Thrown for any type not registered in the constructor.
		if (state == null) throw SKError.registry(TSLevel.ERROR, "CORE_E07429",
				new IllegalStateException("ProcessorState não conhece esse tipo de serviço: " + type));
		return state;
	}

	/**
	 * Faz o ControllerService aguardar que não existam mais nenhum processamento em andamento
	 * @throws Exception
	 */
	public void waitForEmptyWorkInProgress(ServiceType type) throws Exception {
		ProcessorState ps = getProcessorState(type);
		// Loops on the same monitor that register and unregister notify, rechecking the count
		// after each wakeup.
		synchronized (ps) {
			while (ps.workInProgress.get() > 0) ps.wait();
		}
	}
	
	/**
	 * Indica se existem processamentos incompletos ou em andamento
	 */
	public boolean hasAnyWorkInProgress() {
		// Reads the counters without locking, so the answer is only a snapshot.
		for (ProcessorState state : processorStateByType.values()) {
			if (state.workInProgress.get() > 0) return true;
		}
		return false;
	}
	
	/**
	 * Indica se existem processamentos incompletos ou em andamento do tipo passado ou não
	 * @param type
	 * @return true se existir algum processamento em execucao, senão, false
	 */
	public boolean hasWorkInProgress(ServiceType type) {
		return getProcessorState(type).workInProgress.get() > 0;
	}
	
	
	/**
	 * Devolve a instancia singleton sem synchronized e sem cria-la.
	 * @return singleton
	 */
	public static ControllerService getControllerService () {
		// Returns null until getInstance has been called once.
		return singleton;
	}
	
	public static class EventoInfo {
		String id;
		String nomeServico;
		String threadName;
	}
	
	
	/**
	 * Tracks event ids in progress per service name, plus the entries each thread registered,
	 * keyed by thread name. Every access is synchronized on this instance.
	 */
	private static class SyncControl {

		Map<String/*nomeServico*/, Map<String /*id*/, Entry>> byServiceName = new HashMap<String, Map<String, Entry>>();
		Map<String/*threadName*/, Set<Entry>/*ids*/> byThreadName = new HashMap<String, Set<Entry>>();
		
		private static class Entry {
			long start;
			String tName;
			String id;
		}
		
		public synchronized void addEvents(String serviceName, Collection<String> eventos, IService service) {
			Map<String, Entry> entries = byServiceName.get(serviceName);
			if (entries == null) byServiceName.put(serviceName, entries = new HashMap<String, Entry>());
			long now = System.currentTimeMillis();
			String tName = Thread.currentThread().getName();
			
			Set<Entry> setOfThreadEntries = new HashSet<Entry>();
			// An id already held, whether by another thread or repeated earlier in this same
			// collection, throws.
			for (String chaveEvento: eventos) {
				Entry entry = entries.get(chaveEvento);
				if (entry != null) {
					service.printFromDebug(String.format("O evento '%s' já está em processamento no servico '%s' pela thread '%s': (%d ms)", 
							chaveEvento, serviceName, entry.tName, (now - entry.start)));
					throw SKError.registry(TSLevel.ERROR, "CORE_E07430",
							new IllegalStateException("Tentativa de processar evento que já está em processamento"));
				}
				entry = new Entry();
				entry.start = now;
				entry.tName = tName;
				entry.id = chaveEvento;
				entries.put(entry.id, entry);
				setOfThreadEntries.add(entry);
			}

			// Keyed by thread name: a later call on the same thread replaces the earlier set, and
			// only that latest set is released by removeEvents.
			byThreadName.put(tName, setOfThreadEntries);
		}

		public synchronized void removeEvents(String serviceName) {
			// Releases only the ids registered under the current thread's name; serviceName must
			// match the name given to addEvents.
			Set<Entry> setOfEntries = byThreadName.remove(Thread.currentThread().getName());
			if (setOfEntries != null) {
				Map<String, Entry> globalEntries = byServiceName.get(serviceName);
				if (globalEntries != null) {
					for (Entry entry : setOfEntries) globalEntries.remove(entry.id);
				}
			}
		}
		
	}
	
	
	
	/**
	 * Cria uma trava de exclusao mutua baseada no nome do servico para evitar duas threads trabalhando 
	 * ao mesmo tempo no mesmo evento com o mesmo servico.
	 * Esse evento será liberado somente após a Thread que estiver utilizando-o o terminar 
	 * liberando-o através do removeEvents(nomeServico).
	 * @param service
	 * @param nomeService
	 * @param eventos
	 * @param r
	 */
	public void syncEventsAndDo (IService service, String nomeService, Collection<String> eventos, Runnable r) {
		// The finally block releases the ids even if the task or addEvents throws.
		try {
			syncControl.addEvents(nomeService, eventos, service);
			r.run();
		} finally {
			syncControl.removeEvents(nomeService);
		}
	}
}
