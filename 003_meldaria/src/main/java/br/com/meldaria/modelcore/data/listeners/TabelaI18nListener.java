/*
 * Normalizes the locale of table-description translations to upper case: always before inserts,
 * and before updates only when LOCALE changes. After every insert, update or delete, it drops
 * I18nManager's cached description for that table name and locale.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.TabelaI18nVO;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

public class TabelaI18nListener extends PersistenceEventAdapter {
    private void invalidateCache(TabelaI18nVO vo) throws Exception {
        // The cache key uses the table name and the locale held on the VO after the before-hooks
        // upper-cased it.
        I18nManager.getInstance().invalidateDescricaoTabela(vo.getNome(), vo.getLocale());
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
        invalidateCache((TabelaI18nVO) event.getVo());
    }

    public void afterInsert(PersistenceEvent event) throws Exception {
        invalidateCache((TabelaI18nVO) event.getVo());
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        invalidateCache((TabelaI18nVO) event.getVo());
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        TabelaI18nVO vo = (TabelaI18nVO) event.getVo();
        // getNullAsEmpty turns a missing locale into an empty string, so toUpperCase never sees
        // null.
        vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        TabelaI18nVO vo = (TabelaI18nVO) event.getVo();
        if (event.getModifingFields().isModifing("LOCALE")) {
            vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
        }
    }
}
