/*
 * Keeps each partner in at most one route and mirrors that route onto the partner record. Before
 * insert it rejects a CODPARC already present in ParceirosRota, and after insert it copies CODROTA
 * onto the Parceiro entity. Before delete it clears that partner's CODROTA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class ParceirosRotaListener extends PersistenceEventAdapter {

    /**
     * Runs after the route row is stored. The Parceiro is loaded by CODPARC, and its value object
     * is written back with the new CODROTA.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Parceiro", vo.getProperty("CODPARC"));
        DynamicVO parceiroVO = (DynamicVO) persistentLocalEntity.getValueObject();
        parceiroVO.setProperty("CODROTA", vo.getProperty("CODROTA"));
        persistentLocalEntity.setValueObject((EntityVO) parceiroVO);
    }
    
    @Override
    public void beforeInsert( PersistenceEvent event ) throws Exception
    {
    	EntityFacade dwfEntityFacadeEntityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade(); 

    	DynamicVO vo = (DynamicVO) event.getVo();
    	
    	// Searches all route rows for this CODPARC. Any hit, whatever its route, aborts the
    	// insert, and the message names the first row's CODROTA.
    	Collection<DynamicVO> result = dwfEntityFacadeEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper( "ParceirosRota", "this.CODPARC = ?", new Object[]{ vo.getProperty( "CODPARC" ) } ) );
    	
    	if( !result.isEmpty() )
    	{
    		DynamicVO parcVO = (DynamicVO) result.iterator().next();
    		throw (PersistenceException) SKError.registry( TSLevel.ERROR, "CORE_E00866", new PersistenceException( "Este parceiro já se encontra na rota \"" + parcVO.getProperty( "CODROTA" ) + "\"." ) );
    	}
    }
    
    /**
     * Sets the partner's CODROTA to null before the route row is removed.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Parceiro", vo.getProperty("CODPARC"));
        DynamicVO parceiroVO = (DynamicVO) persistentLocalEntity.getValueObject();
        parceiroVO.setProperty("CODROTA", null);
        persistentLocalEntity.setValueObject((EntityVO) parceiroVO);
    }

}
