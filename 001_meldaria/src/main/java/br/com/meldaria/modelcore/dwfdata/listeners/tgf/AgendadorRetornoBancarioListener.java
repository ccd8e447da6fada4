/*
 * Asks ScheduledActionsUtils to refresh the internal job identified by
 * EmbeddedJobID.AGENDADOR_RETORNO after each insert, update or delete on the entity this listener
 * handles. Nothing is validated or changed before the save.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.util.EmbeddedJobID;

import java.math.BigDecimal;

public class AgendadorRetornoBancarioListener extends PersistenceEventAdapter {

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }


    private void refreshJob() throws Exception {
        ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.AGENDADOR_RETORNO.intValue()));
    }
}
