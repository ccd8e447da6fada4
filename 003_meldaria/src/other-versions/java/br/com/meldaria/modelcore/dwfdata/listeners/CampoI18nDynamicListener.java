/*
 * Keeps locale-specific field descriptions in step with the I18nManager cache. Before a save,
 * LOCALE is upper-cased, and a null LOCALE becomes empty; on update this happens only when LOCALE
 * is being modified. After any insert, update or delete, the Campo record matching NOMETAB and
 * NOMECAMPO is looked up. Its cached description for this LOCALE is then invalidated.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class CampoI18nDynamicListener extends PersistenceEventAdapter {

	private void invalidateCache(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The field definition is found by table name and field name; when none exists nothing is
		// invalidated, and only the first match is used.
		FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[] { vo.asString("NOMETAB"), vo.asString("NOMECAMPO") });
		Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
		if (!campo.isEmpty()) {
			DynamicVO campoVo = (DynamicVO) campo.iterator().next();
			
			I18nManager.getInstance().invalidateDescricaoCampo(campoVo.asBigDecimal("NUCAMPO"), vo.asString("LOCALE"));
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
	
	public void beforeInsert(PersistenceEvent event) throws Exception{
		DynamicVO vo = (DynamicVO) event.getVo();
		// Upper-casing here means the LOCALE passed to invalidateDescricaoCampo after the save is
		// already upper case, so "pt_br" becomes "PT_BR".
		vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception{
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		if(modFields.isModifing("LOCALE")){
			vo.setProperty("LOCALE", StringUtils.getNullAsEmpty(vo.asString("LOCALE")).toUpperCase());
		}
	}

}
