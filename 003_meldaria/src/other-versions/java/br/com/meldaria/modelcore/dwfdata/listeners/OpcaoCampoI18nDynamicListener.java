/*
 * Keeps I18nManager's cached option descriptions in step with translated option rows. After each
 * insert, update or delete it finds the Campo matching the row's NOMETAB and NOMECAMPO, then
 * invalidates the cached description for that NUCAMPO, VALOR and LOCALE. Before an insert, and
 * before an update that changes LOCALE, it upper-cases LOCALE and turns null into an empty string.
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

public class OpcaoCampoI18nDynamicListener extends PersistenceEventAdapter{
	
	private void invalidateCache(DynamicVO vo) throws Exception{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[]{vo.asString("NOMETAB"), vo.asString("NOMECAMPO")});
		Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
		// When no Campo matches, nothing is invalidated; when several match, only the first one
		// returned is used.
		if(!campo.isEmpty()){
			DynamicVO campoVo = (DynamicVO)campo.iterator().next();
			I18nManager.getInstance().invalidateDescricaoOpcao(campoVo.asBigDecimal("NUCAMPO"), vo.asString("VALOR"), vo.asString("LOCALE"));	
		}
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO)event.getVo());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO)event.getVo());
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO)event.getVo());
	}

	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		// For example, null becomes an empty string and "pt_br" becomes "PT_BR".
		vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		if(event.getModifingFields().isModifing("LOCALE")){
			vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
		}
	}
}
