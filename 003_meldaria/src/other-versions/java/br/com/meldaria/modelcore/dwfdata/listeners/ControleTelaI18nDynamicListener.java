/*
 * Keeps LOCALE upper case on insert, and on update when LOCALE changes; a null LOCALE becomes an
 * empty string. After any insert, update or delete, it finds the dd.ControleTela row with the same
 * NOMECONTROLE and asks I18nManager to invalidate the menu description for that control's
 * NUCONTROLE and the row's LOCALE.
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

public class ControleTelaI18nDynamicListener extends PersistenceEventAdapter {

	private void invalidateCache(DynamicVO vo) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		FinderWrapper controleFinder = new FinderWrapper("dd.ControleTela", "this.NOMECONTROLE = ?", new Object[] { vo.asString("NOMECONTROLE") });
		Collection controles = dwf.findByDynamicFinderAsVO(controleFinder);
		// When no control matches, nothing is invalidated. When several match, only the first
		// returned is used.
		if (!controles.isEmpty()) {
			DynamicVO controleVo = (DynamicVO) controles.iterator().next();
			I18nManager.getInstance().invalidateDescricaoMenu(controleVo.asBigDecimal("NUCONTROLE"), vo.asString("LOCALE"));
		}
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO) event.getVo());
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO) event.getVo());
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		invalidateCache((DynamicVO) event.getVo());
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Example: "pt_br" is stored as "PT_BR" and null as "". The after-event invalidation
		// therefore sees the normalized value.
		vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (event.getModifingFields().isModifing("LOCALE"))
			vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}
}
