// Replacement for br.com.meldaria.ws.wrapper.IServiceWrapperProvider (outside platform code), written from its callers.
package br.com.meldaria.ws.wrapper;

/** Something a module registers to wrap the calls of a service (see ServiceWrapperHandler). */
public interface IServiceWrapperProvider {
}
