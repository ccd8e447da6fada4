/*
 * Scheduled job that refreshes the movement-blocking status in BMVCache from a remote console
 * service. It builds a path from the client id, environment and database UUID, performs a GET, and
 * copies the status and remaining days into the cache. Any failure is only printed, and a failure
 * before the status is written leaves the cache unchanged.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class SincDadosBMV implements ScheduledAction {

    private static final String BASE_URL = "/bloqueio-movimentos/codparc/%s/ambiente/%s/uuid/%s/status";

    @Override
    public void onTime(ScheduledActionContext ctx) {
        try {
            updateStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateStatus() throws MGEModelException, HttpConectionException {
        String uuidDB = BaseHelper.getUuidDB();
        String codparc = BaseHelper.getCodParc();
        String ambiente = BaseHelper.getTipoAplicacao();

        // A null client id is formatted into the path as the text null.
        String url = String.format(BASE_URL, codparc, ambiente, uuidDB);
        ConsoleConnection.HttpResponse response = ConsoleConnection.doGet(url, Collections.emptyList(), 1);

        if (response.getStatus() != 200) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07362",
                    new MGEModelException("Erro ao consultar Status do Bloqueio de Movimentos."));
        }

        JsonObject responseBody = response.getJsonBody().getAsJsonObject();
        // The status text must match a StatusEnum constant exactly, or valueOf throws. The status
        // is set before the remaining days, so a failure reading qntDiasRestantes leaves the new
        // status alongside the old day count.
        BMVCache.setStatus(StatusEnum.valueOf(responseBody.get("status").getAsString()));
        BMVCache.setRemainingDays(
                responseBody.get("qntDiasRestantes").isJsonNull() ? null : responseBody.get("qntDiasRestantes").getAsLong()
        );
    }

}
