/*
 * Acts as the parent class loader for agents and keeps one child URLClassLoader per agent id, each
 * with this loader as its parent. add creates a child only once per id, loadClass(id, name) loads
 * through that child, and remove drops it from the map.
 */
package br.com.meldaria.agent;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentClassLoader extends URLClassLoader{
	private Map<String, URLClassLoader> classLoaders = null;
	private String agentId;

	public AgentClassLoader(String id, URL[] urls, ClassLoader parent){
		super(urls, parent);
		this.agentId = id;
		this.classLoaders = new HashMap<>();
	}

	public Class<?> loadClass(String idAgente, String name) throws ClassNotFoundException{	
	  // The id must have been registered with add first, otherwise classLoader is null here.
	  URLClassLoader classLoader = classLoaders.get(idAgente);
	  return classLoader.loadClass(name);
	}

	public void add(String idAgente, List<URL> urls){
		URLClassLoader classLoader = classLoaders.get(idAgente);
		// A second add for the same id keeps the existing loader and ignores the new URLs.
		if(classLoader == null){
			URL[] arrayURL = (URL[])urls.toArray(new URL[0]);
			classLoader = new URLClassLoader(arrayURL , this);
			classLoaders.put(idAgente, classLoader);
		}		
	}	

	public void remove (String idAgente) throws IOException{
		ClassLoader cl = classLoaders.remove(idAgente);
		if(cl != null) {
			cl = null;
		}
	}

}
