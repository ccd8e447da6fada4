/*
 * Home interface that creates DWFFilterFacade instances; JNDI_NAME is the global lookup name and
 * COMP_NAME is the component-environment reference.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWFFilterFacadeHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/modelcore/ejb/session/DWFFilterFacade";

    public static final String COMP_NAME = "java:comp/env/ejb/DWFFilterFacade";

    /**
     * Creation requires an AuthenticationInfo, unlike the no-argument create methods of the other
     * homes here.
     */
    public DWFFilterFacade create( AuthenticationInfo authInfo )
            throws CreateException, RemoteException;

}
