/*
 * Scheduled action whose onTime callback runs AuthorizationLayerUtil.syncViewsForAccessScreen
 * between a start and an end log line; any exception is caught inside onTime, logged at info level
 * and printed, so it never leaves the callback.
 */
package br.com.meldaria.modelcore.authorizationlayer;

import br.com.meldaria.modelcore.util.AuthorizationLayerUtil;

import org.apache.log4j.Logger;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class SyncViewsAccessScreenJob implements ScheduledAction {

    private static final Logger LOGGER = Logger.getLogger(SyncViewsAccessScreenJob.class);

    public void onTime(ScheduledActionContext ctx) {
        try {
            LOGGER.info("[SyncViewsAccessScreenJob] Inicializando o Job");

            AuthorizationLayerUtil.syncViewsForAccessScreen();

            LOGGER.info("[SyncViewsAccessScreenJob] Encerrando o job");
        } catch (Exception e) {
            // The failure is logged at info level, like the start and end messages, with the stack
            // trace going to standard error.
            LOGGER.info("[SyncViewsAccessScreenJob] Erro ao executar o job");
            e.printStackTrace();
        }
    }
}
