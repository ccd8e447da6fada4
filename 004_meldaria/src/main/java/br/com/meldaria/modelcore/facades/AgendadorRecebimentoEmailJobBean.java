/*
 * Runs the scheduled e-mail receiving job under a SUP authentication and service context. It reads
 * the "br.com.meldaria.ConfiguracaoEmail.conf" XML config and skips the run when there is no
 * config or its proximaExec time is still ahead. It then hands the config, the Jape session and
 * the JDBC wrapper to EmailJobHelpper, flagging OAuth when configOAuth is above zero.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.recivers.EmailJobHelpper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AgendadorRecebimentoEmailJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// nothing to do
		}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// nothing to do
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// nothing to do
	}

	/**
	 * The inner finally unregisters the service context first, and the outer finally then clears
	 * the authentication and closes the JDBC and Jape sessions; exceptions are printed, not
	 * rethrown.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			ServiceContext sctx = null;

			try {
				hnd = JapeSession.open();

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				
				sctx = new ServiceContext(null);
				sctx.makeCurrent();
				

				AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
				auth.makeCurrent();
				sctx.setAutentication(auth);
				SPBeanUtils.setupContext(sctx);

				EmailJobHelpper emailHelpper = new EmailJobHelpper();
				Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.ConfiguracaoEmail.conf");
				
				// A null config or a proximaExec still in the future ends the run without touching
				// e-mail.
				if ((config == null) || !validarConsulta(config)) {
					return;
				}
				
				// A missing or zero configOAuth attribute gives zero and so ehOAuth false; any
				// positive code selects the OAuth path.
				BigDecimal codOAuth = XMLUtils.getAttributeAsBigDecimalOrZero(config, "configOAuth");
				boolean ehOAuth = codOAuth.compareTo(BigDecimal.ZERO) > 0;  
				emailHelpper.configProcessaRecebimentoEmail(config, hnd, jdbc, ehOAuth);
			} finally{
				if (sctx != null){
					sctx.unregistry();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AuthenticationInfo.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns false only when proximaExec is present and now is strictly earlier. With proximaExec
	 * 10:00, a call at 09:59 gives false, while calls at 10:00 or with no attribute give true.
	 */
	private boolean validarConsulta(Element config) throws Exception{
		boolean result = true;
		Timestamp horaDaSolicitacaoServico = TimeUtils.getNow();
		Timestamp proximaExecucao = XMLUtils.getAttributeAsTimestamp(config, "proximaExec");
		
		if ((proximaExecucao != null) && (horaDaSolicitacaoServico.getTime() < proximaExecucao.getTime())){
			result = false;
		}
		
		return result;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
