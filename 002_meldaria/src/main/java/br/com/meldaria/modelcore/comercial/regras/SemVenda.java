/*
 * Checks how long the partner on a note header (TGFCAB) has gone without a released order or sale,
 * before the header is inserted or updated. Depending on the result it warns, raises a release
 * request, or blocks the insert. Both hooks delegate to validarSemVenda. That method reads session
 * flags and parameters, queries earlier notes through a JDBC session that it closes itself, and
 * posts messages and release requests on the context's rule bus. Unless a release was already
 * granted or a new request was raised, it ends by asking LiberacaoAlcadaHelper to delete the
 * requests for event 9 on this note.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Regra de Verificacao Sem Venda (para saber se o cliente nao compra a um tempo)
 *
 */
public class SemVenda extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Insert passes isInativo=true. Later this turns a pending request into an error instead
		// of a message.
		validarSemVenda(true, false, ctx);//true,false
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Update passes isInativo=false and isEditando=true. An exceeded limit therefore only
		// warns here, and the first-negotiation message can appear.
		validarSemVenda(false, true, ctx);//false,true
	}

	private void validarSemVenda(boolean isInativo, boolean isEditando, ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento",
				false);
		// Complement notes that are being confirmed skip the whole check, including the final
		// cleanup of requests.
		if (confirmando && ehNotaComplemento) { return; }

		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			// A zero CODTIPOPER never matches. An unset parameter reads as zero, so it makes no
			// note skip the check.
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) { return; }
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Cleared when a release is already granted or a new request is raised. If it is still
		// true at the end, the stored requests for this note are deleted.
		boolean apagar = true;
		int limite = 0;
		int total = 0;

		if (!isEditando) {
			// On insert, any field being modified counts as editing. The flag is only used
			// together with isInativo below.
			isEditando = !ctx.getPrePersistEntityState().getModifingFields().isEmpty();
		}

		boolean liberado = false;
		// Consumer or cash-sale notes, as decided by ComercialUtils, skip the day check but still
		// reach the cleanup at the end.
		if (!ComercialUtils.consumidorOuAVistaDiasSemVenda(cabVO)) {

			// The sign matters: the absolute value is the day limit, a negative value only warns,
			// a positive value raises a release request, and zero disables the check. For example,
			// 60 with 75 idle days requests a release, while -60 with 75 only adds a message.
			final int diasSemVenda = ((BigDecimal) MGECoreParameter.getParameter("com.quantidade.dias.sem.venda"))
					.intValue();

			LiberacaoLimiteVO libVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 9,
					BigDecimalUtil.ZERO_VALUE);

			// A granted value above zero counts as approved. The day check is then skipped and the
			// existing requests are kept.
			if (libVO != null && BigDecimalUtil.getValueOrZero(libVO.getVLRLIBERADO()).doubleValue() > 0) {
				liberado = true;
				// Já existe liberação concedida: mantém as solicitações.
				apagar = false;
			}

			// Purchases, requisitions, and TIPMOV Z or T are not checked.
			if (!liberado && !ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))
					&& !"Z".equals(cabVO.asString("TIPMOV")) && !"T".equals(cabVO.asString("TIPMOV"))
					&& !ComercialUtils.ehRequisicao(cabVO.asString("TIPMOV"))) {

				if (diasSemVenda != 0 && (isInativo || isEditando)) {

					// dias desde a última negociação (pedido/venda liberado) do parceiro
					BigDecimal diasSemVendaQuery = null;
					BigDecimal vezes = null;
					JdbcWrapper jdbcWrapper = null;

					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						NativeSql nativeSql = new NativeSql(jdbcWrapper);

						StringBuffer query = new StringBuffer();

						// Dialect 1 uses the SQL Server DATEDIFF form. Other dialects subtract the
						// latest date from dbDate().
						if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
							query.append("SELECT DATEDIFF(day,Max(DTNEG),GETDATE()) as DIASSEMVENDA ");
						} else {
							query.append("SELECT dbDate() - Max(DTNEG) as DIASSEMVENDA ");
						}

						// An aggregate without GROUP BY returns one row. When no notes match,
						// VEZES is 0 and DIASSEMVENDA is null.
						query.append(" , count(1) as VEZES ");
						query.append("FROM TGFCAB CAB ");
						query.append("WHERE CAB.CODPARC = ? ");
						query.append(" AND CAB.TIPMOV IN ('P', 'V') ");
						// Excludes this note, so an update does not count itself as a previous
						// sale.
						query.append(" AND CAB.NUNOTA <> ? ");
						query.append(" AND CAB.STATUSNOTA = 'L' ");

						nativeSql.addParameter(cabVO.getProperty("CODPARC"));
						nativeSql.addParameter(cabVO.getProperty("NUNOTA"));

						ResultSet rset = nativeSql.executeQuery(query);

						if (rset.next()) {
							diasSemVendaQuery = rset.getBigDecimal("DIASSEMVENDA");
							vezes = rset.getBigDecimal("VEZES");
						}
					} finally {
						if (jdbcWrapper != null) {
							// Closed in finally so the session is released even when the query
							// throws.
							jdbcWrapper.closeSession();
						}
					}

					// Only on update: tells the user that the partner has no earlier released
					// order or sale.
					if (!isInativo && (diasSemVendaQuery == null && vezes == null
							|| (vezes != null && vezes.intValue() == 0))) {
						ctx.getBarramentoRegra().addMensagem("Primeira negociação registrada no Banco de dados.");
					}

					// Null days become zero, so a partner with no history never exceeds the limit.
					diasSemVendaQuery = diasSemVendaQuery == null ? BigDecimalUtil.ZERO_VALUE : diasSemVendaQuery;
					vezes = vezes == null ? BigDecimalUtil.ZERO_VALUE : vezes;
					// Se o parceiro ficou sem vender nos dias...
					if (diasSemVendaQuery.intValue() > Math.abs(diasSemVenda)) {
						String mensagem = "Parceiro a " + diasSemVendaQuery.intValue() + " dias sem negociar.";
						if (diasSemVenda < 0) {
							ctx.getBarramentoRegra().addMensagem(mensagem);
						} else {
							// limite and total go on the request as the allowed and actual day
							// counts, for example 60 and 75.
							apagar = false;
							limite = diasSemVenda;
							total = diasSemVendaQuery.intValue();

							// Requisitante: AD_REQUISIT da nota, se o campo existir e estiver preenchido;
							// caso contrário, o usuário atual.
							BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
							// AD_REQUISIT may not exist on TGFCAB, so the data dictionary is
							// checked before the field is read.
							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
								if (!BigDecimalUtil.isEmpty((BigDecimal) cabVO.asBigDecimal("AD_REQUISIT")))
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}

							LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),
									"TGFCAB", 9, BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite),
									BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE,
									codRequisit);

							solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
							solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
							// processarLiberacao decides whether the request stays pending. Only a
							// pending request produces a message or an error below.
							LiberacaoAlcadaHelper.processarLiberacao(solicitacao);
							boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter
									.getParameter("com.usa.liberacao.limite")).booleanValue();
							// When release limits are in use, a pending request is attached to the
							// rule bus instead of failing the save.
							if (usaLiberacaoLimite) {
								if (solicitacao.isPendente()) {
									ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
									ctx.getBarramentoRegra()
											.addMensagem(mensagem + " Há liberação pendente.");
								}
							} else {
								if (solicitacao.isPendente()) {
									if (diasSemVenda < 0) {
										ctx.getBarramentoRegra().addMensagem(mensagem);
									} else {
										// Without release limits, an insert is blocked with
										// CORE_E02238, while an update only adds the message.
										if (isInativo) {
											throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
													"CORE_E02238", new IllegalStateException(mensagem));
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
		}
		if (apagar) {
			// Nenhuma liberação concedida nem solicitada: apaga as solicitações deste evento.
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(9, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}
}
