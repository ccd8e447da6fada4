/*
 * Keeps I18nManager's cached instance descriptions in step with changes to translated instance
 * rows, and stores LOCALE upper-cased. Before an insert, and before an update that changes LOCALE,
 * the locale is normalized. After any insert, update or delete, the instance is found by
 * NOMEINSTANCIA, and its NUINSTANCIA and the row's LOCALE are passed to the cache invalidation.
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

public class InstanciaI18nDynamicListener extends PersistenceEventAdapter {
	
	private void invalidateCache(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		FinderWrapper finder =  new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { vo.asString("NOMEINSTANCIA") });
		Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
		
		// When no Instancia has that name, nothing is invalidated; when several match, only the
		// first one returned is used.
		if (!campo.isEmpty()) {
			DynamicVO campoVo = (DynamicVO) campo.iterator().next();
			
			I18nManager.getInstance().invalidateDescricaoInstancia(campoVo.asBigDecimal("NUINSTANCIA"), vo.asString("LOCALE"));
		}
	}
	
	public void afterDelete(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO)event.getVo());
	}	
	
	public void afterInsert(PersistenceEvent event) throws Exception { 
		invalidateCache((DynamicVO)event.getVo());
	}

	public void afterUpdate(PersistenceEvent event) throws Exception { 
		invalidateCache((DynamicVO)event.getVo());
	}
	
	public void beforeInsert(PersistenceEvent arg) throws Exception {
		DynamicVO vo = (DynamicVO) arg.getVo();
		// A null LOCALE becomes an empty string before upper-casing, so toUpperCase never runs on
		// null.
		vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}
	
	public void beforeUpdate(PersistenceEvent arg) throws Exception {
		DynamicVO vo = (DynamicVO) arg.getVo();	
		if (arg.getModifingFields().isModifing("LOCALE")) {
			vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
		}		
	}	
}
