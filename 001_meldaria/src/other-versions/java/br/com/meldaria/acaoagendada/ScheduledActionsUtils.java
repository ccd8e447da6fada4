package br.com.meldaria.acaoagendada;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.modules.ExternalModulesUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.SchedulerRuntime;
import org.quartz.impl.triggers.CronTriggerImpl;

public class ScheduledActionsUtils {

	public static void updateScheduledActionsByModule(BigDecimal codModulo, Collection<?> col) throws Exception {
		if (col != null && !col.isEmpty()) {
			if (ExternalModulesUtils.moduleHasInterface(codModulo, ScheduledAction.class)) {
				updateScheduledActions(col, SchedulerOptions.REFRESH);
			} else {
				updateScheduledActions(col, SchedulerOptions.STOP);
			}
		}
	}
	
	public static void stopActionsByModule(Collection<?> col) throws Exception {
		if (col != null) {
			updateScheduledActions(col, SchedulerOptions.STOP);
		}
	}
	
	private static void updateScheduledActions(Collection<?> col, SchedulerOptions option) throws Exception{
		if (option == null) { 
			throw SKError.registry(TSLevel.ERROR, "CORE_E02163", 
					new IllegalStateException(I18nServerSideBundle.getString("chooseActionErrorMessage", ScheduledActionsUtils.class)));
		} 
		
		TXManagerUtil.addOnSucessListener(new Runnable() {
			
			@Override
			public void run() {
				SchedulerRuntime runtime = getDefaultSchedulerRuntime();
				DynamicVO scheduledAction;
				BigDecimal scheduledActionPk;
				for (Iterator<DynamicVO> it = (Iterator<DynamicVO>)col.iterator(); it.hasNext();) {
					scheduledAction = it.next();
					scheduledActionPk = scheduledAction.asBigDecimal("");
					if (option.equals(SchedulerOptions.STOP)) {
						runtime.stopJob(scheduledActionPk.toString());
					} else if (option.equals(SchedulerOptions.REFRESH)){
						runtime.refreshJob(scheduledActionPk.toString());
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
	
	public static void refreshInternalJob(BigDecimal jobUID) {
		getDefaultInternalScheduler().refreshJob(jobUID.toString());
	}
	
	public static void stopInternalJob(BigDecimal jobUID) {
		getDefaultInternalScheduler().stopJob(jobUID.toString());
	} 
	
	public static void validateTriggerExpression(String expression, String tipo) throws Exception {
		if ("".equals(tipo)) {
			try {
				CronTriggerImpl tr = new CronTriggerImpl();
				tr.setCronExpression(expression);
			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02165", 
						new Exception(I18nServerSideBundle.getString("wrongCronExpression", ScheduledActionsUtils.class) + e.getMessage()));
			}
		} else {
			Pattern p = Pattern.compile("(sec|min|hour):\\d+$", Pattern.CASE_INSENSITIVE);	
			Matcher m = p.matcher(expression);
			if (!m.find()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02164", 
						new Exception(I18nServerSideBundle.getString("wrongTimeIntervalExpressionMessage", ScheduledActionsUtils.class)));
			}
		}
	}
	
	public static SchedulerRuntime getDefaultSchedulerRuntime() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_SCHEDULER.getName());
	}
	
	public static SchedulerRuntime getDefaultInternalScheduler() {
		return SchedulerRuntime.getRegisteredScheduler(SchedulerNames.MELDARIA_DEFAULT_INTERNAL_SCHEDULER.getName());
	}
	
	public static Collection<?> moduleHasActions(BigDecimal codModulo) {
		JapeSession.SessionHandle hnd = null;
		Collection<?> col = null;
		
		try {
			hnd =  JapeSession.open();
			col = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( 
					new FinderWrapper("AcaoAgendada", "this.CODMODULO = ?", new Object [] {codModulo}));
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02166", new IllegalStateException(e));
		}  finally {
			JapeSession.close(hnd);
		}
		return col;
	}
	
	public static void startJob(BigDecimal jobUID) {
		getDefaultSchedulerRuntime().startJob(jobUID.toString());
	}
	
	public static enum SchedulerOptions {
		REFRESH("refreshJob"),
		REFRESH_ALL("refreshAllJobs"),
		START("startJob"),
		STOP("stopJob"),
		LOAD("loadJobs");
		
		private String method;
		
		SchedulerOptions(String method) {
			this.method = method;
		}

		public String getMethod() {
			return method;
		}
		
	}
	


}
