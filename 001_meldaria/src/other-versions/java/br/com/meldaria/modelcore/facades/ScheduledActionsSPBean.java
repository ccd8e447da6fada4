/*
 * Service methods for scheduled jobs: listing the actions that can be scheduled, listing
 * registered and running jobs from the default scheduler runtime, and checking a cron expression
 * by computing its next fire time. Each method writes its result into the response body and routes
 * exceptions through MGEModelException.throwMe. The bean keeps the SessionContext given by the
 * container; its other lifecycle callbacks do nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.modules.ExternalModulesUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.cuckoo.core.ScheduledAction;
import org.jdom.Element;
import org.quartz.impl.triggers.CronTriggerImpl;

public class ScheduledActionsSPBean implements javax.ejb.SessionBean {

	private static final long serialVersionUID = 8708834418693750497L;
	private SessionContext context;	

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;		
	}
	
	
	/**
	 * Retorna as açoes conhecidas para jobs;
	 * @param ctx
	 */
	public void getAcoesAgendamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			// ExternalModulesUtils collects the actions tied to the ScheduledAction class; the
			// returned element is appended to the response body unchanged.
			Element actionsElem = ExternalModulesUtils.getActionsForModule(hnd, ctx, ScheduledAction.class);
			
			ctx.getBodyElement().addContent(actionsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	
  /**
   * Lista todos os jobs registrados
   * 
   * @param ctx
   * @throws MGEModelException
   */
  public void listRegisteredJobs(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
      Element jobInfo = new Element("jobInfo");

      // The runtime's job listing becomes the plain text of a jobInfo element, so JDOM escapes it
      // as text instead of treating it as markup.
      jobInfo.setText(ScheduledActionsUtils.getDefaultSchedulerRuntime().listJobs());

      ctx.getBodyElement().addContent(jobInfo);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
    
  }


  /**
   * Lista os jobs que estão em execução.
   * @param ctx
   * @throws MGEModelException
   */
	public void listRunningJobs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			Element jobInfo = new Element("jobInfo");
			
			// Same jobInfo shape as listRegisteredJobs, but filled from listRunningJobs() of the
			// same runtime.
			jobInfo.setText(ScheduledActionsUtils.getDefaultSchedulerRuntime().listRunningJobs());
			
			ctx.getBodyElement().addContent(jobInfo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Valida uma exrpessão cron e retorna a data da próxima execução
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void validateCronExpression(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		// Created before the try blocks so the inner catch can still fill errInfo.
		Element expInfo = new Element("expInfo");
		Element errInfo = new Element("errInfo");		
		
		try {
			// A missing expression element or value attribute falls to the outer catch and is
			// thrown; only problems with the expression itself are answered in the body.
			Element expressionElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "expression");
			String expression = XMLUtils.getRequiredAttributeAsString(expressionElement, "value");

			Date currTime = new Date();

			CronTriggerImpl tr = new CronTriggerImpl();

			// An invalid expression makes setCronExpression throw. The inner catch turns that into
			// an errInfo message (localized prefix plus the exception text) instead of failing the
			// call.
			try {
				tr.setCronExpression(expression);
				// getFireTimeAfter returns null when the expression has no fire time after now;
				// Calendar.setTime(null) in getMessageForNextFire then throws, and that case also
				// ends in errInfo.
				Date nextFireAt = tr.getFireTimeAfter(currTime);
				String message = getMessageForNextFire(nextFireAt);

				expInfo.setText(message);

				ctx.getBodyElement().addContent(expInfo);
				
			} catch (Exception e) {
				errInfo.setText(I18nServerSideBundle.getString("incorrectCronExpressionMessage", ScheduledActionsSPBean.class) + e.getMessage());
				
				ctx.getBodyElement().addContent(errInfo);
				
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	
	/**
	 * Builds " day/month/year hour:minute:second " in the server's default time zone, each field
	 * passed through stringZero with width 2 (4 for the year), after the localized nextFireMessage
	 * text. MONTH gets +1 because Calendar counts months from 0, so a MONTH of 2 prints as 3.
	 */
	private String getMessageForNextFire(Date nextFireAt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(nextFireAt);

		String daysString = StringUtils.stringZero(cal.get(Calendar.DAY_OF_MONTH), 2);
		String monthsString = StringUtils.stringZero(cal.get(Calendar.MONTH) + 1, 2);
		String yearString = StringUtils.stringZero(Long.toString(cal.get(Calendar.YEAR)), 4);
		String hoursString = StringUtils.stringZero(cal.get(Calendar.HOUR_OF_DAY), 2);
		String minutesString = StringUtils.stringZero(cal.get(Calendar.MINUTE), 2);
		String secondsString = StringUtils.stringZero(cal.get(Calendar.SECOND), 2);

		Object[] params = { daysString, monthsString, yearString, hoursString, minutesString, secondsString };

		String formatedTime = MessageFormat.format(" {0}/{1}/{2} {3}:{4}:{5} ", params);

		String nextExecutionMessage = I18nServerSideBundle.getString("nextFireMessage", ScheduledActionsSPBean.class) + formatedTime;

		return nextExecutionMessage;

	}	
	
}
