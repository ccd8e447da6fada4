/*
 * Home interface for looking up and creating the LiberacaoLimitesOrcamentariosSP remote session,
 * under either its component-local or its global JNDI name.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LiberacaoLimitesOrcamentariosSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/LiberacaoLimitesOrcamentariosSP";
    String JNDI_NAME = "mge/modelcore/ejb/session/LiberacaoLimitesOrcamentariosSP";
    LiberacaoLimitesOrcamentariosSP create() throws CreateException,RemoteException;
}
