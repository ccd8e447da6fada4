// Replacement for br.com.meldaria.extensions.eventoprogramavel.EventoProgramavelJava (outside platform code), written from its callers.
package br.com.meldaria.extensions.eventoprogramavel;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.TransactionContext;

/** A programmable event written in Java: told of the persistence events of its entity. */
public interface EventoProgramavelJava {

    void beforeInsert(PersistenceEvent event) throws Exception;

    void afterInsert(PersistenceEvent event) throws Exception;

    void beforeUpdate(PersistenceEvent event) throws Exception;

    void afterUpdate(PersistenceEvent event) throws Exception;

    void beforeDelete(PersistenceEvent event) throws Exception;

    void afterDelete(PersistenceEvent event) throws Exception;

    void beforeCommit(TransactionContext tranCtx) throws Exception;
}
