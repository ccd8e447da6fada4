/*
 * Handles persistence events for register-9001 records by passing them to EFDContribuicoesUtil,
 * with register code "9001" on insert. Deleting one also removes its "9900" child records.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg9001Listener extends PersistenceEventAdapter {



    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg9001VO = (DynamicVO) event.getVo();

        // Register code "9001" and the event's JDBC wrapper are passed together. No ORDEM is
        // assigned here, unlike in the 1700 and 1900 listeners.
        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg9001VO, "9001", event.getJdbcWrapper());

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesReg9001VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg9001VO);

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesReg9001VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg9001VO);
        // This runs after validarArquivoConfirmado, so if that check throws, no 9900 child is
        // removed.
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg9001VO, "9900");

    }

}
