/*
 * Builds the expression-builder XML element for a requested context and appends it to the response
 * body. The request's criterio element supplies the context name, an optional query and an
 * optional helper class name. A class-loaded helper is used when one is named, otherwise
 * ConstrutorExpressoesHelper.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.construtor.expressoes.IConstrutorExpressoesHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConstrutorExpressoesSPBean implements SessionBean {
	/**
	 * Kept so throwsMGEExceptionRollingBack can mark the container transaction rollback-only.
	 */
	private SessionContext ctx;

	protected void setupContext(ServiceContext ctx) throws Exception {
	}

	public void getContexto(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			// The context name is read first as an attribute of criterio. If that is empty, it is
			// read from the "contexto" attribute of a child "contexto" element, so both criterio
			// contexto="X" and a nested contexto contexto="X" are accepted.
			String contexto = XMLUtils.getAttributeAsString(criterio, "contexto");
			if (StringUtils.isEmpty(contexto)) {
				Element contextoElem = XMLUtils.getChild(criterio, "contexto");
				contexto = XMLUtils.getRequiredAttributeAsString(contextoElem, "contexto");
				// Still empty after the fallback means the request carries no context at all.
				if (StringUtils.isEmpty(contexto)) {
					throw new Exception("Contexto não encontrado.");
				}
			}

			String query = XMLUtils.getAttributeAsString(criterio, "query");

			String modulo = XMLUtils.getAttributeAsString(criterio, "modulo");

			IConstrutorExpressoesHelper helper;
			// The named class must load through the context class loader and implement
			// IConstrutorExpressoesHelper. newInstance needs a public no-argument constructor, and
			// each request gets a new helper.
			if (StringUtils.isNotEmpty(modulo)) {
				Class<?> moduloClass = ClasspathUtils.getClassFromContextClassLoader(modulo);
				if (moduloClass == null || !IConstrutorExpressoesHelper.class.isAssignableFrom(moduloClass)) {
					throw new Exception("Módulo inválido: " + modulo);
				}
				helper = (IConstrutorExpressoesHelper) moduloClass.newInstance();
			} else {
				helper = new ConstrutorExpressoesHelper();
			}

			// An empty query attribute counts as absent, so setQuery is called only for non-empty
			// text.
			if (StringUtils.getEmptyAsNull(query) != null) {
				helper.setQuery(query);
			}

			Element contextoEl = helper.getContexto(contexto);

			ctx.getBodyElement().addContent(contextoEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	@SuppressWarnings("unused")
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		// Rollback is requested before rethrowing so the transaction's work is discarded along
		// with the error.
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
