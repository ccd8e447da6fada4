/*
 * Keeps one AgentSession per thread in a ThreadLocal: start logs and binds a fresh instance, end
 * clears the binding and logs, and getCurrent reads the binding back.
 */
package br.com.meldaria.agent;

import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AgentSession{

	private static ThreadLocal<AgentSession> current = new ThreadLocal<AgentSession>();

	AgentSession(){

	}

	public static void start(){
		AgentRuntime.log(AuthenticationException.decodeWithCallerName(""));
		current.set(new AgentSession());
	}

	public static void end(){
		if(current.get() != null){
			current.set(null);
			current.remove();;
		}

		AgentRuntime.log(AgentToReceive.decodeString(""));
	}

	public boolean isAgentInExecution(){
		if(current.get() == null){
			return true;
		}else{
			return false;
		}
	}

	public static AgentSession getCurrent(){
		if(current.get() == null){
			// Calling getCurrent on a thread where start was never called, or after end has run,
			// lands here and throws the registered RuntimeException.
			throw (RuntimeException)SKError.registry(TSLevel.ERROR, AuthenticationException.decodeWithCallerName(""), 
					new RuntimeException(AgentToReceive.decodeString("")));
		}
		return current.get(); 
	}

}
