/*
 * Remote EJB interface for a price-table session bean. Six operations take only a ServiceContext
 * and return nothing, so their input and any output travel through that context.
 * updateAbaParceiroEmpresa instead takes two int codes and a BigDecimal and returns a boolean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AbasTabPrecoSP
  extends EJBObject
{
  public abstract void vinculaTabelaPreco(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void removeTabelaVinculada(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void existeTabelaVinculada(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void existeTabelaVinculadaPorPks(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void insereTabelaPreco(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void deletaTabelaPreco(ServiceContext ctx)
    throws Exception, RemoteException;
  
  /**
   * This is the only operation here with a return value, and its arguments are passed directly
   * rather than read from a request.
   */
  public abstract boolean updateAbaParceiroEmpresa(int codParc, int codEmp, BigDecimal codTab)
    throws Exception, RemoteException;
}
