/*
 * Scheduled session bean that runs the e-monitor entry check only when the licensed-products map
 * contains a specific key. onSchedule opens a JapeSession and a JDBC session, registers an
 * authentication and a service context as current, loads the run configuration from
 * ServicosMDeHelper, and passes the session, facade, JDBC wrapper and configuration to
 * verificarEntradaEmonitor. Its finally block unregisters both contexts, closes the sessions and
 * then waits one minute before returning.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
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

public class EntradaEMonitorJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	private SessionContext ctx;

	public EntradaEMonitorJobBean() {
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	public String getScheduleConfig() throws Exception {
		return "10 * * * *";
	}

	public void onSchedule() throws Exception {

		Map<String, Object> licences = SASComm.getLicensedProducts();

		// When the map is null or lacks the key, the method returns at once without opening any
		// session.
		if ((licences != null) && (licences.containsKey("30428"))) {
			System.out.println("**Inicializando Job Entrada Emonitor**");

			SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			ServiceContext sctx = null;
			try {
				hnd = JapeSession.open();
				hnd.setFindersMaxRows(-1);
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				// The authentication must be made current before the service context is built,
				// because the context is given this same object and then set up by SPBeanUtils.
				AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
				auth.makeCurrent();
				sctx = new ServiceContext(null);
				sctx.setAutentication(auth);
				sctx.makeCurrent();
				SPBeanUtils.setupContext(sctx);

				ServicosMDeHelper helper = new ServicosMDeHelper();
				Element config = helper.getConfiguracaoExecucao();
				
				EntradaEMonitorHelper entradaEMonitor = new EntradaEMonitorHelper();
				String ret = entradaEMonitor.verificarEntradaEmonitor(hnd, dwfFacade, jdbc, config, false);
				System.out.println(ret);
			} catch (Exception e) {
				e.printStackTrace();
				MGEModelException.throwMe(e);
			} finally {
				// sctx stays null when a failure occurs before it is created, so it is
				// unregistered only if it exists.
				if (sctx != null) {
					sctx.unregistry();
				}
				AuthenticationInfo.unregistry();
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
				System.out.println("**Finalizando Job Entrada Emonitor**");
				// The one-minute sleep runs on every licensed run, including after a failure; an
				// exception from throwMe propagates only once the sleep ends.
				Thread.sleep(60000);
			}
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
