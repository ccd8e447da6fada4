// Stand-in for br.com.meldaria.cluster.Event (the maker's cluster library, not served by any registry).
// No cluster server here: this machine is the only node, and maps, locks and events stay in this process.
package br.com.meldaria.cluster;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to the nodes: an action and text parameters. post() hands it to the processors
 * registered for the action (ClusterClient.addEventProcessor).
 */
public class Event implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String action;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	private Event() {
	}

	public static Event build() {
		return new Event();
	}

	public Event setAction(String action) {
		this.action = action;
		return this;
	}

	public String getAction() {
		return action;
	}

	public Event putParam(String name, Object value) {
		params.put(name, value == null ? null : String.valueOf(value));
		return this;
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public Map<String, String> getParams() {
		return Collections.unmodifiableMap(params);
	}

	/**
	 * Delivers the event to the processors of its action.
	 */
	public void post() {
		if (action == null) {
			throw new IllegalStateException("Event without action");
		}
		ClusterFactory.getClientInstance().deliver(this);
	}

	@Override
	public String toString() {
		return "Event[" + action + " " + params + "]";
	}
}
