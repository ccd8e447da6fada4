/*
 * Before a nature group is updated, blocks a new TIPNAT that disagrees with the natures already
 * linked to the group, then hands over to the hierarchy listener's own update handling. Only the
 * first nature returned by the finder is compared, and a thrown error leaves super.beforeUpdate
 * unrun.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class GrupoNaturezaListener extends HierarquiaListener {

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modifingFields = event.getModifingFields();
        DynamicVO newVO = (DynamicVO) event.getVo();
        // Only a change to TIPNAT triggers the lookup; other updates go straight to the hierarchy
        // handling.
        if (modifingFields.isModifingAny("TIPNAT")) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> naturezasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODGRUPONAT = ?",  new Object[] { newVO.asBigDecimal("CODGRUPONAT") }));
            if(!naturezasVO.isEmpty())
            {
                DynamicVO naturezaVO = naturezasVO.iterator().next();
                // Null types become empty strings, so a group with no type still differs from a
                // nature typed "R" and raises the error.
                String tipoNatureza = StringUtils.getNullAsEmpty(naturezaVO.asString("TIPNAT"));
                String tipoNaturezaGrupo = StringUtils.getNullAsEmpty(modifingFields.getNewValue("TIPNAT"));
                
                if(naturezaVO != null && !tipoNaturezaGrupo.equals(tipoNatureza)){
                	// Labels map "R" to "Receita" and anything else, including empty, to
                	// "Despesa"; a group changed to "R" whose first nature is "D" reports
                	// "(Receita)" against "(Despesa)".
                	tipoNaturezaGrupo = tipoNaturezaGrupo.equals("R")?"Receita":"Despesa";
                	tipoNatureza = tipoNatureza.equals("R")?"Receita":"Despesa";
                	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03291",new Exception("Tipo de natureza do grupo ("+ tipoNaturezaGrupo +") incompativel com o da(s) natureza(s) ("+ tipoNatureza +")."));
                }
            }
        }

        super.beforeUpdate(event);
    }
}
