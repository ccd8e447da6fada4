/*
 * Before a note header update, requests a limit release when the bonus notes of the header's
 * project add up to more than the project's LIMBONIF. It skips notes being confirmed as
 * complements. During confirmation it also skips notes whose CODTIPOPER equals the cupom fiscal
 * parameter. It runs only when com.usa.liberacao.limite is on. The total comes from a native
 * query, the release is processed by LiberacaoAlcadaHelper, and pending releases are added to the
 * rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ConfirmacaoBonifProjeto extends RegraAdapter {
	public ConfirmacaoBonifProjeto() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento) {
			return;
		} else {
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			if (confirmando) {
				// A missing parameter becomes zero, and the != 0 test keeps a zero CODTIPOPER from
				// matching it.
				int topImpressoraFiscal = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
				if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
					return;
				}
			}

			boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
			if (usaLiberacaoLimite) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				// Populates the detached header through its DAO before its TipoOperacao and
				// Projeto references are read below.
				dao.populateDeattachedValueObject(cabVO, null, true);

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				boolean validaLimiteBonificacaoPorProjeto = (Boolean) MGECoreParameter.getParameter("com.valida.bonificacao.projeto");
				// Validated only for movements other than "D", on a TOP flagged BONIFICACAO, and
				// only when com.valida.bonificacao.projeto is on.
				if (!"D".equals(cabVO.asString("TIPMOV")) && topVO.asBoolean("BONIFICACAO") && validaLimiteBonificacaoPorProjeto) {
					if (cabVO.asBoolean("RATEADO")) {
						// A note split by rateio only gets a message; no total is computed and no
						// release is requested.
						ctx.getBarramentoRegra().addMensagem("Limite de Bonificação por Projeto não pode ser usado com Rateio.");
					} else {
						JdbcWrapper jdbcWrapper = null;

						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							NativeSql sqlTotalProj = new NativeSql(jdbcWrapper);
							sqlTotalProj.addParameter((Object) cabVO.getProperty("CODPROJ"));
							StringBuffer query = new StringBuffer();
							// Sums VLRNOTA of the project's notes on bonus TOPs, with "D"
							// movements negated; "P" notes count only while PENDENTE is "S".
							query.append(" SELECT SUM(CAB.VLRNOTA * CASE WHEN CAB.TIPMOV = 'D' THEN -1 ELSE 1 END) AS TOTAL ");
							query.append(" FROM TGFCAB CAB ");
							query.append(" , TGFTOP TPO ");
							query.append(" WHERE CAB.CODPROJ = ? ");
							query.append("   AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
							query.append("   AND CAB.DHTIPOPER = TPO.DHALTER ");
							query.append("   AND TPO.BONIFICACAO = 'S' ");
							query.append("   AND (CAB.TIPMOV <> 'P' OR CAB.PENDENTE = 'S') ");
							query.append("   AND CAB.TIPMOV IN ('P','V','D') ");
							ResultSet rset = sqlTotalProj.executeQuery(query);
							double total = 0.0D;
							// SUM over no rows yields SQL NULL, which getDouble reads as 0.
							if (rset.next()) {
								total = rset.getDouble("TOTAL");
							}

							// A net negative total, for example 500 in bonus sales minus 700 in
							// returns giving -200, is treated as 0.
							if (total < 0.0D) {
								total = 0.0D;
							}

							DynamicVO projetoVO = cabVO.asDymamicVO("Projeto");
							double limite = projetoVO.asDouble("LIMBONIF");
							// Strictly greater: a total equal to LIMBONIF needs no release.
							if (total > limite) {
								BigDecimal chaveLiberacao = cabVO.asBigDecimal("NUNOTA");
								BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
								// The requester defaults to the logged user and is replaced by
								// AD_REQUISIT only when that column exists in TGFCAB and holds a
								// value.
								if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
										&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}

								// The release is keyed by NUNOTA on TGFCAB with event 28. It
								// carries LIMBONIF as the limit and the project total as the
								// value.
								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chaveLiberacao, "TGFCAB", 28,
										BigDecimalUtil.ZERO_VALUE, (String) null, BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
										BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
								liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
								liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
								LiberacaoAlcadaHelper.processarLiberacao(liberacao);
								if (liberacao.isPendente()) {
									ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
									ctx.getBarramentoRegra().addMensagem("Liberação de Limite de Bonificação por Projeto pendente.");
								}
							} else {
								// Within the limit, any request already recorded for the same
								// event and note is removed.
								LiberacaoAlcadaHelper.apagaSolicitacoEvento(28, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
							}
						} finally {
							// Closes the wrapper even if the query or release processing throws.
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				}

			}
		}
	}
}
