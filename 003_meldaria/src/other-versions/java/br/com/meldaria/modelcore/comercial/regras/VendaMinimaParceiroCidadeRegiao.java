/*
 * Enforces a minimum sale value on note headers of movement type V or P at insert and update,
 * checking only during confirmation or for released notes. getVendaMinima resolves the minimum
 * from the partner, then the city, then the region, taking the first level that has a non-null
 * VENDAMIN. A net total below that minimum either throws or raises a release request for event 74
 * with requester zero. Every other outcome, including a missing minimum or another movement type,
 * deletes any pending event 74 request for the note.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class VendaMinimaParceiroCidadeRegiao extends RegraAdapter {

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarVendaMinima(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarVendaMinima(ctx);
	}

	private void validarVendaMinima(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		// Outside confirmation, only released notes (STATUSNOTA 'L') are validated; this return
		// also skips the deletion below.
		if (!confirmando && !"L".equals(cabVO.asString("STATUSNOTA"))) {
			return;
		}
		boolean apagarLiberacao = true;
		// The indexOf test lets TIPMOV V or P through; other types fall through to the deletion.
		if ("V-P".indexOf(cabVO.asString("TIPMOV")) >= 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			dao.populateDeattachedValueObject(cabVO, null, true);

			// A null result means no level configured a minimum, so no check runs and any old
			// request is deleted.
			Double vendaMinima = getVendaMinima(cabVO);

			if (vendaMinima != null) {

				// The value is net of bonus: a VLRNOTA of 300 with a bonus of 50 gives 250, which
				// fails a minimum of 280.
				Double total = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"));

				if (total < vendaMinima) {

					boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();

					if (!usaLiberacaoLimite) {
						throw new IllegalStateException("Valor da nota inferior ao limite mínimo Parceiro/Cidade/Região.");
					}

					apagarLiberacao = false;
					// The limit is negated as event 74 expects, so 280 becomes -280.
					double limite = vendaMinima * -1;

					LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 74,
							BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total.doubleValue()),
							BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);

					solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

					LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

					// A request that is not pending adds nothing to the bus, and the save
					// proceeds.
					if (solicitacao.isPendente()) {
						ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
						ctx.getBarramentoRegra()
								.addMensagem("Valor da nota inferior ao limite mínimo Parceiro/Cidade/Região." + " Há liberação pendente.");
					}
				}
			}
		}

		if (apagarLiberacao) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(74, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}

	/**
	 * Resolution order is partner, then city, then region. A non-null VENDAMIN of zero still wins
	 * at its level: a partner value of 0 stops the search and in practice disables the check.
	 */
	private Double getVendaMinima(DynamicVO cabVO) throws Exception {

		Double vendaMinima = null;

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		if (parceiroVO != null && parceiroVO.getProperty("VENDAMIN") != null) {
			vendaMinima = parceiroVO.asDouble("VENDAMIN");
		}

		if (vendaMinima == null) {

			// The delivery city from ComplementoParc is used when this parameter is true and
			// CODCIDENTREGA is nonzero; otherwise the partner's own city is used.
			boolean validarCidadeEntrega = (Boolean) MGECoreParameter.getParameter("mgecom.venda.minima.cidade.entrega");

			DynamicVO cidadeVO = null;

			if (validarCidadeEntrega && parceiroVO.asDymamicVO("ComplementoParc") != null
					&& !BigDecimal.ZERO.equals(parceiroVO.asDymamicVO("ComplementoParc").asBigDecimalOrZero("CODCIDENTREGA"))) {
				cidadeVO = parceiroVO.asDymamicVO("ComplementoParc").asDymamicVO("Cidade");
			} else {
				cidadeVO = parceiroVO.asDymamicVO("Cidade");
			}

			if (cidadeVO != null && cidadeVO.getProperty("VENDAMIN") != null) {
				vendaMinima = cidadeVO.asDouble("VENDAMIN");
			}

			if (vendaMinima == null) {

				// When this parameter is true, the region comes from the partner; otherwise it
				// comes from the city, and only if a city was found.
				boolean validarRegiaoParceiro = (Boolean) MGECoreParameter.getParameter("mgecom.venda.minima.regiao.parceiro");

				DynamicVO regiaoVO = null;

				if (validarRegiaoParceiro) {
					regiaoVO = parceiroVO.asDymamicVO("Regiao");
				} else if (cidadeVO != null) {
					regiaoVO = cidadeVO.asDymamicVO("Regiao");
				}

				if (regiaoVO != null && regiaoVO.getProperty("VENDAMIN") != null) {
					vendaMinima = regiaoVO.asDouble("VENDAMIN");
				}
			}
		}
		return vendaMinima;
	}

}
