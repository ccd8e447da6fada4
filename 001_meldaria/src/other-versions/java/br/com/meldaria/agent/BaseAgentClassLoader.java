/*
 * Loads an agent's classes from a set of URLs and records which agent ID the loader belongs to.
 */
package br.com.meldaria.agent;

import java.net.URL;
import java.net.URLClassLoader;

public class BaseAgentClassLoader extends URLClassLoader {

    private String agentId;

    public String getAgentId() {
		return agentId;
	}

	public BaseAgentClassLoader(String agentId, URL[] urls) {
        // A null parent makes the bootstrap loader the parent, so classes not found in urls
        // resolve only from the platform, not the application classpath.
        super(urls, null);
        this.agentId = agentId;
    }

    public BaseAgentClassLoader(String agentId, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.agentId = agentId;
    }

}
