/*
 * Before each insert into the percurso listener's entity, ORDEM is filled from
 * ManifestoEletronicoUtils.getOrdemPercurso using the record's NUVIAG and SEQMDFE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;

public class UFsPercursoListener extends PersistenceEventAdapter
{
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        DynamicVO vo = (DynamicVO) event.getVo();
        // ORDEM is computed from NUVIAG and SEQMDFE, so any ORDEM value supplied by the caller is
        // replaced.
        vo.setProperty(
                "ORDEM",
                ManifestoEletronicoUtils.getOrdemPercurso(vo.asBigDecimal("NUVIAG"),
                        vo.asBigDecimal("SEQMDFE")));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        ModifingFields modFields = event.getModifingFields();
        if (modFields.isModifing("CODUF"))
        {
            DynamicVO vo = (DynamicVO) event.getVo();
        }
    }
}
