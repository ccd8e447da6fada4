/*
 * EJB home for AnalyticsSP, publishing its component and JNDI lookup names and the create factory.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AnalyticsSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/AnalyticsSP";
    String JNDI_NAME = "mge/modelcore/ejb/session/AnalyticsSP";

    AnalyticsSP create() throws CreateException, RemoteException;
}
