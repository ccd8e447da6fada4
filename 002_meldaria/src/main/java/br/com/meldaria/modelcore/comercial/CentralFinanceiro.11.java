package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFinanceiro {

	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade;
	private boolean paramAvisarClienteCredito;
	private boolean paramHabilitaTipAltDtVencCentral;
	private boolean paramAvisarFornecDebito;
	private boolean paramUsaSimulacaoFormasPagamento;
	private int paramCodBcoPadrao;
	private int paramCodTipoTituloComp;
	private int paramContaPadraoFinanceiro;
	private boolean umaNotaPorPedido;
	private Map financeirosExcluidos;

	private Boolean paramGerarImpostosNoFinanceiro;
	private Boolean paramRecalcFinAoDigitarImp;
	private Boolean paramConsideraImpRetidoNota;
	private Boolean paramUsaDescontoEspecialParceiro;
	private boolean paramReterImpostosParceiroNota;

	// Guarda o valor do parametro MGE.COM.USA.PROC.PARCELAS.FIN
	private boolean paramUsaProcFormulaPPG;
	private boolean paramRecalcularDtVencParcelasVencidas;
	private int paramTipoBaseImpostoRetidoFinanceiro;
	private String paramConsiderarCrProjNatDaParcelaTipoTitulo;

	private void inicializaParametros() throws Exception {
		// BigDecimal parameter
		this.paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
		this.paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro")).intValue();

		// Bool parameter
		this.paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		this.paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		this.paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		this.paramHabilitaTipAltDtVencCentral = (Boolean) MGECoreParameter.getParameter("com.habilita.tipo.alteracao.data.vencimento.central");
		this.paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		this.paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		this.paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		this.paramReterImpostosParceiroNota = ((Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota"));

		// Both parameters on would retain taxes twice. Without a service context this aborts;
		// otherwise the status and message are set and initialisation continues.
		if (this.paramConsideraImpRetidoNota && this.paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados. Assim haverá retenção de impostos em duplicidade (na nota e no financeiro). Para evitar a retenção dupla, desligue um dos parâmetros de acordo com sua necessidade.";

			if (null == sc) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02802", new IllegalStateException(msgDuplicidadeRetencaoImpostos));
			} else {
				sc.setStatus(2);
				sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
			}
		}

		if (this.paramContaPadraoFinanceiro != 0) {
			try {
				// dwfEntityFacade must already be set. A configured account that does not exist
				// fails initialisation instead of defaulting the bank.
				DynamicVO contaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { BigDecimalUtil.valueOf(this.paramContaPadraoFinanceiro) });
				this.paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02803", new IllegalStateException("A Conta Padrão do Financeiro não existe: " + this.paramContaPadraoFinanceiro));
			}
		} else {
			this.paramCodBcoPadrao = 0;
		}

		this.paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		this.paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		this.paramRecalcularDtVencParcelasVencidas = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");
		this.paramTipoBaseImpostoRetidoFinanceiro = MGECoreParameter.getParameterAsInt("com.tipo.base.imposto.retido.financeiro");
		this.paramConsiderarCrProjNatDaParcelaTipoTitulo = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("considerar.cr.proj.nat.da.parcela.tipo.titulo"));
	}

	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null);
	}

	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null, null);

	}

	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula, String formula) throws Exception {

		finVO.setProperty("NUNOTA", this.cabVO.getProperty("NUNOTA"));
		finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO));
		finVO.setProperty("NUMNOTA", this.cabVO.getProperty("NUMNOTA"));
		finVO.setProperty("SERIENOTA", this.cabVO.getProperty("SERIENOTA"));
		finVO.setProperty("DTNEG", this.cabVO.getProperty("DTNEG"));

		// These three fields are filled from the header only if the caller left them empty.
		if (finVO.getProperty("CODCENCUS") == null) {
			finVO.setProperty("CODCENCUS", this.cabVO.getProperty("CODCENCUS"));
		}

		if (finVO.getProperty("CODNAT") == null) {
			finVO.setProperty("CODNAT", this.cabVO.getProperty("CODNAT"));
		}

		if (finVO.getProperty("CODPROJ") == null) {
			finVO.setProperty("CODPROJ", this.cabVO.getProperty("CODPROJ"));
		}

		if (null == this.cabVO.getProperty("DTENTSAI")) {
			finVO.setProperty("DTENTSAI", null);
		} else {
			finVO.setProperty("DTENTSAI", this.cabVO.getProperty("DTENTSAI"));
		}

		finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(this.cabVO.asTimestamp("DTMOV"), this.cabVO.asBigDecimal("HRMOV")));

		if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
			finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO));
		} else {
			finVO.setProperty("CODPARC", this.cabVO.getProperty("CODPARC"));
		}

		// The header contact belongs to the header partner, so it is dropped when the title goes
		// to another partner.
		if (finVO.asInt("CODPARC") == this.cabVO.asInt("CODPARC")) {
			finVO.setProperty("CODCONTATO", this.cabVO.getProperty("CODCONTATO"));
		} else {
			finVO.setProperty("CODCONTATO", null);
		}

		finVO.setProperty("CODTIPOPER", this.cabVO.getProperty("CODTIPOPER"));
		finVO.setProperty("DHTIPOPER", this.cabVO.getProperty("DHTIPOPER"));
		finVO.setProperty("CODVEND", this.cabVO.getProperty("CODVEND"));

		if (!"S".equals(this.topVO.asString("SEMMOEDAFIN"))) {
			finVO.setProperty("CODMOEDA", this.cabVO.getProperty("CODMOEDA"));
			finVO.setProperty("VLRMOEDA", this.cabVO.getProperty("VLRMOEDA"));
		}

		finVO.setProperty("ORDEMCARGA", this.cabVO.getProperty("ORDEMCARGA"));
		finVO.setProperty("NUMCONTRATO", this.cabVO.getProperty("NUMCONTRATO"));
		if (recDesp == 1 || "D".equals(this.cabVO.asString("TIPMOV"))) {
			finVO.setProperty("TIPMARCCHEQ", "I");
		} else {
			finVO.setProperty("TIPMARCCHEQ", "A");
		}

		finVO.setProperty("CODUSU", codUsuLogado);
		finVO.setProperty("PROVISAO", provisao);

		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		// RECDESP stays zero for a real ("N") provision on an unconfirmed note, unless the call
		// comes from the PDV web origin.
		if ("L".equals(this.cabVO.asString("STATUSNOTA")) || !"N".equals(provisao) || isFromPDVWeb) {
			finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
		} else {
			finVO.setProperty("RECDESP", BigDecimal.ZERO);
		}

		finVO.setProperty("ORIGEM", "E");
		// TIPMOV "4" always takes nature, cost centre and project from the header, replacing any
		// values already on finVO. A matching old title still overrides them below.
		if ("4".equals(this.cabVO.asString("TIPMOV"))) {
			finVO.setProperty("CODNAT", this.cabVO.getProperty("CODNAT"));
			finVO.setProperty("CODCENCUS", this.cabVO.getProperty("CODCENCUS"));
			finVO.setProperty("CODPROJ", this.cabVO.getProperty("CODPROJ"));
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO financeiroVO = null;
		// SEQUENCIA 0 skips the lookup of an earlier title, so the payment condition defaults
		// apply unless TIPMOV is "4".
		if (ppgVO.asInt("SEQUENCIA") != 0) {
			StringBuffer where = new StringBuffer();
			where.append(" this.NUNOTA = ? ");
			where.append(" AND this.NUNOTA <> 0 ");
			where.append(" AND this.NUFIN > 0 ");
			where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
			where.append(" AND ABS(this.SEQUENCIA) = ?");
			FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { this.cabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs() });
			Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinder);

			// Sem financeiro na nota atual, busca pelo NUNOTA da nota de origem
			if (financeiros.isEmpty() && this.oldCabVO != null && this.umaNotaPorPedido) {
				FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[] { this.oldCabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs() });
				financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinderPed);
			}

			if (!financeiros.isEmpty()) {
				// Only the first matching title is used; its classification, bank, history and,
				// conditionally, due date are carried over.
				financeiroVO = (DynamicVO) financeiros.iterator().next();
			}

			if (financeiroVO == null && (this.financeirosExcluidos != null) && (!this.financeirosExcluidos.isEmpty())) {
				// Fallback to titles removed earlier in this operation, keyed as NUNOTA + "_" +
				// absolute SEQUENCIA, for example "123_2". It is consulted only when the database
				// lookups found nothing.
				financeiroVO = (DynamicVO) this.financeirosExcluidos.get(this.cabVO.getProperty("NUNOTA") + "_" + ppgVO.asBigDecimal("SEQUENCIA").abs());
			}
		}

		if (financeiroVO != null) {

			BigDecimal tipTitComp = new CompensacaoDevolucaoHelper().getCodtipTitCompensacao(this.cabVO.asString("TIPMOV"));
			// When a note is being duplicated and the old title carries the compensation title
			// type for this TIPMOV, the payment condition's default type is used instead, so the
			// copy does not inherit the compensation type.
			if ((JapeSession.getProperty("Cabecalho.nunota.duplicando") != null) && (financeiroVO.getProperty("CODTIPTIT") != null) && (tipTitComp.intValue() > 0) && (tipTitComp.compareTo(financeiroVO.asBigDecimal("CODTIPTIT")) == 0)) {
				finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
			} else {
				finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
			}

			finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
			finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
			finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));

			finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
			finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));
			// A zero or empty account is not copied, leaving it to inicializaCODCTABCOINT below.
			if (financeiroVO.asInt("CODCTABCOINT") != 0) {
				finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
			}

			boolean paramLimpaCamposDuplicacaoCentral =
					StringUtils.isNotEmpty(MGECoreParameter.getParameterAsString("com.lista.campos.limpa.duplica.nota"));
			if (paramLimpaCamposDuplicacaoCentral
					&& (JapeSession.getProperty("Cabecalho.nunota.duplicando") != null))
			{
				List<String> campos =
						Arrays.asList(MGECoreParameter.getParameterAsString("com.lista.campos.limpa.duplica.nota").toUpperCase().split(","));
				for (String s : campos) {
					String campo = com.meldaria.util.StringUtils.trim(s);
					if ("CODNAT,CODCENCUS,CODPROJ,CODBCO,CODCTABCOINT,HISTORICO".contains(campo)) {
						finVO.setProperty(campo, null);
					}
				}
			}

			// TIPALTDTVENC "R" always recalculates the due date and "M" never does. Any other
			// value defers to the session flag, which defaults to false.
			boolean recalcularVenc = false;
			if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
				recalcularVenc = true;
			} else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) {
				recalcularVenc = false;
			} else {
				recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
			}

			if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0) {
				// The old due date is kept only if it is not earlier than DTNEG and no
				// recalculation was requested.
				if (financeiroVO.getProperty("DTVENC") != null && financeiroVO.asTimestamp("DTVENC").compareTo(this.cabVO.asTimestamp("DTNEG")) >= 0 && !recalcularVenc) {
					finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
				}

			}
		} else if (!"4".equals(this.cabVO.asString("TIPMOV"))) {
			finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
			finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
			finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));

			finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
			finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));

			BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
			// For returns (TIPMOV "D"), the configured default return nature replaces the payment
			// condition's nature, but only if it is non-zero.
			if ("D".equals(this.cabVO.asString("TIPMOV")) && natDevolucao.intValue() != 0) {
				finVO.setProperty("CODNAT", natDevolucao);
			}
		}

		ComercialUtils.inicializaCODCTABCOINT(finVO, this.cabVO, ppgVO);

		String exprFormula = null;
		// An explicit formula overrides the payment condition's FORMULA. An empty FORMULA counts
		// as no formula.
		if (formula != null) {
			exprFormula = formula;
		} else {
			exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
		}

		if (exprFormula != null) {
			// The formula is evaluated only when the caller did not pass a value.
			if (valorDesdobFormula == null) {
				valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
			}

			// Parcels computed by formula are stored with a negative SEQUENCIA and the others with
			// a positive one. The lookup above compares ABS(SEQUENCIA), so an earlier title is
			// found whichever sign it was saved with.
			finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * -1));

			// Example: a formula value of 1000.0 with PERCENTUAL 33.33 gives 333.30.
			finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobFormula.doubleValue() * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
		} else {
			finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));

			if (isTruncarParcelas()) {
				// Truncating instead of rounding changes the last cent. For example, 100.00 at
				// 33.337% gives 33.33 truncated and 33.34 rounded. Third-party items are
				// subtracted from VLRNOTA before the percentage is applied.
				finVO.setProperty("VLRDESDOB", com.meldaria.util.BigDecimalUtil.truncate((this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
			}

			finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(this.cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
		}

		// A contact on the header always wins here, even over the null set above for a different
		// partner.
		if (this.cabVO.getProperty("CODCONTATO") != null) {
			finVO.setProperty("CODCONTATO", this.cabVO.getProperty("CODCONTATO"));
		}
	}
}
