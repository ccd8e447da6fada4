/*
 * Remote business interface, created through TelasAdicionaisHome, with twenty-four void
 * operations. Each one takes one ServiceContext, so request data and replies move through that
 * context. Nineteen declare MGEModelException. Five of them, importarEntidade, removerCampoPK,
 * restartEntity, saveDefaultValueAndSetNotNull and verificaSeEhView, declare plain Exception,
 * which widens what a caller must catch. The interface fixes no order among its calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TelasAdicionais
  extends EJBObject
{
  public abstract void buscaAtributosCamposAdicionais(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscarAtributosFiltro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarAtributosFiltro(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * exportarEntidade and importarEntidade share a signature but differ in declared exceptions: the
   * import side declares Exception, so a round trip needs the wider catch.
   */
  public abstract void exportarEntidade(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void importarEntidade(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void carregarCamposApresentacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void carregarCamposTabela(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void converterTabelaParaView(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * definirCampoComoPK declares MGEModelException while removerCampoPK declares Exception, so code
   * that calls both must handle Exception.
   */
  public abstract void definirCampoComoPK(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void removerCampoPK(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void createUserRelationship(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void createUserTable(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void importField(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void importarCamposAdicionais(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void removeUserTable(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void removerCamposSemTabela(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Declares Exception, so any checked failure type can reach the caller, not only
   * MGEModelException.
   */
  public abstract void restartEntity(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvaAtributosCamposAdicionais(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void saveDefaultValueAndSetNotNull(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void salvarCampoApresentacaoRelacionamento(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void saveAtributosTabelaPersonalizada(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void setOpcaoPadrao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  /**
   * Returns void, so the yes-or-no answer cannot be a return value and must come back through the
   * ServiceContext.
   */
  public abstract void verificaSeEhView(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getCategories(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
