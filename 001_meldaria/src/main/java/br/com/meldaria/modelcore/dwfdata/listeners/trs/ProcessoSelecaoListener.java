/*
 * Enforces rules for a selection-process record and keeps its link row in
 * RequisicaoSelecaoCurriculo in step with it. Before an insert or update, the requisition is
 * checked against existing link rows so it cannot be tied to a second selection. An insert then
 * stamps the logged-in user and creates the link row. An update reloads the stored row, blocks a
 * requisition change once candidates exist, and on a SITSELECAO change pushes a status letter to
 * the linked ad and requisition. It then updates or creates the link row. A delete removes the
 * link row by its composite key.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.commons.xml.Element;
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

public class ProcessoSelecaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		// Runs first so a duplicate link aborts the insert before any property is stamped.
		validarDuplicidadeRequisicao(dynamicVO.asBigDecimal("NUREQUISICAO"), dynamicVO.asInt("NUSELECAO"));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		String obs = dynamicVO.asString("OBS");
		// Always overwritten with the session user, so a value sent by the client is replaced.
		dynamicVO.setProperty("CODUSURESPONSAVEL", codUsuLogado);
		if (obs != null) {
			dynamicVO.setProperty("OBS", obs.trim());
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		validarDuplicidadeRequisicao(dynamicVO.asBigDecimal("NUREQUISICAO"), dynamicVO.asInt("NUSELECAO"));

		ModifingFields modifingFields = event.getModifingFields();

		EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();

		// The event VO holds the incoming values, so the stored row is loaded by NUSELECAO to
		// learn the requisition as it was before this update.
		final DynamicVO processoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoSelecao",
				dynamicVO.asBigDecimal("NUSELECAO"));

		// Both sides are read with asInt, so the requisitions are compared as ints.
		if (dynamicVO.asInt("NUREQUISICAO") != processoVO.asInt("NUREQUISICAO")) {
			final Collection<DynamicVO> candidatosVO = processoVO.asCollection("Candidato");
			if (candidatosVO != null && !candidatosVO.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02045", new Exception(
						"Não é possível alterar a Requisição de um Processo de Seleção que possui Candidato(s)."));
			}
		}

		if (modifingFields.isModifing("OBS")) {

			String newOBS = dynamicVO.asString("OBS");

			if (newOBS != null) {
				dynamicVO.setProperty("OBS", newOBS.trim());
				// After OBS is rewritten in place, the modified fields are flagged for
				// reevaluation so the trimmed text is the one taken.
				modifingFields.setReavaliate(true);
			}
		}

		if (modifingFields.isModifing("SITSELECAO")) {
			if (dynamicVO.asBigDecimal("SITSELECAO") != null) {
				int getStatusProcesso = dynamicVO.asInt("SITSELECAO");

				// Maps the situation code to a status letter: 0 gives A, 1 gives F, 3 gives C, and
				// any other code (for example 2) gives S.
				switch (getStatusProcesso) {
				case 0:
					alterarProcesso(dynamicVO, "A");
					break;
				case 1:
					alterarProcesso(dynamicVO, "F");
					break;
				case 3:
					alterarProcesso(dynamicVO, "C");
					break;
				default:
					alterarProcesso(dynamicVO, "S");
					break;
				}
			}
		}

		// Runs on every update, not only when NUREQUISICAO changes, and throws when either key is
		// null.
		atualizarLigacaoRequisicao(dynamicVO);

	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO dynamicVO = (DynamicVO) event.getVo();

		criarLigacaoRequisicao(dynamicVO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");

		if (nuSelecao != null && nuRequisicao != null) {
			EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();

			// The key is passed as selection then requisition, matching the order in which
			// criarLigacaoRequisicao fills the link row.
			entityFacade.removeEntity("RequisicaoSelecaoCurriculo", new Object[] {nuSelecao, nuRequisicao});
		}
	}

	/**
	 * Looks up link rows by requisition and compares the NUSELECAO of the first one found with the
	 * selection being saved. For example, requisition 10 linked to selection 5 and saved on
	 * selection 6 raises CORE_E02046 naming '5'. A null requisition or no link row passes, and
	 * saving the same selection again passes.
	 */
	private void validarDuplicidadeRequisicao(BigDecimal nuRequisicao, int nuSelecaoNovo) throws Exception {
		if (nuRequisicao != null) {
			EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();
			Collection<PersistentLocalEntity> processos = entityFacade
					.findByDynamicFinder(new FinderWrapper("RequisicaoSelecaoCurriculo", "this.NUREQUISICAO = ?", nuRequisicao));

			if (!processos.isEmpty()) {
				int nuSelecao = ((DynamicVO) processos.iterator().next().getValueObject()).asInt("NUSELECAO");
				if (nuSelecao != nuSelecaoNovo) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02046",
							new Exception(String.format("A Requisição informada já está vinculada ao Processo de Seleção '%s'. " +
									"Não é possível vincular uma Requisição em mais de um Processo de Seleção.", String.valueOf(nuSelecao))));
				}
			}
		}
	}

	/**
	 * Finds the link row by selection and moves its NUREQUISICAO to the current value, or creates
	 * the row when none exists. Only the first row returned is updated.
	 */
	private void atualizarLigacaoRequisicao(DynamicVO dynamicVO) throws Exception {
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");

		if (nuRequisicao == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02047", new Exception("O número da requisição deve ser informado."));
		}
		if (nuSelecao == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02048", new Exception("O número da seleção deve ser informado."));
		}

		EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> ligacoes = entityFacade
				.findByDynamicFinder(new FinderWrapper("RequisicaoSelecaoCurriculo", "this.NUSELECAO = ?", nuSelecao));

		if (ligacoes != null && !ligacoes.isEmpty()) {
			PersistentLocalEntity localEntity = ligacoes.iterator().next();
			EntityVO vo = localEntity.getValueObject();
			((DynamicVO) vo).setProperty("NUREQUISICAO", nuRequisicao);
			localEntity.setValueObject(vo);
		} else {
			criarLigacaoRequisicao(dynamicVO);
		}
	}

	/**
	 * Approved-candidate counts are checked only for letters other than C and A, that is for
	 * situation codes other than 0 and 3. The letter is written to AnuncioVagas.STATUS when
	 * CODANUNCIO is set. The requisition's SITREQUISICAO is set to 7 whatever the letter.
	 */
	private void alterarProcesso(DynamicVO dynamicVO, String status) throws Exception {

		BigDecimal codAnuncio = dynamicVO.asBigDecimal("CODANUNCIO");
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");

		EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();

		// Valida as quantidades de vagas aprovadas em relacao as vagas da requisicao.
		if (status != "C" && status != "A") {
			// QTDVAGAS is read through the RequisicaoPessoal path on this VO, not by loading the
			// requisition separately.
			validarQtdCandidatosAprovados(dynamicVO.asBigDecimal("NUSELECAO"), nuRequisicao,
				dynamicVO.asInt("RequisicaoPessoal.QTDVAGAS"), entityFacade);
		}

		if (codAnuncio != null) {

			// A FinderException here is not caught, so a missing ad propagates unchanged, unlike
			// the requisition lookup below.
			PersistentLocalEntity anuncioEntity = entityFacade.findEntityByPrimaryKey("AnuncioVagas", codAnuncio);
			DynamicVO anuncioVO = (DynamicVO) anuncioEntity.getValueObject();
			anuncioVO.setProperty("STATUS", status);
			anuncioEntity.setValueObject(anuncioVO);
		}

		if (nuRequisicao != null) {

			try {
				PersistentLocalEntity requisicaoEntity = entityFacade.findEntityByPrimaryKey("RequisicaoPessoal",
						nuRequisicao);
				DynamicVO requisicaoVO = (DynamicVO) requisicaoEntity.getValueObject();
				requisicaoVO.setProperty("SITREQUISICAO", BigDecimal.valueOf(7L));
				requisicaoEntity.setValueObject(requisicaoVO);
			} catch (FinderException exception) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02049", new Exception(
						"Não é possível fechar a Requisição Pessoal. Favor verificar!"));
			}
		}
	}

	/**
	 * Counts SelecaoCurriculo rows for this selection and requisition whose STATUSAPROV is A or C,
	 * and compares the count with the requisition's vacancies. It sends one of three client events
	 * and never throws. For example, 3 vacancies and 2 approved sends quantidadeMenor with
	 * qtdVagasReq 3 and qtdVagasPre 2. It returns silently when either key is null.
	 */
	private void validarQtdCandidatosAprovados(BigDecimal nuSelecao, BigDecimal nuRequisicao,
			int qtdVagas, EntityFacade entityFacade) throws Exception {

		if (nuSelecao == null || nuRequisicao == null) { return; }

		final String IDENTIFICADOR_NOTIFICACAO_MENOR = "br.com.pes.valida.quantidadeMenor.vagas";
		final String IDENTIFICADOR_NOTIFICACAO_MAIOR = "br.com.pes.valida.quantidadeMaior.vagas";
		final String IDENTIFICADOR_NOTIFICACAO_IGUAL = "br.com.pes.valida.quantidadeIgual.vagas";

		String msg;
		Element response;

		Collection<
			PersistentLocalEntity> selecaoCurriculos =
				entityFacade.findByDynamicFinder(
						new FinderWrapper("SelecaoCurriculo",
								"this.NUSELECAO = ? AND this.NUREQUISICAO = ? AND this.STATUSAPROV IN ('A', 'C')",
								new Object[] {nuSelecao, nuRequisicao}));

		int qtdVagasAtd = selecaoCurriculos.size();

		msg = null;
		if (qtdVagasAtd < qtdVagas) {

			msg = String.format(
					"A quantidade de vagas da Requisição ainda não foi atingida.\nQtd. vagas: %s\nQtd. vagas atendidas: %s\nDeseja realmente encerrar o processo?",
					String.valueOf(qtdVagas), String.valueOf(qtdVagasAtd));
			response = new Element("response");
			XMLUtils.setAttibuteValue(response, "mensagem", msg);
			XMLUtils.setAttibuteValue(response, "qtdVagasReq", qtdVagas);
			XMLUtils.setAttibuteValue(response, "qtdVagasPre", qtdVagasAtd);

			ServiceContext.getCurrent().addClientEvent(IDENTIFICADOR_NOTIFICACAO_MENOR, response);

		} else if (qtdVagasAtd > qtdVagas) {

			msg = String.format(
					"A quantidade de vagas atendidas é superior a requisitada. \nQtd. vagas: %s\nQtd. vagas requisitada: %s\nDeseja realmente encerrar o processo?",
					String.valueOf(qtdVagasAtd), String.valueOf(qtdVagas));

			response = new Element("response");
			XMLUtils.setAttibuteValue(response, "mensagem", msg);
			XMLUtils.setAttibuteValue(response, "qtdVagasReq", qtdVagas);
			XMLUtils.setAttibuteValue(response, "qtdVagasPre", qtdVagasAtd);

			ServiceContext.getCurrent().addClientEvent(IDENTIFICADOR_NOTIFICACAO_MAIOR, response);

		} else {
			// On an exact match, no mensagem attribute is set; only the two counts are sent.
			response = new Element("response");
			XMLUtils.setAttibuteValue(response, "qtdVagasReq", qtdVagas);
			XMLUtils.setAttibuteValue(response, "qtdVagasPre", qtdVagasAtd);

			ServiceContext.getCurrent().addClientEvent(IDENTIFICADOR_NOTIFICACAO_IGUAL, response);
		}
	}

	/**
	 * Used after insert and as the fallback of atualizarLigacaoRequisicao. It starts from the
	 * entity's default VO and sets both keys, so each call inserts one new link row.
	 */
	private void criarLigacaoRequisicao(DynamicVO dynamicVO) throws Exception {
		BigDecimal nuRequisicao = dynamicVO.asBigDecimal("NUREQUISICAO");
		BigDecimal nuSelecao = dynamicVO.asBigDecimal("NUSELECAO");

		if (nuRequisicao == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02050", new Exception("O número da requisição deve ser informado."));
		}
		if (nuSelecao == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02051", new Exception("O número da seleção deve ser informado."));
		}

		EntityFacade entityFacade = (EntityFacade) EntityFacadeFactory.getDWFFacade();
		DynamicVO reqSelCurriculoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("RequisicaoSelecaoCurriculo");
		reqSelCurriculoVO.setProperty("NUSELECAO", nuSelecao);
		reqSelCurriculoVO.setProperty("NUREQUISICAO", nuRequisicao);
		entityFacade.createEntity("RequisicaoSelecaoCurriculo", reqSelCurriculoVO);
	}

}
