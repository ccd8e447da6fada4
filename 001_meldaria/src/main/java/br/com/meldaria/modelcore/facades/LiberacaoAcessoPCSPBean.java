/*
 * Records a PC access request for the logged-in user. It reads an OBSERVACAO attribute from the
 * request's param element and takes the user ID and client machine details from the session's
 * AuthenticationInfo. It stores these, with the current time, as a new LiberacaoAcessoPC entity,
 * then flags that authentication as having a pending PC access. All work runs inside a JapeSession
 * that the method opens and closes; any failure marks the EJB transaction for rollback and is
 * rethrown as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LiberacaoAcessoPCSPBean implements SessionBean {
	
	/**
	 * Set by the container through setSessionContext; the rollback helper depends on it having
	 * been set before cadastrarPC runs.
	 */
	private SessionContext context;
	
    public LiberacaoAcessoPCSPBean(){}
    public void ejbActivate() throws EJBException,RemoteException{}
    public void ejbPassivate() throws EJBException,RemoteException{}
    public void ejbRemove() throws EJBException,RemoteException{}
    public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException{ this.context = ctx; }

    public void cadastrarPC(ServiceContext ctx) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element param 				= XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String observacao  			= XMLUtils.getAttributeAsString(param, "OBSERVACAO");
			
			BigDecimal codUsuLogado     = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String infoPC      			= ((AuthenticationInfo) ctx.getAutentication()).getInfoPC();
			String hostName				= ((AuthenticationInfo) ctx.getAutentication()).getClientName();
			String mac					= ((AuthenticationInfo) ctx.getAutentication()).getClientMAC();
			String hostIp				= ((AuthenticationInfo) ctx.getAutentication()).getClientIP();
			String ipRequest			= ((AuthenticationInfo) ctx.getAutentication()).getIpRequest();
			
			// Starts from the entity's default value object, so any field not set below keeps its
			// default.
			DynamicVO liberacaoAcessoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoAcessoPC");
			
			liberacaoAcessoVO.setProperty("PCSOLIC", infoPC);
			liberacaoAcessoVO.setProperty("DTSOLIC", TimeUtils.getNow());
			liberacaoAcessoVO.setProperty("CODUSUSOLIC", codUsuLogado);
			liberacaoAcessoVO.setProperty("OBSERVACAO", observacao);
			liberacaoAcessoVO.setProperty("NOMEPCSOLIC", hostName);
			liberacaoAcessoVO.setProperty("MACREQUISICAO", mac);
			liberacaoAcessoVO.setProperty("IPLOCAL", hostIp);
			liberacaoAcessoVO.setProperty("IPREQUISICAO", ipRequest);
			
			// The entity is created before the pending flag is set on the authentication, so a
			// failed insert leaves that flag untouched.
			dwfEntityFacade.createEntity("LiberacaoAcessoPC", (EntityVO)liberacaoAcessoVO);
			
			((AuthenticationInfo) ctx.getAutentication()).setAcessoPCPendente(true);

		} catch (Exception e) {
			throwMGEModelExceptionRollingBack(e);
		} finally {
			// Runs on success and also after the rollback exception is raised, so the session is
			// always released.
			JapeSession.close(hnd);
		}
    }
    
	/**
	 * Rollback is requested on the container transaction before the exception is raised, so the
	 * row inserted by cadastrarPC is not kept.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable error) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(error);
	}
}
