// Stand-in for br.com.meldaria.skw.environment.cluster.ClusterUpdater (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.cluster;

import com.google.gson.JsonArray;

import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Sends a binary to the other nodes of the cluster. This build has no other node: with an empty
 * node list there is nothing to do; nodes listed are refused (no cluster server to reach).
 */
public class ClusterUpdater {

	private final JsonArray nodes;
	private final MsgHandler msgHandler;

	public ClusterUpdater(JsonArray nodes, MsgHandler msgHandler) {
		this.nodes = nodes;
		this.msgHandler = msgHandler;
	}

	public void execute(ClusterUpdatePayload payload) throws Exception {
		ClusterUpdateParams params = payload.build();
		if (nodes == null || nodes.size() == 0) {
			if (msgHandler != null) {
				msgHandler.showMsg(MsgHandler.MsgType.INFO, "No other cluster node: " + params.getEarFileName() + " not sent", null);
			}
			return;
		}
		String msg = "Cluster nodes cannot be reached from this build: " + params.getEarFileName() + " not sent to " + nodes.size() + " node(s)";
		if (msgHandler != null) {
			msgHandler.showMsg(MsgHandler.MsgType.ERROR, msg, null);
		}
		throw new UnsupportedOperationException(msg);
	}
}
