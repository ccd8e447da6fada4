package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConfiguracaoEAN13SP extends EJBObject {
	/**
	 * As duas operações disponíveis nesta facade são o método que carrega e o
	 * método que salva, respectivamente carregarParametro() e salvarParametro().
	 */
	public void carregarParametro(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;	
			
	/**
	 * Both methods return void, so the loaded parameter comes back through ctx and the saved one
	 * is read from it.
	 */
	public void salvarParametro(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;	
}
