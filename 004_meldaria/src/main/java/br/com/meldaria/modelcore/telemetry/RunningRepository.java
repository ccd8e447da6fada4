/*
 * Receiver for a ConsolidateStatisticsDB result through its one consolidate call.
 */
package br.com.meldaria.modelcore.telemetry;

public interface RunningRepository {

    public void consolidate(ConsolidateStatisticsDB consolidateStatistics);
}
