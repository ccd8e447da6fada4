/*
 * Exposes attachment operations as service calls. Each call reads one named child of the request
 * body and passes it, with the service context, to AnexoSistemaHelper. When the helper produces a
 * result, the call writes it back into the response body. salvar, excluir and baixarTodos run
 * inside a JapeSession that is opened first and closed in finally; baixar opens none. Any
 * exception marks the container transaction rollback-only and is rethrown as MGEModelException, so
 * setSessionContext must have run before any service call.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AnexoSistemaHelper;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AnexoSistemaSPBean implements SessionBean {
	/**
	 * Supplied by the container through setSessionContext and read only when marking the
	 * transaction for rollback.
	 */
	private SessionContext context;

	public void salvar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element anexoElement = ctx.getRequestBody().getChild("params");
			AnexoSistemaHelper helper = new AnexoSistemaHelper(anexoElement, ctx);
			helper.salvarAnexo();
			// The attachment number goes back as text only after salvarAnexo returns, e.g. number
			// 15 becomes a chave element with valor "15".
			addChaveContexto(ctx, helper.getNumeroAnexo().toString());
		} catch (Exception e) {
			this.throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void excluir(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Deletion reads its parameters from paramsDelete, not params, so a client must send
			// them under that element name.
			Element anexoElement = ctx.getRequestBody().getChild("paramsDelete");
			AnexoSistemaHelper helper = new AnexoSistemaHelper(anexoElement, ctx);
			helper.excluirAnexo();
		} catch (Exception e) {
			this.throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void baixar(ServiceContext ctx) throws MGEModelException {
		try {
			Element anexoElement = ctx.getRequestBody().getChild("paramsDown");
			AnexoSistemaHelper helper = new AnexoSistemaHelper(anexoElement, ctx);
			// Whatever string colocarArquivoSessao returns becomes the chave value in the
			// response.
			addChaveContexto(ctx, helper.colocarArquivoSessao());
		} catch (Exception e) {
			this.throwsMGEExceptionRollingBack(e);
		}
	}

	public void baixarTodos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element anexoElement = ctx.getRequestBody().getChild("paramsDown");
			AnexoSistemaHelper helper = new AnexoSistemaHelper(anexoElement, ctx);
			addChaveContexto(ctx, helper.colocarZipSessao());
		} catch (Exception e) {
			this.throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends a new chave element to the response body on each call.
	 */
	private void addChaveContexto(ServiceContext ctx, String valor) {
		Element chaveElem = new Element("chave");
		chaveElem.setAttribute("valor", valor);
		ctx.getBodyElement().addContent(chaveElem);
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Rollback is marked before the rethrow, so the transaction is already doomed when the caller
	 * sees the exception.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
