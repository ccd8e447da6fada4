package br.com.meldaria.agent;

public abstract class Agent {

    private AgentContext context;

    // XOR-decodes a string keyed by the calling method and class names
    public static String decryptString(String encoded) {
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        StringBuffer sb = new StringBuffer(caller.getMethodName());
        sb.append(caller.getClassName());
        String key = sb.toString();
        int keyLast = (key.length() - 1);
        int secondMask = (3 ^ 5) << 4 ^ 4 << 1;
        char [] decoded = new char [encoded.length()];
        secondMask = 3 << 3;
        int firstMask = 1 << 3 ^ (2 ^ 5);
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
    public Agent(AgentRuntime agentRuntime, AgentDescriptor agentDescriptor) {
        this.context = new AgentContext(agentRuntime, agentDescriptor);
    }

    /**
     * @param context Contexto para o Agente.
     */
    public abstract void doWork(AgentContext context);


    public void onTime() {

        try {
            AgentSession.start();
            this.doWork(this.context);
        } finally {

            try {
                AgentSession.end();
                this.context.getRuntimeServices().closeResources();
            } catch (Exception e) {
            }

        }

    }

}
