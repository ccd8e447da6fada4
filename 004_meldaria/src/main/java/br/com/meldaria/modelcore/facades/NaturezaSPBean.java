/*
 * Replaces one Natureza code with another. substituirNatureza reads the old code, the new code and
 * the delete flag from the opcoes element of the XML request and passes them, with the entity
 * name, to a new SubstituicaoHelper. It then appends a result element with CODIGO 0.
 * setSessionContext must have run first, so that a failure can mark the transaction for rollback.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.substituicao.SubstituicaoHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class NaturezaSPBean implements SessionBean
{
	private SessionContext context;

	public void substituirNatureza(ServiceContext ctx) throws MGEModelException
	{
		Element result = new Element("result");
		try {
			Element opcoesElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "opcoes");

			String naturezaSubstituida = XMLUtils.getAttributeAsString(opcoesElement, "naturezaSubstituida");
			String naturezaNova = XMLUtils.getAttributeAsString(opcoesElement, "naturezaNova");
			Boolean isExcluirSubstituido = XMLUtils.getAttributeAsBoolean(opcoesElement, "excluiNatureza");

			// The helper instance is not kept after construction.
			new SubstituicaoHelper("Natureza", naturezaSubstituida, naturezaNova, isExcluirSubstituido);

			XMLUtils.addContentElement(result, "CODIGO", "0");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			this.context.setRollbackOnly();
			// The CODIGO -1 lines below run only if throwMe returns without throwing.
			MGEModelException.throwMe(e);
			XMLUtils.addContentElement(result, "CODIGO", "-1");
			ctx.getBodyElement().addContent(result);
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
		this.context = ctx;
	}
}
