/*
 * Remote EJB interface of three lookups: one maps a String to a BigDecimal, one takes two ints and
 * returns a raw Map, and one takes an int and returns a primitive boolean.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public abstract interface MGEUtilsFacade extends EJBObject
{
  public abstract BigDecimal getParceiroFromCGC(String paramString)
    throws MGEModelException, RemoteException;

  public abstract Map validarAtrasoParceiro(int paramInt1, int paramInt2)
    throws MGEModelException, RemoteException;

  public abstract boolean isParceiroContratoAtivo(int paramInt)
    throws MGEModelException, RemoteException;
}
