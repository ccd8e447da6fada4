/*
 * Remote EJB interface declaring the service operations for these additional screens. Every method
 * takes a ServiceContext and returns void, so inputs and results pass through that context. Each
 * method declares RemoteException. Beyond that, most declare MGEModelException and some declare
 * plain Exception, which callers must catch broadly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TelasAdicionais extends EJBObject {

    void buscaAtributosCamposAdicionais(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void buscarAtributosFiltro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void salvarAtributosFiltro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * exportarEntidade declares MGEModelException, but its counterpart importarEntidade below
     * declares Exception.
     */
    void exportarEntidade(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void importarEntidade(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void carregarCamposApresentacao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void carregarCamposTabela(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void converterTabelaParaView(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * definirCampoComoPK declares MGEModelException, whereas removerCampoPK below declares
     * Exception.
     */
    void definirCampoComoPK(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void removerCampoPK(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void createUserRelationship(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * The FormulariosProcesso variant further down declares the same exceptions as this one.
     */
    void createUserTable(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void importField(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void importarCamposAdicionais(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void removeUserTable(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void removerCamposSemTabela(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * Declares Exception, so callers must catch any checked exception here.
     */
    void restartEntity(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void salvaAtributosCamposAdicionais(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void saveDefaultValueAndSetNotNull(ServiceContext paramServiceContext) throws Exception, RemoteException;

    void salvarCampoApresentacaoRelacionamento(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void saveAtributosTabelaPersonalizada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void setOpcaoPadrao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * MGEModelException is listed alongside Exception. A single catch of Exception covers both, as
     * well as RemoteException.
     */
    void buscarInstanciasByPk(ServiceContext paramServiceContext) throws MGEModelException, Exception, RemoteException;

    /**
     * Same throws clause as buscarInstanciasByPk, so the same catch handling applies to both.
     */
    void salvarLigacaoInstancias(ServiceContext paramServiceContext) throws MGEModelException, Exception, RemoteException;

    void verificaSeEhView(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * getCategories and getCategoriesFormulariosProcesso declare identical exceptions.
     */
    void getCategories(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void getCategoriesFormulariosProcesso(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    void createUserTableFormulariosProcesso(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

    /**
     * Declares MGEModelException and RemoteException, like most methods in this interface.
     */
    void managesInstanceProperties(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}
