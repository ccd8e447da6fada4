/*
 * Validates records that carry a CODMETA before they are written. Both insert and update load the
 * ConfiguracaoMeta entity whose primary key is that CODMETA and pass it to
 * ConfiguracaoMetasUtils.validaMetaSimplicada. Updates go one step further: they are rejected with
 * CORE_E02754 when that configuration is single-interval and still ATIVO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class MensagemListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configMetaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{vo.asBigDecimal("CODMETA")});
		
		ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);		
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configMetaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{vo.asBigDecimal("CODMETA")});

		ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);
		
		// The ATIVO test applies only to single-interval configurations. An active one blocks the
		// update, while an inactive one, or any configuration for which ehIntervaloUnico is false,
		// lets it through.
		if (ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)) {
			if (configMetaVO.asBoolean("ATIVO")) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02754", new Exception(I18nServerSideBundle.getString("msgPropAtivaIntervalo", ConfiguracaoMetasListener.class) + "."));
			}
		}
		
	}
	

}
