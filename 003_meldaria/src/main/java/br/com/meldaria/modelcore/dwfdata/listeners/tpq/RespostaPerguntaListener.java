/*
 * Keeps answer options of survey questions consistent. Before an insert or update it stamps
 * DHALTER and CODUSU. It enforces rules on the default flag, on question type and on deactivation.
 * After an insert or update it mirrors the change onto the answers of questions linked through
 * CODPERGTAB. Before a delete it refuses when a service-order survey already used the answer, and
 * otherwise removes the linked copies. validaRespostaPadrao and inativarResposta are shared by
 * both before-hooks, and the int constants tell the latter which rule to apply.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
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

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class RespostaPerguntaListener extends PersistenceEventAdapter {

	/**
	 * Passed to inativarResposta so that it knows whether it is guarding an insert or an update,
	 * since each case tests a different answer count.
	 */
	private static final int BEFORE_INSERT = 0;
	private static final int BEFORE_UPDATE = 1;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Loads the parent question of the new answer; its CODPERG is then used as the CODPERGTAB
		// key for the linked questions.
		DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",
				new Object[] { vo.getProperty("CODPERG") });
		BigDecimal codPergTab = (BigDecimal) perguntaVO.getProperty("CODPERG");

		if (codPergTab != null) {
			Collection<DynamicVO> topicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Pergunta",
					"this.CODPERGTAB = ?", new Object[] { codPergTab }));

			// For each question whose CODPERGTAB matches, a copy of the new answer is created with
			// a cleared key and references and that question's CODPERG. Three linked questions
			// give three extra RespostaPergunta rows.
			for (DynamicVO topicoVO : topicos) {
				DynamicVO respostaVO = vo.buildClone();
				respostaVO.setPrimaryKey(null);
				respostaVO.clearReferences();
				respostaVO.setProperty("CODPERG", topicoVO.getProperty("CODPERG"));

				dwfEntityFacade.createEntity("RespostaPergunta", (EntityVO) respostaVO);
			}
		}

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",
				new Object[] { vo.getProperty("CODPERG") });
		BigDecimal codPergTab = (BigDecimal) perguntaVO.getProperty("CODPERG");

		if (codPergTab != null) {
			// Selects answers with the same CODRESP that belong to questions whose CODPERGTAB
			// equals this question's code.
			Collection<PersistentLocalEntity> respostas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
					"RespostaPergunta", "CODRESP = ? AND Pergunta->CODPERGTAB = ?",
					new Object[] { vo.getProperty("CODRESP"), codPergTab }));

			// Only the description, limits and grade are copied to each linked answer; every other
			// field keeps its own value.
			for (PersistentLocalEntity resposta : respostas) {
				DynamicVO respostaVO = (DynamicVO) resposta.getValueObject();
				respostaVO.setProperty("DESCRRESP", vo.getProperty("DESCRRESP"));
				respostaVO.setProperty("TAMANHOMAX", vo.getProperty("TAMANHOMAX"));
				respostaVO.setProperty("VALORMAX", vo.getProperty("VALORMAX"));
				respostaVO.setProperty("VALORMIN", vo.getProperty("VALORMIN"));
				respostaVO.setProperty("NOTA", vo.getProperty("NOTA"));

				resposta.setValueObject((EntityVO) respostaVO);
			}
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Finds surveys tied to a CODFLD that contain a response for this exact question and
		// answer pair.
		Collection<DynamicVO> pesquisasPorOS = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PesquisaOrdemServico", "this.CODFLD IS NOT NULL AND this.NUPESQ IN(SELECT NUPESQ FROM TPQRPE WHERE CODPERG = ? AND CODRESP = ?)", new Object[] { vo.getProperty("CODPERG"), vo.getProperty("CODRESP") }));

		if (!pesquisasPorOS.isEmpty()) {
			String msg = "";
			// With several matches the NUMOS values are joined with ", " after the prefix, so
			// orders 10 and 12 read "...negociações: 10, 12"; a single match uses the singular
			// message instead.
			if (pesquisasPorOS.size() > 1) {
				StringBuffer buf = new StringBuffer();
				for (DynamicVO posVO : pesquisasPorOS) {
					if (buf.length() > 0) {
						buf.append(", ");
					}
					buf.append(posVO.asBigDecimal("NUMOS"));
				}
				buf.insert(0, "Impossível remover. Essa resposta está sendo utilizada nas seguintes negociações: ");
				msg = buf.toString();
			} else {
				msg = "Impossível remover. Essa resposta está sendo utilizada na negociação " + pesquisasPorOS.iterator().next().asBigDecimal("NUMOS");
			}

			throw new MGEModelException(msg);
		}

		// Runs only when no survey blocked the delete, and removes the answer copies made in
		// afterInsert for linked questions.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPergunta", "Pergunta->CODPERGTAB = ? AND this.CODRESP = ?", new Object[] { vo.getProperty("CODPERG"), vo.getProperty("CODRESP") }));

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validaRespostaPadrao(event.getJdbcWrapper(), vo);

		// The timestamp and logged-in user are set before the type check, so they are written even
		// when limits are then zeroed.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

		JdbcWrapper jdbc = event.getJdbcWrapper();
		jdbc.openSession();
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT PER.TIPO, (SELECT COUNT(CODRESP) FROM TPQRES RES WHERE RES.CODPERG = PER.CODPERG) FROM TPQPER PER WHERE PER.CODPERG = ?");
		pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODPERG"));
		ResultSet rs = pstm.executeQuery();
		if (rs.next()) {
			String tipo = rs.getString(1);

			// For a TIPO of "7" or "8" the size and value limits are forced to zero. For "0" or
			// "1" ("Texto" per the message), a second answer is rejected once the subquery already
			// counts one or more.
			if ("7-8".indexOf(tipo) > -1) {
				vo.setProperty("TAMANHOMAX", BigDecimalUtil.valueOf(0L));
				vo.setProperty("VALORMAX", BigDecimalUtil.valueOf(0L));
				vo.setProperty("VALORMIN", BigDecimalUtil.valueOf(0L));
			} else if ("0-1".indexOf(tipo) > -1 && rs.getInt(2) > 0) {
				throw new MGEModelException("Perguntas do tipo 'Texto' só podem ter uma resposta.");
			}

		}
		inativarResposta(jdbc, vo, BEFORE_INSERT);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();

		// The default check runs only when PADRAO or SEQAGRUPA changes, because those are the only
		// inputs that can create a second default.
		if (mf.isModifingAny("PADRAO,SEQAGRUPA")) {
			validaRespostaPadrao(event.getJdbcWrapper(), vo);
		}

		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

		// The mandatory-question rule is checked only when ATIVO itself changes.
		if (mf.isModifingAny("ATIVO")) {
			inativarResposta(event.getJdbcWrapper(), vo, BEFORE_UPDATE);
		}
		mf.setReavaliate(true);
	}

	private void validaRespostaPadrao(JdbcWrapper jdbc, DynamicVO respostaVO) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		// Nothing is validated unless the answer is marked as default.
		if ("S".equals(respostaVO.getProperty("PADRAO"))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",
					new Object[] { respostaVO.getProperty("CODPERG") });

			// A question that cannot be found skips the type check but still goes through the
			// duplicate-default query.
			if (perguntaVO != null && !"3".equals(perguntaVO.getProperty("TIPO"))) {
				throw new MGEModelException("Só é permitido ter o check Padrão marcado, caso a pergunta seja do tipo Opções em colunas (Única escolha).");
			}

			BigDecimal codPerg = respostaVO.asBigDecimal("CODPERG");
			BigDecimal codResp = respostaVO.asBigDecimal("CODRESP");
			BigDecimal agrupamento = respostaVO.asBigDecimal("SEQAGRUPA");

			// CODRESP <> :CODRESP excludes the row being saved, so re-saving an existing default
			// does not conflict with itself.
			query.appendSql(" SELECT 1 FROM TPQRES WHERE PADRAO = 'S' AND CODPERG = :CODPERG AND CODRESP <> :CODRESP ");
			query.setNamedParameter("CODPERG", codPerg);
			query.setNamedParameter("CODRESP", codResp);

			// A null group is matched with IS NULL because SEQAGRUPA = NULL never matches. The
			// rule is therefore at most one default per question and group, with all ungrouped
			// answers forming one group.
			if (agrupamento == null) {
				query.appendSql(" AND SEQAGRUPA IS NULL ");
			} else {
				query.appendSql(" AND SEQAGRUPA = :AGRUPAMENTO ");
				query.setNamedParameter("AGRUPAMENTO", agrupamento);
			}

			ResultSet rs = query.executeQuery();

			if (rs.next()) {
				throw new MGEModelException("Já existe um padrão para este grupo de respostas.");
			}
		}

	}

	private void inativarResposta(JdbcWrapper jdbc, DynamicVO respostaVO, int acao) throws Exception {

		// Only answers being saved as inactive are checked.
		if ("N".equals(respostaVO.getProperty("ATIVO"))) {
			ResultSet rs = null;
			try {
				NativeSql query = new NativeSql(jdbc);

				BigDecimal codPerg = respostaVO.asBigDecimal("CODPERG");

				// COUNT always yields one row. Because of the OBRIGATORIA filter, the count is
				// zero both for a non-mandatory question and for a mandatory one without active
				// answers.
				query.appendSql("SELECT COUNT(RES.CODRESP) AS QTDRES");
				query.appendSql(" FROM TPQRES RES INNER JOIN TPQPER PER ON (RES.CODPERG = PER.CODPERG)");
				query.appendSql(" WHERE RES.ATIVO = 'S' AND");
				query.appendSql(" RES.CODPERG = :CODPERG AND");
				query.appendSql(" PER.OBRIGATORIA = 'S'");

				query.setNamedParameter("CODPERG", codPerg);
				rs = query.executeQuery();

				if (rs.next()) {
					// On update, a count of exactly 1 active answer on a mandatory question
					// rejects setting this one inactive.
					if (rs.getBigDecimal("QTDRES").compareTo(BigDecimal.ONE) == 0 && acao == BEFORE_UPDATE) {
						throw new MGEModelException("Pergunta obrigatória deve conter pelo menos uma resposta ativa.");
					} else if (rs.getBigDecimal("QTDRES").compareTo(BigDecimal.ZERO) == 0 && acao == BEFORE_INSERT) {

						PreparedStatement pstm = jdbc
								.getPreparedStatement("SELECT OBRIGATORIA FROM TPQPER PER WHERE PER.CODPERG = ?");
						pstm.setBigDecimal(1, (BigDecimal) respostaVO.getProperty("CODPERG"));
						rs = null;
						rs = pstm.executeQuery();

						if (rs.next()) {
							if (rs.getString("OBRIGATORIA").equals("S")) {
								throw new MGEModelException(
										"Pergunta obrigatória deve conter pelo menos uma resposta ativa.");
							}
						}
					}

				}

			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		}
	}

}
