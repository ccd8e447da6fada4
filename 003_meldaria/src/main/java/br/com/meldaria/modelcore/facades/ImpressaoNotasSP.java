/*
 * Remote component interface with three void operations that take only a ServiceContext, so each
 * one reads its request from the context and writes its response back to it.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImpressaoNotasSP extends EJBObject {
	public abstract void imprimirRelatorioDesenhoChapas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void imprimeDocumentos(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * LiberacaoLimitesSP also declares a method with this same name and signature.
	 */
	public abstract void validarSenhaUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;
}
