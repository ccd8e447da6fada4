// Replacement for br.com.meldaria.ws.ServiceInvocationListenerAdapter (outside platform code), written from its callers.
package br.com.meldaria.ws;

/**
 * Base for listeners of service calls: told before a service runs and when its call is cleaned up. A
 * listener overrides the moments it cares about; the others do nothing.
 */
public abstract class ServiceInvocationListenerAdapter {

    /** Before the service runs. */
    public void beforeExecute(ServiceContext ctx) throws Exception {
        // a listener that does not care about this moment keeps this
    }

    /** After the call, whether it failed or not. */
    public void clean(ServiceContext ctx) throws Exception {
        // a listener that does not care about this moment keeps this
    }
}
