/*
 * Scheduled job that opens a JAPE session with timeout disabled, has PixComVencimentoHelper renew
 * the authentication certificate through it, and closes the session in finally; any exception is
 * printed and not rethrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class RenovacaoCertificadoPixScheduleAction implements ScheduledAction {

    public void onTime(ScheduledActionContext ctx) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);

            PixComVencimentoHelper.renovarCertificadoAutenticacao(hnd);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }
}
