/*
 * Guards candidate records tied to a selection process and keeps the requisition's count of filled
 * vacancies current. Before insert, update or delete, it loads the ProcessoSelecao named by
 * NUSELECAO and refuses the change when its SITSELECAO is 1. Inserts, and updates that change
 * STATUSAPROV, stamp CODUSUAPROV with the current user. After every insert, update or delete it
 * recounts the TRSCAN rows with STATUSAPROV 'C' for the record's NUREQUISICAO and writes that
 * count into the RequisicaoPessoal's QTDVAGASATEND.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class CandidatoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		this.validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		dynamicVO.setProperty("CODUSUAPROV", codUsuLogado);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		this.validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));

		ModifingFields modifingFields = event.getModifingFields();

		// The curriculum of an existing candidate is fixed; the user must remove the candidate and
		// insert it again instead.
		if (modifingFields.isModifing("NUCURRICULO")) {
			throw new Exception(
					"Não é possível alterar o currículo de um Candidato, caso deseje remova o Candidato e inclua novamente.");
		}

		// (VERIFICAÇÃO DE ALTERAÇÃO DE STATUSAPROV)
		if (modifingFields.isModifing("STATUSAPROV")) {

			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			dynamicVO.setProperty("CODUSUAPROV", codUsuLogado);

			// Asks the framework to reevaluate the modified fields, because CODUSUAPROV was
			// written here in addition to the STATUSAPROV change.
			modifingFields.setReavaliate(true);
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		this.validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		updateQtdVagasAtend(event);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		updateQtdVagasAtend(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		updateQtdVagasAtend(event);
	}

	/**
	 * Loads the process by primary key and treats SITSELECAO equal to 1 as closed; any other value
	 * lets the change through.
	 */
	private void validarSituacaoProcesso(BigDecimal nuSelecao) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		PersistentLocalEntity processoSelecaoEntity = entityFacade
				.findEntityByPrimaryKey("ProcessoSelecao", nuSelecao);

		boolean ehFechado = ((DynamicVO) processoSelecaoEntity.getValueObject()).asInt("SITSELECAO") == 1;

		if (ehFechado) {
			throw new Exception(
					"Não é possível incluir/alterar/remover um Candidato de um Processo de Seleção já fechado.");
		}
	}

	/**
	 * Runs after the change on the event's own JdbcWrapper, so the count reflects the row just
	 * inserted, updated or deleted; for example, three candidates with STATUSAPROV 'C' on
	 * requisition 10 set QTDVAGASATEND to 3 there.
	 */
	private void updateQtdVagasAtend(PersistenceEvent event) throws Exception {

		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = event.getJdbcWrapper();
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		BigDecimal qtdVagasAtend = null;

		qtdVagasAtend = (BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TRSCAN", "NUREQUISICAO=? AND STATUSAPROV='C'",
				new Object[] { nuRequisicao }, jdbc);

		// The requisition is updated only when the count query returns a value.
		if (qtdVagasAtend != null) {
			PersistentLocalEntity persistRequicaoPessoal = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("RequisicaoPessoal",
					nuRequisicao);

			DynamicVO requisicaoPessoalVO = (DynamicVO) persistRequicaoPessoal.getValueObject();
			requisicaoPessoalVO.setProperty("QTDVAGASATEND", qtdVagasAtend);

			// Saving the requisition changes only QTDVAGASATEND, which RequisicaoPessoalListener
			// exempts from its situation check, so the count is written even for advanced
			// requisitions.
			persistRequicaoPessoal.setValueObject((EntityVO) requisicaoPessoalVO);

		}
	}
}
