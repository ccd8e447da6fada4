/*
 * Scheduled action that reads a boolean core parameter each time it fires and runs
 * BiaHelper.synchronizeContingencies only when that value is true.
 */
package br.com.meldaria.modelcore.bia.job;

import br.com.meldaria.modelcore.bia.v3.BiaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class BiaContingencyJob implements ScheduledAction {

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        try {
            // A null parameter fails on unboxing and a non-Boolean value fails on the cast; both
            // are caught and printed below.
            boolean canStart = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.modelcore.labs.bia.engines.dashboard.aba");
            if (canStart) {
                BiaHelper.synchronizeContingencies();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
