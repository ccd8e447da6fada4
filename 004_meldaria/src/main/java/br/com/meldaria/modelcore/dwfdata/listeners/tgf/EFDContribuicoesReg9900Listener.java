/*
 * Passes each insert, update and delete of a register-9900 record to EFDContribuicoesUtil. Insert
 * goes with register code "9900" and the event's JDBC wrapper, update through
 * resolverEdicaoRegistroEFDContribuicoes, and delete through validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg9900Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg9900VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg9900VO, "9900", event.getJdbcWrapper());
        
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg9900VO = (DynamicVO) event.getVo();
        
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg9900VO);
        
    }

    /**
     * Unlike the 9001 listener, deleting a 9900 record removes no child records. It is itself the
     * child that the 9001 listener's delete removes.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesReg9900VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg9900VO);
    }

}
