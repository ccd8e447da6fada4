/*
 * Maintains selection processes and their link to a personnel requisition, kept as a
 * RequisicaoSelecaoCurriculo row holding NUSELECAO and NUREQUISICAO. Insert and update first check
 * that the requisition is not linked to a different process; insert stamps the responsible user
 * and trims OBS, and afterInsert creates the link. Update blocks a requisition change when the
 * loaded process has candidates, trims a changed OBS, closes the process when SITSELECAO becomes
 * 1, then updates or creates the link. Delete removes the link, and closing requires enough
 * approved curricula before marking the ad "F" and the requisition's SITREQUISICAO 7.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class ProcessoSelecaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		this.validarDuplicidadeRequisicao(dynamicVO.asBigDecimal("NUREQUISICAO"), dynamicVO.asInt("NUSELECAO"));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		String obs = dynamicVO.asString("OBS");
		
		// The responsible user is always overwritten on insert, whatever the client sent.
		dynamicVO.setProperty("CODUSURESPONSAVEL", codUsuLogado);

		if (obs != null) {
			dynamicVO.setProperty("OBS", obs.trim());
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		this.validarDuplicidadeRequisicao(dynamicVO.asBigDecimal("NUREQUISICAO"), dynamicVO.asInt("NUSELECAO"));

		ModifingFields modifingFields = event.getModifingFields();

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// The process is loaded through the facade so its NUREQUISICAO and Candidato collection
		// can be compared with the incoming values.
		DynamicVO processoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoSelecao", dynamicVO.asBigDecimal("NUSELECAO"));

		// Changing the requisition is allowed only while the process has no candidates; a null or
		// empty Candidato collection passes.
		if (dynamicVO.asInt("NUREQUISICAO") != processoVO.asInt("NUREQUISICAO")) {
			Collection<DynamicVO> candidatosVO = processoVO.asCollection("Candidato");
			if (candidatosVO != null && !candidatosVO.isEmpty()) {
				throw new Exception("Não é possível alterar a Requisição de um Processo de Seleção que possui Candidato(s).");
			}
		}

		if (modifingFields.isModifing("OBS")) {
			String newOBS = dynamicVO.asString("OBS");
			if (newOBS != null) {
				dynamicVO.setProperty("OBS", newOBS.trim());
				// Reevaluation is requested because OBS was rewritten with its trimmed value.
				modifingFields.setReavaliate(true);
			}
		}

		// The null check must precede asInt; only a transition to 1 triggers closing, and other
		// situations are saved without side effects.
		if (modifingFields.isModifing("SITSELECAO") && dynamicVO.asBigDecimal("SITSELECAO") != null) {
			boolean ehFechado = dynamicVO.asInt("SITSELECAO") == 1;

			if (ehFechado) {
				this.fecharProcesso(dynamicVO);
			}
		}

		// Runs on every update, even when NUREQUISICAO is unchanged, so a process whose link row
		// is missing gets one here.
		this.atualizarLigacaoRequisicao(dynamicVO);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		// The link is created only after the process row has been inserted.
		criarLigacaoRequisicao(dynamicVO);
	}

	@Override
	/**
	 * Remove entidade pivo responsavel pela requisicao do processo de selecao;
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");

		// The link is removed by its composite key in the order NUSELECAO, NUREQUISICAO, and only
		// when both values are present.
		if (nuSelecao != null && nuRequisicao != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			entityFacade.removeEntity("RequisicaoSelecaoCurriculo", new Object[] { nuSelecao, nuRequisicao });
		}
	}

	/**
	 * Verifica se a requisicao ja esta vinculada a outro processo de selecao;
	 * se estiver, lança exception
	 * 
	 * @param nuRequisicao
	 * @param nuSelecaoNovo
	 * @throws Exception
	 */
	private void validarDuplicidadeRequisicao(BigDecimal nuRequisicao, int nuSelecaoNovo) throws Exception {
		// A process without a requisition skips the check. Only the first link found is examined,
		// and a link to the same process passes, which lets updates through; for example, with
		// requisition 10 linked to process 5, saving process 8 with requisition 10 fails naming
		// process '5'.
		if (nuRequisicao != null) {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Collection<PersistentLocalEntity> processos = entityFacade.findByDynamicFinder(new FinderWrapper("RequisicaoSelecaoCurriculo", "this.NUREQUISICAO = ?", nuRequisicao));

			if (!processos.isEmpty()) {
				int nuSelecao = ((DynamicVO) ((PersistentLocalEntity) processos.iterator().next()).getValueObject()).asInt("NUSELECAO");

				if (nuSelecao != nuSelecaoNovo) {
					throw new Exception(String
							.format("A Requisição informada já está vinculada ao Processo de Seleção '%s'. Não é possível vincular uma Requisição em mais de um Processo de Seleção.", new Object[] { String.valueOf(nuSelecao) }));
				}
			}
		}
	}

	private void atualizarLigacaoRequisicao(DynamicVO dynamicVO) throws Exception {
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");

		if (nuRequisicao == null) {
			throw new Exception("O número da requisição deve ser informado.");
		}
		if (nuSelecao == null) {
			throw new Exception("O número da seleção deve ser informado.");
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// The link is found by NUSELECAO, and the first match receives the new NUREQUISICAO; when
		// none exists, criarLigacaoRequisicao inserts one.
		Collection<PersistentLocalEntity> ligacoes = entityFacade.findByDynamicFinder(new FinderWrapper("RequisicaoSelecaoCurriculo", "this.NUSELECAO = ?", nuSelecao));
		if (ligacoes != null && !ligacoes.isEmpty()) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) ligacoes.iterator().next();
			EntityVO vo = localEntity.getValueObject();
			((DynamicVO) vo).setProperty("NUREQUISICAO", nuRequisicao);
			localEntity.setValueObject(vo);
		} else {
			criarLigacaoRequisicao(dynamicVO);
		}
	}

	/**
	 * Fecha o processo de seleção, setando para 'Finalizado' o Anuncio de vagas relacionado e para 'Finalizada' a Requisicao Pessoal
	 * @param dynamicVO
	 * @throws Exception
	 * **/
	private void fecharProcesso(DynamicVO dynamicVO) throws Exception {
		BigDecimal codAnuncio = dynamicVO.asBigDecimal("CODANUNCIO");
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		// The vacancy count comes through the RequisicaoPessoal.QTDVAGAS path on the process
		// record, and the check runs before the ad or requisition is changed, so a failure leaves
		// both untouched.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();


		// validar qtd candidatos atendidos, impedido de fechar o processo caso a qtd de aprovados seja menor que a qtd de vagas
		validarQtdCandidatosAprovados(dynamicVO.asBigDecimal("NUSELECAO"), nuRequisicao, dynamicVO.asInt("RequisicaoPessoal.QTDVAGAS"), entityFacade);

		// se houver anuncio, atualizar o status do anuncio para finalizado
		if (codAnuncio != null) {
			PersistentLocalEntity anuncioEntity = entityFacade.findEntityByPrimaryKey("AnuncioVagas", codAnuncio);
			DynamicVO anuncioVO = (DynamicVO) anuncioEntity.getValueObject();
			anuncioVO.setProperty("STATUS", "F");
			anuncioEntity.setValueObject((EntityVO) anuncioVO);
		}

		if (nuRequisicao != null) { 

			// A missing requisition surfaces as FinderException and is turned into a message for
			// the user.
			try {
				PersistentLocalEntity requisicaoEntity = entityFacade.findEntityByPrimaryKey("RequisicaoPessoal", nuRequisicao);
				DynamicVO requisicaoVO = (DynamicVO) requisicaoEntity.getValueObject();
				requisicaoVO.setProperty("SITREQUISICAO", BigDecimal.valueOf(7)); // (Finalizada)
				requisicaoEntity.setValueObject((EntityVO) requisicaoVO);
			} catch (FinderException exception) {
				throw new Exception("Não é possível fechar a Requisição Pessoal. Favor verificar!");
			}
		}
	}

	/**
	 * Valida a quantidade de candidatos aprovados.
	 * @param nuSelecao - Número da seleção.
	 * @param nuRequisicao - Número da requisição.
	 * @param qtdVagas - Quantidade de vagas na requisição.
	 * @param entityFacade - Instancia de EntityFacade
	 * @throws Exception
	 */
	private void validarQtdCandidatosAprovados(BigDecimal nuSelecao, BigDecimal nuRequisicao, int qtdVagas, EntityFacade entityFacade) throws Exception {
		// When either key is null the check is skipped and closing proceeds.
		if (nuSelecao != null && nuRequisicao != null) {
			
			Collection<PersistentLocalEntity> selecaoCurriculos = entityFacade.findByDynamicFinder(
				new FinderWrapper("SelecaoCurriculo", "this.NUSELECAO = ? AND this.NUREQUISICAO = ? AND this.STATUSAPROV IN ('A', 'C')", new Object[] { nuSelecao, nuRequisicao }));
			
			// Curricula with STATUSAPROV 'A' or 'C' both count as filled; for example, QTDVAGAS 3
			// with two such curricula fails, reporting 3 vacancies and 2 filled.
			int qtdVagasAtd = selecaoCurriculos.size();

			if (qtdVagasAtd < qtdVagas) {
				throw new Exception(
					String.format("A quantidade de vagas da Requisição ainda não foi atingida.\nQtd. vagas: %s\nQtd. vagas atendidas: %s", new Object[] { String.valueOf(qtdVagas), String.valueOf(qtdVagasAtd) }));
			}
		}
	}

	/**
	 * Insert na tabela de vinculo entre requisicao e processo
	 * @param dynamicVO
	 * @throws Exception
	 */
	private void criarLigacaoRequisicao(DynamicVO dynamicVO) throws Exception {
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");

		if (nuRequisicao == null) {
			throw new Exception("O número da requisição deve ser informado.");
		}
		if (nuSelecao == null) {
			throw new Exception("O número da seleção deve ser informado.");
		}
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Starts from the entity's default value object, so fields other than the two keys keep
		// their defaults.
		DynamicVO reqSelCurriculoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("RequisicaoSelecaoCurriculo");
		reqSelCurriculoVO.setProperty("NUSELECAO", nuSelecao);
		reqSelCurriculoVO.setProperty("NUREQUISICAO", nuRequisicao);
		entityFacade.createEntity("RequisicaoSelecaoCurriculo", (EntityVO) reqSelCurriculoVO);
	}
}
