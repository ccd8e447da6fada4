/*
 * Scheduled action that, on each trigger, reads a boolean system parameter and asks BiaHelper to
 * synchronize contingencies only when that parameter is true.
 */
package br.com.meldaria.modelcore.bia.v3.job;

import br.com.meldaria.modelcore.bia.v3.BiaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class BiaContingencyJob implements ScheduledAction {

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        try {
            // The cast unboxes to boolean, so a null or non-Boolean parameter throws, the catch
            // below takes it, and this run does nothing.
            boolean canStart = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.modelcore.labs.bia.engines.dashboard.aba");

            if (canStart) {
                BiaHelper.synchronizeContingencies();
            }
        } catch (Exception e) {
            // Any failure is only printed, so onTime always returns normally.
            e.printStackTrace();
        }
    }
}
