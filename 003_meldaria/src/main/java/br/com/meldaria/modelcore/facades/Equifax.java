/*
 * Remote interface that, unlike the ServiceContext-style facades, takes typed arguments and
 * returns values directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.equifax.EquifaxServiceRequest;
import br.com.meldaria.modelcore.util.EquifaxServiceLoader;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Equifax extends EJBObject {

	/**
	 * Returns the nested EquifaxServiceLoader response type and declares plain Exception, so
	 * callers must handle any checked exception.
	 */
	public EquifaxServiceLoader.EquifaxServiceResponse executaServicoEquifax( EquifaxServiceRequest request ) throws Exception, RemoteException;

	public boolean usuarioPodeAtualizar(BigDecimal codigoCorporacao) throws MGEModelException, RemoteException;

}
