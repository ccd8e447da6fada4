package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for Pesquisa Inteligente. All methods return void and declare RemoteException,
 * as EJBObject requires.
 */
public interface PesquisaInteligenteSP extends EJBObject {

    /**
     * Prepara Objeto com as informacoes atuais da configuracao.
     * 
     */
    void getPesquisaInteligente(ServiceContext ctx) throws Exception, RemoteException;

	/**
     * Valida se a configuracao e' valida.
     * 
     */
    void validarConfiguracao(ServiceContext ctx) throws Exception, RemoteException;
    
    /**
     * Salvar configuracao de Pesquisa Inteligente.
     * 
     */
    void salvarPesquisaInteligente(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Preparacao para Pesquisa, atualmente sincrona, porem deve-se rodar em Background.
     * 
     */
    void iniciarPesquisaInteligente(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Atualiza o status das instancias.
     */
    void getStatusInstancias(ServiceContext ctx) throws PesquisaInteligenteException, RemoteException;

    /**
     * Cria uma instancia a partir uma instancia base.
     */
    void saveCustomInstance(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Deleta um conjunto de instancias.
	 */
	void deleteInstance(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Reavalia um conjunto de entidades.
	 *
	 * Se vier uma lista vazia, reavalia todas as entidades.
	 */
	void reavaliarEntidades(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * Atualiza informacao de Pesquisa Inteligente Ativa ou Inativa.
	 * 
	 */
	void changeActivePesquisaInteligente(ServiceContext ctx) throws Exception, RemoteException;

}
