/*
 * Sends the record being deleted to the shared parent-table deletion check, which can stop it by
 * throwing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class RendIsentosOuNaoTributaveisListener {
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO rendIsentosOuNaoTributaveis = (DynamicVO) event.getVo();
        ValidadorDelecaoEvento.validarDelecaoTabelaPai(rendIsentosOuNaoTributaveis);
    }
}
