/*
 * Scheduled job that fetches packages from the store through SSConnectionStream and inserts them
 * with SSImportHelper, tagging them with the control number from
 * MeldariaStoreSPBean.getNuControllerLaucher.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.helper.store.SSImportHelper;
import br.com.meldaria.modelcore.snkstore.SSConnectionStream;
import br.com.meldaria.modelcore.snkstore.model.PacoteDTO;

import java.math.BigDecimal;
import java.util.List;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ImportaPacotesScheduled implements ScheduledAction {

    public void onTime(ScheduledActionContext scheduledActionContext) {
        SSConnectionStream connectionSS = new SSConnectionStream();

        List<PacoteDTO> pacotesDTO = connectionSS.importarPacotesStore();

        SSImportHelper importHelper = new SSImportHelper();

        // Failures while getting the control number or inserting are only printed, so the run ends
        // normally; the fetch above sits outside this try.
        try {
            BigDecimal nuControle = MeldariaStoreSPBean.getNuControllerLaucher();
            importHelper.inserirPacotes(pacotesDTO, nuControle.intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
