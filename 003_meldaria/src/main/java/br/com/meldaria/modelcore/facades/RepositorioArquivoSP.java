/*
 * Remote business interface of a session bean with fourteen operations on folders, files and
 * access entries. Each takes only a ServiceContext, returns nothing and declares MGEModelException
 * and RemoteException. The interface carries no paths or file contents as arguments, so every
 * target, payload and result has to travel inside the context. No operation here depends on
 * another having run first, so any required sequence is left to callers and the bean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RepositorioArquivoSP
  extends EJBObject
{
  public abstract void buscaAcessosPath(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * Like listarArquivos, returns nothing, so whatever tree or listing it builds can reach the
   * caller only through the context.
   */
  public abstract void montaArvore(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void salvaAcessos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void listarArquivos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void abreArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void criaPasta(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void editaPasta(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void deletaPasta(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void atualizarArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  /**
   * salvaArquivo and atualizarArquivo have identical signatures, so only the method name tells the
   * bean which one the caller meant.
   */
  public abstract void salvaArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void enviarPasta(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void enviarArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void deletaArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
  
  public abstract void renomearArquivo(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
