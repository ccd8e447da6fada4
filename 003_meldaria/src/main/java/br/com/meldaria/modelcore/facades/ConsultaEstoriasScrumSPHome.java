/*
 * Remote EJB home whose create() returns a ConsultaEstoriasScrumSP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaEstoriasScrumSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ConsultaEstoriasScrumSP";

    public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConsultaEstoriasScrumSP";

    public ConsultaEstoriasScrumSP create() throws CreateException, java.rmi.RemoteException;
}
