/*
 * Declares the remote operations for managing and running filters that belong to a screen
 * instance. Most methods take a BigDecimal instance code as their first argument. Filters can be
 * created, altered, removed, made active or deactivated. Their expressions, parameters and screen
 * variables can be read back before one is applied to get a result collection. The interface
 * extends MGEModelModule, and every method declares RemoteException, so each call must be handled
 * as a remote call.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.modelcore.filter.DescritorEntidade;
import br.com.meldaria.modelcore.filter.FilterDescriptor;
import br.com.meldaria.modelcore.filter.FilterException;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

public interface DWFFilterFacade extends MGEModelModule
{
    void desativarFiltro( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    /**
     * Two overloads remove a filter, one by its descriptor and one by its numeric code;
     * alterarFiltro and getParametrosFiltro follow the same descriptor-or-code pattern.
     */
    void removerFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro )
            throws FilterException, RemoteException;

    void removerFiltro( BigDecimal codigoInstancia, BigDecimal codigoFiltro )
            throws FilterException, RemoteException;

    /**
     * Creates a filter from a name and an expression and returns a FilterDescriptor, the type that
     * the descriptor-based overloads take.
     */
    FilterDescriptor adicionarFiltro( BigDecimal codigoInstancia, String nome, String expressao )
            throws FilterException, RemoteException;

    FilterDescriptor alterarFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro, String nome, String expressao )
            throws FilterException, RemoteException;

    FilterDescriptor alterarFiltro( BigDecimal codigoInstancia, BigDecimal codigoFiltro, String nome, String expressao )
            throws FilterException, RemoteException;

    void makeActive( BigDecimal codigoInstancia, FilterDescriptor filtro )
            throws FilterException, RemoteException;

    FilterDescriptor getFiltroCorrente( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    EntityTreeNode getEntityTreeNode( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    /**
     * Looks up the entity tree by entity name rather than by instance code.
     */
    EntityTreeNode getEntityTreeNode( String nomeEntidade )
            throws FilterException, RemoteException;

    DescritorEntidade getDescritorEntidade( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    String getExpressaoFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro )
            throws FilterException, RemoteException;

    Collection getFiltros( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    FilterDescriptor getFiltro( BigDecimal codigoInstancia, BigDecimal codigoFiltro )
            throws FilterException, RemoteException;

    Map getParametrosFiltro( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    Map getParametrosFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro )
            throws FilterException, RemoteException;

    /**
     * Unlike its two overloads, this one declares only RemoteException, so an implementation
     * cannot throw the checked FilterException from it.
     */
    Map getParametrosFiltro( BigDecimal codigoInstancia, BigDecimal codigoFiltro )
            throws RemoteException;

    Map getVariaveisTela( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

    Object getVariavelTela( BigDecimal codigoInstancia, BigDecimal codigoVariavel )
            throws FilterException, RemoteException;

    Object getVariavelFiltro( String nomeEntidade, String nomeVariavel )
            throws FilterException, RemoteException;

    /**
     * All three aplicarFiltro overloads return a raw Collection; the second adds a further map
     * named variaveleLink, and the third takes no descriptor at all.
     */
    Collection aplicarFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro, Map<?, ?> parametros )
            throws FilterException, RemoteException;

    Collection aplicarFiltro( BigDecimal codigoInstancia, FilterDescriptor filtro, Map<?, ?> parametros,
            Map<?, ?> variaveleLink )
            throws FilterException, RemoteException;

    Collection aplicarFiltro( BigDecimal codigoInstancia, Map<?, ?> parametros )
            throws FilterException, RemoteException;

    Collection reaplicarFiltro( BigDecimal codigoInstancia )
            throws FilterException, RemoteException;

	public void pingModule() throws RemoteException;
}
