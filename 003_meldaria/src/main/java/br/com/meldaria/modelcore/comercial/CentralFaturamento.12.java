package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralFaturamento {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private DynamicVO cabOrigemVO;
	private ConfiguracaoFaturamento cfg;
	private BigDecimal codTpv;
	private String reservaAnterior;
	private String statusNota;
	private DynamicVO topFaturaVO;
	private List<BigDecimal> paramTopsPedidoParcMatriz;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramUsaLibLim;
	private boolean paramValidarCortadas;
	private boolean paramConfKitInd;
	private int paramNatDevolucao;
	private boolean paramAtualFinalidadeOperacao;
	
	private PersistentLocalEntity incluiCab(boolean isCopia)
			throws Exception {

		if ((cfg.getTipMovDest().equals("V")) && (!"S".equals(topFaturaVO.asString("CUPOMFISCAL")))) {
			"CF".equals(cfg.getSerie());
		}

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();

		boolean ehComplemento = "S".equals(topFaturaVO
				.asString("COMPLEMENTO"));
		for (Iterator<?> localIterator = cabOrigemVO.iterator(); localIterator
				.hasNext();) {
			VOProperty property = (VOProperty) localIterator.next();
			String fieldName = property.getName();

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName
					.get(fieldName);

			// Origin properties with no CabecalhoNota column are skipped.
			if (epd == null) {
				continue;
			}
			DBColumnMetadata cmd = epd.getColumnMetadata();
			boolean ehFloat = false;

			// These are the java.sql.Types codes FLOAT, REAL and DOUBLE.
			if (cmd.getJapeType() == 2) {
				switch (cmd.getSqlDataType()) {
				case 6:
				case 7:
				case 8:
					ehFloat = true;
					break;
				default:
					ehFloat = false;
				}
			}

			// complement notes do not copy floating-point values from the origin
			if ((ehComplemento) && (ehFloat)) {
				continue;
			}

			cabVO.setProperty(fieldName, property.getValue());
		}

		// The new note must not inherit the origin's key, NF-e identity, protocol or contingency
		// data.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setProperty("DANFE", null);
		cabVO.setProperty("CHAVENFE", null);
		cabVO.setProperty("NUMALEATORIO", null);
		cabVO.setProperty("NUMPROTOC", null);
		cabVO.setProperty("DHPROTOC", null);
		cabVO.setProperty("NULOTENFE", null);
		cabVO.setProperty("STATUSNFE", null);
		cabVO.setProperty("TPEMISNFE", null);
		cabVO.setProperty("NUMREGDPEC", null);
		cabVO.setProperty("DHREGDPEC", null);
		cabVO.setProperty("CODMAQ", null);
		cabVO.setProperty("NUNOTAPEDFRET", null);
		cabVO.setProperty("NUREM", null);

		cabVO.setProperty("CODMODDOCNOTA", null);

		String indPresNfce = cabOrigemVO.asString("INDPRESNFCE");
		// This is a substring test on "P-V-D", so a null TIPMOV throws NullPointerException.
		boolean ehVenda = "P-V-D".indexOf(topFaturaVO.asString("TIPMOV")) > -1;
		if(paramAtualFinalidadeOperacao) {
			BigDecimal nufop = topFaturaVO.asBigDecimalOrZero("NUFOP");
			if(nufop.intValue()>0) {
				cabVO.setProperty("NUFOP", nufop);
			}
		}

		if ((indPresNfce == null)
				|| (("0".equals(indPresNfce)) && (ehVenda))) {
			cabVO.setProperty("INDPRESNFCE", topFaturaVO.asString("INDPRESNFCE"));
		}

		boolean ehDocFiscal = (topFaturaVO.asInt("CODMODDOC") == 55)
				|| (topFaturaVO.asInt("CODMODDOC") == 65);

		// This runs after the copy above and can overwrite it. Origin null with TIPMOV "C" ends as
		// "0". Origin "0" on a sale keeps the TOP value. Origin "1" on a sale with CODMODDOC 55
		// keeps "1".
		if ((!"0".equals(indPresNfce)) && ((!ehVenda) || (!ehDocFiscal))) {
			cabVO.setProperty("INDPRESNFCE", "0");
		}

		if (("D".equals(cfg.getTipMovDest())) && (paramNatDevolucao != 0)) {
			cabVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
		}

		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		// The remittance branch is skipped during delivery planning, which sets CODPARC and
		// CODCONTATO further down instead.
		if ((cfg.getCodParcRemessa() != null) && (!cfg.isPlanejamentoEntrega())) {
			cabVO.setProperty("CODPARC", cfg.getCodParcRemessa());

			if (cfg.getNuNotaModelo() != null) {
				// Only non-zero values from the model note override what was copied from the
				// origin.
				DynamicVO notaModeloVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								cfg.getNuNotaModelo());

				if (notaModeloVO.getProperty("CODCONTATO") != null) {
					cabVO.setProperty("CODCONTATO",
							notaModeloVO.getProperty("CODCONTATO"));
				}

				BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
				if ((codEmp.intValue() != 0) && ((!cfg.isUsarEmpresaOrigemParaRemessa()))) {

					// ORDEMCARGA is reset only when the model note moves the note to another
					// company.
					if (cabVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0) {
						cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
					}
					cabVO.setProperty("CODEMP", codEmp);
					cabVO.setProperty("CODEMPNEGOC", codEmp);
				}

				BigDecimal codNatureza = notaModeloVO.asBigDecimalOrZero("CODNAT");
				if (codNatureza.intValue() != 0) {
					cabVO.setProperty("CODNAT", codNatureza);
				}

				BigDecimal codCentroCusto = notaModeloVO.asBigDecimalOrZero("CODCENCUS");
				if (codCentroCusto.intValue() != 0) {
					cabVO.setProperty("CODCENCUS", codCentroCusto);
				}

				BigDecimal codProjeto = notaModeloVO.asBigDecimalOrZero("CODPROJ");
				if (codProjeto.intValue() != 0) {
					cabVO.setProperty("CODPROJ", codProjeto);
				}

				BigDecimal codTipoVenda = notaModeloVO.asBigDecimalOrZero("CODTIPVENDA");
				if (codTipoVenda.intValue() != 0) {
					cfg.setCodTipVendaNovo(codTipoVenda);
				}
			}

			// A remittance points NUREM at the origin and carries no destination partner or
			// header-level charges.
			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
			cabVO.setProperty("NUREM", cabOrigemVO.asBigDecimal("NUNOTA"));
			zerarAcrescimoDescontoPeNota(cabVO);
		} else {
			swapCodEmp(cabVO);

			if (cfg.isUsaEmpresaBrinde()) {
				cabVO.setProperty("CODEMP", cfg.getCodEmpBrinde());
			}

			if ((!paramConfKitInd)
					&& (paramEditMPSomaApenasKit)
					&& (topOrigemVO.asInt("CODTIPOPERSEPARACAO") == topFaturaVO
							.asInt("CODTIPOPER"))
							&& ("D".equals(topFaturaVO.asString("TIPMOV")))
							&& ("S".equals(topOrigemVO
									.asString("USOPRODSEPARACAO")))
									&& (cabVO.asInt("CODEMP") < 500)) {
				// The 500 offset applies only below 500, so it is never added twice. For example,
				// 3 becomes 503, and 503 is left as is. CODEMPNEGOC follows the new value.
				cabVO.setProperty("CODEMP",
						cabVO.asBigDecimalOrZero("CODEMP").add(BigDecimal.valueOf(500L)));
				cabVO.setProperty("CODEMPNEGOC", cabVO.getProperty("CODEMP"));
			}

			if (cfg.isTrocaDadosNotex()) {
				// This runs last in the branch and overrides the gift company and the 500 offset.
				cabVO.setProperty("CODEMP", BigDecimal.valueOf(501L));
				cabVO.setProperty("CODEMPNEGOC", BigDecimal.valueOf(501L));
			}

		}

		// A forecast delivery date already in the past is dropped.
		if ((cabVO.asTimestamp("DTPREVENT") != null)
				&& (cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils
						.getToday())) {
			cabVO.setProperty("DTPREVENT", null);
		}

		cabVO.setProperty("APROVADO", "N");

		// NUMNOTA carries over from the origin only for a remittance partner on a TOP with
		// BASENUMERACAO "S". A conference number set further down overrides it in every case.
		if ((cfg.codParcRemessa == null)
				|| (!"S".equals(topFaturaVO.asString("BASENUMERACAO")))) {
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}

		if (cfg.getDtNeg() != null) {
			cabVO.setProperty("DTNEG", cfg.getDtNeg());
		} else {
			cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		}

		cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
		// A copy always gets the current time. Otherwise the configured billing date wins when
		// present.
		if (!isCopia) {
			if (cfg.dtFaturamento == null) {
				cabVO.setProperty("DTFATUR", new Timestamp(System
						.currentTimeMillis()));
			} else {
				cabVO.setProperty("DTFATUR", cfg.dtFaturamento);
			}
		} else {
			cabVO.setProperty("DTFATUR", new Timestamp(System
					.currentTimeMillis()));
		}
		if (cfg.getDtEntSai() != null) {
			cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
		}

		// DTENTSAI is never earlier than DTNEG. For example, DTNEG 10:00 with DTENTSAI 09:00
		// yields 10:00.
		if ((cabVO.asTimestamp("DTENTSAI") == null)
				|| (cabVO.asTimestamp("DTENTSAI").getTime() < cabVO
						.asTimestamp("DTNEG").getTime())) {
			cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
		}

		// The configured hour applies only when it is not before DTENTSAI.
		if ((cfg.getHrEntSai() != null)
				&& (cfg.getHrEntSai().getTime() >= cabVO
						.asTimestamp("DTENTSAI").getTime())) {
			cabVO.setProperty("HRENTSAI", cfg.getHrEntSai());
		}

		cabVO.setProperty("HRMOV",
				TimeUtils.timestamp2BigDecimal(new Timestamp(System
						.currentTimeMillis())));
		cabVO.setProperty("CODTIPOPER", topFaturaVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", topFaturaVO.getProperty("DHALTER"));
		// If neither branch applies, codTpv keeps whatever the field already held. The Notex rule
		// below overrides both, including the zero set for "T".
		if ("T".equals(cfg.getTipMovDest())) {
			codTpv = BigDecimal.ZERO;
		} else if (BigDecimalUtil.getValueOrZero(cfg.getCodTipVendaNovo())
				.intValue() != 0) {
			codTpv = cfg.getCodTipVendaNovo();
		}

		if (cfg.isTrocaDadosNotex()) {
			codTpv = cabVO.asBigDecimal("AD_TIPNEGNOTEX");
		}

		cabVO.setProperty("CODTIPVENDA", codTpv);
		cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));
		cabVO.setProperty("NUNOTA", null);

		// The separation series is used only when the origin TOP names a separation TOP equal to
		// the billing TOP. Cupom fiscal forces "CF" in every case.
		if ((topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0)
				&& (topOrigemVO.asInt("CODTIPOPERSEPARACAO") == topFaturaVO
						.asInt("CODTIPOPER"))) {
			cabVO.setProperty("SERIENOTA", cfg.getSerieSeparacao());
		} else {
			cabVO.setProperty("SERIENOTA", cfg.getSerie());
		}

		if (topFaturaVO.asBoolean("CUPOMFISCAL")) {
			cabVO.setProperty("SERIENOTA", "CF");
		}

		cabVO.setProperty("PENDENTE", topFaturaVO.asString("PENDENTE"));

		statusNota = null;
		if ((!cfg.isIncluirNotaPendente())
				&& (!"S".equals(topFaturaVO.asString("NAOINCCONF")))
				&& (!" ".equals(cfg.getTipMovDest()))
				&& (!"D".equals(cfg.getTipMovDest()))
				&& (cfg.confirmarNota)
				&& ((!paramUsaLibLim) || (!"S".equals(topFaturaVO.asString("EXIGELIB"))))
				&& (!paramValidarCortadas) && (podeConfirmar())) {
			// This is checked only once every other confirmation condition holds. A note with
			// manual numbering may still be created when its status is "A".
			if ("S".equals(topFaturaVO.asString("BASENUMERACAO"))) {
				throw new Exception(
						"Pedido número único: "
								+ cabOrigemVO.asBigDecimal("NUNOTA")
								+ ". Nota de numeração manual não pode ser incluída confirmada.");
			}

			statusNota = "L";
		} else {
			statusNota = "A";
		}

		cabVO.setProperty("STATUSNOTA", statusNota);

		validaEstorno(topFaturaVO, cabOrigemVO, cabVO);

		if (!" ".equals(cfg.getTipMovDest())) {
			cabVO.setProperty("TIPMOV", cfg.getTipMovDest());
			// Only the field changes here. The STATUSNOTA already written to cabVO at the step
			// above keeps "L" or "A".
			if ("S".equals(reservaAnterior))
				statusNota = "X";
		}

		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// When CALCICMS is "A", ICMS base and value start at zero.
		if ("A".equals(topFaturaVO.asString("CALCICMS"))) {
			cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}

		if (cfg.isFaturarDestinatario()) {
			processaCabFaturaDestinatario(cabVO);
		}

		if (cfg.isFaturarTransbordo()) {
			processaCabFaturaTransbordo(cabVO);
		}

		if (paramTopsPedidoParcMatriz.contains(cabOrigemVO.asBigDecimal("CODTIPOPER"))) {
			processaCabFaturaParcMatriz(cabVO);
		}

		if (cfg.getNuConferencia() != null) {
			cabVO.setProperty("NUMNOTA", cfg.getNuConferencia());
		}
		cabVO.setProperty("NROREDZ", BigDecimal.ZERO);

		if (cfg.isPlanejamentoEntrega()) {
			cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
			cabVO.setProperty("CODCONTATO",
					cfg.getCodContatoRemessaPlanejamento());
		}

		if (("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")))
				&& (cabVO.asInt("CODMOEDA") != 0)) {
			cabVO.setProperty("VLRMOEDA", cfg.getVlrMoeda());
		}

		validarRestricaoExcecao(cabVO);

		if ((cfg.isUmaNotaPorPedido()) || (cfg.isUmaNota())) {
			RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO
					.asBigDecimal("CODTIPOPER"), topFaturaVO
					.asBigDecimal("CODTIPOPER"));
		}

		if (cfg.getNumPedido2() != null) {
			cabVO.setProperty("NUMPEDIDO2", cfg.getNumPedido2());
		}

		cabVO.setProperty("NUNOTA", null);

		// The key is cleared after every step above that touches NUNOTA. The session property is
		// set before creation and is not cleared here.
		cabVO.setPrimaryKey(null);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);
		PersistentLocalEntity cabEntity = dwfEntityFacade.createEntity(
				"CabecalhoNota", (EntityVO) cabVO);

		return cabEntity;
	}

	/**
	 * This only acts on reversal NF-e. It throws unless the company's UF allows reversal, the
	 * origin STATUSNFE is "A", and the origin is past its cancellation window. On success it
	 * appends a reference to the origin number and series to OBSERVACAO, after any existing text.
	 */
	private void validaEstorno(DynamicVO topFaturaVO, DynamicVO cabOrigemVO,
			DynamicVO cabDestinoVO) throws Exception {
		if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, topFaturaVO)) {
			StringBuilder msgException = new StringBuilder();

			DynamicVO empresaVO = cabOrigemVO.asDymamicVO("Empresa");

			if (ufPermiteEstorno(empresaVO)) {
				if ("A".equals(cabOrigemVO.asString("STATUSNFE"))) {
					if (isUFDentroPrazoCancelamento(cabOrigemVO)) {
						msgException
								.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
						msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
						msgException
								.append(") ainda está dentro do prazo para o cancelamento.");
					}
				} else
					msgException
							.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ")
							.append(cabOrigemVO.asBigDecimal("NUNOTA"))
							.append(") não está aprovada.");
			} else {
				msgException
						.append("NF-e de estorno não é permitida para a UF da empresa ")
						.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"))
						.append(". Verifique a configuração do cadastro de Estados (UF)");
			}

			if (msgException.length() > 0) {
				throw new Exception(msgException.toString());
			}
			String observacaoCab = cabOrigemVO.asString("OBSERVACAO");
			String msgObservacao = new StringBuilder()
					.append("NF-e de Estorno ref. a Nota ")
					.append(cabOrigemVO.asBigDecimal("NUMNOTA")).append(" Série ")
					.append(cabOrigemVO.asString("SERIENOTA")).append(".")
					.toString();
			if (!StringUtils.isEmpty(observacaoCab))
				observacaoCab = new StringBuilder().append(observacaoCab).append(" ").append(msgObservacao).toString();
			else {
				observacaoCab = msgObservacao;
			}

			cabDestinoVO.setProperty("OBSERVACAO", observacaoCab);
		}
	}

	/**
	 * The deadline is the larger of the regular and tolerance values. For example, with 24 and 168
	 * and 100 hours since DHPROTOC (or DTNEG when there is no protocol), the note is inside the
	 * window. With both at zero, only an elapsed value of zero or less counts as inside.
	 */
	private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO) {
		boolean dentroPrazo = false;

		BigDecimal prazoRegCancelNota = cabOrigemVO
				.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoComTolCancelNota = cabOrigemVO
				.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils
				.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
						cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO
								.asTimestamp("DTNEG") : cabOrigemVO
								.asTimestamp("DHPROTOC")));
		Double prazoHorasCancelarNota = prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota
				.doubleValue() ? prazoRegCancelNota.doubleValue()
						: prazoComTolCancelNota.doubleValue();

		if (prazoHorasCancelarNota.doubleValue() >= qtdHorasPosAprovacao
				.doubleValue()) {
			dentroPrazo = true;
		}

		return dentroPrazo;
	}

	/**
	 * A null company means reversal is not allowed.
	 */
	private boolean ufPermiteEstorno(DynamicVO empresaVO) {
		boolean ufPermiteEstorno = false;

		if (empresaVO != null) {
			ufPermiteEstorno = empresaVO
					.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
		}

		return ufPermiteEstorno;
	}

	/**
	 * Every header-level discount and surcharge is zeroed so the remittance carries none of the
	 * origin's amounts.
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
}
