/*
 * Declares the remote business interface of an EJB session component. Every operation returns void
 * and takes a ServiceContext first, so request data and replies travel through that context rather
 * than through return values. Only instalarPacote and downloadExt take further arguments. Callers
 * get an instance through the container and must handle RemoteException on every call, plus each
 * method's own checked exceptions, which differ from method to method.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.AddonLegadoException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MeldariaStoreSP extends EJBObject {

	/**
	 * Declares the broad Exception, so callers must catch any checked exception here, not just
	 * MGEModelException.
	 */
	public void publicarPacote(
			ServiceContext serviceContext)
			throws Exception, RemoteException;

	public void autenticarAutor(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void buscaParametro(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void buscarParceiroPorEmail(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void retornaPacotesInstaladosV2(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;
			
	public void getBancoUsuario(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void internoInstalarPacote(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	/**
	 * Unlike most operations, this one receives email and resourceId as direct arguments besides
	 * the context.
	 */
	public void instalarPacote(ServiceContext serviceContext, String email,
			String resourceId) throws MGEModelException, RemoteException;

	/**
	 * Also declares plain Exception, as publicarPacote, validatePackage and downloadExtInter do.
	 */
	public void verificaSeDegustacaoOcorreu(
			ServiceContext serviceContext)
			throws Exception, RemoteException;

	public void verificaCriaUsuarioMeldariaStore(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void popularPacoteStore(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void desinstalarPacote(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	/**
	 * Declares only RemoteException, so no checked model exception can escape this operation or
	 * detalhesPacote below.
	 */
	public void importaPacotesDaStore(
			ServiceContext serviceContext)
			throws RemoteException;

	public void detalhesPacote(
			ServiceContext serviceContext)
			throws RemoteException;

	public void listarSolucoes(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void getInfosUsuario(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void getInstancias(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void pipeSS(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void getOpcoesCampo(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void buscarUsuario(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void inserirHistoricoStatus(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void getScreenName(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void getPaymentOrderInformation(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void validatePackage(
			ServiceContext serviceContext)
			throws Exception, RemoteException;

	public void getCodparcSAS(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void donwloadExtUnprotected(
			ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

	public void downloadExtInter(
			ServiceContext serviceContext)
			throws Exception, RemoteException;

	/**
	 * The only operation that also declares AddonLegadoException. Its eight arguments after the
	 * context are positional, so callers must keep their order, and validateTimeOut is a boxed
	 * Boolean that may be passed as null.
	 */
	public void downloadExt(ServiceContext serviceContext, String entityName,
			String datahoraCompra, String tokenSkwAutor, String nuaam,
			String UID, String resourceId, BigDecimal codExt,
			Boolean validateTimeOut) throws MGEModelException,
			AddonLegadoException, RemoteException;
}
