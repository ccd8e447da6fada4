/*
 * Session bean with one service call that pushes pending MDF-e documents forward. It delegates the
 * work to MDFeHelper while a Jape session and a JDBC session are open.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EnvioMDFeSPBean implements SessionBean {
	
	private SessionContext context = null;
	
	public void forcarEnvio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<DynamicVO> notasAguardAutorizacao = new ArrayList<>();
			Collection<DynamicVO> notasContingencia = new ArrayList<>();

			MDFeHelper helper = MDFeHelper.build();
			// Fills both lists in one pass: documents in contingency and documents waiting for
			// authorization.
			helper.buscaContingenciaMDFe(dwfFacade, notasContingencia, notasAguardAutorizacao);
			
			// Documents waiting for authorization have their batch processing checked before
			// contingency documents are grouped into new batches. A list that is empty is skipped.
			if (!notasAguardAutorizacao.isEmpty()) {
				helper.buscaProcessamentoLote(notasAguardAutorizacao, false);
			}
			
			if (!notasContingencia.isEmpty()) {
				helper.gerarLotes(notasContingencia, false);
			}
			
		} catch (Exception e) {
			// No rollback mark is set on this path; the exception is only rethrown as
			// MGEModelException.
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session that supplied it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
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

	@Override
	public void setSessionContext(SessionContext ctx)
			throws EJBException, RemoteException {
		this.context = ctx;
	}
}
