/*
 * URLClassLoader that records the id of the agent whose classes it loads.
 */
package br.com.meldaria.agent;

import java.net.URL;
import java.net.URLClassLoader;

public class BaseAgentClassLoader extends URLClassLoader {
	
	private String agentId;
	
	public BaseAgentClassLoader(String agentId, URL[] urls) {
		// With a null parent, delegation goes only to the bootstrap loader, so other classes must
		// come from the given URLs.
		super(urls, null);
		this.agentId = agentId;
	}
	
	public BaseAgentClassLoader(String agentId, URL[] u, ClassLoader cl){
		super(u, cl);
		this.agentId = agentId;
	}
	
	public String getAgentId() {
		return agentId;
	}
}
