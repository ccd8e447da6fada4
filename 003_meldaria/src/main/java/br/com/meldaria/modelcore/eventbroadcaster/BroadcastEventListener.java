/*
 * Callback that EventBroadcaster.fireEvent invokes with each event of a registered type.
 */
package br.com.meldaria.modelcore.eventbroadcaster;

public interface BroadcastEventListener {
	public void onEvent(BroadcastEvent evt);
}
