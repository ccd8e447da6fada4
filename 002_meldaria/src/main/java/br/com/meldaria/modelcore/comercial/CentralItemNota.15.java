package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.VariacaoPrecoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class CentralItemNota {
	
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	
	
	
	public static void validarVariacaoVlrUnit(EntityFacade dwfEntityFacade, DynamicVO topVO, DynamicVO itemVO, ContextoRegra ctx) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsNotaOrigem = null;
		// This stays false unless the WMS parameter is on.
		Boolean simulaConfirmacao = false;
		
		Boolean paramSolicitaLibEnvioRecebWMS = MGECoreParameter.getParameterAsBoolean("mge.comercial.sempre.solicita.lib.envio.receb.wms");
		Boolean isFromWMS = JapeSession.getPropertyAsBoolean("mgewms.recebimento.mercadoria.lote", false);
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNotaOrigem = new NativeSql(jdbc);
			queNotaOrigem.loadSql(CentralItemNota.class, "queNotaOrigemPedido.sql");
			queNotaOrigem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queNotaOrigem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			
			String campoOrigem = "VLRUNIT";
			String campoDestino = "VLRUNIT";
			
			if (paramSolicitaLibEnvioRecebWMS) {
				simulaConfirmacao = JapeSession.getPropertyAsBoolean("Wms.simula.confirmacao.nota", false);
			}
			
			// The placeholder must be replaced before the query runs. Whenever an expression is
			// injected, the origin column becomes VLRUNITLIQ; otherwise both sides compare
			// VLRUNIT.
			if (!"L".equals(topVO.asString("CONFVLREVENT68"))) {
				VariacaoPrecoUtil.CampoVariacaoPreco vp = VariacaoPrecoUtil.buildVariacaoPreco();
				if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM) {
					StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
							buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(),
							true);
					campoOrigem = "VLRUNITLIQ";
				} else if (vp.getTipoVariacao() == VariacaoPrecoUtil.TipoVariacaoPreco.ORIGEM_DESTINO) {
					StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
							buildExpressaoOrigem(dwfEntityFacade, jdbc, vp.getCampoOrigem()), queNotaOrigem.getSqlBuf(),
							true);
					campoOrigem = "VLRUNITLIQ";
					campoDestino = vp.getCampoDestino();
				}
			} else {
				// Preço líquido.
				campoOrigem = "VLRUNITLIQ";
				StringUtils.replaceString("/*CAMPO_VALIDACAOEVT68*/",
						buildExpressaoOrigem(dwfEntityFacade, jdbc, campoOrigem), queNotaOrigem.getSqlBuf(), true);
			}
			
			rsNotaOrigem = queNotaOrigem.executeQuery();
			// With no origin order row, there is nothing to compare.
			if (!rsNotaOrigem.next()) {
				return;
			}
			
			BigDecimal valorUnitOrigem = rsNotaOrigem.getBigDecimal(campoOrigem);
			BigDecimal vlrDescontoUnitario = BigDecimal.ZERO;
			// The discount is subtracted only for the net-price setting "L". It is spread per unit
			// and rounded to 2 places, e.g. VLRDESC 10 over QTDNEG 3 gives 3.33.
			if ("L".equals(topVO.asString("CONFVLREVENT68")) && itemVO.asBigDecimal("VLRDESC").compareTo(BigDecimal.ZERO) > 0) {
				vlrDescontoUnitario = BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX), 2);
			}
			// Kept at 9 decimals for the percentage and the limit check. Example: destination
			// 10.004 against origin 10.00 gives 0.004 here.
			BigDecimal diferencaVlrUnitReal = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(vlrDescontoUnitario).subtract(valorUnitOrigem), 9);
			// Rounded to 2 decimals, so the 0.004 example becomes 0.00 and counts as no variation.
			// This value is also recorded as the request's current value.
			BigDecimal diferencaVlrUnitArred = BigDecimalUtil.getRounded(itemVO.asBigDecimal(campoDestino).subtract(vlrDescontoUnitario).subtract(valorUnitOrigem), 2);
			
			// Se a diferença do valor unitário for zero, remove as solicitações não liberadas e sai.
			if (diferencaVlrUnitArred.compareTo(BigDecimal.ZERO) == 0) {
				// A zero variation clears earlier unreleased requests for this item and event 68.
				LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"), 68);
				return;
			}
			
			BigDecimal percVarVlrUnit = BigDecimal.ZERO;
			MathContext math = BigDecimalUtil.MATH_CTX;
			
			/*
			 * Se o percentual de tolerância for maior que zero, vamos converter a diferença para percentual e verificar se pode liberar a nota pois é menor que a tolerância
			 * configurada na TOP. Se não estiver dentro da tolerância, ou a tolerância for zero, vamos continuar apresentando a mensagem.
			 */
			if (topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT").compareTo(BigDecimal.ZERO) > 0) {
				// A zero origin price cannot be divided, so it is treated as a 100% variation.
				if (BigDecimal.ZERO.compareTo(valorUnitOrigem) != 0) {
					percVarVlrUnit = diferencaVlrUnitReal.divide(valorUnitOrigem, math)
							.multiply(BigDecimalUtil.CEM_VALUE, math);
				} else {
					percVarVlrUnit = BigDecimalUtil.CEM_VALUE;
				}
				
				// compareTo < 1 means a variation equal to the tolerance still passes. Example:
				// origin 50, difference 1 gives 2%, which passes with a tolerance of 2.
				if (BigDecimalUtil.getRounded(percVarVlrUnit, 9).abs()
						.compareTo(BigDecimalUtil.getRounded(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"), 9)) < 1) {
					return;
				}
				
				// The direction filter only runs when the TOP tolerance is above zero. With 1, a
				// negative variation (price below the order) passes; with 2, a positive one
				// passes.
				Integer validaDiferencaPara = topVO.asInt("CONFVALEVENT68");
				int validaMaior = 1;
				int validaMenor = 2;
				if ((percVarVlrUnit.signum() == -1 && validaDiferencaPara == validaMaior)
						|| (percVarVlrUnit.signum() == 1 && validaDiferencaPara == validaMenor)) {
					return;
				}
			}
			
			// The sign is dropped only after the direction checks, so the limits below compare
			// magnitudes.
			diferencaVlrUnitReal = diferencaVlrUnitReal.abs();
			diferencaVlrUnitArred = diferencaVlrUnitArred.abs();
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			String tipoEvento = "V"; // Por padrão o tipo do evento é por valor.
			BigDecimal valorLimite = BigDecimal.ZERO;
			// If no limit record is found, type "V" with limit zero remains, and the limit check
			// below can never pass.
			try {
				// Busca o limite de liberação do usuário.
				// Retorna o limite de variação do preço (TIPOEVENTO e LIMITE).
				DynamicVO limiteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao",
						new Object[] { codUsu, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(68L) });
				tipoEvento = limiteVO.asString("TIPOEVENTO");
				valorLimite = limiteVO.asBigDecimalOrZero("LIMITE");
			} catch (FinderException e) {
				// Nota: Somente não encontrará o acesso para permitir a variação do preço.
			}
			
			// A percentage limit is turned into currency over the origin price, e.g. 5% of 20.00
			// gives 1.00.
			if ("P".equals(tipoEvento)) {
				// A variação permitida para o usuário, está com tipo Percentual.
				valorLimite = BigDecimalUtil.getRounded(valorLimite
						.multiply(valorUnitOrigem, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
			}
			// Verifica se o limite de alçada do evento é suficiente para a variação do
			// preço ou o limite de alçada é zero.
			if (valorLimite.compareTo(BigDecimal.ZERO) != 0 && valorLimite.compareTo(diferencaVlrUnitReal) > -1 && !simulaConfirmacao) {
				// O usuário tem alçada para o evento e o valor limite para a liberação é
				// suficiente então não faz nada.
				return;
			}
			// A variação é superior ao valor limite para liberação.

			if (!simulaConfirmacao && paramSolicitaLibEnvioRecebWMS && isFromWMS) {
				return;
			}
						
			StringBuffer mensagemObs = new StringBuffer();
			mensagemObs.append("Houve divergência no valor unitário do produto: \n");
			mensagemObs.append("Ped. orig. " + rsNotaOrigem.getBigDecimal("NUNOTAORIG"));
			mensagemObs.append(" Prod. " + itemVO.asBigDecimalOrZero("CODPROD"));
			mensagemObs.append(" - " + itemVO.asString("Produto.DESCRPROD"));
			if (!StringUtils.isEmpty(itemVO.asString("Produto.COMPLDESC")))
				mensagemObs.append(" - " + itemVO.asString("Produto.COMPLDESC"));

			mensagemObs.append(", \nVariação de ");

			if ("P".equals(tipoEvento))
				mensagemObs.append(percVarVlrUnit + "%");
			else
				mensagemObs.append("R$ " + BigDecimalUtil.formatCurrency(diferencaVlrUnitReal, 2));

			mensagemObs.append(" (Nota: ").append("R$").append(BigDecimalUtil.formatCurrency(itemVO.asBigDecimal("VLRUNITLIQ"), 2))
					.append(" / ").append(" Pedido:").append("R$").append(BigDecimalUtil.formatCurrency(valorUnitOrigem, 2)).append(")");

			// Valor limite para liberação, pela tolerância percentual da TOP.
			BigDecimal vlrLimiteLiberacao = valorUnitOrigem.multiply(topVO.asBigDecimalOrZero("PERCTOLVARVLRUNIT"))
					.divide(BigDecimalUtil.CEM_VALUE, math);
			
			LiberacaoSolicitada ls = new LiberacaoSolicitada(itemVO.asBigDecimal("NUNOTA"), "TGFITE", 68, itemVO.asBigDecimal("SEQUENCIA"));
			ls.setVlrLimite(vlrLimiteLiberacao);
			ls.setVlrAtual(diferencaVlrUnitArred);
			ls.setVlrTotal(valorUnitOrigem);
			ls.setDescricao(mensagemObs.toString());
			ls.setLiberador(BigDecimal.ZERO);
			ls.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
			ls.setSolicitante(codUsu);
			ls.setCodCenCus(BigDecimalUtil.getValueOrZero(rsNotaOrigem.getBigDecimal("CODCENCUS")));
			LiberacaoAlcadaHelper.processarLiberacao(ls);
			// Only a request still pending after processing is queued with its message.
			if (ls.isPendente()) {
				ctx.getBarramentoRegra().addLiberacaoSolicitada(ls);
				ctx.getBarramentoRegra().addMensagem("Aguardando liberação para variação do vlr. unitário acima do permitido.");
			}
			
		} finally {
			// The result set is closed before the session is released.
			JdbcUtils.closeResultSet(rsNotaOrigem);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	
	private class InfoAlteracaoVar {
		
		private BigDecimal nuNota = BigDecimal.ZERO;
		private BigDecimal sequenciaOrig = BigDecimal.ZERO;;
		private BigDecimal nuNotaOrig = BigDecimal.ZERO;;
		private double qtdAlt = 0;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getSequenciaOrig() {
			return sequenciaOrig;
		}

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public double getQtdAlt() {
			return qtdAlt;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setSequenciaOrig(BigDecimal sequenciaOrig) {
			this.sequenciaOrig = sequenciaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public void setQtdAlt(double qtdAlt) {
			this.qtdAlt = qtdAlt;
		}

	}

	
	public void calcularDescQtdeGrupoProd(DynamicVO cabVO) throws Exception {
		// The overload passes null as the second argument.
		calcularDescQtdeGrupoProd(cabVO, null);
	}
	
}
