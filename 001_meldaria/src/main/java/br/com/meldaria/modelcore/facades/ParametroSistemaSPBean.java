/*
 * Reads and saves one named parameter through MGECoreParameter on behalf of the logged-in user.
 * getParametro takes the name attribute of the request body's param child and writes the stored
 * value into the response body as a CDATA json element. setParametro takes name and valor and
 * saves that value for the user. Both methods open a JapeSession and a JDBC wrapper before working
 * and release them in finally. Any exception is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ParametroSistemaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -9221812829050089106L;

	/**
	 * 
	 * Parametros: <param name="NOMEPARAM"/>
	 * 
	 */
	@SuppressWarnings("unused")
	public void getParametro(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {

			// The user ID is converted to an int here because getParameter takes an int, while
			// saveParameterByUser takes the BigDecimal as is; intValue drops any fractional part.
			int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"param");

			String nomeParam = param.getAttributeValue("name");

			XMLUtils.addCDATAContentElement(
					ctx.getBodyElement(),
					"json",
					MGECoreParameter.getParameter(nomeParam, codUsu));

		} catch (Exception e) {
			MGEModelException.throwMe(e);

		} finally {
			// The finally block runs even when open or getJdbcWrapper failed, so either variable
			// may still be null; the wrapper is closed before the session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	public void setParametro(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {

			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"param");

			String nomeParam = param.getAttributeValue("name");
			// JDOM returns null for a missing attribute, so an absent name or valor is passed on
			// to saveParameterByUser as null.
			String valorParam = param.getAttributeValue("valor");

			MGECoreParameter.saveParameterByUser(nomeParam, valorParam, codUsu);

		} catch (Exception e) {
			MGEModelException.throwMe(e);

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
