/*
 * EJB home interface for the telemetry session component: it holds the component's JNDI names and
 * a create method that returns TelemetriaDaAplicacaoSP.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TelemetriaDaAplicacaoSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/TelemetriaDaAplicacaoSP";

    public static final String JNDI_NAME = "mge/modelcore/ejb/session/TelemetriaDaAplicacaoSP";

    public TelemetriaDaAplicacaoSP create() throws CreateException, RemoteException;
}
