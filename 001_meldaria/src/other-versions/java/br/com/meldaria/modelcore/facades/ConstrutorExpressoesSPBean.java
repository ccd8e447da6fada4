/*
 * Session bean for an expression-builder request. It reads a criterio element with a required
 * contexto and an optional query, and lets ConstrutorExpressoesHelper build the matching context
 * element. That element is appended to the response body inside a JapeSession.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConstrutorExpressoesSPBean implements SessionBean
{
  /**
   * Container SessionContext set by setSessionContext; inside getContexto the parameter named ctx
   * shadows it, so ctx there is the ServiceContext.
   */
  private SessionContext ctx;
  public void getContexto(ServiceContext ctx) throws MGEModelException
  {
	JapeSession.SessionHandle hnd = null;

    try
    {
      hnd = JapeSession.open();
      
      Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
      
      String contexto  = XMLUtils.getRequiredAttributeAsString(criterio, "contexto");
      String query     = XMLUtils.getAttributeAsString(criterio, "query");
      
      ConstrutorExpressoesHelper helper = new ConstrutorExpressoesHelper();
      
      // An empty query string counts as absent, so setQuery is called only for a non-empty query.
      if(StringUtils.getEmptyAsNull(query) != null)
      {
        helper.setQuery(query);
      }
      
      
      Element contextoEl = helper.getContexto(contexto);
      
      ctx.getBodyElement().addContent(contextoEl);    // Coloca o elemento com o contexto no conteúdo do serviço
      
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

  public void ejbActivate() throws EJBException, RemoteException
  {
  }

  public void ejbCreate() throws CreateException
  {
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
  }

  public void ejbRemove() throws EJBException, RemoteException
  {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    this.ctx = ctx;
  }

  /**
   * Marks the current transaction rollback-only before rethrowing, so its work is not committed;
   * setSessionContext must have run first or ctx is null.
   */
  private void throwsMGEExceptionRollingBack(Throwable th) throws MGEModelException
  {
    this.ctx.setRollbackOnly();
    MGEModelException.throwMe(th);
  }

  protected void setupContext(ServiceContext serviceContext)
    throws Exception
  {
  }
}
