/*
 * Guards and fills question records as they pass through persistence events. Inserts can take data
 * from another question in two ways: beforeInsert copies answers and settings from the question
 * named in CODPERGTAB, and afterInsert copies the answers of an older question, but only when the
 * caller has set both JapeSession properties below before inserting. Updates check type changes,
 * the group and the mandatory-answer rule, and a delete is refused while any questionnaire link
 * exists. Inserts and updates both stamp DHALTER and CODUSU from the session context.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class PerguntaListener extends PersistenceEventAdapter {

	/**
	 * JapeSession property read by afterInsert; only the exact string "true" turns answer
	 * duplication on, so null or any other value leaves it off.
	 */
	private static String NOME_PROPRIEDADE_DUPLICAR_PERGUNTAS     = "Pesquisa.duplicar.respostas";
	/**
	 * JapeSession property holding, as a string, the CODPERG of the question whose answers are
	 * copied; duplication also needs this to be non-null.
	 */
	private static String NOME_PROPRIEDADE_OLD_CODPERG      = "Pesquisa.pergunta.old.CODPERG";

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		boolean duplicarPerguntas = "true".equals((String) JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_PERGUNTAS));
		String oldCodigoPerguntaStr = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(NOME_PROPRIEDADE_OLD_CODPERG));

		//Necessário ter essa passagem nas proprieadess da Jape Session
		if (duplicarPerguntas && oldCodigoPerguntaStr != null) {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal oldCodigoPergunta = BigDecimalUtil.valueOf(oldCodigoPerguntaStr);
			// Read after the insert, so the new question's CODPERG is already set on the event VO.
			BigDecimal newCodigoPergunta = ((DynamicVO) event.getVo()).asBigDecimal("CODPERG"); //CodigoPerguntaCriada

			//Obtém a pergunta que possui os campos a copiar
			DynamicVO perguntaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[]{oldCodigoPergunta});

			//Obtém a lista de RespostaPergunta a copiar
			Collection perguntaRespostaVOCollection = perguntaOrigemVO.asCollection("RespostaPergunta");

			//Realiza o preenchimento com os novos dados
			Iterator ite = perguntaRespostaVOCollection.iterator();
			while (ite.hasNext()) {
				DynamicVO perguntaRespostaVO = (DynamicVO) ite.next();

				perguntaRespostaVO.setPrimaryKey(null);

				// Re-points the copied answer to the new question before it is created.
				perguntaRespostaVO.setProperty("CODPERG", newCodigoPergunta);

				//Salva
				dwfFacade.createEntity("RespostaPergunta", (EntityVO) perguntaRespostaVO);
			}

			// Runs after the copies are created, so copied active answers count toward the
			// mandatory rule. It runs only on this duplication path; a plain insert skips it.
			checkPerguntaObrigatoria(vo, event.getJdbcWrapper());
		}
	}

	/**
	 * A single PerguntaQuestionario row with this CODPERG is enough to refuse the delete.
	 */
	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

		Collection<DynamicVO> pergQuestVOs = dwf.findByDynamicFinder(
			new FinderWrapper("PerguntaQuestionario", 
			"this.CODPERG = ?", 
			new Object[] { vo.getProperty("CODPERG") }));

		if (!pergQuestVOs.isEmpty()) {
			throw new PersistenceException(
				"Não é possível apagar esta pergunta pois está vinculada a pelo menos um questionário.");
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		//Quando informada CODPERGTAB, copia as respostas e as propriedades
		//da pergunta informada para a nova pergunta
		BigDecimal codPergTab = (BigDecimal)vo.getProperty("CODPERGTAB");

		// Template path: the answers are detached from the template by clearing their key,
		// references and CODPERG, and then set as the new question's RespostaPergunta collection.
		if (codPergTab != null) {

			//Obtém o vo
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO perguntaTabelaVO   = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { codPergTab });

			Collection<DynamicVO> respostas = (Collection<DynamicVO>) perguntaTabelaVO.getProperty("RespostaPergunta");

			for (DynamicVO respostaVO : respostas) {
				respostaVO.setPrimaryKey(null); // Limpa a chave primária para respostas serem criadas novas
				respostaVO.clearReferences();
				respostaVO.setProperty("CODPERG", null);
			}

			vo.setProperty("RespostaPergunta", respostas);

			// These eight settings overwrite whatever the caller put on the new question.
			vo.setProperty("CODGRUPOPERG",perguntaTabelaVO.getProperty("CODGRUPOPERG"));
			vo.setProperty("QTDMAXLINHAS",perguntaTabelaVO.getProperty("QTDMAXLINHAS"));
			vo.setProperty("TIPO",perguntaTabelaVO.getProperty("TIPO"));
			vo.setProperty("QTDMAXESCOLHAS", perguntaTabelaVO.getProperty("QTDMAXESCOLHAS"));
			vo.setProperty("NROTENTATIVAS", perguntaTabelaVO.getProperty("NROTENTATIVAS"));
			vo.setProperty("PERMITEANEXO",perguntaTabelaVO.getProperty("PERMITEANEXO"));
			vo.setProperty("TEMPOPARARESPOSTA",perguntaTabelaVO.getProperty("TEMPOPARARESPOSTA"));
			vo.setProperty("ACEITAOBSERVACAO",perguntaTabelaVO.getProperty("ACEITAOBSERVACAO"));
		}else if ( ehTabela((String)vo.getProperty("TIPO")) ){
			// Without a template, a 'Tabela' question (type 7 or 8) is forced to 1 attempt and 1
			// maximum line.
			vo.setProperty("NROTENTATIVAS",BigDecimalUtil.valueOf(1L));//Apenas 1 tentativa para perguntas do tipo Tabela
			vo.setProperty("QTDMAXLINHAS", BigDecimalUtil.valueOf(1L));
		}

		// Runs on every insert, including a group taken from the template.
		checkGrupo((BigDecimal) vo.getProperty("CODGRUPOPERG"), event.getJdbcWrapper());

		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Type checks run only when TIPO changes. A null type is refused. Table to non-table and
		// non-table to table are both refused, while 7 to 8 or 8 to 7 passes.
		if (event.getModifingFields().isModifing("TIPO")) {
			String tipoAtual = (String) ((DynamicVO) event.getVo()).getProperty("TIPO");

			if (tipoAtual == null)
				throw new PersistenceException("É necessário escolher o tipo de pergunta.");

			String tipoAntigo = (String) ((DynamicVO) event.getOldVO()).getProperty("TIPO");

			if (ehTabela(tipoAntigo)) {
				if (!ehTabela(tipoAtual))
					throw new PersistenceException(
							"Não é possível mudar uma pergunta do tipo 'Tabela' para outro tipo.");
			} else if (ehTabela(tipoAtual))
				throw new PersistenceException(
						"Não é possível mudar uma pergunta comum para o tipo 'Tabela'.");

			// After the default-answer check, types "0" and "1" may keep at most one answer. The
			// test is a substring match on "0-1", so "0" gives index 0 and "1" gives index 2.
			checkTipoRespostaPadrao(vo, event.getJdbcWrapper());

			// Perguntas do tipo 'Texto' (0 e 1) só podem ter uma resposta cadastrada
			if ("0-1".indexOf(tipoAtual) > -1 && vo.asCollection("RespostaPergunta").size() > 1)
				throw new MGEModelException(
						"Essa pergunta tem mais de uma resposta. Perguntas do tipo 'Texto' só podem ter uma resposta.");
		}

		// The group is checked again only when CODGRUPOPERG changes, and the mandatory rule only
		// when OBRIGATORIA changes.
		if (event.getModifingFields().isModifing("CODGRUPOPERG"))
			checkGrupo((BigDecimal) vo.getProperty("CODGRUPOPERG"), event.getJdbcWrapper());

		if (event.getModifingFields().isModifing("OBRIGATORIA"))
			checkPerguntaObrigatoria(vo, event.getJdbcWrapper());

		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

		event.getModifingFields().setReavaliate(true);
	}

	/**
	 * For any TIPO other than "3", refuses the question if it has an active answer with PADRAO =
	 * 'S'. Example: TIPO "5" with one such answer throws, while TIPO "3" skips the query entirely.
	 */
	private void checkTipoRespostaPadrao(DynamicVO pergVO, JdbcWrapper jdbc) throws Exception {
		ResultSet rs = null;
		NativeSql query = null;

		if (!"3".equals(pergVO.getProperty("TIPO"))) {
			try {
				query = new NativeSql(jdbc);
				query.appendSql("SELECT 1 AS PADRAO");
				query.appendSql(" FROM TPQRES");
				query.appendSql(" WHERE ATIVO = 'S' AND");
				query.appendSql(" PADRAO = 'S' AND");
				query.appendSql(" CODPERG = :CODPERG");
				query.setNamedParameter("CODPERG", pergVO.getProperty("CODPERG"));
				rs = query.executeQuery();

				if (rs.next())
					throw new MGEModelException(
							"Só é permitido ter o check Padrão marcado, caso a pergunta seja do tipo Opções em colunas (Única escolha).");
			} finally {
				// Libera os recursos da consulta
				NativeSql.releaseResources(query);
				JdbcUtils.closeResultSet(rs);
			}
		}
	}

	/**
	 * Fails only when a matching group row exists that is not analytic or not active. A code with
	 * no matching row, including null, passes.
	 */
	private void checkGrupo(BigDecimal codGrupo, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();

		PreparedStatement pstm = jdbc.getPreparedStatement(
				"SELECT 1 FROM TPQGRP WHERE CODGRUPOPERG = ? AND (ANALITICO <> 'S' OR ATIVO <> 'S')");
		pstm.setBigDecimal(1, codGrupo);

		if (pstm.executeQuery().next())
			throw new PersistenceException("Grupo inválido. O grupo de perguntas não é analítico ou não está ativo.");
	}

	/**
	 * Returns true for "7" or "8" only; null gives false.
	 */
	private boolean ehTabela(String tipo) {
		if ("7".equals(tipo) || "8".equals(tipo))
			return true;

		return false;
	}

	/**
	 * Applies only when OBRIGATORIA is "S" and then needs at least one active TPQRES row for this
	 * CODPERG.
	 */
	private void checkPerguntaObrigatoria(DynamicVO pergVO, JdbcWrapper jdbc) throws Exception {
		ResultSet rs = null;

		if ("S".equals(pergVO.getProperty("OBRIGATORIA"))) {
			try {
				NativeSql query = new NativeSql(jdbc);
				query.appendSql("SELECT 1 AS QTDRES");
				query.appendSql(" FROM TPQRES");
				query.appendSql(" WHERE ATIVO = 'S' AND");
				query.appendSql(" CODPERG = :CODPERG");
				query.setNamedParameter("CODPERG", pergVO.getProperty("CODPERG"));
				rs = query.executeQuery();

				if (!rs.next())
					throw new MGEModelException("Pergunta obrigatória deve conter pelo menos uma resposta ativa.");
			}

			finally {
				JdbcUtils.closeResultSet(rs);
			}
		}
	}

}
