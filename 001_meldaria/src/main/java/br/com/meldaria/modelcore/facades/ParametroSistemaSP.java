package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the parameter service. Both methods take their input from the request body and
 * write any reply into the same ServiceContext.
 */
public interface ParametroSistemaSP extends EJBObject {

	/**
	 * Retorna o conteudo de um parametro passado no hbody no formato:
	 * 
	 * <param name="NomeParametro"></param>
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	void getParametro(ServiceContext ctx) throws MGEModelException,
			RemoteException;
	
	/**
	 * Salva o conteudo de um parametro passado no hbody, no formato:
	 * 
	 * <param name="NomeParametro" valor="conteudo"></param>
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	void setParametro(ServiceContext ctx) throws MGEModelException,
			RemoteException;

}
