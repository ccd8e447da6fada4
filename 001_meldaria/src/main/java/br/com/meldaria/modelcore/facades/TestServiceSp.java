package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface de definicao das operacoes de servico de execucao de testes
 */
public interface TestServiceSp extends EJBObject {

	void executeTest(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getStatusExecution(ServiceContext ctx) throws MGEModelException, MalformedURLException, RemoteException;
}
