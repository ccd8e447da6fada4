package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BoaVistaServiceRequest;
import br.com.meldaria.modelcore.util.BoaVistaServiceResponse;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB view of the credit-check service: it runs a query request and reports whether a user
 * may force a fresh query. Every call is remote and can raise RemoteException.
 */
public abstract interface BoaVista extends EJBObject {
  public abstract BoaVistaServiceResponse executaServicoBoaVista(BoaVistaServiceRequest serviceRequest) throws Exception, RemoteException;
  
  public abstract boolean usuarioPodeAtualizar(BigDecimal codUsuLogado) throws MGEModelException, RemoteException;
}
