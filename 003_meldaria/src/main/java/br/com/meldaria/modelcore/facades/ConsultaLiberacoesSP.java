/*
 * Remote EJB interface whose queries come in pairs: one form takes plain arguments and returns a
 * raw List, and the other takes a ServiceContext and returns void.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.List;

import javax.ejb.EJBObject;

public interface ConsultaLiberacoesSP extends EJBObject {

	/**
	 * This direct form declares plain Exception, but its ServiceContext overload declares
	 * MGEModelException.
	 */
	public List pesquisaSolicitacoes(BigDecimal codusu) throws Exception, java.rmi.RemoteException;
	
	/**
	 * Item keys arrive as one String, and its format is left to the implementation.
	 */
	public List pesquisaSolicitacaoItens(String numunicos) throws Exception, java.rmi.RemoteException;
	
	public void pesquisaSolicitacoes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
	
	public void obterDetalhes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void consultaRentabilidadeTotal(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

    public void pesquisaSolicitacaoItens(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
