/*
 * Remote EJB interface with one call that takes a query as an untyped Map plus a BigDecimal nufmov
 * and returns a Map.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

public interface CuboQueryExecutor extends EJBObject{
	
	public Map executeQuery(Map query, BigDecimal nufmov) throws MGEModelException, RemoteException;
	
}
