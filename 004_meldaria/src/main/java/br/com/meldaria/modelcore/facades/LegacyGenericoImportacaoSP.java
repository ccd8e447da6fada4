/*
 * Remote component interface for the legacy generic import screen. Every operation takes the
 * caller's ServiceContext and returns nothing, so any result must be produced through side
 * effects. The operations fall into two groups. The screen group lists entities and downloads the
 * template or log. The logic group saves the file, checks that it exists, validates its name and
 * columns, and starts progress tracking.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LegacyGenericoImportacaoSP extends EJBObject {

	//TELA
	void getListaEntidades(ServiceContext sessionbean) throws MGEModelException, Exception, RemoteException;
	void downloadTemplate(ServiceContext sessionbean) throws Exception, RemoteException;
	void downloadLog(ServiceContext sessionbean) throws Exception, RemoteException;
	
	//LOGIC BEANS
	void salvarArquivo(ServiceContext sessionbean) throws MGEModelException, RemoteException;
	void verificarExistenciaArquivo(ServiceContext sessionbean) throws MGEModelException, IOException, RemoteException;
	void validaNomeArquivo(ServiceContext sessionbean) throws Exception, RemoteException;
	void validaColunasArquivo(ServiceContext sessionbean) throws Exception, RemoteException;
	void iniciarProgresso(ServiceContext sessionbean) throws Exception, RemoteException;

}
