package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.modules.ExternalModulesUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.cuckoo.core.ScheduledAction;
import org.jdom.Element;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * BEAN para a facade remota de serviços para as ações agendadas.
 */
public class ScheduledActionsSPBean implements SessionBean {

	private static final long serialVersionUID = 8708834418693750497L;
	/**
	 * Set by setSessionContext. The ServiceContext parameters below are also named ctx and shadow
	 * this field inside those methods.
	 */
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
	
	/**
	 * Método que retonar as classes que implementam {@link ScheduledAction} 
	 * do core e activeModules.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getAcoesAgendamento(ServiceContext ctx) throws MGEModelException {
		// No session is opened in this method, so getActionsForModule receives a null handle and
		// close also gets null.
		JapeSession.SessionHandle hnd = null;
		try {
			Element actionsElem = ExternalModulesUtils.getActionsForModule(hnd, ctx, ScheduledAction.class);
			ctx.getBodyElement().addContent(actionsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Listar todas as ações agendadas do Scheduler interno.
	 * 
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void listRegisteredJobs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element jobInfo = new Element("jobInfo");
			jobInfo.setText(ScheduledActionsUtils.getDefaultSchedulerRuntime().listJobs());
			ctx.getBodyElement().addContent(jobInfo);
		}

		catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lista todas as ações agendadas (existentes nos diferentes schedulers)
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void listAllRegisteredJobs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// The order of the appends is the order of the output. Lists from different schedulers are
		// joined with no separator between them.
		StringBuffer jobs = new StringBuffer();
		try {
			Element jobInfo = new Element("jobInfo");
			
				// Only the adapter is null-checked. A failure in any other scheduler aborts the
				// whole listing through the outer catch.
				jobs.append(ScheduledActionsUtils.getDefaultSchedulerRuntime().listJobs());
				jobs.append(ScheduledActionsUtils.getDefaultInternalScheduler().listJobs());
				jobs.append(ScheduledActionsUtils.getConsolidadorDadosScheduler().listJobs());
				jobs.append(ScheduledActionsUtils.getAnalisadorCrossdockingScheduler().listJobs());
				jobs.append(ScheduledActionsUtils.getExtratorDadosScheduler().listJobs());
				if (ScheduledActionsUtils.getMgeScheduleAdapter() != null) {
					jobs.append(ScheduledActionsUtils.getMgeScheduleAdapter().listJobs());
				}

			jobInfo.setText(jobs.toString());
			ctx.getBodyElement().addContent(jobInfo);
		}

		catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}	

	/**
	 * Listar todas as ações agendadas em execução do Scheduler interno.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void listRunningJobs(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element jobInfo = new Element("jobInfo");
			jobInfo.setText(ScheduledActionsUtils.getDefaultSchedulerRuntime().listRunningJobs());
			ctx.getBodyElement().addContent(jobInfo);
		}

		catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida uma expressão "cron"
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void validateCronExpression(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// Both elements are built up front, but only one of them is ever added: expInfo on
		// success, errInfo on a bad expression.
		Element expInfo = new Element("expInfo");
		Element errInfo = new Element("errInfo");

		try {
			// A missing expression child or value attribute is a malformed request. It goes to the
			// outer catch and becomes an MGEModelException, not an errInfo answer.
			Element expressionElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "expression");
			String expression = XMLUtils.getRequiredAttributeAsString(expressionElement, "value");
			// Taken once, so the reported fire time is strictly after the moment of the request.
			Date currTime = new Date();

			CronTriggerImpl tr = new CronTriggerImpl();
			// An invalid expression is a normal answer, not a failure. The localized prefix and
			// the parser message are joined with no separator.
			try {
				tr.setCronExpression(expression);
				// Quartz returns null when the expression has no fire time after currTime. The
				// failure this causes in getMessageForNextFire is caught just below and answered
				// as errInfo.
				Date nextFireAt = tr.getFireTimeAfter(currTime);
				String message = getMessageForNextFire(nextFireAt);
				expInfo.setText(message);
				ctx.getBodyElement().addContent(expInfo);
			} catch (Exception e) {
				errInfo.setText(I18nServerSideBundle.getString("incorrectCronExpressionMessage", 
					ScheduledActionsSPBean.class) + e.getMessage());
				ctx.getBodyElement().addContent(errInfo);
			}
			
		}

		catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Consulta um job dis estatísticas da consolidação de dados pelo jobid
	 * Caso não exista o registro para este job não é considerado como erro e o serviço retorna "S", ou seja, ativo.
	 * Se tiver registro, o status retornado é o valor do campo ATIVO do job.
	 *  
	 * Parâmetros para busca:
	 *  - jobid (String): UUID do job de referência
	 *  
	 * Retorno para o Serviço: Um atributo nomeado "active" com S (ativo) ou N (inativo).
	 * 
	 * @param ctx contexto com a tag job e o atributo jobid
	 * @throws MGEModelException
	 */
	public void isActiveJob(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			// Unlike the listing methods, this one opens a real session because it reads an
			// entity.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element request = ctx.getRequestBody();		
			// Only a missing jobid attribute reaches the CORE_E05819 error. A missing job tag
			// fails on the next line and goes straight to the outer catch.
			Element job     = request.getChild("job");
			String jobUid   = job.getAttributeValue("jobid");
			

			if( jobUid == null){
				throw (Exception) SKError.registry(TSLevel.ERROR, 
							"CORE_E05819", 
							new Exception("Informe a tag jobuid")
						);
			}
			
			DynamicVO jobVo = null;
			PersistentLocalEntity jobEstEntity = null;
			
			// A missing record is not an error. jobVo stays null and the answer below becomes S.
			try{
				// Buscar o job pela chave primária: 
				//     se não existir é ativo,
				//     senão retorna o valor do campo ATIVO
				
				jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob",new Object[]{jobUid});
				jobVo = (DynamicVO) jobEstEntity.getValueObject();
			} catch (ObjectNotFoundException e){
				System.out.println("[ScheduledActionsSPBean.isActiveJob] Job " + jobUid + " nÃ£o encontrado.");
			}

			Element active = new Element("active");
			
			if( jobVo == null){
				active.setText("S");
			} else {
				// ATIVO is returned as stored and is not normalized to S or N.
				active.setText(jobVo.asString("ATIVO"));
			}
			
			ctx.getBodyElement().addContent(active); 
			
		}
			
		catch(Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the localized prefix plus " dd/MM/yyyy HH:mm:ss ", padded and with a space at each
	 * end. For example, day 5 of Calendar.MONTH 2 at 7:08:09 gives " 05/03/yyyy 07:08:09 ".
	 */
	private String getMessageForNextFire(Date nextFireAt) {
		// Uses the server's default time zone, so the time shown is server-local.
		Calendar cal = Calendar.getInstance();
		cal.setTime(nextFireAt);
		
		String daysString = StringUtils.stringZero(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2);
		// Calendar.MONTH starts at zero, so 1 is added before padding.
		String monthsString = StringUtils.stringZero(Integer.valueOf(cal.get(Calendar.MONTH)+1), 2);
		String yearString = StringUtils.stringZero(Long.toString(cal.get(Calendar.YEAR)), 4);
		String hoursString = StringUtils.stringZero(Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2);
		String minutesString = StringUtils.stringZero(Integer.valueOf(cal.get(Calendar.MINUTE)), 2);
		String secondsString = StringUtils.stringZero(Integer.valueOf(cal.get(Calendar.SECOND)), 2);
		
		Object[] params = {daysString, monthsString, yearString, hoursString, minutesString, secondsString};
		// All arguments are already Strings, so MessageFormat inserts them unchanged. A raw int
		// year could come out with a grouping separator.
		String formatedTime = MessageFormat.format(" {0}/{1}/{2} {3}:{4}:{5} ", params);
		
		String nextExecutionMessage = I18nServerSideBundle.getString("nextFireMessage", 
				ScheduledActionsSPBean.class) + formatedTime; 
		return nextExecutionMessage;
	}

	
}
