/*
 * Before a record is deleted, clears CODFILTRO on every TarifasCIP entity whose CODFILTRO equals
 * the deleted record's CODFORM, so none of them still points to it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FormulaListener extends PersistenceEventAdapter
{
    public void beforeDelete(PersistenceEvent event) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> tarifaLst = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TarifasCIP", "this.CODFILTRO = ?", new Object[] { vo.asBigDecimal("CODFORM") }));

        // Each entity is updated by reading its value object, nulling CODFILTRO and writing it
        // back with setValueObject; with no matches the delete goes ahead untouched.
        for (PersistentLocalEntity tarifaEntity : tarifaLst)
        {
            DynamicVO tarifaVO = (DynamicVO) tarifaEntity.getValueObject();
            tarifaVO.setProperty("CODFILTRO", null);
            tarifaEntity.setValueObject(tarifaVO);
        }
    }
}
