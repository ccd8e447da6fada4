/*
 * Maintains translated option texts. Before insert and before an update that changes LOCALE, it
 * stores LOCALE in upper case. After any insert, update or delete, it evicts the matching
 * description from I18nManager's cache so the next load picks up the new text.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class OpcaoCampoI18nDynamicListener extends PersistenceEventAdapter {
   /**
    * The record names the field by NOMETAB and NOMECAMPO, but the cache is keyed by NUCAMPO, so
    * the Campo entity is looked up first. If no field matches, nothing is invalidated.
    */
   private void invalidateCache(DynamicVO vo) throws Exception {
	  EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	  FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[]{ vo.asString("NOMETAB"), vo.asString("NOMECAMPO") });
	  Collection campo = entityFacade.findByDynamicFinderAsVO(finder);

	  if (!campo.isEmpty()) {
		 DynamicVO campoVo = (DynamicVO)campo.iterator().next();

		 I18nManager.getInstance().invalidateDescricaoOpcao(campoVo.asBigDecimal("NUCAMPO"), vo.asString("VALOR"), vo.asString("LOCALE"));
	  }
   }

   @Override
   public void afterDelete(PersistenceEvent event)	throws Exception {
	  invalidateCache((DynamicVO)event.getVo());
   }

   @Override
   public void afterInsert(PersistenceEvent event)
		throws Exception {
	  invalidateCache((DynamicVO)event.getVo());
   }

   @Override
   public void afterUpdate(PersistenceEvent event)
		throws Exception {
	  invalidateCache((DynamicVO)event.getVo());
   }

   @Override
   public void beforeInsert(PersistenceEvent event)
		throws Exception {
	  DynamicVO vo = (DynamicVO)event.getVo();

	  // A null LOCALE becomes an empty string, and "pt_br" is stored as "PT_BR".
	  vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
   }

   @Override
   public void beforeUpdate(PersistenceEvent event)
		throws Exception {
	  DynamicVO vo = (DynamicVO)event.getVo();

	  // Updates that leave LOCALE untouched keep the stored value.
	  if (event.getModifingFields().isModifing("LOCALE")) {
		 vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	  }
   }
}
