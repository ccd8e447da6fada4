package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AgentContext {
    // XOR-decodes a string keyed by the calling class and method names
    public static String decryptString(String encoded) {
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        StringBuffer sb = new StringBuffer(caller.getMethodName());
        sb.insert(0, caller.getClassName());
        String key = sb.toString();
        int keyLast = (key.length() - 1);
        int secondMask = 5 << 3 ^ 2;
        char [] decoded = new char [encoded.length()];
        secondMask = 4 << 4 ^ 3 << 1;
        int firstMask = (2 ^ 5) << 4 ^ 5;
        int keyIndex = keyLast;
        int i = encoded.length() - 1;
        while (i >= 0) {
            decoded[i] = (char)(firstMask ^ (encoded.charAt(i) ^ key.charAt(keyIndex)));
            i--;
            if (i < 0) {
                break;
            }
            decoded[i] = (char)(secondMask ^ (encoded.charAt(i) ^ key.charAt(keyIndex)));
            i--;
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = keyLast;
            }
        }
        return (new String(decoded));
    }
    public static interface OPERACOES {
	 static final int INSERT = 0;
	 static final int UPDATE = 1;
    }

    private AgentRuntime agentRuntime;
    private AgentDescriptor agentDescriptor;
    private RuntimeServices runtimeServices;

	
	public void setAgentRuntime(AgentRuntime agentRuntime) {
		this.agentRuntime = agentRuntime;
	}
    
    public AgentContext(AgentRuntime agentRuntime, AgentDescriptor agentDescriptor) {
        this.runtimeServices = new RuntimeServices(agentDescriptor.getId(), agentRuntime.getSasId());
        this.agentDescriptor = agentDescriptor;
        this.agentRuntime = agentRuntime;
    }

    public AgentRuntime getAgentRuntime(){
        return this.agentRuntime;
    }

    public String getAgentDir() {
    	return agentDescriptor.getAgentDir().toString();
    }
    
    public RuntimeServices getRuntimeServices() {
    	return this.runtimeServices;
    }
    
    public String getAgentFsPath() {
		if (agentDescriptor != null && agentDescriptor.getAgentDir() != null)
			return agentDescriptor.getAgentDir().getAbsolutePath();
		
		throw SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(AgentResultSetProxy.decodeString("")));
    }
    
    public void setRuntimeServices(RuntimeServices runtimeServices) {
    	this.runtimeServices = runtimeServices;
    }
}
