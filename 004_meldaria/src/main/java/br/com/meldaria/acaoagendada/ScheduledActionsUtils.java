/*
 * Manages scheduled actions ("AcaoAgendada" records) by sending refresh, stop, start and
 * cache-clear requests to a SchedulerRuntime. Each request first picks a runtime through
 * getSchedulerRuntime. When a cluster is configured and this node is not the one executing jobs,
 * that runtime is a ClusterSchedulerRuntime, which forwards the call to the cluster. Otherwise it
 * is the scheduler registered locally under the given name. Module-level updates are deferred
 * until the current transaction succeeds, and trigger expressions can be validated before they are
 * saved.
 */
package br.com.meldaria.acaoagendada;

import br.com.meldaria.ClusterSchedulerRuntime;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.ClusterServer;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.UserJobLogger;
import br.com.meldaria.util.modules.ExternalModulesUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.SchedulerRuntime;
import org.quartz.impl.triggers.CronTriggerImpl;

public class ScheduledActionsUtils
{
  /**
   * Refreshes the module's actions when the module implements ScheduledAction and stops them
   * otherwise; a null or empty collection does nothing.
   */
  public static void updateScheduledActionsByModule(BigDecimal codModulo, Collection<?> actions)
    throws Exception
  {
    if ((actions == null) || (actions.isEmpty())) {
      return;
    }
    if (ExternalModulesUtils.moduleHasInterface(codModulo, ScheduledAction.class))
      updateScheduledActions(actions, SchedulerOptions.REFRESH);
    else
      updateScheduledActions(actions, SchedulerOptions.STOP);
  }

  public static void stopActionsByModule(Collection<?> actions)
    throws Exception
  {
    if (actions != null)
      updateScheduledActions(actions, SchedulerOptions.STOP);
  }

  /**
   * The work is registered with TXManagerUtil.addOnSucessListener rather than run here, so
   * schedulers only change once the surrounding transaction has succeeded.
   */
  private static void updateScheduledActions(final Collection<?> actions, final ScheduledActionsUtils.SchedulerOptions option)
    throws Exception
  {
    if (option == null) {
      throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02163", new IllegalStateException(I18nServerSideBundle.getString("chooseActionErrorMessage", ScheduledActionsUtils.class))));
    }

    TXManagerUtil.addOnSucessListener(new Runnable()
    {
      public void run() {
        // The runtime is resolved inside run(), so the cluster state at commit time decides
        // between cluster and local dispatch.
        SchedulerRuntime runtime = ScheduledActionsUtils.getDefaultSchedulerRuntime();
        Iterator<?> iterator = actions.iterator();
        while (iterator.hasNext()) {
          // Each element must be a DynamicVO with a non-null NUAAG, because its string form is
          // used as the job uid.
          DynamicVO action = (DynamicVO)iterator.next();
          BigDecimal actionPk = action.asBigDecimal("NUAAG");
          UserJobLogger.log("Atualizando acao agendada " + ScheduledActionsUtils.class.getSimpleName() + " " + option, actionPk.toString());
          // Only STOP and REFRESH reach the runtime; START, LOAD and REFRESH_ALL are logged and
          // otherwise skipped.
          if (!option.equals(ScheduledActionsUtils.SchedulerOptions.STOP)) {
            if (option.equals(ScheduledActionsUtils.SchedulerOptions.REFRESH))
              runtime.refreshJob(actionPk.toString());
          }
          else
            runtime.stopJob(actionPk.toString());
        }
      }
    });
  }

  public static void refreshJob(BigDecimal jobUID)
  {
    getDefaultSchedulerRuntime().refreshJob(jobUID.toString());
  }

  public static void stopJob(BigDecimal jobUID)
  {
    getDefaultSchedulerRuntime().stopJob(jobUID.toString());
  }

  public static void refreshInternalJob(BigDecimal jobUID)
  {
    getDefaultInternalScheduler().refreshJob(jobUID.toString());
  }

  public static void stopInternalJob(BigDecimal jobUID)
  {
    getDefaultInternalScheduler().stopJob(jobUID.toString());
  }

  public static void clearCache(BigDecimal moduleID) {
    getDefaultSchedulerRuntime().clearCache(moduleID.toString());
  }

  public static void validateTriggerExpression(String expression, String triggerType)
    throws Exception
  {
    // "C" selects a cron trigger; any other type is treated as a fixed time interval.
    if ("C".equals(triggerType))
      try {
        // Text up to the first colon is dropped, so "X:0 0/5 * * * ?" is checked as "0 0/5 * * *
        // ?".
        if ((expression != null) && (StringUtils.safeContains(expression, ":")))
          expression = expression.substring(expression.indexOf(":") + 1);
        CronTriggerImpl tr = new CronTriggerImpl();
        // Quartz throws here when the cron expression cannot be parsed, and the catch below wraps
        // that error with the localized message.
        tr.setCronExpression(expression);
      }
      catch (Exception e) {
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E02165", new Exception(I18nServerSideBundle.getString("wrongCronExpression", ScheduledActionsUtils.class) + e.getMessage())));
      }
    else {
      // Flag 2 is Pattern.CASE_INSENSITIVE, and find() with "$" only needs a matching suffix:
      // "min:15" and "every HOUR:2" pass, while "days:3" and "min:" fail. A null expression skips
      // the check.
      Pattern regex = Pattern.compile("(sec|min|hour):\\d+$", 2);
      if ((expression != null) && (!regex.matcher(expression).find()))
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E02164", new Exception(I18nServerSideBundle.getString("wrongTimeIntervalExpressionMessage", ScheduledActionsUtils.class))));
    }
  }

  public static SchedulerRuntime getDefaultSchedulerRuntime()
  {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName());
  }

  public static SchedulerRuntime getDefaultInternalScheduler() {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName());
  }

  /**
   * The cluster forwarding runtime takes priority; when it is null, the scheduler registered under
   * the name in this JVM is used.
   */
  public static SchedulerRuntime getSchedulerRuntime(boolean checkInCluster, String nameRegisteredScheduler) {
    SchedulerRuntime schedulerRuntime = getClusterSchedulerRuntime(checkInCluster, nameRegisteredScheduler);
    if (schedulerRuntime == null) {
      schedulerRuntime = SchedulerRuntime.getRegisteredScheduler(nameRegisteredScheduler);
    }
    return schedulerRuntime;
  }

  private static SchedulerRuntime getClusterSchedulerRuntime(boolean checkInCluster, String nameRegisteredScheduler) {
    // A configured cluster whose server reports it is not on the cluster is an error, not a
    // fallback to local scheduling.
    if (ClusterFactory.isClusterConfigured() && !isServerOnCluster()) {
      throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07528", new IllegalStateException("Cluster configurado não está ativo(no mínimo 2 nós em execução).")));
    }
    SchedulerRuntime schedulerRuntime = null;
    // Calls are forwarded only when this node is not the job-executing node; on that node they go
    // straight to the local scheduler.
    if ((ClusterFactory.isClusterConfigured()) && (checkInCluster) && (!isNodeRunningJobs())) {
      schedulerRuntime = new ClusterSchedulerRuntime(nameRegisteredScheduler);
    }
    return schedulerRuntime;
  }

  public static SchedulerRuntime getConsolidadorDadosScheduler()
  {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_CONSOLIDADOR_DADOS_SCHEDULER.getName());
  }

  public static SchedulerRuntime getAnalisadorCrossdockingScheduler()
  {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_ANALISADOR_CROSSDOCKING_SCHEDULER.getName());
  }

  public static SchedulerRuntime getExtratorDadosScheduler()
  {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_EXTRATOR_DADOS_SCHEDULER.getName());
  }

  public static SchedulerRuntime getMgeScheduleAdapter()
  {
    return getSchedulerRuntime(true, SchedulerNames.MELDARIA_MGE_SCHEDULE_ADAPTER.getName());
  }

  public static Collection<?> moduleHasActions(BigDecimal codModulo) {
    return moduleHasActions(codModulo, null);
  }

  public static Collection<?> moduleHasActions(BigDecimal codModulo, String status)
  {
    JapeSession.SessionHandle hnd = null;
    Collection<?> actions = null;

    // Placeholders and params grow together, so with a status the filter is "this.CODMODULO = ?
    // AND this.ATIVO = ?" with params {codModulo, status}.
    StringBuffer where = new StringBuffer("this.CODMODULO = ?");
    Object[] params = new Object[] { codModulo };
    if (status != null) {
      where.append(" AND this.ATIVO = ?");
      params = new Object[] { codModulo, status };
    }

    try
    {
      // The session is closed in finally even when the lookup fails, and failures are rethrown as
      // IllegalStateException.
      hnd = JapeSession.open();
      actions = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("AcaoAgendada", where.toString(), params));
    } catch (Exception e) { throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02166", new IllegalStateException(e)));
    }
    finally
    {
      JapeSession.close(hnd);
    }
    return actions;
  }

  public static void startJob(BigDecimal jobUID)
  {
    getDefaultSchedulerRuntime().startJob(jobUID.toString());
  }

  /**
   * Returns true only when the cluster runtime info names this node's address as the job-executing
   * node. It returns false when no cluster is configured, when either entry is missing, or on any
   * exception.
   */
  public static boolean isNodeRunningJobs()
  {
    boolean ret = false;
    try {
      if( ClusterFactory.isClusterConfigured() ) {
	      ClusterServer clusterServer = ClusterFactory.getServerInstance();
			Map<Object, Object> clusterRuntimeinfo = clusterServer.getRuntimeInfo();
			String nodeJob = ( String ) clusterRuntimeinfo.get( "snk.cluster.job.executing.node" );
			String thisNode = (String) clusterRuntimeinfo.get("snk.cluster.local.node.address");
			ret = nodeJob != null && nodeJob.equals( thisNode );
      }
    } catch ( Exception e ) {
    	e.printStackTrace();
    }
    return ret;
  }
  
  public static boolean isServerOnCluster() {
	  try {
		// Any failure while reaching the server instance is treated as "not on cluster".
		return ClusterFactory.getServerInstance().isServerOnCluster();
	} catch ( Exception e ) {
		e.printStackTrace();
		return false;
	}
  }

  /**
   * Each option carries a runtime method name; STOP, REFRESH and START match the "method" names
   * ClusterSchedulerRuntime puts in its cluster events.
   */
  public static enum SchedulerOptions
  {
    REFRESH("refreshJob"), REFRESH_ALL("refreshAllJobs"), START("startJob"), STOP("stopJob"), LOAD("loadJobs");

    private String method;

    SchedulerOptions(String method) {
      this.method = method;
    }

    public String getMethod()
    {
      return this.method;
    }
  }
}
