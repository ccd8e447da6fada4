/*
 * EJB home for the FAP facade, giving its component and global JNDI names and creating the remote
 * interface.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalHomologacaoFapSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/PortalHomologacaoFapSP";
    String JNDI_NAME = "mge/modelcore/ejb/session/PortalHomologacaoFapSP";

    PortalHomologacaoFapSP create() throws CreateException, java.rmi.RemoteException;
}
