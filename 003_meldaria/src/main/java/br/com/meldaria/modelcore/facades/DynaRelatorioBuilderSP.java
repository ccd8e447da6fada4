/*
 * Remote service with one operation, getRelatorioCategories, which takes a ServiceContext and
 * returns nothing directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaRelatorioBuilderSP extends EJBObject
{
    public void getRelatorioCategories( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;
}
