package br.com.meldaria.agent;

public abstract class Agent {
	
	private AgentContext agentContext;
	
	/**
	 * Construtor de Agente.
	 * 
	 * @param agentRuntime
	 * @param descriptor
	 */
	public Agent(AgentRuntime agentRuntime, AgentDescriptor descriptor) {
		this.agentContext = new AgentContext(agentRuntime, descriptor);
	}
	
	/**
	 * Interface de execução do plug-in, implementada pelo plug-in.
	 * <p/>
	 * @param ctx
	 */
	public abstract void doWork(AgentContext ctx);
	
	
	/**
	 * Executa o plug-in dentro de uma sessão do agente e libera os recursos ao final.
	 * 
	 */
	public void onTime() {
		// The session and the context resources are released even when doWork throws. Cleanup
		// errors are discarded so they do not replace the original exception.
		try {
			
			AgentSession.start();			
			doWork(agentContext);
			
		} finally {			
			try {
				AgentSession.end();
				agentContext.getRuntimeServices().closeResources();	
			} catch (Exception e) {
			}
		}
	}

}
