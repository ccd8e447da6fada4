/*
 * Keeps field-description translations consistent with their cache. Before an insert, or an update
 * that touches LOCALE, it upper-cases the locale and turns null into an empty string. After any
 * insert, update or delete, it evicts the cached description for that field and locale from
 * I18nManager. To do so, it first resolves the field's NUCAMPO from the translation's table and
 * field names through the Campo entity.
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

public class CampoI18nListener extends PersistenceEventAdapter
{

	public CampoI18nListener()
	{
		super();
	}

	private void invalidateCache(CampoI18nVO vo) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Matches the Campo row by table name and field name, both taken from the translation
		// record.
		FinderWrapper finder = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO = ?", new Object[]{vo.getNomeTabela(), vo.getNome()});
		
		Collection campo = entityFacade.findByDynamicFinderAsVO(finder);
		
		// When no Campo row matches, nothing is evicted; when several match, only the first
		// returned is used.
		if (!campo.isEmpty())
		{
			DynamicVO campoVo = (DynamicVO)campo.iterator().next();
			
			I18nManager.getInstance().invalidateDescricaoCampo(campoVo.asBigDecimal("NUCAMPO"), vo.getLocale());
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception
	{
		invalidateCache((CampoI18nVO)event.getVo());
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{
		invalidateCache((CampoI18nVO)event.getVo());
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception
	{
		invalidateCache((CampoI18nVO)event.getVo());
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		CampoI18nVO vo = (CampoI18nVO)event.getVo();
		// The locale is stored upper-cased, so "pt_br" becomes "PT_BR".
		vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		CampoI18nVO vo = (CampoI18nVO)event.getVo();
		
		// The locale is normalized only when LOCALE is among the modified fields, so updates to
		// other columns leave it as it is.
		if (event.getModifingFields().isModifing("LOCALE"))
		{
			vo.setLocale(StringUtils.getNullAsEmpty(vo.getLocale()).toUpperCase());
		}
	}

}
