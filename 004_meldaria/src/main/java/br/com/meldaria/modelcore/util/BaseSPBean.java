package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Base dos service providers (XxxSPBean): guarda o contexto da sess&atilde;o do container,
 * monta o contexto de execu&ccedil;&atilde;o do usu&aacute;rio logado e lan&ccedil;a as falhas
 * como MGEModelException, marcando a transa&ccedil;&atilde;o para rollback.
 */
public abstract class BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/**
	 * Coloca no JapeSessionContext o usu&aacute;rio logado, a empresa desse usu&aacute;rio, a data e
	 * hora atuais, a data de hoje, o VO do usu&aacute;rio, a autentica&ccedil;&atilde;o e a sess&atilde;o
	 * do modelo.
	 */
	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Marca a transa&ccedil;&atilde;o para rollback e lan&ccedil;a a falha como MGEModelException.
	 * Depende do contexto guardado por setSessionContext.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}

	public void ejbCreate() throws CreateException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
