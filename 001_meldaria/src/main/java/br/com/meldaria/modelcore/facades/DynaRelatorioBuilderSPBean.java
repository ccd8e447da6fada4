/*
 * Answers report-builder requests for report categories: it reads the report type from the
 * request, queries distinct categories from TSIRFE, and appends them as XML to the response.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class DynaRelatorioBuilderSPBean implements SessionBean
{
	private SessionContext context;

	
	public void ejbActivate() throws EJBException, RemoteException
	{
	
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	
	}
	
	public void ejbRemove() throws EJBException, RemoteException
	{
	
	}
	
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException
	{
		// Kept for the bean's lifetime; the container supplies it before any business call.
		this.context = context;		
	}	
	
	/**
	 * Returns the categories of reports whose TIPO equals the requested tipoRel plus those with no
	 * TIPO, sorted and without duplicates, each as a categoria child of one categorias element.
	 */
	public void getRelatorioCategories(ServiceContext ctx) throws MGEModelException
	{
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// The param element must be present, while the tipoRel attribute is read without a
			// presence check.
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String tipoRel = XMLUtils.getAttributeAsString(param, "tipoRel");
			
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DISTINCT CATEGORIA");
			sql.appendSql(" FROM TSIRFE");
			sql.appendSql(" WHERE CATEGORIA IS NOT NULL ");
			sql.appendSql(" AND (TIPO = ? OR TIPO IS NULL)");
			sql.appendSql(" ORDER BY CATEGORIA");
			// Bound to the single ? placeholder, so both the TIPO match and the null alternative
			// use the same request value.
			sql.addParameter(tipoRel);
			
			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("categorias");

			while (rset.next())
			{
				XMLUtils.addContentElement(categoriesElement, "categoria", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return;
		}
		finally
		{
			// Runs whether the query succeeded or threw, releasing the wrapper before the session
			// opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}
	}		
}
