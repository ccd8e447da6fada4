/*
 * Stops a per-CFOP tax record from being inserted, updated or deleted unless its fiscal operation
 * classification has TRIBUTADASCIAP set to "C". Every hook routes to beforeUpdate, which loads the
 * ClassificacaoFiscalOperacao entity by the record's CODCFO and throws a registered error when the
 * flag differs.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TributacoesPorCFOPListener extends PersistenceEventAdapter{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Inserts get exactly the same classification check as updates.
		beforeUpdate(event);
    }

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cfopVO = (DynamicVO) event.getVo();
		
		PersistentLocalEntity tcfopVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ClassificacaoFiscalOperacao",cfopVO.asBigDecimal("CODCFO"));
		
		// Comparing from the "C" literal means a null TRIBUTADASCIAP also fails the check and
		// throws.
		if (!"C".equals(((DynamicVO)tcfopVO.getValueObject()).asString("TRIBUTADASCIAP")))
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04454", new Exception("Para inserir informações de CST, a CFOP deve ter a opção 'Considerar config. por CST' do campo\nUtilizar nas Tributadas do CIAP, selecionada."));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Deletion is blocked under the same rule, so a record can't be removed while its
		// classification flag is not "C".
		beforeUpdate(event);
	}
}
