/*
 * Holds what a running agent sees of its environment: its descriptor, the AgentRuntime, and a
 * RuntimeServices instance built at construction from the descriptor's id and the runtime's client
 * id.
 */
package br.com.meldaria.agent;

/** Contexto de comunicação do agente com o Gerenciador
 * 
 */
public class AgentContext {
	private RuntimeServices runtimeServices;
	private AgentDescriptor descriptor;
	private AgentRuntime agentRuntime;	
	
	public interface OPERACOES
	{
		int INSERT = 0;
		int UPDATE = 1;
	}
	
	public AgentContext(AgentRuntime agentRuntime,AgentDescriptor descriptor){
		super();
		// Both arguments are dereferenced here, so neither may be null, and the client id is read
		// only once, at this point.
		this.runtimeServices = new RuntimeServices(descriptor.getId() , agentRuntime.getIdCliente());
		this.descriptor = descriptor;
		this.agentRuntime = agentRuntime;
	}
	
	public String getAgentDir(){ 
		// Unlike getAgentFsPath, this has no null check and returns the File's own path string,
		// which may be relative.
		return descriptor.getAgentDir().toString();		
	}	
		
	public String getAgentFsPath()
	{
		if ((this.descriptor != null) && (this.descriptor.getAgentDir() != null)) {
			return this.descriptor.getAgentDir().getAbsolutePath();
		}
		// This is thrown when no agent directory is set, so callers get an exception rather than a
		// null path.
		throw new RuntimeException("Não foi possível definar a path do diretório de trabalho do plugin");
	}	
	
	
	public AgentRuntime getAgentRuntime() {
		return agentRuntime;
	}

	public void setAgentRuntime(AgentRuntime agentRuntime) {
		this.agentRuntime = agentRuntime;
	}

	public RuntimeServices getRuntimeServices() {
		return this.runtimeServices;
	}	

	public void setRuntimeServices(RuntimeServices runtimeServices) {
		this.runtimeServices = runtimeServices;
	}
}
