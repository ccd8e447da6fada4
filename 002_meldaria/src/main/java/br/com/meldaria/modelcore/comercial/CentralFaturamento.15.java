package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds per-run billing state (target TOP, origin header, configuration and cached parameters)
 * used to build invoice headers from an origin note.
 */
public class CentralFaturamento {
	private static final Map<String, String> tipMov;
	private BigDecimal codTpv;
	private CentralFaturamento.ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private List<BigDecimal> paramTopsPedidoParcMatriz;
	private String reservaAnterior;
	private String statusNota;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramConfKitInd;
	private boolean paramUsaLibLim;
	private boolean paramValidarCortadas;
	private int paramNatDevolucao;
	private boolean paramAtualFinalidadeOperacao;
	private BigDecimal ordemCargaFat;

	/**
	 * Builds and persists a new invoice header from the origin header, applying
	 * the billing configuration, separation rules and status/confirmation logic.
	 */
	private PersistentLocalEntity incluiCab(boolean isCopia, String criterio) throws Exception {
		if (this.cfg.getTipMovDest().equals("V") && !"S".equals(this.topFaturaVO.asString("CUPOMFISCAL"))
				&& "CF".equals(this.cfg.getSerie())) {
		}

		// The new header starts from entity defaults, then takes every origin field that maps to a
		// CabecalhoNota column.
		DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		EntityDAO cabDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");
		Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();
		boolean ehComplemento = "S".equals(this.topFaturaVO.asString("COMPLEMENTO"));
		Iterator<?> iterator = this.cabOrigemVO.iterator();

		while (iterator.hasNext()) {
			VOProperty property = (VOProperty) iterator.next();
			String fieldName = property.getName();
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
			if (epd != null) {
				DBColumnMetadata cmd = epd.getColumnMetadata();
				boolean ehFloat = false;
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
				if (!ehComplemento || !ehFloat) {
					cabVO.setProperty(fieldName, property.getValue());
				}
			}
		}

		// Identity, NF-e protocol and link fields of the origin must not carry over to the new
		// header.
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
		cabVO.setProperty("PERMALTERCENTRAL", null);
		// The origin ORDEMCARGA must be captured here, before the clearing step below. Returns
		// (TIPMOV D) get zero unless the clearing parameter is on, and a sale billed into a
		// purchase carries none.
		if (!"D".equals(this.topFaturaVO.asString("TIPMOV")) || MGECoreParameter
				.getParameterAsBoolean("mgecom.central.faturamento.limpa.ordem.carga")) {
			if ("V".equals(this.cabOrigemVO.asString("TIPMOV")) && "C".equals(this.topFaturaVO.asString("TIPMOV"))) {
				this.ordemCargaFat = null;
			} else {
				this.ordemCargaFat = cabVO.asBigDecimal("ORDEMCARGA");
			}
		} else {
			this.ordemCargaFat = BigDecimal.ZERO;
		}

		if (JapeSession.getPropertyAsBoolean(
				"br.com.meldaria.mgecom.NotaRemessaHelper.ignoraObservacaoOrigem", false)) {
			cabVO.setProperty("OBSERVACAO", null);
		}

		// Keep this after ORDEMCARGA has been read into ordemCargaFat above.
		cabVO.setProperty("ORDEMCARGA", null);
		if (this.cfg.isCalcDescSomaOrigem()) {
			cabVO.setProperty("PERCDESC", null);
		}

		// The session property discards the origin indicator, which forces the target TOP value
		// below.
		String indPresNfce =
				JapeSession.getPropertyAsBoolean("mgecom.cac.origem.nota.acompanhamento.cupom.fiscal",
						Boolean.valueOf(false)).booleanValue() ? null :
						this.cabOrigemVO.asString("INDPRESNFCE");
		// pedido, venda or devolucao
		boolean ehVenda = "P-V-D".indexOf(this.topFaturaVO.asString("TIPMOV")) > -1;
		if (this.paramAtualFinalidadeOperacao) {
			BigDecimal nufop = this.topFaturaVO.asBigDecimalOrZero("NUFOP");
			if (nufop.intValue() > 0) {
				cabVO.setProperty("NUFOP", nufop);
			}
		}

		// The target TOP indicator is used in three cases: the origin has none, the origin says
		// not applicable on a pedido, venda or devolução, or an NFC-e with home delivery (origin
		// model 65) is returned.
		if (indPresNfce == null ||
				IndicadorDePresencaEnum.NAO_SE_APLICA.getValue().equals(indPresNfce) && ehVenda ||
				IndicadorDePresencaEnum.NFCE_COM_ENTREGA_A_DOMICILIO.getValue().equals(indPresNfce) &&
						this.cabOrigemVO.asDymamicVO("TipoOperacao").asInt("CODMODDOC") == 65 &&
						"D".equals(this.topFaturaVO.asString("TIPMOV"))) {
			cabVO.setProperty("INDPRESNFCE", this.topFaturaVO.asString("INDPRESNFCE"));
		}

		boolean ehDocFiscal = this.topFaturaVO.asInt("CODMODDOC") == 55 ||
				this.topFaturaVO.asInt("CODMODDOC") == 65;
		// This tests the origin indicator captured above, not a value just copied from the target
		// TOP. Unless the origin had "0", the header gets "0" whenever the target is not pedido,
		// venda or devolução, or its model is neither 55 nor 65.
		if (!"0".equals(indPresNfce) && (!ehVenda || !ehDocFiscal)) {
			cabVO.setProperty("INDPRESNFCE", "0");
		}

		// The per-company flag in TGFEMP runs after the indicator rules. It overrides INDPRESNFCE
		// with the target TOP value, together with the intermediary fields.
		boolean usaIndPrestOpFat = "S".equals(NativeSql
				.getString("USAINDPRESTOPFAT", "TGFEMP",
						"CODEMP = ? ", new Object[]{cabVO.asBigDecimal("CODEMP")}));
		if (usaIndPrestOpFat) {
			cabVO.setProperty("INTERMED", this.topFaturaVO.asString("INTERMED"));
			cabVO.setProperty("CODINTERM", this.topFaturaVO.asBigDecimalOrZero("CODINTERM"));
			cabVO.setProperty("INDPRESNFCE", this.topFaturaVO.asString("INDPRESNFCE"));
		}

		if ("D".equals(this.topFaturaVO.asString("TIPMOV")) && this.paramNatDevolucao != 0) {
			cabVO.setProperty("CODNAT", BigDecimal.valueOf((long) this.paramNatDevolucao));
		}

		DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
		int codTopSeparacao = this.getTopSeparacaoAsInt(topOrigemVO, this.cabOrigemVO, criterio);
		if (this.cfg.getCodParcRemessa() != null && !this.cfg.isPlanejamentoEntrega()) {
			boolean mesmoCodParc = cabVO.asBigDecimalOrZero("CODPARC")
					.compareTo(this.cfg.getCodParcRemessa()) == 0;
			cabVO.setProperty("CODPARC", this.cfg.getCodParcRemessa());
			if (this.cfg.getNuNotaModelo() != null) {
				DynamicVO notaModeloVO = (DynamicVO) this.dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.cfg.getNuNotaModelo());
				// The contact is kept only when the model has one or the partner is unchanged.
				if (notaModeloVO.getProperty("CODCONTATO") != null) {
					cabVO.setProperty("CODCONTATO", notaModeloVO.getProperty("CODCONTATO"));
				} else if (!mesmoCodParc) {
					cabVO.setProperty("CODCONTATO", null);
				}

				BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
				if (codEmp.intValue() != 0 && !this.cfg.isUsarEmpresaOrigemParaRemessa()) {
					// A model from another company sets ORDEMCARGA to zero instead of the null
					// left above.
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
					// Stored in the configuration so the CODTIPVENDA step below picks it up.
					this.cfg.setCodTipVendaNovo(codTipoVenda);
				}
			} else if (!mesmoCodParc) {
				cabVO.setProperty("CODCONTATO", null);
			}

			cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
			cabVO.setProperty("NUREM", this.cabOrigemVO.asBigDecimal("NUNOTA"));
			this.zerarAcrescimoDescontoPeNota(cabVO);
		} else {
			this.swapCodEmp(cabVO);
			if (this.cfg.temBrinde()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660",
						new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
			}

			// Brinde, and this kit-separation return combination, are rejected outright.
			if (!this.paramConfKitInd && this.paramEditMPSomaApenasKit &&
					codTopSeparacao == this.topFaturaVO.asInt("CODTIPOPER") &&
					"D".equals(this.topFaturaVO.asString("TIPMOV")) &&
					"S".equals(ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660",
						new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
			}
		}

		// An expected delivery date already in the past is dropped.
		if (cabVO.asTimestamp("DTPREVENT") != null &&
				cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils.getToday()) {
			cabVO.setProperty("DTPREVENT", null);
		}

		cabVO.setProperty("APROVADO", "N");
		// NUMNOTA is zeroed unless this is a remessa to a TOP with manual numbering. A configured
		// non-zero number or a conference number set later replaces it.
		if (this.cfg.codParcRemessa == null ||
				!"S".equals(this.topFaturaVO.asString("BASENUMERACAO"))) {
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}

		if (this.cfg.getDtNeg() != null) {
			cabVO.setProperty("DTNEG", this.cfg.getDtNeg());
		} else {
			cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
		}

		cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
		// A copy always uses the current moment. Otherwise the configured billing date is combined
		// with the current time.
		if (!isCopia) {
			if (this.cfg.dtFaturamento == null) {
				cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
			} else {
				cabVO.setProperty("DTFATUR", TimeUtils
						.concatDateAndTime(this.cfg.dtFaturamento, new Timestamp(System.currentTimeMillis())));
			}
		} else {
			cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
		}

		if (this.cfg.getDtEntSai() != null) {
			cabVO.setProperty("DTENTSAI", this.cfg.getDtEntSai());
		}

		if (this.cfg.getChaveAcessoNFE() != null) {
			cabVO.setProperty("CHAVENFE", this.cfg.getChaveAcessoNFE());
		}

		if (this.cfg.getNumNota() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getNumNota()) != 0) {
			cabVO.setProperty("NUMNOTA", this.cfg.getNumNota());
		}

		if (this.cfg.getCodObsPadrao() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodObsPadrao()) != 0) {
			cabVO.setProperty("CODOBSPADRAO", this.cfg.getCodObsPadrao());
		}

		if (this.cfg.getCodMotorista() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodMotorista()) != 0) {
			cabVO.setProperty("CODMOTORISTA", this.cfg.getCodMotorista());
		}

		if (this.cfg.getCodVeiculo() != null &&
				BigDecimalUtil.ZERO_VALUE.compareTo(this.cfg.getCodVeiculo()) != 0) {
			cabVO.setProperty("CODVEICULO", this.cfg.getCodVeiculo());
		}

		// DTENTSAI is never left null or earlier than DTNEG, so this must run after DTNEG and the
		// configured DTENTSAI are set. For example, DTNEG on day 10 with a configured DTENTSAI of
		// day 8 gives day 10.
		if (cabVO.asTimestamp("DTENTSAI") == null ||
				cabVO.asTimestamp("DTENTSAI").getTime() < cabVO.asTimestamp("DTNEG").getTime()) {
			cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
		}

		// The configured time is applied only when it is not earlier than DTENTSAI, which the step
		// above guarantees is non-null.
		if (this.cfg.getHrEntSai() != null && this.cfg
				.getHrEntSai().getTime() >= cabVO.asTimestamp("DTENTSAI").getTime()) {
			cabVO.setProperty("HRENTSAI", this.cfg.getHrEntSai());
		}

		cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(System.currentTimeMillis())));
		cabVO.setProperty("CODTIPOPER", this.topFaturaVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", this.topFaturaVO.getProperty("DHALTER"));
		if (this.cfg.isNfeDevolucaoViaRecusa()) {
			cabVO.setProperty("NFEDEVRECUSA", "S");
			this.configuracoesNotaRecusada(cabVO, this.topFaturaVO);
		}

		// When neither branch applies, codTpv keeps the value the instance already holds.
		if ("T".equals(this.cfg.getTipMovDest())) {
			this.codTpv = BigDecimal.ZERO;
		} else if (BigDecimalUtil.getValueOrZero(this.cfg.getCodTipVendaNovo()).intValue() != 0) {
			this.codTpv = this.cfg.getCodTipVendaNovo();
		}

		cabVO.setProperty("CODTIPVENDA", this.codTpv);
		cabVO.setProperty("DHTIPVENDA", this.getDataTpv(this.codTpv));
		cabVO.setProperty("NUNOTA", null);
		ComercialUtils.configurarSeparacaoNota(topOrigemVO, this.cabOrigemVO, cabVO, criterio);
		// The configured series applies unless the origin separation TOP is the target TOP. A
		// cupom fiscal TOP then forces "CF".
		if (codTopSeparacao == 0 || codTopSeparacao != this.topFaturaVO.asInt("CODTIPOPER")) {
			cabVO.setProperty("SERIENOTA", this.cfg.getSerie());
		} else {
			cabVO.setProperty("SERIENOTA", this.getSerieSeparacao(topOrigemVO, this.cabOrigemVO, criterio));
		}

		if (this.topFaturaVO.asBoolean("CUPOMFISCAL")) {
			cabVO.setProperty("SERIENOTA", "CF");
		}

		if ("A".equals(this.cabOrigemVO.asString("TipoOperacao.BASENUMERACAO")) &&
				this.cabOrigemVO.asBigDecimalOrZero("NUMNOTA").intValue() > 0) {
			cabVO.setProperty("NOTASCF", this.cabOrigemVO.asBigDecimal("NUMNOTA").toString());
		}

		cabVO.setProperty("PENDENTE", this.topFaturaVO.asString("PENDENTE"));
		this.statusNota = null;
		// On the "1" path, a TOP with manual numbering and no number cannot be included confirmed.
		// "L" confirms the note and "A" leaves it pending.
		if ("1".equals(this.cfg.getTipMovDest()) && !this.cfg.ehWizardFaturamento) {
			if ("S".equals(this.topFaturaVO.asString("BASENUMERACAO")) &&
					BigDecimalUtil.isNullOrZero(cabVO.asBigDecimal("NUMNOTA")) &&
					"N".equals(this.topFaturaVO.asString("NAOINCCONF"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661",
						new Exception("Pedido número único: " + this.cabOrigemVO.asBigDecimal("NUNOTA") +
								". Nota de numeração manual não pode ser incluída confirmada."));
			}

			this.statusNota = !this.cfg.isIncluirNotaPendente() &&
					!"S".equals(this.topFaturaVO.asString("NAOINCCONF")) ? "L" : "A";
		} else if (!this.cfg.isIncluirNotaPendente() &&
				!"S".equals(this.topFaturaVO.asString("NAOINCCONF")) &&
				!" ".equals(this.cfg.getTipMovDest()) &&
				!"D".equals(this.cfg.getTipMovDest()) &&
				!"D".equals(this.topFaturaVO.asString("TIPMOV")) &&
				this.cfg.confirmarNota &&
				(!this.paramUsaLibLim || !"S".equals(this.topFaturaVO.asString("EXIGELIB"))) &&
				!this.paramValidarCortadas &&
				this.podeConfirmar()) {
			// Manual numbering is rejected whenever every condition for confirmation holds.
			if ("S".equals(this.topFaturaVO.asString("BASENUMERACAO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661",
						new Exception("Pedido número único: " + this.cabOrigemVO.asBigDecimal("NUNOTA") +
								". Nota de numeração manual não pode ser incluída confirmada."));
			}

			this.statusNota = "L";
		} else {
			this.statusNota = "A";
		}

		if ("2".equals(this.cfg.getTipMovDest()) &&
				this.cfg.getCodParcDestino() != null &&
				this.cfg.getCodParcDestino().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			cabVO.setProperty("CODPARCDEST", this.cfg.getCodParcDestino());
		}

		// STATUSNOTA is written here, so the later switch to "X" changes only the field and not
		// the header.
		cabVO.setProperty("STATUSNOTA", this.statusNota);
		this.validaEstorno(this.topFaturaVO, this.cabOrigemVO, cabVO);
		// A blank target type keeps the origin TIPMOV.
		if (!" ".equals(this.cfg.getTipMovDest())) {
			cabVO.setProperty("TIPMOV", this.cfg.getTipMovDest());
			if ("S".equals(this.reservaAnterior)) {
				this.statusNota = "X";
			}
		}

		if (JapeSession.getPropertyAsBoolean("arm.transf.propriedade", Boolean.FALSE)) {
			cabVO.setProperty("CODVEICULO", BigDecimal.ZERO);
			cabVO.setProperty("CODMOTORISTA", BigDecimal.ZERO);
		}

		cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		if ("A".equals(this.topFaturaVO.asString("CALCICMS"))) {
			cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}

		if (this.cfg.isFaturarDestinatario()) {
			this.processaCabFaturaDestinatario(cabVO);
		}

		if (this.cfg.isFaturarTransbordo()) {
			this.processaCabFaturaTransbordo(cabVO);
		}

		// paramTopsPedidoParcMatriz must be non-null here.
		if (this.paramTopsPedidoParcMatriz.contains(this.cabOrigemVO.asBigDecimal("CODTIPOPER"))) {
			this.processaCabFaturaParcMatriz(cabVO);
		}

		if (this.cfg.getNuConferencia() != null) {
			cabVO.setProperty("NUMNOTA", this.cfg.getNuConferencia());
		}

		cabVO.setProperty("NROREDZ", BigDecimal.ZERO);
		// Applied after destination, transbordo and matrix handling, so the planning partner and
		// contact win.
		if (this.cfg.isPlanejamentoEntrega()) {
			cabVO.setProperty("CODPARC", this.cfg.getCodParcDestino());
			cabVO.setProperty("CODCONTATO", this.cfg.getCodContatoRemessaPlanejamento());
		}

		if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) &&
				cabVO.asInt("CODMOEDA") != 0) {
			cabVO.setProperty("VLRMOEDA", this.cfg.getVlrMoeda());
		}

		this.validarRestricaoExcecao(cabVO);
		if (this.cfg.isUmaNotaPorPedido() || this.cfg.isUmaNota()) {
			RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"),this.topFaturaVO.asBigDecimal("CODTIPOPER"));
		}

		if (this.cfg.getNumPedido2() != null) {
			cabVO.setProperty("NUMPEDIDO2", this.cfg.getNumPedido2());
		}

		if (this.cfg.isUmaNotaPorPedido() &&
				Arrays.asList(new String[]{tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")}).contains(this.topFaturaVO.asString("TIPMOV"))) {
			cabVO.setProperty("CHAVENFEREF", this.cabOrigemVO.asString("CHAVENFE"));
		}

		// NUNOTA and the primary key are cleared so createEntity assigns a new key. The rules and
		// the lookup below read that new NUNOTA back from cabVO.
		cabVO.setProperty("NUNOTA", null);
		cabVO.setPrimaryKey(null);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
		// Business rules can run only after creation, because they use the new NUNOTA as key.
		if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento.cabecalho")) {
			RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFCAB", RegraDinamicaHelper.PORTAIS,
					RegraDinamicaHelper.SALVAR_CABECALHO);
			regrasDinamicas.setPk1(cabVO.asBigDecimal("NUNOTA"));
			regrasDinamicas
					.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), cabVO.asBigDecimalOrZero("VLRNOTA"));
		}

		cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				cabVO.asBigDecimal("NUNOTA"));
		return cabEntity;
	}
}
