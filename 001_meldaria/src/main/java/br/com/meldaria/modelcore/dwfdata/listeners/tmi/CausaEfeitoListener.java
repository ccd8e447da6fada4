/*
 * Rejects cause-and-effect records without a description, on both insert and update, by throwing a
 * registered PersistenceException before the write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class CausaEfeitoListener extends PersistenceEventAdapter {

    public CausaEfeitoListener() {

    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO causaVO = (DynamicVO) event.getVo();
        // The check runs on DESCRICAO as returned by asString. Insert failures register
        // CORE_E02030 while update failures register CORE_E02031, so the code tells which
        // operation failed.
        if (StringUtils.isEmpty(causaVO.asString("DESCRICAO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02030",
                    new PersistenceException("Descrição não pode ser vazio"));
        }
    }

    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO causaVO = (DynamicVO) event.getVo();
        if (StringUtils.isEmpty(causaVO.asString("DESCRICAO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02031",
                    new PersistenceException("Descrição não pode ser vazio"));
        }
    }
}
