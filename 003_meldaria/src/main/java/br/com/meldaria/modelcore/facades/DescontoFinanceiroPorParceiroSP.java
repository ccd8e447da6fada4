/*
 * Remote service with a single operation, duplicarDescontoParaFiliais, which takes only a
 * ServiceContext and returns nothing directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DescontoFinanceiroPorParceiroSP extends EJBObject
{
    public void duplicarDescontoParaFiliais( ServiceContext serviceContext )
            throws MGEModelException, RemoteException;
}
