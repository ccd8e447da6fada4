/*
 * Remote EJB contract for product operations. Each method takes the request's ServiceContext and
 * returns void, so inputs and results pass only through that context. Twelve of the thirteen
 * methods declare MGEModelException, while montaEquipamentoBem declares plain Exception, so its
 * callers must catch any checked exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProdutoSP extends EJBObject {
	public void getGradeProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getGradePreVisualizacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getGruposPisCofinsCssl(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calculaEAN13Prod(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calculaEAN13Est(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Methods from here on omit the public modifier but are still public, since interface methods
	 * always are; callers see no difference from the ones above.
	 */
	void montaEquipamentoBem(ServiceContext ctx) throws Exception, RemoteException;

	void validaCodigoBarraGTIN(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void atualizaDescontoProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void atualizaCadastroMarcas(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void getStatusTokenJob(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void saveConfigToken(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void getMetadadosConfigToken(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void validaSeProdutoEhRastreado(ServiceContext ctx) throws MGEModelException, RemoteException;

}
