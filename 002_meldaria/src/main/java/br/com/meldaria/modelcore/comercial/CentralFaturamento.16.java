package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

public class CentralFaturamento {

	private EntityFacade dwfEntityFacade;

	private void configuracoesNotaRecusada(DynamicVO cabVO, DynamicVO top) throws Exception {
		// Applies only to refused returns whose operation type has CALCICMS A or B. The note
		// partner is replaced by the company's own partner.
		if ("S".equals(cabVO.asString("NFEDEVRECUSA"))
				&& Arrays.asList(new String[]{"A", "B"}).contains(top.asString("CALCICMS"))) {
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[]{cabVO.asBigDecimal("CODEMP")});

			cabVO.setProperty("CODPARC", empVO.asBigDecimal("CODPARC"));

		}
	}

	private void validaEstorno(DynamicVO topFaturaVO, DynamicVO cabOrigemVO, DynamicVO cabDestinoVO) throws Exception {
		// Only reversal NF-e are checked. UF permission comes first, then approval status, then
		// the cancellation deadline. At most one message is built, and it is thrown as a single
		// error.
		if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, topFaturaVO)) {
			StringBuilder msgException = new StringBuilder();

//Regra 01: Verificar se a UF da Empresa permite estorno
			DynamicVO empresaVO = cabOrigemVO.asDymamicVO("Empresa");
			if (ufPermiteEstorno(empresaVO)) {

//Regra 02: Verifica se possui uma NFe comum APROVADA a ser estornada
				if ("A".equals(cabOrigemVO.asString("STATUSNFE"))) {
					if (isUFDentroPrazoCancelamento(cabOrigemVO)) {
						msgException.append(
								"NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
						msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
						msgException.append(") ainda está dentro do prazo para o cancelamento.");
					}
				} else {
					msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
					msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
					msgException.append(") não está aprovada.");
				}

			} else {
				msgException.append("NF-e de estorno não é permitida para a UF da empresa ");
				msgException.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"));
				msgException.append(". Verifique a configuração do cadastro de Estados (UF)");
			}

			if (msgException.length() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04662", new Exception(msgException.toString()));
			}

			// The reference to the origin note is appended after any existing observation,
			// separated by a space. For example, "Obs" becomes "Obs NF-e de Estorno ref. a Nota
			// 123 Série 1.".
			String observacaoCab = cabOrigemVO.asString("OBSERVACAO");

			String msgObservacao = "NF-e de Estorno ref. a Nota " + cabOrigemVO.asBigDecimal("NUMNOTA") + " Série "
					+ cabOrigemVO.asString("SERIENOTA") + ".";

			if (!StringUtils.isEmpty(observacaoCab)) {
				observacaoCab = observacaoCab + " " + msgObservacao;
			} else {
				observacaoCab = msgObservacao;
			}

			cabDestinoVO.setProperty("OBSERVACAO", observacaoCab);
		}
	}

	private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO) {
		boolean dentroPrazo = false;
		BigDecimal prazoRegCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoComTolCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");

		// Hours between now and the protocol timestamp, falling back to DTNEG when DHPROTOC is
		// null.
		BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils.getDifferenceInHour(
				new Timestamp(System.currentTimeMillis()),
				cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO.asTimestamp("DTNEG")
						: cabOrigemVO.asTimestamp("DHPROTOC")));

		// The limit is the larger of the regular and the tolerance deadline, and a missing value
		// counts as zero. With 24 and 168, the limit is 168, so a difference of 100 hours is
		// inside it. A difference equal to the limit also counts as inside.
		Double prazoHorasCancelarNota = (prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota.doubleValue()
				? prazoRegCancelNota.doubleValue()
				: prazoComTolCancelNota.doubleValue());

		if (prazoHorasCancelarNota >= qtdHorasPosAprovacao.doubleValue()) {
			dentroPrazo = true;
		}

		return dentroPrazo;
	}

	/**
	 * A null company gives false, which leads to the UF rejection message.
	 */
	private boolean ufPermiteEstorno(DynamicVO empresaVO) {
		boolean ufPermiteEstorno = false;

		if (empresaVO != null) {
			ufPermiteEstorno = empresaVO.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
		}

		return ufPermiteEstorno;
	}

	/**
	 * Clears header discount, interest, freight, insurance and packaging values, including their
	 * ICMS and IPI amounts.
	 */
	private void zerarAcrescimoDescontoPeNota(DynamicVO cabVO) {
		cabVO.setProperty("VLRDESCSERV", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCTOTITEM", BigDecimal.ZERO);

		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);

		cabVO.setProperty("VLRFRETE", BigDecimal.ZERO);
		cabVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
		cabVO.setProperty("VLRDESTAQUE", BigDecimal.ZERO);

		cabVO.setProperty("VLRSEG", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSSEG", BigDecimal.ZERO);

		cabVO.setProperty("VLREMB", BigDecimal.ZERO);
		cabVO.setProperty("VLRICMSEMB", BigDecimal.ZERO);
		cabVO.setProperty("IPIEMB", BigDecimal.ZERO);

		cabVO.setProperty("BASEICMSFRETE", BigDecimal.ZERO);
		cabVO.setProperty("ICMSFRETE", BigDecimal.ZERO);
	}

	/**
	 * True when the sale type has no installments, or when any installment has no DTFIX.
	 */
	private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

		final Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade
				.findByDynamicFinderAsVO(finder);
		if (parcelasPagamentos == null || parcelasPagamentos.isEmpty())
			return true;

		for (DynamicVO ppgVO : parcelasPagamentos) {
			if (ppgVO.getProperty("DTFIX") == null) {
				return true;
			}
		}

		return false;

	}

	/**
	 * True only if some installment of the sale type has BAIXA = S. No installments gives false.
	 */
	private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

		final Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade
				.findByDynamicFinderAsVO(finder);
		if (parcelasPagamentos == null || parcelasPagamentos.isEmpty())
			return false;

		for (DynamicVO ppgVO : parcelasPagamentos) {
			if ("S".equals(ppgVO.asString("BAIXA")))
				return true;
		}

		return false;
	}

}
