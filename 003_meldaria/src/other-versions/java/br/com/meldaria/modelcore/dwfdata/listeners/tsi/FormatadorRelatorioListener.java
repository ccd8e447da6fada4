/*
 * Guards and maintains formatted report definitions. Delete and update first call
 * validaModeloMeldaria with the logged user and a message saying system model reports cannot be
 * removed or changed, so that check runs before anything else. Inserts get MELDARIA 'N'. After an
 * insert, an access-control row is created for the logged user with every flag set to 'S'. Updates
 * uppercase TIPO, clear layout fields depending on what changed, and invalidate the report builder
 * cache for the CODREL.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.report.util.ValidadorRelatorioFormatado;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEReportBuilder;

import java.math.BigDecimal;

public class FormatadorRelatorioListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ValidadorRelatorioFormatado.validaModeloMeldaria(EntityFacadeFactory.getDWFFacade(), (DynamicVO) event.getVo(), (BigDecimal) JapeSessionContext.getProperty("usuario_logado"), "Este é um relatório/cubo modelo do sistema e não pode ser removido.");
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		
		ValidadorRelatorioFormatado.validaModeloMeldaria(EntityFacadeFactory.getDWFFacade(), vo, (BigDecimal) JapeSessionContext.getProperty("usuario_logado"), "Este é um relatório/cubo modelo do sistema e não pode ser alterado. Caso necessário faça uma cópia e então altere livremente.");
		
		vo.setProperty("TIPO", vo.asString("TIPO").toUpperCase());
		
		// Example: changing only LAYOUTSW keeps LAYOUT and PERSONALIZADO. Changing LAYOUTSW plus
		// TIPO keeps LAYOUTSW but clears LAYOUT and sets PERSONALIZADO to 'N'. Changing anything
		// without LAYOUTSW clears both layout fields.
		boolean modificandoJRXML = event.getModifingFields().isModifing("LAYOUTSW");
		boolean modificandoApenasJRXML = modificandoJRXML && event.getModifingFields().size() == 1;
		
		if (!modificandoJRXML) {
			vo.setProperty("LAYOUTSW", null);
		}
		
		if (!modificandoApenasJRXML) {
			vo.setProperty("LAYOUT", null);
			vo.setProperty("PERSONALIZADO", "N");
			event.getModifingFields().setReavaliate(true);
		}
		
		// Runs on every update that passes the model check.
		MGEReportBuilder.invalidateCache(vo.asBigDecimal("CODREL"));
	}
	
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Overrides whatever the caller sent for MELDARIA.
		vo.setProperty("MELDARIA", "N");
	}
	
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Starting from the entity's default instance lets unset columns keep their defaults.
		DynamicVO voAcesso = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ControleAcessoRelatorio");
		voAcesso.setProperty("CODREL", vo.getProperty("CODREL"));
		voAcesso.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		voAcesso.setProperty("CODGRUPO", BigDecimal.ZERO);
		voAcesso.setProperty("CONS", "S");
		voAcesso.setProperty("ALTERA", "S");
		voAcesso.setProperty("FILTRO", "S");
		voAcesso.setProperty("RESUMO", "S");
		voAcesso.setProperty("SEGURANCA", "S");
		
		// Runs after insert, so CODREL is taken from the inserted report.
		dwfFacade.createEntity("ControleAcessoRelatorio", (EntityVO)voAcesso);
		
	}
}
