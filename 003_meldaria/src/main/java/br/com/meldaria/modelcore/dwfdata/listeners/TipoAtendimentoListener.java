/*
 * Rejects service-type rows whose MODELO is above zero while CODPARCFAT is empty, on both insert
 * and update. Insert reads both fields from the VO, while update fills them only when one of the
 * watched fields is being changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class TipoAtendimentoListener extends PersistenceEventAdapter {
    public TipoAtendimentoListener() {
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        String codParcFat = StringUtils.getNullAsEmpty(vo.asString("CODPARCFAT")).toLowerCase();
        int modelo = vo.asInt("MODELO");
        // Null and empty CODPARCFAT both become "" here, and a MODELO of 0 or below needs no
        // billing party.
        if (modelo > 0 && "".equals(codParcFat)) {
            throw new PersistenceException("Favor preencher o campo Faturar para.");
        }
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO)event.getVo();
        String codParcFat = null;
        int modelo = 0;
        if (modFields.isModifing("CODPARCFAT")) {
            codParcFat = StringUtils.getNullAsEmpty((String)modFields.getNewValue("CODPARCFAT")).toLowerCase();
            modelo = vo.asInt("MODELO");
        }

        // These blocks run in order, and each later one overwrites both values, so a change to
        // DESCRICAO or CODTAB always re-checks against the VO's values.
        if (modFields.isModifing("MODELO")) {
            modelo = (BigDecimal)modFields.getNewValue("MODELO") == null ? 0 : ((BigDecimal)modFields.getNewValue("MODELO")).intValue();
            codParcFat = vo.asString("CODPARCFAT");
        }

        if (modFields.isModifingAny("DESCRICAO,CODTAB")) {
            modelo = vo.asInt("MODELO");
            codParcFat = vo.asString("CODPARCFAT");
        }

        // When none of the watched fields change, modelo stays 0 and the update passes. For
        // example, MODELO changed to 2 with a null CODPARCFAT gives modelo 2 and "", so it throws.
        if (modelo > 0 && "".equals(StringUtils.getNullAsEmpty(codParcFat))) {
            throw new PersistenceException("Favor preencher o campo Faturar para.");
        } else {
            modFields.setReavaliate(true);
        }
    }
}
