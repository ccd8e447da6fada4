/*
 * Keeps the cached instance descriptions in I18nManager in step with the instance translation
 * records. After each insert, update or delete, it finds the Instancia whose NOMEINSTANCIA equals
 * the record's name and invalidates that instance's description for the record's locale. Before an
 * insert, and before an update that changes LOCALE, the locale is normalised so that stored rows
 * and cache keys agree.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaI18nVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Listener para manter a tabela de traduções de instâncias sincronizados com o cache.
 */
public class InstanciaI18nListener extends PersistenceEventAdapter
{
    private void invalidateCache(InstanciaI18nVO vo) throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Instancia", 
                "this.NOMEINSTANCIA = ?", new Object[] {vo.getNome()});

        
        // Only the first match is used. If no instance has that name, the cache is left as it is.
        Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
        if (campo.isEmpty() == false)
        {
            DynamicVO campoVo = (DynamicVO) campo.iterator().next();
            // The key is the instance's NUINSTANCIA plus the translation's locale, not the name
            // used for the lookup.
            I18nManager.getInstance().invalidateDescricaoInstancia(campoVo.asBigDecimal("NUINSTANCIA"), vo.getLocale());
        }
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterDelete(PersistenceEvent event) throws Exception
    {
        // All three after-hooks call invalidateCache, so every kind of change refreshes the cache
        // in the same way.
        invalidateCache((InstanciaI18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterInsert(PersistenceEvent event) throws Exception
    {
        invalidateCache((InstanciaI18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        invalidateCache((InstanciaI18nVO) event.getVo());
    }
    
    
    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        // A null locale becomes an empty string, and any other value is upper-cased; for example
        // "es" is stored as "ES".
        InstanciaI18nVO vo = (InstanciaI18nVO) event.getVo();
        
        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());        
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        
        InstanciaI18nVO vo = (InstanciaI18nVO) event.getVo();

        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        if (event.getModifingFields().isModifing("LOCALE"))
        {
            // Updates that leave LOCALE unchanged keep the locale exactly as it is stored.
            vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
        }
    }   
    
    
}
