/*
 * Implements the job-control services. Each method reads a "jobuid" child from the request XML and
 * stops with a registered error when it is absent. Pause and resume call the Cuckoo
 * SchedulerRuntime directly. disableEnableJob writes the "enable" text into the ATIVO field of the
 * job's EstatisticasJob row inside a JapeSession, then evicts the job from
 * DefaultExecutionCukooListener's cache. Every failure is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.scheduler.DefaultExecutionCukooListener;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.ObjectNotFoundException;

import org.cuckoo.core.SchedulerRuntime;
import org.jdom.Element;

public class ControleJobSPBean extends BaseSPBean implements javax.ejb.SessionBean
{

  public void pauseJob(ServiceContext ctx) throws MGEModelException{
	try{
		Element request = ctx.getRequestBody();
		String jobUid = request.getChildText("jobuid");
		// getChildText returns null only when the tag is absent; an empty jobuid tag yields "" and
		// reaches the scheduler.
		if(jobUid == null){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05753", new Exception("Informe a tag jobuid")); 
		}
		SchedulerRuntime.pauseJobInSchedules(jobUid);
	}catch(Exception e){
		MGEModelException.throwMe(e);
	}
  }
  public void resumeJob(ServiceContext ctx) throws MGEModelException{
		try{
			Element request = ctx.getRequestBody();
			String jobUid = request.getChildText("jobuid");
			if(jobUid == null){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05754", new Exception("Informe a tag jobuid")); 
			}
			SchedulerRuntime.resumeJob(jobUid);
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}
  }
  public void disableEnableJob(ServiceContext ctx) throws MGEModelException{
	  JapeSession.SessionHandle hnd = null;
	  try
      {
		  hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		  Element request = ctx.getRequestBody();
		  String jobUid = request.getChildText("jobuid");
		  // Not checked: a missing "enable" tag gives null, and whatever text arrives is written
		  // to ATIVO unchanged.
		  String enable = request.getChildText("enable");
		  if(jobUid == null){
			  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05755", new Exception("Informe a tag jobuid")); 
		  }
		  DynamicVO jobVo = null;
		  PersistentLocalEntity jobEstEntity = null;
		  try{
			  jobEstEntity = dwfEntityFacade.findEntityByPrimaryKey("EstatisticasJob", new Object[] {jobUid });
			  jobVo = (DynamicVO) jobEstEntity.getValueObject();
		  }catch(ObjectNotFoundException e){
			  // Only ObjectNotFoundException becomes this job-specific error; other lookup
			  // failures reach the outer catch as they are.
			  throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06696", new Exception("Job " + jobUid + " não encontrado.")); 
		  }
		  
		  jobVo.setProperty("ATIVO", enable);
		  jobEstEntity.setValueObject((EntityVO) jobVo);
		  // Eviction happens after the new ATIVO value has been set on the entity.
		  DefaultExecutionCukooListener.removeFromCahce(jobUid);
      }catch(Exception e){
		  MGEModelException.throwMe(e);
	  }finally{
		  JapeSession.close(hnd);
	  }	
  }

}
