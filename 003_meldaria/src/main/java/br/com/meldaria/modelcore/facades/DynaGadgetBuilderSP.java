/*
 * Remote gadget-builder service. Every operation takes a ServiceContext, returns nothing directly
 * and declares RemoteException. The first five query gadget data and declare MGEModelException,
 * while the later ones declare plain Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaGadgetBuilderSP extends EJBObject
{
    public void getEntityMetadata( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    public void getGadgetCategories( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    public void getGadgetInfo( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    public void getQueryFields( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    public void resolveGadgetLevel( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;

    /**
     * The deprecation warning is suppressed on this declaration and again on atualizarComponente.
     */
    @SuppressWarnings( "deprecation" )
	public void getClientID( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;

    @SuppressWarnings( "deprecation" )
	public void atualizarComponente(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * From atualizarComponente onward, methods declare plain Exception instead of
	 * MGEModelException, so callers must handle any checked exception.
	 */
	public void getEntryPoints(ServiceContext ctx) throws Exception, RemoteException;

	public void downloadModelo(ServiceContext ctx) throws Exception, RemoteException;

	public void downloadComponente(ServiceContext ctx) throws Exception, RemoteException;

	public void downloadXML(ServiceContext ctx) throws Exception, RemoteException;
}
