/*
 * Contract for pluggable services: configure them with named values, then call execute.
 */
package br.com.meldaria.modelcore;

public interface PlatformService {
    public void set(String param, Object value);
    
    public Object execute() throws Exception;
}
