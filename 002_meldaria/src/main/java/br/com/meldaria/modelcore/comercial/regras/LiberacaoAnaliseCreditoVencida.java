/*
 * Requires a current credit lookup for the note's partner on header insert and update when the
 * operation type has EXIGEANALISECRED = "S". The latest DTLIMITE from TSERACS is compared with
 * DTNEG. A missing or earlier limit produces a code-77 request on TGFCAB, while a valid one
 * deletes any stored request. Notes whose negotiation type has EXVENDAMAIS set are skipped when
 * fin.habilitar.servico.venda.mais is enabled.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class LiberacaoAnaliseCreditoVencida extends RegraAdapter {

	/**
	 * Shared static formatter, used only to put the expiry date into the request description.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {

		solicitaLibAnaliseCredito(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

		solicitaLibAnaliseCredito(ctx);
	}

	private void solicitaLibAnaliseCredito(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		// Both the parameter and the negotiation flag must be true for the early return; either
		// one false lets the check run.
		boolean isVendaMais = MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais") && cabVO.asBoolean("TipoNegociacao.EXVENDAMAIS");

		if (isVendaMais) {
			return;
		}

		DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		LiberacaoLimiteVO liberacaoVO;

		if ("S".equals(tipoOperacaoVO.asString("EXIGEANALISECRED"))) {
			Timestamp dtExpiracaoConsulta = this.getDataExpiracao(dwfEntityFacade, cabVO.asBigDecimal("CODPARC"));

			// A limit one day before DTNEG counts as expired; a limit equal to DTNEG is not
			// "before" and passes.
			if ((dtExpiracaoConsulta == null) || dtExpiracaoConsulta.before(cabVO.asTimestamp("DTNEG"))) {
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				String descricao = "Consulta no Serasa não realizada para o parceiro da nota. \nA TOP exige que seja feito a análise de risco.";

				// With a stored date, the lookup exists but has expired, so the description shows
				// that date instead of the not-performed text.
				if (dtExpiracaoConsulta != null) {
					descricao = "Consulta ao SERASA Vencida, data de vencimento: " + DDMMYYYY.format(dtExpiracaoConsulta);
				}

				// Header-level request: sequence zero, limit 0, total 1, current 1, liberador
				// zero, requested by the current user.
				LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB",
						77, BigDecimalUtil.ZERO_VALUE, descricao, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE,
						BigDecimalUtil.ZERO_VALUE, codRequisit);

				LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

				if (solicitacao.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
					ctx.getBarramentoRegra().addMensagem("TOP marcada para Sempre exigir liberação. Há liberação pendente.");
				}
			} else {
				// A valid lookup clears any earlier code-77 request for the note, but only when
				// one is found.
				liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 77,
						BigDecimalUtil.ZERO_VALUE);

				if (liberacaoVO != null) {
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(77, cabVO.asBigDecimal("NUNOTA"),
							"TGFCAB");
				}
			}
		}
	}

	/**
	 * Reads DTLIMITE of the partner's row with the highest NUCONSULTA; returns null when the
	 * partner has no rows or the column is null. Any failure is rethrown wrapped and registered as
	 * CORE_E00862.
	 */
	private Timestamp getDataExpiracao(EntityFacade dwfEntityFacade, BigDecimal codParc) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DTLIMITE");
			sql.appendSql("  FROM TSERACS");
			sql.appendSql(" WHERE ");
			sql.appendSql("		  CODPARC =:CODPARC");
			sql.appendSql("   AND NUCONSULTA = ");
			sql.appendSql("                  (SELECT MAX (NUCONSULTA) AS CONSULTA ");
			sql.appendSql("                     FROM TSERACS ");
			sql.appendSql("                    WHERE ");
			sql.appendSql("                        CODPARC =:CODPARC");
			sql.appendSql("                  )");

			sql.setNamedParameter("CODPARC", codParc);
			rs = sql.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return rs.getTimestamp("DTLIMITE");
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00862", new Exception(e));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
