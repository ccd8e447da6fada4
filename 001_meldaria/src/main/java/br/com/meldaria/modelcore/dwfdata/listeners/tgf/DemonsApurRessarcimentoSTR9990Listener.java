/*
 * Routes the insert, update and delete events of one record type to DemonsApurRessarcimentoSTUtil,
 * passing the fixed code "9990" only on insert. Every hook runs before the write, so an exception
 * from the utility stops the change.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.DemonsApurRessarcimentoSTUtil;

public class DemonsApurRessarcimentoSTR9990Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR9990VO = (DynamicVO) event.getVo();
         DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR9990VO, "9990", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR9990VO = (DynamicVO) event.getVo();
        DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR9990VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
         DynamicVO demonsApurRessarcimentoSTR9990VO = (DynamicVO) event.getVo();
         // A delete goes ahead only if validarArquivoConfirmado returns without throwing.
         DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR9990VO);
    }
}
