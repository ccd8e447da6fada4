/*
 * Keeps a list of key/value maps in the JapeSession property named after this class, creating the
 * list on the first add; getClientInfo returns null until then, and each instance allocates its
 * map only on its first put.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.core.JapeSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientInfo {
	private Map<String,String> info;
	
	public static Collection<ClientInfo> getClientInfo()
	{
		return (Collection<ClientInfo>) JapeSession.getProperty(ClientInfo.class.getName());
	} 
	
	public static void addClientInfo(ClientInfo info)
	{
		Collection<ClientInfo> messages = getClientInfo();
		if (messages == null)
		{
			messages = new ArrayList<ClientInfo>();
			JapeSession.putProperty(ClientInfo.class.getName(), messages);
		}
		messages.add(info);	
	}

	public void put(String key, String value)
	{
		if (info == null)
			info = new HashMap<String,String>();
		
		info.put(key, value);
	}
	
	public String getInfo(String key)
	{
		return info == null ? null : info.get(key);
	}
}
