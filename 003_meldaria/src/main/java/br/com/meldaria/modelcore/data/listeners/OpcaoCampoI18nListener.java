/*
 * Keeps translated field-option texts consistent. Before a row is written, its locale is
 * normalized to upper case. After any insert, update or delete, the cached translation for that
 * option is dropped. Invalidation needs the field's NUCAMPO, so invalidateCache looks up the Campo
 * entity by table and field name, then passes that number, the option value and the locale to
 * I18nManager.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoI18nVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class OpcaoCampoI18nListener extends PersistenceEventAdapter {
    private void invalidateCache(OpcaoCampoI18nVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // Finds the field by table name and field name. If several rows match, only the first one
        // returned is used.
        FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[] { vo.getNomeTabela(), vo.getNomeCampo() });
        Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
        // With no matching field, nothing is invalidated and no error is raised.
        if (!campo.isEmpty()) {
            DynamicVO campoVo = (DynamicVO) campo.iterator().next();
            I18nManager.getInstance().invalidateDescricaoOpcao(campoVo.asBigDecimal("NUCAMPO"), vo.getValor(), vo.getLocale());
        }
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
        invalidateCache((OpcaoCampoI18nVO) event.getVo());
    }

    public void afterInsert(PersistenceEvent event) throws Exception {
        invalidateCache((OpcaoCampoI18nVO) event.getVo());
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        invalidateCache((OpcaoCampoI18nVO) event.getVo());
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        OpcaoCampoI18nVO vo = (OpcaoCampoI18nVO) event.getVo();
        // A null locale becomes an empty string before upper-casing, so null gives "" and "pt_br"
        // gives "PT_BR".
        vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        OpcaoCampoI18nVO vo = (OpcaoCampoI18nVO) event.getVo();
        if (event.getModifingFields().isModifing("LOCALE")) {
            vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
        }
    }
}
