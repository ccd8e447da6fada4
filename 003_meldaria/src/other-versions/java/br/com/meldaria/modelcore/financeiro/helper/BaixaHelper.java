/*
 * Settles a Financeiro title and persists everything the settlement produces. montaDadosBaixa
 * proposes a DadosBaixa with interest, fines, taxes and total, and the caller adjusts it. baixar
 * then validates it, copies its amounts onto the title and hands off to baixaConvencional, or to
 * baixaComVariosTipTitulos when the payment is split by title type. Those create bank movements, a
 * pending remainder title, credit and pending-expense pairs, other-tax rows, AcertoFrete links and
 * TEF data, firing listener events around them. baixaAgrupada runs baixar for several titles
 * sharing one bank movement. State lives in instance fields, so the constructor comes first and
 * prepararBaixa runs before any settlement step.
 */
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
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import com.meldaria.util.CollectionUtils;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ContaBancariaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.HistoricoBancarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import javax.ejb.FinderException;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.JdbcUtils;
import java.sql.ResultSet;
import org.jdom.Element;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RateioRecDespVO;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMaiorException;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import com.meldaria.util.StringUtils;
import java.util.Collections;
import java.util.Comparator;

/**
 * Most private methods take no arguments and work on tituloEmBaixaVO, tituloEmBaixa and
 * dadosBaixa. baixaAgrupada and the public incluirMovimentoBancario overwrite those fields, so any
 * later call works on whatever title or DadosBaixa they left behind. The computed values
 * (valorCalculadoBaixa, valorTroco, valorCredito, valorPendencia) are likewise shared between
 * steps, which is why the order inside baixar and prepararBaixa must be kept.
 */
public class BaixaHelper implements Serializable
{
	/**
	 * Snapshot of the accessory amounts and retention flags of the settlement, filled from
	 * DadosBaixa by iniciaMontantesBaixa. ratearOutrosValores multiplies these totals by each
	 * slice's proportion to set the values of the original title and of every new title.
	 * preparaValorLiquido writes vlrJuros or vlrDesconto here as well when the difference between
	 * informed and calculated value is absorbed into interest or discount, so the split uses the
	 * adjusted amount.
	 */
	private class MontantesBaixa implements Serializable
	{
		
		TipoJurosMulta tipoJuro;
		TipoJurosMulta tipoMulta;
		boolean inssRetido;
		boolean irrfRetido;
		boolean issRetido;
		/**
		 * Signed total of the non-monthly other taxes, the same figure prepararBaixa puts into
		 * DadosBaixa from totalOutrosImpostos.
		 */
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
		/**
		 * Exchange variation of the whole settlement; each slice receives its proportional share
		 * in ratearOutrosValores.
		 */
		double vlrVarCambial;

		
	}
	
	/**
	 * Values kept from before the split. tituloBase is the adjusted original title used as the
	 * template for each new title created by baixaComVariosTipTitulos. outrosImpostos holds one
	 * entry per other-tax row of the original, with running totals used to hand the last title the
	 * rounding remainder.
	 */
	private static class DadosOriginais 
	{
		
		/**
		 * Null until baixaComVariosTipTitulos clones the original into it;
		 * getTotalOutrosImpostosMensais falls back to tituloEmBaixaVO while it is still null.
		 */
		FinanceiroVO tituloBase;
		/**
		 * Filled by carregaOutrosImpostosBaixa, one entry per ImpostoFinanceiro row loaded for the
		 * title.
		 */
		List<OutrosImpostos> outrosImpostos = new ArrayList<OutrosImpostos>();

		public DadosOriginais() 
		{}
		
	}
	
    /**
     * 64 significant digits with HALF_UP, used for currency divisions in bank movements and for
     * the embedded interest and fine ratios, so intermediate quotients keep their precision until
     * the final rounding to two places.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Bank movement shared by every title of a grouped settlement. It stays null until a
	 * baixaAgrupada item that includes a bank movement creates it. baixaConvencional copies it
	 * into NUBCO whenever the settlement is not conventional.
	 */
	private BigDecimal nuBanco;
	/**
	 * AcertoFrete number taken by baixaAgrupada for the grouped settlement. baixaConvencional
	 * registers each grouped title under it unless baixandoPelaBaixaAutomatica is set.
	 */
	private BigDecimal numFre;

	/**
	 * Bank movement and AcertoFrete number for the advance-settlement fee revenue of a grouped
	 * settlement. Both are created once, on the first item that has the advance filter, and then
	 * reused by incluirReceitaDaAntecipacao for every grouped title.
	 */
	private BigDecimal nuBcoReceitaAntecipaBx;
	private BigDecimal numFreAntecipaBx;
	/**
	 * User code recorded as the settling user and used for parameter lookups, default account and
	 * TOP, permission checks and liberation requests.
	 */
	private BigDecimal usuarioLogado;

	/**
	 * Print requests produced by imprimirRecibo. It is replaced by the printing helper's own
	 * collection when that helper has pending prints.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	/**
	 * LiberacaoSolicitada objects collected by the limit checks. A non-empty collection stops
	 * baixar before the settlement writes any record.
	 */
	private Collection liberacoesSolicitadas;

	// Títulos baixados agrupados se for o caso
	private Collection<BigDecimal> lstTitulosEmBaixa;

	// Utilizada para baixas com vários tipos na opção de baixa automática
	private Collection lstVariosTipTitulos;
	/**
	 * Messages for the caller, gathered by the liberation checks alongside the pending
	 * liberations.
	 */
	private Collection mensagens;
	/**
	 * ImpostoFinanceiro entities of the title as loaded, excluding taxes whose TGFIMC row
	 * calculates on a monthly base.
	 */
	private Collection outrosImpostosOriginal;

	/**
	 * Copies of the title's cost-allocation rows built by processaRateio. It is null when the
	 * title has none, and each pendency and new title receives a fresh clone of this collection.
	 */
	private Collection rateioTituloEmBaixa;
	/**
	 * OutrosImpostosMensaisInfo entries for the title at the settlement date, or an empty list
	 * when monthly taxes do not apply, in which case the loops over it do nothing.
	 */
	private Collection resumoOutrosImpostosMensais;

	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private FinanceiroVO tituloEmBaixaVOOriginal;
	private MontantesBaixa montantesBaixa;

	/**
	 * Entity behind tituloEmBaixaVO; calling setValueObject on it writes the in-memory changes of
	 * the VO back to the record.
	 */
	private PersistentLocalEntity tituloEmBaixa;
	/**
	 * True for a single-title settlement. baixaAgrupada sets it to false, which makes
	 * baixaConvencional reuse nuBanco and numFre instead of creating its own movement, and makes
	 * incluirReceitaDaAntecipacao reuse the shared fee movement.
	 */
	private boolean ehBaixaConvencional = true;

	/**
	 * Set by baixaAgrupada. Together with an automatic DadosBaixa that carries a financial TOP
	 * code, it makes baixar use that code as the settlement TOP.
	 */
	private boolean ehBaixaAutomaticaAgrupada;
	/**
	 * Set through setBaixaAgrupada. When true, a pending liberation makes baixar throw instead of
	 * returning quietly.
	 */
	private boolean baixaAgrupada;
	/**
	 * When false, baixaConvencional creates the pendency without taking or registering an
	 * AcertoFrete number.
	 */
	private boolean incluiAcertoFrete = true;
	private boolean paramUsaLiberacaoLimites;
	/**
	 * Monthly-tax base reported by OutrosImpostosHelpper when the summary was loaded.
	 * prepararBaixa compares it with the value stored in DadosBaixa to detect changes made after
	 * montaDadosBaixa.
	 */
	private double baseDevidaOutrosImpostosMensais;
	/**
	 * Signed sum of VALOR times TIPIMP over the title's non-monthly other-tax rows, recomputed by
	 * each carregaOutrosImpostosBaixa call.
	 */
	private double totalOutrosImpostos;

	/**
	 * Amount the title should settle for, computed by calculaValorBaixa inside prepararBaixa.
	 */
	private double valorCalculadoBaixa;
	/**
	 * Amount the caller entered: the DadosBaixa total, or the sum of VLRBAIXA over the split
	 * entries when the payment is split by title type.
	 */
	private double valorInformadoBaixa;
	/**
	 * Informed value minus change, set at the end of preparaValorLiquido. It is what
	 * baixaConvencional settles, and it is the denominator of getProporcaoBaixa.
	 */
	private double valorLiquidoBaixa;
	/**
	 * Remainder left open as a new pending title. It is set from the DadosBaixa pendency total
	 * when the decision for a smaller value chooses a partial settlement.
	 */
	private double valorPendencia;
	/**
	 * Excess returned as change when the informed value exceeds the calculated one and that
	 * decision is chosen.
	 */
	private double valorTroco;
	/**
	 * Excess turned into a credit to offset when the informed value exceeds the calculated one and
	 * that decision is chosen; it triggers the credit and pending-expense records.
	 */
	private double valorCredito;
	/**
	 * Set by setBaixandoPeloEDI; when true, validarLiberacoes skips the discount, fine and
	 * interest forgiveness checks.
	 */
	private boolean baixandoPeloEDI;
	/**
	 * Set by its setter; when true, baixaConvencional does not register numFre for a grouped
	 * title.
	 */
	private boolean baixandoPelaBaixaAutomatica;

	/**
	 * NUFIN of the pending title created by the latest incluirPendencia call; it is also added to
	 * the TCBINT division list.
	 */
	private BigDecimal numeroPendencia;

	private EntityFacade dwfFacade;
	/**
	 * Copied into DadosBaixa by montaDadosBaixa. When false, a manual settlement needs no bank
	 * account and gets no bank movement.
	 */
	private boolean incluirMovimentoBancario;
	/**
	 * Optional summary for automatic settlements keyed "codEmp:codParc:codImp". When an entry
	 * exists, monthly taxes use its future base and scale the retention by the title's share of
	 * the total base.
	 */
	private Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto;
	/**
	 * Credit-to-offset preferences read per user by carregarPreferenciasCredCompensar.
	 * criaFinanceiro needs at least one of the TOP, nature, project and cost-centre codes to be
	 * non-zero.
	 */
	private BigDecimal codTipoPerCredCompensar;
	private BigDecimal codNatCredCompensar;
	private BigDecimal codProjCredCompensar;
	private BigDecimal codCencusCredCompensar;
	private BigDecimal codTipTitCompCredito;
	/**
	 * Parameters read once in the constructor and used throughout the settlement.
	 */
	private boolean paramCalculaImpostosMensaisReceita;
	private Boolean paramCalculaImpostosMensaisNota;
	private Boolean paramSubstContaBaixa;
	private boolean paramManterJuroProporcional;
	private boolean paramPropJuroMultaEmbBaixaParcial;
	private DadosOriginais dadosOriginais;
	/**
	 * Settlement date given to the constructor, or null. It dates the monthly-tax summary and
	 * decides whether retention counts as retroactive.
	 */
	private Timestamp dtBaixa;
	/**
	 * When false, every monthly tax whose base reaches its minimum is skipped, in both the total
	 * and the rows written.
	 */
	private boolean reterImpostosRetroativos = true;
	/**
	 * Set by verificarRetencaoRetroativa to true when the settlement month starts before the
	 * current month, and passed on in DadosBaixa.
	 */
	private boolean retencaoRetroativa;
	private boolean paramUtilizarPredataParaDataLancamento;
	private boolean paramUsaRecebimentoComCartao;
	/**
	 * Listeners notified around the creation of titles, credits and pendencies; created empty by
	 * the constructor and also lazily by addListener.
	 */
	private Collection<BaixaHelperListener> listeners;

	/**
	 * When true, montaDadosBaixa keeps the interest and fine stored on the title instead of
	 * calculating them, whatever calcularJuros says.
	 */
	private boolean manterJurosMulta = false;

	/**
	 * Delegates with no settlement date, so the monthly-tax summary is loaded for a null date.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception
	{
		this(nuFin, usuarioLogado, null);
	}

	/**
	 * Delegates with retroactive retention of monthly taxes enabled.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado, Timestamp dtBaixa) throws Exception
	{
		this(nuFin, usuarioLogado, dtBaixa, true);
	}

	/**
	 * Loads the title and the parameters, then validates the title and loads its other taxes and
	 * monthly-tax summary. The title's NUFIN starts lstTitulosEmBaixa, so receipts and card
	 * vouchers cover it even when the settlement creates no other title.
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
		// validaTitulo runs first, so a title without DTVENC is rejected before any tax lookup
		// happens.
		validaTitulo();
		carregaOutrosImpostosBaixa();
		carregaResumoOutrosImpMensais();
	}

	/**
	 * Loads the monthly-base tax summary for expense titles, or for revenue titles when the
	 * revenue parameter is on. Titles with ORIGEM "E" are excluded when the note parameter already
	 * handles monthly taxes. Otherwise the summary is an empty list, so every loop over it does
	 * nothing. Example: a revenue title with the revenue parameter off gets an empty list and no
	 * base.
	 */
	private void carregaResumoOutrosImpMensais() throws Exception
	{
		if ((ehDespesa() || paramCalculaImpostosMensaisReceita) && !("E".equals(tituloEmBaixaVO.asString("ORIGEM")) && paramCalculaImpostosMensaisNota))
		{
			OutrosImpostosHelpper outrosImpostosHelpper = new OutrosImpostosHelpper(tituloEmBaixaVO);
			baseDevidaOutrosImpostosMensais = outrosImpostosHelpper.getBaseDevidaImpostosMensais();
			resumoOutrosImpostosMensais = OutrosImpostosHelpper.getResumoOutrosImpostosMensais(Arrays.asList(tituloEmBaixaVO.asBigDecimal("NUFIN")), dtBaixa).values();
		}
		else
			resumoOutrosImpostosMensais = new ArrayList();
	}

	/**
	 * Must be called before montaDadosBaixa, which copies the flag into DadosBaixa.
	 */
	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario)
	{
		this.incluirMovimentoBancario = incluirMovimentoBancario;
	}

	/**
	 * Read by baixaConvencional when a partial settlement creates a pendency.
	 */
	public void setIncluiAcertoFrete(boolean incluiAcertoFrete)
	{
		this.incluiAcertoFrete = incluiAcertoFrete;
	}

	/**
	 * Read by montaDadosBaixa, where it takes priority over calcularJuros.
	 */
	public void setManterJurosMulta(boolean manterJurosMulta)
	{
		this.manterJurosMulta = manterJurosMulta;
	}

	/**
	 * Grouped settlement without an advance-settlement fee.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa) throws Exception
	{
		baixaAgrupada(dadosbaixa, totalBaixa, 0d);
	}

	/**
	 * NUFIN of the latest pending title created, or null if no pendency was made.
	 */
	public BigDecimal getNumeroPendencia()
	{
		return numeroPendencia;
	}

	/**
	 * Settles each DadosBaixa in turn. Before calling baixar, it reloads the title, its taxes and
	 * its monthly summary into the instance fields. The first pass creates one bank movement for
	 * the absolute grouped total and one AcertoFrete number, and later titles reuse both through
	 * nuBanco and numFre. The advance-settlement fee likewise gets one movement for
	 * vlrTotalTaxaAntecipacao. Example: totalBaixa -250.456 gives a movement with RECDESP -1 and
	 * value 250.46.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa, double vlrTotalTaxaAntecipacao) throws Exception
	{
		Iterator<?> ite = dadosbaixa.iterator();

		while (ite.hasNext())
		{
			dadosBaixa = (DadosBaixa) ite.next();

			// Every item carries the grouped total, which baixaConvencional shows as the cheque
			// value of automatic grouped settlements.
			dadosBaixa.setTotalBaixaAgrupada(BigDecimal.valueOf(totalBaixa));

			// ajustando o título em baixa para ser acessivel em todos os métodos e atributos.
			tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", dadosBaixa.getDadosAdicionais().getNufin());
			tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);

			validaTitulo();
			carregaOutrosImpostosBaixa();
			carregaResumoOutrosImpMensais();
			// Copies the freshly loaded base into the item, so the consistency check in
			// prepararBaixa compares matching values.
			dadosBaixa.getImpostos().setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);

			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

			// Marks the settlement as grouped, so baixaConvencional uses nuBanco instead of
			// creating its own movement.
			ehBaixaConvencional = false;
			ehBaixaAutomaticaAgrupada = true;

			// nuBanco stays null when an item has no bank movement. In that case this block runs
			// again for the next item, which takes a new AcertoFrete number.
			if (nuBanco == null)
			{
				BigDecimal valorBaixa = BigDecimalUtil.getRounded(totalBaixa, 2).abs();

				if (dadosBaixa.isIncluirMovimentoBancario())
				{
					MovimentoBancarioVO movBancoVO = null;

					// The movement is dated by the item's bank date when one is given, otherwise
					// by its settlement date.
					if (dadosBaixa.getDtMovBancario() != null)
					{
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

			// Created once per grouped settlement, on the first item that has the advance filter.
			if (dadosBaixa.isTemFiltroAntecipacaoBx() && nuBcoReceitaAntecipaBx == null)
			{
				DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());
				// Today's date with the time cleared serves as both the launch date and the change
				// date of the fee movement.
				Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				MovimentoBancarioVO movBancoAntBxVO = incluirMovimentoBancarioAntBx(BigDecimal.valueOf(vlrTotalTaxaAntecipacao), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
				nuBcoReceitaAntecipaBx = movBancoAntBxVO.getNUBCO();
				numFreAntecipaBx = getProximoNumeroAcertoFrete(dwfFacade);
			}

			baixar(dadosBaixa);
		}
	}

	/**
	 * Runs one settlement. It validates and prepares the values, copies the DadosBaixa amounts
	 * onto the title VO and checks limit liberations. Then it performs the settlement and prints
	 * the receipt and card vouchers. The session property marking an ongoing settlement is removed
	 * in the finally block, even when a step fails.
	 */
	public void baixar(DadosBaixa dadosBaixa) throws Exception
	{
		try
		{
			CaixaHelper.validarBloqMovContaPDV(dadosBaixa.getDadosBancarios().getCodConta(), false);

			JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.TRUE);
			// Para impedir que o helper de outros impostos seja acionado.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			this.dadosBaixa = dadosBaixa;
			// prepararBaixa must run before the amounts below are copied, since it may raise the
			// interest or discount in DadosBaixa to absorb the difference between the informed and
			// calculated values.
			prepararBaixa();

			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(tituloEmBaixaVO.getCODTIPOPER(), dadosBaixa.getDadosAdicionais().getCodTipoOperacao());

			// Keeps the title's interest before it is overwritten below, so incluirPendencia can
			// keep a proportional interest in the pending title.
			if (paramManterJuroProporcional && dadosBaixa.getDadosPendencia() != null)
			{
				dadosBaixa.getDadosPendencia().setVlrJuroOriginal(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
			}

			// An automatic grouped settlement with a financial TOP code settles under that code;
			// every other case uses the DadosAdicionais TOP.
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
			// Every amount is copied as edited in DadosBaixa, replacing what montaDadosBaixa read
			// from the title. Nothing is persisted yet: the VO changes are written only when the
			// settlement path calls setValueObject.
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

			// The chosen bank account replaces the title's account only when the substitution
			// parameter is on.
			if (paramSubstContaBaixa)
				tituloEmBaixaVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());

			tituloEmBaixaVO.setNUDEV(dadosBaixa.getDadosAdicionais().getNumeroDevolucao());
			tituloEmBaixaVO.setNOSSONUM(dadosBaixa.getNossoNum());
			tituloEmBaixaVO.setINSSRETIDO(dadosBaixa.getImpostos().isInssRetido() ? "S" : "N");
			tituloEmBaixaVO.setISSRETIDO(dadosBaixa.getImpostos().isIssRetido() ? "S" : "N");
			tituloEmBaixaVO.setIRFRETIDO(dadosBaixa.getImpostos().isIrrfRetido() ? "S" : "N");
			tituloEmBaixaVO.setTIPJURO(dadosBaixa.getValoresBaixa().getTipoJuros().getTipo());
			tituloEmBaixaVO.setTIPMULTA(dadosBaixa.getValoresBaixa().getTipoMulta().getTipo());
			tituloEmBaixaVO.setVLRMOEDA(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMoeda()));

			// When a pendency exists, the variation is split by the share of the settled part.
			// Example: variation 100, desdobramento 600 and pendency 400 give a proportion of 0.1
			// and a settled variation of 60.00. Without a positive proportion, and with negative
			// variation not allowed, the full variation is kept.
			double vlrVarCambial = dadosBaixa.getValoresBaixa().getVlrVarCambial();
			double vlrDesdobTotal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			double proporcaoVarCamb = getProporcaoVlrVarCambial(vlrVarCambial, vlrDesdobTotal);
			if(proporcaoVarCamb > 0 || MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa"))
				vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob() * proporcaoVarCamb, 2);

			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.valueOf(vlrVarCambial));
			tituloEmBaixaVO.setVLRMOEDABAIXA(BigDecimal.valueOf(dadosBaixa.getDadosBancarios().getVlrMoedaBaixa()));

			// Automatic settlements take history and cheque marking from DadosBaixa when present.
			// Manual ones replace the history with the bank history only when the substitution
			// parameter is on.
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
				if ((Boolean) MGEFinParameter.getParameter("subst.historico.financeiro.baixa"))
				{
					tituloEmBaixaVO.setHISTORICO(dadosBancarios.getHistorico());
				}
			}

			// Fills liberacoesSolicitadas and mensagens. At this point only the title VO in memory
			// has changed, so stopping here leaves the stored records untouched.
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
					// A plain manual settlement just stops; the pending liberations stay readable
					// through hasLiberacoesPendentes and getLiberacoesSolicitadas.
					return;
				}
			}

			// A non-empty split list, taken from DadosBaixa by prepararBaixa, selects the
			// per-title-type path.
			if (lstVariosTipTitulos.size() > 0)
			{ // Usado na baixa automática
				baixaComVariosTipTitulos();
			}
			else
			{
				baixaConvencional();
			}

			// Printing runs after the settlement, so lstTitulosEmBaixa already holds any titles
			// created by the split.
			imprimirRecibo();
			imprimirComprovantesCartao();
		}
		finally
		{
			JapeSessionContext.removeProperty("mov.financeiro.baixando");
		}
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas()
	{
		return impressoesSolicitadas;
	}


	/**
	 * AcertoFrete rows of type "P" already linked to the title, used so the settlement reuses
	 * their number instead of taking a new one.
	 */
	@SuppressWarnings("rawtypes")
	private static Collection getAcertosPorNuFin(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		Collection acertos = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", new Object[] { nuFin }));
		return acertos;
	}

	@SuppressWarnings("rawtypes")
	private static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade, Collection acertos) throws Exception {
		if (CollectionUtils.isNotEmpty(acertos)) {
			DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
			return acertoVO.asBigDecimal("NUACERTO");
		}

		// Retrieves the number to use in the freight settlement
		return getProximoNumeroAcertoFrete(dwfFacade);
	}// end getProximoNumeroAcertoFrete

	/**
	 * Takes the next NUACERTO for TGFFRE from the numbering key generator with its transaction
	 * lock enabled. The JDBC session is closed in finally, even when generation fails.
	 */
	public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
			jdbc = finDAO.buildJdbcWrapper();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}// end getProximoNumeroAcertoFrete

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

	/**
	 * Proposes settlement data with interest calculated and no separate bank movement date.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica) throws MGEModelException {
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, true, null);
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros)
			throws MGEModelException {
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, calcularJuros, null);
	}

	/**
	 * Converts a value from the negotiation rate to the settlement rate in double arithmetic,
	 * rounded to two places, with null inputs counting as zero. Example: 100 at rates 5.00 and
	 * 5.50 gives 110.00. The negotiation rate must be non-zero, which alterarMoeda checks before
	 * calling.
	 */
	private BigDecimal aplicaCotacaoMoeda(BigDecimal valor, BigDecimal cotacaoDtNeg, BigDecimal cotacaoDtBaixa) {
		BigDecimal valorCotacaoMoeda = new BigDecimal((BigDecimalUtil.getValueOrZero(valor).doubleValue())
				/ (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue())
				* (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue()));
		return BigDecimalUtil.getRounded(valorCotacaoMoeda, 2);
	}

	/**
	 * Shortcut for testing whether the currency's TIPMOEDA is "V".
	 */
	private static boolean temMoeda(int moeda) throws Exception {
		return temMoeda(moeda, true);
	}

	/**
	 * Returns false for currency 0 without a lookup. Otherwise it is true when the currency having
	 * TIPMOEDA "V" matches the valor flag. Example: temMoeda(c, false) is true for a non-zero
	 * currency of any other type, which montaDadosBaixa uses to choose monthly interest.
	 */
	public static boolean temMoeda(int moeda, boolean valor) throws Exception {
		if (moeda == 0) {
			return false;
		}

		boolean temMoeda;

		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",
				Integer.valueOf(moeda));

		if ((valor && ("V".equals(moedaVO.asString("TIPMOEDA"))))
				|| ((!(valor)) && (!("V".equals(moedaVO.asString("TIPMOEDA")))))) {
			temMoeda = true;
		} else {
			temMoeda = false;
		}

		return temMoeda;
	}

	/**
	 * For a title in a "V" currency, converts the accessory amounts to the settlement-date rate
	 * and records the change of the principal as exchange variation, keeping VLRDESDOB at its
	 * stored value. Example: desdobramento 1000 at rates 5.00 then 5.50 converts to 1100, so
	 * VLRVARCAMBIAL becomes 100 and VLRDESDOB returns to 1000. The clone keeps the values from
	 * before the conversion.
	 */
	private void alterarMoeda(Timestamp dtBaixa) throws Exception {
		if (temMoeda(tituloEmBaixaVO.getCODMOEDA().intValue())) {
			tituloEmBaixaVOOriginal = (FinanceiroVO) tituloEmBaixaVO.buildClone();

			// Zeroed before converting; the new variation is set from the converted principal at
			// the end.
			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.ZERO);
			BigDecimal cotacaoDtNeg;
			// The title's stored VLRMOEDA is used as the negotiation rate; only when it is empty
			// or zero is the rate looked up for DTNEG.
			if ((BigDecimalUtil.isEmpty(tituloEmBaixaVOOriginal.getVLRMOEDA()) == false)
					&& (tituloEmBaixaVOOriginal.getVLRMOEDA().doubleValue() != 0)) {
				cotacaoDtNeg = tituloEmBaixaVOOriginal.getVLRMOEDA();
			} else {
				cotacaoDtNeg = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), tituloEmBaixaVO.getDTNEG());
			}

			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

			// Both rates must be non-zero, otherwise aplicaCotacaoMoeda would divide by zero. The
			// error message shows the missing date as dd/MM/yyyy.
			if (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() == 0) {
				throw new Exception("Valor para conversão de moeda na data ".concat(df.format(tituloEmBaixaVO.getDTNEG()))
						.concat(" não foi encontrado."));
			}

			BigDecimal cotacaoDtBaixa = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), dtBaixa);
			if (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue() == 0) {
				throw new Exception(
						"Valor para conversão de moeda na data ".concat(df.format(dtBaixa)).concat(" não foi encontrado."));
			}

			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();

			tituloEmBaixaVO.setVLRMOEDA(cotacaoDtNeg);
			tituloEmBaixaVO.setVLRMOEDABAIXA(cotacaoDtBaixa);
			tituloEmBaixaVO.setVLRDESDOB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESDOB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJURO(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJURO(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTA(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTA(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setDESPCART(aplicaCotacaoMoeda(tituloEmBaixaVO.getDESPCART(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRVENDOR(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRVENDOR(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRDESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRIRF(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRIRF(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRISS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRISS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRINSS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRINSS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setCARTAODESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getCARTAODESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTALIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTALIB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJUROLIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJUROLIB(), cotacaoDtNeg, cotacaoDtBaixa));
			// The difference between the converted and the stored principal becomes the exchange
			// variation, after which the principal is restored.
			tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOB().subtract(vlrDesdobOriginal));
			tituloEmBaixaVO.setVLRDESDOB(vlrDesdobOriginal);
		}
	}

	/**
	 * Builds the proposed DadosBaixa for the title at dtBaixa: identification, bank defaults for
	 * manual settlements, taxes, interest and fines, liberated discount and the total from
	 * calculaValorBaixa. It also changes tituloEmBaixaVO in memory (currency conversion, zeroed
	 * interest or fine, INSS/IRPF under cash regime), and later steps read those changes. Any
	 * exception is passed to MGEModelException.throwMe.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros, Timestamp dtMovBancario)
			throws MGEModelException {

		try{
			TipoOperacaoVO topBaixaVO = null;
            BigDecimal codLctoBanco = BigDecimal.ZERO;
            BigDecimal codContaBanco = BigDecimal.ZERO;
            String historicoBanco = null;
            String nomeFantasia = null;

			// monta dados principais da baixa (dados financeiros)
			DadosBaixa dadosBaixa = new DadosBaixa( dtBaixa );
            // The four parts of DadosBaixa are filled through these references, so the object
            // returned carries every value set below.
            DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
            DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
            DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
            DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

            // The bank movement date is kept only when the caller supplies one; otherwise the
            // settlement date is used where a movement date is needed.
            if (dtMovBancario != null){
            	dadosBaixa.setDtMovBancario( dtMovBancario );
            }
			// preenche a parte financeira

			// verifica se o usuario tem permissão para alterar a moeda
			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
			// Users with PERMALTMOEDA "S" may change the currency rate of the settlement.
			dadosBaixa.setAlteraMoedaBaixa(
					"S".equals( usuarioVO.asString("PERMALTMOEDA") ) );

			dadosBaixa.setVlrDesdobNegociacao( tituloEmBaixaVO.getVLRDESDOB().doubleValue() );
			dadosBaixa.setBaixaAutomatica(ehBaixaAutomatica);
			dadosBaixa.setNossoNum(tituloEmBaixaVO.getNOSSONUM());
			dadosBaixa.setNumDuplicata(tituloEmBaixaVO.getNUMDUPL());
			dadosAdicionais.setCodEmpresa(tituloEmBaixaVO.getCODEMP());
			dadosAdicionais.setNufin(tituloEmBaixaVO.getNUFIN());
			dadosAdicionais.setNumNota(tituloEmBaixaVO.getNUMNOTA());
			dadosAdicionais.setDtNeg(tituloEmBaixaVO.getDTNEG());

			// The currency conversion of alterarMoeda is skipped when usaMeldariaCivil is set, and
			// that flag also changes the interest base further down.
			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if (!usaMeldariaCivil){
				// altera a moeda do titulo (se for necessario)
				alterarMoeda( dtBaixa );
			}

			// preenche a parte bancaria
			if (!ehBaixaAutomatica){
				// Only manual settlements get default TOP, launch code, account and history here;
				// automatic settlements receive them from the caller.
				topBaixaVO = getTopBaixaPadrao();
				codLctoBanco = getCodLancamentoPadrao();
				codContaBanco = getContaPadraoBaixa();
				historicoBanco = getHistoricoPadrao();

				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", tituloEmBaixaVO.getCODEMP());
				nomeFantasia = empresaVO.asString("NOMEFANTASIA");

				// With a bank movement, the account and the launch code are mandatory, and their
				// descriptions, title type and bank are filled in. Without one, the substitution
				// parameter still carries the default account.
				if (incluirMovimentoBancario) {
					if (codContaBanco == null || codContaBanco.intValue() == 0) {
						throw new Exception("Baixa não pode ser realizada!\nNão há conta bancária!");
					}

					DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBanco);
					String descrConta = contaVO.asString("DESCRICAO");

					if (codLctoBanco == null) {
						throw new Exception(new StringBuilder(
								"Baixa não pode ser realizada!\nNão há conta bancária p/ lançamento de receita!\n\nVerifique nas preferências da empresa <b>")
								.append(tituloEmBaixaVO.asBigDecimal("CODEMP"))
								.append(" - ")
								.append(tituloEmBaixaVO.asString("Empresa.NOMEFANTASIA"))
								.append("</b> o campo <b>Lançamento bancário receitas</b>.").toString());
					}

					DynamicVO historicoBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", codLctoBanco);
					String descrLancamento = historicoBancVO.asString("DESCRLANCBCO");

					dadosBancarios.setCodConta(codContaBanco);
					dadosBancarios.setDescrConta(descrConta);
					dadosBancarios.setCodLancamento(codLctoBanco);
					dadosBancarios.setDescrLancamento(descrLancamento);

					dadosBancarios.setHistorico(historicoBanco);

					dadosBancarios.setNumDocumento(tituloEmBaixaVO.getNUMNOTA());
					dadosBancarios.setVlrMoedaBaixa(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDABAIXA()).doubleValue());

					BigDecimal codTipTit = tituloEmBaixaVO.getCODTIPTIT();
					dadosBancarios.setCodTipTit(codTipTit);
					DynamicVO tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", codTipTit);
					String descrTipoTitulo = (String) tipoTituloVO.getProperty("DESCRTIPTIT");
					dadosBancarios.setDescrTipTit(descrTipoTitulo);

					BigDecimal codBco = tituloEmBaixaVO.getCODBCO();
					dadosBancarios.setCodBanco(codBco);
					DynamicVO bancoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Banco", codBco);
					String descrBanco = (String) bancoVO.getProperty("NOMEBCO");
					dadosBancarios.setDescrBanco(descrBanco);
				}else if(paramSubstContaBaixa){
					// estamos substituindo conta bancária da baixa, para baixas "simples" (sem movimento bancario)
					dadosBancarios.setCodConta(codContaBanco);
				}

				dadosBaixa.setIncluirMovimentoBancario(incluirMovimentoBancario);

				dadosAdicionais.setNomeFantasia(nomeFantasia);
				if (topBaixaVO != null) {
					dadosAdicionais.setCodTipoOperacao(topBaixaVO.getCODTIPOPER());
					dadosAdicionais.setDescrOper(topBaixaVO.getDESCROPER());
				}

				String tipoMovimento = null;
				BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();
				// RECDESP -1 selects movement type "G" and any other value selects "R" for the TOP
				// restriction lookup.
				if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
					tipoMovimento = "G";
				} else {
					tipoMovimento = "R";
				}
				dadosAdicionais.setRestricaoTipOper(RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro, tipoMovimento));

				dadosAdicionais.setCodBarras(tituloEmBaixaVO.getCODBARRA());

				dadosAdicionais.setCodParc(tituloEmBaixaVO.getCODPARC());



				// Cash-regime INSS/IRPF is computed at the settlement date and stored on the title
				// VO before the taxes below are read from it.
				CalculoInssIrpf calcInssIrpf = new CalculoInssIrpf();
				if(calcInssIrpf.temRegimeCaixa(tituloEmBaixaVO)){
					dadosBaixa.setRegimeCaixa( true );
					calcInssIrpf.setDtBaixa(dtBaixa);
					calcInssIrpf.calculaInssIrpf(tituloEmBaixaVO);
				}
			}

			dadosBaixa.setOrigem(tituloEmBaixaVO.getORIGEM());
			dadosBaixa.setDataVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setHistFin(tituloEmBaixaVO.getHISTORICO());
			dadosBaixa.setNomeParc(((DynamicVO)tituloEmBaixaVO.getParceiro()).asString("NOMEPARC"));
			dadosBaixa.setRazaoSocial(((DynamicVO)tituloEmBaixaVO.getParceiro()).asString("RAZAOSOCIAL"));
			boolean geraImpostos = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
			// Taxes may be edited unless the parameter for generating taxes in finance is on and
			// the title has ORIGEM "E".
			dadosBaixa.setAlteraImpostos(((geraImpostos) && "E".equals(tituloEmBaixaVO.getORIGEM()) ? "N" : "S"));
			impostos.setIssRetido("S".equals(tituloEmBaixaVO.getISSRETIDO()));
			impostos.setInssRetido("S".equals(tituloEmBaixaVO.getINSSRETIDO()));
			impostos.setIrrfRetido("S".equals(tituloEmBaixaVO.getIRFRETIDO()));
			impostos.setVlrIss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRISS()).doubleValue());
			impostos.setVlrInss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRINSS()).doubleValue());
			impostos.setVlrIrrf(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRIRF()).doubleValue());
			impostos.setVlrVendor(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVENDOR()).doubleValue());

			// preenche parte dos valores da baixa
			valoresBaixa.setVlrDesdob( tituloEmBaixaVO.asBigDecimalOrZero("VLRDESDOB").add(tituloEmBaixaVO.asBigDecimalOrZero("VLRVARCAMBIAL")).doubleValue());
			valoresBaixa.setVlrDespesasCartorio(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getDESPCART()).doubleValue());
			valoresBaixa.setTaxaAdm(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCARTAODESC()).doubleValue());
			valoresBaixa.setVlrMoeda(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDA()).doubleValue());
			valoresBaixa.setVlrVarCambial(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue());

			DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",tituloEmBaixaVO.getCODMOEDA());
			valoresBaixa.setTipoMoeda(moedaVO.asString("TIPMOEDA"));
			valoresBaixa.setCodMoeda(tituloEmBaixaVO.getCODMOEDA().intValue());

			//Calcula os dias de atraso
            int diasAtraso = CalculoJuros.getDiasDeAtraso(tituloEmBaixaVO, dtBaixa, false);

            // manterJurosMulta takes priority. Otherwise calculation runs only when calcularJuros
            // is true, and with neither, interest and fine stay as the new DadosBaixa started, and
            // liberated interest and fine are not read.
            if (manterJurosMulta) {
            	manterJurosMulta(valoresBaixa);
            } else if (calcularJuros) {
				//Calcula juros e multas
				DynamicVO parceiroVO = tituloEmBaixaVO.asDymamicVO("Parceiro");
				// Daily interest rate and fine percentage come from the partner; a zero value
				// keeps the title's stored amount further down.
				double taxaDiariaJuros = getTaxaDiariaJuros(parceiroVO);
				double percMulta = getTaxaMulta(parceiroVO);
				int diasCarenciaJuro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.dias.carencia.calc.juro")).intValue();
				// setCalculoJuro(true) makes calculaValorBaixa compute the interest base, which
				// may drop notary costs or use only the principal, according to parameters.
				dadosBaixa.setCalculoJuro( true );

				// The interest and fine base is the settlement value computed so far, optionally
				// plus negotiated interest and fine when the parameter below is on.
				double baseJurosMulta = calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
						totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue());
                boolean consideraVlrVarCambialParaJurMult = ((Boolean) MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas")).booleanValue();

                if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
                	baseJurosMulta = baseJurosMulta +
                			BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRJURONEGOC")).doubleValue() +
		                    BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRMULTANEGOC")).doubleValue();
                }
				// For manual revenue settlements, a stored interest or fine that the partner's
				// rate will recompute is zeroed, unless its type is "1".
				if(ehReceita() && (!ehBaixaAutomatica)){
					//Aqui, zera juros e multas, de acordo com parametrização
					if((taxaDiariaJuros != 0) && (!isJuroIncluso())){
						tituloEmBaixaVO.setVLRJURO(BigDecimal.ZERO);
						valoresBaixa.setVlrJuros(0);
					}
					if((percMulta != 0) && (!isMultaInclusa())){
						tituloEmBaixaVO.setVLRMULTA(BigDecimal.ZERO);
						valoresBaixa.setVlrMulta(0);
					}
				}
				// The exchange variation is removed from the base only when the parameter excludes
				// it and Meldaria Civil is in use.
				if(! consideraVlrVarCambialParaJurMult){
					if(usaMeldariaCivil){
						baseJurosMulta -= BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue();
					}
				}

				// A non-zero currency whose TIPMOEDA is not "V" uses monthly interest, simple or
				// compound according to a parameter. A "V" currency, or currency 0, goes to the
				// daily rules below.
				boolean juroMensal = temMoeda(tituloEmBaixaVO.asInt("CODMOEDA"), false);

				if (juroMensal) {
					ParametrosJurosMensais params = new ParametrosJurosMensais();
					boolean juroSimples = ((Boolean) MGEFinParameter.getParameter("calculo.juros.simples")).booleanValue();
					params.setTipoJuro(juroSimples ? ParametrosJurosMensais.TipoJuro.SIMPLES : ParametrosJurosMensais.TipoJuro.COMPOSTO);
					params.setPercMulta(percMulta);
					CalculoJurosMensais calculoJurosMensaisHelper = new CalculoJurosMensais(params);
					calculoJurosMensaisHelper.setVlr(baseJurosMulta);
					calculoJurosMensaisHelper.eliminarNaoCtbz(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.checarDataPosterior(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.calcularMensal(tituloEmBaixaVO, dtBaixa);
					valoresBaixa.setVlrMulta(calculoJurosMensaisHelper.getVlrMulta());
					valoresBaixa.setVlrJuros(calculoJurosMensaisHelper.getVlrJuro());
				} else if((ehReceita()) && (diasAtraso > diasCarenciaJuro)){
                	// Daily rules apply only to revenue titles more days late than the grace
                	// parameter. A zero rate or percentage keeps the title's stored value,
                	// otherwise the calculated one rounded to two places. Example: 10 days late
                	// with 5 days of grace calculates, while 3 days keeps the stored values
                	// through manterJurosMulta.
                	validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
                	validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

					if (taxaDiariaJuros == 0) {
						valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
					}
					else {
						valoresBaixa.setVlrJuros(BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(
								tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2).doubleValue());
					}

					if (percMulta == 0) {
						valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
					}
					else {
						valoresBaixa.setVlrMulta(BigDecimalUtil.getRounded(CalculoJuros.calculaMulta(
								tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2).doubleValue());
					}

					valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
					valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
				} else {
					manterJurosMulta(valoresBaixa);
				}

				// Liberated interest and fine come from the title's limit liberations for events
				// 31 and 30, capped by getValorLiberado.
				valoresBaixa.setVlrJurosLib(
						getValorLiberado(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROLIB()),
								tituloEmBaixaVO.asBigDecimal("NUFIN"),
								31,
								dwfFacade));
				valoresBaixa.setVlrMultaLib(
						getValorLiberado(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTALIB()),
								tituloEmBaixaVO.asBigDecimal("NUFIN"), 30,
								dwfFacade));
			}

			// The discount is capped by the liberation for event 29 in every case, whether or not
			// interest was calculated.
			valoresBaixa.setVlrDesconto(
					getValorLiberado(
							BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRDESC()),
							tituloEmBaixaVO.asBigDecimal("NUFIN"),
							29,
							dwfFacade));

            // Embedded and negotiated interest and fine are copied as stored, so calculaValorBaixa
            // can add the negotiated ones.
            valoresBaixa.setVlrJurosEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROEMBUT()).doubleValue());
            valoresBaixa.setVlrMultaEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTAEMBUT()).doubleValue());

            valoresBaixa.setVlrJurosNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURONEGOC()).doubleValue());
            valoresBaixa.setVlrMultaNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTANEGOC()).doubleValue());

			// Other taxes are stored signed. Monthly taxes are computed only for expenses, or for
			// revenues when the revenue parameter is on.
			impostos.setOutrosImpostos(totalOutrosImpostos);

			if(ehDespesa() || paramCalculaImpostosMensaisReceita){
				double totalOutrosImpMensais = getTotalOutrosImpostosMensais(dadosBaixa);
				impostos.setOutrosImpostosMensais(totalOutrosImpMensais);
				impostos.setOutrosImpostosMensaisInfo(resumoOutrosImpostosMensais);
				impostos.setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);
			}

			// Cleared before the total, so the total uses the full settlement formula rather than
			// the interest base.
			dadosBaixa.setCalculoJuro( false );
			valoresBaixa.setVlrTotal( calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
					totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue()) );
			dadosBaixa.setDiasAtraso(diasAtraso);

			dadosBaixa.getDadosPendencia().setDtVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setRecdesp(tituloEmBaixaVO.getRECDESP().intValue());
			dadosBaixa.setDesdobramento(tituloEmBaixaVO.getDESDOBRAMENTO());
			dadosBaixa.setReterImpostosRetroativos(reterImpostosRetroativos);
			dadosBaixa.setRetencaoRetroativa(retencaoRetroativa);

			return dadosBaixa;

		} catch (Exception e){
			MGEModelException.throwMe(e);
			return null;
		}
	}

	/**
	 * Keeps the title's own interest, fine and their types. Both type fields must be filled,
	 * otherwise the settlement stops with a message naming the missing field.
	 */
	private void manterJurosMulta(DadosBaixa.ValoresBaixa valoresBaixa) throws Exception
	{
		validarCampoObrigatorioBaixa(this.tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
		validarCampoObrigatorioBaixa(this.tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

		valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(this.tituloEmBaixaVO.getVLRJURO()).doubleValue());
		valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(this.tituloEmBaixaVO.getVLRMULTA()).doubleValue());
		valoresBaixa.setTipoJuros(TipoJurosMulta.build(this.tituloEmBaixaVO.getTIPJURO()));
		valoresBaixa.setTipoMulta(TipoJurosMulta.build(this.tituloEmBaixaVO.getTIPMULTA()));
	}

    /**
     * Arguments for gerarDespesaPendente; nossoNum falls back to the original nosso número only
     * for split settlements.
     */
    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String     nossoNum;
        boolean            ehVariosTipTitulos;
    }

    /**
     * Arguments for gerarCreditoBaixado. finVOVariosTitulos supplies history, settlement date and
     * rate when a new bank movement has to be created.
     */
    private static class CreditoBaixadoParam {
        private BigDecimal nuAcerto;
        private BigDecimal nuBco;
        private FinanceiroVO finVOVariosTitulos;
        private BigDecimal vlrDesdob;
        private boolean ehVariosTipTitulos;
        private BigDecimal vlrCheque;
        private Timestamp dhBaixa;

        private String nossoNum;
    }

    /**
     * Splits the payment by title type. The entry with a NUFIN is the original title's own slice,
     * and each other entry becomes a new title cloned from the original. Each slice gets its share
     * of accessory amounts and taxes, its own bank movement and its AcertoFrete link. An excess
     * over the calculated value becomes a credit or an advance with a pending expense. The
     * original is written first, then the new titles; embedded-interest rounding and the TCBINT
     * division close the split.
     */
    private void baixaComVariosTipTitulos() throws Exception {
        executeListener(0, tituloEmBaixaVO);
        // With card receipts on, non-card entries come first; the sort is stable, so entry order
        // is kept within each group.
        ordernarListaVariosTipTitulos();

        FinanceiroVO baixaPorTipoTituloOriginalVO = null;
        BigDecimal numeroAcertoFrete;
        Collection acertos;
        DynamicVO pendenciaVO;
        double vlrTotalOutrosImpostos;
        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa;

        AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);
        boolean validaRestricaoTipoTitulo = true;

        Iterator ite = lstVariosTipTitulos.iterator();
        while (ite.hasNext()) {
            FinanceiroVO vo = (FinanceiroVO) ite.next();
            // Every entry needs a value, the original's slice included.
            if (BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue() == 0) {
                throw new MGEModelException("O valor da baixa deve ser informado para todos os títulos!");
            }

            // The original's slice leaves the list, so the later loop only creates new titles.
            if (vo.getNUFIN() != null) {
                baixaPorTipoTituloOriginalVO = vo;
                ite.remove();
            }

            // Each entry's title type is checked against the original slice's type once that slice
            // has been found.
            if (baixaPorTipoTituloOriginalVO != null) {
                FinanceiroUtils.validaRestricaoTipoTitulo(usuarioLogado, baixaPorTipoTituloOriginalVO.asBigDecimal("CODTIPTIT"), vo.asBigDecimal("CODTIPTIT"));
            }

        }

        // Without an entry carrying a NUFIN there is no slice for the original title, so the split
        // cannot proceed.
        if (baixaPorTipoTituloOriginalVO == null) {
            throw new IllegalStateException("Informações sobre o tipo de título orignal não encontradas!");
        }

        numeroAcertoFrete = null;
        acertos = null;
        // With neither pendency nor credit, an existing "P" link number of the title is reused if
        // there is one.
        if (valorPendencia == 0 && valorCredito == 0) {
            acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
        }

        pendenciaVO = null;
        financeirosBaixa = new ArrayList<>();
        // A partial settlement first creates the pending title for the remainder; its value joins
        // the TCBINT division as not settled.
        if (valorPendencia > 0) {
            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
            acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
            pendenciaVO = this.incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);
            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(this.numeroPendencia, valorPendencia, false));
        }


        // Principal before the split, kept for the TCBINT division at the end.
        double vlrDesdobOriginalTitBaixa = tituloEmBaixaVO.asDouble("VLRDESDOB");

        aplicaInformacoesTipoTitulo(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

        if (baixaPorTipoTituloOriginalVO.getCODBCO_CMC7() != null) {
            aplicaInformacoesDeCmc7(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);
        } else {
            limparInformacoesDeCmc7(tituloEmBaixaVO);
        }

        // The cheque value is the slice as entered, before change or credit is taken out.
        tituloEmBaixaVO.setVLRCHEQUE(tituloEmBaixaVO.getVLRBAIXA());

        Timestamp dtBaixa;
        MovimentoBancarioVO movBancoVO;
        // A slice without its own date uses the settlement date.
        dtBaixa = (baixaPorTipoTituloOriginalVO.getDHBAIXA() == null) ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloOriginalVO.getDHBAIXA();
        tituloEmBaixaVO.setDHBAIXA(dtBaixa);

        BigDecimal valorLcto;

        boolean tituloOriginalBaixado = false;
        // A card slice that is not settled at once gets no bank movement, and the movement amount
        // excludes change. Example: a slice of 520 with change 20 moves 500.
        if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(baixaPorTipoTituloOriginalVO)) {
            valorLcto = tituloEmBaixaVO.getVLRBAIXA();

            if (valorTroco > 0) {
                valorLcto = valorLcto.subtract(BigDecimal.valueOf(valorTroco));
            }

            movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorLcto, nossoNumero2NumeroDocumento(tituloEmBaixaVO.getNOSSONUM()), dadosBaixa.getDataBaixa(), dtBaixa);
            tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
        }

        // calcula os valores do troco e do credito a compensar
        boolean proporcionalizar = true;
        // With a credit, the original slice is proportionalized only while it is below the
        // calculated value. When it exceeds that value, the excess becomes a credit plus a pending
        // expense under one AcertoFrete number, and the slice is cut down to the calculated value.
        // Example: calculated 1000 and slice 1200 give a credit of 200 and VLRBAIXA 1000.
        if (valorCredito != 0) {
            carregarPreferenciasCredCompensar();

            if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() >= valorCalculadoBaixa) {
                proporcionalizar = false;
            }

            if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() > valorCalculadoBaixa) {
                if (numeroAcertoFrete == null) {
                    numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
                }

                // CREDITO A COMPENSAR

                // Salva o valor que de fato foi dado em dinheiro na baixa!
                BigDecimal vlrCheque = tituloEmBaixaVO.getVLRBAIXA();
                BigDecimal vlrDiferenca;

                // Agora que tem-se o valor em dinheiro, deve-se calcular o valor da diferença
                vlrDiferenca = tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCalculadoBaixa));

                // atualiza o valor da baixa por tipo de título para o valor correto
                tituloEmBaixaVO.setVLRBAIXA(BigDecimal.valueOf(valorCalculadoBaixa));

                CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
                creditoBaixadoParam.finVOVariosTitulos = tituloEmBaixaVO;
                creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                creditoBaixadoParam.vlrCheque = vlrCheque;
                creditoBaixadoParam.ehVariosTipTitulos = true;
                creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
                creditoBaixadoParam.dhBaixa = tituloEmBaixaVO.getDHBAIXA();
                creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

                DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                despesaPendenteParam.nuAcerto = numeroAcertoFrete;
                despesaPendenteParam.vlrDesdob = vlrDiferenca;
                despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
                despesaPendenteParam.ehVariosTipTitulos = true;

                FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");

                FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);

                registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");

                tituloOriginalBaixado = true;
            } else {
                // A credit slice that does not exceed the calculated value still needs a link
                // number for the titles created below.
                if (numeroAcertoFrete == null) {
                    acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                    numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                }
            }
        } else {
            // Subtrai o valor do troco
            tituloEmBaixaVO.setVLRBAIXA(BigDecimalUtil.getRounded(tituloEmBaixaVO.getVLRBAIXA().doubleValue() - valorTroco, 2));
        }

        /** INICIO ( TRATAMENTO DO TITULO ORIGINAL )**/

        dadosOriginais.tituloBase = (FinanceiroVO) tituloEmBaixaVO.buildClone();


        // dadosOriginais.tituloBase, cloned just above, is the template for the new titles: it
        // carries the type, cheque, card and change adjustments but not the original's
        // proportional values set next. The proportion is VLRBAIXA over valorLiquidoBaixa, and the
        // original's other-tax rows are rewritten with its share.
        vlrTotalOutrosImpostos = 0;
        if (proporcionalizar) {
            ratearOutrosValores(tituloEmBaixaVO);
            vlrTotalOutrosImpostos = this.incluirAlterarOutrosImpostos(tituloEmBaixaVO, false);
        }

        // The principal is rebuilt from the slice value by removing interest, fines, taxes and
        // other additions through calculaValorDesdobramento.
        tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, tituloEmBaixaVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

        // Running total of settled slices, which later decides whether a new slice produces a
        // credit or an advance.
        BigDecimal acumuladoBaixa = tituloEmBaixaVO.getVLRBAIXA();

        this.aplicarInformacoesCartao(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

        // A non-positive principal means the slice does not even cover the accessory amounts.
        if (tituloEmBaixaVO.getVLRDESDOB().doubleValue() <= 0) {
            throw new MGEModelException("O valor do desdobramento original não pode ser zero ou negativo!");
        }

        // Embedded interest and fine are split between original and pendency, either
        // proportionally or by giving the pendency the part above the original's principal,
        // depending on a parameter. The pendency's share is then removed from the totals used for
        // the new titles.
        if (ajusteJuroMultaEmbut.isAjustar()) {
            if (pendenciaVO != null) {
                if (this.paramPropJuroMultaEmbBaixaParcial) {
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                    ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
                } else {
                    ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
                }
                ajusteJuroMultaEmbut.desconsiderarPendenciaValoresTotais(pendenciaVO);

                if (!lstVariosTipTitulos.isEmpty()) {
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                }
                this.atualizarFinanceiro(pendenciaVO);
                ajusteJuroMultaEmbut.addFinanceirosAjustados(pendenciaVO);
            } else {
                ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
            }
            ajusteJuroMultaEmbut.addFinanceirosAjustados(tituloEmBaixaVO);
        }

        // A card slice that is not settled at once loses its settlement fields here and stays
        // open.
        this.configurarCamposBaixa(tituloEmBaixaVO);

        if (this.paramUsaRecebimentoComCartao && tituloEmBaixaVO.asBoolean("RECEBCARTAO") && tituloEmBaixaVO.containsProperty("DADOS_RECEBIMENTO")) {
            this.gravarTEF(tituloEmBaixaVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento)tituloEmBaixaVO.getProperty("DADOS_RECEBIMENTO"));
        }

        // Writes the original title back before the new titles are created.
        this.tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // Grava na tabela auxiliar
        // Verfica se na lógica acima já foi gerado um crédito para compensar. Caso positivo,
        // repete informações gravadas do acerto anterior. Caso negativo, cria um novo acerto.
        if (tituloOriginalBaixado) {
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
        } else if (CollectionUtils.isEmpty(acertos) && !lstVariosTipTitulos.isEmpty()) {
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
        }
        // Listeners receive the original after it is written and linked.
        executeListener(1, tituloEmBaixaVO);

        // FIM ( TRATAMENTO DO TITULO ORIGINAL )

        // INICIO ( TRATAMENTO DOS DEMAIS TIPOS DE TITULO )
        boolean podeGerarCreditoACompensar = !tituloOriginalBaixado && acumuladoBaixa.doubleValue() != valorCalculadoBaixa;

        // A credit can still arise from the new titles only when the original did not already take
        // the excess and the slices so far differ from the calculated value.
        ite = lstVariosTipTitulos.iterator();
        while (ite.hasNext()) {
            boolean gerouCreditoCompensar;
            FinanceiroVO novoTituloVO;
            FinanceiroVO baixaPorTipoTituloVO;
            PersistentLocalEntity novoTitulo;
            boolean gerouAdiantamento;
            BigDecimal valorBaixa;
            BigDecimal topBaixa;
            BigDecimal numeroAcertoFreteACompensar;
            Timestamp dhTopBaixa;
            Timestamp dataBaixa;

            // Adiciona dados do título original
            baixaPorTipoTituloVO = (FinanceiroVO) ite.next();
            // Each new title starts as a copy of the adjusted original, with its key and
            // references cleared so createEntity assigns a new NUFIN.
            novoTituloVO = (FinanceiroVO) dadosOriginais.tituloBase.buildClone();

            // Limpa a chave para que seja criada uma nova instância
            novoTituloVO.setNUFIN(null);
            ((DynamicVO) novoTituloVO).setPrimaryKey(null);
            ((DynamicVO) novoTituloVO).clearReferences();

            executeListener(0, novoTituloVO);

            this.aplicaInformacoesTipoTitulo(novoTituloVO, baixaPorTipoTituloVO);

            if (baixaPorTipoTituloVO.getCODBCO_CMC7() != null) {
                this.aplicaInformacoesDeCmc7(novoTituloVO, baixaPorTipoTituloVO);
            } else {
                this.limparInformacoesDeCmc7(novoTituloVO);
            }

            // Each new title receives its own clone of the cost-allocation rows rather than
            // sharing them.
            if (rateioTituloEmBaixa != null) {
                novoTituloVO.setRateioRecDesp(
                        ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
            }

            // Without proportionalization, a proportion of 0 zeroes the new title's accessory
            // amounts and principal, and the principal is then recomputed from the slice alone.
            if (proporcionalizar) {
                ratearOutrosValores(novoTituloVO);
            } else {
                ratearOutrosValores(novoTituloVO, 0);
            }
            // Principal from the slice value, here without other taxes; they are applied after the
            // title exists.
            novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), 0));

            this.aplicarInformacoesCartao(novoTituloVO, baixaPorTipoTituloVO);

            novoTituloVO.setVLRCHEQUE(novoTituloVO.getVLRBAIXA());
            valorBaixa = novoTituloVO.getVLRBAIXA();
            topBaixa = novoTituloVO.getCODTIPOPERBAIXA();
            dhTopBaixa = novoTituloVO.getDHTIPOPERBAIXA();
            dataBaixa = (baixaPorTipoTituloVO.getDHBAIXA() == null) ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloVO.getDHBAIXA();

            // Same rule as for the original: card slices not settled at once get no bank movement.
            if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(novoTituloVO)) {
                movBancoVO = this.incluirMovimentoBancario(novoTituloVO, valorBaixa, nossoNumero2NumeroDocumento(novoTituloVO.getNOSSONUM()), dadosBaixa.getDataBaixa(), dataBaixa);
                novoTituloVO.setNUBCO(movBancoVO.getNUBCO());
            }

            // Verifica se há crédito a compensar ou adiantamento
            gerouCreditoCompensar = false;
            gerouAdiantamento = false;
            numeroAcertoFreteACompensar = numeroAcertoFrete;

            // When the original already consumed the calculated value, the whole slice becomes an
            // advance with a pending expense under a new AcertoFrete number. Otherwise, the slice
            // that crosses the calculated value produces a credit for the excess and is cut to
            // what was missing. Example: calculated 1000, accumulated 600 and slice 500 give a
            // credit of 100 and a slice of 400, and later slices become advances.
            if (valorCredito != 0) {
                // Se não é possível compensar nenhum valor, deve-se gerar um adiantamento
                if (!(podeGerarCreditoACompensar)) {
                    gerouAdiantamento = true;

                    // atualiza o numero do acerto de frete
                    numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = valorBaixa;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = true;

                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "A");
                } else {
                    // Se já compensou parte do valor total, verifica se já alcançou o limite dos valores de nota.
                    if (acumuladoBaixa.add(valorBaixa).doubleValue() > valorCalculadoBaixa) {
                        BigDecimal vlrDiferenca;
                        gerouCreditoCompensar = true;

                        // Se o valor acumulado da baixa ultrapassou a soma dos valres da notas, deve-se gerar um crédito
                        vlrDiferenca = acumuladoBaixa.add(valorBaixa).subtract(BigDecimal.valueOf(valorCalculadoBaixa));

                        // atualiza o numero do acerto de frete
                        numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                        CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                        creditoBaixadoParam.nuAcerto = numeroAcertoFreteACompensar;
                        creditoBaixadoParam.finVOVariosTitulos = novoTituloVO;
                        creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                        creditoBaixadoParam.vlrCheque = novoTituloVO.getVLRBAIXA();
                        creditoBaixadoParam.ehVariosTipTitulos = true;
                        creditoBaixadoParam.nuBco = novoTituloVO.getNUBCO();
                        creditoBaixadoParam.dhBaixa = dataBaixa;
                        creditoBaixadoParam.nossoNum = novoTituloVO.getNOSSONUM();

                        DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                        despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                        despesaPendenteParam.vlrDesdob = vlrDiferenca;
                        despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                        despesaPendenteParam.ehVariosTipTitulos = true;

                        FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                        registraAcertoFrete(creditoVO, numeroAcertoFreteACompensar, "X");

                        FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                        registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "X");

                        // Limita o valor da baixa ao que falta para alcançar o valor calculado
                        valorBaixa = BigDecimal.valueOf(valorCalculadoBaixa).subtract(acumuladoBaixa);

                        podeGerarCreditoACompensar = false;
                    } else if (podeGerarCreditoACompensar && acumuladoBaixa.add(valorBaixa).doubleValue() == valorCalculadoBaixa) {
                        // Para que o sistema não tente gerar o crédito de novo.
                        podeGerarCreditoACompensar = false;
                    }
                }
            }

            // Acumula os valores das baixas parciais
            acumuladoBaixa = acumuladoBaixa.add(valorBaixa);

            // Seta os valores que definirão a baixa se foi total ou parcial.
            novoTituloVO.setVLRBAIXA(null);
            // Settlement fields are cleared for createEntity and set again on the created VO,
            // which setValueObject writes further down.
            novoTituloVO.setCODTIPOPERBAIXA(null);
            novoTituloVO.setDHTIPOPERBAIXA(null);
            novoTituloVO.setDHBAIXA(null);

            novoTituloVO.setCODUSU(this.usuarioLogado);

            novoTitulo = this.dwfFacade.createEntity("Financeiro", novoTituloVO);
            novoTituloVO = (FinanceiroVO) ((DynamicVO) novoTitulo.getValueObject()).wrapInterface(FinanceiroVO.class);

            // New titles join the receipt and card voucher list.
            this.lstTitulosEmBaixa.add(novoTituloVO.getNUFIN());

            // Seta os valores que definirão a baixa se foi total ou parcial.
            novoTituloVO.setDHBAIXA(dataBaixa);
            novoTituloVO.setCODTIPOPERBAIXA(topBaixa);
            novoTituloVO.setDHTIPOPERBAIXA(dhTopBaixa);
            novoTituloVO.setVLRBAIXA(valorBaixa);

            // Copies the original's event-24 liberation, the event validarAutorizacaoPagamento
            // requests, to the new title when its settlement TOP has an approval minimum.
            copiaLiberacoesEvento24(novoTituloVO);


            /** calcula o valor do desdobramento **/
            vlrTotalOutrosImpostos = 0;
            // With proportionalization, the last title receives the rounding remainder of each
            // other tax, so the rows add up to the original values.
            if (proporcionalizar) {
                vlrTotalOutrosImpostos = incluirAlterarOutrosImpostos(novoTituloVO, !ite.hasNext());
            }

            novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

            calculaInssIrpf(novoTituloVO);

            // Each new title's embedded interest and fine follow its share of the principal.
            if (ajusteJuroMultaEmbut.isAjustar()) {
                ajusteJuroMultaEmbut.ajustarProporcional(novoTituloVO);
                ajusteJuroMultaEmbut.addFinanceirosAjustados(novoTituloVO);
            }

            this.configurarCamposBaixa(novoTituloVO);

            if (this.paramUsaRecebimentoComCartao && novoTituloVO.asBoolean("RECEBCARTAO") && baixaPorTipoTituloVO.containsProperty("DADOS_RECEBIMENTO")) {
                this.gravarTEF(novoTituloVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento)baixaPorTipoTituloVO.getProperty("DADOS_RECEBIMENTO"));
            }

            novoTitulo.setValueObject(novoTituloVO);

            // Records the new title's principal as settled for the TCBINT division. Its
            // AcertoFrete link below is "A" for an advance, "X" for a credit, and "P" otherwise.
            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(novoTituloVO.asBigDecimal("NUFIN"), novoTituloVO.asDouble("VLRDESDOB"), true));

            // Grava na tabela auxiliar
            if (gerouAdiantamento) {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "A");
            } else if (gerouCreditoCompensar) {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "X");
            } else {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar);
            }

            executeListener(1, novoTituloVO);
            // FIM ( TRATAMENTO DO TITULO GERADO PELOS DEMAIS TIPOS DE TITULO )
        }

        // Rounding leftovers of the embedded amounts go to the original title, which is rewritten
        // only when there is a difference.
        if (ajusteJuroMultaEmbut.isAjustar()) {
            if (ajusteJuroMultaEmbut.ajustarDiferencaArredondamento(tituloEmBaixaVO)) {
                this.atualizarFinanceiro(tituloEmBaixaVO);
            }
        }

        CalculoValorPresente.divideTCBINT(this.dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa,
                vlrDesdobOriginalTitBaixa);
    }

    /**
     * Applies only when the new title's settlement TOP, at its latest version, is an active "G"
     * TOP with a minimum approval value. Then the first event-24 liberation of the original is
     * cloned for the new NUFIN, with current and liberated values set to the slice.
     */
    private void copiaLiberacoesEvento24(FinanceiroVO novoTituloVO) throws Exception {

        StringBuffer where = new StringBuffer();
        where.append(" this.CODTIPOPER = ? ");
        where.append(" AND this.TIPMOV = 'G' ");
        where.append(" AND this.ATIVO = 'S' ");
        where.append(" AND this.VLRMINAP > 0 ");
        where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
        where.append("                     FROM TGFTOP T2");
        where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

        Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), novoTituloVO.getCODTIPOPERBAIXA()));
        if (!tipoOperacao.isEmpty()) {
            Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{tituloEmBaixaVO.getNUFIN(), "TGFFIN", BigDecimal.valueOf(24L)}));
            if (liberacoes != null && !liberacoes.isEmpty()) {
                DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
                DynamicVO newLiberacaoVO = liberacaoVO.buildClone();
                newLiberacaoVO.setProperty("NUCHAVE", novoTituloVO.getNUFIN());
                newLiberacaoVO.setProperty("VLRATUAL", novoTituloVO.getVLRBAIXA());
                newLiberacaoVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRBAIXA());
                dwfFacade.createEntity("LiberacaoLimite", (EntityVO) newLiberacaoVO);
            }

        }
    }

    /**
     * Settles the single title for valorLiquidoBaixa. It attaches or creates the bank movement, or
     * reuses the grouped one, and sets settlement and cheque values. It creates a pendency for a
     * partial settlement, or a credit with a pending expense for an excess. It then writes monthly
     * taxes and INSS/IRPF, saves the title, divides TCBINT and books the advance-settlement
     * revenue when filtered.
     */
    private void baixaConvencional() throws Exception {

        this.executeListener(0, tituloEmBaixaVO);

        BigDecimal valorBaixa = BigDecimalUtil.getRounded(valorLiquidoBaixa, 2);

        // A negative value is accepted only for titles whose history is exactly "TROCO".
        if (valorBaixa.doubleValue() < 0 && (tituloEmBaixaVO.asString("HISTORICO") == null || !"TROCO".equals(tituloEmBaixaVO.asString("HISTORICO")))) {
            throw new MGEModelException("Valor da Baixa não pode ser menor que zero!");
        }

        DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

        MovimentoBancarioVO movBancoVO;
        if (ehBaixaConvencional) {
            if (dadosBaixa.isIncluirMovimentoBancario()) {

                // Without the grouped-movement flag, the title only takes a movement number
                // already present in DadosBaixa. With it, a new movement is created, dated by the
                // bank date for automatic settlements that supply one.
                if (!dadosBaixa.isGerarMBCTitRecAgrupados()) {
                    if (dadosBaixa.getNuBco() != null) {
                        tituloEmBaixaVO.setNUBCO(dadosBaixa.getNuBco());
                    }
                } else {

                    if (dadosBaixa.getDtMovBancario() != null && dadosBaixa.isBaixaAutomatica()) {

                        movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), dadosBaixa.getDataBaixa());


                    } else {

                        movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), dadosBaixa.getDataBaixa());

                    }
                    tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
                }
            }
        } else {
            // Grouped settlements use the shared movement and, unless run by the automatic
            // settlement, the shared AcertoFrete number.
            tituloEmBaixaVO.setNUBCO(this.nuBanco);
            if (!this.baixandoPelaBaixaAutomatica) {
                registraAcertoFrete(tituloEmBaixaVO, this.numFre);
            }
        }

        tituloEmBaixaVO.setVLRBAIXA(valorBaixa);

        // Grouped automatic settlements show the absolute grouped total as the cheque; others show
        // the net value, with change added back. Example: net 500 with change 20 gives a cheque of
        // 520.
        double vlrBaixa = dadosBaixa.isBaixaAutomatica() && !ehBaixaConvencional ?
                BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(dadosBaixa.getTotalBaixaAgrupada()).abs().doubleValue(), 2)
                        .doubleValue() : valorLiquidoBaixa;

        if (valorTroco > 0) {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa + valorTroco));
        } else {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa));
        }

        tituloEmBaixaVO.setDHBAIXA(dadosBaixa.getDataBaixa());

        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();


        // Partial settlement: the principal is recomputed from the net value and the pendency is
        // created. With AcertoFrete on, both titles are linked under one number, reusing an
        // existing one.
        if (valorPendencia > 0) {

            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);

            BigDecimal numeroAcertoFrete = BigDecimal.ZERO;

            // Snapshot of the embedded interest and fine taken before the principal changes.
            AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);

            tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, valorLiquidoBaixa, dadosBaixa.getImpostos().getOutrosImpostos()));

            DynamicVO pendenciaVO = null;

            if (incluiAcertoFrete) {
                Collection acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);
                //Efetua o acerto no título original se não houve acerto.
                if (CollectionUtils.isEmpty(acertos)) {
                    registraAcertoFrete(tituloEmBaixaVO, (numeroAcertoFrete));
                }
            } else {
                pendenciaVO = incluirPendencia(tituloEmBaixaVO);
            }

            // Embedded interest and fine are split between title and pendency, and the pendency is
            // rewritten with its share.
            if (ajusteJuroMultaEmbut.isAjustar()) {
                if (paramPropJuroMultaEmbBaixaParcial) {
                    ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                } else {
                    ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
                }
                atualizarFinanceiro(pendenciaVO);
            }

            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(numeroPendencia, valorPendencia, false));


        } else if (this.valorCredito != 0.0) {
            // The credit comes off the settled value, and a credit plus a pending expense are
            // created under one new AcertoFrete number of type "X", as is the title's own link.
            // Example: net 1050 with credit 50 settles 1000.
            tituloEmBaixaVO.setVLRBAIXA(tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(this.valorCredito)));
            carregarPreferenciasCredCompensar();
            BigDecimal numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
            FinanceiroVO financeiroVO;

            CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
            creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
            creditoBaixadoParam.finVOVariosTitulos = null;
            creditoBaixadoParam.vlrDesdob = BigDecimal.valueOf(this.valorCredito);
            creditoBaixadoParam.vlrCheque = tituloEmBaixaVO.getVLRCHEQUE();
            creditoBaixadoParam.ehVariosTipTitulos = false;
            creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
            creditoBaixadoParam.dhBaixa = dadosBaixa.getDataBaixa();
            creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

            DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
            despesaPendenteParam.nuAcerto = numeroAcertoFrete;
            despesaPendenteParam.vlrDesdob = BigDecimal.valueOf(this.valorCredito);
            despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
            despesaPendenteParam.ehVariosTipTitulos = false;

            financeiroVO = gerarCreditoBaixado(creditoBaixadoParam);
            registraAcertoFrete(financeiroVO, numeroAcertoFrete, "X");

            financeiroVO = gerarDespesaPendente(despesaPendenteParam);
            registraAcertoFrete(financeiroVO, numeroAcertoFrete, "X");

        }
        // Monthly taxes are written for the settled value before INSS/IRPF runs and before the
        // title is saved.
        incluirOutrosImpostosMensais(tituloEmBaixaVO);

        calculaInssIrpf(tituloEmBaixaVO);

        tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // TCBINT is divided over the settled principal plus the pendency.
        CalculoValorPresente.divideTCBINT(dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa, tituloEmBaixaVO.asDouble("VLRDESDOB") + this.valorPendencia);

        // The advance-settlement fee revenue is booked only when DadosBaixa has the advance
        // filter.
        if (dadosBaixa.isTemFiltroAntecipacaoBx()) {
            this.incluirReceitaDaAntecipacao();
        }

        this.executeListener(1, tituloEmBaixaVO);

    }

    /**
     * Computes INSS/IRPF on the VO passed in; saving it is left to the caller.
     */
    private void calculaInssIrpf(FinanceiroVO tituloVO) throws Exception {
        CalculoInssIrpf calculoImposto = new CalculoInssIrpf();
        calculoImposto.calculaInssIrpf(tituloVO);
    }

    /**
     * Creates an already settled revenue title for the credit amount, with the AcertoFrete number
     * as its duplicate number. For split settlements without a bank movement, it first creates one
     * in the settlement account, converting by VLRMOEDABAIXA when that account has a currency. It
     * then validates the account, records the cash movement and notifies listeners before and
     * after the credit is created.
     */
    private FinanceiroVO gerarCreditoBaixado(CreditoBaixadoParam param) throws Exception {

        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal nuBco = param.nuBco;
        FinanceiroVO finVOVariosTitulos = param.finVOVariosTitulos;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;
        String nossoNum = null;
        // Split settlements fall back to the original nosso número when the slice has none; single
        // settlements use the value given.
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = dadosBaixa.getNossoNumOrig();
            }
        } else
            nossoNum = param.nossoNum;


        FinanceiroVO financeiroVO = criaFinanceiro();

        executeListener(4, financeiroVO);

        // Only split settlements create their own movement here; otherwise the given movement
        // number is stored.
        if (ehVariosTipTitulos && BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {

            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setHISTORICO(finVOVariosTitulos.getHISTORICO());
            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(BigDecimal.ONE);
            movBancoVO.setDTALTER(TimeUtils.getNow());
            movBancoVO.setCODTIPOPER(financeiroVO.getCODTIPOPER());
            movBancoVO.setDHTIPOPER(financeiroVO.getDHTIPOPER());
            BigDecimal codCtaBcoInt = dadosBaixa.getDadosBancarios().getCodConta();
            movBancoVO.setCODCTABCOINT(codCtaBcoInt);
            movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setDTLANC(TimeUtils.clearTime(dadosBaixa.getDataBaixa()));
            movBancoVO.setPREDATA(finVOVariosTitulos.getDHBAIXA());
            movBancoVO.setCONCILIADO("N");

            DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
            if (BigDecimalUtil.getValueOrZero(contaVO.asBigDecimal("CODMOEDA")).intValue() != 0) {

                // Example: a credit of 550 at rate 5.5 gives a movement of 100.00.
                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(vlrDesdob.divide(finVOVariosTitulos.getVLRMOEDABAIXA(), MathContext.DECIMAL128), 2));
                movBancoVO.setVLRMOEDA(finVOVariosTitulos.getVLRMOEDABAIXA());
            } else {

                movBancoVO.setVLRLANC(vlrDesdob);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }

            movBancoVO = (MovimentoBancarioVO) ((DynamicVO) this.dwfFacade.createEntity("MovimentoBancario", movBancoVO).getValueObject()).wrapInterface(MovimentoBancarioVO.class);
            financeiroVO.setProperty("NUBCO", movBancoVO.getNUBCO());

        } else {
            financeiroVO.setProperty("NUBCO", nuBco);
        }

        // The AcertoFrete number doubles as the duplicate number, tying the credit to the link
        // rows.
        financeiroVO.setNUMDUPL(nuAcerto);
        financeiroVO.setRECDESP(BigDecimal.ONE);
        financeiroVO.setDHBAIXA(param.dhBaixa);
        financeiroVO.setCODTIPOPERBAIXA(BigDecimalUtil.getValueOrZero(dadosBaixa.getDadosAdicionais().getCodTipoOperacao()));
        financeiroVO.setCODEMPBAIXA(BigDecimalUtil.getValueOrZero(financeiroVO.getCODEMP()));
        financeiroVO.setCODUSUBAIXA(usuarioLogado);
        financeiroVO.setVLRBAIXA(vlrDesdob);
        financeiroVO.setVLRCHEQUE(param.vlrCheque);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());

        PersistentLocalEntity persistentCredito = this.dwfFacade.createEntity("Financeiro", financeiroVO);

        CaixaHelper.validarContaBancaria(financeiroVO.getCODCTABCOINT(), usuarioLogado);

        // Records the cash movement for the credit's settled value under origin "F".
        CaixaHelper.gravarMovimentoCaixa(financeiroVO.getNUFIN(), financeiroVO.getRECDESP(), financeiroVO.getNUBCO(), "F", financeiroVO.getVLRBAIXA(), usuarioLogado);

        DynamicVO creditoVO = (DynamicVO) persistentCredito.getValueObject();
        executeListener(5, creditoVO);
        return (FinanceiroVO) creditoVO.wrapInterface(FinanceiroVO.class);

    }

    /**
     * Builds an unsaved Financeiro VO for a credit or pending expense. It has a new NUFIN, is
     * dated at the settlement date, and takes the original's company, partner and currency with
     * every accessory amount zeroed. carregarPreferenciasCredCompensar must have run: when the
     * TOP, nature, project and cost-centre preferences are all zero or missing it throws, and the
     * TOP needs a version at or before the original's DHBAIXA.
     */
    private FinanceiroVO criaFinanceiro() throws Exception {
        FinanceiroVO financeiroVO = (FinanceiroVO) this.dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
        Timestamp dhAtual = TimeUtils.getNow();
        FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
        // The key is generated here, before the entity exists, and is also used as NUMNOTA.
        BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(this.dwfFacade.getDAOInstance("Financeiro"), this.dwfFacade.getJdbcWrapper(), null));
        financeiroVO.setNUFIN(nuFin);
        financeiroVO.setCODEMP(this.tituloEmBaixaVO.getCODEMP());
        financeiroVO.setDTNEG(TimeUtils.clearTime(this.dadosBaixa.getDataBaixa()));
        financeiroVO.setDTENTSAI(financeiroVO.getDTNEG());
        financeiroVO.setDTVENCINIC(financeiroVO.getDTNEG());
        financeiroVO.setDTVENC(financeiroVO.getDTNEG());
        financeiroVO.setCODPARC(this.tituloEmBaixaVO.getCODPARC());
        financeiroVO.setCODVEND(BigDecimal.ZERO);
        financeiroVO.setCODMOEDA(this.tituloEmBaixaVO.getCODMOEDA());
        financeiroVO.setPROVISAO("N");
        financeiroVO.setORIGEM("F");
        financeiroVO.setCODEMPBAIXA(financeiroVO.getCODEMP());
        financeiroVO.setCODTIPOPERBAIXA(BigDecimal.ZERO);
        financeiroVO.setBASEICMS(BigDecimal.ZERO);
        financeiroVO.setALIQICMS(BigDecimal.ZERO);
        financeiroVO.setVLRIRF(BigDecimal.ZERO);
        financeiroVO.setIRFRETIDO("S");
        financeiroVO.setVLRINSS(BigDecimal.ZERO);
        financeiroVO.setVLRISS(BigDecimal.ZERO);
        financeiroVO.setVLRVENDOR(BigDecimal.ZERO);
        financeiroVO.setVLRMULTA(BigDecimal.ZERO);
        financeiroVO.setVLRJURO(BigDecimal.ZERO);
        financeiroVO.setVLRDESC(BigDecimal.ZERO);
        financeiroVO.setCARTAODESC(BigDecimal.ZERO);
        financeiroVO.setDESPCART(BigDecimal.ZERO);
        financeiroVO.setVLRJURONEGOC(BigDecimal.ZERO);
        financeiroVO.setVLRMULTANEGOC(BigDecimal.ZERO);
        financeiroVO.setVLRJUROLIB(BigDecimal.ZERO);
        financeiroVO.setVLRMULTALIB(BigDecimal.ZERO);
        financeiroVO.setVLRJUROEMBUT(BigDecimal.ZERO);
        financeiroVO.setVLRMULTAEMBUT(BigDecimal.ZERO);
        financeiroVO.setTIPMARCCHEQ("I");
        financeiroVO.setDTALTER(dhAtual);
        financeiroVO.setDHMOV(dhAtual);
        financeiroVO.setCODUSU(this.usuarioLogado);
        financeiroVO.setHISTORICO(new StringBuilder().append("Compensa\u00e7\u00e3o NUFIN=").append(this.tituloEmBaixaVO.getNUFIN()).toString());
        financeiroVO.setCODTIPTIT(this.codTipTitCompCredito);
        financeiroVO.setProperty("VLRFATCARTAO", this.tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", this.tituloEmBaixaVO.asBigDecimal("NUFTC"));
        if (this.tituloEmBaixaVO.asBigDecimal("CODCONTATO") != null) {
            financeiroVO.setCODCONTATO(this.tituloEmBaixaVO.getCODCONTATO());
        }

        if ((BigDecimalUtil.getValueOrZero(this.codTipoPerCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codNatCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codProjCredCompensar).intValue() == 0)
                && (BigDecimalUtil.getValueOrZero(this.codCencusCredCompensar).intValue() == 0)) {
            throw new Exception("As Prefer\u00eancias para Cr\u00e9dito a Compensar n\u00e3o foram configuradas.");
        }

        // Picks the TOP version in force at the original's settlement date.
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?)", new Object[]{this.codTipoPerCredCompensar, this.tituloEmBaixaVO.getDHBAIXA()});
        finder.setIgnoreEntityCriteria(true);
        Collection tiposOperacao = this.dwfFacade.findByDynamicFinderAsVO(finder);

        if (tiposOperacao.isEmpty()) {
            throw new Exception("TOP informada nas Prefer\u00eancias para Cr\u00e9dito a Compensar n\u00e3o encontrada.");
        }
        financeiroVO.setCODTIPOPER(this.codTipoPerCredCompensar);
        financeiroVO.setDESDOBDUPL("ZZ");
        financeiroVO.setCODTIPOPER(this.codTipoPerCredCompensar);
        financeiroVO.setDHTIPOPER(((DynamicVO) tiposOperacao.iterator().next()).asTimestamp("DHALTER"));
        financeiroVO.setCODNAT(this.codNatCredCompensar);
        financeiroVO.setCODPROJ(this.codProjCredCompensar);
        financeiroVO.setCODCENCUS(this.codCencusCredCompensar);
        financeiroVO.setNUMNOTA(nuFin);
        return financeiroVO;
    }

    /**
     * Creates an open expense title (RECDESP -1, nothing settled) for the given amount. When the
     * AcertoFrete number is non-zero, it is written to both NUCOMPENS and NUMDUPL.
     */
    private FinanceiroVO gerarDespesaPendente(DespesaPendenteParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;
        String nossoNum = null;
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = this.dadosBaixa.getNossoNumOrig();
            }

        } else {
            nossoNum = param.nossoNum;
        }
        FinanceiroVO financeiroVO = criaFinanceiro();
        executeListener(2, financeiroVO);
        financeiroVO.setRECDESP(BigDecimal.ONE.negate());
        financeiroVO.setVLRBAIXA(BigDecimal.ZERO);
        financeiroVO.setVLRCHEQUE(BigDecimal.ZERO);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(this.tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(this.tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(this.tituloEmBaixaVO.getORDEMCARGA());
        financeiroVO.setProperty("VLRFATCARTAO", this.tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", this.tituloEmBaixaVO.asBigDecimal("NUFTC"));
        if (BigDecimalUtil.getValueOrZero(nuAcerto).intValue() != 0) {
            financeiroVO.setNUCOMPENS(BigDecimalUtil.getValueOrZero(nuAcerto));
            financeiroVO.setNUMDUPL(BigDecimalUtil.getValueOrZero(nuAcerto));
        }
        PersistentLocalEntity persistentDespesa = this.dwfFacade.createEntity("Financeiro", financeiroVO);
        DynamicVO pendenciaVO = (DynamicVO) persistentDespesa.getValueObject();
        executeListener(3, pendenciaVO);
        return (FinanceiroVO) pendenciaVO.wrapInterface(FinanceiroVO.class);
    }

    /**
     * Reads the credit-to-offset preferences for the logged user; it must run before
     * criaFinanceiro.
     */
    private void carregarPreferenciasCredCompensar() throws Exception {
        this.codTipoPerCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.tipo.operacao", this.usuarioLogado.intValue());
        this.codNatCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.natureza", this.usuarioLogado.intValue());
        this.codProjCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.projeto", this.usuarioLogado.intValue());
        this.codCencusCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.centro.resultado", this.usuarioLogado.intValue());
        this.codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", this.usuarioLogado.intValue());
    }

    /**
     * Creates a settled revenue title for the title's advance-settlement fee. The title must be in
     * the advance table, and a zero fee does nothing. The revenue is a clone dated today, with the
     * TOP, type, nature and cost centre from DadosBaixa. It is created open, then settled for the
     * fee, and two "N" AcertoFrete rows link it to the original.
     */
    private void incluirReceitaDaAntecipacao() throws Exception {
        DynamicVO adiantamentoVO = null;

        FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[]{this.tituloEmBaixaVO.asBigDecimal("NUFIN")});
        finderAdiantamento.setMaxResults(-1);

        Collection adiantamentos = this.dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);

        if (adiantamentos.isEmpty()) {
            throw new Exception(new StringBuilder().append("O t\u00edtulo de n\u00famero \u00fanico ").append(this.tituloEmBaixaVO.asBigDecimal("NUFIN")).append(" n\u00e3o foi encontrado na Antecipa\u00e7\u00e3o de Baixa para o lan\u00e7amento da receita.").toString());
        }

        adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();

        // A zero fee needs no revenue title, movement or link.
        if (adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue() == 0.0D) {
            return;
        }

        // The clone keeps the partner, company and other fields of the original; key, note,
        // settlement data and accessory amounts are reset below.
        FinanceiroVO receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) this.tituloEmBaixaVO).buildClone();
        receitaAdiantamentoBxVO.setNUFIN(null);
        ((DynamicVO) receitaAdiantamentoBxVO).setPrimaryKey(null);
        ((DynamicVO) receitaAdiantamentoBxVO).clearReferences();

        Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

        receitaAdiantamentoBxVO.setRECDESP(BigDecimal.ONE);
        receitaAdiantamentoBxVO.setDTNEG(agora);
        receitaAdiantamentoBxVO.setDTVENC(agora);
        receitaAdiantamentoBxVO.setDTVENCINIC(agora);

        receitaAdiantamentoBxVO.setNUNOTA(null);
        DynamicVO codTipoPerAntBxVO = buscaTipoOperacao(this.dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setCODTIPOPER(this.dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setDHTIPOPER(codTipoPerAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setCODTIPTIT(this.dadosBaixa.getAntBxTipTit());
        receitaAdiantamentoBxVO.setCODNAT(this.dadosBaixa.getAntBxNatureza());
        receitaAdiantamentoBxVO.setCODCENCUS(this.dadosBaixa.getAntBxCenCus());
        receitaAdiantamentoBxVO.setVLRDESDOB(adiantamentoVO.asBigDecimal("VLRTAXA"));
        receitaAdiantamentoBxVO.setVLRBAIXA(null);
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(null);
        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(null);
        receitaAdiantamentoBxVO.setDHBAIXA(null);
        receitaAdiantamentoBxVO.setNUBCO(null);
        receitaAdiantamentoBxVO.setDTALTER(agora);
        receitaAdiantamentoBxVO.setBASEICMS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setALIQICMS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRIRF(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRINSS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRISS(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRVENDOR(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRMULTA(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRJURO(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRDESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setCARTAODESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setCARTAODESC(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setDESPCART(BigDecimal.ZERO);
        receitaAdiantamentoBxVO.setVLRCHEQUE(null);

        DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(this.dadosBaixa.getAntBxTopBaixa());
        MovimentoBancarioVO movBancoVO = null;

        // Conventional settlements create their own fee movement and number; grouped ones reuse
        // those made by baixaAgrupada.
        if (this.ehBaixaConvencional) {
            movBancoVO = incluirMovimentoBancarioAntBx(adiantamentoVO.asBigDecimal("VLRTAXA"), this.dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
            receitaAdiantamentoBxVO.setNUBCO(movBancoVO.getNUBCO());
        } else {
            receitaAdiantamentoBxVO.setNUBCO(this.nuBcoReceitaAntecipaBx);
        }

        // Created open, then settled for the fee through the wrapped VO and setValueObject.
        PersistentLocalEntity receitaAdiantamentoBx = this.dwfFacade.createEntity("Financeiro", receitaAdiantamentoBxVO);
        receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) receitaAdiantamentoBx.getValueObject()).wrapInterface(FinanceiroVO.class);
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(this.dadosBaixa.getAntBxTopBaixa());

        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(codTopBaixaAntBxVO.asTimestamp("DHALTER"));

        receitaAdiantamentoBxVO.setDHBAIXA(agora);

        receitaAdiantamentoBxVO.setVLRBAIXA(adiantamentoVO.asBigDecimal("VLRTAXA"));

        receitaAdiantamentoBx.setValueObject(receitaAdiantamentoBxVO);

        BigDecimal numFreAnt;
        if (this.ehBaixaConvencional) {
            numFreAnt = getProximoNumeroAcertoFrete(this.dwfFacade);
        } else {
            numFreAnt = this.numFreAntecipaBx;
        }
        // The original gets a row with no origin, and the fee revenue gets one pointing back to
        // the original.
        registraAcertoFreteAntBx(numFreAnt, this.tituloEmBaixaVO.getNUFIN(), null);

        registraAcertoFreteAntBx(numFreAnt, receitaAdiantamentoBxVO.getNUFIN(), this.tituloEmBaixaVO.getNUFIN());
    }

    /**
     * Creates a revenue bank movement using the advance-settlement account, launch code and
     * history from DadosBaixa.
     */
    private MovimentoBancarioVO incluirMovimentoBancarioAntBx(BigDecimal vlrLanc, BigDecimal codTipoPer, Timestamp dhTipoper, Timestamp dtLanc, BigDecimal numDoc, Timestamp dtAlter) throws Exception {
        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) this.dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
        movBancoVO.setORIGMOV("F");

        movBancoVO.setVLRLANC(vlrLanc);
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setDHTIPOPER(dhTipoper);
        movBancoVO.setDTLANC(dtLanc);
        movBancoVO.setCODLANC(this.dadosBaixa.getAntBxLancBaixa());
        movBancoVO.setCODCTABCOINT(this.dadosBaixa.getAntBxContaBaixa());
        movBancoVO.setHISTORICO(this.dadosBaixa.getAntBxHistBaixa());
        movBancoVO.setRECDESP(BigDecimal.ONE);
        movBancoVO.setNUMDOC(numDoc);
        movBancoVO.setCODUSU(this.usuarioLogado);
        movBancoVO.setDTALTER(dtAlter);

        PersistentLocalEntity movBanco = this.dwfFacade.createEntity("MovimentoBancario", movBancoVO);
        return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
    }

	/**
	 * One other-tax row of the original title. valorCalculado and baseCalculada accumulate what
	 * was given to the titles so far, so the last title can receive the remainder.
	 */
	private static class OutrosImpostos {
		BigDecimal aliquota;
		BigDecimal base;
		BigDecimal codImp;
		String digitado;
		BigDecimal tipImp;
		BigDecimal valor;
		BigDecimal valorCalculado;
		BigDecimal baseCalculada;

        /**
         * Copies the row values; the accumulated totals start as null.
         */
        public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
            OutrosImpostos outrosImpostos = new OutrosImpostos();
            outrosImpostos.aliquota = impVO.getALIQUOTA();
            outrosImpostos.base = impVO.getBASE();
            outrosImpostos.codImp = impVO.getCODIMP();
            outrosImpostos.digitado = impVO.getDIGITADO();
            outrosImpostos.tipImp = impVO.getTIPIMP();
            outrosImpostos.valor = impVO.getVALOR();

            return outrosImpostos;
        }
	}

	/**
	 * Computes the amount to pay: principal plus vendor and notary costs, minus discount and admin
	 * fee, plus included interest and fine and negotiated interest and fine. It subtracts
	 * liberated interest and fine and retained IRRF, ISS and INSS, and adds the signed other and
	 * monthly taxes. Example: principal 1000, notary 10, discount 50, included interest 20 and
	 * retained IRRF 15 give 965.00. On an exception it prints the trace and returns the value so
	 * far.
	 */
	public static double calculaValorBaixa(DadosBaixa dadosBaixa, double vlrDesdob, double totalOutrosImpostos, int moeda) {
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
		double valorCalculado = 0;
		try 
		{
			double vlrDespesaCartorio = valoresBaixa.getVlrDespesasCartorio();
			// In interest-base mode, the notary cost is dropped unless its parameter makes it
			// count.
			if(dadosBaixa.isCalculoJuro()) 
			{
				boolean despBaiFin = (boolean)MGECoreParameter.getParameter("mgecom.desp.cartorio.incide.baixa.financeiro");
				if(!despBaiFin) 
				{
					vlrDespesaCartorio = 0;	
				}
			}

			double valorPendencia = BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			// Without a pendency, a "V" currency title or usaMeldariaCivil uses the DadosBaixa
			// principal, which already includes the exchange variation.
			if (valorPendencia == 0 && (temMoeda(moeda) || usaMeldariaCivil)) 
			{
				vlrDesdob = valoresBaixa.getVlrDesdob();
			}
			
			// With this parameter, the interest base is the principal alone plus the interest,
			// fine and liberation adjustments below, without retentions or other taxes.
			boolean usaDesdobCalcJuroMulta = dadosBaixa.isCalculoJuro()
					&& (boolean) MGECoreParameter.getParameter("mge.com.usa.desdobramento.calculo.juros.multa");
			if (usaDesdobCalcJuroMulta) {
				valorCalculado = vlrDesdob;
			} else {
				valorCalculado = vlrDesdob 
						+ impostos.getVlrVendor() 
						+ vlrDespesaCartorio
						- valoresBaixa.getVlrDesconto() 
						- valoresBaixa.getTaxaAdm();
			}
			// With a pendency, the exchange variation is added separately.
			if (valorPendencia > 0 && (temMoeda(moeda) || usaMeldariaCivil)) {
				valorCalculado += valoresBaixa.getVlrVarCambial(); 
			}
			if (valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO)) {
				valorCalculado += valoresBaixa.getVlrJuros();
			}
			if (valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO)) {
				valorCalculado += valoresBaixa.getVlrMulta();
			}
			valorCalculado += valoresBaixa.getVlrMultaNeg();
			valorCalculado += valoresBaixa.getVlrJurosNeg();

			valorCalculado -= valoresBaixa.getVlrJurosLib();
			valorCalculado -= valoresBaixa.getVlrMultaLib();
			
			if (!usaDesdobCalcJuroMulta) {
				if (impostos.isIrrfRetido()) {
					valorCalculado -= impostos.getVlrIrrf();
				}
				if (impostos.isIssRetido()) {
					valorCalculado -= impostos.getVlrIss();
				}
	
				if (impostos.isInssRetido()) {
					valorCalculado -= impostos.getVlrInss();
				}
	
				valorCalculado += totalOutrosImpostos + impostos.getOutrosImpostosMensais();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The result is rounded to two places and converted back through its string form.
		return Double.valueOf(BigDecimalUtil.getRounded(valorCalculado, 2).toString());
	}

	/**
	 * Calcula o valor do desdobramento do valor base dado a partir de um tituloVO
	 * 
	 * @param tituloVO
	 * @param valorBase
	 * @param outrosImpostos
	 * @return vlrDesdobramento
	 */
	private BigDecimal calculaValorDesdobramento(FinanceiroVO tituloVO, double valorBase, double outrosImpostos) {
		return calculaValorDesdobramento(tituloVO, BigDecimal.valueOf(valorBase), BigDecimal.valueOf(outrosImpostos));
	}

	/**
	 * Calcula o valor do desdobramento do valor base dado a partir de um tituloVO
	 * 
	 * @param tituloVO
	 * @param valorBase
	 * @param outrosImpostos
	 * @return vlrDesdobramento
	 */
	private BigDecimal calculaValorDesdobramento(FinanceiroVO tituloVO,	BigDecimal valorBase, BigDecimal outrosImpostos) {
		// Inverse of calculaValorBaixa: starting from the value paid, it removes what was added
		// and adds back what was subtracted. Example: 965 paid with included interest 20, notary
		// 10, discount 50 and retained IRRF 15 gives 1000.00.
		BigDecimal vlrDesdob = valorBase.subtract(outrosImpostos);

		if (TipoJurosMulta.INCLUSO.getTipo().equals(tituloVO.asString("TIPJURO"))) {
			BigDecimal vlrJuros = tituloVO.asBigDecimalOrZero("VLRJURO");
			vlrDesdob = vlrDesdob.subtract(vlrJuros);
		}
		if (TipoJurosMulta.INCLUSO.getTipo().equals(tituloVO.asString("TIPMULTA"))) {
			BigDecimal vlrMulta = tituloVO.asBigDecimalOrZero("VLRMULTA");
			vlrDesdob = vlrDesdob.subtract(vlrMulta);
		}
		BigDecimal vlrJurosNegoc = tituloVO.asBigDecimalOrZero("VLRJURONEGOC");
		BigDecimal vlrMultaNegoc = tituloVO.asBigDecimalOrZero("VLRMULTANEGOC");

		vlrDesdob = vlrDesdob.subtract(vlrJurosNegoc).subtract(vlrMultaNegoc);
		BigDecimal vlrVendor = tituloVO.asBigDecimalOrZero("VLRVENDOR");
		BigDecimal vlrDespCartorio = tituloVO.asBigDecimalOrZero("DESPCART");
		BigDecimal vlrVarCambial = tituloVO.asBigDecimalOrZero("VLRVARCAMBIAL");
		vlrDesdob = vlrDesdob.subtract(vlrVendor).subtract(vlrDespCartorio).subtract(vlrVarCambial);
		BigDecimal vlrJurosLib = tituloVO.asBigDecimalOrZero("VLRJUROLIB");
		BigDecimal vlrMultaLib = tituloVO.asBigDecimalOrZero("VLRMULTALIB");
		BigDecimal vlrDesconto = tituloVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrDespAdmin = tituloVO.asBigDecimalOrZero("CARTAODESC");
		
		vlrDesdob = vlrDesdob.add(vlrJurosLib).add(vlrMultaLib).add(vlrDesconto).add(vlrDespAdmin);

		if ("S".equals(tituloVO.asString("INSSRETIDO"))) { 
			BigDecimal vlrInss = tituloVO.asBigDecimalOrZero("VLRINSS");
			vlrDesdob = vlrDesdob.add(vlrInss);
		} 
		if ("S".equals(tituloVO.asString("ISSRETIDO"))) {
			BigDecimal vlrIss = tituloVO.asBigDecimalOrZero("VLRISS");
			vlrDesdob = vlrDesdob.add(vlrIss);
		}

		if ("S".equals(tituloVO.asString("IRFRETIDO"))) {
			BigDecimal vlrIrf = tituloVO.asBigDecimalOrZero("VLRIRF");
			vlrDesdob = vlrDesdob.add(vlrIrf);
		}

		return BigDecimalUtil.getRounded(vlrDesdob, 2);
	}

	/**
	 * Loads the title's non-monthly other-tax rows, keeps a copy of each in dadosOriginais and
	 * sums VALOR times TIPIMP. Example: a row of 30 with TIPIMP -1 adds -30 to the total.
	 */
	private void carregaOutrosImpostosBaixa() throws Exception {
		outrosImpostosOriginal = getOutrosImpostosBaixa(dwfFacade, tituloEmBaixaVO.getNUFIN());
		totalOutrosImpostos = 0;
		Iterator ite = outrosImpostosOriginal.iterator();

		while (ite.hasNext()) {
			ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject())
					.wrapInterface(ImpostoFinanceiroVO.class);
			dadosOriginais.outrosImpostos.add(OutrosImpostos.getInstance(impFinVO));
			totalOutrosImpostos += BigDecimalUtil.getValueOrZero(impFinVO.getVALOR()).doubleValue() * (impFinVO.getTIPIMP().doubleValue());
		}
	}

	/**
	 * Excludes taxes whose TGFIMC row has CALCBASEMENSAL 'S', which are handled by the monthly
	 * summary instead.
	 */
	public static Collection getOutrosImpostosBaixa(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		FinderWrapper impFinder = new FinderWrapper("ImpostoFinanceiro", null, "this.NUFIN = ? and this.CODIMP NOT IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", nuFin);

		return dwfFacade.findByDynamicFinder(impFinder);
	}

	/**
	 * True for RECDESP -1.
	 */
	private boolean ehDespesa() {
		if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True for RECDESP 1; a RECDESP of 0 is neither an expense nor a revenue.
	 */
	private boolean ehReceita() {
		if (tituloEmBaixaVO.getRECDESP().intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * TIPJURO "1" counts as included interest for the zeroing rule in montaDadosBaixa.
	 */
	private boolean isJuroIncluso() {
		return ("1".equals(tituloEmBaixaVO.getTIPJURO()));
	}

	private boolean isMultaInclusa() {
		return ("1".equals(tituloEmBaixaVO.getTIPMULTA()));
	}

	/**
	 * Takes the payment or receipt launch code from the company's finance preferences, depending
	 * on RECDESP. A missing preference row is ignored, and without a code it falls back to the
	 * first HistoricoBancario whose TIPLANC equals RECDESP. It may return null, which
	 * montaDadosBaixa rejects when a movement is required.
	 */
	private BigDecimal getCodLancamentoPadrao() throws Exception {
		BigDecimal codLcto = null;

		try {
			EmpresaFinanceiroVO prefEmpresaVO =(EmpresaFinanceiroVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", tituloEmBaixaVO.getCODEMP(), EmpresaFinanceiroVO.class);

			if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
				codLcto = prefEmpresaVO.getCODLANCBCOPAG();
			} else {
				codLcto = prefEmpresaVO.getCODLANCBCOREC();
			}

		} catch (FinderException e) {
		}

		if (codLcto == null) {
			FinderWrapper finder = new FinderWrapper("HistoricoBancario", null, "this.TIPLANC = ?", new Object[] { tituloEmBaixaVO.getRECDESP() });
			Collection c = dwfFacade.findByDynamicFinderAsVO(finder, HistoricoBancarioVO.class);

			if (!c.isEmpty()) {
				codLcto = ((HistoricoBancarioVO) c.iterator().next()).getCODLANC();
			}
		}
		return codLcto;
	}

	/**
	 * Account fallback chain: the user's account for the company, then the per-user parameter,
	 * then the title's account, then an exclusive active account of the company, then any active
	 * account. It may still end null or zero, which montaDadosBaixa rejects when a bank movement
	 * is required.
	 */
	private BigDecimal getContaPadraoBaixa() throws Exception {
		BigDecimal codContaBaixa = null;
		FinderWrapper contaUsuarioFinder = new FinderWrapper("ContaUsuario", "this.CODUSU = ? AND this.CODEMP = ?", new Object[] { usuarioLogado, tituloEmBaixaVO.getCODEMP() });

		Collection<DynamicVO> contasUsuario = dwfFacade.findByDynamicFinderAsVO(contaUsuarioFinder);

		if (!contasUsuario.isEmpty()) {
			codContaBaixa = ((DynamicVO) contasUsuario.iterator().next()).asBigDecimal("CODCTABCOINT");
		}
		if (codContaBaixa == null || (codContaBaixa.intValue() == 0)) {
			codContaBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.diversas.numero.conta.padrao.baixa", usuarioLogado.intValue());
			if (codContaBaixa.intValue() == 0) {
				codContaBaixa = tituloEmBaixaVO.getCODCTABCOINT();
				if (codContaBaixa == null || (codContaBaixa.intValue() == 0)) {					
					FinderWrapper finder = new FinderWrapper("ContaBancaria", null, "this.CODEMP = ? and this.EXCLUSIVA = 'S' and this.ATIVA = 'S'", new Object[] { tituloEmBaixaVO.getCODEMP() });
					Collection c = dwfFacade.findByDynamicFinderAsVO(finder, ContaBancariaVO.class);
					
					if (!c.isEmpty()) {
						codContaBaixa = ((ContaBancariaVO) c.iterator().next()).getCODCTABCOINT();
					} else {
						finder = new FinderWrapper("ContaBancaria", null, "this.CODEMP = ? and this.ATIVA = 'S'", new Object[] { tituloEmBaixaVO.getCODEMP() });
						c = dwfFacade.findByDynamicFinderAsVO(finder, ContaBancariaVO.class);
						
						if (!c.isEmpty()) {
							codContaBaixa = ((ContaBancariaVO) c.iterator().next()).getCODCTABCOINT();
						}						
					}
				}
			}
		}
		return (codContaBaixa);
	}

	/**
	 * Uses the title's history when the parameter is on and the history is filled; otherwise uses
	 * the partner's name.
	 */
	private String getHistoricoPadrao() throws Exception {
		
		Boolean usaHistFinan = (Boolean) MGECoreParameter.getParameter("usa.historico.financeiro.baixa");	

		String historico = null;
		
		if(usaHistFinan && tituloEmBaixaVO.getHISTORICO() != null) {
			historico = tituloEmBaixaVO.getHISTORICO();			
		} else {
			ParceiroVO parcVO = (ParceiroVO) ((DynamicVO)tituloEmBaixaVO.getParceiro()).wrapInterface(ParceiroVO.class);
			historico = parcVO.getNOMEPARC();
		}			
			
		return historico;
	}

	/**
	 * Share of the net value taken by a slice. Example: VLRBAIXA 300 against valorLiquidoBaixa
	 * 1000 gives 0.3; a zero or negative VLRBAIXA gives 1.0.
	 */
	private double getProporcaoBaixa(FinanceiroVO tituloVO) {
		double vlrBaixa = tituloVO.getVLRBAIXA().doubleValue();
		if (vlrBaixa > 0) {
			double percDesdob = vlrBaixa / valorLiquidoBaixa;
			return percDesdob > 0 ? percDesdob : 1.0; 
		}

		return 1.0;
	}

	/**
	 * Share of the exchange variation in the principal. Example: 50 over 1000 gives 0.05. A zero
	 * or negative variation gives 0 unless negative variation is allowed, and then the signed
	 * ratio is returned.
	 */
	private static double getProporcaoVlrVarCambial(double vlrVarCambial, double vlrDesdob) throws Exception {
		boolean permiteVarCambialNegativa = MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa");
		
		if(vlrVarCambial > 0 || permiteVarCambialNegativa) {
			double percVarCambial = vlrVarCambial / vlrDesdob;
			return percVarCambial > 0 || permiteVarCambialNegativa ? percVarCambial : 1;
		}

		return 0.0;
	}

	/**
	 * The user's default settlement TOP for expenses or revenues is checked against the title
	 * TOP's restrictions and must exist. With none set, it picks the first TOP by description with
	 * the right movement type that the restriction rules allow, or returns null.
	 */
	private TipoOperacaoVO getTopBaixaPadrao() throws Exception {
		BigDecimal codTopBaixa = null;
		String tipoMovimento = null;

		DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Usuario", new Object[] { usuarioLogado }).getValueObject();
		UsuarioVO usuVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);

		BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();

		if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
			codTopBaixa = usuVO.getTOPBAIXADESPESA();
			tipoMovimento = "G";
		} else {
			codTopBaixa = usuVO.getTOPBAIXARECEITA();
			tipoMovimento = "R";
		}

		if (codTopBaixa == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.TIPMOV = ? ");
			where.append(getWhereRestricaoTopBaixa());

			String tipoRestricao = RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro, tipoMovimento);
			if (tipoRestricao != null) {
				RestricaoTopUtil.adicionaRestricaoTipOperDestino("S".equals(tipoRestricao), codTopFinanceiro, where);
			}

			FinderWrapper finder = new FinderWrapper("TipoOperacao", null, where.toString(),
					new Object[] { tipoMovimento, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro });
			finder.setOrderBy("TipoOperacao.DESCROPER");

			Collection c = dwfFacade.findByDynamicFinderAsVO(finder, TipoOperacaoVO.class);
			if (!c.isEmpty()) {
				return (TipoOperacaoVO) c.iterator().next();
			} else {
				return null;
			}
		} else {
			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(codTopFinanceiro, codTopBaixa);
			FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ");
			finderTop.setFinderArguments(new Object[] { codTopBaixa });

			Collection tops = dwfFacade.findByDynamicFinderAsVO(finderTop, TipoOperacaoVO.class);

			if (tops.isEmpty()) {
				throw new Exception(new StringBuilder("Tipo de opera\u00e7\u00e3o n\u00e3o encontrada: ").append(codTopBaixa).toString());
			} else {
				return (TipoOperacaoVO) tops.iterator().next();
			}

		}
	}

	/**
	 * Keeps the TOPs allowed by the title TOP's TGFREP restrictions of type 'I': all of them when
	 * no such rows exist, only the listed ones when RESTRICAO is 'S', and all but the listed ones
	 * when it is 'N'. Each ? takes the title TOP code, hence the repeated finder arguments.
	 */
	private String getWhereRestricaoTopBaixa() {
		StringBuffer where = new StringBuffer();

		where.append(" AND ( ");
		where.append(" \t NOT EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I') ");
		where.append(" \t OR ");
		where.append(" \t (  ");
		where.append(" \t   ( ");
		where.append(" \t   \tEXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S') ");
		where.append(" \t\tAND (this.CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S')) ");
		where.append(" \t   )  ");
		where.append(" \t   OR  ");
		where.append(" \t   ( ");
		where.append("      EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N') ");
		where.append("      AND (this.CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N')) ");
		where.append("     )  ");
		where.append("   )  ");
		where.append(" )  ");
		return where.toString();
	}

	/**
	 * Monthly-tax total for the whole title, with a proportion of 1.
	 */
	public double getTotalOutrosImpostosMensais(DadosBaixa dadosBaixa) throws Exception {
		return getTotalOutrosImpostosMensais(dadosBaixa, 1);
	}

    /**
     * Sums the monthly-tax retentions due for the title. Each tax whose month base reaches its
     * minimum retains the base not yet retained times the rate, scaled by the proportion. The base
     * is the principal minus discount and, with a parameter, admin fee, taken from DadosBaixa when
     * given. The result is capped so one cent of the base remains, and is returned negative.
     */
    private double getTotalOutrosImpostosMensais(DadosBaixa dadosBaixa, double proporcaoBaixa) throws Exception
    {
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa != null ? dadosBaixa.getValoresBaixa() : null;
        FinanceiroVO finBase = dadosOriginais.tituloBase != null ? (FinanceiroVO)dadosOriginais.tituloBase.buildClone() : tituloEmBaixaVO;

        double cartaoDesc =    valoresBaixa != null ? valoresBaixa.getTaxaAdm()      : finBase.asDouble("CARTAODESC");
        double vlrDesconto =   valoresBaixa != null ? valoresBaixa.getVlrDesconto()  : finBase.getVLRDESC().doubleValue();
        double vlrDesdob =     valoresBaixa != null ? valoresBaixa.getVlrDesdob()    : finBase.getVLRDESDOB().doubleValue();

        cartaoDesc = BigDecimalUtil.getRoundedDouble(cartaoDesc * proporcaoBaixa, 2);
        vlrDesconto = BigDecimalUtil.getRoundedDouble(vlrDesconto * proporcaoBaixa, 2);

        boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

        double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? cartaoDesc : 0.00;
        double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + vlrDesconto);

        double totalOutrosImpMensais = 0.00;

        Iterator ite = resumoOutrosImpostosMensais.iterator();
        while(ite.hasNext())
        {
            OutrosImpostosMensaisInfo impInfo = (OutrosImpostosMensaisInfo)ite.next();

            //Verifica se o imposto já foi retido na nota do título
            if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getNUNOTA()).intValue() > 0)
            {
                Collection<?> outrosImpotos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1", new Object[]{tituloEmBaixaVO.getNUNOTA(), impInfo.getCodImposto()}));
                if (!outrosImpotos.isEmpty()) continue;
            }


            double baseDevida = 0.0;
            double totalRetido = 0.0;

            OutrosImpostosMensaisInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());

            if (impInfoBaixaAuto != null)
            {
                if (ehReceita())
                {
                    baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
                    totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
                }
                else
                {
                    baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
                    totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
                }
            }
            else
            {
                if (ehReceita())
                {
                    baseDevida = impInfo.getBaseDevidaAtualReceitas();
                    totalRetido = impInfo.getTotalRetidoReceitas();
                }
                else
                {
                    baseDevida = impInfo.getBaseDevidaAtualDespesas();
                    totalRetido = impInfo.getTotalRetidoDespesas();
                }

                // Without a batch summary, the base is the month's current base plus this title's
                // base.
                baseDevida += baseTituloEmBaixa;
            }

            // Example: a base of 9000 so far plus a title of 2000 reaches a minimum of 10000; with
            // nothing retained yet, 1.5% gives 165.00.
            if (baseDevida >= impInfo.getValorMinimo())
            {
                verificarRetencaoRetroativa();
                if (!reterImpostosRetroativos) continue;

                double aliquota = (impInfo.getAliquota() / 100);

                double vlrBase = (baseDevida - totalRetido);
                double valorRetencao = BigDecimalUtil.getRounded(vlrBase * aliquota, 2).doubleValue();
                valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * proporcaoBaixa, 2);

                // Batch settlements scale the retention by the title's share of the total batch
                // base.
                if (impInfoBaixaAuto != null) valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa()), 2);

                totalOutrosImpMensais += valorRetencao;
            }
        }


        //A retenção não pode consumir todo o valor do título
        double retencaoPossivel = baseTituloEmBaixa;
        // Example: a base of 100 against a retention of 120 gives 99.99 and marks the retention as
        // partial.
        if (totalOutrosImpMensais > 0 && totalOutrosImpMensais > (retencaoPossivel - (0.01)))
        {
            totalOutrosImpMensais = (retencaoPossivel - (0.01));

            dadosBaixa.getImpostos().setRetencaoParcial(true);
        }

        // Returned negative, as calculaValorBaixa adds it to the total.
        return -totalOutrosImpMensais;
    }

    /**
     * Retroactive when the month of the settlement date (or of now, with no date) starts before
     * the current month.
     */
    private void verificarRetencaoRetroativa()
    {
        retencaoRetroativa = TimeUtils.getMonthStart(dtBaixa != null ? dtBaixa.getTime() : TimeUtils.getNow().getTime()) < TimeUtils.getMonthStart(TimeUtils.getToday());
    }

    /**
     * Caps a requested amount by the title's first liberation for the event. A rejected liberation
     * gives 0. An approved one, or one with a liberated value, lowers the amount to the liberated
     * value, or raises a zero amount to it when the parameter says so. Example: discount 100 with
     * 60 liberated gives 60, while discount 40 stays 40. Without a liberation the amount is kept,
     * rounded to two places.
     */
    public static double getValorLiberado(BigDecimal valor, BigDecimal nufin, int evento, EntityFacade dwfFacade) throws Exception
    {
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{nufin, "TGFFIN", BigDecimal.valueOf(evento)}));

        if (!liberacoes.isEmpty())
        {
            DynamicVO liberacaoVO = (DynamicVO)liberacoes.iterator().next();

            if ("S".equals(liberacaoVO.asString("REPROVADO"))) valorLiberado = BigDecimal.ZERO;
            else
            {
                if ((liberacaoVO.asBigDecimalOrZero("VLRLIBERADO").doubleValue() > 0.0) || (liberacaoVO.asTimestamp("DHLIB") != null))
                {
                    boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");

                    if ((valorLiberado.compareTo(liberacaoVO.asBigDecimalOrZero("VLRLIBERADO")) > 0) || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) valorLiberado = liberacaoVO.asBigDecimalOrZero("VLRLIBERADO");
                }
            }
        }

        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Same rule as the facade version, read from the first row of the caller's query, which must
     * select REPROVADO, VLRLIBERADO and DHLIB and take the NUCHAVE, EVENTO and TABELA parameters.
     */
    public static double getValorLiberado(NativeSql queTSILIB, BigDecimal valor, BigDecimal nuFin, int evento) throws Exception
    {
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        queTSILIB.cleanParameters();
        queTSILIB.setNamedParameter("NUCHAVE", nuFin);
        queTSILIB.setNamedParameter("EVENTO", evento);
        queTSILIB.setNamedParameter("TABELA", "TGFFIN");

        ResultSet rsQueTSILIB = null;

        try
        {
            rsQueTSILIB = queTSILIB.executeQuery();
            if (rsQueTSILIB.next())
            {
                if ("S".equals(rsQueTSILIB.getString("REPROVADO"))) valorLiberado = BigDecimal.ZERO;
                else
                {
                    if ((BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO")).doubleValue() > 0.0) || (rsQueTSILIB.getTimestamp("DHLIB") != null))
                    {
                        boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                        if ((valorLiberado.compareTo(BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"))) > 0) || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) valorLiberado = BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"));
                    }
                }
            }
        }
        finally
        {
            JdbcUtils.closeResultSet(rsQueTSILIB);
        }

        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Only for manual settlements asking for a receipt whose account has EMITEBOLETA 'S': one
     * title prints a receipt, and several titles print duplicates.
     */
    private void imprimirRecibo() throws Exception
    {
        if (!dadosBaixa.isBaixaAutomatica() && (dadosBaixa.isImprimeRecibo()))
        {
            DynamicVO contaBancariaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{tituloEmBaixaVO.asBigDecimal("CODCTABCOINT")});

            if ("S".equals(contaBancariaVO.asString("EMITEBOLETA")))
            {
                ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();

                if (lstTitulosEmBaixa.size() == 1)
                {
                    impFin.imprimirRecibo((BigDecimal)lstTitulosEmBaixa.iterator().next());
                }
                else impFin.imprimirDuplicata(lstTitulosEmBaixa);

                if (impFin.hasImpressoesPendentes()) impressoesSolicitadas = impFin.getImpressoesSolicitadas();
            }
        }
    }

    /**
     * With card receipts on, prints vouchers for every TEF row of the settled titles.
     */
    private void imprimirComprovantesCartao() throws Exception
    {
        if ((paramUsaRecebimentoComCartao) && (lstTitulosEmBaixa != null) && (!lstTitulosEmBaixa.isEmpty()))
        {
            Collection<DynamicVO> tefsVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{lstTitulosEmBaixa}));

            if (!tefsVO.isEmpty()) RecebimentoComCartaoHelper.imprimirComprovante(dwfFacade, AuthenticationInfo.getCurrent(), tefsVO);
        }
    }

    /**
     * Replaces the helper's current dadosBaixa before delegating, so the account, launch code and
     * history of the new movement come from the given object.
     */
    public MovimentoBancarioVO incluirMovimentoBancario(DadosBaixa dadosBaixa, BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception
    {
        this.dadosBaixa = dadosBaixa;
        return incluirMovimentoBancario(new BigDecimal(dadosBaixa.getRecdesp()), valorLcto, dadosBaixa.getDadosBancarios().getCodLancamento(), dtLcto, codTipoPer, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(FinanceiroVO tituloVO, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, Timestamp dtPredata) throws Exception
    {
        return incluirMovimentoBancario(tituloVO.getRECDESP(), valorLcto, numeroDocumento, dtLcto, dtPredata);
    }

    /**
     * Uses the DadosAdicionais TOP of the current DadosBaixa.
     */
    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, Timestamp dtPredata) throws Exception
    {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, dadosBaixa.getDadosAdicionais().getCodTipoOperacao(), dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception
    {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, codTipoPer, dtPredata, false);
    }

    /**
     * Creates the bank movement in the DadosBaixa account. The TOP must be non-zero, the history
     * is cut to the column size, and a reconciliation date marks the movement as reconciled. For
     * an account in a "V" currency, the value is divided by the title's VLRMOEDABAIXA.
     */
    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata, boolean ehVariosTipTitulos) throws Exception
    {
        if (BigDecimalUtil.getValueOrZero(codTipoPer).intValue() == 0) throw new Exception("O código do tipo de operação não pode ser zero.");

        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO)dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);

        movBancoVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
        movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setCODUSU(usuarioLogado);

        if (dadosBaixa.getDadosBancarios().getConciliado() != null) { movBancoVO.setCONCILIADO(dadosBaixa.getDadosBancarios().getConciliado()); }
        if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null)
        {
            movBancoVO.setDHCONCILIACAO(dadosBaixa.getDadosBancarios().getDataConciliacao());
            movBancoVO.setCONCILIADO("S");
        }

        String historico = dadosBaixa.getDadosBancarios().getHistorico();
        // History is cut to the HISTORICO column size read from the entity metadata.
        int historicoSize = dwfFacade.getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("HISTORICO").getColumnMetadata().getColumnSize();
        if (historico != null && historico.length() > historicoSize) historico = historico.substring(0, historicoSize);

        movBancoVO.setHISTORICO(historico);
        movBancoVO.setORIGMOV("F");
        movBancoVO.setRECDESP(recDesp);

        // With the predate parameter, the launch date is the predate; the predate itself is stored
        // with its time cleared.
        if ((dtPredata != null) && (paramUtilizarPredataParaDataLancamento)) movBancoVO.setDTLANC(dtPredata);
        else movBancoVO.setDTLANC(dtLcto);

        if (dtPredata != null) movBancoVO.setPREDATA(TimeUtils.clearTime(dtPredata));

        movBancoVO.setNUMDOC(numeroDocumento);

        boolean temMoeda = false;

        if (BigDecimalUtil.getValueOrZero(movBancoVO.getCODCTABCOINT()).compareTo(BigDecimal.ZERO) != 0)
        {
            DynamicVO contaBancariaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movBancoVO.getCODCTABCOINT()});
            temMoeda = temMoeda(contaBancariaVO.asBigDecimalOrZero("CODMOEDA").intValue());
        }

        // Example: 550 with VLRMOEDABAIXA 5.5 gives VLRLANC 100.00 and VLRMOEDA 5.5.
        if (temMoeda)
        {
            movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(valorLcto.divide(tituloEmBaixaVO.getVLRMOEDABAIXA(), mathCtx), 2));
            movBancoVO.setVLRMOEDA(tituloEmBaixaVO.getVLRMOEDABAIXA());
        }
        else
        {
            movBancoVO.setVLRLANC(valorLcto);
            movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
        }

        PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);
        return (MovimentoBancarioVO)((DynamicVO)movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
    }

	/**
	 * Writes each original other tax onto the title for its share and returns the signed total
	 * plus the monthly-tax total. Non-last titles get value and base multiplied by the proportion
	 * and add them to the running totals. The last title gets the original minus those totals.
	 * Example: 100 split at 0.333 twice gives 33.30, 33.30, and the last title 33.40.
	 */
	private double incluirAlterarOutrosImpostos(FinanceiroVO tituloVO, boolean ehUltimoTitulo) throws Exception {

		BigDecimal proporcaoBaixa = BigDecimalUtil.valueOf(this.getProporcaoBaixa(tituloVO));

		BigDecimal totalOutrosImpostos = BigDecimal.ZERO;
		Iterator<OutrosImpostos> ite = dadosOriginais.outrosImpostos.iterator();
		while (ite.hasNext()) {

			OutrosImpostos imposto = ite.next();

			BigDecimal nufin = tituloVO.asBigDecimal("NUFIN");
			PersistentLocalEntity impFinEntity = null;
			ImpostoFinanceiroVO impFinVO = null;

			// An existing row for (nufin, codImp) is updated; when it is missing, a default VO is
			// filled and created.
			if (nufin != null) {

				try {
					impFinEntity = this.dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { nufin, imposto.codImp });
					impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) impFinEntity.getValueObject()).wrapInterface(ImpostoFinanceiroVO.class);
				} catch (FinderException e) {
				}

			}

			if (impFinVO == null) {
				impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro")).wrapInterface(ImpostoFinanceiroVO.class);
			}

			impFinVO.setNUFIN(tituloVO.asBigDecimal("NUFIN"));
			impFinVO.setCODIMP(imposto.codImp);
			impFinVO.setDIGITADO(imposto.digitado);
			impFinVO.setTIPIMP(imposto.tipImp);
			impFinVO.setALIQUOTA(imposto.aliquota);

			BigDecimal novaBase = null;
			BigDecimal novoValor = null;
			if (ehUltimoTitulo) {

				novoValor = imposto.valor.subtract(imposto.valorCalculado);
				novaBase = imposto.base.subtract(imposto.baseCalculada);
			} else {

				novoValor = imposto.valor.multiply(proporcaoBaixa);
				novoValor = BigDecimalUtil.getRounded(novoValor, 2);

				novaBase = imposto.base.multiply(proporcaoBaixa);
				novaBase = BigDecimalUtil.getRounded(novaBase, 2);

				if (imposto.valorCalculado != null) {
					imposto.valorCalculado = imposto.valorCalculado.add(novoValor);
				} else {
					imposto.valorCalculado = novoValor;
				}

				if (imposto.baseCalculada != null) {
					imposto.baseCalculada = imposto.baseCalculada.add(novaBase);
				} else {
					imposto.baseCalculada = novaBase;
				}

			}

			// The total is signed by TIPIMP, matching totalOutrosImpostos.
			totalOutrosImpostos = totalOutrosImpostos.add(novoValor.multiply(imposto.tipImp));

			impFinVO.setVALOR(novoValor);
			impFinVO.setBASE(novaBase);

			if (impFinEntity != null) {
				impFinEntity.setValueObject(impFinVO);
			} else {
				this.dwfFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinVO);
			}

		}

		// Monthly-tax rows are written for this title, then their proportional total is added to
		// the signed other taxes.
		incluirOutrosImpostosMensais(tituloVO);

		double totalOutrosImpMensais = BigDecimalUtil.getRoundedDouble(this.getTotalOutrosImpostosMensais(this.dadosBaixa, proporcaoBaixa.doubleValue()), 2);

		double totalOutrosImpostosAtualizarTitulo = totalOutrosImpostos.doubleValue() + totalOutrosImpMensais;

		return totalOutrosImpostosAtualizarTitulo;
	}

	/**
	 * Key format "codEmp:codParc:codImp"; it returns null when no batch summary was set.
	 */
	private OutrosImpostosMensaisInfo getInfoOutrosImpostosBaixaAuto(BigDecimal codParc, BigDecimal codEmp, BigDecimal codImp) {
		if (this.resumoOutrosImpostosBaixaAuto != null) {
			String chave = codEmp + ":" + codParc + ":" + codImp;
			return this.resumoOutrosImpostosBaixaAuto.get(chave);
		}
		return null;
	}

	/**
	 * Writes monthly-tax rows for the title from the full DadosBaixa principal, or returns 0 when
	 * monthly taxes do not apply.
	 */
	public double incluirOutrosImpostosMensais(FinanceiroVO tituloVO) throws Exception {
		if (!this.validaOutrosImpostosMensais()) {
			return 0.0;
		}

		return this.percorreResumoOutrosImpostosMensais(tituloVO, null, this.dadosBaixa.getValoresBaixa().getVlrDesdob());

	}

	/**
	 * Returns the same monthly-tax split as XML without writing any row, or null when monthly
	 * taxes do not apply.
	 */
	public Element consultaOutrosImpostosMensais(double vlrDesdob) throws Exception {
		if (!this.validaOutrosImpostosMensais()) {
			return null;
		}

		Element impostosMensaisElem = new Element("impostosMensais");

		this.percorreResumoOutrosImpostosMensais(this.tituloEmBaixaVO, impostosMensaisElem, vlrDesdob);

		return impostosMensaisElem;
	}

	/**
	 * Monthly taxes apply to expenses, or to revenues with the parameter, whose principal exceeds
	 * the discount plus, with a parameter, the admin fee.
	 */
	private boolean validaOutrosImpostosMensais() throws Exception {
		if (!this.ehDespesa() && !this.paramCalculaImpostosMensaisReceita) {
			return false;
		}

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? this.tituloEmBaixaVO.asDouble("CARTAODESC") : 0;


		if (this.tituloEmBaixaVO.getVLRDESDOB().doubleValue() - (parcelaCartaoDesc + this.tituloEmBaixaVO.getVLRDESC().doubleValue()) <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Walks the monthly-tax summary like getTotalOutrosImpostosMensais and splits each retention
	 * by the title's share. With no element, it writes the ImpostoFinanceiro rows, updating
	 * existing ones, and sums the retentions. With an element, it only appends one impostoMensal
	 * child per tax. The total is returned negative.
	 */
	private double percorreResumoOutrosImpostosMensais(FinanceiroVO tituloVO, Element impostosMensaisElem, double vlrDesdob) throws Exception {

		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? tituloVO.asDouble("CARTAODESC") : 0;

		double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + tituloVO.getVLRDESC().doubleValue());

		double totalOutrosImpTitulo = 0;

		double proporcaoBaixa = this.getProporcaoBaixa(tituloVO);



		Iterator ite = this.resumoOutrosImpostosMensais.iterator();
		while (ite.hasNext()) {
			OutrosImpostosMensaisInfo impInfo = (OutrosImpostosMensaisInfo) ite.next();

			double baseDevida = 0;
			double totalRetido = 0;

			OutrosImpostosMensaisInfo impInfoBaixaAuto = this.getInfoOutrosImpostosBaixaAuto(this.tituloEmBaixaVO.getCODPARC(), this.tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());

			if (impInfoBaixaAuto != null) {
				if (this.ehReceita()) {
					baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
					totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
				} else {
					baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
					totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
				}
			} else {
				if (this.ehReceita()) {
					baseDevida = impInfo.getBaseDevidaAtualReceitas();
					totalRetido = impInfo.getTotalRetidoReceitas();
				} else {
					baseDevida = impInfo.getBaseDevidaAtualDespesas();
					totalRetido = impInfo.getTotalRetidoDespesas();
				}

				baseDevida += baseTituloEmBaixa;
			}

			if (baseDevida >= impInfo.getValorMinimo()) {

				this.verificarRetencaoRetroativa();

				if (!this.reterImpostosRetroativos) {
					continue;
				}

				double aliquota = impInfo.getAliquota() / 100;

				double vlrBase = baseDevida - totalRetido;

				double valorRetencao = vlrBase * aliquota;

				if (valorRetencao > 0) {

					if (impInfoBaixaAuto != null) {
						valorRetencao = valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa());
					}

					BigDecimal valorRateado = BigDecimal.valueOf(valorRetencao).multiply(BigDecimal.valueOf(proporcaoBaixa));

					valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao, 2);

					// The base is worked back from the split value. Example: retention 150 and
					// proportion 0.4 give 60.00, and at 1.5% the base is 4000.00.
					BigDecimal baseRateada = BigDecimalUtil.getRounded(valorRateado.doubleValue() / aliquota, 2);
					valorRateado = BigDecimalUtil.getRounded(valorRateado, 2);

					BigDecimal tipoImposto = BigDecimal.ONE.negate();
					String digitado = "N";

					// Write mode skips taxes the note already retains with TIPIMP -1.
					if (impostosMensaisElem == null) {


						if ((BigDecimalUtil.getValueOrZero(tituloVO.getNUNOTA()).intValue()) > 0) {
							final Collection<?> outrosImpostos = this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1",
									new Object[] { tituloVO.getNUNOTA(), impInfo.getCodImposto() }));

							if (!outrosImpostos.isEmpty()) {
								continue;
							}
						}

						ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) this.dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);
						impFinVO.setNUFIN(tituloVO.getNUFIN());
						impFinVO.setCODIMP(impInfo.getCodImposto());
						impFinVO.setBASE(baseRateada);
						impFinVO.setALIQUOTA(BigDecimal.valueOf(impInfo.getAliquota()));
						impFinVO.setVALOR(valorRateado);
						impFinVO.setTIPIMP(tipoImposto);
						impFinVO.setDIGITADO(digitado);


						try {
							final PersistentLocalEntity impEntity = this.dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { tituloVO.getNUFIN(), impInfo.getCodImposto() });

							final DynamicVO oldImpFinVO = (DynamicVO) impEntity.getValueObject();

							oldImpFinVO.setProperty("BASE", impFinVO.getBASE());
							oldImpFinVO.setProperty("ALIQUOTA", impFinVO.getALIQUOTA());
							oldImpFinVO.setProperty("VALOR", impFinVO.getVALOR());
							oldImpFinVO.setProperty("TIPIMP", impFinVO.getTIPIMP());
							oldImpFinVO.setProperty("DIGITADO", impFinVO.getDIGITADO());

							impEntity.setValueObject((EntityVO) oldImpFinVO);

						} catch (FinderException e) {
							this.dwfFacade.createEntity("ImpostoFinanceiro", (EntityVO) impFinVO);
						}

						totalOutrosImpTitulo += valorRetencao;
					} else {
						// Consultation mode only builds the element, so the total it returns stays
						// 0.
						Element impostoMensalElem = new Element("impostoMensal");
						impostoMensalElem.setAttribute("codImposto", impInfo.getCodImposto().toString());
						impostoMensalElem.setAttribute("base", baseRateada.toString());
						impostoMensalElem.setAttribute("aliquota", BigDecimal.valueOf(impInfo.getAliquota()).toString());
						impostoMensalElem.setAttribute("valorRateado", valorRateado.toString());
						impostoMensalElem.setAttribute("tipImp", tipoImposto.toString());
						impostoMensalElem.setAttribute("digitado", digitado);

						impostosMensaisElem.addContent(impostoMensalElem);
					}

				}

			}

		}

		return 0 - totalOutrosImpTitulo;

	}

	/**
	 * Pendency without an AcertoFrete link.
	 */
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO) throws Exception {
		return incluirPendencia(tituloBaseVO, BigDecimal.ZERO);
	}

	/**
	 * Creates the pending title for the remainder as a clone of the base title. Its taxes come
	 * from DadosPendencia, accessory amounts are zeroed, settlement and bank-slip data are
	 * cleared, and VLRDESDOB is valorPendencia. Approved event-24 liberations of the base are
	 * reduced to its principal and cloned for the pendency. The NUFIN becomes numeroPendencia.
	 */
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO, BigDecimal numeroAcertoFrete) throws Exception {
		FinanceiroVO novoTituloVO = (FinanceiroVO) ((DynamicVO) tituloBaseVO).buildClone();

		novoTituloVO.setNUFIN(null);
		((DynamicVO) novoTituloVO).setPrimaryKey(null);
		((DynamicVO) novoTituloVO).clearReferences();

		this.executeListener(7, (DynamicVO) novoTituloVO);

		if (this.rateioTituloEmBaixa != null) {
			novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(this.rateioTituloEmBaixa));
		}

		
		DadosBaixa.DadosPendencia dadosPendencia = this.dadosBaixa.getDadosPendencia();

		novoTituloVO.setVLRIRF(BigDecimalUtil.valueOf(dadosPendencia.getVlrIrf()));
		novoTituloVO.setVLRISS(BigDecimalUtil.valueOf(dadosPendencia.getVlrIss()));
		novoTituloVO.setVLRINSS(BigDecimalUtil.valueOf(dadosPendencia.getVlrInss()));
		novoTituloVO.setVLRVENDOR(BigDecimalUtil.valueOf(dadosPendencia.getVlrVendor()));

		// Interest is kept only with the proportional-interest parameter, TIPJURO "1" and a
		// non-zero original interest.
		if (this.paramManterJuroProporcional && "1".equals(novoTituloVO.asString("TIPJURO")) && dadosPendencia.getVlrJuroOriginal() != 0) {
			novoTituloVO.setVLRJURO(BigDecimal.valueOf(dadosPendencia.getVlrJuroIncluso()));
		} else {
			novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
		}

		novoTituloVO.setVLRMULTA(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRDESC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setCARTAODESC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setDESPCART(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setVLRJURONEGOC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTANEGOC(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJUROLIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTALIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJUROEMBUT(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTAEMBUT(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setVLRBAIXA(null);
		novoTituloVO.setDHBAIXA(null);
		novoTituloVO.setDTVENC(dadosPendencia.getDtVencimento());
		novoTituloVO.setCODUSUBAIXA(null);
		novoTituloVO.setCODTIPOPERBAIXA(null);
		novoTituloVO.setCODEMPBAIXA(null);

		novoTituloVO.setNUBCO(null);

		novoTituloVO.setNOSSONUM(null);
		novoTituloVO.setProperty("CODIGOBARRA", null);
		novoTituloVO.setProperty("LINHADIGITAVEL", null);
		novoTituloVO.setProperty("NUMREMESSA", null);

		novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(this.valorPendencia));

		novoTituloVO.setVLRCHEQUE(BigDecimalUtil.ZERO_VALUE);

		novoTituloVO.setCODUSU(this.usuarioLogado);

		// NUDEV is cleared when it equals the return number of this settlement.
		if (novoTituloVO.getNUDEV() != null && this.dadosBaixa.getDadosAdicionais().getNumeroDevolucao() != null && novoTituloVO.getNUDEV().compareTo(this.dadosBaixa.getDadosAdicionais().getNumeroDevolucao()) == 0) {
			novoTituloVO.setNUDEV(null);
		}

		// With exchange variation, the pendency takes the rest of the original principal and of
		// the variation. Example: desdobramento 600 plus pendency 400 minus variation 100 gives
		// 900; with a base principal of 500 the pendency gets 400, and a variation of 100 minus
		// the base's 60 gives 40.
		double vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrVarCambial(), 2);
		if (vlrVarCambial != 0) {
			double vlrDesdobOriginal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2) - vlrVarCambial;

			novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(vlrDesdobOriginal - tituloBaseVO.getVLRDESDOB().doubleValue()));

			BigDecimal vlrCambial = BigDecimalUtil.valueOf(vlrVarCambial - tituloBaseVO.getVLRVARCAMBIAL().doubleValue());
			novoTituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(vlrCambial, 2));
		}

		JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);

		PersistentLocalEntity pendencia = this.dwfFacade.createEntity("Financeiro", (EntityVO) novoTituloVO);

		FinanceiroVO pendenciaVO = (FinanceiroVO) ((DynamicVO) pendencia.getValueObject()).wrapInterface(FinanceiroVO.class);

		this.numeroPendencia = pendenciaVO.getNUFIN();

		// Example: a liberation of 1000 on a base reduced to 600 keeps 1000 as the previous value
		// and 600 as liberated and current, and the pendency's copy gets its own principal.
		BigDecimal evento24 = BigDecimal.valueOf(24);
		Collection<PersistentLocalEntity> liberacoesEntity = null;
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.DHLIB IS NOT NULL AND this.EVENTO = ?", new Object[] { tituloBaseVO.asBigDecimal("NUFIN"), evento24 });
		liberacoesEntity = dwfFacade.findByDynamicFinder(finder);

		Iterator iterator = liberacoesEntity.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity liberacaoTituloBaseEntity = (PersistentLocalEntity) iterator.next();
			DynamicVO liberacaoTituloBaseVO = (DynamicVO) liberacaoTituloBaseEntity.getValueObject();

			liberacaoTituloBaseVO.setProperty("VLRANTERIOR", liberacaoTituloBaseVO.asBigDecimal("VLRLIBERADO"));

			liberacaoTituloBaseVO.setProperty("VLRLIBERADO", tituloBaseVO.getVLRDESDOB());
			liberacaoTituloBaseVO.setProperty("VLRATUAL", tituloBaseVO.getVLRDESDOB());

			liberacaoTituloBaseEntity.setValueObject((EntityVO) liberacaoTituloBaseVO);

			DynamicVO libNovoTituloVO = liberacaoTituloBaseVO.buildClone();

			libNovoTituloVO.setProperty("NUCHAVE", this.numeroPendencia);
			libNovoTituloVO.setProperty("VLRATUAL", novoTituloVO.getVLRDESDOB());
			libNovoTituloVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRDESDOB());

			this.dwfFacade.createEntity("LiberacaoLimite", (EntityVO) libNovoTituloVO);

		}

		// A zero or null number skips the link.
		if (numeroAcertoFrete != null && numeroAcertoFrete.intValue() > 0) {
			registraAcertoFrete(pendenciaVO, numeroAcertoFrete);
		}

		this.executeListener(6, pendenciaVO);

		return pendenciaVO;
	}

    /**
     * Snapshots the DadosBaixa amounts. It must run before preparaValorLiquido, which updates
     * interest or discount here as well.
     */
    private void iniciaMontantesBaixa() {
        this.montantesBaixa = new MontantesBaixa();
        DadosBaixa.Impostos imp = this.dadosBaixa.getImpostos();
        DadosBaixa.ValoresBaixa valoresBaixa = this.dadosBaixa.getValoresBaixa();
        this.montantesBaixa.inssRetido = imp.isInssRetido();
        this.montantesBaixa.issRetido = imp.isIssRetido();
        this.montantesBaixa.irrfRetido = imp.isIrrfRetido();
        this.montantesBaixa.outrosImpostos = imp.getOutrosImpostos();
        this.montantesBaixa.outrosImpostosMensais = imp.getOutrosImpostosMensais();
        this.montantesBaixa.vlrInss = imp.getVlrInss();
        this.montantesBaixa.vlrIss = imp.getVlrIss();
        this.montantesBaixa.vlrIrrf = imp.getVlrIrrf();
        this.montantesBaixa.vlrVendor = imp.getVlrVendor();
        this.montantesBaixa.tipoJuro = valoresBaixa.getTipoJuros();
        this.montantesBaixa.tipoMulta = valoresBaixa.getTipoMulta();
        this.montantesBaixa.vlrJuros = valoresBaixa.getVlrJuros();
        this.montantesBaixa.vlrMulta = valoresBaixa.getVlrMulta();
        this.montantesBaixa.vlrTaxAdm = valoresBaixa.getTaxaAdm();
        this.montantesBaixa.vlrDesconto = valoresBaixa.getVlrDesconto();
        this.montantesBaixa.vlrDespCartorio = valoresBaixa.getVlrDespesasCartorio();
        this.montantesBaixa.vlrJurosNeg = valoresBaixa.getVlrJurosNeg();
        this.montantesBaixa.vlrMultaNeg = valoresBaixa.getVlrMultaNeg();
        this.montantesBaixa.vlrJurosLib = valoresBaixa.getVlrJurosLib();
        this.montantesBaixa.vlrMultaLib = valoresBaixa.getVlrMultaLib();
        this.montantesBaixa.vlrVarCambial = valoresBaixa.getVlrVarCambial();
    }

    /**
     * Builds the error for a smaller informed value, with the pendency amounts filled in
     * DadosBaixa. The retained taxes, vendor, included interest and fine, notary, discount and
     * admin fee are scaled by informed over calculated value, but only when the minimum (notary,
     * included interest and fine, other taxes) exceeds the informed value. Example: minimum 500,
     * informed 400 and calculated 1000 give 0.4, so a retained INSS of 100 becomes 40.
     */
    private ValorBaixaMenorException montarErroValorMenor() {
        DadosBaixa.DadosPendencia dadosPendencia = this.dadosBaixa.getDadosPendencia();
        DadosBaixa.ValoresBaixa valoresBaixa = this.dadosBaixa.getValoresBaixa();
        DadosBaixa.Impostos imp = this.dadosBaixa.getImpostos();
        double vlrBaixaMinimo = valoresBaixa.getVlrDespesasCartorio();
        double proporcaoBaixa = 1.0D;
        boolean multaInclusa = valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO);
        boolean juroIncluso = valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO);
        if (juroIncluso) {
            vlrBaixaMinimo += valoresBaixa.getVlrJuros();
        }
        if (multaInclusa) {
            vlrBaixaMinimo += valoresBaixa.getVlrMulta();
        }
        vlrBaixaMinimo += Math.abs(this.dadosBaixa.getImpostos().getOutrosImpostos());
        if (vlrBaixaMinimo > this.valorInformadoBaixa) {
            proporcaoBaixa = this.valorInformadoBaixa / this.valorCalculadoBaixa;
        }
        dadosPendencia.setVlrInss(imp.isInssRetido() ? BigDecimalUtil.getRounded(imp.getVlrInss() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrIss(imp.isIssRetido() ? BigDecimalUtil.getRounded(imp.getVlrIss() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrIrf(imp.isIrrfRetido() ? BigDecimalUtil.getRounded(imp.getVlrIrrf() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrVendor(BigDecimalUtil.getRounded(imp.getVlrVendor() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrJuroIncluso(juroIncluso ? BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrMultaInclusa(multaInclusa ? BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrDespesaCartorio(BigDecimalUtil.getRounded(valoresBaixa.getVlrDespesasCartorio() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrDesconto(BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrTaxaAdm(BigDecimalUtil.getRounded(valoresBaixa.getTaxaAdm() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrOutrosImpostos(imp.getOutrosImpostos());
        dadosPendencia.setVlrOutrosImpostosMensais(imp.getOutrosImpostosMensais());
        double valorTotal = this.valorInformadoBaixa + dadosPendencia.getVlrInss() + dadosPendencia.getVlrIrf() + dadosPendencia.getVlrIss() + dadosPendencia.getVlrDesconto() + dadosPendencia.getVlrTaxaAdm();
        valorTotal -= dadosPendencia.getVlrJuroIncluso() + dadosPendencia.getVlrMultaInclusa() + dadosPendencia.getVlrDespesaCartorio() + dadosPendencia.getVlrVendor() + this.totalOutrosImpostos;
        dadosPendencia.setVlrTotal(valorTotal);
        dadosPendencia.setProporcaoBaixa(proporcaoBaixa);
        ValorBaixaMenorException erro = new ValorBaixaMenorException("Valor da baixa menor que o calculado!");
        erro.setValorDiferenca(this.valorCalculadoBaixa - this.valorInformadoBaixa);
        erro.setDadosBaixa(this.dadosBaixa);
        return erro;
    }

    /**
     * Nosso número as a document number; null when it is missing or not numeric.
     */
    private BigDecimal nossoNumero2NumeroDocumento(String nossoNumero) {
        try {
            return BigDecimalUtil.valueOf(nossoNumero);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the difference between informed and calculated value according to the caller's
     * decision. For a smaller value: 0 throws, 4 leaves the DadosBaixa pendency open and 5 adds
     * the difference to the discount. For a larger value: 0 throws, 1 adds it to interest, 2 makes
     * it change and 3 makes it credit. Example: calculated 1000 and informed 1050 with decision 2
     * give change 50 and a net value of 1000.
     */
    private void preparaValorLiquido() throws Exception {
        if (this.valorInformadoBaixa < this.valorCalculadoBaixa) {
            if (this.dadosBaixa.getImpostos().getOutrosImpostosMensais() != 0.0D) {
                throw new MGEModelException("Titulos com Outros Impostos de base mensal não podem ser baixados com valor a menor!");
            }
            switch (this.dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    throw montarErroValorMenor();
                case 4:
                    this.valorPendencia = BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
                    break;
                case 5:
                    this.dadosBaixa.getValoresBaixa().setVlrDesconto(BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getValoresBaixa().getVlrDesconto() + BigDecimalUtil.subtractDouble(this.valorCalculadoBaixa, this.valorInformadoBaixa), 2));
                    this.montantesBaixa.vlrDesconto = this.dadosBaixa.getValoresBaixa().getVlrDesconto();
                    break;
                default:
                    throw new MGEModelException("Decisão em relação ao valor a menor desconhecida: " + this.dadosBaixa.getDescisaoBaixa().getDescisao());
            }
        } else if (this.valorInformadoBaixa > this.valorCalculadoBaixa) {
            ValorBaixaMaiorException erro;
            switch (this.dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    erro = new ValorBaixaMaiorException("Valor da baixa maior que o calculado!");
                    erro.setValorDiferenca(BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa));
                    throw erro;
                case 1:
                    this.dadosBaixa.getValoresBaixa().setVlrJuros(BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getValoresBaixa().getVlrJuros() + BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa), 2));
                    this.montantesBaixa.vlrJuros = this.dadosBaixa.getValoresBaixa().getVlrJuros();
                    break;
                case 2:
                    this.valorTroco = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa);
                    break;
                case 3:
                    this.valorCredito = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa);
                    break;
                default:
                    throw new MGEModelException("Decisão em relação ao valor a maior desconhecida: " + this.dadosBaixa.getDescisaoBaixa().getDescisao());
            }
        }
        this.valorLiquidoBaixa = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorTroco);
    }

    /**
     * Validates the settlement and currency, adopts the split list, checks that the monthly-tax
     * base of an expense has not changed, and computes the calculated and informed values. It
     * snapshots the amounts before resolving the difference, since that resolution may update
     * them, and prepares the cost-allocation copies.
     */
    private void prepararBaixa() throws Exception {
        validaBaixa();
        validarMoeda();
        Collection variosTiposTitulos = this.dadosBaixa.getVariosTiposTitulos();
        if (!variosTiposTitulos.isEmpty()) {
            this.lstVariosTipTitulos = variosTiposTitulos;
        }
        this.dadosBaixa.getImpostos().setOutrosImpostos(this.totalOutrosImpostos);
        if (ehDespesa()) {
            // The base is compared after rounding to two places.
            if (BigDecimalUtil.getRounded(this.baseDevidaOutrosImpostosMensais, 2).doubleValue() != this.dadosBaixa.getImpostos().getBaseDevidaOutrosImpostosMensais()) {
                throw new MGEModelException("A base de Outros Impostos Mensais foi alterada após o início desta baixa. Favor refazer a baixa!");
            }
            this.dadosBaixa.getImpostos().setOutrosImpostosMensais(getTotalOutrosImpostosMensais(this.dadosBaixa));
        }
        this.valorCalculadoBaixa = calculaValorBaixa(this.dadosBaixa, this.tituloEmBaixaVO
                .getVLRDESDOB().doubleValue(), this.totalOutrosImpostos, this.tituloEmBaixaVO
                .getCODMOEDA().intValue());
        if (!this.lstVariosTipTitulos.isEmpty()) {
            Iterator ite = this.lstVariosTipTitulos.iterator();
            while (ite.hasNext()) {
                FinanceiroVO vo = (FinanceiroVO) ite.next();
                double vlrBaixa = BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue();
                // Each addition is rounded to two places; the sum starts from the current
                // valorInformadoBaixa.
                this.valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(this.valorInformadoBaixa + vlrBaixa, 2).toString()).doubleValue();
            }
        } else {
            this.valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(this.dadosBaixa.getValoresBaixa().getVlrTotal(), 2).toString()).doubleValue();
        }
        iniciaMontantesBaixa();
        preparaValorLiquido();
        processaRateio();
    }

    /**
     * Copies each cost-allocation row of the title as a new origin "F" row with the same codes and
     * percentage, for cloning onto pendencies and new titles.
     */
    private void processaRateio() throws Exception {
        if (this.tituloEmBaixaVO.getRateioRecDesp().isEmpty()) {
            return;
        }
        this.rateioTituloEmBaixa = new ArrayList();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator ite = this.tituloEmBaixaVO.asCollection("RateioRecDesp").iterator();
        while (ite.hasNext()) {
            RateioRecDespVO rateioOrigemVO = (RateioRecDespVO) ((DynamicVO) ite.next()).wrapInterface(RateioRecDespVO.class);
            RateioRecDespVO rateioDestinoVO = (RateioRecDespVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp", RateioRecDespVO.class);
            rateioDestinoVO.setCODCENCUS(rateioOrigemVO.getCODCENCUS());
            rateioDestinoVO.setCODNAT(rateioOrigemVO.getCODNAT());
            rateioDestinoVO.setCODPROJ(rateioOrigemVO.getCODPROJ());
            rateioDestinoVO.setORIGEM("F");
            rateioDestinoVO.setCODPARC(rateioOrigemVO.getCODPARC());
            rateioDestinoVO.setCODSITE(rateioOrigemVO.getCODSITE());
            rateioDestinoVO.setPERCRATEIO(rateioOrigemVO.getPERCRATEIO());
            this.rateioTituloEmBaixa.add(rateioDestinoVO);
        }
    }

    /**
     * Uses the slice's share of the net value.
     */
    private void ratearOutrosValores(FinanceiroVO tituloVO) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO));
    }

    /**
     * Example: interest 50 with a proportion of 0.3 gives 15.00. VLRDESDOB is scaled from the VO's
     * own current value, not from the snapshot.
     */
    private void ratearOutrosValores(FinanceiroVO tituloVO, double proporcaoBaixa) throws Exception {
        tituloVO.setVLRJURO(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJuros * proporcaoBaixa, 2));
        tituloVO.setVLRDESC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrDesconto * proporcaoBaixa, 2));
        tituloVO.setVLRMULTA(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMulta * proporcaoBaixa, 2));
        tituloVO.setCARTAODESC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrTaxAdm * proporcaoBaixa, 2));
        tituloVO.setDESPCART(BigDecimalUtil.getRounded(this.montantesBaixa.vlrDespCartorio * proporcaoBaixa, 2));
        tituloVO.setVLRIRF(BigDecimalUtil.getRounded(this.montantesBaixa.vlrIrrf * proporcaoBaixa, 2));
        tituloVO.setVLRISS(BigDecimalUtil.getRounded(this.montantesBaixa.vlrIss * proporcaoBaixa, 2));
        tituloVO.setVLRINSS(BigDecimalUtil.getRounded(this.montantesBaixa.vlrInss * proporcaoBaixa, 2));
        tituloVO.setVLRVENDOR(BigDecimalUtil.getRounded(this.montantesBaixa.vlrVendor * proporcaoBaixa, 2));
        tituloVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJurosNeg * proporcaoBaixa, 2));
        tituloVO.setVLRMULTANEGOC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMultaNeg * proporcaoBaixa, 2));
        tituloVO.setVLRJUROLIB(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJurosLib * proporcaoBaixa, 2));
        tituloVO.setVLRMULTALIB(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMultaLib * proporcaoBaixa, 2));
        tituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(this.montantesBaixa.vlrVarCambial * proporcaoBaixa, 2));
        tituloVO.setVLRDESDOB(BigDecimalUtil.getRounded(tituloVO.getVLRDESDOB().doubleValue() * proporcaoBaixa, 2));
        tituloVO.setINSSRETIDO(this.montantesBaixa.inssRetido ? "S" : "N");
        tituloVO.setISSRETIDO(this.montantesBaixa.issRetido ? "S" : "N");
        tituloVO.setIRFRETIDO(this.montantesBaixa.irrfRetido ? "S" : "N");
        tituloVO.setTIPJURO(this.montantesBaixa.tipoJuro.getTipo());
        tituloVO.setTIPMULTA(this.montantesBaixa.tipoMulta.getTipo());
    }

    /**
     * Type "P" link.
     */
    private void registraAcertoFrete(FinanceiroVO tituloVO, BigDecimal nuAcerto) throws Exception {
        registraAcertoFrete(tituloVO, nuAcerto, "P");
    }

    /**
     * Creates one AcertoFrete row linking the title to the number, stamped with the user and the
     * current time.
     */
    private void registraAcertoFrete(FinanceiroVO tituloVO, BigDecimal nuAcerto, String tipAcerto) throws Exception {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        AcertoFreteVO acertoFreteVO = (AcertoFreteVO) this.dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
        acertoFreteVO.setNUACERTO(nuAcerto);
        acertoFreteVO.setNUFIN(tituloVO.getNUFIN());
        acertoFreteVO.setCODUSU(this.usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO(tipAcerto);
        this.dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    /**
     * Type "N" rows; nuFinOrig points the fee revenue back to the original and is null for the
     * original itself.
     */
    private void registraAcertoFreteAntBx(BigDecimal numFreAnt, BigDecimal nuFin, BigDecimal nuFinOrig) throws Exception {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        AcertoFreteVO acertoFreteVO = (AcertoFreteVO) this.dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
        acertoFreteVO.setNUACERTO(numFreAnt);
        acertoFreteVO.setNUFIN(nuFin);
        acertoFreteVO.setNUFINORIG(nuFinOrig);
        acertoFreteVO.setCODUSU(this.usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO("N");
        this.dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    private int selecionaTipoEventoDesconto() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = this.dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT FIN.NUFIN");
            nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
            nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
            nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
            nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
            nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
            nativeSql.appendSql(" AND FIN.RECDESP = 1");
            nativeSql.setNamedParameter("NUFIN", this.tituloEmBaixaVO.asBigDecimal("NUFIN"));
            ResultSet rs = nativeSql.executeQuery();
            return rs.next() ? 32 : 29;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Rejects settled titles, dates outside the user's allowed period, open-cash settlements not
     * dated today, provisions, and titles held by an advance settlement unless the automatic
     * settlement filters for it. It also rejects a reconciliation date before the settlement date,
     * and a pendency on expense titles with DESDOBDUPL "F", a note, ORIGEM "E" and a TOP whose
     * ATUALLIVFIS is E, S or A.
     */
    private void validaBaixa() throws Exception {
        Timestamp dhbaixa = tituloEmBaixaVO.getDHBAIXA();
        if (dhbaixa != null) {
            throw new MGEModelException("Título já baixado!");
        }
        FinanceiroUtils.validaBaixaNoPeriodoPermitido(dadosBaixa.getDataBaixa(),usuarioLogado.intValue());

        DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(usuarioLogado);
        if (caixaVO != null) {
            int nuCaixa = caixaVO.asInt("NUCAIXA");

            Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
            Timestamp dtLctoBaixa = dadosBaixa.getDataBaixa();

            //Se houver Controle de caixa aberto, este método exige que as datas sejam iguais. Ou seja, baixa só na data do servidor.
            if (nuCaixa != 0 && dtLctoBaixa.getTime() != dtAtual.getTime()) {
                throw new Exception("Controle de caixa não está preparado para data diferente da data do servidor.");
            }
        }
        if ("S".equals(tituloEmBaixaVO.getPROVISAO())) {
            throw new MGEModelException("Provisões não podem ser baixadas!");
        }
        // Manual settlements, and automatic ones without the advance filter, cannot settle a title
        // listed in an advance settlement.
        boolean usaAntecipacaoBaixa = (Boolean) MGECoreParameter.getParameter("fin.usa.antecipacao.baixa");
        if ((!dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa)
                || (dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa && !dadosBaixa.isTemFiltroAntecipacaoBx())
        ) {
            FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[]{tituloEmBaixaVO.asBigDecimal("NUFIN")});
            finderAdiantamento.setMaxResults(-1);
            Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);
            if (!adiantamentos.isEmpty()) {
                DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
                throw new Exception("Esse título pertence a Antecipação de Baixa número  " + adiantamentoVO.asBigDecimal("NUANTECIPA") + " , não pode ser baixado individualmente.");
            }
        }

        if ((dadosBaixa.getDadosBancarios().getDataConciliacao() != null) && dadosBaixa.getDadosBancarios().getDataConciliacao().before(dadosBaixa.getDataBaixa())) {
            throw new Exception("A data da conciliação não pode ser menor que a data da baixa.");
        }

        if ((dadosBaixa.getDadosPendencia() != null) && (dadosBaixa.getDadosPendencia().getVlrTotal() > 0) && ehDespesa()
                && "F".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("DESDOBDUPL")))
                && (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("NUNOTA")).compareTo(BigDecimal.ZERO) != 0)
                && ("E".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("ORIGEM"))))
        ) {
            DynamicVO topVO = tituloEmBaixaVO.asDymamicVO("TipoOperacao");
            if ((topVO != null)
                    && Arrays.asList("E", "S", "A").contains(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")))) {
                throw new Exception("<b>Um título de despesa de frete de origem estoque e que atualiza livro fiscal não pode ser baixado com valor inferior.</b>\n\n"
                        + "Utilize a renegociação de títulos porque a geração do livro de títulos renegociados já está prevista pelo parâmetro LIVFRETERENEG.");
            }
        }
    }

    /**
     * An account in a currency needs a title in that same currency, of a "V" type, and a non-zero
     * settlement rate.
     */
    private void validarMoeda() throws Exception {
        BigDecimal codCtaBco = dadosBaixa.getDadosBancarios().getCodConta(); 
        if (BigDecimalUtil.getValueOrZero(codCtaBco).compareTo(BigDecimal.ZERO) != 0) {
            DynamicVO contaBancariaVO = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBco}));
            if (contaBancariaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
                if ((tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) && (!ehMoedaTipoValor(tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA")))) {
                    throw new Exception("Título baseado em índice não pode ser usado com conta em moeda.");
                } else if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(contaBancariaVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
                    throw new Exception("Para usar Conta em Moeda, o Financeiro deve estar na mesma Moeda da Conta.");
                } else if (dadosBaixa.getDadosBancarios().getVlrMoedaBaixa() == 0) {
                    throw new Exception("Para usar Conta em Moeda, deve-se informar o Vlr. Moeda.");
                }
            }
        }
    }

    /**
     * True only for a non-zero currency whose TIPMOEDA is "V".
     */
    private boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
        if (BigDecimalUtil.getValueOrZero(codMoeda).compareTo(BigDecimal.ZERO) != 0) {
            DynamicVO moedaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Moeda", new Object[]{codMoeda});
            return "V".equals(moedaVO.asString("TIPMOEDA"));
        }
        return false;
    }

    /**
     * Required by the constructor and by baixaAgrupada before any tax lookup.
     */
    private void validaTitulo() throws Exception {
        if (tituloEmBaixaVO.getDTVENC() == null) {
            throw new IllegalStateException("Título não possui data de vencimento!");
        }
    }

    /**
     * True when any active tax with a non-negative code calculates on a monthly base.
     */
    private boolean temImpostoMensal() throws Exception {
        FinderWrapper finder = new FinderWrapper("Imposto", "this.ATIVO = 'S'  AND CODIMP >= 0 AND CALCBASEMENSAL = 'S'");
        Collection<?> impostos = dwfFacade.findByDynamicFinderAsVO(finder);
        return !impostos.isEmpty();
    }

    /**
     * Reads the company's monthly-tax setting from its first row: with REGRA 'S' it calculates
     * unless CALCULAR is 'N', otherwise only when CALCULAR is 'S'. The unique-company parameter
     * substitutes the given code when one is passed. With no row it returns false.
     */
    private boolean temImpostoMensalEmpresa(BigDecimal codEmpUnica) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal codEmp = null;
        boolean paramUtilizaEmpresaUnica = (Boolean) MGEFinParameter.getParameter("fin.uti.empresa.unica.recebimento");
        if (paramUtilizaEmpresaUnica && (codEmpUnica != null)) {
            codEmp = codEmpUnica;
        } else {
            codEmp = tituloEmBaixaVO.getCODEMP();
        }
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            final NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT A.CALCULAR, C.REGRA");
            nativeSql.appendSql(" FROM TGFIMA A");
            nativeSql.appendSql(" , TGFIMC C");
            nativeSql.appendSql(" WHERE A.CODIMP = C.CODIMP");
            nativeSql.appendSql(" AND C.ATIVO = 'S'");
            nativeSql.appendSql(" AND C.CODIMP >= 0");
            nativeSql.appendSql(" AND C.CALCBASEMENSAL = 'S'");
            nativeSql.appendSql(" AND A.TIPO = 'E'");
            nativeSql.appendSql(" AND A.CODIGO = :CODIGO");

            nativeSql.setNamedParameter("CODIGO", codEmp);

            final ResultSet rs = nativeSql.executeQuery();
            if (rs.next()) {
                if ("S".equals(rs.getString("REGRA"))) {
                    return !"N".equals(rs.getString("CALCULAR"));
                } else {
                    return "S".equals(rs.getString("CALCULAR"));
                }
            } else {
                return false;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same rule as for the company, applied to the title's partner.
     */
    private boolean temImpostoMensalParceiro() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            final NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT A.CALCULAR, C.REGRA");
            nativeSql.appendSql(" FROM TGFIMA A");
            nativeSql.appendSql(" , TGFIMC C");
            nativeSql.appendSql(" WHERE A.CODIMP = C.CODIMP");
            nativeSql.appendSql(" AND C.ATIVO = 'S'");
            nativeSql.appendSql(" AND C.CODIMP >= 0");
            nativeSql.appendSql(" AND C.CALCBASEMENSAL = 'S'");
            nativeSql.appendSql(" AND A.TIPO = 'P'");
            nativeSql.appendSql(" AND A.CODIGO = :CODIGO");

            nativeSql.setNamedParameter("CODIGO", tituloEmBaixaVO.asBigDecimal("CODPARC"));

            final ResultSet rs = nativeSql.executeQuery();
            if (rs.next()) {
                if ("S".equals(rs.getString("REGRA"))) {
                    return !"N".equals(rs.getString("CALCULAR"));
                } else {
                    return "S".equals(rs.getString("CALCULAR"));
                }
            } else {
                return false;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Blocks using the due date only when all four conditions hold.
     */
    private void validaImpostoMensal(BigDecimal codEmpUnica) throws Exception {
        if (temImpostoMensal() && ehDespesa() && temImpostoMensalEmpresa(codEmpUnica) && temImpostoMensalParceiro()) {
            throw new Exception("Não é permitido utilizar a data do vencimento como data da baixa\nquando houver cálculo de imposto mensal.");
        }
    }

    /**
     * Validates the due date against the user's allowed period and the monthly-tax rule before
     * returning it.
     */
    public Timestamp getDataVencimento(BigDecimal codEmp) throws Exception {
        FinanceiroUtils.validaBaixaNoPeriodoPermitido(tituloEmBaixaVO.getDTVENC(),usuarioLogado.intValue());
        validaImpostoMensal(codEmp);
        return tituloEmBaixaVO.getDTVENC();
    }

    private void validarAutorizacaoPagamento() throws Exception {
        validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
    }

    /**
     * For expenses with a settlement TOP, looks up the TOP's latest active "G" version with an
     * approval minimum. A larger informed value requests an event-24 liberation, and a pending
     * request adds a message and enters liberacoesSolicitadas.
     */
    private void validarAutorizacaoPagamento(double valorInformadoBaixa, FinanceiroVO tituloEmBaixaVO) throws Exception {
        if (ehDespesa() && BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCODTIPOPERBAIXA()).intValue() != 0) {
            StringBuffer where = new StringBuffer();

            where.append(" this.CODTIPOPER = ? ");
            where.append(" AND this.TIPMOV = 'G' ");
            where.append(" AND this.ATIVO = 'S' ");
            where.append(" AND this.VLRMINAP > 0 ");
            where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
            where.append("                     FROM TGFTOP T2");
            where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

            Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), tituloEmBaixaVO.getCODTIPOPERBAIXA()));

            if (!tipoOperacao.isEmpty()) {
                DynamicVO tipoOperacaoVO = ((DynamicVO) tipoOperacao.iterator().next());
                double valorLimite = tipoOperacaoVO.asDouble("VLRMINAP");
                if (valorLimite < valorInformadoBaixa) {
                    LiberacaoSolicitada ls = new LiberacaoSolicitada(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN", 24, BigDecimalUtil.ZERO_VALUE);
                    ls.setLiberador(BigDecimal.ZERO);
                    ls.setSolicitante(usuarioLogado);
                    ls.setVlrLiberado(BigDecimal.ZERO);
                    ls.setVlrLimite(BigDecimal.valueOf(valorLimite));
                    ls.setVlrAtual(BigDecimal.valueOf(valorInformadoBaixa));
                    ls.setVlrTotal(BigDecimal.ZERO);
                    ls.setCodTipOper(tituloEmBaixaVO.asBigDecimal("CODTIPOPER"));
                    ls.setCodCenCus(tituloEmBaixaVO.asBigDecimal("CODCENCUS"));

                    LiberacaoAlcadaHelper.processarLiberacao(ls);
                    if (ls.isPendente()) {
                        mensagens.add("Liberação pendente para autorização de pagamento.");
                        liberacoesSolicitadas.add(ls);
                    }
                }
            }
        }
    }

    private void validarDesconto() throws Exception {
        validarDesconto(tituloEmBaixaVO, usuarioLogado);
    }

    /**
     * Adds the message and the liberation request returned by FinanceiroUtils, each only when
     * present.
     */
    private void validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
        if (descontoLib != null) {
            if (descontoLib.getMsg() != null) {
                mensagens.add(descontoLib.getMsg());
            }
            if (descontoLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(descontoLib.getLiberacaoSolicitada());
            }
        }
    }

    /**
     * With limit liberations on, payment authorization is checked first; EDI settlements skip the
     * discount, fine and interest checks.
     */
    private void validarLiberacoes() throws Exception {
        if (paramUsaLiberacaoLimites) {
            validarAutorizacaoPagamento();
            if (!baixandoPeloEDI) {
                validarDesconto();
                validarPerdaoMulta();
                validarPerdaoJuro();
            }
        }
    }

    private void validarPerdaoJuro() throws Exception {
        validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
    }

    /**
     * Same pattern as validarDesconto for forgiven interest.
     */
    private void validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(finVO, codUsu);
        if (juroLib != null) {
            if (juroLib.getMsg() != null) {
                mensagens.add(juroLib.getMsg());
            }
            if (juroLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(juroLib.getLiberacaoSolicitada());
            }
        }
    }

    private void validarPerdaoMulta() throws Exception {
        validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
    }

    /**
     * Same pattern as validarDesconto for a forgiven fine.
     */
    private void validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {
        FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(finVO, codUsu);
        if (multaLib != null) {
            if (multaLib.getMsg() != null) {
                mensagens.add(multaLib.getMsg());
            }
            if (multaLib.getLiberacaoSolicitada() != null) {
                liberacoesSolicitadas.add(multaLib.getLiberacaoSolicitada());
            }
        }
    }

    /**
     * Rewrites an existing title from the VO, found by its NUFIN.
     */
    private void atualizarFinanceiro(DynamicVO finVO) throws Exception {
        PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimalOrZero("NUFIN"));
        finEntity.setValueObject((EntityVO) finVO);
    }

    /**
     * First TOP row for the code, in any version; the error text names the advance-settlement
     * preferences, the source of the codes its callers pass.
     */
    private DynamicVO buscaTipoOperacao(BigDecimal codTipoOper) throws Exception {
        final FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipoOper});
        final Collection<DynamicVO> tops = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderTOP);
        if (tops.isEmpty()) {
            throw new IllegalStateException("Preferências da antecipação de baixa. Não foi possível localizar a TOP: " + codTipoOper);
        } else {
            return tops.iterator().next();
        }
    }

    /**
     * Valida se um título em baixa automática esta de acordo com as
     * preferências liberação limites, seguindo o padrão validações das baixas
     * manuais.
     */
    public void validarLiberacaoBxAutomatica(DadosBaixa dadosBaixa, FinanceiroVO tituloEmBaixaVO, BigDecimal usuarioLogado) throws Exception {
        // Runs all four liberation checks for a title and DadosBaixa supplied from outside,
        // collecting into this helper's mensagens and liberacoesSolicitadas; the EDI flag does not
        // skip any of them here.
        if (paramUsaLiberacaoLimites) {
            double valorInformadoBaixa = BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).doubleValue();
            validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
            validarDesconto(tituloEmBaixaVO, usuarioLogado);
            validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
            validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
        }
    }

    public void setBaixandoPeloEDI(boolean value) {
        this.baixandoPeloEDI = value;
    }

    public void setBaixandoPelaBaixaAutomatica(boolean baixandoPelaBaixaAutomatica) {
        this.baixandoPelaBaixaAutomatica = baixandoPelaBaixaAutomatica;
    }

    public void setDadosBaixa(DadosBaixa dadosBaixa) {
        this.dadosBaixa = dadosBaixa;
    }

    public void setBaixaAgrupada(boolean baixaAgrupada) {
        this.baixaAgrupada = baixaAgrupada;
    }

    /**
     * The message uses the field's dictionary description.
     */
    private void validarCampoObrigatorioBaixa(String valor, String campo) throws Exception {
        if (null == valor) {
            throw new Exception(String.format("Para realizar a baixa, o campo '%s' deve ser informado.", DataDictionaryUtils.getFieldMetadata("Financeiro", campo).getDescription()));
        }
    }

    /**
     * Map built by the caller; see getInfoOutrosImpostosBaixaAuto for the key format.
     */
    public void setResumoOutrosImpostosBaixaAuto(Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto) {
        this.resumoOutrosImpostosBaixaAuto = resumoOutrosImpostosBaixaAuto;
    }

    /**
     * Marks the destination as not a card receipt, unless card receipts are on and the source
     * carries DADOS_RECEBIMENTO. In that case it copies that data with the card's due date and
     * title type, and takes the card fee as CARTAODESC only when no admin fee was entered and the
     * title is not settled at once.
     */
    private void aplicarInformacoesCartao(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        voDest.setProperty("RECEBCARTAO", "N");

        if (paramUsaRecebimentoComCartao && voSource.containsProperty("DADOS_RECEBIMENTO")) {
            RecebimentoComCartaoHelper.DadosRecebimento recebimento = (RecebimentoComCartaoHelper.DadosRecebimento) voSource
                    .getProperty("DADOS_RECEBIMENTO");
            voDest.setAceptTransientProperties(true);
            voDest.setProperty("DADOS_RECEBIMENTO", recebimento);
            voDest.setProperty("RECEBCARTAO", "S");
            voDest.setProperty("DTVENC", recebimento.getDtVencimento());
            voDest.setProperty("CODTIPTIT", recebimento.getCodTipTit());

            // CARTAODESC recebe a taxa do cartão apenas quando não há taxa administrativa
            // informada e o título não é baixado.
            if (montantesBaixa.vlrTaxAdm == 0 && !isBaixaTitulo(voDest)) {
                voDest.setProperty("CARTAODESC", recebimento.getVlrTaxa());
            }

        }

    }

    /**
     * A card title not settled at once keeps only its change date, so it is saved open.
     */
    private void configurarCamposBaixa(FinanceiroVO vo) throws Exception {
        if (!isBaixaTitulo(vo)) {
            // Quando não é baixa de título, os campos de baixa são limpos.
            vo.setDTALTER(TimeUtils.getNow());
            vo.setVLRBAIXA(null);
            vo.setCODTIPOPERBAIXA(null);
            vo.setDHTIPOPERBAIXA(null);
            vo.setDHBAIXA(null);
        }
    }

    /**
     * False only for card receipts, with the parameter on, whose title type is not settled
     * automatically; every other title counts as settled.
     */
    private boolean isBaixaTitulo(FinanceiroVO finVO) throws Exception {
        boolean ehCartao = finVO.asBoolean("RECEBCARTAO");
        if (paramUsaRecebimentoComCartao && ehCartao) {
            boolean ehBaixaAutomatica = RecebimentoComCartaoHelper.isBaixaAutomatica(dwfFacade, finVO.asBigDecimal("CODTIPTIT"));
            if(ehCartao && ehBaixaAutomatica) {
            	return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Compares "N" and "S", so non-card entries sort first.
     */
    private void ordernarListaVariosTipTitulos() throws Exception {
        if (paramUsaRecebimentoComCartao) {
            Collections.sort((List) lstVariosTipTitulos, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    FinanceiroVO vo1 = (FinanceiroVO) o1;
                    FinanceiroVO vo2 = (FinanceiroVO) o2;
                    String rec1 = vo1.asBoolean("RECEBCARTAO") ? "S" : "N";
                    String rec2 = vo2.asBoolean("RECEBCARTAO") ? "S" : "N";
                    return rec1.compareTo(rec2);
                }
            });
        }
    }

    /**
     * Writes TEF data only when both the title key and the card data exist.
     */
    private void gravarTEF(BigDecimal nuFin, RecebimentoComCartaoHelper.DadosRecebimento dadosRecebimento) throws Exception {
        if (nuFin != null && dadosRecebimento != null) {
            RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, nuFin, dadosRecebimento);
        }
    }

    /**
     * Splits the embedded interest and fine of the original title across the titles of a
     * settlement. It keeps a snapshot of the original's principal and embedded totals, and
     * collects the adjusted titles so rounding leftovers can go to one of them.
     */
    private static class AjusteJuroMultaEmbut {
        private BigDecimal vlrDesdobTotal = BigDecimal.ZERO;
        private BigDecimal vlrJuroEmbutTotal = BigDecimal.ZERO;
        private BigDecimal vlrMultaEmbutTotal = BigDecimal.ZERO;
        private DynamicVO financeiroOrigemVO;
        private Collection<DynamicVO> financeirosComJuroMultaEmbutAjustados = new ArrayList<DynamicVO>();

        AjusteJuroMultaEmbut(DynamicVO financeiroVO) {
            this.financeiroOrigemVO = financeiroVO.buildClone();
            setValoresTotais();
        }

        /**
         * No adjustment is needed when both embedded totals are zero.
         */
        private boolean isAjustar() {
            if ((BigDecimalUtil.getValueOrZero(this.vlrJuroEmbutTotal).doubleValue() == 0.0)
                    && (BigDecimalUtil.getValueOrZero(this.vlrMultaEmbutTotal).doubleValue() == 0.0)) {
                return false;
            }
            return true;
        }

        private void addFinanceirosAjustados(DynamicVO financeiroVO) {
            this.financeirosComJuroMultaEmbutAjustados.add(financeiroVO);
        }

        private void setValoresTotais() {
            this.vlrDesdobTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
            this.vlrJuroEmbutTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT");
            this.vlrMultaEmbutTotal = this.financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT");
        }

        /**
         * Removes the pendency's share from the totals, so later proportional splits cover only
         * the settled titles.
         */
        private void desconsiderarPendenciaValoresTotais(DynamicVO pendenciaVO) {
            this.vlrDesdobTotal = this.vlrDesdobTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRDESDOB"));
            this.vlrJuroEmbutTotal = this.vlrJuroEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT"));
            this.vlrMultaEmbutTotal = this.vlrMultaEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT"));
        }

        /**
         * Embedded amount follows the title's share of the principal. Example: total principal
         * 1000 with embedded interest 50 gives a title of principal 300 an embedded interest of
         * 15.00.
         */
        private void ajustarProporcional(DynamicVO financeiroVO) {
            if (BigDecimalUtil.getValueOrZero(this.vlrDesdobTotal).doubleValue() != 0.0) {
                BigDecimal percJuro = this.vlrJuroEmbutTotal.divide(this.vlrDesdobTotal, BaixaHelper.mathCtx);
                BigDecimal percMulta = this.vlrMultaEmbutTotal.divide(this.vlrDesdobTotal, BaixaHelper.mathCtx);
                financeiroVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(
                        financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply( percJuro, BaixaHelper.mathCtx), 2));
                financeiroVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded(
                                financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply( percMulta, BaixaHelper.mathCtx), 2));
            }
        }

        /**
         * When the base principal is smaller than the embedded total, the pendency takes the
         * excess split by the interest-to-fine ratio, and the base keeps the rest. Example:
         * interest 60, fine 40 and base principal 70 leave 30 for the pendency, 18 and 12, so the
         * base keeps 42 and 28.
         */
        private void ajustarPriorizandoJuroMulta(DynamicVO financeiroBaseVO, DynamicVO pendenciaVO) {
            BigDecimal totalJuroMultaEmbut = this.vlrJuroEmbutTotal.add(this.vlrMultaEmbutTotal);
            if ((BigDecimalUtil.getValueOrZero(totalJuroMultaEmbut).doubleValue() != 0.0)
                    && (financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() < totalJuroMultaEmbut
                    .doubleValue())) {
                BigDecimal percJuro = this.vlrJuroEmbutTotal.divide(totalJuroMultaEmbut, BaixaHelper.mathCtx);
                BigDecimal percMulta = this.vlrMultaEmbutTotal.divide(totalJuroMultaEmbut, BaixaHelper.mathCtx);
                BigDecimal difJuroMulta = totalJuroMultaEmbut
                        .subtract(financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB"));
                pendenciaVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded( difJuroMulta.multiply( percJuro, BaixaHelper.mathCtx), 2));
                pendenciaVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded( difJuroMulta.multiply( percMulta, BaixaHelper.mathCtx), 2));
                financeiroBaseVO.setProperty("VLRJUROEMBUT",
                        BigDecimalUtil.getRounded(
                                this.financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT").subtract(
                                        pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT")), 2));
                financeiroBaseVO.setProperty("VLRMULTAEMBUT",
                        BigDecimalUtil.getRounded(
                                this.financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT").subtract(
                                        pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT")), 2));
            }
        }

        /**
         * Restores the snapshot totals, then adds the difference between them and the sum over the
         * adjusted titles to the given title. It returns whether anything changed.
         */
        private boolean ajustarDiferencaArredondamento(DynamicVO finaceiroParaAjusteVO) {
            setValoresTotais();
            BigDecimal vlrJuroEmbutAjustado = BigDecimal.ZERO;
            BigDecimal vlrMultaEmbutAjustado = BigDecimal.ZERO;
            for (DynamicVO vo : this.financeirosComJuroMultaEmbutAjustados) {
                vlrJuroEmbutAjustado = vlrJuroEmbutAjustado.add(vo.asBigDecimalOrZero("VLRJUROEMBUT"));
                vlrMultaEmbutAjustado = vlrMultaEmbutAjustado.add(vo.asBigDecimalOrZero("VLRMULTAEMBUT"));
            }
            BigDecimal difJuro = this.vlrJuroEmbutTotal.subtract(vlrJuroEmbutAjustado);
            BigDecimal difMulta = this.vlrMultaEmbutTotal.subtract(vlrMultaEmbutAjustado);
            if (difJuro.doubleValue() != 0.0) {
                finaceiroParaAjusteVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRJUROEMBUT").add(difJuro), 2));
            }
            if (difMulta.doubleValue() != 0.0) {
                finaceiroParaAjusteVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(difMulta), 2));
            }
            if ((difJuro.doubleValue() == 0.0) && (difMulta.doubleValue() == 0.0)) return false;
            return true;
        }
    }

    /**
     * Listeners run in registration order.
     */
    public void addListener(BaixaHelperListener listerner) throws Exception {
        if (this.listeners == null) {
            this.listeners = new ArrayList<BaixaHelperListener>();
        }
        this.listeners.add(listerner);
    }

    /**
     * Calls the listener method that matches the code for each registered listener, in order,
     * using the BaixaHelperListener constants as codes.
     */
    private void executeListener(int tipo, DynamicVO finVO) throws Exception {
        if ((this.listeners == null) || (this.listeners.isEmpty())) return;
        for (BaixaHelperListener listerner : this.listeners) {
            if (tipo == BaixaHelperListener.BEFORE_BAIXA) {
                listerner.beforeBaixa(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_BAIXA) {
                listerner.afterBaixa(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
                listerner.beforePendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_PENDENCIA) {
                listerner.afterPendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_CREDITO_BAIXADO) {
                listerner.beforeCreditoBaixado(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_CREDITO_BAIXADO) {
                listerner.afterCreditoBaixado(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
                listerner.beforePendencia(new BaixaHelperEvent(finVO));
            } else if (tipo == BaixaHelperListener.AFTER_PENDENCIA)
                listerner.afterPendencia(new BaixaHelperEvent(finVO));
        }
    }

    /**
     * Carries the Financeiro VO involved in the event.
     */
    public static class BaixaHelperEvent {
        private DynamicVO finVO;

        public BaixaHelperEvent(DynamicVO finVO) {
            this.finVO = finVO;
        }

        public DynamicVO getFinVO() {
            return this.finVO;
        }
    }

    /**
     * No-op implementation, so a listener can override only the callbacks it needs.
     */
    public static class BaixaHelperListenerAdapter implements BaixaHelperListener {

        public void beforeBaixa(BaixaHelperEvent event) throws Exception {
        }

        public void afterBaixa(BaixaHelperEvent event) throws Exception {
        }

        public void afterDespesaPendente(BaixaHelperEvent event) throws Exception {
        }

        public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception {
        }

        public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception {
        }

        public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception {
        }

        public void beforePendencia(BaixaHelperEvent event) throws Exception {
        }

        public void afterPendencia(BaixaHelperEvent event) throws Exception {
        }
    }

    /**
     * Callbacks around the settlement; the constants are the codes executeListener receives.
     */
    public static abstract interface BaixaHelperListener {
        public static final int BEFORE_BAIXA = 0;
        public static final int AFTER_BAIXA = 1;
        public static final int BEFORE_DESPESA_PENDENTE = 2;
        public static final int AFTER_DESPESA_PENDENTE = 3;
        public static final int BEFORE_CREDITO_BAIXADO = 4;
        public static final int AFTER_CREDITO_BAIXADO = 5;
        public static final int AFTER_PENDENCIA = 6;
        public static final int BEFORE_PENDENCIA = 7;

        public abstract void beforeBaixa(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterBaixa(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforeDespesaPendente(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterDespesaPendente(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforeCreditoBaixado(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterCreditoBaixado(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void beforePendencia(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;

        public abstract void afterPendencia(BaixaHelperEvent paramBaixaHelperEvent) throws Exception;
    }
}
