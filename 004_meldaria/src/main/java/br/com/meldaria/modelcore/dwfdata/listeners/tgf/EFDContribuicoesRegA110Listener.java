/*
 * Passes register-A110 persistence events to EFDContribuicoesUtil. Insert goes with register code
 * "A110" and the event's JDBC wrapper, update through resolverEdicaoRegistroEFDContribuicoes, and
 * delete through validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegA110Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA110VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegA110VO, "A110", event.getJdbcWrapper());
       
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA110VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegA110VO);

    }

    /**
     * Removes no children itself. A110 rows are among those the A100 listener's delete removes,
     * using REGNIV1, CODEMPESTAB and CHAVE.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesRegA110VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegA110VO);

    }
    
}
