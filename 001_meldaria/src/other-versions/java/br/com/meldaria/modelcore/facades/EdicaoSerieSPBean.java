/*
 * Server-side implementation of the series-editing operations. Each business method passes its
 * ServiceContext to the EdicaoSerieHelper method of the same name and assigns the result to its
 * parameter. The lifecycle callbacks are empty, and setSessionContext stores the container
 * context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.EdicaoSerieHelper;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EdicaoSerieSPBean
    implements SessionBean
{

    /**
     * Holds the context most recently supplied by the container through setSessionContext.
     */
    private SessionContext context;

    public EdicaoSerieSPBean()
    {
    }

    public void ejbActivate()
        throws EJBException, RemoteException
    {
    }

    public void ejbPassivate()
        throws EJBException, RemoteException
    {
    }

    public void ejbRemove()
        throws EJBException, RemoteException
    {
    }

    public void incluirSerie(ServiceContext ctx)
        throws MGEModelException
    {
        // Each operation is a single helper call with no catch, so any MGEModelException from the
        // helper reaches the caller unchanged.
        ctx = EdicaoSerieHelper.incluirSerie(ctx);
    }

    public void excluirSerie(ServiceContext ctx)
        throws MGEModelException
    {
        ctx = EdicaoSerieHelper.excluirSerie(ctx);
    }

    public void gerarSequenciaSeries(ServiceContext ctx)
        throws MGEModelException
    {
        ctx = EdicaoSerieHelper.gerarSequenciaSeries(ctx);
    }

    public void buscarSmartCard(ServiceContext ctx)
        throws MGEModelException
    {
        ctx = EdicaoSerieHelper.buscarSmartCard(ctx);
    }

    public void podeEditarSerie(ServiceContext ctx)
        throws MGEModelException
    {
        ctx = EdicaoSerieHelper.podeEditarSerie(ctx);
    }

    public void setSessionContext(SessionContext ctx)
        throws EJBException, RemoteException
    {
        context = ctx;
    }
}
