/*
 * Remote interface with two String-based operations instead of a ServiceContext. Only the first
 * returns a value, and both declare plain Exception.
 */
package br.com.meldaria.modelcore.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RecuperadorSenhaUsuario
  extends EJBObject
{
  public abstract String enviarEmailRecuperacaoSenha(String paramString)
    throws Exception, RemoteException;
  
  /**
   * The two String arguments are positional and of the same type, so swapping them still compiles.
   */
  public abstract void enviarEmailConfirmacaoNovaSenha(String paramString1, String paramString2)
    throws Exception, RemoteException;
}
