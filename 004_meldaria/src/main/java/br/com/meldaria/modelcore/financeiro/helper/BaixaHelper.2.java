package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ConciliacaoVendaMais;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.RecebimentoPixTEFHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Keeps the title being settled and the bank movement and freight-settlement numbers as instance
 * state, so one instance carries them across every title of a grouped settlement.
 */
public class BaixaHelper implements Serializable {

	private BigDecimal nuBanco;

	private BigDecimal numFre;

	private BigDecimal nuBcoReceitaAntecipaBx;

	private BigDecimal numFreAntecipaBx;

	private BigDecimal usuarioLogado;
	
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	private Collection liberacoesSolicitadas;

	private Collection lstVariosTipTitulos;

	private Collection mensagens;

	private DadosBaixa dadosBaixa;

	private FinanceiroVO tituloEmBaixaVO;

	private PersistentLocalEntity tituloEmBaixa;

	private boolean ehBaixaConvencional = true;

	private boolean ehBaixaAutomaticaAgrupada;

	private boolean baixaAgrupada;

	private double baseDevidaOutrosImpostosMensais;

	private EntityFacade dwfFacade;

	private boolean incluirMovimentoBancario;

	private boolean paramCalculaImpostosMensaisReceita;

	private Boolean paramCalculaImpostosMensaisNota;

	private boolean paramManterJuroProporcional;

	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa, double vlrTotalTaxaAntecipacao) throws Exception {
		// Each element replaces dadosBaixa, tituloEmBaixa and tituloEmBaixaVO before baixar runs,
		// so every helper call below sees only the current title.
		for (Iterator<?> ite = dadosbaixa.iterator(); ite.hasNext();) {
			dadosBaixa = (DadosBaixa) ite.next();
			dadosBaixa.setTotalBaixaAgrupada(BigDecimal.valueOf(totalBaixa));
			tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", dadosBaixa.getDadosAdicionais().getNufin());
			tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO)tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);
			
			this.validaTitulo();
			this.carregaOutrosImpostosBaixa();
			// This fills baseDevidaOutrosImpostosMensais, which must happen before it is copied
			// into the title's tax data on the next statement.
			this.carregaResumoOutrosImp("M", this.paramCalculaImpostosMensaisReceita, this.paramCalculaImpostosMensaisNota);


			dadosBaixa.getImpostos().setBaseDevidaOutrosImpostosMensais(this.baseDevidaOutrosImpostosMensais);
			
			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
			// These flags are set before baixar because baixar takes the financial operation code
			// for CODTIPOPERBAIXA only when the settlement is automatic and grouped.
			ehBaixaConvencional = false;
			ehBaixaAutomaticaAgrupada = true;
			// The bank movement is created once, for the first title, and its NUBCO is reused by
			// later titles. While nuBanco stays null, each title draws a new freight-settlement
			// number.
			if (this.nuBanco == null) {
				// The movement holds the absolute group total and a separate sign. A total of
				// -80.5 gives the value 80.50 and the sign -1.
				BigDecimal valorBaixa = BigDecimalUtil.getRounded(totalBaixa, 2).abs();
				if (dadosBaixa.isIncluirMovimentoBancario()) {
					MovimentoBancarioVO movBancoVO = null;
					// The bank movement date takes precedence, and the settlement date is used
					// only when no movement date is given.
					if (dadosBaixa.getDtMovBancario() != null) {
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf((totalBaixa < 0 ? -1 : 1)), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), null);							
					} else {
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf((totalBaixa < 0 ? -1 : 1)), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), null);						
					}
									
					nuBanco = movBancoVO.getNUBCO();
				}
				numFre = getProximoNumeroAcertoFrete(this.dwfFacade);
			}


			// The anticipation fee movement is also created only once per group, for the summed
			// fee vlrTotalTaxaAntecipacao and not per title.
			if (dadosBaixa.isTemFiltroAntecipacaoBx() && nuBcoReceitaAntecipaBx == null) {
				DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());
				Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				MovimentoBancarioVO movBancoAntBxVO = this.incluirMovimentoBancarioAntBx(BigDecimal.valueOf(vlrTotalTaxaAntecipacao), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
				this.nuBcoReceitaAntecipaBx = movBancoAntBxVO.getNUBCO();
				this.numFreAntecipaBx = getProximoNumeroAcertoFrete(this.dwfFacade);
			}
			baixar(dadosBaixa);
		}
	}

	public void baixar(DadosBaixa dadosBaixa) throws Exception {
		try {
			ComplianceRegistrosHelper.isMovBloq("FIN", tituloEmBaixaVO.getNUFIN());

			CaixaHelper.validarBloqMovContaPDV(dadosBaixa.getDadosBancarios().getCodConta(), false);

			// These session flags must be set before the settlement steps run. The finally block
			// removes only the mov.financeiro.baixando and possuiCalcBaseDia properties.
			JapeSession.putProperty("skip_usuario_logado", true);
			JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.TRUE);
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			ConciliacaoVendaMais.antesDeBaixarTitulo(tituloEmBaixaVO.getNUFIN(), dadosBaixa);

			this.dadosBaixa = dadosBaixa;

			this.prepararBaixa(dadosBaixa.isAntecipacao());

			// Saves the interest already on the title before VLRJURO is overwritten below with the
			// settlement value.
			if (paramManterJuroProporcional && dadosBaixa.getDadosPendencia() != null) {
				dadosBaixa.getDadosPendencia().setVlrJuroOriginal(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
			}

			if (dadosBaixa.isBaixaAutomatica() && ehBaixaAutomaticaAgrupada && dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro() != null) {
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro());
			} else {
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipoOperacao());
			}

			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(tituloEmBaixaVO.getCODTIPOPER(), tituloEmBaixaVO.getCODTIPOPERBAIXA());

			tituloEmBaixaVO.setCODEMPBAIXA(dadosBaixa.getDadosAdicionais().getCodEmpresa());
			tituloEmBaixaVO.setCODUSUBAIXA(usuarioLogado);

			tituloEmBaixaVO.setVLRJURO(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrJuros()));
			tituloEmBaixaVO.setVLRJUROLIB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrJurosLib()));
			tituloEmBaixaVO.setVLRJURONEGOC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrJurosNeg()));
			tituloEmBaixaVO.setVLRMULTA(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMulta()));
			tituloEmBaixaVO.setVLRMULTALIB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMultaLib()));
			tituloEmBaixaVO.setVLRMULTANEGOC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMultaNeg()));
			tituloEmBaixaVO.setVLRVENDOR(BigDecimal.valueOf(dadosBaixa.getImpostos().getVlrVendor()));
			tituloEmBaixaVO.setDESPCART(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDespesasCartorio()));
			tituloEmBaixaVO.setVLRDESC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesconto()));
			tituloEmBaixaVO.setVLRISS(BigDecimal.valueOf(dadosBaixa.getImpostos().getVlrIss()));
			tituloEmBaixaVO.setVLRINSS(BigDecimal.valueOf(dadosBaixa.getImpostos().getVlrInss()));
			tituloEmBaixaVO.setVLRIRF(BigDecimal.valueOf(dadosBaixa.getImpostos().getVlrIrrf()));
			tituloEmBaixaVO.setCARTAODESC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getTaxaAdm()));
			tituloEmBaixaVO.setVLRJURONEGOC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrJurosNeg()));
			tituloEmBaixaVO.setVLRMULTANEGOC(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMultaNeg()));
			tituloEmBaixaVO.setNUDEV(dadosBaixa.getDadosAdicionais().getNumeroDevolucao());
			tituloEmBaixaVO.setNOSSONUM(dadosBaixa.getNossoNum());
			tituloEmBaixaVO.setINSSRETIDO(dadosBaixa.getImpostos().isInssRetido() ? "S" : "N");
			tituloEmBaixaVO.setISSRETIDO(dadosBaixa.getImpostos().isIssRetido() ? "S" : "N");
			tituloEmBaixaVO.setIRFRETIDO(dadosBaixa.getImpostos().isIrrfRetido() ? "S" : "N");
			tituloEmBaixaVO.setTIPJURO(dadosBaixa.getValoresBaixa().getTipoJuros().getTipo());
			tituloEmBaixaVO.setTIPMULTA(dadosBaixa.getValoresBaixa().getTipoMulta().getTipo());
			tituloEmBaixaVO.setVLRMOEDA(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMoeda()));

			// Runs after all value fields are copied, and before the card check that may clear
			// NOSSONUM.
			ajustaContaBancaria();

			if (!RecebimentoComCartaoHelper.podePreencherNossoNum(tituloEmBaixaVO))
				tituloEmBaixaVO.setNOSSONUM(null);

			double vlrVarCambial = dadosBaixa.getValoresBaixa().getVlrVarCambial();

			// The exchange variation is split across the settled part plus the pending remainder.
			// When the proportion is positive, or negative with the parameter on, only the settled
			// share is kept. For example, a vlrDesdob of 1000 with a proportion of 0.05 keeps
			// 50.00. Otherwise the full variation from the settlement values is kept.
			double vlrDesdobTotal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			double proporcaoVarCamb = getProporcaoVlrVarCambial(vlrVarCambial, vlrDesdobTotal);
			if ((proporcaoVarCamb > 0 || MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa")))
				vlrVarCambial = BigDecimalUtil.getRoundedDouble((dadosBaixa.getValoresBaixa().getVlrDesdob() * proporcaoVarCamb), 2);

			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.valueOf(vlrVarCambial));
			tituloEmBaixaVO.setVLRMOEDABAIXA(BigDecimal.valueOf(dadosBaixa.getDadosBancarios().getVlrMoedaBaixa()));

			if (dadosBaixa.isBaixaAutomatica()) {
				if (dadosBaixa.getHistFin() != null)
					tituloEmBaixaVO.setHISTORICO(dadosBaixa.getHistFin());

				if (dadosBaixa.getTipMarcacaoCheque() != null)
					tituloEmBaixaVO.setTIPMARCCHEQ(dadosBaixa.getTipMarcacaoCheque());
			} else {
				DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
				if ((Boolean) MGEFinParameter.getParameter("subst.historico.financeiro.baixa"))
					tituloEmBaixaVO.setHISTORICO(dadosBancarios.getHistorico());
			}

			if (dadosBaixa.getDadosBancarios().getCodTipTit() != null)
				tituloEmBaixaVO.setCODTIPTIT(dadosBaixa.getDadosBancarios().getCodTipTit());

			boolean podeValidar = true;
			// In receivables anticipation with an original title, limit validation is skipped if
			// that original TGFFIN row already has an approved, non-rejected release.
			if (JapeSession.getPropertyAsBoolean("mgefin.antecipacao.recebiveis", false)) {
				BigDecimal nuFinOrig = JapeSession.getPropertyAsBigDecimal("mgefin.antecipacao.recebiveis.finorig");
				if (nuFinOrig != null) {
					podeValidar = (NativeSql.getBigDecimal("COUNT (1)",
							"TSILIB",
							"NUCHAVE = ? AND TABELA = 'TGFFIN' AND DHLIB IS NOT NULL AND REPROVADO = 'N'",
							nuFinOrig).compareTo(BigDecimal.ZERO) == 0);
				}
			}
			if (podeValidar) {
				this.validarLiberacoes();
			}

			if (dadosBaixa.getDadosBancarios().getCodConta() != null) {
				if (this.ehTituloPixTEF()) {
					RecebimentoPixTEFHelper.putPropertiesInSession();
				}
				CaixaHelper.validarContaBancaria(dadosBaixa.getDadosBancarios().getCodConta(), this.usuarioLogado);
			}

			// Only the first pending release names the event in the error. Grouped settlement and
			// automatic compensation fail outright. Otherwise the method returns without settling,
			// the finally block still runs, and the caller sees the releases through
			// hasLiberacoesPendentes.
			if (!this.liberacoesSolicitadas.isEmpty()) {
				LiberacaoSolicitada lib = (LiberacaoSolicitada) liberacoesSolicitadas.iterator().next();
				int codEvento = lib.getEvento();
				String descricao = EventosLiberacao.getDescricao(codEvento);

				if (this.baixaAgrupada) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01706",
							new Exception(String.format("Não é possível efetuar a baixa agrupada pois uma liberação de limites do Evento '%s - %s' foi lançada ao tentar baixar os títulos.\n\nO processo de baixa agrupada não é compatível com liberação de limites. Configure o sistema para que os títulos envolvidos na baixa agrupada não necessitem de liberações para serem baixados ou baixe separadamente.", codEvento, descricao)));
				} else if (JapeSession.getPropertyAsBoolean("br.com.meldaria.fin.CompensacaoFinanceira", false) || JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", false)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01707",
							new Exception(String.format("Não foi possível realizar a compensação automática pois uma liberação de limites do Evento '%s - %s' foi lançada ao tentar baixar os títulos.\n\nO processo de compensação automática não é compatível com liberação de limites. Configure o sistema para que os títulos envolvidos na compensação não necessitem de liberações para serem baixados.", codEvento, descricao)));
				} else {
					return;
				}
			}

			// A non-empty list of title types takes a separate settlement path from the
			// conventional one.
			if (lstVariosTipTitulos.size() > 0)
				baixaComVariosTipTitulos();
			else {
				baixaConvencional(dadosBaixa.isAntecipacao());
			}

			// Pix adjustment and printing happen only after the settlement itself has completed
			// without an exception.
			this.ajustarPix();

			this.imprimirRecibo();
			this.imprimirComprovantesCartao();
		} finally {

			RecebimentoPixTEFHelper.cleanPropertiesFromSession();
			JapeSessionContext.removeProperty("mov.financeiro.baixando");
			JapeSessionContext.removeProperty("possuiCalcBaseDia");
		}
	}
	
	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	private static Collection getAcertosPorNuFin(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		// Only settlements of type 'P' for the given title are returned.
		Collection acertos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", new Object[] { nuFin }));
		return acertos;
	}

	/**
	 * Reuses the NUACERTO of the first existing settlement, and draws a new number only when the
	 * collection is null or empty.
	 */
	private static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade, Collection acertos) throws Exception {
		if (CollectionUtils.isNotEmpty(acertos)) {
			DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
			return acertoVO.asBigDecimal("NUACERTO");
		}

		return getProximoNumeroAcertoFrete(dwfFacade);
	}

	public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
			jdbc = finDAO.buildJdbcWrapper();
			// The key generator takes a transaction lock so that concurrent settlements do not get
			// the same NUACERTO. The JDBC session is closed even when generation fails.
			TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	public boolean hasLiberacoesPendentes() {
		return !liberacoesSolicitadas.isEmpty();
	}

	public Collection getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection getMensagens() {
		return mensagens;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

    public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica) throws MGEModelException {	
        return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, true, null);
    }

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros) throws MGEModelException {
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, calcularJuros, null);
	}

	private BigDecimal aplicaCotacaoMoeda(BigDecimal val, BigDecimal cotacaoDtNeg, BigDecimal cotacaoDtBaixa) {
		// The calculation is val / cotacaoDtNeg * cotacaoDtBaixa in double, first rounded to 9
		// places and then to 2. For example, 100 / 5.0 * 5.5 gives 110.00. A null or zero
		// cotacaoDtNeg yields infinity or NaN, which the BigDecimal constructor rejects with
		// NumberFormatException.
		BigDecimal valorCotacaoMoeda = new BigDecimal(BigDecimalUtil.getValueOrZero(val).doubleValue() / BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() * BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue());
		valorCotacaoMoeda = BigDecimalUtil.getRounded(valorCotacaoMoeda, 9);
		valorCotacaoMoeda = BigDecimalUtil.getRounded(valorCotacaoMoeda, 2);
		return valorCotacaoMoeda;
	}

	/**
	 * Asks whether the currency is of type 'V'.
	 */
	private static boolean temMoeda(int moeda) throws Exception {
		return temMoeda(moeda, true);
	}

	public static boolean temMoeda(int moeda, boolean valor) throws Exception {
		// Currency 0 means none, so it returns false without a lookup.
		if (moeda == 0) {
			return false;
		}

		boolean temMoeda = false;
		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda", Integer.valueOf(moeda));

		// With valor set, this is true only for TIPMOEDA 'V'. Without it, it is true for any other
		// type.
		if (moeda != 0
				&& ((valor && "V".equals(moedaVO.asString("TIPMOEDA"))) || (!valor && !"V"
						.equals(moedaVO.asString("TIPMOEDA")))))
			temMoeda = true;
		return temMoeda;
	}

}
