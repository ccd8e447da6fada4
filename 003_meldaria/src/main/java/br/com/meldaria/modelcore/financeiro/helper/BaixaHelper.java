package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaixaHelper implements Serializable
{
	/**
	 * Amounts and retention flags of one settlement, grouped in one holder.
	 */
	private class MontantesBaixa implements Serializable
	{
		
		TipoJurosMulta tipoJuro;
		TipoJurosMulta tipoMulta;
		boolean inssRetido;
		boolean irrfRetido;
		boolean issRetido;
		double outrosImpostos;
		double outrosImpostosMensais;
		double vlrDesconto;
		double vlrDespCartorio;
		double vlrInss;
		double vlrIrrf;
		double vlrIss;
		double vlrJuros;
		double vlrJurosLib;
		double vlrJurosNeg;
		double vlrMulta;
		double vlrMultaLib;
		double vlrMultaNeg;
		double vlrTaxAdm;
		double vlrVendor;
		double vlrVarCambial;

		
	}
	
	/**
	 * Keeps the base title and the other taxes as they were before the settlement.
	 */
	private static class DadosOriginais 
	{
		
		FinanceiroVO tituloBase;
		List<OutrosImpostos> outrosImpostos = new ArrayList<OutrosImpostos>();

		public DadosOriginais() 
		{}
		
	}
	
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private BigDecimal nuBanco;
	private BigDecimal numFre;

	private BigDecimal nuBcoReceitaAntecipaBx;
	private BigDecimal numFreAntecipaBx;
	private BigDecimal usuarioLogado;

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	private Collection liberacoesSolicitadas;

	// Títulos baixados agrupados se for o caso
	private Collection<BigDecimal> lstTitulosEmBaixa;

	// Utilizada para baixas com vários tipos na opção de baixa automática
	private Collection lstVariosTipTitulos;
	private Collection mensagens;
	private Collection outrosImpostosOriginal;

	private Collection rateioTituloEmBaixa;
	private Collection resumoOutrosImpostosMensais;

	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private FinanceiroVO tituloEmBaixaVOOriginal;
	private MontantesBaixa montantesBaixa;

	private PersistentLocalEntity tituloEmBaixa;
	private boolean ehBaixaConvencional = true;

	private boolean ehBaixaAutomaticaAgrupada;
	private boolean baixaAgrupada;
	private boolean incluiAcertoFrete = true;
	private boolean paramUsaLiberacaoLimites;
	private double baseDevidaOutrosImpostosMensais;
	private double totalOutrosImpostos;

	private double valorCalculadoBaixa;
	private double valorInformadoBaixa;
	private double valorLiquidoBaixa;
	private double valorPendencia;
	private double valorTroco;
	private double valorCredito;
	private boolean baixandoPeloEDI;
	private boolean baixandoPelaBaixaAutomatica;

	private BigDecimal numeroPendencia;

	private EntityFacade dwfFacade;
	private boolean incluirMovimentoBancario;
	private Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto;
	private BigDecimal codTipoPerCredCompensar;
	private BigDecimal codNatCredCompensar;
	private BigDecimal codProjCredCompensar;
	private BigDecimal codCencusCredCompensar;
	private BigDecimal codTipTitCompCredito;
	private boolean paramCalculaImpostosMensaisReceita;
	private Boolean paramCalculaImpostosMensaisNota;
	private Boolean paramSubstContaBaixa;
	private boolean paramManterJuroProporcional;
	private boolean paramPropJuroMultaEmbBaixaParcial;
	private DadosOriginais dadosOriginais;
	private Timestamp dtBaixa;
	private boolean reterImpostosRetroativos = true;
	private boolean retencaoRetroativa;
	private boolean paramUtilizarPredataParaDataLancamento;
	private boolean paramUsaRecebimentoComCartao;
	private Collection<BaixaHelperListener> listeners;

	private boolean manterJurosMulta = false;

	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception
	{
		this(nuFin, usuarioLogado, null);
	}

	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado, Timestamp dtBaixa) throws Exception
	{
		this(nuFin, usuarioLogado, dtBaixa, true);
	}

	/**
	 * Parameters are read before carregaResumoOutrosImpMensais, which depends on them. The title
	 * passed in is the first entry of lstTitulosEmBaixa.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado, Timestamp dtBaixa, boolean reterImpostosRetroativos) throws Exception
	{
		this.usuarioLogado = usuarioLogado;
		lstVariosTipTitulos = new ArrayList();
		lstTitulosEmBaixa = new ArrayList<BigDecimal>();
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();
		dadosOriginais = new DadosOriginais();
		listeners = new ArrayList<BaixaHelperListener>();
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);
		paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		paramCalculaImpostosMensaisNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
		paramCalculaImpostosMensaisReceita = (Boolean) MGECoreParameter.getParameter("fin.calc.impostos.mensais.para.receita.financeiro");
		paramSubstContaBaixa = (Boolean) MGECoreParameter.getParameter("fin.substitui.conta.bancaria");
		paramManterJuroProporcional = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.proporcional.baixa.com.pendencia");
		paramPropJuroMultaEmbBaixaParcial = MGECoreParameter.getParameterAsBoolean("mgefin.proporcionaliza.juro.multa.embutido.baixa.parcial");
		paramUtilizarPredataParaDataLancamento = MGECoreParameter.getParameterAsBoolean("mgefin.utilizar.predata.para.data.lancamento");
		paramUsaRecebimentoComCartao = MGECoreParameter.getParameterAsBoolean("mgefin.usa.recebimento.cartao.ctfclient");
		lstTitulosEmBaixa.add(nuFin);
		impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
		this.dtBaixa = dtBaixa;
		this.reterImpostosRetroativos = reterImpostosRetroativos;
		incluirMovimentoBancario = true;
		validaTitulo();
		carregaOutrosImpostosBaixa();
		carregaResumoOutrosImpMensais();
	}

	private void carregaResumoOutrosImpMensais() throws Exception
	{
		// Monthly taxes apply to expenses, or to revenue when the receita parameter is on. Titles
		// with ORIGEM "E" are skipped while the nota parameter is on.
		if ((ehDespesa() || paramCalculaImpostosMensaisReceita) && !("E".equals(tituloEmBaixaVO.asString("ORIGEM")) && paramCalculaImpostosMensaisNota))
		{
			OutrosImpostosHelpper outrosImpostosHelpper = new OutrosImpostosHelpper(tituloEmBaixaVO);
			baseDevidaOutrosImpostosMensais = outrosImpostosHelpper.getBaseDevidaImpostosMensais();
			// The summary is built for this single title at the settlement date. dtBaixa may be
			// null when the shorter constructors are used.
			resumoOutrosImpostosMensais = OutrosImpostosHelpper.getResumoOutrosImpostosMensais(Arrays.asList(tituloEmBaixaVO.asBigDecimal("NUFIN")), dtBaixa).values();
		}
		else
			resumoOutrosImpostosMensais = new ArrayList();
	}

	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario)
	{
		this.incluirMovimentoBancario = incluirMovimentoBancario;
	}

	public void setIncluiAcertoFrete(boolean incluiAcertoFrete)
	{
		this.incluiAcertoFrete = incluiAcertoFrete;
	}

	public void setManterJurosMulta(boolean manterJurosMulta)
	{
		this.manterJurosMulta = manterJurosMulta;
	}

	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa) throws Exception
	{
		baixaAgrupada(dadosbaixa, totalBaixa, 0d);
	}

	public BigDecimal getNumeroPendencia()
	{
		return numeroPendencia;
	}

	/**
	 * Each item replaces the shared dadosBaixa, tituloEmBaixa and tituloEmBaixaVO fields before
	 * baixar runs. Items must therefore be processed one at a time, in order.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa, double vlrTotalTaxaAntecipacao) throws Exception
	{
		Iterator<?> ite = dadosbaixa.iterator();

		while (ite.hasNext())
		{
			dadosBaixa = (DadosBaixa) ite.next();

			// Every item receives the same grouped total, not its own value.
			dadosBaixa.setTotalBaixaAgrupada(BigDecimal.valueOf(totalBaixa));

			// ajustando o título em baixa para ser acessivel em todos os métodos e atributos.
			tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", dadosBaixa.getDadosAdicionais().getNufin());
			tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);

			validaTitulo();
			carregaOutrosImpostosBaixa();
			carregaResumoOutrosImpMensais();
			// This must run after carregaResumoOutrosImpMensais, which recomputes the base for the
			// current title.
			dadosBaixa.getImpostos().setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);

			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

			ehBaixaConvencional = false;
			ehBaixaAutomaticaAgrupada = true;

			// nuBanco is null only until the first item of the group creates a bank movement. That
			// single movement, for the whole grouped total, is then shared by every later item. If
			// an item does not include a movement, nuBanco stays null, so the next item enters
			// this block again and draws a new numFre.
			if (nuBanco == null)
			{
				BigDecimal valorBaixa = BigDecimalUtil.getRounded(totalBaixa, 2).abs();

				if (dadosBaixa.isIncluirMovimentoBancario())
				{
					MovimentoBancarioVO movBancoVO = null;

					if (dadosBaixa.getDtMovBancario() != null)
					{
						// The sign comes from totalBaixa and the amount is its rounded absolute
						// value. For example, -150.456 becomes sign -1 with amount 150.46.
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf(totalBaixa < 0 ? -1 : 1), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), null);
					}
					else
					{
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf(totalBaixa < 0 ? -1 : 1), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), null);
					}

					nuBanco = movBancoVO.getNUBCO();
				}

				numFre = getProximoNumeroAcertoFrete(dwfFacade);
			}

			// The anticipation revenue movement is created once per helper, for the whole
			// anticipation fee total, and is reused by later items.
			if (dadosBaixa.isTemFiltroAntecipacaoBx() && nuBcoReceitaAntecipaBx == null)
			{
				DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());
				// Midnight of the current day, used as both dates of the anticipation movement.
				Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				MovimentoBancarioVO movBancoAntBxVO = incluirMovimentoBancarioAntBx(BigDecimal.valueOf(vlrTotalTaxaAntecipacao), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
				nuBcoReceitaAntecipaBx = movBancoAntBxVO.getNUBCO();
				numFreAntecipaBx = getProximoNumeroAcertoFrete(dwfFacade);
			}

			baixar(dadosBaixa);
		}
	}

	public void baixar(DadosBaixa dadosBaixa) throws Exception
	{
		try
		{
			// This check runs before any session property is set, so a blocked account fails
			// without touching the session.
			CaixaHelper.validarBloqMovContaPDV(dadosBaixa.getDadosBancarios().getCodConta(), false);

			JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.TRUE);
			// Para impedir que o helper de outros impostos seja acionado.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			this.dadosBaixa = dadosBaixa;
			prepararBaixa();

			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(tituloEmBaixaVO.getCODTIPOPER(), dadosBaixa.getDadosAdicionais().getCodTipoOperacao());

			// The original interest must be saved before VLRJURO is overwritten from the
			// settlement values a few lines below. A null stored interest is saved as 0.
			if (paramManterJuroProporcional && dadosBaixa.getDadosPendencia() != null)
			{
				dadosBaixa.getDadosPendencia().setVlrJuroOriginal(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
			}

			// In a grouped automatic settlement with a financial operation type, that type wins.
			// Otherwise the one from the additional data is used.
			if (dadosBaixa.isBaixaAutomatica() && ehBaixaAutomaticaAgrupada && dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro() != null)
			{
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro());
			}
			else
			{
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipoOperacao());
			}

			tituloEmBaixaVO.setCODEMPBAIXA(dadosBaixa.getDadosAdicionais().getCodEmpresa());

			tituloEmBaixaVO.setCODUSUBAIXA(usuarioLogado);
			// These values replace the stored ones outright rather than adding to them.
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

			if (paramSubstContaBaixa)
				tituloEmBaixaVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());

			tituloEmBaixaVO.setNUDEV(dadosBaixa.getDadosAdicionais().getNumeroDevolucao());
			tituloEmBaixaVO.setNOSSONUM(dadosBaixa.getNossoNum());
			// The flags are stored as "S" or "N".
			tituloEmBaixaVO.setINSSRETIDO(dadosBaixa.getImpostos().isInssRetido() ? "S" : "N");
			tituloEmBaixaVO.setISSRETIDO(dadosBaixa.getImpostos().isIssRetido() ? "S" : "N");
			tituloEmBaixaVO.setIRFRETIDO(dadosBaixa.getImpostos().isIrrfRetido() ? "S" : "N");
			tituloEmBaixaVO.setTIPJURO(dadosBaixa.getValoresBaixa().getTipoJuros().getTipo());
			tituloEmBaixaVO.setTIPMULTA(dadosBaixa.getValoresBaixa().getTipoMulta().getTipo());
			tituloEmBaixaVO.setVLRMOEDA(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMoeda()));

			double vlrVarCambial = dadosBaixa.getValoresBaixa().getVlrVarCambial();
			// The total combines the settled part and the pending part, each rounded to 2
			// decimals. For example, desdob 100 and pendência 50 give 150.
			double vlrDesdobTotal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			double proporcaoVarCamb = getProporcaoVlrVarCambial(vlrVarCambial, vlrDesdobTotal);
			// When the proportion is not positive and negative variation is not allowed, the
			// informed variation is kept unchanged. Otherwise it is scaled to the settled part:
			// desdob 100 × 0.2 gives 20.00.
			if(proporcaoVarCamb > 0 || MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa"))
				vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob() * proporcaoVarCamb, 2);

			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.valueOf(vlrVarCambial));
			tituloEmBaixaVO.setVLRMOEDABAIXA(BigDecimal.valueOf(dadosBaixa.getDadosBancarios().getVlrMoedaBaixa()));

			if (dadosBaixa.isBaixaAutomatica())
			{
				if (dadosBaixa.getHistFin() != null)
				{
					tituloEmBaixaVO.setHISTORICO(dadosBaixa.getHistFin());
				}

				if (dadosBaixa.getTipMarcacaoCheque() != null)
				{
					tituloEmBaixaVO.setTIPMARCCHEQ(dadosBaixa.getTipMarcacaoCheque());
				}
			}
			else
			{
				DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
				// The bank history replaces the title history only outside automatic settlement,
				// and only when the parameter is on.
				if ((Boolean) MGEFinParameter.getParameter("subst.historico.financeiro.baixa"))
				{
					tituloEmBaixaVO.setHISTORICO(dadosBancarios.getHistorico());
				}
			}

			validarLiberacoes();

			// Com liberação pendente a baixa não prossegue; na compensação automática isso é um erro.
			if (!liberacoesSolicitadas.isEmpty())
			{
				if (baixaAgrupada)
				{
					throw new Exception("Não é possível efetuar a baixa agrupada com solicitação de liberação pendente.");
				}
				else if (JapeSession.getPropertyAsBoolean("br.com.meldaria.fin.CompensacaoFinanceira", false) || JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", false))
				{

					LiberacaoSolicitada lib = (LiberacaoSolicitada) liberacoesSolicitadas.iterator().next();
					throw new Exception(String.format("Não foi possível realizar a compensação automática pois uma liberação de limites do Evento '%s - %s' foi lançada ao tentar baixar os títulos.\n\n" +
									"O processo de compensação automática não é compatível com liberação de limites. " +
									"Configure o sistema para que os títulos envolvidos na compensação não necessitem de liberações para serem baixados.",
							lib.getEvento(), EventosLiberacao.getDescricao(lib.getEvento())));
				}
				else
				{
					// With a pending liberation outside grouped or compensation runs, the method
					// returns without settling or printing. The requests stay in
					// liberacoesSolicitadas.
					return;
				}
			}

			// A non-empty list of mixed title types routes the automatic settlement to its own
			// path.
			if (lstVariosTipTitulos.size() > 0)
			{ // Usado na baixa automática
				baixaComVariosTipTitulos();
			}
			else
			{
				baixaConvencional();
			}

			// Receipts and card vouchers are requested only after the settlement finished without
			// pending liberations.
			imprimirRecibo();
			imprimirComprovantesCartao();
		}
		finally
		{
			// Only the "settling" flag is removed here, so it is cleared even when the settlement
			// throws.
			JapeSessionContext.removeProperty("mov.financeiro.baixando");
		}
	}

	/**
	 * Returns the helper's own collection, which is filled as receipts are requested.
	 */
	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas()
	{
		return impressoesSolicitadas;
	}

}
