/*
 * Runs as a scheduled job: each time onTime fires, it builds a PesquisaInteligenteHelper and asks
 * it to reevaluate entities, passing null. No failure leaves the method. Errors are logged through
 * a class-level log4j logger and swallowed, so the scheduler sees every run as finished.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteException;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteHelper;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteService;

import org.apache.log4j.Logger;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class PesquisaInteligenteScheduleAction implements ScheduledAction {

    private static final Logger LOGGER = Logger.getLogger(PesquisaInteligenteScheduleAction.class);

    public void onTime(ScheduledActionContext context) {
        try {
            // A new helper is built on every trigger, so no helper instance is shared between
            // runs.
            PesquisaInteligenteService service = new PesquisaInteligenteHelper();
            service.reavaliarEntidades(null);

        }
        catch (PesquisaInteligenteException e) {
            // status 204: nothing to reevaluate, not an error
            if (e.getStatus() != 204) {
                LOGGER.error("Falha ao executar o JOB PesquisaInteligenteScheduleAction", e);
            }
        }
        catch (Exception e) {
            // Any other exception, checked or runtime, is logged with the same message as the
            // non-204 case.
            LOGGER.error("Falha ao executar o JOB PesquisaInteligenteScheduleAction", e);
        }
    }

}
