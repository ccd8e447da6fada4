/*
 * Local EJB home whose create() returns a ConsultaNotasMDeJobLocal reference.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ConsultaNotasMDeJobLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/ConsultaNotasMDeJobLocal";
    /**
     * This global name has no path prefix, unlike the remote homes, and create() omits
     * RemoteException because the home is local.
     */
    public static final String JNDI_NAME = "ConsultaNotasMDeJobLocal";

    public ConsultaNotasMDeJobLocal create() throws CreateException;
}
