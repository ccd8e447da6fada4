/*
 * Connects scheduled-action records to the default registered SchedulerRuntime. It looks up
 * actions by module, asks the runtime to refresh, start or stop jobs keyed by each action's NUAAG
 * value, and validates trigger expressions. For module-wide updates the job calls are registered
 * with TXManagerUtil.addOnSucessListener, so they run when that listener is invoked rather than
 * during the call. The single-job methods call the runtime directly.
 */
package br.com.meldaria.acaoagendada;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.modules.ExternalModulesUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.SchedulerRuntime;
import org.quartz.impl.triggers.CronTriggerImpl;

public class ScheduledActionsUtils {
	
	/**
	 * Each option carries a runtime method name. updateScheduledActions acts only on STOP and
	 * REFRESH, so the other options make its loop do nothing.
	 */
	public static enum SchedulerOptions {
		REFRESH("refreshJob"),
		REFRESH_ALL("refreshAllJobs"),
		START("startJob"),
		STOP("stopJob"),
		LOAD("loadJobs");
		
		private String method;
		
		private SchedulerOptions(String method) {
			this.method = method;
		}
		
		public String getMethod() {
			return method;
		}
	}

	public static void updateScheduledActionsByModule(BigDecimal codModulo, Collection<?> actions) throws Exception {
		// Null or empty collections are ignored. A module that has the ScheduledAction interface
		// gets its jobs refreshed, and any other module gets them stopped.
		if (actions != null && !actions.isEmpty()) {
			if (ExternalModulesUtils.moduleHasInterface(codModulo, ScheduledAction.class)) {
				updateScheduledActions(actions, SchedulerOptions.REFRESH);
			} else {
				updateScheduledActions(actions, SchedulerOptions.STOP);
			}
		}
	}
	
	public static void stopActionsByModule(Collection<?> actions) throws Exception {
		// Unlike the method above, an empty collection still registers a listener, whose loop then
		// does nothing.
		if (actions != null) {
			updateScheduledActions(actions, SchedulerOptions.STOP);
		}
	}
	
	private static void updateScheduledActions(final Collection<?> actions, final SchedulerOptions option) throws Exception {
		if (option == null) {
			throw new IllegalStateException(I18nServerSideBundle.getString("chooseActionErrorMessage", ScheduledActionsUtils.class));
		}
		
		TXManagerUtil.addOnSucessListener (new Runnable() {

			@Override
			public void run() {
				SchedulerRuntime runtime = getDefaultSchedulerRuntime();
				
				// Each element must be a DynamicVO. The cast is unchecked, so another element type
				// fails with ClassCastException when next() is assigned.
				for (Iterator<DynamicVO> iterator = (Iterator<DynamicVO>) actions.iterator(); iterator.hasNext();  ) {
					final DynamicVO action = iterator.next();
					// NUAAG is the job id, and its toString form, such as 42, is what the runtime
					// receives.
					BigDecimal actionPk = action.asBigDecimal("NUAAG");
					if (option.equals(SchedulerOptions.STOP)) {
						runtime.stopJob(actionPk.toString());
					} else if (option.equals(SchedulerOptions.REFRESH)) {
						runtime.refreshJob(actionPk.toString());
					}
				}
			}
		});
	}
	
	public static void refreshJob(BigDecimal jobUID) {
		getDefaultSchedulerRuntime().refreshJob(jobUID.toString());
	}
	
	public static void stopJob(BigDecimal jobUID) {
		getDefaultSchedulerRuntime().stopJob(jobUID.toString());
	}
	
	public static void validateTriggerExpression(String expression, String triggerType) throws Exception {
		// Type C is parsed as a Quartz cron expression. A parse failure is rethrown with the
		// localized message placed before Quartz's own message.
		if ("C".equals(triggerType)) {
			try {
				CronTriggerImpl tr = new CronTriggerImpl();
				tr.setCronExpression(expression);
			} catch (Exception e) {
				throw new Exception(I18nServerSideBundle.getString("wrongCronExpression", ScheduledActionsUtils.class) + e.getMessage());
			}
		} else {
			 // Any other type must end in sec, min or hour, then a colon and digits, ignoring
			 // case. Because find allows leading text, min:5 and every HOUR:2 pass, while min: and
			 // 5min fail.
			 Pattern regex = Pattern.compile("(sec|min|hour):\\d+$", Pattern.CASE_INSENSITIVE);
			 if (!regex.matcher(expression).find()) {
				 throw new Exception(I18nServerSideBundle.getString("wrongTimeIntervalExpressionMessage", ScheduledActionsUtils.class));
			 }
		}
	}
	
	public static SchedulerRuntime getDefaultSchedulerRuntime() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName());
	}
	
	public static Collection<?> moduleHasActions(BigDecimal codModulo) {
		JapeSession.SessionHandle hnd = null;
		Collection<?> actions = null;
		
		try {
			hnd = JapeSession.open();
			actions = EntityFacadeFactory.getDWFFacade().
					findByDynamicFinderAsVO(new FinderWrapper("AcaoAgendada", "this.CODMODULO = ?",
							new Object[] {codModulo}));
		} catch (Exception e) {
			// Lookup errors are rethrown as IllegalStateException, and the session is closed in
			// either case.
			throw new IllegalStateException(e);
		} finally {
			JapeSession.close(hnd);
		}
		
		return actions;
	}

	public static void startJob(BigDecimal jobUID) {
		getDefaultSchedulerRuntime().startJob(jobUID.toString());
	}
}
