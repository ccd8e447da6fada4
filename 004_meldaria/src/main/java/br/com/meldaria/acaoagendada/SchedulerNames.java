package br.com.meldaria.acaoagendada;

/**
 * Names under which the schedulers of the system are registered (SchedulerRuntime) and looked up
 * by ScheduledActionsUtils: the default one of the user scheduled actions, the internal one of the
 * embedded jobs, and those of the data extractor, data consolidator, crossdocking analyser and the
 * MGE schedule adapter. Whoever creates a scheduler registers it under getName().
 */
public enum SchedulerNames {
  MELDARIA_DEFAULT_SCHEDULER("MeldariaDefaultScheduler"),
  MELDARIA_DEFAULT_INTERNAL_SCHEDULER("MeldariaDefaultInternalScheduler"),
  MELDARIA_EXTRATOR_DADOS_SCHEDULER("MeldariaExtratorDadosScheduler"),
  MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER("MeldariaConsolidadorDadosScheduler"),
  MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER("MeldariaAnalisadorCrossdockingScheduler"),
  MELDARIA_MGE_SCHEDULE_ADAPTER("MeldariaMgeScheduleAdapter");

  private final String name;

  private SchedulerNames(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
