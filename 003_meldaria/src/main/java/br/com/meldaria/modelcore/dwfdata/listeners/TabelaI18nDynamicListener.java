/*
 * Keeps localized table descriptions consistent. LOCALE is upper-cased before rows are written.
 * After every insert, update or delete, the I18nManager cached description for that NOMETAB and
 * LOCALE is invalidated so that later reads reload it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

public class TabelaI18nDynamicListener extends PersistenceEventAdapter {
    public TabelaI18nDynamicListener() {
    }

    /**
     * Shared by all three after-write hooks; the cache key is the NOMETAB and LOCALE pair read
     * from the event's VO.
     */
    private void invalidateCache(DynamicVO vo) throws Exception {
        I18nManager i18n = I18nManager.getInstance();
        i18n.invalidateDescricaoTabela(vo.asString("NOMETAB"), vo.asString("LOCALE"));
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
        this.invalidateCache((DynamicVO)event.getVo());
    }

    public void afterInsert(PersistenceEvent event) throws Exception {
        this.invalidateCache((DynamicVO)event.getVo());
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        this.invalidateCache((DynamicVO)event.getVo());
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        // A null LOCALE becomes an empty string, and a value such as "pt_br" is stored as "PT_BR".
        vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        // Normalized only when LOCALE is part of the update, so other updates leave it untouched.
        if (event.getModifingFields().isModifing("LOCALE")) {
            vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
        }

    }
}
