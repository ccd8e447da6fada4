/*
 * Runs as a scheduled action that opens a low-priority JapeSession, checks an on/off parameter,
 * and calls SmartCardsHelper.authorizeCards only when that parameter is set. Any exception is
 * printed to standard output, and the finally block closes the session handle.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class EvoUserProfileAnalyzerJob implements ScheduledAction {

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            if (canExecute()) {
                SmartCardsHelper.authorizeCards();
            }
        } catch (Exception e) {
            System.out.println("[EvoUserProfileAnalyzerJob] Erro ao executar o job");
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }

    }

    private boolean canExecute() throws Exception {
        // The parameter value is cast to Boolean and unboxed to decide whether the job does any
        // work.
        return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.job.acessos.evo");
    }

}
