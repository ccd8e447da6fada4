/*
 * Refreshes the whitelist for entity persistence logging, then reruns the logging setup. onTime
 * fetches the whitelist from the console, writes it to a file, updates the in-memory set, and
 * builds and runs a setup from the factory, in that order. A failure at any step skips the later
 * steps and is only printed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.gateway.exception.WhitelistMissingDataException;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.WhitelistLogsResponseDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.PersistenceLogsSetup;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.PersitenceLogsSetupFactory;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;

import java.io.IOException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class LoadPersistWhitelistSchedule implements ScheduledAction {

    public void onTime(ScheduledActionContext ctx) {
        try {
            WhitelistLogsResponseDTO whitelist = PersistenceLogsHelper.getWhitelistFromConsole();
            PersistenceLogsHelper.buildWhitelistFile(whitelist);
            PersistenceLogsHelper.updateWhitelistMemorySet();

            PersistenceLogsSetup persistenceLogsSetup = PersitenceLogsSetupFactory.build();
            persistenceLogsSetup.doSetup();
        } catch (HttpConectionException  | IOException | WhitelistMissingDataException e) {
            System.err.println("Erro ao atualizar Whitelist do log de persistencia de entidades.");
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Erro ao criar inst\u00c3\u00a2ncia de Setup logs persist\u00c3\u00aancia.");
            e.printStackTrace();
        }
    }
}
