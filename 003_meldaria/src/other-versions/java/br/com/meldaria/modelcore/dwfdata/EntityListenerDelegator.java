/*
 * Keeps a process-wide registry of persistence listeners grouped by entity name. Each persistence
 * event is forwarded to the listeners of the event's target entity, in registration order.
 * Listeners are added and removed by entity name. A text dump lists each registered listener
 * together with the jar location it was loaded from.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityListenerDelegator {
	/**
	 * A list is created on the first registration for an entity and its map entry is kept even
	 * after unregistering empties it.
	 */
	private static Map<String, Collection<PersistenceEventListener>> listeners = Collections.synchronizedMap(new HashMap<String, Collection<PersistenceEventListener>>());
	
	public EntityListenerDelegator() {
	}
	
	public static void delegateEvent(PersistenceEvent event) throws Exception {
		String entityName = event.getTargetDAO().getEntityName();
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners==null)
			return;
		
		Iterator<PersistenceEventListener> ite = entityListeners.iterator();
		while (ite.hasNext()) {
			PersistenceEventListener listener = ite.next();
			// Event type codes 0 to 9 map to the listener callbacks below, and any other code
			// reaches no listener.
			switch (event.getType()) {
				case 0: {
					listener.beforeInsert(event);
					break;
				}
				case 1: {
					listener.afterInsert(event);
					break;
				}
				case 2: {
					listener.beforeDelete(event);
					break;
				}
				case 3: {
					listener.afterDelete(event);
					break;
				}
				case 4: {
					listener.beforeUpdate(event);
					break;
				}
				case 5: {
					listener.afterUpdate(event);
					break;
				}
				case 6: {
					listener.afterLoadValueObject(event);
					break;
				}
				case 7: {
					listener.updateRequired(event);
					break;
				}
				case 8: {
					listener.afterRetrieveValueObject(event);
					break;
				}
				case 9: {
					listener.transferData(event);
					break;
				}
			}
		}
	}
	
	/**
	 * Only the first listener whose class name equals className is removed. The break ends
	 * iteration right after the removal, so the iterator never advances over the changed list.
	 */
	public static void unregistryListener(String entityName, String className) {
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners==null)
			return;
		
		Iterator<PersistenceEventListener> ite = entityListeners.iterator();
		while (ite.hasNext()) {
			PersistenceEventListener listener = ite.next();
			if (listener.getClass().getName().equals(className)) {
				entityListeners.remove(listener);
				break;
			}
		}
	}
	
	/**
	 * The same listener may be registered twice, and it then receives each event twice.
	 */
	public static void registryListener(String entityName, PersistenceEventListener listener) {
		if (listener==null)
			throw new IllegalArgumentException("Não é permitido registrar um listener nulo!");
		
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners==null) {
			entityListeners = new LinkedList<>();
			listeners.put(entityName, entityListeners);
		}
		
		entityListeners.add(listener);		
	}
	
	/**
	 * Returns null rather than an empty text when nothing is registered.
	 */
	public static String getDumpListeners() {
		if (listeners.isEmpty())
			return null;
		
		// Shortens class locations inside jars. For
		// "jar:file:/work/tmp4711plugin.jar!/com/x/L.class", group 2 is
		// "plugin.jar!/com/x/L.class", which drops the path and a leading tmp-plus-digits prefix.
		// Locations without ".jar!" are printed whole.
		Pattern formalNameRegex = Pattern.compile(".*/(tmp\\d+)?(.*?\\.jar!.*)");
		StringBuilder dump = new StringBuilder();
		dump.append("Registro de Listeners externos, agrupados por entidades:\n\n");
		for (String entityName: listeners.keySet()) {
			dump.append(entityName);
			dump.append("\n");
			Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			for (PersistenceEventListener listener: entityListeners) {
				Class<?> clazz = listener.getClass();
				URL location = clazz.getResource(new StringBuilder(String.valueOf('/')).append(clazz.getName().replace('.', '/')).append(".class").toString());
				dump.append("\n   ");
				Matcher m = formalNameRegex.matcher(location.toString());
				if (m.find()) {
					dump.append(m.group(2));
				} else
					dump.append(location.toString());
			}
		}
		
		return dump.toString();
	}
}
