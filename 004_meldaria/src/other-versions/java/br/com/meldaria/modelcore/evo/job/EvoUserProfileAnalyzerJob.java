/*
 * Scheduled job that, when a boolean parameter enables it, updates user profiles and then
 * authorizes smart cards, in that order, inside one low-priority session. Exceptions are printed,
 * and the session is closed in finally.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.evo.UserProfileHelper;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class EvoUserProfileAnalyzerJob implements ScheduledAction {
    public void onTime(ScheduledActionContext scheduledActionContext) {
    	JapeSession.SessionHandle hnd = null;
    	
    	try {
    		hnd = JapeSession.open();
    		hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
        	
        	if(canExecute()) {
        		UserProfileHelper.updateProfiles();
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
    	// The parameter must hold a Boolean; a null value makes the unboxing throw, which onTime
    	// catches and prints.
    	return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.job.acessos.evo");
    }
}
