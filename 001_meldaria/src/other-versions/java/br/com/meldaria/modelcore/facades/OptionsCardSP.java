/*
 * Remote interface declaring the seven card-options operations implemented by OptionsCardSPBean.
 * Each takes a ServiceContext, returns void and may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public interface OptionsCardSP extends javax.ejb.EJBObject {

		public void getConfig(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		public void setConfig(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		public void hiddenCard(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		public void getCompaniesAndBanks(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		/**
		 * Same shape as getCompaniesAndBanks, but the bean limits it to class 'C' accounts with a
		 * current balance row.
		 */
		public void getCompaniesAndBanksForBankBalance(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		public void getCompanies(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
		public void resetConfigs(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
