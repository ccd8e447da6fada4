/*
 * Keeps cached menu descriptions current for each locale. Before a save, LOCALE is upper-cased.
 * After any insert, update or delete, I18nManager drops the description of the matching
 * dd.ControleTela entry for that locale.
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

public class ControleTelaI18nDynamicListener extends PersistenceEventAdapter{
	
	/**
	 * Looks up dd.ControleTela by NOMECONTROLE and invalidates using the NUCONTROLE of the first
	 * result only; when nothing matches, nothing is invalidated.
	 */
	private void invalidateCache(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("dd.ControleTela", "this.NOMECONTROLE = ?",
				new Object[] { vo.asString("NOMECONTROLE") });
		Collection<?> campo = entityFacade.findByDynamicFinderAsVO(finder);
		if (!campo.isEmpty()) {
			DynamicVO campoVo = (DynamicVO) campo.iterator().next();
			I18nManager.getInstance().invalidateDescricaoMenu(campoVo.asBigDecimal("NUCONTROLE"),
					vo.asString("LOCALE"));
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

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A null LOCALE becomes an empty string before upper-casing, so the stored value is always
		// normalised text.
		vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// LOCALE is rewritten only when this update changes it.
		if ((event.getModifingFields().isModifing("LOCALE")))
			vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}
}
