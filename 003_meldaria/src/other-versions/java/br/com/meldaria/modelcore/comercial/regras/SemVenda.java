/*
 * Before a note header is inserted or updated, measures how many days the partner has gone without
 * another P or V note with STATUSNOTA L. Past the configured limit, it warns, raises an event 9
 * approval request, or blocks the note. It skips complementary notes during confirmation and the
 * fiscal-coupon operation type. It also leaves unchecked notes where consumidorOuAVista is true,
 * purchases, Z, T, requisitions, notes already approved with a positive value, and a zero day
 * parameter. Unless a request was raised or an approval found, the note's event 9 request is
 * deleted at the end.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class SemVenda extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Insert passes true and false; update passes false and true. The first flag decides below
		// whether a pending request throws or only warns.
		validarSemVenda(true, false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarSemVenda(false, true, ctx);
	}

	/**
	 * Valida a quantidade de dias que o parceiro está sem negociar.
	 *
	 * @param isInativo
	 *            - indica se deve validar um parceiro inativo
	 * @param isEditando
	 *            - indica se a nota está sendo editada
	 * @param ctx
	 *            - contexto da regra
	 */
	private void validarSemVenda(boolean isInativo, boolean isEditando, ContextoRegra ctx) throws Exception {

        boolean confirmando = JapeSession
                .getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession
                .getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        if (confirmando) {
            if (ehNotaComplemento) {
                return;
            }
        }

        final DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        if (confirmando) {
            int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
            if (cabVO.asInt("CODTIPOPER") != 0) {
                if (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
                    return;
                }
            }

        }
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean apagar = true;
		String mensagem;

		int limite = 0;
		int total = 0;

		if (!isEditando) {
			// On insert the second flag turns true when any field is being modified.
			isEditando = !ctx.getPrePersistEntityState().getModifingFields().isEmpty();
		}

		if (!ComercialUtils.consumidorOuAVista(cabVO)) {
			// The sign of the parameter picks the mode: negative only warns and positive raises an
			// approval request. Its absolute value is the day limit, and zero turns the check off.
			int diasSemVenda = ((BigDecimal) MGECoreParameter.getParameter("com.quantidade.dias.sem.venda")).intValue();

			// Carrega liberação de alçada para a nota em questão
			boolean liberado = false;
			// An existing event 9 approval with a released value above zero counts as approved.
			// The query is skipped and the request is kept.
			final LiberacaoLimiteVO libVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 9,
					BigDecimalUtil.ZERO_VALUE);
			// Verifica se existe algum limite já liberado
			if ((libVO != null) && BigDecimalUtil.getValueOrZero(libVO.getVLRLIBERADO()).doubleValue() > 0) {
				liberado = true;
				apagar = false;
			}

			if (!liberado && (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) && (!"Z".equals(cabVO.asString("TIPMOV")))
					&& (!"T".equals(cabVO.asString("TIPMOV"))) && (!ComercialUtils.ehRequisicao(cabVO.asString("TIPMOV"))) && (diasSemVenda != 0)
					&& (isInativo || isEditando)) {
				BigDecimal diasSemVendaQuery = null;
				BigDecimal vezes = null;

				JdbcWrapper jdbcWrapper = null;
				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					NativeSql nativeSql = new NativeSql(jdbcWrapper);

					StringBuffer query = new StringBuffer();
					// The day difference is computed in SQL: DATEDIFF for dialect 1, otherwise
					// dbDate() minus the latest DTNEG.
					int dataBase = dwfEntityFacade.getDSDescriptor().getDialect();
					// Dialeto 1: SQL Server
					if (dataBase == 1) {
						query.append("SELECT DATEDIFF(day,Max(DTNEG),GETDATE()) as DIASSEMVENDA ");
					} else {
						query.append("SELECT dbDate() - Max(DTNEG) as DIASSEMVENDA ");
					}
					query.append(" , count(1) as VEZES ");
					query.append("FROM TGFCAB CAB ");
					query.append("WHERE CAB.CODPARC = ? ");
					query.append(" AND CAB.TIPMOV IN ('P', 'V') ");
					// The note being saved is excluded, so only the partner's other notes count.
					query.append(" AND CAB.NUNOTA <> ? ");
					query.append(" AND CAB.STATUSNOTA = 'L' ");

					nativeSql.addParameter((Object) cabVO.getProperty("CODPARC"));
					nativeSql.addParameter((Object) cabVO.getProperty("NUNOTA"));

					ResultSet rset = nativeSql.executeQuery(query);
					if (rset.next()) {
						diasSemVendaQuery = rset.getBigDecimal("DIASSEMVENDA");
						vezes = rset.getBigDecimal("VEZES");
					}
				} finally {
					if (jdbcWrapper != null) {
						jdbcWrapper.closeSession();
					}
				}

				// Update only. When the partner has no other counted note, VEZES is 0 (or both
				// columns are null), so a first-negotiation message is added.
				if (!isInativo && ((diasSemVendaQuery == null && vezes == null) || (vezes != null && vezes.intValue() == 0))) {
					ctx.getBarramentoRegra().addMensagem("Primeira negociação registrada no Banco de dados.");
				}

				// Nulls default to zero, so a partner with no earlier note never passes the limit.
				diasSemVendaQuery = (diasSemVendaQuery == null) ? BigDecimalUtil.ZERO_VALUE : diasSemVendaQuery;
				vezes = (vezes == null) ? BigDecimalUtil.ZERO_VALUE : vezes;

				// Example: a parameter of -30 with 45 days only adds a warning. A parameter of 30
				// with 45 days raises a request with limit 30 and total 45.
				if (diasSemVendaQuery.intValue() > Math.abs(diasSemVenda)) {
					mensagem = new StringBuilder("Parceiro a ").append(diasSemVendaQuery.intValue()).append(" dias sem negociar.").toString();
					if (diasSemVenda < 0) {
						ctx.getBarramentoRegra().addMensagem(mensagem);

					} else {
						apagar = false;
						limite = diasSemVenda;
						total = diasSemVendaQuery.intValue();

						// Caso o campo AD_REQUISIT esteja preenchido, seta o código do usuário do requisitante para cria liberação para o mesmo.
						BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
						// The requester defaults to the logged-in user. It is replaced by
						// AD_REQUISIT only when that column exists in TGFCAB and holds a non-empty
						// value.
						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
								&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}

						// The request stores the allowed days as its limit and the actual days as
						// its current value, then takes the note's cost center and operation type.
						LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 9, BigDecimalUtil.ZERO_VALUE, "",
								BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
						solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
						solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

						boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
						// With limit approval on, a pending request goes to the rule bus and the
						// note proceeds with a warning. With it off, a pending request throws on
						// insert and only warns on update.
						if (usaLiberacaoLimite) {
							if (solicitacao.isPendente()) {
								ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
								ctx.getBarramentoRegra().addMensagem(
										new StringBuilder(String.valueOf(mensagem)).append(" Há liberação pendente.").toString());
							}
						} else {
							if (solicitacao.isPendente()) {
								if (diasSemVenda < 0) {
									ctx.getBarramentoRegra().addMensagem(mensagem);
								} else {
									if (isInativo) {
										throw new IllegalStateException(mensagem);
									} else {
										ctx.getBarramentoRegra().addMensagem(mensagem);
									}
								}
							}
						}
					}
				}
			}
		}
		// Also true for negative-parameter warnings, so those never keep an event 9 request.
		if (apagar) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(9, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}
}
