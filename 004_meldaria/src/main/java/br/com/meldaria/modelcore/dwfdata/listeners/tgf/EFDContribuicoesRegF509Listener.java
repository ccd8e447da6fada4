/*
 * Handles persistence events for F509 rows in TGFEFDCF509, the register that the F500 listener
 * names when removing child rows. Insert passes the VO and register code to EFDContribuicoesUtil
 * without key fields, then numbers ORDEM. Update only runs the shared edit handling and has no
 * key-column lock. Delete only runs validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF509Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF509VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF509VO, "F509", event.getJdbcWrapper());

        // Only a null ORDEM is replaced, and only after the shared call has run.
        if (efdContribuicoesRegF509VO.asBigDecimal("ORDEM") == null) {
            efdContribuicoesRegF509VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF509VO));
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF509VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF509VO);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO efdContribuicoesRegF509VO = (DynamicVO) event.getVo();
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF509VO);
    }

    /**
     * Unlike the parent listeners, CHAVE is part of the scope here. Numbering therefore restarts
     * at 1 for each distinct CHAVE under the same CODEMP, DTREF, REGNIV1 and CODEMPESTAB; for
     * example, two CHAVE values with one row each both get ORDEM 1.
     */
    private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF509VO) throws Exception {
        return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1"
                , "TGFEFDCF509"
                , "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?"
                , new Object[]{
                        efdContribuicoesRegF509VO.asBigDecimal("CODEMP")
                        , efdContribuicoesRegF509VO.asTimestamp("DTREF")
                        , efdContribuicoesRegF509VO.asString("REGNIV1")
                        , efdContribuicoesRegF509VO.asBigDecimal("CODEMPESTAB")
                        , efdContribuicoesRegF509VO.asString("CHAVE")
                }
        );
    }
}
