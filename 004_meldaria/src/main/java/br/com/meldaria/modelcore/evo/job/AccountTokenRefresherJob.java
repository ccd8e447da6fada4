/*
 * Scheduled job that refreshes the account token of every user whose token expires within the next
 * 24 hours. getUsersToRefresh runs the query in its own low-priority session; onTime then
 * refreshes each user after that session is closed, one at a time, so a failure for one user is
 * printed and the loop continues.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;

import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AccountTokenRefresherJob implements ScheduledAction {
    public void onTime(ScheduledActionContext scheduledActionContext) {
        Collection<DynamicVO> dynamicVOs = getUsersToRefresh();
        // Null when the query threw, in which case nothing is refreshed.
        if (dynamicVOs != null) {
            for (DynamicVO dynamicVO : dynamicVOs) {
                AccountInfo accountInfo = AccountHelper.createAccountInfo(dynamicVO);
                try {
                    AccountHelper.refreshToken(accountInfo);
                } catch (Exception e) {
                    System.out.println("[AccountTokenRefresherJob] Erro ao executar o job");
                    e.printStackTrace();
                }
            }
        }
    }

    private Collection<DynamicVO> getUsersToRefresh() {
        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> dynamicVOs = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

            final JapeWrapper jape = JapeFactory.dao("Usuario");
            // 24 * 60 minutes is one day, so a token expiring in 23 hours is picked up while one
            // expiring in 25 hours waits for a later run; tokens that have already expired also
            // match.
            dynamicVOs = jape.find("ACCOUNTTOKEN IS NOT NULL AND ACCOUNTDHEXPIRA < addminutes(dbdate(), 24 * 60)");
        } catch (Exception e) {
            System.out.println("[AccountTokenRefresherJob] Erro ao executar o job");
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }

        return dynamicVOs;
    }
}
