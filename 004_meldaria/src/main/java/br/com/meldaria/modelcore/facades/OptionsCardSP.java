/*
 * Declares a remote EJB interface of service operations on a container-managed bean. Every method
 * takes only a ServiceContext and returns void, so both request data and any reply must travel
 * through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Because this extends EJBObject, each call goes through the container and can fail with
 * RemoteException as well as the model's own MGEModelException.
 */
public interface OptionsCardSP extends EJBObject {

    public void getConfig(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void setConfig(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void hiddenCard(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void getCompaniesAndBanks(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void getCompaniesAndBanksForBankBalance(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void getBanksCustomization(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void getCompanies(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void getCompaniesAndConsolidations(ServiceContext serviceContext) throws MGEModelException, RemoteException;

    public void resetConfigs(ServiceContext serviceContext) throws MGEModelException, RemoteException;

}
