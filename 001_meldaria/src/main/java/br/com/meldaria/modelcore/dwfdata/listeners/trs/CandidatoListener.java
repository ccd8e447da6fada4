/*
 * Validates and maintains candidate rows (TRSCAN) linked to a selection process and a staffing
 * requisition. Before any insert, update or delete, the ProcessoSelecao named by NUSELECAO must
 * not have SITSELECAO 1. Inserts, and updates that change STATUSAPROV, stamp the logged-in user
 * into CODUSUAPROV, while changing NUCURRICULO is refused. After every insert, update or delete,
 * the count of candidates with STATUSAPROV 'C' for the same NUREQUISICAO is written into that
 * RequisicaoPessoal's QTDVAGASATEND.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class CandidatoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		
		// The check comes before the user stamp, so a rejected insert leaves the VO unchanged.
		validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));
		
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		dynamicVO.setProperty("CODUSUAPROV", codUsuLogado);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		
		validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));
		
		ModifingFields modifingFields = event.getModifingFields();
		
		if (modifingFields.isModifing("NUCURRICULO")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04019", new Exception("Não é possível alterar o currículo de um Candidato, caso deseje remova o Candidato e inclua novamente."));
		}
		
		if (modifingFields.isModifing("STATUSAPROV")) {
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			
			dynamicVO.setProperty("CODUSUAPROV", codUsuLogado);
			// The VO was changed inside the update hook, so the modifying fields are flagged for
			// re-evaluation and CODUSUAPROV is taken into account.
			modifingFields.setReavaliate(true);
		}
		
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		
		BigDecimal nuSelecao = ((DynamicVO) event.getVo()).asBigDecimal("NUSELECAO");
		BigDecimal nuCurriculo = ((DynamicVO) event.getVo()).asBigDecimal("NUCURRICULO");
	
		// Removes every StatusEtapas row for this NUSELECAO/NUCURRICULO pair. This runs before the
		// closed-process check below, so that check's error is raised only after the removal call.
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("StatusEtapas","this.NUSELECAO = ? and this.NUCURRICULO = ?",
				new Object[] { nuSelecao, nuCurriculo }));
		
		
		validarSituacaoProcesso(dynamicVO.asBigDecimal("NUSELECAO"));
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// The recount runs after the write, so the count includes the row just inserted, updated
		// or deleted.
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
	
	private void validarSituacaoProcesso(BigDecimal nuSelecao) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		PersistentLocalEntity processoSelecaoEntity = entityFacade.findEntityByPrimaryKey("ProcessoSelecao", nuSelecao);
		// A SITSELECAO of 1 means closed; every other value lets the operation continue.
		boolean ehFechado = ((DynamicVO) processoSelecaoEntity.getValueObject()).asInt("SITSELECAO") == 1;
		
		if (ehFechado) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04020", new Exception("Não é possível incluir/alterar/remover um Candidato de um Processo de Seleção já fechado."));
		} 

	}
	
	private void updateQtdVagasAtend(PersistenceEvent event) throws Exception{
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		JdbcWrapper jdbc = event.getJdbcWrapper();
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");

		BigDecimal qtdVagasAtend = null;
		// The count runs on the event's own JdbcWrapper. For example, three candidates with
		// NUREQUISICAO 10 and STATUSAPROV 'C' plus one with 'P' store QTDVAGASATEND = 3 on
		// requisition 10.
		qtdVagasAtend = (BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TRSCAN", "NUREQUISICAO=? AND STATUSAPROV='C'", new Object[] {nuRequisicao}, jdbc);
		if(qtdVagasAtend != null) {
			PersistentLocalEntity persistRequicaoPessoal = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("RequisicaoPessoal", nuRequisicao);
			DynamicVO requisicaoPessoalVO = (DynamicVO) persistRequicaoPessoal.getValueObject();
			requisicaoPessoalVO.setProperty("QTDVAGASATEND", qtdVagasAtend);
			// The edited VO is written back through the entity, cast to EntityVO, so the new count
			// is persisted.
			persistRequicaoPessoal.setValueObject((EntityVO) requisicaoPessoalVO);
		}
	}
}
