package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.I18nVO;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

/**
 * Listener para manter a tabela de traduções sincronizada com o cache.
 */
public class I18nListener extends PersistenceEventAdapter
{
    /**
     * Drops the cached description for this key and locale. Because the before-hooks uppercase the
     * locale, the key is matched against the uppercased value.
     */
    private void invalidateCache(I18nVO vo) throws Exception
    {
        I18nManager.getInstance().invalidateDescricao(vo.getChave(), vo.getLocale());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterDelete(PersistenceEvent event) throws Exception
    {
        invalidateCache((I18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterInsert(PersistenceEvent event) throws Exception
    {
        invalidateCache((I18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        invalidateCache((I18nVO) event.getVo());
    }
    
    
    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        I18nVO vo = (I18nVO) event.getVo();
        
        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());        
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        
        I18nVO vo = (I18nVO) event.getVo();

        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        if (event.getModifingFields().isModifing("LOCALE"))
        {
            vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
        }
    }
    
    
    
}
