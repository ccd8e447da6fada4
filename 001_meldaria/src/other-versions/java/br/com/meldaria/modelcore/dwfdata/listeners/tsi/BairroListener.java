/*
 * The check runs only on insert; an update that renames a neighborhood passes through this
 * listener without comparison.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

/**
 * Verifica se o nome do bairro é realmente único antes de inserir.
 */
public class BairroListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();
        // The match is by equality on NOMEBAI, so whether differences in case or spacing count as
        // duplicates depends on how the database compares the values.
        Collection bairros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Bairro", "this.NOMEBAI = ?", new Object[] { vo.asString("NOMEBAI") }));
        
        // A single existing row is enough to refuse the insert, with error CORE_E00959 and the
        // repeated name in the message.
        if ( ! bairros.isEmpty() )
        	throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E00959", new PersistenceException("Já existe um bairro cadastrado com o nome " + vo.asString("NOMEBAI")) );
        
    }

}
