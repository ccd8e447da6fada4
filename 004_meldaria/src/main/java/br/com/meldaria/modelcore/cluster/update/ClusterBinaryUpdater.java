package br.com.meldaria.modelcore.cluster.update;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.ClusterMap;
import br.com.meldaria.skw.environment.cluster.ClusterUpdatePayload;
import br.com.meldaria.skw.environment.cluster.ClusterUpdater;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Classe usada para realizar a instalação do binário nos demais nós do cluster.
 */
public class ClusterBinaryUpdater {

    private final static Logger LOGGER = LogManager.getLogger(ClusterBinaryUpdater.class);

    /**
     * Atualiza o binário em todos os nós do cluster de forma assincrona.
     *
     * @param payload Objeto com informações do binário e ambiente.
     * @param logTopic Tópico para agrupar os logs durante a atualização.
     */
    public static void updateAsync(ClusterUpdatePayload payload, String logTopic) {
        new ClusterBinaryUpdater().update(payload, true, logTopic);
    }

    /**
     * Atualiza o binário em todos os nós do cluster.
     * Essa é uma função não bloqueante, porém é possível usá-la de forma síncrona.
     *
     * @param payload Objeto com informações do binário e ambiente.
     * @param async Indica se a função será executada de forma assíncrona.
     * @param logTopic Tópico para agrupar os logs durante a atualização.
     */
    public void update(ClusterUpdatePayload payload, boolean async, String logTopic) {
        // Without a configured cluster there are no other nodes, so nothing runs and no thread is
        // started.
        if (!ClusterFactory.isClusterConfigured()) {
            return;
        }

        // Both modes run this same Runnable. Any failure is wrapped and registered as CORE_E07792.
        Runnable runnable = () -> {
            try {
                ClusterMap<Object, Object> runtimeInfo = ClusterFactory.getDistributedMap("snk.cluster.runtime.info");
                JsonArray clusterNodes = getClusterNodesExceptThis(runtimeInfo);
                ClusterUpdater clusterUpdater = new ClusterUpdater(clusterNodes, new ClusterMsgHandler(logTopic));
                clusterUpdater.execute(payload);
            } catch (Exception e) {
                // In async mode this exception ends only the worker thread. The caller of update
                // has already returned and never receives it.
                throw SKError.registry(TSLevel.ERROR, "CORE_E07792", new RuntimeException("Ocorreu um erro ao atualizar binário no cluster.", e));
            }
        };

        if (!async) {
            runnable.run();
        } else {
            // Each async call starts its own thread, and nothing here waits for it.
            Thread thread = new Thread(runnable, "Async Cluster Binary Updater");
            thread.start();
        }
    }

    private JsonArray getHostsInfo(ClusterMap<Object, Object> runtimeInfo) {
        String json = (String) runtimeInfo.get("snk.cluster.hosts");
        // A missing hosts entry counts as an empty list, so no node is updated. A stored value
        // that is not a JSON array makes getAsJsonArray throw.
        return JsonUtils.getGson().fromJson(json == null ? "[]" : json, JsonElement.class).getAsJsonArray();
    }

    private JsonArray getClusterNodesExceptThis(ClusterMap<Object, Object> runtimeInfo) {
        JsonArray clusterNodes = getHostsInfo(runtimeInfo);
        // The iterator's remove is used so entries can be dropped during the loop. Every element
        // must be a JSON object, or the cast throws.
        Iterator<JsonElement> it = clusterNodes.iterator();
        while (it.hasNext()) {
            JsonObject node = (JsonObject) it.next();
            String nodeUuid = JsonUtils.getString(node, "uuid");
            // Entries without a uuid are kept. If the node uuid property is unset, no entry
            // matches and the whole list is returned.
            if (nodeUuid != null && nodeUuid.equals(this.getNodeUuid())) {
                it.remove();
            }
        }
        return clusterNodes;
    }

    private String getNodeUuid() {
        return System.getProperty("snk.cluster.node.uuid");
    }

    /**
     * Sends the updater's messages to this class's logger, tagged with the update's topic.
     */
    private static class ClusterMsgHandler implements MsgHandler {

        private final String topic;

        public ClusterMsgHandler(String topic) {
            this.topic = topic;
        }

        public void showMsg(MsgType type, String msg) {
            this.showMsg(type, msg, null);
        }

        @Override
        public void showMsg(MsgType type, String msg, Throwable t) {

            if (topic != null) {
                // For example, topic "upd" and message "ok" give "{upd} - ok".
                msg = String.format("{%s} - %s", topic, msg);
            }

            switch (type) {
                // DEBUG and LOG messages are written at INFO level. Any other type is silently
                // dropped.
                case DEBUG:
                case INFO:
                case LOG:
                    if (t == null) {
                        LOGGER.info(msg);
                    } else
                        LOGGER.info(msg, t);
                    break;
                case WARN:
                    if (t == null) {
                        LOGGER.warn(msg);
                    } else
                        LOGGER.warn(msg, t);
                    break;
                case ERROR:
                    if (t == null) {
                        LOGGER.error(msg);
                    } else
                        LOGGER.error(msg, t);
                    break;
                default:
                    break;
            }
        }
    }
}
