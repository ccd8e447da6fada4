/*
 * Sends register-A001 persistence events to EFDContribuicoesUtil, using register code "A001" on
 * insert. Deletion validates first and then removes the record's "A010" children.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegA001Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA001VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegA001VO, "A001", event.getJdbcWrapper());

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA001VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegA001VO);

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesRegA001VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegA001VO);
        
        // Called without a parameter map, unlike the child removals in the A010 and A100
        // listeners. Because it follows validarArquivoConfirmado, a failing check leaves the A010
        // children in place.
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA001VO, "A010");

    }

}
