/*
 * EJB 2.x remote home. Clients look it up under COMP_NAME in their component environment or under
 * JNDI_NAME globally, then call create() to get a PlanejamentoOrcamentarioNewSP stub.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PlanejamentoOrcamentarioNewSPHome extends EJBHome {
    public final static String COMP_NAME = "java:comp/env/ejb/PlanejamentoOrcamentarioNewSP";
    public final static String JNDI_NAME = "mge/modelcore/ejb/session/PlanejamentoOrcamentarioNewSP";
    
    PlanejamentoOrcamentarioNewSP create() throws CreateException, RemoteException;
}
