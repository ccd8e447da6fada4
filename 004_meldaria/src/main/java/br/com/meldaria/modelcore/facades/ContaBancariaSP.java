/*
 * Remote business interface of the bank account session bean. Every operation takes a
 * ServiceContext and declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ContaBancariaSP extends EJBObject {
	/**
	 * The getSaldos...NaReferencia and corrigirSaldo... operations come in pairs, one for the Real
	 * balance and one for the Banco balance.
	 */
	public abstract void getSaldosRealNaReferencia(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getSaldosBancoNaReferencia(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void corrigirSaldoReal(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void corrigirSaldoBanco(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	/**
	 * ajustaMesesSaldoBancario, ajustarFechamentoDoSaldoBanco, getDadosSaldoConta, getInfoSaldo
	 * and salvarSaldos continue the balance group.
	 */
	public abstract void ajustaMesesSaldoBancario(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void ajustarFechamentoDoSaldoBanco(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getDadosSaldoConta(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getInfoSaldo(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void salvarSaldos(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	/**
	 * testarNossoNumero and testarLinhaDigitavel are test operations named after those two values.
	 */
	public abstract void testarNossoNumero(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void testarLinhaDigitavel(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	/**
	 * These getters return observation variables, message title variables, the agency and the last
	 * boleto number.
	 */
	public abstract void getVariaveisObservacao(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getVariaveisTituloMensagem(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getAgencia(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getUltimoNumeroBoleto(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	/**
	 * salvaCredencial is the only save operation outside the balance group.
	 */
	public abstract void salvaCredencial(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;
}
