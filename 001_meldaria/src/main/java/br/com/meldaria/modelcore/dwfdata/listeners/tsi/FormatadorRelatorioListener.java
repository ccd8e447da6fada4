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

	/**
	 * validaModeloMeldaria gets the facade, the row, the logged user from the session and the
	 * refusal message. Delete and update use the same check with different messages.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ValidadorRelatorioFormatado
				.validaModeloMeldaria(EntityFacadeFactory.getDWFFacade(),
						(DynamicVO) event.getVo(),
						(BigDecimal) JapeSessionContext
								.getProperty("usuario_logado"),
						"Este é um relatório/cubo modelo do sistema e não pode ser removido.");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ValidadorRelatorioFormatado
				.validaModeloMeldaria(
						EntityFacadeFactory.getDWFFacade(),
						vo,
						(BigDecimal) JapeSessionContext
								.getProperty("usuario_logado"),
						"Este é um relatório/cubo modelo do sistema e não pode ser alterado. Caso necessário faça uma cópia e então altere livremente.");

		// TIPO is always saved in uppercase. A null TIPO fails here, after the model check has
		// passed.
		vo.setProperty("TIPO", vo.asString("TIPO").toUpperCase());

		// Verifica se o JRXML foi modificado
		boolean modificandoJRXML = event.getModifingFields().isModifing("LAYOUTSW");

		// Verifica se apenas o JRXML foi modificado
		boolean modificandoApenasJRXML = modificandoJRXML && event.getModifingFields().size() == 1;

		// Se o JRXML não foi modificado, limpa o campo LAYOUTSW
		if (!modificandoJRXML) {
			vo.setProperty("LAYOUTSW", null);
		}

		// Se mais do que apenas o JRXML foi modificado, mexe em outros campos
		if (!modificandoApenasJRXML) {
			vo.setProperty("LAYOUT", null);
			vo.setProperty("PERSONALIZADO", "N");
			event.getModifingFields().setReavaliate(true);
		}

		// Invalida o cache do relatório atualizado
		MGEReportBuilder.invalidateCache(vo.asBigDecimal("CODREL"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Every inserted report gets MELDARIA "N", whatever value the caller sent.
		vo.setProperty("MELDARIA", "N");
	}

	/**
	 * Runs after the insert so that CODREL already holds the new report's key. The creating user,
	 * with CODGRUPO 0, gets an access row with CONS, ALTERA, FILTRO, RESUMO and SEGURANCA all set
	 * to "S".
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO voAcesso = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("ControleAcessoRelatorio");
		voAcesso.setProperty("CODREL", vo.getProperty("CODREL"));
		voAcesso.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		voAcesso.setProperty("CODGRUPO", BigDecimal.ZERO);
		voAcesso.setProperty("CONS", "S");
		voAcesso.setProperty("ALTERA", "S");
		voAcesso.setProperty("FILTRO", "S");
		voAcesso.setProperty("RESUMO", "S");
		voAcesso.setProperty("SEGURANCA", "S");

		dwfFacade.createEntity("ControleAcessoRelatorio", (EntityVO) voAcesso);
	}

}
