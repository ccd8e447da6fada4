package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for the formatted reports: export, import and list.
 */
public interface ExportacaoImportacaoRelatorioSP extends EJBObject {
	void exportarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

	void importarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getRelatorios(ServiceContext ctx) throws MGEModelException, RemoteException;
}
