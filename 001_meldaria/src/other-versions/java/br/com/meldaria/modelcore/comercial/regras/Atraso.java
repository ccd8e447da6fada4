/*
 * Checks, before a note header is inserted or updated, whether its partner is overdue or blocked,
 * and manages approval requests for event 8 on TGFCAB. Confirming a complement note, or confirming
 * with the TOP configured for fiscal coupon printing, skips everything. Outgoing notes (TIPMOV V,
 * P or L with a negotiation type and a partner) first have their negotiation type checked against
 * consumer ICMS classification. Overdue debt is then evaluated, producing either a message or an
 * approval request. Pending requests are otherwise cleared, a rejected request blocks confirmation
 * of an edited note, and the partner or its matrix blocking credit sales raises an error. Requests
 * for every other note are deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.AtrasoHelpper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Atraso extends RegraAdapter {

	/**
	 * Chama a regra ao inserir um item.
	 *
	 * @param contexto - Contexto.
	 */
	@Override
	public void beforeInsert(ContextoRegra contexto) throws Exception {
		// The editing flag is false on insert and true on update. It decides both when overdue
		// debt is checked and how it is reported.
		validarAtraso(contexto, false);
	}

	/**
	 * Chama a regra ao atualizar um item.
	 *
	 * @param contexto - Contexto.
	 */
	@Override
	public void beforeUpdate(ContextoRegra contexto) throws Exception {
		validarAtraso(contexto, true);
	}

	private void validarAtraso(ContextoRegra ctx, boolean editando) throws Exception {
		// Se o usuário estiver confirmando a nota atual e for uma complemento, não faz
		// sentido validar o atraso do parceiro
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento) {
			return;
		}

		// Cabeçalho da nota em edição.
		PrePersistEntityState cabState = ctx.getPrePersistEntityState();
		DynamicVO cabVO = cabState.getNewVO();

		// O tipo de negociação foi alterado na edição?
		boolean trocandoTipNeg = cabState.getModifingFields().isModifing("CODTIPVENDA");

		// A nota já estava confirmada? Só faz sentido processar este campo se o usuário não estiver confirmando agora
		boolean jaConfirmado = "L".equals(cabVO.asString("STATUSNOTA"));
		// jaConfirmado, ehPedido and trocandoTipNeg together let an already-confirmed order be
		// rechecked when its negotiation type changes during an edit.
		boolean ehPedido = "P".equals(cabVO.asString("TIPMOV"));

		if (confirmando) {
			BigDecimal topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"));
			// The parameter defaults to zero when unset, and a CODTIPOPER of 0 never matches. This
			// return also skips the request cleanup below.
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal.intValue()) {
				return;
			}
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		// Evita processar notas que não são de saída.
		if ((("V-P-L".indexOf(cabVO.asString("TIPMOV")) != -1) && (cabVO.asInt("CODTIPVENDA") != 0)) && (cabVO.asInt("CODPARC") != 0)) {
			if (!tipoNegociacaoVO.asBoolean("PODECONSUMIDOR") && "C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))) {
				// Removes this note's event-8 requests before the error is raised.
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04508", new IllegalStateException("Tipo de Negociação não pode ser usado para Parceiro com 'Classificação ICMS' igual a Consumidor."));
			}

			// Stays true unless the limit-release path below processes a request, so existing
			// event-8 requests are deleted whenever that path was not taken.
			boolean apagarSolicitacaoEvento = true;

			// Verifica atraso do parceiro se a TOP valida o atraso
			if (confirmando || !editando || (trocandoTipNeg && ehPedido && jaConfirmado)) {

				// An overdue check requires a non-zero TOP whose VALIDAATRASO is not N.
				if (cabVO.asInt("CODTIPOPER") != 0 && !"N".equals(tipoOperacaoVO.asString("VALIDAATRASO"))) {
					// Debt is measured against today with the time cleared.
					Timestamp dtBase = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
					AtrasoHelpper.DadosAtraso atraso = AtrasoHelpper.getAtrasoParceiro(parceiroVO, dtBase);

					if (atraso.getDebito() > 0.) {
						SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
						DecimalFormat fmtVlr = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
						// Formats with Brazilian symbols, so 1234.5 prints as "1.234,50".
						fmtVlr.applyLocalizedPattern("###.##0,00");

						String mensagem = "Cliente em atraso desde o dia " + fmtData.format(atraso.getDtVenc()) + ".\nTotal atrasado: " + fmtVlr.format(atraso.getDebito()) + ".";
						// Only a warning is produced for TOP mode A, on insert, or for consumer or
						// cash-sale notes. An edit outside these cases goes through an approval
						// request.
						if (("A".equals(tipoOperacaoVO.asString("VALIDAATRASO"))) || (!editando) || (ComercialUtils.consumidorOuAVista(cabVO))) {
							ctx.getBarramentoRegra().addMensagem(mensagem);
						} else {
							double limite = 0.0D;
							double total = 0.0D;

							boolean usaLiberacaoLimite = (boolean) ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite"));
							if (usaLiberacaoLimite) {
								// With limit release enabled, the time difference between today
								// and the due date becomes the request's total.
								total = TimeUtils.getDifference(dtBase, atraso.getDtVenc());
								apagarSolicitacaoEvento = false;
								BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
								// The requester is the logged user, unless the TGFCAB column
								// AD_REQUISIT exists and holds a value on this note.
								if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
										&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {

									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}
								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE,
										codRequisit);

								liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
								liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

								LiberacaoAlcadaHelper.processarLiberacao(liberacao);
								// Pending requests are attached to the rule bus along with the
								// overdue message.
								if (liberacao.isPendente()) {
									ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
									ctx.getBarramentoRegra().addMensagem(mensagem + " Há liberação pendente.");
								}
							} else {
								// On this path the flag above stays true, so event-8 requests for
								// the note are deleted after this request is processed.
								total = 0.0;

								BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
								if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
										&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}
								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE, "Atraso", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE,
										codRequisit);

								liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
								liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

								LiberacaoAlcadaHelper.processarLiberacao(liberacao);
								if (liberacao.isPendente()) {
									ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
									ctx.getBarramentoRegra().addMensagem("Liberação de atraso pendente.");
								}
							}
						}
					}
				}
			}

			if (apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

			// Only an edit that is also a confirmation checks whether the stored request was
			// rejected.
			if (editando && confirmando) {
				// Verifica se a liberação foi reprovada
				LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE);
				if ((liberacaoVO != null) && ("S".equals(liberacaoVO.getREPROVADO()))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04509", new IllegalStateException("Solicitação de Liberação de Atraso reprovada."));
				}
			}

			DynamicVO tipNegVO = cabVO.asDymamicVO("TipoNegociacao");

			// A block reason is shown as a message even when the partner is not blocked.
			if (StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) != null) {
				ctx.getBarramentoRegra().addMensagem(parceiroVO.asString("MOTBLOQ"));
			}

			// A blocked partner is rejected unless the negotiation is missing, its SUBTIPOVENDA is
			// 1, 7 or 8, or the partner's name is CONSUMIDOR in any case.
			if (parceiroVO.asBoolean("BLOQUEAR")) {
				if (tipNegVO != null) {
					if (("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) == -1)) {
						if (!"CONSUMIDOR".equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase())) {
							String motivoBloqueio = ((StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) == null) ? "Motivo não informado" : ("Motivo: " + parceiroVO.asString("MOTBLOQ")));
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04511", new Exception("Venda à prazo bloqueada.\n" + motivoBloqueio));
						}
					}
				}
			} else if (((boolean) ((Boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz"))) && (parceiroVO.asInt("CODPARCMATRIZ") != 0) && (parceiroVO.asInt("CODPARCMATRIZ") != parceiroVO.asInt("CODPARC"))) {
				// Checked only for an unblocked partner when the parameter is on and the partner
				// has a matrix other than itself. It uses the matrix's block flag and reason but
				// the partner's own name.
				DynamicVO parcMatriz = parceiroVO.asDymamicVO("ParceiroMatriz");

				if (parcMatriz.asBoolean("BLOQUEAR")) {
					if (tipNegVO != null) {
						if (("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) == -1)) {
							if (!"CONSUMIDOR".equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase())) {
								String motivoBloqueio = ((StringUtils.getEmptyAsNull(parcMatriz.asString("MOTBLOQ")) == null) ? "Motivo não informado" : ("Motivo: " + parcMatriz.asString("MOTBLOQ")));
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04510", new Exception("Venda à prazo bloqueada pela Matriz.\n" + motivoBloqueio));
							}
						}
					}
				}
			}
		} else // Apaga as solicitações de liberação de atraso da nota.
		{
			// Notes outside the outgoing-sale condition lose any event-8 requests.
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}

	}
}
