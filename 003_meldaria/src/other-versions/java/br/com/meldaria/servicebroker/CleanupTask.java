/*
 * Runnable that closes the current Jape session when one exists, otherwise doing nothing.
 */
package br.com.meldaria.servicebroker;

import br.com.meldaria.jape.core.JapeSession;

public class CleanupTask implements Runnable {
    @Override
    public void run() {
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession();
            JapeSession.closeNow();
        }
    }
}
