/*
 * Remote interface for boleto operations. Each of its ten methods takes only a ServiceContext and
 * returns void, so requests and results travel through that context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes these remote calls, which is why every method declares RemoteException
 * as well as MGEModelException.
 */
public interface BoletoSP extends EJBObject 
{
	// Template Boletos
    
	public void gerarTemplate(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarTemplateBoletoHibrido(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getRelatorioBoleto(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void gravaUltimoRemBco(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void getUltimoRemBco(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buildImpressao(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void imprimir(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void buildPreVisualizacao(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void enviarBoletoEMail(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void processarBoletosParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
}
