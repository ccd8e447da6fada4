/*
 * Remote EJB interface of three void operations driven by a ServiceContext. vincularContasModelo
 * and desvincularContasModelo have identical signatures and can be mixed up only by name.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ChequeSP extends EJBObject {

	public void vincularContasModelo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void desvincularContasModelo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void gerarTemplate(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

}
