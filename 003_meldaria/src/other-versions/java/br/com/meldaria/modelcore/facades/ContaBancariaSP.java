/*
 * Remote EJB interface of eleven void operations on a ServiceContext, reached through
 * ContaBancariaSPHome.create(). Several come in Real and Banco pairs with identical signatures, so
 * only the method name picks which balance a call acts on. Each operation declares
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ContaBancariaSP extends EJBObject {
	/**
	 * The Real and Banco getters take the same arguments, so the reference period must be carried
	 * inside the ServiceContext.
	 */
	public void getSaldosRealNaReferencia(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getSaldosBancoNaReferencia(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	/**
	 * corrigirSaldoReal and corrigirSaldoBanco mirror the getters above, and calling the wrong one
	 * is not caught by the compiler.
	 */
	public void corrigirSaldoReal(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void corrigirSaldoBanco(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void ajustaMesesSaldoBancario(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void ajustarFechamentoDoSaldoBanco(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getDadosSaldoConta(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void getInfoSaldo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void salvarSaldos(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	/**
	 * Both test operations return void, so any test outcome must come back through the
	 * ServiceContext.
	 */
	public void testarNossoNumero(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	public void testarLinhaDigitavel(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
