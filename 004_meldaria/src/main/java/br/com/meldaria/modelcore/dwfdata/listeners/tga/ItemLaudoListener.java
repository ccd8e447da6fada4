/*
 * Guards the items of a classification report. An update is refused while the parent
 * LaudoClassificacao has a closed status. A change to RESULTADO recomputes DESCONTAR before the
 * row is written and APROVADORESULTADO after it, both through ArmazensGeraisHelper. Deleting an
 * item whose characteristic is OBRIGATORIO is refused unless the session property for removing the
 * report header is set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ItemLaudoListener extends PersistenceEventAdapter
{
	public static final 	String ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA   = "br.com.meldaria.comercial.atualizar.padrao.classificacao.automatica";
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event)throws Exception {
		DynamicVO laudoVO = (DynamicVO) event.getVo();
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event)throws Exception {
		DynamicVO itemLaudoVO = (DynamicVO) event.getVo();
        DynamicVO laudoVO = (DynamicVO) (EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LaudoClassificacao", new Object[]{ itemLaudoVO.asBigDecimal("NUCLL") }));
		// This is a substring test, so C, E and L block the update, and so does any other piece of
		// "C-E-L" such as "-" or "C-E".
		if("C-E-L".indexOf(laudoVO.asString("STATUS")) > -1){
			throw SKError.registry(TSLevel.ERROR,"CORE_E06553", new Exception("Não é possível alterar um laudo já aprovado."));
		}
		
		
		ModifingFields modifingFields = event.getModifingFields();
		if(modifingFields.isModifing("RESULTADO")){
			// DESCONTAR is derived from the report number, the new RESULTADO and the item's CODCLT
			// and CODCLC, using this event's JDBC wrapper.
			itemLaudoVO.setProperty("DESCONTAR", ArmazensGeraisHelper.getLaudoDesconto(itemLaudoVO.asBigDecimal("NUCLL"),event.getJdbcWrapper(),itemLaudoVO.asBigDecimal("RESULTADO"),itemLaudoVO.asBigDecimal("CODCLT"),itemLaudoVO.asBigDecimal("CODCLC")));
		}
		
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event)throws Exception {
		DynamicVO itemLaudoVO = (DynamicVO) event.getVo();
		
		ModifingFields modifingFields = event.getModifingFields();
		if(modifingFields.isModifing("RESULTADO")){
			// Runs after the write, so the new approval flag is set on the VO and the modified
			// fields are flagged for reevaluation to carry it.
			itemLaudoVO.setProperty("APROVADORESULTADO", ArmazensGeraisHelper.isExigeLiberacao(itemLaudoVO.asBigDecimal("CODCLC"), itemLaudoVO.asBigDecimal("CODCLT"), itemLaudoVO.asBigDecimal("RESULTADO")));
			modifingFields.setReavaliate(true);
		}
		
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The flag defaults to false. When it is true, items are deleted without the mandatory
		// check.
		if( JapeSession.getPropertyAsBoolean( "br.com.meldaria.mgeprod.remover.cabecalho.laudo", Boolean.FALSE ) )
		{
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO itemLaudoVO = (DynamicVO) event.getVo();
	    // The characteristic is looked up by the composite key CODCLT and CODCLC.
	    DynamicVO caracteristicaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CaracteristicaClassificacao", new Object[] { itemLaudoVO.asBigDecimal("CODCLT"), itemLaudoVO.asBigDecimal("CODCLC") });
		if (caracteristicaVO.asBoolean("OBRIGATORIO"))
		{
			
			throw SKError.registry(TSLevel.ERROR,"CORE_E03877", new Exception("Não é possível excluir característica obrigatória."));
	
		}
		
		
	}
	
}
