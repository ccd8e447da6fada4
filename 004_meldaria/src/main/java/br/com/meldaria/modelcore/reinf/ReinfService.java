package br.com.meldaria.modelcore.reinf;

import br.com.meldaria.modelcore.reinf.util.ReinfConfig;
import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Controlador dos servicos do Reinf.
 */
public class ReinfService {
	private static final String PROCESSOR_NAME = "[REINF INTERNAL PROCESSOR]";
	private static ReinfService singleton;
	
	// Thread a ser iniciada para processamento. E que o controller pedira por 'park' avisando que tem de ficar parada.
	private QueueProcessorReinf queueThread = null;
	
	private ServerState serverState; 
	
	private boolean usaReinfEmbarcado;
	
	private boolean paramDebugReinf = false;
	
	private boolean useXMLNormalizer = true;
	
	private long intervaloScheduleReinf;
	
	private ReinfService() {
		// Parameters are read at construction, so getInstance throws IllegalArgumentException when
		// they cannot be read.
		inicializaParams();
	}

	public static ReinfService getInstance() {
		if (singleton == null) {
			singleton = new ReinfService();
		}
		return singleton;
	}
	
	/**
	 * Inicia o processador da fila do Reinf, caso ainda nao tenha sido iniciado.
	 */
	public void ensureServiceIsStarted() {
		if (queueThread == null) {
			System.out.println("Iniciando serviço " + PROCESSOR_NAME);
			
			try {
				// Servidor inicializa em estado de READY.
				// O servidor deve ficar responsivo a partir de agora.
				singleton.serverState = new ServerState(ServerState.State.READY);
			} catch (Exception e) {
				throw new IllegalArgumentException("Erro interno ao tentar colocar o servidor como pronto!", e);
			}
			
			try {
				// carrega as configuracoes do Reinf
				ReinfConfig.load();
			} catch (Exception e) {
				throw new IllegalArgumentException("Erro interno ao tentar inicializar as configurações do Reinf!", e);
			}
			
			// Reached only if the state and the configuration both succeed. If either throws,
			// queueThread stays null and a later call tries again.
			queueThread = QueueProcessorReinf.start();
		}
	}
	
	/**
	 * Alguem que colocar um registro na fila pode querer zerar o intervalo de tempo para que a entrada 
	 * seja processada.
	 */
	public void runQueueNow() {
		if (queueThread == null) {
			System.out.println(PROCESSOR_NAME+ " não será utilizado pois o Reinf Skw não está ativo.");
		} else {
			queueThread.runQueueNow();
		}
	}
	
	/**
	 * Re-leitura dos parametros do Reinf e valores correspondentes.
	 */
	public ReinfService inicializaParams() {
		try {
			// parâmetro de geração que define se usa ou nao o reinf skw
			usaReinfEmbarcado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.ativa.reinf.skw");  
			// parametro de debug de msg 
			paramDebugReinf =  MGECoreParameter.getParameterAsBoolean("br.com.meldaria.debug.reinf.log"); 
			// The parameter is in seconds and is converted to milliseconds: 60 gives 60000. The
			// product is computed in int, so values above 2147483 seconds overflow before widening
			// to long.
			intervaloScheduleReinf = MGECoreParameter.getParameterAsInt("br.com.meldaria.intervalo.schedule.reinf") * 1000; 
			return ReinfService.this;
		} catch (Exception e) {
			throw new IllegalArgumentException("Erro ao tentar acessar os parâmetros de geração do REINF!", e);
		}
	}
	
	public void printFromDebug(String arg) {
		printFromDebug(arg, false);
	}
	
	public void printFromDebug(String arg, Throwable e) {
		printFromDebug(arg, false, e);
	}

	public void printFromDebug(String arg, boolean recheckParam) {
		printFromDebug(arg, recheckParam, null);
	}
	
	/**
	 * With recheckParam, the parameters are reread before the debug flag is tested. Output appears
	 * only when the debug parameter is on, and the exception is printed, never thrown.
	 */
	public void printFromDebug(String arg, boolean recheckParam, Throwable e) {
		if (recheckParam) {
			inicializaParams();
		}
		
		if (paramDebugReinf) {
			System.out.println(arg);
			if (e != null) {
				// printa mas nao lanca excecao
				e.printStackTrace();
			}
		}
	}
	
	public boolean usaReinfEmbarcado() {
		return usaReinfEmbarcado;
	}
	
	public boolean isDebugParam() {
		return paramDebugReinf;
	}
	
	public boolean isUseXMLNormalizer() {
		return useXMLNormalizer;
	}

	/**
	 * Coloca o servidor em estado READY, liberando os processadores que aguardam.
	 */
	public void changeServerStateToReady() throws Exception {
		changeServerState(ServerState.State.READY);
	}
	
	/**
	 * Troca o estado do servidor, e devolve o estado anterior 
	 */
	private ServerState.State changeServerState(ServerState.State newState) throws Exception {
		ServerState.State old = null;
		// This is the monitor waitForReadyState waits on. notifyAll wakes every waiting processor,
		// and each one rechecks the state itself. serverState is null until ensureServiceIsStarted
		// runs.
		synchronized (serverState) {
			old = serverState.getState();
			serverState.setState(newState);
			// notifica todo mundo
			serverState.notifyAll();
		}
		return old;
	}

	/**
	 * a ser consultado para entrar ou não no processamento
	 */
	public ServerState getServerState() {
		// Null until ensureServiceIsStarted has run.
		return serverState;
	}
	
	public long getIntervaloScheduleReinf() {
		return intervaloScheduleReinf;
	}

	public void setIntervaloScheduleReinf(long intervaloScheduleReinf) {
		this.intervaloScheduleReinf = intervaloScheduleReinf;
	}

	public enum ServiceType {
		REINF("R");
		
		private String type;
		
		private ServiceType(String type) {
			this.type = type;
		}
		
		public String get() {
			return type;
		}
	}
	
	/**
	 * Also serves as the monitor for processor wait and notify. Change the state through
	 * changeServerState so that waiters are woken.
	 */
	public static class ServerState {
		private State state;
		
		public static enum State {
			READY,
			PROCESSING,
			WAITING_DB_CONF,
			INSTANCE_BLOCK,
			INSTANCE_PAUSED,
			INSTANCE_BLOCK_IP,
			INITIALIZING
		}
		
		public ServerState(State state) {
			this.state = state;
		}
		
		public State getState() {
			return state;
		}
		
		public void setState(State newState) {
			this.state = newState;
		}
		
		public String toString() {
			return state.toString();
		}
	}
}
