/*
 * Remote EJB home whose create() returns a ConsultaTarefasScrumSP reference, with component and
 * global lookup names.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaTarefasScrumSPHome extends EJBHome {

    public static final String COMP_NAME = "java:comp/env/ejb/ConsultaTarefasScrumSP";

    public static final String JNDI_NAME = "mge/modelcore/ejb/session/ConsultaTarefasScrumSP";

    public ConsultaTarefasScrumSP create() throws CreateException, java.rmi.RemoteException;
}
