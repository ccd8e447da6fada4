/*
 * Holds one static receiver, replaced on each registration; notify forwards telemetry tagged
 * automation, or does nothing while none is registered.
 */
package br.com.meldaria.modelcore.telemetry;

public class NotifyExecution {

    private static INotifyExecution notifyExecution;

    public static void registerReceiver(INotifyExecution notifyExecution) {
        NotifyExecution.notifyExecution = notifyExecution;
    }

    public static void notify(CustomizationTelemetry telemetry) {
        if (notifyExecution != null) {
            notifyExecution.notify("automation", telemetry);
        }
    }

}
