/*
 * Runs before insert and update of a note header. It checks the partner's overdue debt and credit
 * blocks and manages release event 8 for the note in TGFCAB. The checks apply to movement types V,
 * P and L that have both a negotiation type and a partner. Negotiation types not allowed for
 * consumers are rejected, and overdue debt either produces a warning or a release request through
 * LiberacaoAlcadaHelper. Credit sales are refused when the partner is blocked, or, with the matrix
 * parameter on, when its matrix partner is blocked, unless the sale is exempt.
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

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// Insert passes editando=false, which by itself is enough to run the overdue check below.
		validarAtraso(ctx, false);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarAtraso(ctx, true);
	}

	private void validarAtraso(ContextoRegra ctx, boolean editando) throws Exception {

		// Both session flags default to false when absent. Confirming a complement note skips the
		// whole rule.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if ((confirmando) && (ehNotaComplemento)) {
			return;
		}

		PrePersistEntityState cabState = ctx.getPrePersistEntityState();
		DynamicVO cabVO = cabState.getNewVO();
		// These values are captured before the VO is populated below. trocandoTipNeg and
		// jaConfirmado widen the cases in which an edit re-checks debt.
		boolean trocandoTipNeg = cabState.getModifingFields().isModifing("CODTIPVENDA");
		boolean jaConfirmado = "L".equals(cabVO.asString("STATUSNOTA"));
		boolean ehPedido = "P".equals(cabVO.asString("TIPMOV"));

		// The cupom-fiscal operation type is skipped only while confirming, and never when
		// CODTIPOPER is zero.
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
					.intValue();
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
				return;
			}
		}

		// Obtem o valor das chaves primárias
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		// indexOf finds the movement letter inside "V-P-L". Other types go to the else branch,
		// which only deletes the event-8 request.
		if (("V-P-L".indexOf(cabVO.asString("TIPMOV")) != -1) && (cabVO.asInt("CODTIPVENDA") != 0)
				&& (cabVO.asInt("CODPARC") != 0)) {

			// Não permite escolher um Tipo de Negociação que não pode ser utilizado com
			// consumidor enquanto o Parceiro for classificado como Consumidor.

			if ((!tipoNegociacaoVO.asBoolean("PODECONSUMIDOR")) && ("C"
					.equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO)))) {
				// The event-8 request is deleted before the error is raised.
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");

				throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04508", new IllegalStateException(
						"Tipo de Negociação não pode ser usado para Parceiro com 'Classificação ICMS' igual a Consumidor.")));
			}

			boolean apagarSolicitacaoEvento = true;
			boolean trocandoParceiro = false;

			DynamicVO oldCabVO = (DynamicVO) cabState.getOldVO();
			if (oldCabVO != null) {
				// A partner change is detected only when an old VO exists, so on insert it stays
				// false.
				trocandoParceiro = oldCabVO.asBigDecimalOrZero("CODPARC")
						.compareTo(cabVO.asBigDecimalOrZero("CODPARC")) != 0;
			}

			if (trocandoParceiro) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

			// The overdue check runs when confirming, on insert, when an already confirmed note
			// (STATUSNOTA "L") changes partner, or when a confirmed order changes negotiation
			// type. It also requires a nonzero operation type and VALIDAATRASO not equal to "N".
			if ((confirmando || (!editando) || ((trocandoParceiro) && (jaConfirmado)) || ((trocandoTipNeg) && (ehPedido)
					&& jaConfirmado))
					&& (cabVO.asInt("CODTIPOPER") != 0) && (!"N".equals(tipoOperacaoVO.asString("VALIDAATRASO")))) {

				// The base date is the current day with its time cleared, and it is used for both
				// the debt lookup and the day count.
				Timestamp dtBase = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

				// A partner without CODEMP takes the note's company before the debt lookup.
				if (BigDecimalUtil.isEmpty(parceiroVO.asBigDecimal("CODEMP"))) {
					parceiroVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
				}

				AtrasoHelpper.DadosAtraso atraso = AtrasoHelpper.getAtrasoParceiro(parceiroVO, dtBase);

				if (atraso.getDebito() > 0.0D) {

					SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
					DecimalFormat fmtVlr = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
					// The pattern is applied with pt-BR symbols, so 1234.5 prints as "1.234,50".
					fmtVlr.applyLocalizedPattern("###.##0,00");

					String mensagem = "Cliente em atraso desde o dia " + fmtData.format(atraso.getDtVenc())
							+ ".\nTotal atrasado: " + fmtVlr.format(atraso.getDebito()) + ".";

					// Only a warning is added when VALIDAATRASO is "A", on insert, or for consumer
					// or cash notes. Any other case goes to a release request.
					if ((("A".equals(tipoOperacaoVO.asString("VALIDAATRASO"))) || (!editando)
							|| (ComercialUtils.consumidorOuAVista(cabVO)))) {
						ctx.getBarramentoRegra().addMensagem(mensagem);
					} else {

						double limite = 0.0D;
						double total = 0.0D;
						boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
						if (usaLiberacaoLimite) {
							// total is TimeUtils.getDifference between the base date and the due
							// date and is sent as the request value, while limite stays 0.
							total = TimeUtils.getDifference(dtBase, atraso.getDtVenc());

							// Only this branch clears the flag, so only a request made here
							// survives the deletion step further down.
							apagarSolicitacaoEvento = false;

							BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil
									.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}

							LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
									(BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE,
									"", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
									BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
							liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
							liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);
							if (liberacao.isPendente()) {
								ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
								ctx.getBarramentoRegra()
										.addMensagem(mensagem + " Há liberação pendente.");
							}
						} else {
							// Without the limit parameter, the request carries observation
							// "Atraso" with zero limit and zero value.
							total = 0.0D;

							BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (!BigDecimalUtil
									.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}

							LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
									(BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE,
									"Atraso", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
									BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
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

			// Runs even when no debt was found or the check was skipped, so an earlier event-8
			// request is dropped in those cases.
			if (apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

			// The stored event-8 release is read only when confirming an edited note. REPROVADO
			// "S" stops the confirmation.
			if ((editando) && (confirmando)) {
				LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(
						(BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE);

				// verificar se a solicitação de liberação de atraso foi reprovada
				if ((liberacaoVO != null) && ("S".equals(liberacaoVO.getREPROVADO()))) {

					throw ((IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04509",
							new IllegalStateException("Solicitação de Liberação de Atraso reprovada.")));
				}

			}

			DynamicVO tipNegVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");

			// The block reason is shown whenever it is filled, even for a partner that is not
			// blocked.
			if (StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) != null) {
				String msg = "Cód. Parceiro: " + parceiroVO.asBigDecimalOrZero("CODPARC") + " - "
						+ parceiroVO.asString("NOMEPARC");
				ctx.getBarramentoRegra().addMensagem(msg + " - " + parceiroVO.asString("MOTBLOQ"));
			}
			// A blocked partner passes when there is no negotiation type, when SUBTIPOVENDA is
			// found in "1-7-8", or when the name is CONSUMIDOR in any case. That return also skips
			// the matrix check.
			if (parceiroVO.asBoolean("BLOQUEAR")) {
				if ((tipNegVO == null)
						|| ("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) != -1)
						|| ("CONSUMIDOR".equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase()))) {
					return;
				}
				String motivoBloqueio = StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) == null
						? "Motivo não informado"
						: "Motivo: " + parceiroVO.asString("MOTBLOQ");
				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04511",
						new Exception("Venda à prazo bloqueada.\n" + motivoBloqueio)));
			}

			// The matrix check needs the parameter on and a matrix code that is nonzero and
			// different from the partner's own code.
			if ((!(boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz"))
					|| (parceiroVO.asInt("CODPARCMATRIZ") == 0) || (parceiroVO.asInt("CODPARCMATRIZ") == parceiroVO
					.asInt("CODPARC"))) {
				return;
			}

			DynamicVO parcMatriz = (DynamicVO) parceiroVO.asDymamicVO("ParceiroMatriz");

			if (!parcMatriz.asBoolean("BLOQUEAR")) {
				return;
			}

			// The same exemptions as the partner block apply here, written in negated form.
			if ((tipNegVO != null) && ("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) == -1)
					&& (!"CONSUMIDOR"
					.equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase()))) {
				String motivoBloqueio = StringUtils.getEmptyAsNull(parcMatriz.asString("MOTBLOQ")) == null
						? "Motivo não informado"
						: "Motivo: " + parcMatriz.asString("MOTBLOQ");
				throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04510", new Exception(
						"Venda à prazo bloqueada pela Matriz.\n" + motivoBloqueio)));
			}

		} else {

			// Notes outside V, P and L, or with no negotiation type or no partner, only lose their
			// event-8 request.
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");

		}
	}

}
