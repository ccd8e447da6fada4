/*
 * Remote EJB interface whose one operation puts a PIX charge report template in the caller's HTTP
 * session and returns its key.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CadastroModeloBoletosSP extends EJBObject {

	/**
	 * @param ctx
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	void gerarTemplatePix(ServiceContext ctx) throws MGEModelException,
			RemoteException;
}
