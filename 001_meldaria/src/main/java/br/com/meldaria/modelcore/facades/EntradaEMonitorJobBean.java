/*
 * Job run through onSchedule. When the licensed-product map contains one product code, it opens a
 * Jape session and a JDBC session. It then makes a fixed authentication and a fresh ServiceContext
 * current, reads the execution configuration through ServicosMDeHelper, and hands everything to
 * EntradaEMonitorHelper.verificarEntradaEmonitor, printing the returned text. The finally block
 * undoes this setup: it unregisters the context and the authentication, closes both sessions and
 * then pauses for a minute. The lifecycle callbacks are empty.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfe.EntradaEMonitorHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosMDeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EntradaEMonitorJobBean
    implements SessionBean
{
	private static final long serialVersionUID = 1L;
	private javax.ejb.SessionContext ctx;

    public void ejbActivate()
        throws EJBException, RemoteException
    {
    }

    public void ejbPassivate()
        throws EJBException, RemoteException
    {
    }

    public void ejbRemove()
        throws EJBException, RemoteException
    {
    }

    /**
     * Returns the same constant string on every call; no configuration is consulted.
     */
    public String getScheduleConfig()
        throws Exception
    {
        return "10 * * * *";
    }

    public void onSchedule()
        throws Exception
    {
        Map<String, Object> licences = SASComm.getLicensedProducts();
		// If the licence map is null or lacks the code, the method returns at once. No session is
		// opened and there is no pause.
		if (licences != null && licences.containsKey("30428")) {
            
            System.out.println("**Inicializando Job Entrada Emonitor**");

            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            ServiceContext sctx = null;

            try
            {
            	hnd = JapeSession.open();
            	// Sets the finder row limit before any query runs in this session.
            	hnd.setFindersMaxRows(-1);
            	
            	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            	jdbc = dwfFacade.getJdbcWrapper();
            	// Opened explicitly here; the finally block closes it with
            	// JdbcWrapper.closeSession, including when a later step throws.
            	jdbc.openSession();	
            	
            	// Built from fixed values and made current before the ServiceContext, which is
            	// then given the same object.
            	AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
				auth.makeCurrent();
	            
				sctx = new ServiceContext(null);
				sctx.setAutentication(auth);
				sctx.makeCurrent();
				
				// Called only once the context carries the authentication and is current.
				SPBeanUtils.setupContext(sctx);
				
				ServicosMDeHelper helper = new ServicosMDeHelper();
				Element config = helper.getConfiguracaoExecucao();
				
				EntradaEMonitorHelper entradaEMonitor = new EntradaEMonitorHelper();
				// Receives the open handle, the facade, the wrapper and the configuration element
				// from the steps above, with false as the last argument.
				String ret = entradaEMonitor.verificarEntradaEmonitor(hnd,dwfFacade, jdbc,config,false);
				
				System.out.println(ret);
            }
            catch (Exception e)
            {
            	// The trace is printed, then the exception goes to MGEModelException.throwMe; the
            	// finally block runs in either case.
            	e.printStackTrace();
            	MGEModelException.throwMe(e);
            }
            finally
            {
            	// sctx is still null when a step before its creation threw, so only a created
            	// context is unregistered. The authentication is unregistered unconditionally.
            	if( sctx != null ){
                    sctx.unregistry();
                }
                AuthenticationInfo.unregistry();
                
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);

                System.out.println("**Finalizando Job Entrada Emonitor**");
                // Inside finally, so every licensed run, failed or not, holds the calling thread
                // for 60000 ms after cleanup.
                Thread.sleep(60000L);
            }
        }
    }

    public void setSessionContext(javax.ejb.SessionContext ctx)
        throws EJBException, RemoteException
    {
        this.ctx = ctx;
    }
}
