/*
 * Serves multi-list data for UI components as JSON. Each public method reads the request body,
 * resolves the entity name through ControleUtils and takes the user ID from the authentication. It
 * then lets UIComponentHelper fill a new JsonObject and sets that object as the response. A
 * JapeSession is opened first and closed in finally on every path, and any exception is handed to
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.FinderWrapper.Pagination;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.UIComponentHelper;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.CRUDUtils.Criteria;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class UIComponentSPBean implements SessionBean
{
	@SuppressWarnings("unused")
	private SessionContext context;

	/**
	 * entityName and resourceId must be present, because get returns null for a missing key, so
	 * getAsString throws and the error reaches throwMe. Every other key is optional and becomes
	 * null when absent.
	 */
	public void getProviderMultiList(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String entityName = requestBody.get("entityName").getAsString();
			String resourceID = requestBody.get("resourceId").getAsString();
			String search = requestBody.get("search") != null ? requestBody.get("search").getAsString() : null;
			// Criteria and pagination are deserialized with Gson into the project's own
			// CRUDUtils.Criteria and FinderWrapper.Pagination types.
			Criteria criteria = requestBody.get("criteria") != null ? new Gson().fromJson(requestBody.get("criteria"), CRUDUtils.Criteria.class) : null;
			Pagination pagination = requestBody.get("pagination") != null ? new Gson().fromJson(requestBody.get("pagination"), FinderWrapper.Pagination.class) : null;
			Boolean allSelecteds = requestBody.get("allSelecteds") != null ? requestBody.get("allSelecteds").getAsBoolean() : null;
			String distinctFieldName = requestBody.get("distinctFieldName") != null ? requestBody.get("distinctFieldName").getAsString() : null;
			String descriptionFieldName = requestBody.get("descriptionFieldName") != null ? requestBody.get("descriptionFieldName").getAsString() : null;
			String searchFieldName = requestBody.get("searchFieldName") != null ? requestBody.get("searchFieldName").getAsString() : null;

			// The raw request name is replaced by the name ControleUtils gives for the instance it
			// resolves, so the helper gets that name rather than the request text.
			entityName = ControleUtils.getNomeEntidade(ControleUtils.getInstanciaPorNome(entityName));

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			UIComponentHelper helper = UIComponentHelper.getInstance();

			JsonObject responseList = new JsonObject();
			Element configElem = null;

			// Saved configuration is loaded only when there is no search term, since
			// getEmptyAsNull turns an empty string into null. With a search term, or if loading
			// fails, configElem stays null and the list is built without it.
			if (StringUtils.getEmptyAsNull(search) == null)
			{
				try
				{
					configElem = helper.getConfig(resourceID, "T", userID);
				}
				catch (Exception ignore)
				{
				}
			}

			// A distinct field selects the distinct builder, which receives no pagination. A
			// pagination sent with the request gets morePage cleared.
			if (distinctFieldName != null)
			{
				if (pagination != null)
					pagination.setMorePage(false);

				helper.buildMultiListDistinct(responseList, entityName, configElem, search, criteria, allSelecteds, distinctFieldName);
			}
			else
			{
				helper.buildMultiList(responseList, entityName, configElem, search, criteria, pagination, allSelecteds, descriptionFieldName, searchFieldName);
			}

			ctx.setJsonResponse(responseList);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Uses the same session and error handling as getProviderMultiList, but reads only entityName,
	 * resourceId and the optional distinctFieldName. The helper gets the resource and user instead
	 * of a loaded configuration.
	 */
	public void getConfigMultiList(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String entityName = requestBody.get("entityName").getAsString();
			String resourceID = requestBody.get("resourceId").getAsString();
			String distinctFieldName = requestBody.get("distinctFieldName") != null ? requestBody.get("distinctFieldName").getAsString() : null;

			entityName = ControleUtils.getNomeEntidade(ControleUtils.getInstanciaPorNome(entityName));

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			UIComponentHelper helper = UIComponentHelper.getInstance();

			JsonObject responseList = new JsonObject();

			if (distinctFieldName != null)
			{
				helper.buildConfigMultiListDistinct(responseList, entityName, resourceID, userID, distinctFieldName);
			}
			else
			{
				// In this branch distinctFieldName is always null.
				helper.buildConfigMultiList(responseList, entityName, resourceID, userID, distinctFieldName);
			}

			ctx.setJsonResponse(responseList);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * The only lifecycle callback here with work: it stores the context. The others are empty, as
	 * the bean keeps no other state.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}
	
}
