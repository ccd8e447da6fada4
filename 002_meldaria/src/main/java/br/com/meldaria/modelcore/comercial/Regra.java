package br.com.meldaria.modelcore.comercial;

import java.io.Serializable;

/**
 * Hooks run around insert, update and delete, each receiving a ContextoRegra. Any exception
 * propagates to the caller. Being Serializable, implementations should keep only serializable
 * state.
 */
public interface Regra extends Serializable {

    /**
     * Acao que sera tomada antes de um insert
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void beforeInsert(ContextoRegra contexto) throws Exception;

    /**
     * Acao que sera tomada antes de um update
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void beforeUpdate(ContextoRegra contexto) throws Exception;


    /**
     * Acao que sera tomada antes de um delete
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void beforeDelete(ContextoRegra contexto) throws Exception;

    /**
     * Acao que sera tomada apos um insert
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void afterInsert(ContextoRegra contexto) throws Exception;

    /**
     * Acao que sera tomada apos um update
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void afterUpdate(ContextoRegra contexto) throws Exception;


    /**
     * Acao que sera tomada apos um delete
     * @param contexto - Instancia da classe ContextoRegra.
     * @see ContextoRegra
     */
    public void afterDelete(ContextoRegra contexto) throws Exception;
}
