/*
 * Marks, per thread, that an agent is running: start binds a fresh AgentSession to the calling
 * thread, getCurrent returns it or throws a registered RuntimeException, and end clears it. start
 * and end must run on the same thread, since a ThreadLocal value is visible only to the thread
 * that set it.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AgentSession
{
    private static ThreadLocal<AgentSession> currentSession = new ThreadLocal();

    public boolean isAgentInExecution()
    {
        return currentSession.get() == null;
    }

    public static void start()
    {
        AgentRuntime.log(Agent.decryptString(""));
        AgentSession.currentSession.set(new AgentSession());
    }

    public static AgentSession getCurrent() {
        if (AgentSession.currentSession.get() == null)
        {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""),
                    new RuntimeException(Agent.decryptString("")));
        }
        return (AgentSession)AgentSession.currentSession.get();
    }

    public static void end()
    {
        if (AgentSession.currentSession.get() != null)
        {
            AgentSession.currentSession.set(null);
            // remove drops the thread's entry entirely, so a reused thread keeps no leftover
            // entry.
            AgentSession.currentSession.remove();
        }
        AgentRuntime.log(PermissaoAgenteInfo.decryptLiteral(""));
    }

    AgentSession()
    {
    }
}
