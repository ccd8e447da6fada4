/*
 * Keeps the cached field descriptions in I18nManager in step with the field translation records.
 * After each insert, update or delete of a translation, it finds the matching field by table name
 * and field name and invalidates that field's description for the record's locale. Before an
 * insert, and before an update that changes LOCALE, it normalises the locale so that stored rows
 * and cache keys agree.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoI18nVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Listener para manter a tabela de traduções de campos sincronizada com o cache.
 */
public class CampoI18nListener extends PersistenceEventAdapter
{
    private void invalidateCache(CampoI18nVO vo) throws Exception
    {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Campo", 
                "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[] {vo.getNomeTabela(), vo.getNome()});

        
        // Only the first match is used. If no Campo row matches both NOMETAB and NOMECAMPO, the
        // cache is left untouched.
        Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
        if (campo.isEmpty() == false)
        {
            DynamicVO campoVo = (DynamicVO) campo.iterator().next();
            // The invalidation is keyed by the field's NUCAMPO and the translation's locale, not
            // by the table and field names used to find it.
            I18nManager.getInstance().invalidateDescricaoCampo(campoVo.asBigDecimal("NUCAMPO"), vo.getLocale());
        }
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterDelete(PersistenceEvent event) throws Exception
    {
        // All three after-hooks call invalidateCache, so inserts, updates and deletes refresh the
        // cache in the same way.
        invalidateCache((CampoI18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterInsert(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterInsert(PersistenceEvent event) throws Exception
    {
        invalidateCache((CampoI18nVO) event.getVo());
    }

    /**
     * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterUpdate(br.com.meldaria.jape.event.PersistenceEvent)
     */
    public void afterUpdate(PersistenceEvent event) throws Exception
    {
        invalidateCache((CampoI18nVO) event.getVo());
    }
    
    
    public void beforeInsert(PersistenceEvent event) throws Exception
    {
        // A null locale is stored as an empty string, and any other value is upper-cased; for
        // example "pt_br" is saved as "PT_BR".
        CampoI18nVO vo = (CampoI18nVO) event.getVo();
        
        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());        
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception
    {
        
        CampoI18nVO vo = (CampoI18nVO) event.getVo();

        //forçando o locale a letras caixa alta pra evitar locales com diferenciação de caixa alta/baixa.
        if (event.getModifingFields().isModifing("LOCALE"))
        {
            // Updates that do not touch LOCALE keep the locale exactly as it is stored.
            vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
        }
    }
    
    
    
}
