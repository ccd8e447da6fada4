/*
 * Before a goal record is inserted, copies CODVOL from the related Produto VO when none was given,
 * then rejects the insert unless CODMETA holds a nonzero value.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgm;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class MetaAtualListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        if (vo.getProperty("CODVOL") == null) {
            DynamicVO produtoVO = vo.asDymamicVO("Produto");

            if (produtoVO != null) {
                vo.setProperty("CODVOL", produtoVO.getProperty("CODVOL"));
            }
        }

        // A null CODMETA reads as zero here, so a missing code and an explicit 0 both fail with
        // the same message.
        if (vo.asBigDecimalOrZero("CODMETA").intValue() == 0) {
            throw new PersistenceException("O código da meta não foi informado.");
        }
    }

}
