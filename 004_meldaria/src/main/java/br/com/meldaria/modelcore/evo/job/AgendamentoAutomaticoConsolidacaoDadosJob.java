/*
 * Scheduled job that calls the consolidation helper's schedule-setup method and prints any
 * exception, so the scheduler never sees a failure.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.modelcore.evo.consolidacao.AgendamentoAutomaticoConsolidacaoDadosHelper;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AgendamentoAutomaticoConsolidacaoDadosJob implements ScheduledAction {
    public void onTime(ScheduledActionContext scheduledActionContext) {
        try {
            AgendamentoAutomaticoConsolidacaoDadosHelper.configurarAngedamento();
        } catch (Exception e) {
            System.out.println("[AgendamentoAutomaticoConsolidacaoDadosJob] Erro ao executar o job");
            e.printStackTrace();
        }
    }
}
