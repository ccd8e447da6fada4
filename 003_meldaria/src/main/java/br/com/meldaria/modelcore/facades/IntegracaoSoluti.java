/*
 * Remote interface that exchanges the nested bean types of IntegracaoSolutiBean: a response object
 * is fetched by BigDecimal number and a request object is sent to update, and both methods declare
 * Exception.
 */
package br.com.meldaria.modelcore.facades;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface IntegracaoSoluti extends EJBObject {
	public abstract IntegracaoSolutiBean.PedidoInfoRespSoluti getNotaPedido(BigDecimal numero) throws Exception,
			RemoteException;

	public abstract void updateNotaPedido(IntegracaoSolutiBean.PedidoInfoReqSoluti pedidoInfo) throws Exception,
			RemoteException;
}
