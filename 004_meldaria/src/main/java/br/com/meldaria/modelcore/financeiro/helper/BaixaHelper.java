/*
 * Settles a financial title (TGFFIN) and writes every record the settlement produces. The
 * constructor loads the title, its title type, the company's financial preferences, the stored
 * other-tax rows and the monthly and daily tax summaries. montaDadosBaixa then builds a DadosBaixa
 * with bank defaults, interest, fine, currency conversion and taxes for a given date, and baixar
 * validates that data and writes the settlement. Inside baixar, prepararBaixa compares the
 * calculated amount with the amount the user entered and applies the caller's decision for a
 * shortfall or an excess. Then baixaConvencional, or baixaComVariosTipTitulos when the payment is
 * split across title types, writes bank movements, pending titles, credit-to-compensate titles,
 * acerto links and prorated taxes. State passes between steps through instance fields, so one
 * instance carries one settlement, or a grouped series through baixaAgrupada, and listeners are
 * called at numbered points along the way.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;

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

import javax.ejb.FinderException;

import org.jdom.Element;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ConciliacaoVendaMais;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.RecebimentoPixTEFHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import java.text.SimpleDateFormat;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ContaBancariaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.HistoricoBancarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.JdbcUtils;
import java.sql.ResultSet;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMaiorException;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import com.meldaria.util.SQLUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BaixaHelper implements Serializable{
	/**
	 * Snapshot used by baixaComVariosTipTitulos. tituloBase is a clone of the original title taken
	 * after its own share is set and before proration, and each extra title is cloned from it.
	 * outrosImpostos holds the stored other-tax rows loaded by carregaOutrosImpostosBaixa; their
	 * running valorCalculado and baseCalculada totals let the last title absorb the rounding left
	 * by the others.
	 */
	private static class DadosOriginais {
		FinanceiroVO tituloBase;
		List<OutrosImpostos> outrosImpostos = new ArrayList<OutrosImpostos>();

		public DadosOriginais() {
		}
	}

	/**
	 * 64 significant digits with HALF_UP, passed to BigDecimal.divide and multiply for
	 * proportions, currency conversion and embedded interest shares. A non-terminating quotient
	 * such as 1/3 then rounds instead of throwing ArithmeticException.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Compared with the title's ORIGEM in recalculaOutrosImpostosPorDentro. Other methods compare
	 * ORIGEM with the literal "E" directly.
	 */
	private static String ESTOQUE = "E";
	/**
	 * Compared as a string with the title type's SUBTIPOVENDA in validaTipoTituloPixTEFOuAPI.
	 * isPix compares a numeric SUBTIPOVENDA with 10 instead.
	 */
	private static String SUBTIPO_VENDA_PIX = "10";
	/**
	 * Bank movement number shared by all titles of a grouped settlement. baixaAgrupada creates it
	 * on the first pass that includes a movement, and baixaConvencional's non-conventional branch
	 * assigns it to each title.
	 */
	private BigDecimal nuBanco;
	/**
	 * Acerto number shared by the titles of a grouped settlement. baixaConvencional links each
	 * title to it unless baixandoPelaBaixaAutomatica is set.
	 */
	private BigDecimal numFre;
	/**
	 * Revenue bank movement for the anticipation fee of a grouped settlement. It is created once
	 * in baixaAgrupada when the anticipation filter is on, and incluirReceitaDaAntecipacao reuses
	 * it when ehBaixaConvencional is false.
	 */
	private BigDecimal nuBcoReceitaAntecipaBx;
	/**
	 * Acerto number paired with nuBcoReceitaAntecipaBx. In grouped runs,
	 * incluirReceitaDaAntecipacao links the title and its fee revenue to this number.
	 */
	private BigDecimal numFreAntecipaBx;
	/**
	 * User code written as CODUSU and CODUSUBAIXA and used as the key for per-user preferences.
	 * Several calls take usuarioLogado.intValue(), so it has to be non-null.
	 */
	private BigDecimal usuarioLogado;
	/**
	 * Print requests. imprimirRecibo replaces this collection with the printing helper's list when
	 * that helper reports pending prints.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * Approval requests gathered by the validarXxx methods. When it is not empty, baixar stops
	 * before writing anything, or throws for grouped and compensation settlements.
	 */
	private Collection liberacoesSolicitadas;
	/**
	 * NUFINs touched by this settlement. It starts with the constructor's title, and
	 * baixaComVariosTipTitulos appends each new title it creates. The list decides receipt versus
	 * duplicate printing, which title's card receipt is printed, and which movements conciliarPix
	 * reconciles.
	 */
	private Collection<BigDecimal> lstTitulosEmBaixa;
	/**
	 * Split of the payment across title types, taken from DadosBaixa in prepararBaixa. The entry
	 * whose NUFIN is set stands for the original title and is removed during
	 * baixaComVariosTipTitulos; every other entry becomes a new Financeiro row.
	 */
	private Collection lstVariosTipTitulos;
	private Collection mensagens;
	/**
	 * Stored ImpostoFinanceiro entities of the title, excluding monthly-base taxes, as loaded by
	 * carregaOutrosImpostosBaixa.
	 */
	private Collection outrosImpostosOriginal;
	/**
	 * Clone of the title's income/expense rateio, set by processaRateio when the title has no
	 * vehicle rateio. New and pending titles copy it.
	 */
	private Collection rateioTituloEmBaixa;
	/**
	 * Clone of the title's vehicle rateio. When present it wins over rateioTituloEmBaixa, which is
	 * nulled whenever the vehicle rateio is copied.
	 */
	private Collection rateioVeiculoTituloEmBaixa;
	private Collection resumoOutrosImpostosMensais;
	private Collection resumoOutrosImpostosDiarios;
	/**
	 * Scratch reference that getTotalOutrosImpostos points at the monthly or daily summary it is
	 * walking.
	 */
	private Collection resumoOutrosImpostos;
	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private DynamicVO empresaVO;
	private FinanceiroVO tituloEmBaixaVOOriginal;
	private DynamicVO tipoTituloVO;
	/**
	 * Snapshot of the settlement's charges and taxes after preparaValorLiquido.
	 * ratearOutrosValores reads the full amounts from it.
	 */
	private MontantesBaixa montantesBaixa;
	/**
	 * Map built from montantesBaixa holding the amount still left to distribute per field.
	 * getValorProporcionalizado decreases each entry as titles take their share, and the last
	 * title takes whatever remains.
	 */
	private Map<String, Object> montantesBaixaRateador;
	/**
	 * Persistent entity of the title being settled. Changes made to tituloEmBaixaVO are saved only
	 * when a writer calls setValueObject on it.
	 */
	private PersistentLocalEntity tituloEmBaixa;
	/**
	 * True for a normal single settlement. baixaAgrupada sets it false, which switches bank
	 * movement, acerto and anticipation revenue handling to the shared group values.
	 */
	private boolean ehBaixaConvencional = true;
	private boolean ehBaixaAutomaticaAgrupada;	
	/**
	 * Set by callers through setBaixaAgrupada. The only effect shown is that a pending approval
	 * then aborts baixar with an error instead of returning quietly.
	 */
	private boolean baixaAgrupada;
	private boolean incluiAcertoFrete = true;
	private boolean paramUsaLiberacaoLimites;
	/**
	 * Base due for monthly taxes as computed by OutrosImpostosHelpper at load time. For payables,
	 * prepararBaixa compares it with the value in DadosBaixa to detect a base that changed since
	 * the screen was built.
	 */
	private double baseDevidaOutrosImpostosMensais;
	private double baseDevidaOutrosImpostosDiarios;
	/**
	 * Signed sum of the title's stored other taxes, each VALOR multiplied by TIPIMP. Withheld rows
	 * with TIPIMP −1 make it negative, and adding it to an amount therefore subtracts the
	 * withholding.
	 */
	private double totalOutrosImpostos;
	/**
	 * Amount the title should settle for, as computed by calculaValorBaixa in prepararBaixa.
	 */
	private double valorCalculadoBaixa;
	/**
	 * Amount the user entered: DadosBaixa's total for a single title type, or the sum of every
	 * split entry's VLRBAIXA.
	 */
	private double valorInformadoBaixa;
	/**
	 * Amount actually settled: valorInformadoBaixa minus valorTroco. It is set at the end of
	 * preparaValorLiquido and is the denominator of getProporcaoBaixa.
	 */
	private double valorLiquidoBaixa;
	/**
	 * Remaining amount for which incluirPendencia creates a new open title. It is non-zero only
	 * when the caller chose decision 4 for a shortfall.
	 */
	private double valorPendencia;
	/**
	 * Change owed back to the payer when the caller chose decision 2 for an excess. It is
	 * subtracted from the settled value and from the bank movement.
	 */
	private double valorTroco;
	/**
	 * Excess kept as credit when the caller chose decision 3. It produces a credit title and a
	 * pending expense linked by an acerto.
	 */
	private double valorCredito;
	private boolean baixandoPeloEDI;
	private boolean baixandoBoletoRapido;
	private boolean baixandoPelaBaixaAutomatica;
	/**
	 * NUFIN of the pending title most recently created by incluirPendencia. It stays null when no
	 * pending title is created.
	 */
	private BigDecimal numeroPendencia;
	private EntityFacade dwfFacade;
	private boolean incluirMovimentoBancario;
	/**
	 * Batch tax information supplied by the automatic settlement, keyed "codEmp:codParc:codImp".
	 * When an entry exists, tax calculations use its future due base and scale the withholding by
	 * this title's share of the batch base.
	 */
	private Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto;
	/**
	 * Credit-to-compensate preferences filled by carregarPreferenciasCredCompensar. criaFinanceiro
	 * reads them, so they must be loaded before gerarCreditoBaixado or gerarDespesaPendente runs.
	 */
	private BigDecimal codTipoPerCredCompensar;
	private BigDecimal codNatCredCompensar;
	private BigDecimal codProjCredCompensar;
	private BigDecimal codCencusCredCompensar;
	private BigDecimal codTipTitCompCredito;
	private boolean paramCalculaImpostosMensaisReceita;
	private Boolean paramCalculaImpostosMensaisNota;
	private boolean paramCalculaImpostosDiarioReceita;
	private Boolean paramCalculaImpostosDiarioNota;
	private Boolean paramSubstContaBaixa;
	/**
	 * When true, the interest of a pending title created by a partial settlement is the incluso
	 * interest computed for the pending part, captured in baixar before VLRJURO is overwritten.
	 */
	private boolean paramManterJuroProporcional;
	private boolean paramPropJuroMultaEmbBaixaParcial;
	private DadosOriginais dadosOriginais;
	private Timestamp dtBaixa;
	/**
	 * When false, percorreResumoOutrosImpostos and getTotalOutrosImpostos skip every monthly or
	 * daily tax that reaches its minimum, whatever the settlement date. retencaoRetroativa is only
	 * recorded and copied into DadosBaixa.
	 */
	private boolean reterImpostosRetroativos = true;
	private boolean retencaoRetroativa;
	private boolean paramUtilizarPredataParaDataLancamento;
	/**
	 * Cached result of RecebimentoComCartaoHelper.usaRecebimentoComCartao. It gates TEF recording,
	 * card receipt printing, card sorting and the card branch of isBaixaTitulo.
	 */
	private boolean paramUsaRecebimentoComCartao;
	private boolean imprimirComprovanteCartao = true;
	private Collection<BaixaHelperListener> listeners;
	/**
	 * When true, montaDadosBaixa keeps the title's stored interest and fine instead of
	 * recalculating them. Set it through setManterJurosMulta before calling montaDadosBaixa.
	 */
	private boolean manterJurosMulta = false;
	/**
	 * Decided once in the constructor by recalculaOutrosImpostosPorDentro. It switches split-title
	 * settlements to recomputing other taxes "por dentro" from each title's gross amount instead
	 * of prorating the stored rows.
	 */
	private boolean recalculaOutrosImpostosPorDentro = false;
	/**
	 * A null dtBaixa is passed on to the tax summary lookup and makes verificarRetencaoRetroativa
	 * treat the settlement as happening in the current month.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado)
			throws Exception {
		this(nuFin, usuarioLogado, null);
	}

	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado,
			Timestamp dtBaixa) throws Exception {
		this(nuFin, usuarioLogado, dtBaixa, true);
	}

	/**
	 * Order matters here. tituloEmBaixaVO has to be loaded before
	 * recalculaOutrosImpostosPorDentro, validaTitulo and the tax loaders, which all read it. The
	 * default listener adapter is registered last, so listeners that callers add afterwards run
	 * after it.
	 */
	public BaixaHelper(BigDecimal nuFin, BigDecimal usuarioLogado,
			Timestamp dtBaixa, boolean reterImpostosRetroativos) throws Exception {
		this.usuarioLogado = usuarioLogado;

		lstVariosTipTitulos = new ArrayList();
		lstTitulosEmBaixa = new ArrayList();
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();
		dadosOriginais = new DadosOriginais();
		listeners = new ArrayList<BaixaHelperListener>();

		dwfFacade = EntityFacadeFactory.getDWFFacade();
		tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixa.getValueObject())
				.wrapInterface(FinanceiroVO.class);
		tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
				tituloEmBaixaVO.getCODTIPTIT());
		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", tituloEmBaixaVO
				.getCODEMP());
		// The liberation-limit flag read here gates validarLiberacoes and
		// validarLiberacaoBxAutomatica. With it off, no approval is ever requested.
		paramUsaLiberacaoLimites = ((Boolean) MGECoreParameter
				.getParameter("com.usa.liberacao.limite")).booleanValue();
		paramCalculaImpostosMensaisNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
		paramCalculaImpostosMensaisReceita = ((Boolean) MGECoreParameter
				.getParameter("fin.calc.impostos.mensais.para.receita.financeiro")).booleanValue();
		paramCalculaImpostosDiarioNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.diario.nota");
		paramCalculaImpostosDiarioReceita = ((Boolean) MGECoreParameter
				.getParameter("fin.calc.impostos.diario.para.receita.financeiro")).booleanValue();
		paramSubstContaBaixa = ((Boolean) MGECoreParameter
				.getParameter("fin.substitui.conta.bancaria"));
		paramManterJuroProporcional = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.proporcional.baixa.com.pendencia");
		paramPropJuroMultaEmbBaixaParcial = MGECoreParameter.getParameterAsBoolean("mgefin.proporcionaliza.juro.multa.embutido.baixa.parcial");

		paramUtilizarPredataParaDataLancamento = MGECoreParameter.getParameterAsBoolean("mgefin.utilizar.predata.para.data.lancamento");
		// Read once per instance, so a change to the card-receipt configuration during a
		// settlement is not seen.
		paramUsaRecebimentoComCartao = RecebimentoComCartaoHelper.usaRecebimentoComCartao();

		// The constructor's title is the first NUFIN in the list. imprimirComprovantesCartao
		// prints only this first title's TEF receipt, and imprimirRecibo prints a receipt instead
		// of duplicates while it is the only entry.
		lstTitulosEmBaixa.add(nuFin);

		impressoesSolicitadas = new ArrayList();
		this.dtBaixa = dtBaixa;
		this.reterImpostosRetroativos = reterImpostosRetroativos;

		incluirMovimentoBancario = true;

		recalculaOutrosImpostosPorDentro = recalculaOutrosImpostosPorDentro(); 

		// Rejects a title without a due date before any tax is loaded, because dates and delay are
		// computed from DTVENC later.
		validaTitulo();

		carregaOutrosImpostosBaixa();

		// Monthly summary first, then daily. Each call either empties its summary or fills both
		// the summary and its due base, depending on the receivable/stock parameters.
		carregaResumoOutrosImp("M", paramCalculaImpostosMensaisReceita, paramCalculaImpostosMensaisNota);
		carregaResumoOutrosImp("D", paramCalculaImpostosDiarioReceita, paramCalculaImpostosDiarioNota);

		addListener(new BaixaHelperListenerAdapter());
	}

	/**
	 * Fills the monthly ("M") or daily ("D") summary and due base for the current title. Otherwise
	 * it asks OutrosImpostosHelpper for the due base and for the per-tax summary of this single
	 * NUFIN at dtBaixa; the summary map's values become the collection stored in the field.
	 */
	private void carregaResumoOutrosImp(String impCalcDiaMes, boolean paramCalculaImpostosReceita, boolean paramCalculaImpostosNota) throws Exception {
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		// Because && binds tighter than ||, the summary is emptied in two separate cases. The
		// first is a title that is not a payable while the receita parameter is off. The second is
		// a stock-origin title (ORIGEM "E") while the nota parameter is on.
		if ((!ehDespesa()) && (!paramCalculaImpostosReceita)
				|| "E".equals(tituloEmBaixaVO.asString("ORIGEM"))
				&& paramCalculaImpostosNota) {
			if (ehCalcMes) {
				resumoOutrosImpostosMensais = new ArrayList();
			} else {
				resumoOutrosImpostosDiarios = new ArrayList();
			}
		} else {
			OutrosImpostosHelpper outrosImpostosHelpper = new OutrosImpostosHelpper(
					tituloEmBaixaVO);
			Double baseDevidaOutrosImpostosAux = Double.valueOf(outrosImpostosHelpper
					.getBaseDevidaImpostos());
			Collection resumoOutrosImpostosAux = OutrosImpostosHelpper
					.getResumoOutrosImpostos(
							Arrays.asList(new BigDecimal[] { tituloEmBaixaVO
									.asBigDecimal("NUFIN") }),
									dtBaixa, impCalcDiaMes).values();
			if (ehCalcMes) {
				baseDevidaOutrosImpostosMensais = baseDevidaOutrosImpostosAux
						.doubleValue();
				resumoOutrosImpostosMensais = resumoOutrosImpostosAux;
			} else {
				baseDevidaOutrosImpostosDiarios = baseDevidaOutrosImpostosAux
						.doubleValue();
				resumoOutrosImpostosDiarios = resumoOutrosImpostosAux;
			}
		}
	}

	/**
	 * Decides whether monthly or daily taxes apply to the current title. Receivables need the
	 * matching receita parameter, while payables skip that check. For monthly receivables the card
	 * fee CARTAODESC also leaves the base when fin.subtrai.tx.administradora.base.outros.impostos
	 * is on.
	 */
	private boolean validaOutrosImpostos(String impCalcDiaMes) throws Exception {
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		double parcelaCartaoDesc = 0.0;
		if (!ehDespesa()) {
			if (ehCalcMes) {
				if (!paramCalculaImpostosMensaisReceita) {
					return false;
				}
				boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");
				if (subTxAdmBaseOutrosImp) {
					parcelaCartaoDesc = tituloEmBaixaVO.asDouble("CARTAODESC");
				}
			} else {
				if (!paramCalculaImpostosDiarioReceita) {
					return false;
				}
			}
		}

		// The remaining base has to stay positive. For example, VLRDESDOB 100 with VLRDESC 97 and
		// a card fee of 3 leaves 0, so no tax is computed.
		if (tituloEmBaixaVO.getVLRDESDOB().doubleValue() - (parcelaCartaoDesc + tituloEmBaixaVO.getVLRDESC().doubleValue()) <= 0.0) {
			return false;
		}

		return true;
	}

	/**
	 * Requires dadosBaixa to be set, because the base comes from its VlrDesdob. The result is the
	 * negated total withheld, so it is 0 or negative, and the ImpostoFinanceiro rows are written
	 * as a side effect.
	 */
	public double incluirOutrosImpostosDiarios(FinanceiroVO tituloVO) throws Exception {
		if (!validaOutrosImpostos("D")) {
			return 0.0;
		}

		return percorreResumoOutrosImpostos(tituloVO, null, dadosBaixa.getValoresBaixa().getVlrDesdob(), "D");
	}

	/**
	 * Walks the monthly or daily summary and computes a withholding for each tax whose due base
	 * reaches the tax's minimum. With impostosElem null it upserts an ImpostoFinanceiro row for
	 * tituloVO and adds to the returned total. With an XML element it only appends a description,
	 * and the returned total stays zero.
	 */
	private double percorreResumoOutrosImpostos(FinanceiroVO tituloVO, Element impostosElem, double vlrDesdob, String impCalcDiaMes) throws Exception {
		double parcelaCartaoDesc = 0.0;
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		Collection resumoOutrosImpostos;
		if (ehCalcMes) {
			boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");
			if (subTxAdmBaseOutrosImp) {
				parcelaCartaoDesc = tituloVO.asDouble("CARTAODESC");
			}
			resumoOutrosImpostos = resumoOutrosImpostosMensais;
		} else {
			resumoOutrosImpostos = resumoOutrosImpostosDiarios;
		}

		// Example: vlrDesdob 1000, VLRDESC 50 and no card fee give a base of 950 for this title.
		// The card fee is subtracted only for monthly taxes with the parameter on.
		double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + tituloVO.getVLRDESC().doubleValue());
		double totalOutrosImpTitulo = 0.0;
		// The proportion scales the stored value for split titles. It is PROPORCAO when set,
		// otherwise VLRBAIXA divided by valorLiquidoBaixa, or 1.
		double proporcaoBaixa = getProporcaoBaixa(tituloVO);

		if (resumoOutrosImpostos != null) {
			Iterator ite = resumoOutrosImpostos.iterator();
			while (ite.hasNext()) {
				OutrosImpostosInfo impInfo = (OutrosImpostosInfo) ite.next();
				double baseDevida = 0.0;
				double totalRetido = 0.0;
				// With batch information, the future due base already includes this title, so the
				// title's base is not added again. The withholding is scaled below by this title's
				// share of the batch.
				OutrosImpostosInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());
				if (impInfoBaixaAuto != null) {
					if (ehReceita()) {
						baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
						totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
					} else {
						baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
						totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
					}
				} else {
					if (ehReceita()) {
						baseDevida = impInfo.getBaseDevidaAtualReceitas();
						totalRetido = impInfo.getTotalRetidoReceitas();
					} else {
						baseDevida = impInfo.getBaseDevidaAtualDespesas();
						totalRetido = impInfo.getTotalRetidoDespesas();
					}

					// Without batch information, the title's own base is added to the period's
					// current due base before the minimum test.
					baseDevida += baseTituloEmBaixa;
				}
				if (baseDevida >= impInfo.getValorMinimo()) {
					// Updates the retencaoRetroativa flag from dtBaixa. Whether the tax is kept
					// depends only on reterImpostosRetroativos on the next line.
					verificarRetencaoRetroativa();

					if (!reterImpostosRetroativos) {
						continue;
					}

					// Worked example: an aliquota of 1.5 becomes 0.015. A due base of 12000 with
					// 8000 already withheld leaves a vlrBase of 4000, which gives a valorRetencao
					// of 60.
					double aliquota = impInfo.getAliquota() / 100.0D;
					double vlrBase = baseDevida - totalRetido;
					double valorRetencao = vlrBase * aliquota;
					if (valorRetencao > 0.0D) {
						if (impInfoBaixaAuto != null) {
							// Batch scaling example: a title base of 950 out of a batch base of
							// 3800 keeps 0.25 of the withholding, so 60 becomes 15.
							valorRetencao *= baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa();
						}
						// The stored value is the unrounded withholding times the title's
						// proportion. valorRetencao itself is rounded without the proportion and
						// is what gets added to the returned total.
						BigDecimal valorRateado = BigDecimal.valueOf(valorRetencao).multiply(BigDecimal.valueOf(proporcaoBaixa));
						valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao, 2);

						// The base is derived back from the value, for example 15 / 0.015 = 1000.
						// aliquota cannot be zero here, because a positive valorRetencao requires
						// a positive rate.
						BigDecimal baseRateada = BigDecimalUtil.getRounded(valorRateado.doubleValue() / aliquota, 2);
						valorRateado = BigDecimalUtil.getRounded(valorRateado, 2);
						// Rows created here are marked withheld (TIPIMP −1) and not typed manually
						// (DIGITADO "N").
						BigDecimal tipoImposto = BigDecimal.ONE.negate();
						String digitado = "N";
						if (impostosElem == null) {
							// When the title comes from a note that already withholds this tax in
							// ImpostoNota (TIPIMP −1), the tax is skipped so it is not withheld
							// twice.
							if (BigDecimalUtil.getValueOrZero(tituloVO.getNUNOTA()).intValue() > 0) {
								Collection<?> outrosImpostos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1", new Object[]{tituloVO.getNUNOTA(), impInfo.getCodImposto()}));
								if (!outrosImpostos.isEmpty()) {
									continue;
								}
							}
							ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO)dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);
							impFinVO.setNUFIN(tituloVO.getNUFIN());
							impFinVO.setCODIMP(impInfo.getCodImposto());
							impFinVO.setBASE(baseRateada);
							impFinVO.setALIQUOTA(BigDecimal.valueOf(impInfo.getAliquota()));
							impFinVO.setVALOR(valorRateado);
							impFinVO.setTIPIMP(tipoImposto);
							impFinVO.setDIGITADO(digitado);
							// Upsert keyed by (NUFIN, CODIMP): an existing row gets the new base,
							// rate, value, type and typed flag. The FinderException raised when no
							// row exists falls through to creating one.
							try {
								PersistentLocalEntity impEntity = dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { tituloVO.getNUFIN(), impInfo.getCodImposto() });
								DynamicVO oldImpFinVO = (DynamicVO)impEntity.getValueObject();
								oldImpFinVO.setProperty("BASE", impFinVO.getBASE());
								oldImpFinVO.setProperty("ALIQUOTA", impFinVO.getALIQUOTA());
								oldImpFinVO.setProperty("VALOR", impFinVO.getVALOR());
								oldImpFinVO.setProperty("TIPIMP", impFinVO.getTIPIMP());
								oldImpFinVO.setProperty("DIGITADO", impFinVO.getDIGITADO());
								impEntity.setValueObject((EntityVO) oldImpFinVO);
							} catch (FinderException e) {
								dwfFacade.createEntity("ImpostoFinanceiro", impFinVO);
							}
							totalOutrosImpTitulo += valorRetencao;
						} else {
							// XML mode, used by consultaOutrosImpostosMensais: one element per
							// tax, carrying the same numbers that would have been stored.
							Element impostoAuxElem = new Element(ehCalcMes.booleanValue() ? "impostoMensal" : "impostoDiario");
							impostoAuxElem.setAttribute("codImposto", impInfo.getCodImposto().toString());
							impostoAuxElem.setAttribute("base", baseRateada.toString());
							impostoAuxElem.setAttribute("aliquota", BigDecimal.valueOf(impInfo.getAliquota()).toString());
							impostoAuxElem.setAttribute("valorRateado", valorRateado.toString());
							impostoAuxElem.setAttribute("tipImp", tipoImposto.toString());
							impostoAuxElem.setAttribute("digitado", digitado);
							impostosElem.addContent(impostoAuxElem);
						}
					}
				}
			}
		}
		return -totalOutrosImpTitulo;
	}

	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario) {
		this.incluirMovimentoBancario = incluirMovimentoBancario;
	}

	/**
	 * With false, baixaConvencional creates a pending title without drawing or registering an
	 * acerto number.
	 */
	public void setIncluiAcertoFrete(boolean incluiAcertoFrete) {
		this.incluiAcertoFrete = incluiAcertoFrete;
	}

	public void setManterJurosMulta(boolean manterJurosMulta) {
		this.manterJurosMulta = manterJurosMulta;
	}

	/**
	 * Grouped settlement without an anticipation fee. The shared anticipation movement is created
	 * with a value of 0 if the filter is on.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa,
			double totalBaixa) throws Exception {
		baixaAgrupada(dadosbaixa, totalBaixa, 0);
	}
	public BigDecimal getNumeroPendencia() {
		return numeroPendencia;
	}

	/**
	 * Settles several titles as one group, reusing this instance. For each DadosBaixa it reloads
	 * the title named by its NUFIN into tituloEmBaixaVO, re-runs validation and monthly tax
	 * loading (the daily summary is not reloaded), marks the instance as a grouped automatic
	 * settlement, and calls baixar.
	 */
	public void baixaAgrupada(Collection<DadosBaixa> dadosbaixa, double totalBaixa, double vlrTotalTaxaAntecipacao) throws Exception {
		for (Iterator<?> ite = dadosbaixa.iterator(); ite.hasNext();) {
			dadosBaixa = (DadosBaixa) ite.next();
			// baixaConvencional uses this total as VLRCHEQUE for grouped automatic settlements.
			dadosBaixa.setTotalBaixaAgrupada(BigDecimal.valueOf(totalBaixa));
			tituloEmBaixa = dwfFacade.findEntityByPrimaryKey("Financeiro", dadosBaixa.getDadosAdicionais().getNufin());
			tituloEmBaixaVO = (FinanceiroVO) ((DynamicVO)tituloEmBaixa.getValueObject()).wrapInterface(FinanceiroVO.class);
			
			this.validaTitulo();
			this.carregaOutrosImpostosBaixa();
			this.carregaResumoOutrosImp("M", this.paramCalculaImpostosMensaisReceita, this.paramCalculaImpostosMensaisNota);


			// Copying the freshly loaded monthly base into the DadosBaixa makes prepararBaixa's
			// "base changed" check for payables compare equal values.
			dadosBaixa.getImpostos().setBaseDevidaOutrosImpostosMensais(this.baseDevidaOutrosImpostosMensais);
			
			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
			ehBaixaConvencional = false;
			ehBaixaAutomaticaAgrupada = true;
			// On the first pass that includes a movement, one bank movement for the whole group
			// and one acerto number are created, and later passes reuse them. When no movement is
			// included, nuBanco stays null and a fresh acerto number is drawn on every pass.
			if (this.nuBanco == null) {
				// The movement value is the absolute group total rounded to 2 places, and the
				// direction comes from the sign. For example, −1500.00 is written as 1500.00 with
				// RECDESP −1.
				BigDecimal valorBaixa = BigDecimalUtil.getRounded(totalBaixa, 2).abs();
				if (dadosBaixa.isIncluirMovimentoBancario()) {
					MovimentoBancarioVO movBancoVO = null;
					// The movement date is the explicit movement date when given, otherwise the
					// settlement date. No predate is passed.
					if (dadosBaixa.getDtMovBancario() != null) {
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf((totalBaixa < 0 ? -1 : 1)), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), null);							
					} else {
						movBancoVO = incluirMovimentoBancario(BigDecimal.valueOf((totalBaixa < 0 ? -1 : 1)), valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), null);						
					}
									
					nuBanco = movBancoVO.getNUBCO();
				}
				numFre = getProximoNumeroAcertoFrete(this.dwfFacade);
			}


			// The anticipation fee revenue movement and its acerto number are created once per
			// group. incluirReceitaDaAntecipacao later attaches each title's fee revenue to them.
			if (dadosBaixa.isTemFiltroAntecipacaoBx() && nuBcoReceitaAntecipaBx == null) {
				DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());
				Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				// Arguments: fee value, settlement TOP and its version (DHALTER), launch date
				// today at midnight, document number 0, and alteration date today.
				MovimentoBancarioVO movBancoAntBxVO = this.incluirMovimentoBancarioAntBx(BigDecimal.valueOf(vlrTotalTaxaAntecipacao), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO.asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);
				this.nuBcoReceitaAntecipaBx = movBancoAntBxVO.getNUBCO();
				this.numFreAntecipaBx = getProximoNumeroAcertoFrete(this.dwfFacade);
			}
			baixar(dadosBaixa);
		}
	}

	/**
	 * Performs one settlement of the current title with the given data. It runs the compliance and
	 * PDV checks, sets session flags, calls prepararBaixa for validation and amounts, copies the
	 * amounts into tituloEmBaixaVO, validates approvals and the bank account, returns early on
	 * pending approvals, otherwise writes the settlement and finishes with the Pix adjustment and
	 * printing. The finally block clears the Pix TEF properties and two session-context keys even
	 * on failure; skip_usuario_logado and calcular.outros.impostos are not removed there.
	 */
	public void baixar(DadosBaixa dadosBaixa) throws Exception {
		try {
			// The compliance check runs before anything changes, so a blocked title fails with
			// nothing written.
			ComplianceRegistrosHelper.isMovBloq("FIN", tituloEmBaixaVO.getNUFIN());

			CaixaHelper.validarBloqMovContaPDV(dadosBaixa.getDadosBancarios().getCodConta(), false);

			JapeSession.putProperty("skip_usuario_logado", true);
			JapeSessionContext.putProperty("mov.financeiro.baixando", Boolean.TRUE);
			// Other-tax calculation is switched off in the session during the settlement, because
			// this class computes and writes those taxes itself.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");

			ConciliacaoVendaMais.antesDeBaixarTitulo(tituloEmBaixaVO.getNUFIN(), dadosBaixa);

			// prepararBaixa and every writer read this.dadosBaixa, so it must be assigned before
			// they run.
			this.dadosBaixa = dadosBaixa;

			this.prepararBaixa(dadosBaixa.isAntecipacao());

			// The interest stored on the title is captured before it is overwritten a few lines
			// below, so incluirPendencia can decide whether the pending title keeps a share of it.
			if (paramManterJuroProporcional && dadosBaixa.getDadosPendencia() != null) {
				dadosBaixa.getDadosPendencia().setVlrJuroOriginal(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
			}

			// Grouped automatic settlements may use a financial TOP given in the data. Every other
			// settlement uses the data's operation type as the settlement TOP.
			if (dadosBaixa.isBaixaAutomatica() && ehBaixaAutomaticaAgrupada && dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro() != null) {
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipOpercaoFinanceiro());
			} else {
				tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipoOperacao());
			}

			// Checked after CODTIPOPERBAIXA is set, so the restriction is evaluated between the
			// title's TOP and the settlement TOP actually used.
			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(tituloEmBaixaVO.getCODTIPOPER(), tituloEmBaixaVO.getCODTIPOPERBAIXA());

			tituloEmBaixaVO.setCODEMPBAIXA(dadosBaixa.getDadosAdicionais().getCodEmpresa());
			tituloEmBaixaVO.setCODUSUBAIXA(usuarioLogado);

			// From here on the VO holds the settlement values from DadosBaixa, including any
			// adjustment made by preparaValorLiquido (extra interest or discount), rather than the
			// stored ones. They persist when the writer calls setValueObject.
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

			// May replace CODCTABCOINT with the settlement account or the company's Pix account
			// before the account checks below run.
			ajustaContaBancaria();

			if (!RecebimentoComCartaoHelper.podePreencherNossoNum(tituloEmBaixaVO))
				tituloEmBaixaVO.setNOSSONUM(null);

			double vlrVarCambial = dadosBaixa.getValoresBaixa().getVlrVarCambial();

			// Settled principal plus the pending remainder, each rounded to 2 places: the whole
			// principal the exchange variation is spread over.
			double vlrDesdobTotal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2) + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			// Worked example: a variation of 50 with 600 settled and 400 pending gives 50 / 1000 =
			// 0.05, and the settled part keeps 600 × 0.05 = 30. When the proportion is 0 and
			// negative variation is not allowed, the full variation is kept.
			double proporcaoVarCamb = getProporcaoVlrVarCambial(vlrVarCambial, vlrDesdobTotal);
			if ((proporcaoVarCamb > 0 || MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa")))
				vlrVarCambial = BigDecimalUtil.getRoundedDouble((dadosBaixa.getValoresBaixa().getVlrDesdob() * proporcaoVarCamb), 2);

			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.valueOf(vlrVarCambial));
			tituloEmBaixaVO.setVLRMOEDABAIXA(BigDecimal.valueOf(dadosBaixa.getDadosBancarios().getVlrMoedaBaixa()));

			// Automatic settlements take their history and cheque marking from the data when
			// present. Manual ones replace the history with the bank history only when the
			// subst.historico.financeiro.baixa parameter is on.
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

			// In a receivables anticipation, approval checks run only when the original title has
			// no approved, released TSILIB row. An existing approval means the title was cleared
			// earlier.
			boolean podeValidar = true;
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

			// Only settlements with an account are checked. For Pix TEF titles, the session
			// properties are set before the account validation; the finally block removes them.
			if (dadosBaixa.getDadosBancarios().getCodConta() != null) {
				if (this.ehTituloPixTEF()) {
					RecebimentoPixTEFHelper.putPropertiesInSession();
				}
				CaixaHelper.validarContaBancaria(dadosBaixa.getDadosBancarios().getCodConta(), this.usuarioLogado);
			}

			// A pending approval stops the settlement here, before anything is written. The
			// message shows only the first request's event. Grouped settlements and automatic
			// compensations cannot wait for approval, so they fail instead.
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

			// A non-empty split goes through baixaComVariosTipTitulos. Otherwise the single-title
			// path runs, with the anticipation flag controlling exchange-variation and cheque
			// clearing.
			if (lstVariosTipTitulos.size() > 0)
				baixaComVariosTipTitulos();
			else {
				baixaConvencional(dadosBaixa.isAntecipacao());
			}

			// Pix adjustment, receipt and card receipt printing run only after a successful write.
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

	/**
	 * Freight acerto rows of type 'P' linked to the title. Their presence means the title already
	 * belongs to an acerto number that should be reused.
	 */
	private static Collection getAcertosPorNuFin(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		Collection acertos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", new Object[] { nuFin }));
		return acertos;
	}

	/**
	 * Reuses the NUACERTO of the first existing row, so a title stays in the acerto it already
	 * belongs to. With no rows, a new number is drawn.
	 */
	private static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade, Collection acertos) throws Exception {
		if (CollectionUtils.isNotEmpty(acertos)) {
			DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
			return acertoVO.asBigDecimal("NUACERTO");
		}

		return getProximoNumeroAcertoFrete(dwfFacade);
	}

	/**
	 * Draws the next NUACERTO for TGFFRE through TgfNumKeyGen with a transaction lock, so
	 * concurrent settlements do not receive the same number. The JDBC session is closed in finally
	 * even when key generation fails.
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

    /**
     * Convenience overload that calculates interest and passes no movement date.
     */
    public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica) throws MGEModelException {	
        return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, true, null);
    }

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros) throws MGEModelException {
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, calcularJuros, null);
	}

	/**
	 * Converts a value from the negotiation-date rate to the settlement-date rate: value /
	 * cotacaoDtNeg × cotacaoDtBaixa, rounded to 9 and then to 2 places. For example, 100 at 5.00 →
	 * 5.50 gives 110.00. Nulls count as zero; alterarMoeda rejects a zero negotiation rate before
	 * calling this.
	 */
	private BigDecimal aplicaCotacaoMoeda(BigDecimal val, BigDecimal cotacaoDtNeg, BigDecimal cotacaoDtBaixa) {
		BigDecimal valorCotacaoMoeda = new BigDecimal(BigDecimalUtil.getValueOrZero(val).doubleValue() / BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() * BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue());
		valorCotacaoMoeda = BigDecimalUtil.getRounded(valorCotacaoMoeda, 9);
		valorCotacaoMoeda = BigDecimalUtil.getRounded(valorCotacaoMoeda, 2);
		return valorCotacaoMoeda;
	}

	/**
	 * Shortcut asking whether the currency is a value currency ("V").
	 */
	private static boolean temMoeda(int moeda) throws Exception {
		return temMoeda(moeda, true);
	}

	/**
	 * A currency code of 0 returns false without a lookup. Otherwise the result is true when
	 * TIPMOEDA matches the requested kind: "V" when valor is true, anything other than "V" when it
	 * is false.
	 */
	public static boolean temMoeda(int moeda, boolean valor) throws Exception {
		if (moeda == 0) {
			return false;
		}

		boolean temMoeda = false;
		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda", Integer.valueOf(moeda));

		if (moeda != 0
				&& ((valor && "V".equals(moedaVO.asString("TIPMOEDA"))) || (!valor && !"V"
						.equals(moedaVO.asString("TIPMOEDA")))))
			temMoeda = true;
		return temMoeda;
	}

    /**
     * Re-expresses the title's amounts at the settlement-date rate, unless the currency is not a
     * value currency or a compensation already fixed the same VLRMOEDA in the session. The
     * unconverted VO is cloned into tituloEmBaixaVOOriginal first. VLRDESDOB is converted only to
     * derive VLRVARCAMBIAL and is then restored, so the principal stays in original terms while
     * the variation carries the difference.
     */
    private void alterarMoeda(Timestamp dtBaixa) throws Exception {

		BigDecimal valorMoedaCompensacao = JapeSession
				.getPropertyAsBigDecimal("CompensacaoDevolucaoHelper.compensarCreditoDebito.VLRMOEDA");

		// During electronic data interchange, the settlement rate is taken equal to the
		// negotiation rate, so the computed variation is zero.
		boolean edi = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE);
		if (temMoeda(tituloEmBaixaVO.getCODMOEDA().intValue())
				&& (valorMoedaCompensacao == null || tituloEmBaixaVO.asBigDecimal("VLRMOEDA") == null || valorMoedaCompensacao
						.compareTo(tituloEmBaixaVO.asBigDecimal("VLRMOEDA")) != 0)) {
			tituloEmBaixaVOOriginal = (FinanceiroVO) tituloEmBaixaVO.buildClone();

			// Ao fazer a alteração da moeda, zera a variação cambial
			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.ZERO);

			// The negotiation rate is the stored VLRMOEDA when non-zero; otherwise it is looked up
			// for DTNEG. Either way a zero rate throws with the date in the message.
			BigDecimal cotacaoDtNeg;
			if (!BigDecimalUtil.isEmpty(tituloEmBaixaVOOriginal.getVLRMOEDA()) && tituloEmBaixaVOOriginal.getVLRMOEDA().doubleValue() != 0) {
				cotacaoDtNeg = tituloEmBaixaVOOriginal.getVLRMOEDA();
			} else {
				cotacaoDtNeg = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), tituloEmBaixaVO
						.getDTNEG());
			}
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			if (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01708", new Exception(
						"Valor para convers\u00e3o de moeda na data " + df.format(tituloEmBaixaVO.getDTNEG()) + " n\u00e3o foi encontrado."));
			}
			BigDecimal cotacaoDtBaixa = BigDecimal.ZERO;
			if (edi) {
				cotacaoDtBaixa = cotacaoDtNeg;
			} else {
				cotacaoDtBaixa = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), dtBaixa);
			}
			if (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01709", new Exception(
						"Valor para convers\u00e3o de moeda na data " + df.format(dtBaixa) + " n\u00e3o foi encontrado."));
			}

			// With baixaAgruMoeda on and VLRDESDOBCALC present, the variation is VLRDESDOBCALC
			// minus the stored principal instead of a fresh conversion.
			boolean baixaAgruMoeda = MGECoreParameter.getParameterAsBoolean("fin.meldaria.baixaagrumoeda");
			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();
			tituloEmBaixaVO.setVLRMOEDA(cotacaoDtNeg);
			tituloEmBaixaVO.setVLRMOEDABAIXA(cotacaoDtBaixa);
			// Sempre que for feito baixas na mesma moeda, deve ser considerada a taxa cambial
			if (baixaAgruMoeda && tituloEmBaixaVO.getVLRDESDOBCALC() != null) {
				tituloEmBaixaVO.setVLRDESDOBCALC(tituloEmBaixaVO.getVLRDESDOBCALC());
				tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOBCALC().subtract(vlrDesdobOriginal));
			} else {
				// Example: a principal of 1000 at 5.00 → 5.50 converts to 1100, so VLRVARCAMBIAL
				// is 100. The principal is restored to 1000 at the end of the method.
				tituloEmBaixaVO.setVLRDESDOB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESDOB(), cotacaoDtNeg, cotacaoDtBaixa));
				tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOB().subtract(vlrDesdobOriginal));
			}
			tituloEmBaixaVO.setVLRJURO(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJURO(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTA(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTA(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setDESPCART(aplicaCotacaoMoeda(tituloEmBaixaVO.getDESPCART(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRVENDOR(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRVENDOR(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRDESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRIRF(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRIRF(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRISS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRISS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRINSS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRINSS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setCARTAODESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getCARTAODESC(), cotacaoDtNeg, cotacaoDtBaixa));
			// Aplica o calculo cambial para multa e juro calculados e limitados
			tituloEmBaixaVO.setVLRMULTALIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTALIB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJUROLIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJUROLIB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRDESDOB(vlrDesdobOriginal);
		}
	}

	/**
	 * Builds the DadosBaixa that a screen or automatic process shows and later passes to baixar:
	 * bank defaults, parties, retained taxes, interest and fine, liberated amounts, other taxes
	 * and the total. It may change tituloEmBaixaVO in memory (currency conversion, zeroed interest
	 * or fine, INSS/IRPF regime), and later calculations read those changes. Any exception is
	 * rethrown through MGEModelException.throwMe.
	 */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros, Timestamp dtMovBancario)
			throws MGEModelException {
		try {
			TipoOperacaoVO topBaixaVO = null;
			BigDecimal codLctoBanco = BigDecimal.ZERO;
			BigDecimal codContaBanco = BigDecimal.ZERO;

			String historicoBanco = null;
			String nomeFantasia = null;

			DadosBaixa dadosBaixa = new DadosBaixa(dtBaixa);
			DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
			DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
			DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
			DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

			if (dtMovBancario != null) {
				dadosBaixa.setDtMovBancario(dtMovBancario);
			}

			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
			// The user's PERMALTMOEDA flag tells the caller whether the settlement currency value
			// may be edited.
			dadosBaixa.setAlteraMoedaBaixa("S".equals(usuarioVO.asString("PERMALTMOEDA")));
			dadosBaixa.setVlrDesdobNegociacao(tituloEmBaixaVO.getVLRDESDOB().doubleValue());
			dadosBaixa.setBaixaAutomatica(ehBaixaAutomatica);
			dadosBaixa.setNossoNum(tituloEmBaixaVO.getNOSSONUM());
			dadosBaixa.setNumDuplicata(tituloEmBaixaVO.getNUMDUPL());

			dadosAdicionais.setCodEmpresa(tituloEmBaixaVO.getCODEMP());
			dadosAdicionais.setNufin(tituloEmBaixaVO.getNUFIN());
			dadosAdicionais.setNumNota(tituloEmBaixaVO.getNUMNOTA());
			dadosAdicionais.setDtNeg(tituloEmBaixaVO.getDTNEG());

			// Currency conversion is skipped when this parameter flag is set, and the title keeps
			// its stored values.
			boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			if (!usaMeldariaCivil) {
				alterarMoeda(dtBaixa);
			}

			// Only manual settlements get the default TOP, lancamento, account and history, and
			// only they need a bank account up front.
			if (!ehBaixaAutomatica) {
				topBaixaVO = getTopBaixaPadrao();
				codLctoBanco = getCodLancamentoPadrao();
				codContaBanco = getContaPadraoBaixa();
				historicoBanco = getHistoricoPadrao();

				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						tituloEmBaixaVO.getCODEMP());
				nomeFantasia = empresaVO.asString("NOMEFANTASIA");

				if (incluirMovimentoBancario) {
					// With a movement to write, a missing account or a missing receivable
					// lancamento stops here with a message pointing at the company preference to
					// fill in.
					if (codContaBanco == null || codContaBanco.intValue() == 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01710", new Exception(
								"Baixa não pode ser realizada!\nNão há conta bancária!"));
					}

					DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBanco);
					String descrConta = contaVO.asString("DESCRICAO");

					if (codLctoBanco == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01711",
								new Exception("Baixa não pode ser realizada!\nNão há conta bancária p/ lançamento de receita!\n\nVerifique nas preferências da empresa <b>"
										+ tituloEmBaixaVO.asBigDecimal("CODEMP") + " - "
										+ tituloEmBaixaVO.asString("Empresa.NOMEFANTASIA")
										+ "</b> o campo <b>Lançamento bancário receitas</b>."));
					}

					DynamicVO historicoBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", codLctoBanco);
					String descrLancamento = historicoBancVO.asString("DESCRLANCBCO");

					dadosBancarios.setCodConta(codContaBanco);
					dadosBancarios.setDescrConta(descrConta);
					dadosBancarios.setCodLancamento(codLctoBanco);
					dadosBancarios.setDescrLancamento(descrLancamento);
					dadosBancarios.setHistorico(historicoBanco);
					dadosBancarios.setNumDocumento(tituloEmBaixaVO.getNUMNOTA());
					dadosBancarios.setVlrMoedaBaixa(
							BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDABAIXA()).doubleValue());

					BigDecimal codTipTit = tituloEmBaixaVO.getCODTIPTIT();
					dadosBancarios.setCodTipTit(codTipTit);
					DynamicVO tipoTituloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", codTipTit);
					String descrTipoTitulo = (String) tipoTituloVO.getProperty("DESCRTIPTIT");
					dadosBancarios.setDescrTipTit(descrTipoTitulo);
					dadosBancarios.setSubTipTit(tipoTituloVO.asString("SUBTIPOVENDA"));

					BigDecimal codBco = tituloEmBaixaVO.getCODBCO();
					dadosBancarios.setCodBanco(codBco);
					DynamicVO bancoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Banco", codBco);
					String descrBanco = (String) bancoVO.getProperty("NOMEBCO");
					dadosBancarios.setDescrBanco(descrBanco);
				} else if (paramSubstContaBaixa && !CaixaHelper.usuarioEhCaixa(usuarioLogado)) {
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
				// Payables (RECDESP −1) restrict destination TOPs of movement type "G", everything
				// else those of type "R".
				if (tituloEmBaixaVO.getRECDESP().intValue() == -1)
					tipoMovimento = "G";
				else
					tipoMovimento = "R";

				dadosAdicionais.setRestricaoTipOper(RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro,
						tipoMovimento));
				dadosAdicionais.setCodBarras(tituloEmBaixaVO.getCODBARRA());
				dadosAdicionais.setCodParc(tituloEmBaixaVO.getCODPARC());

				CalculoInssIrpf calcInssIrpf = new CalculoInssIrpf();
				// Titles under the cash regime get INSS and IRPF recalculated on the VO for the
				// settlement date, which changes the retained amounts read just below.
				if (calcInssIrpf.temRegimeCaixa(tituloEmBaixaVO)) {
					dadosBaixa.setRegimeCaixa(true);
					calcInssIrpf.setDtBaixa(dtBaixa);
					calcInssIrpf.calculaInssIrpf(tituloEmBaixaVO);
				}
			}

			dadosBaixa.setOrigem(tituloEmBaixaVO.getORIGEM());
			dadosBaixa.setDataVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setHistFin(tituloEmBaixaVO.getHISTORICO());
			dadosBaixa.setNomeParc(((DynamicVO) tituloEmBaixaVO.getParceiro()).asString("NOMEPARC"));
			dadosBaixa.setRazaoSocial(((DynamicVO) tituloEmBaixaVO.getParceiro()).asString("RAZAOSOCIAL"));

			boolean geraImpostos = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
			// && binds before ?:, so taxes are locked ("N") only when taxes are generated by the
			// financial module and the title came from stock; otherwise they can be changed ("S").
			dadosBaixa.setAlteraImpostos(geraImpostos && "E".equals(tituloEmBaixaVO.getORIGEM()) ? "N" : "S");

			impostos.setIssRetido("S".equals(tituloEmBaixaVO.getISSRETIDO()));
			impostos.setInssRetido("S".equals(tituloEmBaixaVO.getINSSRETIDO()));
			impostos.setIrrfRetido("S".equals(tituloEmBaixaVO.getIRFRETIDO()));

			impostos.setVlrIss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRISS()).doubleValue());
			impostos.setVlrInss(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRINSS()).doubleValue());
			impostos.setVlrIrrf(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRIRF()).doubleValue());
			impostos.setVlrVendor(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVENDOR()).doubleValue());

			// The principal shown includes the exchange variation computed by alterarMoeda, so a
			// title of 1000 with variation 100 shows 1100.
			valoresBaixa.setVlrDesdob(tituloEmBaixaVO.asBigDecimalOrZero("VLRDESDOB")
					.add(tituloEmBaixaVO.asBigDecimalOrZero("VLRVARCAMBIAL")).doubleValue());
			valoresBaixa.setVlrDespesasCartorio(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getDESPCART()).doubleValue());
			valoresBaixa.setTaxaAdm(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getCARTAODESC()).doubleValue());

			// This discount feeds only the interest base calculated below. It is replaced by the
			// liberated discount further on whatever happens.
			if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.desdobramento.calculo.juros.multa")
					&& MGECoreParameter.getParameterAsBoolean("mgefin.considerar.desconto.base.juro.multa")) {
				valoresBaixa.setVlrDesconto(tituloEmBaixaVO.asDouble("VLRDESC"));
			}

			valoresBaixa.setVlrMoeda(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMOEDA()).doubleValue());
			valoresBaixa.setVlrVarCambial(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue());

			DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",
					tituloEmBaixaVO.getCODMOEDA());
			valoresBaixa.setTipoMoeda(moedaVO.asString("TIPMOEDA"));
			valoresBaixa.setCodMoeda(tituloEmBaixaVO.getCODMOEDA().intValue());

			// Days late are computed for dtBaixa. Interest applies only beyond the grace period,
			// and the value is stored on DadosBaixa at the end.
			int diasAtraso = CalculoJuros.getDiasDeAtraso(tituloEmBaixaVO, dtBaixa, false);

			// Three paths: keep the stored interest and fine, recalculate them, or (calcularJuros
			// false) leave them at their defaults and skip the liberated interest and fine.
			if (manterJurosMulta) {
				manterJurosMulta(valoresBaixa);
			} else if (calcularJuros) {
				DynamicVO parceiroVO = tituloEmBaixaVO.asDymamicVO("Parceiro");
				double taxaDiariaJuros = getTaxaDiariaJuros(parceiroVO);
				double percMulta = getTaxaMulta(parceiroVO);
				int diasCarenciaJuro = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.dias.carencia.calc.juro"))
						.intValue();

				// With CalculoJuro set, calculaValorBaixa drops notary fees unless they are
				// configured to apply, and may use the principal alone as the base.
				dadosBaixa.setCalculoJuro(true);
				double baseJurosMulta = calculaValorBaixa(dadosBaixa,
						tituloEmBaixaVO.getVLRDESDOB().doubleValue(), totalOutrosImpostos,
						tituloEmBaixaVO.getCODMOEDA().intValue());

				boolean consideraVlrVarCambialParaJurMult = (Boolean) MGECoreParameter
						.getParameter("fin.considera.var.camb.juros.multas");

				// Negotiated interest and fine can be part of the base on which late interest is
				// charged.
				if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
					baseJurosMulta = baseJurosMulta
							+ BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRJURONEGOC")).doubleValue()
							+ BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("VLRMULTANEGOC")).doubleValue();
				}

				// For manual receivables, stored interest and fine that are not included
				// (TIPJURO/TIPMULTA not "1") are cleared when a rate exists, so they are
				// recomputed rather than added twice.
				if (ehReceita() && !ehBaixaAutomatica) {
					if (taxaDiariaJuros != 0 && !isJuroIncluso()) {
						tituloEmBaixaVO.setVLRJURO(BigDecimal.ZERO);
						valoresBaixa.setVlrJuros(0D);
					}

					if (percMulta != 0 && !isMultaInclusa()) {
						tituloEmBaixaVO.setVLRMULTA(BigDecimal.ZERO);
						valoresBaixa.setVlrMulta(0D);
					}
				}

				// The exchange variation is removed from the base only under Meldaria Civil with
				// the variation parameter off.
				if (!consideraVlrVarCambialParaJurMult && usaMeldariaCivil) {
					// Example: a base of 1100 that includes a variation of 100 becomes 1000 before
					// interest is computed.
					baseJurosMulta -= BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRVARCAMBIAL()).doubleValue();
				}

				// Index (non-value) currencies use the monthly calculator, simple or compound by
				// parameter, and take interest and fine from it.
				if (temMoeda(tituloEmBaixaVO.asInt("CODMOEDA"), false)) {
					final ParametrosJurosMensais params = new ParametrosJurosMensais();
					boolean juroSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");
					params.setTipoJuro((juroSimples ? ParametrosJurosMensais.TipoJuro.SIMPLES
							: ParametrosJurosMensais.TipoJuro.COMPOSTO));
					params.setPercMulta(percMulta);

					CalculoJurosMensais calculoJurosMensaisHelper = new CalculoJurosMensais(params);
					calculoJurosMensaisHelper.setVlr(baseJurosMulta);
					calculoJurosMensaisHelper.eliminarNaoCtbz(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.checarDataPosterior(tituloEmBaixaVO.asBigDecimal("NUFIN"), dtBaixa);
					calculoJurosMensaisHelper.calcularMensal(tituloEmBaixaVO, dtBaixa);

					valoresBaixa.setVlrMulta(calculoJurosMensaisHelper.getVlrMulta());
					valoresBaixa.setVlrJuros(calculoJurosMensaisHelper.getVlrJuro());
				} else if (ehReceita() && diasAtraso > diasCarenciaJuro) {
					validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
					validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

					if (taxaDiariaJuros == 0) {
						valoresBaixa.setVlrJuros(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
					} else {
						valoresBaixa.setVlrJuros(BigDecimalUtil
								.getRounded(
										CalculoJuros.calculaJuros(tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2)
								.doubleValue());
					}

					if (percMulta == 0) {
						valoresBaixa.setVlrMulta(
								BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
					} else {
						valoresBaixa.setVlrMulta(BigDecimalUtil
								.getRounded(
										CalculoJuros.calculaMulta(tituloEmBaixaVO, baseJurosMulta, dtBaixa), 2)
								.doubleValue());
					}

					valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
					valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
				} else {
					manterJurosMulta(valoresBaixa);
				}

				// Liberated interest and fine are capped by any approval recorded for the title.
				// See getValorLiberado for the rules.
				valoresBaixa.setVlrJurosLib(getValorLiberado(
						BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROLIB()),
						tituloEmBaixaVO.asBigDecimal("NUFIN"), 31, dwfFacade));

				valoresBaixa.setVlrMultaLib(getValorLiberado(
						BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTALIB()),
						tituloEmBaixaVO.asBigDecimal("NUFIN"), 30, dwfFacade));
			}

			// The discount always goes through the same approval rules, so an approval can lower
			// it or, if rejected, cancel it.
			valoresBaixa.setVlrDesconto(getValorLiberado(
					BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRDESC()),
					tituloEmBaixaVO.asBigDecimal("NUFIN"), 29, dwfFacade));

			valoresBaixa.setVlrJurosEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJUROEMBUT()).doubleValue());
			valoresBaixa.setVlrMultaEmb(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTAEMBUT()).doubleValue());
			valoresBaixa.setVlrJurosNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURONEGOC()).doubleValue());
			valoresBaixa.setVlrMultaNeg(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTANEGOC()).doubleValue());

			impostos.setOutrosImpostos(totalOutrosImpostos);

			// Outros impostos de apuração mensal ("M") e diária ("D")
			if (ehDespesa() || paramCalculaImpostosMensaisReceita || paramCalculaImpostosDiarioReceita) {
				// Proportion 1 means the whole title. Monthly taxes go to their own field, while
				// daily taxes are added to the general other-tax total.
				double totalOutrosImpMensais = getTotalOutrosImpostos(dadosBaixa, 1, "M");
				double totalOutrosImps = getTotalOutrosImpostos(dadosBaixa, 1, "D");

				impostos.setOutrosImpostosMensais(totalOutrosImpMensais);
				impostos.setOutrosImpostos(impostos.getOutrosImpostos() + totalOutrosImps);
				impostos.setOutrosImpostosMensaisInfo(resumoOutrosImpostosMensais);
				impostos.setBaseDevidaOutrosImpostosMensais(baseDevidaOutrosImpostosMensais);
			}

			// Resetting CalculoJuro makes the total use the full formula, including notary fees
			// and retained taxes.
			dadosBaixa.setCalculoJuro(false);
			valoresBaixa.setVlrTotal(calculaValorBaixa(dadosBaixa, tituloEmBaixaVO.getVLRDESDOB().doubleValue(),
					totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue()));

			dadosBaixa.setDiasAtraso(diasAtraso);
			dadosBaixa.getDadosPendencia().setDtVencimento(tituloEmBaixaVO.getDTVENC());
			dadosBaixa.setRecdesp(tituloEmBaixaVO.getRECDESP().intValue());
			dadosBaixa.setDesdobramento(tituloEmBaixaVO.getDESDOBRAMENTO());

			// The tax-retention choices go with the data, so the caller can show whether
			// retroactive withholding happened.
			dadosBaixa.setReterImpostosRetroativos(reterImpostosRetroativos);
			dadosBaixa.setRetencaoRetroativa(retencaoRetroativa);

			return dadosBaixa;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		}
	}

    /**
     * Fails with a message naming the field when TIPJURO or TIPMULTA is null, then copies the
     * stored interest, fine and their types unchanged.
     */
    private void manterJurosMulta(DadosBaixa.ValoresBaixa valoresBaixa) throws Exception {
        validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
        validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

        valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
        valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
        valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
        valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
    }

    /**
     * The partner's own rate wins, even when it is 0. Only a null PERCJURO falls back to the
     * global parameter, and a missing parameter gives 0.
     */
    public static double getTaxaDiariaJuros(DynamicVO parceiroVO) throws Exception {
        double taxaDiariaJuros = 0;
        if (parceiroVO.asBigDecimal("PERCJURO") != null) {
            taxaDiariaJuros = parceiroVO.asDouble("PERCJURO");
        } else {
            taxaDiariaJuros = BigDecimalUtil.getValueOrZero(
                    (BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
        }
        return taxaDiariaJuros;
    }

    /**
     * Same fallback as the interest rate: partner PERCMULTA first, then the percentual.multa
     * parameter, then 0.
     */
    public static double getTaxaMulta(DynamicVO parceiroVO) throws Exception {
        double taxaMulta = 0;
        if (parceiroVO.asBigDecimal("PERCMULTA") != null) {
            taxaMulta = parceiroVO.asDouble("PERCMULTA");
        } else {
            taxaMulta = BigDecimalUtil.getValueOrZero(
                    (BigDecimal) MGEFinParameter.getParameter("percentual.multa")).doubleValue();
        }
        return taxaMulta;
    }

    /**
     * Copies one split entry's payment details onto a title: the type and its SUBTIPOVENDA,
     * VLRBAIXA, tracked-cheque data, decoded history, barcode, nosso número and bank. SUBTIPOVENDA
     * is stored as a property so that isPix can recognise the type later.
     */
    private void aplicaInformacoesTipoTitulo(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        if (voSource.getCODTIPTIT() != null) {
            final BigDecimal subTipVenda = NativeSql.getBigDecimal("SUBTIPOVENDA", "TGFTIT", "CODTIPTIT = ?", voSource.getCODTIPTIT());
            if (subTipVenda != null) {
                voDest.setProperty("SUBTIPOVENDA", subTipVenda);
            }
        }

        // The type is copied even when null, so a split entry without a type clears the title's
        // type.
        voDest.setCODTIPTIT(voSource.getCODTIPTIT());

        voDest.setVLRBAIXA(voSource.getVLRBAIXA());
        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            voDest.setAceptTransientProperties(true);
            voDest.setProperty("CHEQUERASTREADO_CMC7", voSource.getProperty("CHEQUERASTREADO_CMC7"));
            if (voSource.containsProperty("DTCHEQUE_CMC7")) {
                voDest.setProperty("DTCHEQUE_CMC7", voSource.getProperty("DTCHEQUE_CMC7"));
            }
        }

        // The decoded bytes are read as UTF-8 and then round-tripped through ISO-8859-1.
        // Characters outside Latin-1 therefore become '?' in the history.
        if (voSource.getHISTORICO() != null) {
            // o histórico chega codificado em Base64
            String historico = new String(new String(Base64Impl.decode(voSource.getHISTORICO()), "UTF-8").getBytes("ISO-8859-1"), "ISO-8859-1");
            voDest.setHISTORICO(historico);
        }

        voDest.setCODBARRA(voSource.getCODBARRA());
        // With no nosso número on the entry, the bank document number is used. Card-receipt rules
        // may clear the value again right after.
        if (voSource.getNOSSONUM() != null) {
            voDest.setNOSSONUM(voSource.getNOSSONUM());
        } else if (dadosBaixa.getDadosBancarios().getNumDocumento() != null) {
            voDest.setNOSSONUM(dadosBaixa.getDadosBancarios().getNumDocumento().toString());
        }

        if (!RecebimentoComCartaoHelper.podePreencherNossoNum(voDest)) {
            voDest.setNOSSONUM(null);
        }

        voDest.setCODBCO(voSource.getCODBCO());
    }

    /**
     * Copies the cheque's CMC7 fields. The account passes through getStrConta at the bank's
     * position and stringZero with width 10 before being stored.
     */
    private void aplicaInformacoesDeCmc7(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        voDest.setCODBCO_CMC7(voSource.getCODBCO_CMC7());
        voDest.setAGENCIA_CMC7(voSource.getAGENCIA_CMC7());
        voDest.setCONTA_CMC7(StringUtils.stringZero(FinanceiroUtils.getStrConta(voSource.getCONTA_CMC7(),  FinanceiroUtils.getPosCtaCmc7(voSource.getCODBCO_CMC7())), 10));
        voDest.setCGC_CPF_CMC7(voSource.getCGC_CPF_CMC7());
        voDest.setNOMEEMITENTE_CMC7(voSource.getNOMEEMITENTE_CMC7());
    }

    private void limparInformacoesDeCmc7(FinanceiroVO vo) {
        vo.setCODBCO_CMC7(null);
        vo.setAGENCIA_CMC7(null);
        vo.setCONTA_CMC7(null);
        vo.setCGC_CPF_CMC7(null);
        vo.setNOMEEMITENTE_CMC7(null);
    }

	/**
	 * Arguments for gerarDespesaPendente. nossoNum falls back to the original settlement's nosso
	 * número only when ehVariosTipTitulos is true.
	 */
	private static class DespesaPendenteParam{
		private BigDecimal nuAcerto;
		private BigDecimal vlrDesdob;
		private String nossoNum;
		boolean ehVariosTipTitulos;
	}

	/**
	 * Arguments for gerarCreditoBaixado. nuBco 0 or null with ehVariosTipTitulos makes it create
	 * its own bank movement from finVOVariosTitulos.
	 */
	private static class CreditoBaixadoParam{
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
	 * Settles one title paid with several title types. The split entry that has a NUFIN keeps its
	 * share on tituloEmBaixaVO, and every other entry becomes a new Financeiro row cloned from
	 * dadosOriginais.tituloBase with its own amount, bank movement, prorated charges and taxes. A
	 * shortfall first creates a pending title, and an excess kept as credit creates credit and
	 * pending-expense titles linked by acerto numbers. acumuladoBaixa tracks how much of
	 * valorCalculadoBaixa is covered as the loop advances, and TCBINT is split across the
	 * resulting titles at the end.
	 */
	private void baixaComVariosTipTitulos() throws Exception {
		//Executa listeners (momento 0)
		executeListener(0, tituloEmBaixaVO);

		// Ordena a lista de tipos de título a baixar
		ordernarListaVariosTipTitulos();

		FinanceiroVO baixaPorTipoTituloOriginalVO = null;
		// Ajuste de arredondamento da multa e juro embutidos
		AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);
		// Always true as written, so the card and cheque change checks below always run when there
		// is no credit.
		boolean validaRestricaoTipoTitulo = true;
		// Passa por todos os titulos por colocar na coleção de baixas para que seja calculado a proporcão pos definir o titulo original.
		Iterator ite = lstVariosTipTitulos.iterator();
		while (ite.hasNext()) {
			FinanceiroVO vo = (FinanceiroVO) ite.next();
			if(recalculaOutrosImpostosPorDentro){
				OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = simularValorOutrosImpostosCalcPorDentro(getValorBaseImposto(vo));
				vo.setAceptTransientProperties(true);
				// PROPORCAO is the entry's net after simulated taxes over the settled total. For
				// example, 300 net of a 1000 settlement gives 0.3, which later drives the entry's
				// share of charges.
				BigDecimal proporcao = impostoCalculadoPorDentro.getValorLiquido().divide(BigDecimal.valueOf(valorLiquidoBaixa), mathCtx);
				vo.setProperty("PROPORCAO", proporcao);
			}

			if (BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue() == 0.0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01712", new MGEModelException("O valor da baixa deve ser informado para todos os títulos!"));
			}
			// Título original
			if (vo.getNUFIN() != null) {
				baixaPorTipoTituloOriginalVO = vo;
				ite.remove();
			}

			if (baixaPorTipoTituloOriginalVO != null) {
				FinanceiroUtils.validaRestricaoTipoTitulo(usuarioLogado, baixaPorTipoTituloOriginalVO.asBigDecimal("CODTIPTIT"), vo.asBigDecimal("CODTIPTIT"));
			}
		}

		if (baixaPorTipoTituloOriginalVO == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01713", new IllegalStateException("Informações sobre o tipo de título orignal não encontradas!"));
		}

		BigDecimal numeroAcertoFrete = null;
        Collection acertos = null;
        // With no pending amount and no credit, the title's existing acerto number is reused, or a
        // new one is drawn.
        if (valorPendencia == 0 && valorCredito == 0){
            //Recuperar acertos de frete existentes
            acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
        }
		DynamicVO pendenciaVO = null;

		Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();

		// A shortfall creates the pending title first. VLRBAIXA is set to the original's share
		// beforehand because incluirPendencia clones this VO and copies that value into the
		// released approvals.
		if (valorPendencia > 0) {
			JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
			// Recuperar acertos de frete existentes
			acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
			numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
			// Para gerar a pendencia corretamente
			tituloEmBaixaVO.setVLRBAIXA(baixaPorTipoTituloOriginalVO.getVLRBAIXA());
			pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);

			// The pending title is registered, not as a settled desdobramento, for the TCBINT
			// split at the end.
			financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(numeroPendencia, valorPendencia, false));
		}

		// The principal before the split, used as the whole when TCBINT is divided at the end.
		double vlrDesdobOriginalTitBaixa = tituloEmBaixaVO.asDouble("VLRDESDOB");
		if (baixaPorTipoTituloOriginalVO.containsProperty("PROPORCAO") && baixaPorTipoTituloOriginalVO.getProperty("PROPORCAO") != null) {
			tituloEmBaixaVO.setAceptTransientProperties(true);
			tituloEmBaixaVO.setProperty("PROPORCAO", baixaPorTipoTituloOriginalVO.asBigDecimalOrZero("PROPORCAO"));
		}

		aplicaInformacoesTipoTitulo(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

		if (baixaPorTipoTituloOriginalVO.getCODBCO_CMC7() != null) {
			aplicaInformacoesDeCmc7(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);
		} else {
			limparInformacoesDeCmc7(tituloEmBaixaVO);
		}

		//Atualiza o valor do cheque
		tituloEmBaixaVO.setVLRCHEQUE(tituloEmBaixaVO.getVLRBAIXA());

		// Each entry can carry its own settlement date. Without one, the data's settlement date is
		// used.
		Timestamp dtBaixa = baixaPorTipoTituloOriginalVO.getDHBAIXA() == null ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloOriginalVO.getDHBAIXA();

		tituloEmBaixaVO.setDHBAIXA(dtBaixa);
		boolean tituloOriginalBaixado = false;

		//Movimentação bancaria do título original.
		if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(baixaPorTipoTituloOriginalVO)) {

			// The bank movement excludes change. For example, a share of 120 with 20 of change
			// writes a movement of 100.
			BigDecimal valorLcto = tituloEmBaixaVO.getVLRBAIXA();
			if (valorTroco > 0) {
				// Ajuste para inclusão do valor correto no Movimento Bancario
				valorLcto = valorLcto.subtract(BigDecimal.valueOf(valorTroco));
			}

			MovimentoBancarioVO movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorLcto, nossoNumero2NumeroDocumento(tituloEmBaixaVO.getNOSSONUM()),
					                                                   dadosBaixa.getDataBaixa(), dtBaixa);
			tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
		}

		boolean proporcionalizar = Boolean.TRUE;

		// Quando existe crédito a compensar.
		if (valorCredito != 0) {

			// The credit titles created below need these preferences, because criaFinanceiro reads
			// them.
			carregarPreferenciasCredCompensar();

			//Baixa Normal (Não parcial) a proporção da baixa maximo será 1 com o valor da baixa conforme a informada no baixa está em baixaPorTipoTituloOriginalVO
			if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() >= valorCalculadoBaixa){
				// When the original's share alone covers the calculated amount, nothing is
				// prorated. The title takes the full charges through the fixed 0.0 proportion
				// path.
				proporcionalizar = Boolean.FALSE;
			}

			// Baixa parcial onde nessa baixa já foi ultrapassado o valor com crédito a compensar.
			if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() > valorCalculadoBaixa) {
				/*
				 * A diferença gera um novo título como crédito baixado e uma despesa pendente referente ao próprio
				 * título.
				 */
				if(numeroAcertoFrete == null){
					// Excess over the calculated amount on the original itself. For example,
					// calculated 900 and share 1000 settle the title for 900 and create a credit
					// of 100 plus a pending expense of 100, all linked as type "X".
					numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
				}

				BigDecimal vlrCheque = tituloEmBaixaVO.getVLRBAIXA();
				BigDecimal vlrDiferenca = tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCalculadoBaixa));

				// Atualizar o valor da baixa para que seja distribuído o valor entre os desdobramentos
				tituloEmBaixaVO.setVLRBAIXA(BigDecimal.valueOf(valorCalculadoBaixa));
				CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
				creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
				creditoBaixadoParam.finVOVariosTitulos = tituloEmBaixaVO;
				creditoBaixadoParam.vlrDesdob = vlrDiferenca;
				creditoBaixadoParam.vlrCheque = vlrCheque;
				creditoBaixadoParam.ehVariosTipTitulos = Boolean.TRUE;
				creditoBaixadoParam.nuBco  = tituloEmBaixaVO.getNUBCO();
				creditoBaixadoParam.dhBaixa = tituloEmBaixaVO.getDHBAIXA();
				creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

				DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
				despesaPendenteParam.nuAcerto = numeroAcertoFrete;
				despesaPendenteParam.vlrDesdob =vlrDiferenca;
				despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
				despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;

				FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
				registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");

				FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
				registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");

				tituloOriginalBaixado = Boolean.TRUE;
			} else if(numeroAcertoFrete == null) {
				//Recuperar acertos de frete existentes
	            acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
	            // Credit exists but the original's share did not exceed the calculation, so the
	            // existing acerto is reused or a new one is drawn for the links below.
	            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
			}
		} else {
			// Without credit, any change is taken off the original's share. For example, 1000 with
			// 20 of change settles 980. Card or cheque titles are rejected first when change is
			// not allowed for them.
			if (validaRestricaoTipoTitulo){
				validarTipoTituloCartao(tituloEmBaixaVO);
				validarTipoTituloCheque(tituloEmBaixaVO);
			}
			tituloEmBaixaVO.setVLRBAIXA(BigDecimalUtil.getRounded(tituloEmBaixaVO.getVLRBAIXA().doubleValue() - valorTroco, 2));
		}

		// EMVPIX is kept only when the title's type is Pix (SUBTIPOVENDA 10); otherwise it is
		// cleared.
		String emvpix = tituloEmBaixaVO.asString("EMVPIX");
		if (!isPix(tituloEmBaixaVO)) {
			tituloEmBaixaVO.setProperty("EMVPIX", null);
		} else {
			tituloEmBaixaVO.setProperty("EMVPIX", emvpix);
		}

		// Template for every new title, taken after the original's own details are applied and
		// before its charges are prorated. New titles therefore start from the full values and are
		// prorated on their own.
		dadosOriginais.tituloBase = (FinanceiroVO) tituloEmBaixaVO.buildClone();

		double vlrTotalOutrosImpostos = 0;
		if (proporcionalizar) {
			// Proporcionaliza os Outros Impostos de acordo com a proporção corrigida.
			ratearOutrosValores(tituloEmBaixaVO);

			// Upserts the original's prorated other-tax rows. The returned total, monthly taxes
			// included, is subtracted when the principal is derived below.
			vlrTotalOutrosImpostos = incluirAlterarOutrosImpostos(tituloEmBaixaVO, false);

			// A rounding correction on a partial share switches session tax calculation off and
			// marks the settlement as partial, so the stored rows are not recomputed on save.
			if ((getProporcaoBaixa(tituloEmBaixaVO) != 1) && tituloEmBaixaVO.containsProperty("HOUVE_AJUSTE_DIFERENCA")) {
				if ("S".equals(tituloEmBaixaVO.asString("HOUVE_AJUSTE_DIFERENCA"))) {
					JapeSessionContext.putProperty("calcular.outros.impostos", "false");
					JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
				}
			}
		}

		// The principal is derived back from the share (see calculaValorDesdobramento). A result
		// of zero or less is rejected just below.
		tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, tituloEmBaixaVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

		// Coverage counter for the credit logic: it starts at the original's settled share and
		// grows with each new title.
		BigDecimal acumuladoBaixa = tituloEmBaixaVO.getVLRBAIXA();
        aplicarInformacoesCartao(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

		if(tituloEmBaixaVO.getVLRDESDOB().doubleValue() <= 0){
			throw SKError.registry(TSLevel.ERROR, "CORE_E01714", new MGEModelException("O valor do desdobramento original não pode ser zero ou negativo!"));
		}

		// Ajusta os juros e a multa embutidos nos títulos gerados a partir da baixa.
		if(ajusteJuroMultaEmbut.isAjustar()) {
			// With a pending title, the embedded interest and fine are split between the original
			// and the pending title, proportionally or giving priority to them depending on the
			// parameter. The pending title's values are then removed from the totals that the
			// later titles share.
			if (pendenciaVO != null) {
				if (paramPropJuroMultaEmbBaixaParcial) {
					ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
					ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
				} else {
					ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
				}
				ajusteJuroMultaEmbut.desconsiderarPendenciaValoresTotais(pendenciaVO);

				if (!lstVariosTipTitulos.isEmpty()) {
					 ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
				}
				atualizarFinanceiro(pendenciaVO);
				ajusteJuroMultaEmbut.addFinanceirosAjustados(pendenciaVO);
			} else {
				ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
			}
			ajusteJuroMultaEmbut.addFinanceirosAjustados(tituloEmBaixaVO);
		}

		//Atualiza as informações que vieram com parâmetro
		configurarCamposBaixa(tituloEmBaixaVO);

		// Card settlements record their TEF data against the original's NUFIN before it is saved.
		if(paramUsaRecebimentoComCartao && tituloEmBaixaVO.asBoolean("RECEBCARTAO") && tituloEmBaixaVO.containsProperty("DADOS_RECEBIMENTO")){
			gravarTEF(tituloEmBaixaVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento) tituloEmBaixaVO.getProperty("DADOS_RECEBIMENTO"));
		}

		// The original is saved here with its share, taxes and links already set. New titles
		// follow in the loop below.
		tituloEmBaixa.setValueObject(tituloEmBaixaVO);

		// The original gets an "X" link when its own excess created credit. Otherwise it gets a
		// plain link only when it had no acerto yet and new titles will share the number.
		if (tituloOriginalBaixado){
			registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
		} else if (CollectionUtils.isEmpty(acertos) && !lstVariosTipTitulos.isEmpty()){
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
        }
		//Executa listeners (momento 1)
		executeListener(1, tituloEmBaixaVO);

		// New titles may still generate credit only when the original did not already create it
		// and its share differs from the calculated amount.
		boolean podeGerarCreditoACompensar = !tituloOriginalBaixado && acumuladoBaixa.doubleValue() != valorCalculadoBaixa;
		BigDecimal vlrAcumulado = BigDecimal.ZERO;

		Iterator ite1 = lstVariosTipTitulos.iterator();
		while (ite1.hasNext()) {

			FinanceiroVO baixaPorTipoTituloVO = (FinanceiroVO) ite1.next();

			// Each new title is a clone of the template with NUFIN, primary key and references
			// cleared, so the clone does not reuse the original's key or related rows.
			FinanceiroVO novoTituloVO = (FinanceiroVO) dadosOriginais.tituloBase.buildClone();
			novoTituloVO.setNUFIN(null);
			((DynamicVO) novoTituloVO).setPrimaryKey(null);
			((DynamicVO) novoTituloVO).clearReferences();

			//Executa listeners para inclusão
			executeListener(0, novoTituloVO);

			aplicaInformacoesTipoTitulo(novoTituloVO, baixaPorTipoTituloVO);

			if (isPix(novoTituloVO)) {
				novoTituloVO.setProperty("EMVPIX", emvpix);
			} else {
				novoTituloVO.setProperty("EMVPIX", null);
			}

			if (isPix(novoTituloVO)) {
				novoTituloVO.setProperty("EMVPIX", emvpix);
			} else {
				novoTituloVO.setProperty("EMVPIX", null);
			}

			if (baixaPorTipoTituloVO.getCODBCO_CMC7() != null) {
				aplicaInformacoesDeCmc7(novoTituloVO, baixaPorTipoTituloVO);
			} else {
				limparInformacoesDeCmc7(novoTituloVO);
			}

			// Copia os rateios do título em baixa para o novo título
			if (rateioVeiculoTituloEmBaixa != null) {

				// The vehicle rateio wins. Clearing rateioTituloEmBaixa also stops later titles
				// and pending titles from copying the income/expense rateio.
				rateioTituloEmBaixa = null;
				novoTituloVO.setRateioVeiculo(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVeiculoTituloEmBaixa));
			} else if (rateioTituloEmBaixa != null) {
				novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
			}

			// With proration, the last entry takes whatever remains of each charge. Without it,
			// every new title gets zero charges, because the original already took them in full.
			if (proporcionalizar) {
				ratearOutrosValores(novoTituloVO, !ite1.hasNext());
			} else {
				ratearOutrosValores(novoTituloVO, 0.0);
			}

			novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), 0.0));

			aplicarInformacoesCartao(novoTituloVO, baixaPorTipoTituloVO);

			novoTituloVO.setVLRCHEQUE(novoTituloVO.getVLRBAIXA());

			// Settlement fields are saved here because they are cleared before the row is created
			// and restored right after.
			BigDecimal valorBaixa = novoTituloVO.getVLRBAIXA();
			BigDecimal topBaixa = novoTituloVO.getCODTIPOPERBAIXA();
			Timestamp dhTopBaixa = novoTituloVO.getDHTIPOPERBAIXA();
			Timestamp dataBaixa = baixaPorTipoTituloVO.getDHBAIXA() == null ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloVO.getDHBAIXA();

			//Movimentação bancaria do título gerados a partir do varios tipos de titulo.
			if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(novoTituloVO)) {
				MovimentoBancarioVO movBancoVO = incluirMovimentoBancario(novoTituloVO, valorBaixa, nossoNumero2NumeroDocumento(novoTituloVO.getNOSSONUM()),
                                                                           dadosBaixa.getDataBaixa(), dataBaixa);
				novoTituloVO.setNUBCO(movBancoVO.getNUBCO());
			}

            boolean gerouCreditoCompensar = Boolean.FALSE;
            boolean gerouAdiantamento = Boolean.FALSE;
			BigDecimal numeroAcertoFreteACompensar = numeroAcertoFrete;
            // Credit bookkeeping per new title. Once the calculated amount is covered, the whole
            // entry becomes an advance (pending expense "A"). The entry that crosses the line is
            // split between settlement and credit, and an exact hit closes further credit.
            if (valorCredito != 0){
                if (! podeGerarCreditoACompensar) {
                    // Coverage already reached, so the entire entry becomes a pending expense
                    // under a new acerto number of type "A".
                    gerouAdiantamento = Boolean.TRUE;
                    //se ja estourou o valor total da baixa utilizado para baixar grava despesa pendente de adiantamento
                    numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);
                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = valorBaixa;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;
                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "A");
                } else if (acumuladoBaixa.add(valorBaixa).doubleValue() > valorCalculadoBaixa) {
                    /*
                     * A diferença gera um crédito e uma despesa pendente
                     */
                    gerouCreditoCompensar = Boolean.TRUE;
                    // Example: calculated 1000, covered 700, entry 500. The excess is 200, which
                    // becomes a credit and a pending expense, and the entry settles 300.
                    BigDecimal vlrDiferenca = (acumuladoBaixa.add(valorBaixa)).subtract(BigDecimal.valueOf(valorCalculadoBaixa));

        			//Sempre sera um novo acerto pois apenas esse momento é gerado novos tipos de titulos a partir do valor de diferença.
        			numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                    CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                    creditoBaixadoParam.nuAcerto = numeroAcertoFreteACompensar;
                    creditoBaixadoParam.finVOVariosTitulos = novoTituloVO;
                    creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                    creditoBaixadoParam.vlrCheque =novoTituloVO.getVLRBAIXA();
                    creditoBaixadoParam.ehVariosTipTitulos = Boolean.TRUE;
                    creditoBaixadoParam.nuBco  = novoTituloVO.getNUBCO();
                    creditoBaixadoParam.dhBaixa = dataBaixa;
                    creditoBaixadoParam.nossoNum = novoTituloVO.getNOSSONUM();

                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = vlrDiferenca;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;

                    FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                    registraAcertoFrete(creditoVO, numeroAcertoFreteACompensar, "X");

                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "X");

                    valorBaixa = BigDecimal.valueOf(valorCalculadoBaixa).subtract(acumuladoBaixa);

                    podeGerarCreditoACompensar = Boolean.FALSE;

                } else if ((podeGerarCreditoACompensar) && (acumuladoBaixa.add(valorBaixa).doubleValue() == valorCalculadoBaixa)) {
                    // The entry lands exactly on the calculated amount, so any later entry becomes
                    // an advance.
                    podeGerarCreditoACompensar = Boolean.FALSE;
                }
            }

			acumuladoBaixa = acumuladoBaixa.add(valorBaixa);
			// The row is inserted without settlement fields, and the later setValueObject writes
			// them with the values saved above.
			novoTituloVO.setVLRBAIXA(null);
            novoTituloVO.setCODTIPOPERBAIXA(null);
            novoTituloVO.setDHTIPOPERBAIXA(null);
            novoTituloVO.setDHBAIXA(null);

			novoTituloVO.setCODUSU(usuarioLogado);

			// The cheque date is a transient property and would be lost when the created VO is
			// rewrapped, so it is kept here and set again.
			Object dtCheque = null;
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque() && novoTituloVO.containsProperty("DTCHEQUE_CMC7")) {
				dtCheque = novoTituloVO.getProperty("DTCHEQUE_CMC7");
			}

			PersistentLocalEntity novoTitulo = dwfFacade.createEntity("Financeiro", novoTituloVO);
			novoTituloVO = (FinanceiroVO)((DynamicVO) novoTitulo.getValueObject()).wrapInterface(FinanceiroVO.class);

			if (dtCheque != null) {
				novoTituloVO.setAceptTransientProperties(true);
				novoTituloVO.setProperty("DTCHEQUE_CMC7", dtCheque);
			}

			// Adds the new NUFIN for printing, card receipt and Pix reconciliation.
			lstTitulosEmBaixa.add(novoTituloVO.getNUFIN());

            novoTituloVO.setDHBAIXA(dataBaixa);
            novoTituloVO.setCODTIPOPERBAIXA(topBaixa);
            novoTituloVO.setDHTIPOPERBAIXA(dhTopBaixa);
            novoTituloVO.setVLRBAIXA(valorBaixa);

			// Gives the new title a copy of the original's approval for the payment-authorisation
			// event when its TOP requires one.
			copiaLiberacoesEvento24(novoTituloVO);

			double vlrTotalOutrosImpostosTit = 0;
			if (proporcionalizar) {

				// The last title takes the principal that remains, so the parts add up exactly.
				// For example, a total of 1000, 400 on the original and 350 on earlier titles
				// leaves 250.
				if (!ite1.hasNext()){
					//Ultima modificao do desdobramento para não estourar os 100% ou ficar com 99,99%
					BigDecimal vlrDesdobUltimoTitulo = BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()).subtract(tituloEmBaixaVO.getVLRDESDOB()).subtract(vlrAcumulado);
					novoTituloVO.setVLRDESDOB(vlrDesdobUltimoTitulo);
				}

				// Copies the original's PROPORCAO onto the new title so its other taxes use the
				// same por dentro proportion.
				if (baixaPorTipoTituloOriginalVO.containsProperty("PROPORCAO") && baixaPorTipoTituloVO.getProperty("PROPORCAO") != null) {
					novoTituloVO.setAceptTransientProperties(true);
					novoTituloVO.setProperty("PROPORCAO", baixaPorTipoTituloOriginalVO.asBigDecimalOrZero("PROPORCAO"));
				}

				// Sums only the titles before the last one. The last title's principal is derived
				// from this total above.
				vlrTotalOutrosImpostosTit = incluirAlterarOutrosImpostos(novoTituloVO, !ite1.hasNext());
				// Acumulando os valores do desdobramento dos títulos
				if(ite1.hasNext()){
                    vlrAcumulado = vlrAcumulado.add(novoTituloVO.getVLRDESDOB());
				}
			}

			// The principal is derived back from the new title's amount and its taxes, as was done
			// for the original.
			novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostosTit));

			calculaInssIrpf(novoTituloVO);

			if(ajusteJuroMultaEmbut.isAjustar()) {
				ajusteJuroMultaEmbut.ajustarProporcional(novoTituloVO);
				ajusteJuroMultaEmbut.addFinanceirosAjustados(novoTituloVO);
			}

			configurarCamposBaixa(novoTituloVO);

			if(paramUsaRecebimentoComCartao && novoTituloVO.asBoolean("RECEBCARTAO") && baixaPorTipoTituloVO.containsProperty("DADOS_RECEBIMENTO")){
				gravarTEF(novoTituloVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento) baixaPorTipoTituloVO.getProperty("DADOS_RECEBIMENTO"));
			}

			novoTitulo.setValueObject(novoTituloVO);

			// Registrar o desdobramento para compor o valor da divisão do TCBINT
			financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(novoTituloVO.asBigDecimal("NUFIN"), novoTituloVO.asDouble("VLRDESDOB"), Boolean.TRUE));

			// The acerto type follows what the credit logic did for this entry: "A" advance, "X"
			// credit, or a plain "P" link.
			if (gerouAdiantamento) {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "A");
			} else if (gerouCreditoCompensar) {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "X");
			} else {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar);
			}
			//Executa listeners (momento 1)
			executeListener(1, novoTituloVO);
		}

		// After all titles are done, any cent left over by rounding embedded interest and fine
		// goes to the original, which is saved again.
		if (ajusteJuroMultaEmbut.isAjustar() && ajusteJuroMultaEmbut.ajustarDiferencaArredondamento(tituloEmBaixaVO)) {
			atualizarFinanceiro(tituloEmBaixaVO);
		}

		// Divide o TCBINT entre os títulos da baixa
		CalculoValorPresente.divideTCBINT(dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa, vlrDesdobOriginalTitBaixa);
	}

    /**
     * With no pending amount, each entry's tax base includes its share of the non-principal
     * components. For example, VLRBAIXA 300 of a 1000 total with components of −50 gives 300 − 15
     * = 285. A zero total makes the division throw.
     */
    private BigDecimal getValorBaseImposto(FinanceiroVO vo) {
        if(dadosBaixa.getDadosPendencia().getVlrTotal() == 0.0d) {
            BigDecimal vlrBaixa = BigDecimal.valueOf( dadosBaixa.getValoresBaixa().getVlrTotal() );
            BigDecimal indice = vo.getVLRBAIXA().divide(vlrBaixa, mathCtx);
            return vo.getVLRBAIXA().add(getValoresCompoemBaixa().multiply(indice));
        }
        return vo.getVLRBAIXA();
    }

    /**
     * Discount and card fee minus fines, interest and notary fees, that is, what separates the
     * paid amount from the principal.
     */
    private BigDecimal getValoresCompoemBaixa() {
        double valoresCompoemBaixa = dadosBaixa.getValoresBaixa().getVlrDesconto() - dadosBaixa.getValoresBaixa().getVlrMulta()
                - dadosBaixa.getValoresBaixa().getVlrMultaNeg() - dadosBaixa.getValoresBaixa().getVlrDespesasCartorio()
                - dadosBaixa.getValoresBaixa().getVlrJuros() - dadosBaixa.getValoresBaixa().getVlrJurosNeg()
                + dadosBaixa.getValoresBaixa().getTaxaAdm();

        return BigDecimal.valueOf(valoresCompoemBaixa);
    }

    /**
     * Por dentro recalculation applies only to stock-origin titles that have stored other-tax
     * rows, none of them typed manually.
     */
    private boolean recalculaOutrosImpostosPorDentro() throws Exception {
        //verifica se existe impostos ao criar pendencia na baixa parcial, observando as condicoes
        boolean temImposto = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFIMF", "NUFIN = ?", new Object[]{tituloEmBaixaVO.getNUFIN()})).intValue() > 0;
        if (ESTOQUE.equals(tituloEmBaixaVO.getORIGEM()) && temImposto) {
            boolean temImpostoDigitado = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFIMF", "DIGITADO = 'S' AND NUFIN = ?", new Object[]{tituloEmBaixaVO.getNUFIN()})).intValue() > 0;//verificar se tem impostos digitados manualmente
            if (!temImpostoDigitado){
                return true;
            }
        }

        return false;
    }

    /**
     * When the new title's settlement TOP is an active payable TOP whose latest version has a
     * positive approval minimum, the first approval of the original title for that event is cloned
     * onto the new NUFIN, with the new title's amount as both current and liberated value.
     */
    private void copiaLiberacoesEvento24(FinanceiroVO novoTituloVO) throws Exception {
        //Avalia se TOP de baixa exige liberação de cliente
        StringBuffer where = new StringBuffer();
        where.append(" this.CODTIPOPER = ? ");
        where.append(" AND this.TIPMOV = 'G' ");
        where.append(" AND this.ATIVO = 'S' ");
        where.append(" AND this.VLRMINAP > 0 ");
        where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
        where.append("                     FROM TGFTOP T2");
        where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

        Collection<DynamicVO> tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), novoTituloVO.getCODTIPOPERBAIXA()));

        if (!tipoOperacao.isEmpty()) {

            //Avalia se foi liberado o limite de crédito para o título para copiar para a baixa (nova devolução)
            Collection<DynamicVO> liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{tituloEmBaixaVO.getNUFIN(), "TGFFIN", BigDecimal.valueOf(24)}));

            if (liberacoes != null && !liberacoes.isEmpty()) {

                //Utiliza a primeira encontrada para gerar uma nova para o título de baixa (nova devolução)
                DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
                DynamicVO newLiberacaoVO = liberacaoVO.buildClone();
                newLiberacaoVO.setProperty("NUCHAVE", novoTituloVO.getNUFIN());
                newLiberacaoVO.setProperty("VLRATUAL", novoTituloVO.getVLRBAIXA());
                newLiberacaoVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRBAIXA());

                //Libera limite de crédito para o novo título criado
                dwfFacade.createEntity("LiberacaoLimite", (EntityVO) newLiberacaoVO);
            }
        }
    }

    /**
     * Settles the current title as a single payment. It writes or links the bank movement, sets
     * VLRBAIXA and VLRCHEQUE, creates a pending title or credit titles as decided by
     * preparaValorLiquido, writes monthly and daily taxes and INSS/IRPF, saves the title, splits
     * TCBINT and, when filtered, adds the anticipation fee revenue.
     */
    private void baixaConvencional(Boolean antecipacao) throws Exception {
        executeListener(0, tituloEmBaixaVO);

        BigDecimal valorBaixa = BigDecimalUtil.getRounded(valorLiquidoBaixa, 2);
        // A negative net amount is accepted only when the title's history is exactly "TROCO".
        if (valorBaixa.doubleValue() < 0 && (tituloEmBaixaVO.asString("HISTORICO") == null || !"TROCO".equals(tituloEmBaixaVO.asString("HISTORICO")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01715", new MGEModelException("Valor da Baixa não pode ser menor que zero!"));
        }

        DadosBaixa.DadosBancarios dadosBancarios = this.dadosBaixa.getDadosBancarios();
        // In the conventional path, the isGerarMBCTitRecAgrupados flag decides whether a new bank
        // movement is created. Without it, the movement number already given in the data is
        // reused, if any.
        if (ehBaixaConvencional) {
            if (dadosBaixa.isIncluirMovimentoBancario()) {
                if (!dadosBaixa.isGerarMBCTitRecAgrupados()) {
                    if (dadosBaixa.getNuBco() != null) {
                        tituloEmBaixaVO.setNUBCO(dadosBaixa.getNuBco());
                    }
                } else {
                    MovimentoBancarioVO movBancoVO;
                    if (dadosBaixa.getDtMovBancario() != null && dadosBaixa.isBaixaAutomatica()) {
                        movBancoVO = this.incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), dadosBaixa.getDataBaixa());
                    } else {
                        movBancoVO = this.incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), dadosBaixa.getDataBaixa());
                    }

                    tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
                }
            }
        } else {
            // Grouped settlements share the group's movement and, outside the automatic
            // settlement, the group's acerto number.
            tituloEmBaixaVO.setNUBCO(nuBanco);
            if (!baixandoPelaBaixaAutomatica) {
                registraAcertoFrete(tituloEmBaixaVO, numFre);
            }
        }
        tituloEmBaixaVO.setVLRBAIXA(valorBaixa);

        // Grouped automatic settlements record the absolute group total as the cheque value;
        // others record the net amount.
        double vlrBaixa = (dadosBaixa.isBaixaAutomatica() && !ehBaixaConvencional) ?
                BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(dadosBaixa.getTotalBaixaAgrupada()).abs().doubleValue(), 2).doubleValue()
                : valorLiquidoBaixa;

        // With change, the cheque value is what was handed over. For example, 980 settled plus 20
        // of change gives a VLRCHEQUE of 1000.
        if (valorTroco > 0) {
            validarTipoTituloCartao(tituloEmBaixaVO);
            validarTipoTituloCheque(tituloEmBaixaVO);
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa + valorTroco));
        } else {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa));
        }
        tituloEmBaixaVO.setDHBAIXA(dadosBaixa.getDataBaixa());

        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();
        // Shortfall path: the title settles its part and a new open title carries valorPendencia.
        if (valorPendencia > 0) {

            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
            BigDecimal numeroAcertoFrete = BigDecimal.ZERO;

            AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);

            // Stock-origin titles without manually typed taxes get their other taxes recomputed on
            // the settled principal, and the recomputed rows travel with the VO as
            // ImpostoFinanceiro.
            boolean temImpostoDigitado = NativeSql.getBigDecimal("COUNT(1)", "TGFIMF", "DIGITADO = 'S' AND NUFIN = ?", tituloEmBaixaVO.asBigDecimal("NUFIN")).intValue() > 0;
            if("E".equals(tituloEmBaixaVO.getORIGEM()) && !temImpostoDigitado) {
                tituloEmBaixaVO.setVLRDESDOB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()));
                final OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloEmBaixaVO, dadosBaixa.getValoresBaixa().getVlrOriginal());
                impHelpper.removerImpostoValorMinimo();
                Collection outrosImpostos = impHelpper.calcularOutrosImpostos();
                BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
                for (Object impostoFinanceiro : outrosImpostos) {
                    DynamicVO impostoFinanceiroVO = (DynamicVO) impostoFinanceiro;
                    vlrOutrosImpostos = vlrOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
                }
                tituloEmBaixaVO.setProperty("ImpostoFinanceiro", outrosImpostos);
                dadosBaixa.getImpostos().setOutrosImpostos(vlrOutrosImpostos.doubleValue());
            }

            // The settled principal is derived back from the net amount and the other taxes.
            tituloEmBaixaVO.setVLRDESDOB(
                calculaValorDesdobramento(
                    tituloEmBaixaVO,
                    valorLiquidoBaixa,
                    this.dadosBaixa.getImpostos().getOutrosImpostos()
                )
            );

            DynamicVO pendenciaVO = null;
            if (incluiAcertoFrete) {

                //Quando quando for acerto de frete, vamos validar se já existe algum título com mesmo número de acerto de frete para não permitir duplicidade de pendências.
                Collection acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                // An existing acerto is reused so the pending title does not start a second one.
                // The original is linked only when it had none.
                numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);

                if (CollectionUtils.isEmpty(acertos)) {
                    registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
                }
            } else {
                pendenciaVO = incluirPendencia(tituloEmBaixaVO);
            }

            // The embedded interest and fine are split between the settled title and the pending
            // one, and the pending row is saved again with them.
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
        } else if (valorCredito != 0) {

            tituloEmBaixaVO.setVLRBAIXA(tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCredito)));
            carregarPreferenciasCredCompensar();
            BigDecimal numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");

            CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
            creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
            creditoBaixadoParam.finVOVariosTitulos = null;
            creditoBaixadoParam.vlrDesdob = BigDecimal.valueOf(valorCredito);
            creditoBaixadoParam.vlrCheque = tituloEmBaixaVO.getVLRCHEQUE();
            creditoBaixadoParam.ehVariosTipTitulos = false;
            creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
            creditoBaixadoParam.dhBaixa = dadosBaixa.getDataBaixa();
            creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

            DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();

            despesaPendenteParam.nuAcerto = numeroAcertoFrete;
            despesaPendenteParam.vlrDesdob = BigDecimal.valueOf(valorCredito);
            despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
            despesaPendenteParam.ehVariosTipTitulos = false;

            FinanceiroVO creditoVO =  gerarCreditoBaixado(creditoBaixadoParam);
            registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");
            FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
            registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");
        }

        // Taxes and INSS/IRPF are computed after the amounts and pending title are fixed, because
        // they read the final VLRBAIXA and principal.
        incluirOutrosImpostosMensais(tituloEmBaixaVO);
        incluirOutrosImpostosDiarios(tituloEmBaixaVO);
        calculaInssIrpf(tituloEmBaixaVO);

        // Anticipations drop the exchange variation, restoring the principal from the data, and
        // clear the cheque value.
        if (antecipacao != null && antecipacao.booleanValue()) {
            if(tituloEmBaixaVO.getVLRVARCAMBIAL() != null){
                tituloEmBaixaVO.setVLRVARCAMBIAL(null);
                tituloEmBaixaVO.setVLRDESDOB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()));
            }
            tituloEmBaixaVO.setVLRCHEQUE(null);
        }
        tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // The whole principal being split is the settled part plus the pending remainder.
        CalculoValorPresente.divideTCBINT(
                dadosBaixa.getDataBaixa(),
                tituloEmBaixaVO,
                financeirosBaixa,
                tituloEmBaixaVO.asDouble("VLRDESDOB") + valorPendencia
        );

        if (dadosBaixa.isTemFiltroAntecipacaoBx()) {
            incluirReceitaDaAntecipacao();
        }

        executeListener(1, tituloEmBaixaVO);
    }

    /**
     * Recomputes INSS and IRPF on the given title with a fresh calculator; no settlement date is
     * passed.
     */
    private void calculaInssIrpf(FinanceiroVO tituloVO) throws Exception {
        CalculoInssIrpf calculoImposto = new CalculoInssIrpf();
        calculoImposto.calculaInssIrpf(tituloVO);
    }

    /**
     * Creates the credit title (RECDESP 1) that receives the excess, already settled for
     * vlrDesdob. With split titles and no movement it writes its own bank movement; the cashier
     * movement is recorded after creation. Listeners 4 and 5 surround the creation.
     */
    private FinanceiroVO gerarCreditoBaixado(CreditoBaixadoParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal nuBco = param.nuBco;
        FinanceiroVO finVOVariosTitulos = param.finVOVariosTitulos;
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
        executeListener(4, financeiroVO);

        // With split titles and no movement yet, a receivable movement for the credit is written
        // on the settlement account with the entry's history and settlement date as predate.
        if (ehVariosTipTitulos && BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {
            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO)dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setHISTORICO(finVOVariosTitulos.getHISTORICO());
            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(BigDecimal.ONE);
            movBancoVO.setDTALTER(TimeUtils.getNow());
            movBancoVO.setCODTIPOPER(financeiroVO.getCODTIPOPER());
            movBancoVO.setDHTIPOPER(financeiroVO.getDHTIPOPER());
            BigDecimal codCtaBcoInt  = this.dadosBaixa.getDadosBancarios().getCodConta();
            movBancoVO.setCODCTABCOINT(codCtaBcoInt);
            movBancoVO.setCODLANC(this.dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setDTLANC(TimeUtils.clearTime(this.dadosBaixa.getDataBaixa()));
            movBancoVO.setPREDATA(finVOVariosTitulos.getDHBAIXA());
            movBancoVO.setCONCILIADO("N");
            DynamicVO contaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoInt });
            if (BigDecimalUtil.getValueOrZero(contaVO.asBigDecimal("CODMOEDA")).intValue() != 0) {
                // Currency accounts store the value in currency units. For example, 550 at
                // VLRMOEDABAIXA 5.5 is written as 100.00.
                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(vlrDesdob.divide(finVOVariosTitulos.getVLRMOEDABAIXA(), mathCtx), 2));
                movBancoVO.setVLRMOEDA(finVOVariosTitulos.getVLRMOEDABAIXA());
            } else {
                movBancoVO.setVLRLANC(vlrDesdob);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }
            movBancoVO = (MovimentoBancarioVO)((DynamicVO) dwfFacade.createEntity("MovimentoBancario", movBancoVO).getValueObject()).wrapInterface(MovimentoBancarioVO.class);
            financeiroVO.setProperty("NUBCO", movBancoVO.getNUBCO());
        } else {
            financeiroVO.setProperty("NUBCO", nuBco);
        }

        // The acerto number doubles as the duplicate number, so the credit can be traced to its
        // acerto.
        financeiroVO.setNUMDUPL(nuAcerto);
        financeiroVO.setRECDESP(BigDecimal.ONE);

        financeiroVO.setDHBAIXA(param.dhBaixa);
        financeiroVO.setCODTIPOPERBAIXA(BigDecimalUtil.getValueOrZero(this.dadosBaixa.getDadosAdicionais().getCodTipoOperacao()));
        financeiroVO.setCODEMPBAIXA(BigDecimalUtil.getValueOrZero(financeiroVO.getCODEMP()));
        financeiroVO.setCODUSUBAIXA(this.usuarioLogado);

        financeiroVO.setVLRBAIXA(vlrDesdob);
        financeiroVO.setVLRCHEQUE(param.vlrCheque);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        //Seta a ordem de carga no titulo gerado na baixa pois o mesmo referencia o mesmo que gerou a baixa.
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());

        PersistentLocalEntity persistentCredito = dwfFacade.createEntity("Financeiro" , (EntityVO) financeiroVO);

        CaixaHelper.validarContaBancaria(financeiroVO.getCODCTABCOINT(), usuarioLogado);
        CaixaHelper.gravarMovimentoCaixa(financeiroVO.getNUFIN(), financeiroVO.getRECDESP(), financeiroVO.getNUBCO(), "F", financeiroVO.getVLRBAIXA(), usuarioLogado);

        DynamicVO creditoVO = (DynamicVO)persistentCredito.getValueObject();
        executeListener(5, creditoVO);
        return (FinanceiroVO)creditoVO.wrapInterface(FinanceiroVO.class);

    }

    /**
     * Builds, without saving, a title template for credit and pending-expense titles. It draws a
     * new NUFIN immediately, copies company, partner, currency and contact from the title being
     * settled, zeroes all charges and taxes, dates it on the settlement day and applies the
     * credit-to-compensate TOP, nature, project and cost centre.
     */
    private FinanceiroVO criaFinanceiro() throws Exception {
        FinanceiroVO financeiroVO = (FinanceiroVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
        Timestamp dhAtual = TimeUtils.getNow();
        FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
        BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfFacade.getDAOInstance("Financeiro"), dwfFacade.getJdbcWrapper(),
            null));
        financeiroVO.setNUFIN(nuFin);
        financeiroVO.setCODEMP(tituloEmBaixaVO.getCODEMP());
        financeiroVO.setDTNEG(TimeUtils.clearTime(dadosBaixa.getDataBaixa()));
        financeiroVO.setDTENTSAI(financeiroVO.getDTNEG());
        financeiroVO.setDTVENCINIC(financeiroVO.getDTNEG());
        financeiroVO.setDTVENC(financeiroVO.getDTNEG());
        financeiroVO.setCODPARC(tituloEmBaixaVO.getCODPARC());
        financeiroVO.setCODVEND(BigDecimal.ZERO);
        financeiroVO.setCODMOEDA(tituloEmBaixaVO.getCODMOEDA());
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
        financeiroVO.setCODUSU(usuarioLogado);
        financeiroVO.setHISTORICO("Compensação NUFIN=" + tituloEmBaixaVO.getNUFIN());
        financeiroVO.setCODTIPTIT(codTipTitCompCredito);
        financeiroVO.setProperty("VLRFATCARTAO", tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", tituloEmBaixaVO.asBigDecimal("NUFTC"));

        // Copia o contato do título original para o crédito a compensar
        if (tituloEmBaixaVO.asBigDecimal("CODCONTATO") != null) {
            financeiroVO.setCODCONTATO(tituloEmBaixaVO.getCODCONTATO());
        }

        // Recupera a TOP que será usada na criação do título de crédito de pagamento
        boolean configurado = true;
        // Throws when all four credit-to-compensate preferences are zero or missing. Any single
        // one set lets the method continue.
        if (BigDecimalUtil.getValueOrZero(codTipoPerCredCompensar).intValue() == 0
                && BigDecimalUtil.getValueOrZero(codNatCredCompensar).intValue() == 0 && BigDecimalUtil.getValueOrZero(codProjCredCompensar).intValue() == 0
                && BigDecimalUtil.getValueOrZero(codCencusCredCompensar).intValue() == 0) {
            configurado = false;
        }
        if (!configurado) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01716", new Exception("As Preferências para Crédito a Compensar não foram configuradas."));
        }
        // Takes the latest TOP version not after the title's settlement date, ignoring entity
        // criteria. No version means the configured TOP is unusable, so it throws.
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER "
                + "AND T.DHALTER <= ?)", new Object[] { codTipoPerCredCompensar, tituloEmBaixaVO.getDHBAIXA() });
        finder.setIgnoreEntityCriteria(true);
        Collection tiposOperacao = dwfFacade.findByDynamicFinderAsVO(finder);
        if (tiposOperacao.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01717", new Exception("TOP informada nas Preferências para Crédito a Compensar não encontrada."));
        }

        financeiroVO.setCODTIPOPER(codTipoPerCredCompensar);

        financeiroVO.setDESDOBDUPL("ZZ");
        financeiroVO.setCODTIPOPER(codTipoPerCredCompensar);
        financeiroVO.setDHTIPOPER(((DynamicVO) tiposOperacao.iterator().next()).asTimestamp("DHALTER"));

        financeiroVO.setCODNAT(codNatCredCompensar);
        financeiroVO.setCODPROJ(codProjCredCompensar);
        financeiroVO.setCODCENCUS(codCencusCredCompensar);
        // The new NUFIN is also used as the note number.
        financeiroVO.setNUMNOTA(nuFin);
        return financeiroVO;
    }

    /**
     * Creates the open expense (RECDESP −1, nothing settled) that balances a credit or advance,
     * linked to the acerto through NUCOMPENS and NUMDUPL when the number is non-zero.
     * executeListener is called with 2 before creation and 3 after.
     */
    private FinanceiroVO gerarDespesaPendente(DespesaPendenteParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;

        String nossoNum = null;
        // Com vários tipos de título, usa o nosso número do parâmetro ou, na falta dele, o original da baixa
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = dadosBaixa.getNossoNumOrig();
            }
        } else {
            // Com um só tipo de título, usa o nosso número do parâmetro
            nossoNum = param.nossoNum;
        }

        FinanceiroVO financeiroVO = criaFinanceiro();
        executeListener(2, financeiroVO);
        financeiroVO.setRECDESP(BigDecimal.ONE.negate());
        financeiroVO.setVLRBAIXA(BigDecimal.ZERO);
        financeiroVO.setVLRCHEQUE(BigDecimal.ZERO);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());
        financeiroVO.setProperty("VLRFATCARTAO", tituloEmBaixaVO.asBigDecimal("VLRFATCARTAO"));
        financeiroVO.setProperty("NUFTC", tituloEmBaixaVO.asBigDecimal("NUFTC"));

        if (BigDecimalUtil.getValueOrZero(nuAcerto).intValue() != 0) {
            financeiroVO.setNUCOMPENS(BigDecimalUtil.getValueOrZero(nuAcerto));
            financeiroVO.setNUMDUPL(BigDecimalUtil.getValueOrZero(nuAcerto));
        }

        PersistentLocalEntity persistentDespesa = dwfFacade.createEntity("Financeiro", financeiroVO);
        DynamicVO pendenciaVO = (DynamicVO) persistentDespesa.getValueObject();
        executeListener(3, pendenciaVO);
        return (FinanceiroVO) pendenciaVO.wrapInterface(FinanceiroVO.class);
    }

    /**
     * Per-user credit-to-compensate preferences. They must be loaded before criaFinanceiro.
     */
    private void carregarPreferenciasCredCompensar() throws Exception {
        codTipoPerCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.tipo.operacao", usuarioLogado.intValue());
        codNatCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.natureza", usuarioLogado.intValue());
        codProjCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.projeto", usuarioLogado.intValue());
        codCencusCredCompensar = (BigDecimal) MGECoreParameter.getParameter("fin.credito.a.compensar.centro.resultado", usuarioLogado.intValue());
        codTipTitCompCredito = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito", usuarioLogado.intValue());
    }

    /**
     * Creates a revenue title for the anticipation fee and settles it at once. The fee comes from
     * the first AdiantamentoBaixaFinanceiro row of the title; a missing row throws, and a fee of 0
     * creates nothing. Both the title and the revenue are linked under one acerto of type "N".
     */
    private void incluirReceitaDaAntecipacao() throws Exception {
        DynamicVO adiantamentoVO = null;
        // Busca a antecipação de baixa do título para obter a taxa
        FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?", new Object[] { tituloEmBaixaVO.asBigDecimal("NUFIN") });
        finderAdiantamento.setMaxResults(-1);
        Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);

        // Sem antecipação registrada não há como lançar a receita
        if (adiantamentos.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01718",
                    new Exception("O título de número único " + tituloEmBaixaVO.asBigDecimal("NUFIN")
                            + " não foi encontrado na Antecipação de Baixa para o lançamento da receita."));
        }
       
        adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
        

        // Se não houver taxa, não criar receita
        if (adiantamentoVO.asBigDecimal("VLRTAXA").doubleValue() == 0) {
            // A zero fee means no revenue title, no movement and no acerto link.
            return;
        }
        // The revenue starts as a clone of the settled title with key and references cleared, then
        // gets the anticipation TOP, type, nature and cost centre, today's dates and the fee as
        // principal.
        FinanceiroVO receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) tituloEmBaixaVO).buildClone();
        receitaAdiantamentoBxVO.setNUFIN(null);
        ((DynamicVO) receitaAdiantamentoBxVO).setPrimaryKey(null);
        ((DynamicVO) receitaAdiantamentoBxVO).clearReferences();
        Timestamp agora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

        receitaAdiantamentoBxVO.setRECDESP(BigDecimal.ONE);
        receitaAdiantamentoBxVO.setDTNEG(agora);
        receitaAdiantamentoBxVO.setDTVENC(agora);
        receitaAdiantamentoBxVO.setDTVENCINIC(agora);
        receitaAdiantamentoBxVO.setNUNOTA(null);

        DynamicVO codTipoPerAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setCODTIPOPER(dadosBaixa.getAntBxTop());
        receitaAdiantamentoBxVO.setDHTIPOPER(codTipoPerAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setCODTIPTIT(dadosBaixa.getAntBxTipTit());
        receitaAdiantamentoBxVO.setCODNAT(dadosBaixa.getAntBxNatureza());
        receitaAdiantamentoBxVO.setCODCENCUS(dadosBaixa.getAntBxCenCus());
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

        DynamicVO codTopBaixaAntBxVO = buscaTipoOperacao(dadosBaixa.getAntBxTopBaixa());

        MovimentoBancarioVO movBancoVO = null;
        // Single settlements write their own fee movement; grouped ones use the movement created
        // once in baixaAgrupada.
        if (ehBaixaConvencional) {
            movBancoVO = incluirMovimentoBancarioAntBx(adiantamentoVO.asBigDecimal("VLRTAXA"), dadosBaixa.getAntBxTopBaixa(), codTopBaixaAntBxVO
                    .asTimestamp("DHALTER"), agora, BigDecimal.ZERO, agora);

            receitaAdiantamentoBxVO.setNUBCO(movBancoVO.getNUBCO());
        } else {
            receitaAdiantamentoBxVO.setNUBCO(nuBcoReceitaAntecipaBx);
        }

        PersistentLocalEntity receitaAdiantamentoBx = dwfFacade.createEntity("Financeiro", receitaAdiantamentoBxVO);
        receitaAdiantamentoBxVO = (FinanceiroVO) ((DynamicVO) receitaAdiantamentoBx.getValueObject()).wrapInterface(FinanceiroVO.class);
        // The revenue is created unsettled and then settled for the full fee with the settlement
        // TOP and today's date.
        receitaAdiantamentoBxVO.setCODTIPOPERBAIXA(dadosBaixa.getAntBxTopBaixa());
        receitaAdiantamentoBxVO.setDHTIPOPERBAIXA(codTopBaixaAntBxVO.asTimestamp("DHALTER"));
        receitaAdiantamentoBxVO.setDHBAIXA(agora);
        receitaAdiantamentoBxVO.setVLRBAIXA(adiantamentoVO.asBigDecimal("VLRTAXA"));
        receitaAdiantamentoBx.setValueObject(receitaAdiantamentoBxVO);
        // Vincula o título e a receita num mesmo acerto de frete
        BigDecimal numFreAnt;
        if (ehBaixaConvencional) {
            numFreAnt = getProximoNumeroAcertoFrete(dwfFacade);
        } else {
            numFreAnt = numFreAntecipaBx;
        }
        // The original title is linked without NUFINORIG, and the revenue points back to the
        // original through NUFINORIG.
        registraAcertoFreteAntBx(numFreAnt, tituloEmBaixaVO.getNUFIN(), null);
        registraAcertoFreteAntBx(numFreAnt, receitaAdiantamentoBxVO.getNUFIN(), tituloEmBaixaVO.getNUFIN());
    }

    /**
     * Writes a receivable bank movement for the anticipation fee using the account, lancamento and
     * history from the anticipation preferences in dadosBaixa.
     */
    private MovimentoBancarioVO incluirMovimentoBancarioAntBx(BigDecimal vlrLanc, BigDecimal codTipoPer, Timestamp dhTipoper, Timestamp dtLanc, BigDecimal numDoc, Timestamp dtAlter) throws Exception {
        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
        movBancoVO.setORIGMOV("F");
        movBancoVO.setVLRLANC(vlrLanc);
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setDHTIPOPER(dhTipoper);
        movBancoVO.setDTLANC(dtLanc);
        movBancoVO.setCODLANC(dadosBaixa.getAntBxLancBaixa());
        movBancoVO.setCODCTABCOINT(dadosBaixa.getAntBxContaBaixa());
        movBancoVO.setHISTORICO(dadosBaixa.getAntBxHistBaixa());
        movBancoVO.setRECDESP(BigDecimal.ONE);
        movBancoVO.setNUMDOC(numDoc);
        movBancoVO.setCODUSU(usuarioLogado);
        movBancoVO.setDTALTER(dtAlter);

        PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);


        return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);

    }

  /**
   * Copy of one stored other-tax row, taken before proration. valorCalculado and baseCalculada sum
   * the prorated parts already given to earlier split titles, so the last title can take the exact
   * remainder.
   */
  private static class OutrosImpostos
  {
    BigDecimal aliquota;
    BigDecimal base;
    BigDecimal codImp;
    String digitado;
    BigDecimal tipImp;
    BigDecimal valor;

    BigDecimal valorCalculado;
    BigDecimal baseCalculada;

		public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
			OutrosImpostos outrosImpostos = new OutrosImpostos();
			outrosImpostos.codImp  = impVO.getCODIMP();
			outrosImpostos.tipImp = impVO.getTIPIMP();
			outrosImpostos.digitado = impVO.getDIGITADO();
			outrosImpostos.aliquota = impVO.getALIQUOTA();
			outrosImpostos.base = impVO.getBASE();
			outrosImpostos.valor = impVO.getVALOR();
			return outrosImpostos;
		}
  }

  /**
   * Método para cálculo do valor da baixa do título
   */
  public static double calculaValorBaixa( DadosBaixa dadosBaixa, double vlrDesdob, double totalOutrosImpostos, int moeda )
  {
    // Returns the amount a title settles for, rounded to 2 places. Formula: principal + vendor +
    // notary fees − discount − card fee (+ variation with a pending amount and a currency or the
    // parameter flag) + interest and fine when incluso + negotiated interest and fine − liberated
    // interest and fine − retained IRRF, ISS and INSS + other taxes + monthly taxes. Example:
    // principal 1000, discount 50, incluso interest 20 and fine 10, IRRF 15, other taxes −30 gives
    // 935.
    DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
    DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
    double valorCalculado = 0;

    try
    {
      double vlrDespesaCartorio = valoresBaixa.getVlrDespesasCartorio();

      // While interest is being calculated, notary fees stay in the base only when
      // mgecom.desp.cartorio.incide.baixa.financeiro is on.
      if( dadosBaixa.isCalculoJuro() )
      {
        boolean despBaiFin = (Boolean) MGECoreParameter.getParameter( "mgecom.desp.cartorio.incide.baixa.financeiro" );

        if( ! despBaiFin )
        {
          vlrDespesaCartorio = 0;
        }
      }

      double valorPendencia = BigDecimalUtil.getRoundedDouble( dadosBaixa.getDadosPendencia().getVlrTotal(), 2 );
      boolean usaMeldariaCivil =  (Boolean) MGECoreParameter.getParameter( "fin.utiliza.sankhyacivil" );
      // With no pending amount, a foreign currency or MeldariaCivil replaces the caller's vlrDesdob
      // with the one held in dadosBaixa.
      if( valorPendencia == 0 && (temMoeda( moeda ) || usaMeldariaCivil) )
      {
        // With no pending amount, a foreign currency or the parameter flag makes the data's
        // principal (variation included) replace the caller's vlrDesdob.
        vlrDesdob = valoresBaixa.getVlrDesdob();
      }

      // With this parameter during the interest calculation, the base is the principal alone. The
      // retained taxes and other taxes at the end are skipped too.
      boolean usaDesdobCalcJuroMulta = dadosBaixa.isCalculoJuro() && (Boolean) MGECoreParameter.getParameter( "mge.com.usa.desdobramento.calculo.juros.multa" );
      if( usaDesdobCalcJuroMulta )
      {
        valorCalculado = vlrDesdob;
      }
      else
      {
        valorCalculado = vlrDesdob + impostos.getVlrVendor() + vlrDespesaCartorio - valoresBaixa.getVlrDesconto() - valoresBaixa.getTaxaAdm();
      }

      // Exchange variation applies only with a positive pending amount and a foreign currency or
      // MeldariaCivil.
      if( valorPendencia > 0 && (temMoeda( moeda ) || usaMeldariaCivil) )
      {
        // Valor da variaçao cambial nao existe no titulo quando nao e moeda estrangeira
        valorCalculado += valoresBaixa.getVlrVarCambial();
      }

      // Interest and fine count only when incluso. Other types leave them outside the settled
      // amount.
      if( valoresBaixa.getTipoJuros().equals( TipoJurosMulta.INCLUSO ) )
      {
        valorCalculado += valoresBaixa.getVlrJuros();
      }

      if( valoresBaixa.getTipoMulta().equals( TipoJurosMulta.INCLUSO ) )
      {
        valorCalculado += valoresBaixa.getVlrMulta();
      }

      valorCalculado += valoresBaixa.getVlrMultaNeg();
      valorCalculado += valoresBaixa.getVlrJurosNeg();
      valorCalculado -= valoresBaixa.getVlrJurosLib();
      valorCalculado -= valoresBaixa.getVlrMultaLib();

      if( ! usaDesdobCalcJuroMulta )
      {
        if( impostos.isIrrfRetido() )
        {
          valorCalculado -= impostos.getVlrIrrf();
        }

        if( impostos.isIssRetido() )
        {
          valorCalculado -= impostos.getVlrIss();
        }

        if( impostos.isInssRetido() )
        {
          valorCalculado -= impostos.getVlrInss();
        }

        // Other taxes are stored as signed totals, usually negative, so adding them subtracts the
        // withholding.
        valorCalculado = valorCalculado + totalOutrosImpostos + impostos.getOutrosImpostosMensais();
      }
    }
    catch ( Exception e )
    {
      // Exceptions are only printed, and the value computed so far is returned.
      e.printStackTrace();
    }

    return Double.valueOf( BigDecimalUtil.getRounded( valorCalculado, 2 ).toString() );
  }

  private BigDecimal calculaValorDesdobramento( FinanceiroVO tituloVO, double valorBase, double outrosImpostos )
  {
    return calculaValorDesdobramento( tituloVO, BigDecimal.valueOf( valorBase ), BigDecimal.valueOf( outrosImpostos ) );
  }

  /**
   * Inverse of calculaValorBaixa using the VO's own fields. Example: 935 paid with −30 of other
   * taxes gives 965; removing incluso interest 20 and fine 10 gives 935; adding back discount 50
   * and retained IRRF 15 gives a principal of 1000.
   */
  private BigDecimal calculaValorDesdobramento( FinanceiroVO tituloVO, BigDecimal valorBase, BigDecimal outrosImpostos )
  {
    BigDecimal vlrDesdob = valorBase.subtract( outrosImpostos );

    if( TipoJurosMulta.INCLUSO.getTipo().equals( tituloVO.asString( "TIPJURO" ) ) )
    {
      BigDecimal vlrJuros = tituloVO.asBigDecimalOrZero( "VLRJURO" );
      vlrDesdob = vlrDesdob.subtract( vlrJuros );
    }

    if( TipoJurosMulta.INCLUSO.getTipo().equals( tituloVO.asString( "TIPMULTA" ) ) )
    {
      BigDecimal vlrMulta = tituloVO.asBigDecimalOrZero( "VLRMULTA" );
      vlrDesdob = vlrDesdob.subtract( vlrMulta );
    }

    BigDecimal vlrJurosNegoc = tituloVO.asBigDecimalOrZero( "VLRJURONEGOC" );
    BigDecimal vlrMultaNegoc = tituloVO.asBigDecimalOrZero( "VLRMULTANEGOC" );
    vlrDesdob = vlrDesdob.subtract( vlrJurosNegoc ).subtract( vlrMultaNegoc );

    BigDecimal vlrVendor = tituloVO.asBigDecimalOrZero( "VLRVENDOR" );
    BigDecimal vlrDespCartorio = tituloVO.asBigDecimalOrZero( "DESPCART" );
    BigDecimal vlrVarCambial = tituloVO.asBigDecimalOrZero( "VLRVARCAMBIAL" );
    vlrDesdob = vlrDesdob.subtract( vlrVendor ).subtract( vlrDespCartorio ).subtract( vlrVarCambial );

    BigDecimal vlrJurosLib = tituloVO.asBigDecimalOrZero( "VLRJUROLIB" );
    BigDecimal vlrMultaLib = tituloVO.asBigDecimalOrZero( "VLRMULTALIB" );
    BigDecimal vlrDesconto = tituloVO.asBigDecimalOrZero( "VLRDESC" );
    BigDecimal vlrDespAdmin = tituloVO.asBigDecimalOrZero( "CARTAODESC" );

    vlrDesdob = vlrDesdob.add( vlrJurosLib ).add( vlrMultaLib ).add( vlrDesconto ).add( vlrDespAdmin );

    if( "S".equals( tituloVO.asString( "INSSRETIDO" ) ) )
    {
      BigDecimal vlrInss = tituloVO.asBigDecimalOrZero( "VLRINSS" );
      vlrDesdob = vlrDesdob.add( vlrInss );
    }

    if( "S".equals( tituloVO.asString( "ISSRETIDO" ) ) )
    {
      BigDecimal vlrIss = tituloVO.asBigDecimalOrZero( "VLRISS" );
      vlrDesdob = vlrDesdob.add( vlrIss );
    }

    if( "S".equals( tituloVO.asString( "IRFRETIDO" ) ) )
    {
      BigDecimal vlrIrf = tituloVO.asBigDecimalOrZero( "VLRIRF" );
      vlrDesdob = vlrDesdob.add( vlrIrf );
    }

    return BigDecimalUtil.getRounded( vlrDesdob, 2 );
  }

  /**
   * Loads the stored other-tax rows (monthly-base ones excluded), records each as an
   * OutrosImpostos snapshot and sums VALOR × TIPIMP into totalOutrosImpostos, with a null VALOR
   * counted as zero.
   */
  private void carregaOutrosImpostosBaixa() throws Exception
  {
    outrosImpostosOriginal = getOutrosImpostosBaixa( dwfFacade, tituloEmBaixaVO.getNUFIN() );

    totalOutrosImpostos = 0;
    Iterator ite = outrosImpostosOriginal.iterator();
    while( ite.hasNext() )
    {
      ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) ( (DynamicVO) ( (PersistentLocalEntity) ite.next() ).getValueObject() ).wrapInterface( ImpostoFinanceiroVO.class );
      dadosOriginais.outrosImpostos.add( OutrosImpostos.getInstance( impFinVO ) );
      totalOutrosImpostos += BigDecimalUtil.getValueOrZero( impFinVO.getVALOR() ).doubleValue() * impFinVO.getTIPIMP().doubleValue();
    }
  }

  public static Collection getOutrosImpostosBaixa( EntityFacade dwfFacade, BigDecimal nuFin ) throws Exception
  {
    // Excludes every tax whose TGFIMC row has CALCBASEMENSAL 'S', because monthly-base taxes are
    // handled through the monthly summary instead.
    FinderWrapper impFinder = new FinderWrapper( "ImpostoFinanceiro", null,
        "this.NUFIN = ? and this.CODIMP NOT IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", nuFin );

    return dwfFacade.findByDynamicFinder( impFinder );
  }

  /**
   * RECDESP −1 is a payable. A value of 0 is neither a payable nor a receivable for these two
   * checks.
   */
  private boolean ehDespesa()
  {
    return tituloEmBaixaVO.getRECDESP().intValue() == -1;
  }

  private boolean ehReceita()
  {
    return tituloEmBaixaVO.getRECDESP().intValue() == 1;
  }

  /**
   * Type "1" is the included (incluso) interest. isMultaInclusa applies the same code to the fine.
   */
  private boolean isJuroIncluso()
  {
    return "1".equals( tituloEmBaixaVO.getTIPJURO() );
  }

  private boolean isMultaInclusa()
  {
    return "1".equals( tituloEmBaixaVO.getTIPMULTA() );
  }

  /**
   * The company preference gives the lancamento for payments or receipts. Without one, the first
   * bank history row whose TIPLANC equals RECDESP is used, and null is returned when none exists.
   */
  private BigDecimal getCodLancamentoPadrao() throws Exception
  {
    BigDecimal codLcto = null;

    EmpresaFinanceiroVO prefEmpresaVO = (EmpresaFinanceiroVO) empresaVO.wrapInterface( EmpresaFinanceiroVO.class );

    if( tituloEmBaixaVO.getRECDESP().intValue() == -1 )
    {
      codLcto = prefEmpresaVO.getCODLANCBCOPAG();
    }
    else
    {
      codLcto = prefEmpresaVO.getCODLANCBCOREC();
    }

    if( codLcto == null )
    {
      FinderWrapper finder = new FinderWrapper( "HistoricoBancario", null, "this.TIPLANC = ?", new Object[]{ tituloEmBaixaVO.getRECDESP() } );
      Collection c = dwfFacade.findByDynamicFinderAsVO( finder, HistoricoBancarioVO.class );

      if( ! c.isEmpty() )
      {
          codLcto = ( (HistoricoBancarioVO) c.iterator().next() ).getCODLANC();
      }
    }

    return codLcto;
  }

  /**
   * Default settlement account. For Pix TEF titles it is the company's Pix account. Otherwise it
   * is the user's account for the company, then the parameter account if it exists in TSICTA, then
   * the title's account, then the first exclusive active account, then any active account. A PDV
   * account identified in the session overrides all of these for non-Pix titles.
   */
  private BigDecimal getContaPadraoBaixa() throws Exception
  {
    BigDecimal codContaBaixa = null;

    if(ehTituloPixTEF()) {
    	codContaBaixa = getCodContaPixTEF();
    }
    else {
	    FinderWrapper contaUsuarioFinder = new FinderWrapper( "ContaUsuario", "this.CODUSU = ? AND this.CODEMP = ?", new Object[]{ usuarioLogado, tituloEmBaixaVO.getCODEMP() } );
	    Collection<DynamicVO> contasUsuario = dwfFacade.findByDynamicFinderAsVO(contaUsuarioFinder);
	
	    if(!contasUsuario.isEmpty()) {
	    	codContaBaixa = contasUsuario.iterator().next().asBigDecimal("CODCTABCOINT");
	    }
	
	    if( codContaBaixa == null || codContaBaixa.intValue() == 0)
	    {
	      codContaBaixa = (BigDecimal) MGECoreParameter.getParameter( "fin.diversas.numero.conta.padrao.baixa", usuarioLogado.intValue() );
	
	      if( codContaBaixa.intValue() != 0 )
	      {
	        if( NativeSql.getBigDecimal( "COUNT(1)", "TSICTA", "CODCTABCOINT=?", codContaBaixa ).intValue() == 0 )
	        {
	          codContaBaixa = BigDecimal.ZERO;
	        }
	      }
	
	      if( codContaBaixa.intValue() == 0 )
	      {
	        codContaBaixa = tituloEmBaixaVO.getCODCTABCOINT();
	
	        if( codContaBaixa == null || codContaBaixa.intValue() == 0 )
	        {
	          FinderWrapper finder = new FinderWrapper( "ContaBancaria", null, "this.CODEMP = ? and this.EXCLUSIVA = 'S' and this.ATIVA = 'S'", new Object[]{ tituloEmBaixaVO.getCODEMP() } );
	          Collection c = dwfFacade.findByDynamicFinderAsVO( finder, ContaBancariaVO.class );
	
	          if( ! c.isEmpty() )
	          {
	            codContaBaixa = ( (ContaBancariaVO) c.iterator().next() ).getCODCTABCOINT();
	          }
	          else
	          {
	            finder = new FinderWrapper( "ContaBancaria", null, "this.CODEMP = ? and this.ATIVA = 'S'", new Object[]{ tituloEmBaixaVO.getCODEMP() } );
	            c = dwfFacade.findByDynamicFinderAsVO( finder, ContaBancariaVO.class );
	
	            if( ! c.isEmpty() )
	            {
	              codContaBaixa = ( (ContaBancariaVO) c.iterator().next() ).getCODCTABCOINT();
	            }
	          }
	        }
	      }
	    }
	
	    if( JapeSession.getProperty( "CONTAPDVIDENTIFICADO" ) != null)
	    {
	      return (BigDecimal) JapeSession.getProperty( "CONTAPDVIDENTIFICADO" );
	    }
    }

    return codContaBaixa;
  }

  private String getHistoricoPadrao() throws Exception
  {
    Boolean usaHistFinan = (Boolean) MGECoreParameter.getParameter( "usa.historico.financeiro.baixa" );

    String historico = null;
    // The title's own history is used only with the parameter on and a non-null history. Otherwise
    // the partner's name is the history.
    if( usaHistFinan && tituloEmBaixaVO.getHISTORICO() != null )
    {
      historico = tituloEmBaixaVO.getHISTORICO();
    }
    else
    {
      ParceiroVO parcVO = (ParceiroVO) ( (DynamicVO) tituloEmBaixaVO.getParceiro() ).wrapInterface( ParceiroVO.class );
      historico = parcVO.getNOMEPARC();
    }

    return historico;
  }

  /**
   * A positive PROPORCAO wins. Otherwise it is VLRBAIXA over the settled total, for example 300 /
   * 1000 = 0.3, and 1 when VLRBAIXA is zero or missing.
   */
  private double getProporcaoBaixa( FinanceiroVO tituloVO )
  {
    if( tituloVO.containsProperty( "PROPORCAO" ) && tituloVO.asDouble( "PROPORCAO" ) > 0 )
    {
      return tituloVO.asDouble( "PROPORCAO" );
    }
    else
    {
      double vlrBaixa = BigDecimalUtil.getValueOrZero( tituloVO.getVLRBAIXA() ).doubleValue();
      if( vlrBaixa > 0 )
      {
        double percDesdob = vlrBaixa / valorLiquidoBaixa;
        return percDesdob > 0 ? percDesdob : 1;
      }
      else
      {
        return 1;
      }
    }
  }

  /**
   * Share of the principal that the exchange variation represents. It returns 0 for a zero
   * principal or a non-positive variation when negatives are not allowed, and a non-positive
   * quotient falls back to 1 when negatives are not allowed.
   */
  private static double getProporcaoVlrVarCambial( double vlrVarCambial, double vlrDesdob ) throws Exception
  {
    boolean permiteVarCambialNegativa = MGECoreParameter.getParameterAsBoolean( "fin.permite.variacao.cambial.negativa" );

    if( vlrDesdob != 0 )
    {
      if( vlrVarCambial > 0 || permiteVarCambialNegativa )
      {
        double percVarCambial = vlrVarCambial / vlrDesdob;
        return percVarCambial > 0 || permiteVarCambialNegativa ? percVarCambial : 1;
      }
    }

    return 0;
  }

  /**
   * Default settlement TOP. The user's own TOP for payments or receipts is validated against
   * restrictions and loaded. Without one, the first TOP by description matching the movement type
   * and the restriction rules is returned, or null when none matches.
   */
  private TipoOperacaoVO getTopBaixaPadrao() throws Exception
  {
    BigDecimal codTopBaixa = null;
    String tipoMovimento = null;

    PersistentLocalEntity userEntidade = dwfFacade.findEntityByPrimaryKey( "Usuario", new Object[]{ usuarioLogado } );
    DynamicVO vo = (DynamicVO) userEntidade.getValueObject();
    UsuarioVO usuVO = (UsuarioVO) vo.wrapInterface( UsuarioVO.class );

    BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();

    if( tituloEmBaixaVO.getRECDESP().intValue() == -1 )
    {
      codTopBaixa = usuVO.getTOPBAIXADESPESA();
      tipoMovimento = "G";
    }
    else
    {
      codTopBaixa = usuVO.getTOPBAIXARECEITA();
      tipoMovimento = "R";
    }

    if( codTopBaixa == null )
    {
      StringBuffer where = new StringBuffer();
      where.append( "this.TIPMOV = ? " );
      where.append( getWhereRestricaoTopBaixa() );

      String tipoRestricao = RestricaoTopUtil.getRestricaoTipOperDestino( codTopFinanceiro, tipoMovimento );
      if( tipoRestricao != null )
      {
        RestricaoTopUtil.adicionaRestricaoTipOperDestino( "S".equals( tipoRestricao ), codTopFinanceiro, where );
      }

      FinderWrapper finder = new FinderWrapper( "TipoOperacao", null, where.toString(),
          new Object[]{ tipoMovimento, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro } );

      finder.setOrderBy( "TipoOperacao.DESCROPER" );
      Collection c = dwfFacade.findByDynamicFinderAsVO( finder, TipoOperacaoVO.class );

      if( ! c.isEmpty() )
      {
          return (TipoOperacaoVO) c.iterator().next();
      }
      else
      {
        return null;
      }
    }
    else
    {
      RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro( codTopFinanceiro, codTopBaixa );

      FinderWrapper finderTop = new FinderWrapper( "TipoOperacao", "this.CODTIPOPER = ? " );
      finderTop.setFinderArguments( new Object[]{ codTopBaixa } );

      Collection tops = dwfFacade.findByDynamicFinderAsVO( finderTop, TipoOperacaoVO.class );
      if( tops.isEmpty() )
      {
        throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E01719", new Exception( "Tipo de operação não encontrada: " + codTopBaixa ) );
      }

      return ( (TipoOperacaoVO) tops.iterator().next() );
    }
  }

  /**
   * A TOP qualifies when the title's TOP has no inclusion restriction rows, when it is listed
   * under a RESTRICAO 'S' row, or when it is missing from the RESTRICAO 'N' rows.
   */
  private String getWhereRestricaoTopBaixa()
  {
    StringBuffer where = new StringBuffer();
    where.append( " AND ( " );
    where.append( " \t NOT EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I') " );
    where.append( " \t OR " );
    where.append( " \t (  " );
    where.append( " \t   ( " );
    where.append( " \t   \tEXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S') " );
    where.append( " \t\tAND (this.CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S')) " );
    where.append( " \t   )  " );
    where.append( " \t   OR  " );
    where.append( " \t   ( " );
    where.append( "      EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N') " );
    where.append( "      AND (this.CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N')) " );
    where.append( "     )  " );
    where.append( "   )  " );
    where.append( " )  " );
    return where.toString();
  }

    /**
     * Computes the other-tax total for the settlement without writing rows, prorated by
     * proporcaoBaixa. It prefers the DadosBaixa values and falls back to the template or the
     * current title. Taxes already withheld on the title's note are skipped. The result is
     * negated, so adding it to an amount subtracts the tax.
     */
    public double getTotalOutrosImpostos(DadosBaixa dadosBaixa, double proporcaoBaixa, String impCalcDiaMes) throws Exception {
        Boolean ehCalcMes = "M".equals(impCalcDiaMes);

        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa!=null?dadosBaixa.getValoresBaixa():null;

        FinanceiroVO finBase = dadosOriginais.tituloBase != null ? (FinanceiroVO) dadosOriginais.tituloBase.buildClone() : tituloEmBaixaVO;

        double cartaoDesc = valoresBaixa!=null?valoresBaixa.getTaxaAdm():finBase.asDouble("CARTAODESC");
        double vlrDesconto =valoresBaixa!=null?valoresBaixa.getVlrDesconto():finBase.getVLRDESC().doubleValue();
        double vlrDesdob = valoresBaixa!=null?valoresBaixa.getVlrDesdob():finBase.getVLRDESDOB().doubleValue();

        // The card fee and discount are scaled to the settled share. For example, a discount of 50
        // at a proportion of 0.3 counts as 15.
        cartaoDesc = BigDecimalUtil.getRoundedDouble(cartaoDesc * proporcaoBaixa, 2);

        vlrDesconto = BigDecimalUtil.getRoundedDouble(vlrDesconto * proporcaoBaixa, 2);

        boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

        double parcelaCartaoDesc = subTxAdmBaseOutrosImp && ehCalcMes ? cartaoDesc : 0d;

        double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + vlrDesconto);

        double totalOutrosImp = 0d;
        resumoOutrosImpostos = ehCalcMes ? resumoOutrosImpostosMensais : resumoOutrosImpostosDiarios;

        if (resumoOutrosImpostos != null) {
            for (Iterator ite = resumoOutrosImpostos.iterator(); ite.hasNext(); ) {
                OutrosImpostosInfo impInfo = (OutrosImpostosInfo) ite.next();
                if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getNUNOTA()).intValue() > 0) {
                    Collection<?> outrosImpotos = dwfFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1",
                                    new Object[]{tituloEmBaixaVO.getNUNOTA(), impInfo.getCodImposto()}));
                    if (!outrosImpotos.isEmpty()) {
                        continue;
                    }
                }

                double baseDevida = 0d;
                double totalRetido = 0d;
                OutrosImpostosInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(),
                        impInfo.getCodImposto());

                if (impInfoBaixaAuto != null) {
                    if (ehReceita()) {
                        baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
                        totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
                    } else {
                        baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
                        totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
                    }
                } else {
                    if (ehReceita()) {
                        baseDevida = impInfo.getBaseDevidaAtualReceitas();
                        totalRetido = impInfo.getTotalRetidoReceitas();
                    } else {
                        baseDevida = impInfo.getBaseDevidaAtualDespesas();
                        totalRetido = impInfo.getTotalRetidoDespesas();
                    }

                    baseDevida += baseTituloEmBaixa;
                }

                if (baseDevida >= impInfo.getValorMinimo()) {
                    verificarRetencaoRetroativa();
                    if (!reterImpostosRetroativos)
                        continue;
                    double aliquota = impInfo.getAliquota() / 100.0;

                    double vlrBase = baseDevida - totalRetido;
                    // The withholding is rounded, then scaled by the proportion and rounded again,
                    // and then scaled by the batch share when batch information exists.
                    double valorRetencao = BigDecimalUtil.getRounded(vlrBase * aliquota, 2).doubleValue();

                    // Quando o titulo não for negociado por completo a retenção deve ser uma porcentagem da retenção
                    valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * proporcaoBaixa, 2);

                    if (impInfoBaixaAuto != null) {
                        valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa()), 2);
                    }
                    totalOutrosImp += valorRetencao;
                }
            }
        }

        //ajuste quando a base de cáculo dos outros impostos for menor que o próprio imposto calculado para evitar que o título fique com valor pendente zerado
        double retencaoPossivel = baseTituloEmBaixa;
        // The withholding is capped one cent below the title's base so the title is not reduced to
        // nothing. For example, a base of 100 with 120 of tax withholds 99.99 and marks partial
        // retention.
        if (totalOutrosImp > 0 && (totalOutrosImp > (retencaoPossivel - 0.01))) {
            totalOutrosImp = retencaoPossivel - 0.01;
            if (dadosBaixa != null) {
                dadosBaixa.getImpostos().setRetencaoParcial(true);
            }
        }
        return -totalOutrosImp;
    }

    /**
     * Retroactive means the settlement's month starts before the current month. A null dtBaixa
     * counts as now, so it is not retroactive.
     */
    private void verificarRetencaoRetroativa() {
        //A retenção é retroativa quando a baixa ocorre em mês anterior ao atual.
        retencaoRetroativa = TimeUtils.getMonthStart(this.dtBaixa != null ? this.dtBaixa.getTime() : TimeUtils.getNow().getTime()) <
                TimeUtils.getMonthStart(TimeUtils.getToday());
    }

    /**
     * Obtém o valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     * @param valor Valor original.
     * @param nufin Número único do título.
     * @param evento Evento a ser verificado.
     *
     * @return Valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     */
    public static double getValorLiberado(BigDecimal valor, BigDecimal nufin, int evento, EntityFacade dwfFacade) throws Exception{
        // With an approval for the event: a rejected one cancels the value, and an approved or
        // released one caps it. For example, 100 with 80 approved gives 80, while 50 stays 50. A
        // zero value takes the approved value only when the parameter forces it. Without an
        // approval the value is unchanged.
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
                "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{nufin, "TGFFIN", BigDecimal.valueOf(evento)}));
        if (!liberacoes.isEmpty()) {
            DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
            if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
                valorLiberado = BigDecimal.ZERO;
            } else if (liberacaoVO.asBigDecimalOrZero("VLRLIBERADO").doubleValue() > 0d || liberacaoVO.asTimestamp("DHLIB") != null) {
                boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                if (valorLiberado.compareTo(liberacaoVO.asBigDecimalOrZero("VLRLIBERADO")) > 0 || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) {
                    valorLiberado = liberacaoVO.asBigDecimalOrZero("VLRLIBERADO");
                }
            }
        }
        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Obtém o valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     *
     * @param queTSILIB Query para a entidade de Liberações, com os parâmetros nomeados NUCHAVE, EVENTO e TABELA.
     * @param valor Valor original.
     * @param nuFin Número único do título.
     * @param evento Evento a ser verificado.
     *
     * @return Valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     */
    public static double getValorLiberado(NativeSql queTSILIB, BigDecimal valor, BigDecimal nuFin, int evento) throws Exception{
        // Same rules as the finder version, but uses the caller's prepared query with named
        // parameters NUCHAVE, EVENTO and TABELA. The result set is closed in finally.
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        queTSILIB.cleanParameters();
        queTSILIB.setNamedParameter("NUCHAVE", nuFin);
        queTSILIB.setNamedParameter("EVENTO", evento);
        queTSILIB.setNamedParameter("TABELA", "TGFFIN");
        ResultSet rsQueTSILIB = null;
        try {
            rsQueTSILIB = queTSILIB.executeQuery();
            if (rsQueTSILIB.next()) {
                if ("S".equals(rsQueTSILIB.getString("REPROVADO"))) {
                    valorLiberado = BigDecimal.ZERO;
                } else if (BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO")).doubleValue() > 0d ||
                        rsQueTSILIB.getTimestamp("DHLIB") != null) {
                    boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                    if (valorLiberado.compareTo(BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"))) > 0 ||
                            (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) {
                        valorLiberado = BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"));
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsQueTSILIB);
        }
        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Manual settlements that ask for a receipt print one for a single title, or duplicates when
     * split titles were created, provided the account emits slips. A failure with no account on
     * the title is reported with its own message.
     */
    private void imprimirRecibo() throws Exception {
        if (!this.dadosBaixa.isBaixaAutomatica() && this.dadosBaixa.isImprimeRecibo()) {
            try {
                DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
                        new Object[]{this.tituloEmBaixaVO.asBigDecimal("CODCTABCOINT")});

                if ("S".equals(contaBancariaVO.asString("EMITEBOLETA"))) {
                    ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();
                    if (this.lstTitulosEmBaixa.size() == 1) {
                        impFin.imprimirRecibo(this.lstTitulosEmBaixa.iterator().next()); //imprime recibo quando baixa apenas um título
                    } else {
                        impFin.imprimirDuplicata(this.lstTitulosEmBaixa); // imprime duplicata quando baixa mais de um título
                    }
                    if (impFin.hasImpressoesPendentes()) {
                        impressoesSolicitadas = impFin.getImpressoesSolicitadas();
                    }
                }
            } catch (Exception e) {
                if (this.tituloEmBaixaVO.asBigDecimal("CODCTABCOINT") == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06572", new Exception("Não é possível realizar a impressão do recibo sem uma conta bancária associada ao título em baixa."));
                }
                throw e;
            }
        }
    }

    /**
     * Prints the TEF receipt stored in TGFTEF for the first NUFIN only. The NUFIN is concatenated
     * into the filter, and lookup failures go through MGEModelException.throwMe.
     */
    private void imprimirComprovantesCartao() throws Exception{
        if (paramUsaRecebimentoComCartao && imprimirComprovanteCartao && lstTitulosEmBaixa != null && !lstTitulosEmBaixa.isEmpty()){
            //Imprime o comprovante do TEF do primeiro título em baixa.
            Collection<String> collComprovantes = new ArrayList<String>();
            BigDecimal nuFin =  lstTitulosEmBaixa.iterator().next();
            try {
                collComprovantes.add(NativeSql.getString("COMPROVANTE","TGFTEF","NUFIN = " + nuFin));
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            }
            if(!collComprovantes.isEmpty()){
                RecebimentoComCartaoHelper.imprimirComprovante(AuthenticationInfo.getCurrent(),collComprovantes,nuFin);
            }
        }
    }

    /**
     * Public entry that makes the given DadosBaixa the one later methods read, then writes a
     * movement with its direction and bank lancamento.
     */
    public MovimentoBancarioVO incluirMovimentoBancario(DadosBaixa dadosBaixa, BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento,
                                                        Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception {
        this.dadosBaixa = dadosBaixa;

        return incluirMovimentoBancario(new BigDecimal(dadosBaixa.getRecdesp()), valorLcto,
                dadosBaixa.getDadosBancarios().getCodLancamento(), dtLcto, codTipoPer, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(FinanceiroVO tituloVO, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         Timestamp dtPredata) throws Exception {
        return incluirMovimentoBancario(tituloVO.getRECDESP(), valorLcto, numeroDocumento, dtLcto, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         Timestamp dtPredata) throws Exception {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, dadosBaixa.getDadosAdicionais().getCodTipoOperacao(), dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         BigDecimal codTipoPer, Timestamp dtPredata) throws Exception {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, codTipoPer, dtPredata, false);
    }

    /**
     * Writes one bank movement on the settlement account. A zero or missing TOP is rejected. A
     * conciliation date marks the movement reconciled, the history is cut to the column size, the
     * predate becomes the launch date only with its parameter on, and currency accounts store
     * value / VLRMOEDABAIXA.
     */
    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         BigDecimal codTipoPer, Timestamp dtPredata, boolean ehVariosTipTitulos) throws Exception {
        if (BigDecimalUtil.getValueOrZero(codTipoPer).intValue() == 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01720", new Exception("O código do tipo de operação não pode ser zero."));
        } else {
            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
            movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setCODTIPOPER(codTipoPer);
            movBancoVO.setCODUSU(usuarioLogado);
            if (dadosBaixa.getDadosBancarios().getConciliado() != null) {
                movBancoVO.setCONCILIADO(dadosBaixa.getDadosBancarios().getConciliado());
            }

            if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null) {
                movBancoVO.setDHCONCILIACAO(dadosBaixa.getDadosBancarios().getDataConciliacao());
                movBancoVO.setCONCILIADO("S");
            }

            String historico = dadosBaixa.getDadosBancarios().getHistorico();

            // The history is truncated to the HISTORICO column size from the entity metadata, so
            // long partner names or histories do not fail the insert.
            int historicoSize = dwfFacade.getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("HISTORICO").getColumnMetadata().getColumnSize();
            if (historico != null && historico.length() > historicoSize) {
                historico = historico.substring(0, historicoSize);
            }
            movBancoVO.setHISTORICO(historico);

            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(recDesp);

            if (dtPredata != null && this.paramUtilizarPredataParaDataLancamento) {
                movBancoVO.setDTLANC(dtPredata);
            } else {
                movBancoVO.setDTLANC(dtLcto);
            }

            if (dtPredata != null) {
                movBancoVO.setPREDATA(TimeUtils.clearTime(dtPredata));
            }

            movBancoVO.setNUMDOC(numeroDocumento);
            boolean temMoeda = false;
            if (BigDecimalUtil.getValueOrZero(movBancoVO.getCODCTABCOINT()).compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movBancoVO.getCODCTABCOINT()});
                temMoeda = temMoeda(contaBancariaVO.asBigDecimalOrZero("CODMOEDA").intValue());
            }

            // For example, 550 at a settlement rate of 5.5 is stored as 100.00 with the rate in
            // VLRMOEDA. Other accounts store the value as given with VLRMOEDA 0.
            if (temMoeda) {
                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(valorLcto.divide(tituloEmBaixaVO.getVLRMOEDABAIXA(), mathCtx), 2));
                movBancoVO.setVLRMOEDA(tituloEmBaixaVO.getVLRMOEDABAIXA());
            } else {
                movBancoVO.setVLRLANC(valorLcto);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }

            PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);
            return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
        }
    }

	/**
	 * Writes the other taxes of one split title and returns their signed total plus the prorated
	 * monthly taxes. In por dentro mode the taxes are recomputed from the gross amount and
	 * VLRBAIXA is rebuilt from them. Otherwise each stored tax is prorated and upserted, and the
	 * rounding left over goes to the largest tax.
	 */
	private double incluirAlterarOutrosImpostos(FinanceiroVO tituloVO, boolean ehUltimoTitulo) throws Exception {
		// Fator de proporcionalização da baixa
		BigDecimal proporcaoBaixa = BigDecimalUtil.valueOf(getProporcaoBaixa(tituloVO));

		// Signed totals of the prorated values and bases, compared with the unprorated totals to
		// find the rounding left over.
		BigDecimal totalOutrosImpostos = BigDecimal.ZERO;
		BigDecimal totalBaseOutrosImpostos = BigDecimal.ZERO;

		BigDecimal valorAntesProporcionalizacao = BigDecimal.ZERO;
		BigDecimal baseAntesProporcionalizacao = BigDecimal.ZERO;

		PersistentLocalEntity maiorImpEntity = null;
		DynamicVO maiorImpVO = null;
		
		if (recalculaOutrosImpostosPorDentro) {
			// The last title with nothing pending keeps its principal as the remainder. Every
			// other title has its principal derived from its gross amount by the simulator.
			boolean ehUltimoTituloSemVlrPendente = ehUltimoTitulo && valorPendencia == 0;
			
			// Same components as getValoresCompoemBaixa but taken from this title. For example, a
			// discount of 10 and interest of 5 give +5.
			BigDecimal valoresCompoemDesdobramento = BigDecimalUtil.getValueOrZero(tituloVO.getVLRDESC())
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRMULTA()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRMULTANEGOC()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getDESPCART()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRJURO()))
					.subtract(BigDecimalUtil.getValueOrZero(tituloVO.getVLRJURONEGOC()))
					.add(BigDecimalUtil.getValueOrZero(tituloVO.getCARTAODESC()));
			
			if (!ehUltimoTituloSemVlrPendente) {
				OutrosImpostosHelpper.ImpostoCalculadoPorDentro impCalcPorDentro = simularValorOutrosImpostosCalcPorDentro(tituloVO.getVLRBAIXA().add(valoresCompoemDesdobramento));
				tituloVO.setVLRDESDOB(impCalcPorDentro.getValorDesdobramento());
			}
			
			// Remove o valor mínimo dos impostos antes de recalculá-los
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloVO);
			impHelpper.removerImpostoValorMinimo();
			Collection outrosImpostos = impHelpper.calcularOutrosImpostos();
			
			BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
			for (Object impostoFinanceiro : outrosImpostos) {
				DynamicVO impostoFinanceiroVO = (DynamicVO)impostoFinanceiro;
				
				totalOutrosImpostos = totalOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
			}	
			
			// VLRBAIXA is rebuilt as principal plus signed taxes minus the components, so it
			// matches the recomputed taxes.
			tituloVO.setVLRBAIXA(tituloVO.getVLRDESDOB().add(totalOutrosImpostos).subtract(valoresCompoemDesdobramento));
			tituloVO.setProperty("ImpostoFinanceiro", outrosImpostos);
		} else {
			OutrosImpostos imposto;

			/**
			 * Realiza a atualização/inclusão dos impostos financeiros (ImpostoFinanceiro, TGFIMF) de acordo com o fator de proporcionalidade calculado.
			 **/
			Iterator<OutrosImpostos> ite = dadosOriginais.outrosImpostos.iterator();
	
			// Proration mode: every stored tax of the original is written to this title, updating
			// its row when one exists and creating one otherwise.
			PersistentLocalEntity impFinEntity;
			ImpostoFinanceiroVO impFinVO;
			while (ite.hasNext()) {
				imposto = ite.next();
	
				valorAntesProporcionalizacao = valorAntesProporcionalizacao.add(imposto.valor.multiply(imposto.tipImp));
				baseAntesProporcionalizacao = baseAntesProporcionalizacao.add(imposto.base.multiply(imposto.tipImp));
				
				
				BigDecimal nufin = tituloVO.asBigDecimal("NUFIN");
				
				impFinEntity = null;
				impFinVO = null;
				if (nufin != null ) {
					// Efetua a consulta do valor do imposto ainda não existe para o financeiro
					try {
						impFinEntity = dwfFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] { nufin, imposto.codImp });
						impFinVO = (ImpostoFinanceiroVO) ((DynamicVO)impFinEntity.getValueObject()).wrapInterface(ImpostoFinanceiroVO.class);
					} catch (FinderException e) {
						// Não faz nada. Será criado o valor do imposto abaixo
					}
				}
				
				if (impFinVO == null) {
					// Se não existe o imposto, cria ele para o financeiro
					impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImpostoFinanceiro"))
							.wrapInterface(ImpostoFinanceiroVO.class);
				}
	
				impFinVO.setNUFIN(tituloVO.asBigDecimal("NUFIN"));
				impFinVO.setCODIMP(imposto.codImp);
				impFinVO.setDIGITADO(imposto.digitado);
				impFinVO.setTIPIMP(imposto.tipImp);
				impFinVO.setALIQUOTA(imposto.aliquota);
	
				// Se for o último titulo, realiza a diferença do valor pois com a proporcionalização pode ficar centavo de diferença que
				// é inserido no último título.
				// Em títulos que não são o último da baixa, calcula diretamente em cima do valor do imposto original (config da TOP)
				BigDecimal novaBase = null;
				// The last title takes what earlier titles left. For example, a value of 100 split
				// 33.33 and 33.33 leaves 33.34.
				BigDecimal novoValor = null;
				if (ehUltimoTitulo) {
					novoValor = imposto.valor.subtract(imposto.valorCalculado);
					novaBase = imposto.base.subtract(imposto.baseCalculada);
				} else {
					// Realiza o calculo da proporcionalização
					novoValor = imposto.valor.multiply(proporcaoBaixa);
					// Non-last titles get value × proportion rounded to 2 places, for example 100
					// × 0.3 = 30.00.
					novoValor = BigDecimalUtil.getRounded(novoValor, 2);
	
					novaBase = imposto.base.multiply(proporcaoBaixa);
					novaBase = BigDecimalUtil.getRounded(novaBase, 2);
		
					// Soma para poder ter o total do valor calculado, para no último título calcular a diferença
					if (imposto.valorCalculado != null) {
						// Running totals over earlier titles, read by the last title's remainder
						// calculation.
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
	
				totalOutrosImpostos = totalOutrosImpostos.add(novoValor.multiply(imposto.tipImp));
				totalBaseOutrosImpostos = totalBaseOutrosImpostos.add(novaBase.multiply(imposto.tipImp));

				impFinVO.setVALOR(novoValor);
				impFinVO.setBASE(novaBase);
				if (impFinEntity != null) {
					impFinEntity.setValueObject(impFinVO);
				} else {
					impFinEntity = dwfFacade.createEntity("ImpostoFinanceiro", impFinVO);
				}				
				
				// Salva o imposto com o maior valor
				if (maiorImpEntity == null || impFinVO.asDouble("VALOR") > maiorImpVO.asDouble("VALOR")) {
					// Remembers the largest tax, which absorbs any rounding difference.
					maiorImpEntity = impFinEntity;
					maiorImpVO = impFinVO;
				}
			}

			// Verifica se ficou alguma diferença de valor após fazer o rateio nos outros impostos
			BigDecimal diferencaValor = valorAntesProporcionalizacao.multiply(proporcaoBaixa).subtract(totalOutrosImpostos);
			diferencaValor = BigDecimalUtil.getRounded(diferencaValor, 2);
			BigDecimal diferencaBase = baseAntesProporcionalizacao.multiply(proporcaoBaixa).subtract(totalBaseOutrosImpostos);
			diferencaBase = BigDecimalUtil.getRounded(diferencaBase, 2);
			// Se houve diferença, insere no imposto de maior valor

			if ((maiorImpEntity != null && diferencaValor.abs().doubleValue() >= 0.01) || diferencaBase.abs().doubleValue() >= 0.01) {
				totalOutrosImpostos = totalOutrosImpostos.add(diferencaValor);
				// With a negative total, the differences change sign before being added to the
				// largest row's stored positive value.
				if (totalOutrosImpostos.compareTo(BigDecimal.ZERO) < 0) {
					diferencaValor = diferencaValor.multiply(BigDecimal.valueOf(-1));
					diferencaBase = diferencaBase.multiply(BigDecimal.valueOf(-1));
				}
				
				maiorImpVO.setProperty("BASE", maiorImpVO.asBigDecimalOrZero("BASE").add(diferencaBase));
				maiorImpVO.setProperty("VALOR", maiorImpVO.asBigDecimalOrZero("VALOR").add(diferencaValor));
				maiorImpEntity.setValueObject((EntityVO) maiorImpVO);
	
				tituloVO.setAceptTransientProperties(true);
				// The flag is read by baixaComVariosTipTitulos, which then switches session tax
				// calculation off for the partial settlement.
				tituloVO.setProperty("HOUVE_AJUSTE_DIFERENCA", "S");
			}

		}
		
		// Considera no total os outros impostos mensais
		incluirOutrosImpostosMensais(tituloVO);
		// Monthly taxes are written first, then prorated by the same proportion and added to the
		// returned total.
		double totalOutrosImpMensais = BigDecimalUtil.getRoundedDouble(getTotalOutrosImpostos(dadosBaixa, proporcaoBaixa.doubleValue(), "M"), 2);

		return  totalOutrosImpostos.doubleValue() + totalOutrosImpMensais;
	}

	/**
	 * Key format "codEmp:codParc:codImp". It returns null when no batch information was supplied.
	 */
	private OutrosImpostosInfo getInfoOutrosImpostosBaixaAuto(BigDecimal codParc, BigDecimal codEmp, BigDecimal codImp) {
		if (resumoOutrosImpostosBaixaAuto != null) {
			String chave = codEmp + ":" + codParc + ":" + codImp;
			return resumoOutrosImpostosBaixaAuto.get(chave);
		}
		return null;
	}

	/**
	 * Requires dadosBaixa. The base comes from its principal, and the result is the negated total
	 * withheld.
	 */
	public double incluirOutrosImpostosMensais(FinanceiroVO tituloVO) throws Exception {
		if (!validaOutrosImpostos("M")) {
			return 0;
		}
		return percorreResumoOutrosImpostos(tituloVO, null, dadosBaixa.getValoresBaixa().getVlrDesdob(), "M");
	}

	/**
	 * Read-only preview: returns the monthly withholdings as XML elements, or null when monthly
	 * taxes do not apply. Nothing is stored.
	 */
	public Element consultaOutrosImpostosMensais(double vlrDesdob) throws Exception {
		if (!validaOutrosImpostos("M")) {
			return null;
		}
		Element impostosMensaisElem = new Element("impostosMensais");
		percorreResumoOutrosImpostos(tituloEmBaixaVO, impostosMensaisElem, vlrDesdob, "M");
		return impostosMensaisElem;
	}

	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO) throws Exception {
		return incluirPendencia(tituloBaseVO, BigDecimal.ZERO);
	}

	/**
	 * Creates the open title for a partial settlement's remainder. It is cloned from the base
	 * title with settlement fields, bank data and collection data cleared, carries the pending
	 * part of the retained taxes, discount, card fee and incluso fine from DadosPendencia, has
	 * valorPendencia as principal and keeps its due date. Released approvals are split between the
	 * two titles, and listeners 7 and 6 surround the work.
	 */
	private DynamicVO incluirPendencia(FinanceiroVO tituloBaseVO, BigDecimal numeroAcertoFrete) throws Exception {
		FinanceiroVO novoTituloVO = (FinanceiroVO) ((DynamicVO) (tituloBaseVO)).buildClone();
		novoTituloVO.setNUFIN(null);
		((DynamicVO)novoTituloVO).setPrimaryKey(null);
		((DynamicVO)novoTituloVO).clearReferences();

		executeListener(7, novoTituloVO);
        if (this.rateioVeiculoTituloEmBaixa != null) {
			rateioTituloEmBaixa = null;
			novoTituloVO.setRateioVeiculo(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVeiculoTituloEmBaixa));
		} else if (this.rateioTituloEmBaixa != null) {
			novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
		}

		DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
		
		novoTituloVO.setVLRIRF(BigDecimalUtil.valueOf(dadosPendencia.getVlrIrf()));
		novoTituloVO.setVLRISS(BigDecimalUtil.valueOf(dadosPendencia.getVlrIss()));
		novoTituloVO.setVLRINSS(BigDecimalUtil.valueOf(dadosPendencia.getVlrInss()));
	
		novoTituloVO.setVLRVENDOR(BigDecimalUtil.valueOf(dadosPendencia.getVlrVendor()));
		
		
		// Proportional interest is kept only for included interest with a captured original
		// interest. Otherwise the pending title starts with no interest.
		if (paramManterJuroProporcional) {
			boolean tipoJuroSimples = "1".equals(novoTituloVO.asString("TIPJURO"));
			if(tipoJuroSimples && (dadosPendencia.getVlrJuroOriginal() != 0)) {
				novoTituloVO.setVLRJURO(BigDecimal.valueOf(dadosPendencia.getVlrJuroIncluso()));
			} else {
				// Não gera juros na pendência
				novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
			}
		} else {
			novoTituloVO.setVLRJURO(BigDecimalUtil.ZERO_VALUE);
		}
		
		novoTituloVO.setVLRMULTA("1".equals(novoTituloVO.asString("TIPMULTA")) ? BigDecimal.valueOf(dadosPendencia.getVlrMultaInclusa()) : BigDecimalUtil.ZERO_VALUE);
		
		novoTituloVO.setVLRDESC(BigDecimal.valueOf(dadosPendencia.getVlrDesconto()));
        novoTituloVO.setCARTAODESC(BigDecimalUtil.valueOf(dadosPendencia.getVlrTaxaAdm()));

        novoTituloVO.setDESPCART(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRJURONEGOC(BigDecimalUtil.valueOf(dadosPendencia.getVlrJuroNeg()));
		novoTituloVO.setVLRMULTANEGOC(BigDecimalUtil.valueOf(dadosPendencia.getVlrMultaNeg()));
		
		novoTituloVO.setVLRJUROLIB(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTALIB(BigDecimalUtil.ZERO_VALUE);
		
		novoTituloVO.setVLRJUROEMBUT(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setVLRMULTAEMBUT(BigDecimalUtil.ZERO_VALUE);
		

        if (FinanceiroUtils.ehFinCTE(tituloBaseVO)) {
        	novoTituloVO.setProperty("BASEICMS", BigDecimal.ZERO);
			novoTituloVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		}
		
		novoTituloVO.setVLRBAIXA(null);
		novoTituloVO.setVLRMOEDABAIXA(null);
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
		novoTituloVO.setProperty("AUTORIZADO","N");
		
		novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(valorPendencia));
		
		novoTituloVO.setVLRCHEQUE(BigDecimalUtil.ZERO_VALUE);
		novoTituloVO.setCODUSU(usuarioLogado);

		// Caso a devolução tenha sido baixada parcialmente, não faz sentido incluí-la novamente nas pendencias
		if ((novoTituloVO.getNUDEV() != null) && (dadosBaixa.getDadosAdicionais().getNumeroDevolucao() != null) && 
		    (novoTituloVO.getNUDEV().compareTo(dadosBaixa.getDadosAdicionais().getNumeroDevolucao()) == 0)) {
			novoTituloVO.setNUDEV(null);
		}
		
		// With exchange variation, the pending principal is the original unconverted principal
		// minus what was settled. For example, 600 + 400 − 50 of variation = 950 original, and
		// with 600 settled the pending title gets 350, with variation 0 and the base title's rate.
		double vlrVarCambial = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrVarCambial(), 2); 
		if ((vlrVarCambial != 0)) {
			double vlrDesdobOriginal = BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesdob(), 2)
									 + BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2)
									 - vlrVarCambial;
			
			novoTituloVO.setVLRDESDOB(BigDecimalUtil.valueOf(vlrDesdobOriginal - tituloBaseVO.getVLRDESDOB().doubleValue()));
			novoTituloVO.setVLRVARCAMBIAL(BigDecimal.ZERO);
			novoTituloVO.setVLRMOEDA(tituloBaseVO.getVLRMOEDA());
		}
		
		// Stock-origin pending titles get their other taxes computed for the pending principal,
		// and the rows are saved together with the title.
		if("E".equals(tituloEmBaixaVO.getORIGEM())) {
			OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(novoTituloVO, dadosBaixa.getValoresBaixa().getVlrOriginal(), true);
			novoTituloVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
		}
		
		JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
		
		PersistentLocalEntity pendencia = dwfFacade.createEntity("Financeiro", novoTituloVO);
		
		FinanceiroVO pendenciaVO = (FinanceiroVO)((DynamicVO)pendencia.getValueObject()).wrapInterface(FinanceiroVO.class);

		// Recorded so that callers and the TCBINT split can refer to the new pending title.
		numeroPendencia = pendenciaVO.getNUFIN();
		
		
		// Each released approval of the base title is reduced to the settled amount, and the
		// pending title receives a clone with no liberator, the pending principal as current value
		// and the original liberated value minus the settled total, rounded to 4 places. Alçada
		// validation is switched off during the clone and switched back on in finally.
		BigDecimal evento24 = BigDecimal.valueOf(24);
    	FinderWrapper finder = new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.DHLIB IS NOT NULL AND this.EVENTO = ?",
    											 new Object[]{tituloBaseVO.asBigDecimal("NUFIN"), evento24});
    	Collection<PersistentLocalEntity> liberacoesEntity = dwfFacade.findByDynamicFinder(finder);
    	PersistentLocalEntity liberacaoTituloBaseEntity;

    	for (Iterator iterator = liberacoesEntity.iterator(); iterator.hasNext();) {
    		liberacaoTituloBaseEntity = (PersistentLocalEntity) iterator.next();

    		DynamicVO liberacaoTituloBaseVO = (DynamicVO) liberacaoTituloBaseEntity.getValueObject();
    		BigDecimal vlrOriginalmenteLiberado = liberacaoTituloBaseVO.asBigDecimalOrZero("VLRLIBERADO");

    		liberacaoTituloBaseVO.setProperty("VLRANTERIOR", liberacaoTituloBaseVO.asBigDecimal("VLRLIBERADO"));
    		liberacaoTituloBaseVO.setProperty("VLRLIBERADO", tituloBaseVO.getVLRBAIXA());
    		liberacaoTituloBaseVO.setProperty("VLRATUAL", tituloBaseVO.getVLRBAIXA());
    		
    		liberacaoTituloBaseEntity.setValueObject((EntityVO) liberacaoTituloBaseVO);

    		try {
    			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);
    			
    			DynamicVO libNovoTituloVO = (DynamicVO) liberacaoTituloBaseVO.buildClone(); 
    			libNovoTituloVO.setProperty("NUCHAVE", numeroPendencia);
    			libNovoTituloVO.setProperty("VLRATUAL", novoTituloVO.getVLRDESDOB());
    			libNovoTituloVO.setProperty("CODUSULIB", null);
    			libNovoTituloVO.setProperty("DHLIB", null);
        		libNovoTituloVO.setProperty("VLRLIBERADO", BigDecimalUtil.getRounded(vlrOriginalmenteLiberado.subtract(BigDecimalUtil.valueOf(dadosBaixa.getValoresBaixa().getVlrTotal())), 4));

    			dwfFacade.createEntity("LiberacaoLimite", (EntityVO) libNovoTituloVO);
    			
    		} finally {
    			JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.FALSE);
    		}
    	}
		
		// The pending title joins the acerto only when a positive number was given.
		if (numeroAcertoFrete != null && numeroAcertoFrete.intValue() > 0) {
			registraAcertoFrete(pendenciaVO, numeroAcertoFrete);
		}
		
		executeListener(6, pendenciaVO);
		
		return pendenciaVO;
	}

    /**
     * Snapshot of the taxes and charges before proration. buildMap turns it into the
     * remaining-amount map used by getValorProporcionalizado.
     */
    private void iniciaMontantesBaixa() {
        montantesBaixa = new MontantesBaixa();

        final DadosBaixa.Impostos imp = dadosBaixa.getImpostos();
        final DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

        montantesBaixa.inssRetido = imp.isInssRetido();
        montantesBaixa.issRetido = imp.isIssRetido();
        montantesBaixa.irrfRetido = imp.isIrrfRetido();
        montantesBaixa.outrosImpostos = imp.getOutrosImpostos();
        montantesBaixa.outrosImpostosMensais = imp.getOutrosImpostosMensais();
        montantesBaixa.vlrInss = imp.getVlrInss();
        montantesBaixa.vlrIss = imp.getVlrIss();
        montantesBaixa.vlrIrrf = imp.getVlrIrrf();
        montantesBaixa.vlrVendor = imp.getVlrVendor();

        montantesBaixa.tipoJuro = valoresBaixa.getTipoJuros();
        montantesBaixa.tipoMulta = valoresBaixa.getTipoMulta();
        montantesBaixa.vlrJuros = valoresBaixa.getVlrJuros();
        montantesBaixa.vlrMulta = valoresBaixa.getVlrMulta();
        montantesBaixa.vlrTaxAdm = valoresBaixa.getTaxaAdm();
        montantesBaixa.vlrDesconto = valoresBaixa.getVlrDesconto();
        montantesBaixa.vlrDespCartorio = valoresBaixa.getVlrDespesasCartorio();
        montantesBaixa.vlrJurosNeg = valoresBaixa.getVlrJurosNeg();
        montantesBaixa.vlrMultaNeg = valoresBaixa.getVlrMultaNeg();
        montantesBaixa.vlrJurosLib = valoresBaixa.getVlrJurosLib();
        montantesBaixa.vlrMultaLib = valoresBaixa.getVlrMultaLib();
        montantesBaixa.vlrVarCambial = valoresBaixa.getVlrVarCambial();

    }

    /**
     * Prepares the shortfall error. It fills DadosPendencia with the pending share of taxes and
     * charges so the caller can show the split and retry with decision 4 or 5.
     */
    private ValorBaixaMenorException montarErroValorMenor() {
        final DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
        final DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        final DadosBaixa.Impostos imp = dadosBaixa.getImpostos();

        double vlrBaixaMinimo = valoresBaixa.getVlrDespesasCartorio();
        double proporcaoBaixa = 1D;

        boolean multaInclusa = valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO);
        boolean juroIncluso = valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO);

        if (juroIncluso) {
            vlrBaixaMinimo += valoresBaixa.getVlrJuros();
        }
        if (multaInclusa) {
            vlrBaixaMinimo += valoresBaixa.getVlrMulta();
        }
        // The minimum covers notary fees, incluso interest and fine, and the absolute other taxes.
        // Only when the entered value is below that minimum is everything scaled by informed /
        // calculated.
        vlrBaixaMinimo += Math.abs(dadosBaixa.getImpostos().getOutrosImpostos());

        // Se nao atingiu o valor minimo, calcula-se a proporcao
        // que o valor da baixa representa do valor calculado.
        if (vlrBaixaMinimo > valorInformadoBaixa) {
            // Example: 600 entered against 1000 calculated, with a minimum of 700, gives a
            // proportion of 0.6, so an IRRF of 50 becomes 30 on the pending side.
            proporcaoBaixa = valorInformadoBaixa / valorCalculadoBaixa;
        }
        // Inss
        dadosPendencia.setVlrInss((imp.isInssRetido()) ? BigDecimalUtil.getRounded(imp.getVlrInss() * proporcaoBaixa, 2).doubleValue() : 0);
        // Iss
        dadosPendencia.setVlrIss((imp.isIssRetido()) ? BigDecimalUtil.getRounded(imp.getVlrIss() * proporcaoBaixa, 2).doubleValue() : 0);
        // Irf
        dadosPendencia.setVlrIrf((imp.isIrrfRetido()) ? BigDecimalUtil.getRounded(imp.getVlrIrrf() * proporcaoBaixa, 2).doubleValue() : 0);
        // Vendor
        dadosPendencia.setVlrVendor(BigDecimalUtil.getRounded(imp.getVlrVendor() * proporcaoBaixa, 2).doubleValue());
        // Juro
        dadosPendencia.setVlrJuroIncluso((juroIncluso) ? BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros() * proporcaoBaixa, 2).doubleValue() : 0);
        // Multa
        dadosPendencia.setVlrMultaInclusa((multaInclusa) ? BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta() * proporcaoBaixa, 2).doubleValue() : 0);
        // Despesas de cartorio
        dadosPendencia.setVlrDespesaCartorio(BigDecimalUtil.getRounded(valoresBaixa.getVlrDespesasCartorio() * proporcaoBaixa, 2).doubleValue());
        // Descontos
        dadosPendencia.setVlrDesconto(BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto() * proporcaoBaixa, 2).doubleValue());
        // Taxa de administracao
        dadosPendencia.setVlrTaxaAdm(BigDecimalUtil.getRounded(valoresBaixa.getTaxaAdm() * proporcaoBaixa, 2).doubleValue());
        // Outros Impostos
        dadosPendencia.setVlrOutrosImpostos(imp.getOutrosImpostos());
        dadosPendencia.setVlrOutrosImpostosMensais(imp.getOutrosImpostosMensais());

        // Pending total: the entered value plus the pending retained taxes, discount and card fee,
        // minus the pending incluso interest and fine, notary fees, vendor and the other taxes.
        double valorTotal = valorInformadoBaixa + dadosPendencia.getVlrInss() + dadosPendencia.getVlrIrf() + dadosPendencia.getVlrIss() + dadosPendencia.getVlrDesconto()
                + dadosPendencia.getVlrTaxaAdm();
        valorTotal -= dadosPendencia.getVlrJuroIncluso() + dadosPendencia.getVlrMultaInclusa() + dadosPendencia.getVlrDespesaCartorio() + dadosPendencia.getVlrVendor()
                + totalOutrosImpostos;
        dadosPendencia.setVlrTotal(valorTotal);

        dadosPendencia.setProporcaoBaixa(proporcaoBaixa);

        final ValorBaixaMenorException erro = (ValorBaixaMenorException) SKError.registry(TSLevel.ERROR, "CORE_E01721", new ValorBaixaMenorException("Valor da baixa menor que o calculado!"));
        erro.setValorDiferenca(valorCalculadoBaixa - valorInformadoBaixa);
        erro.setDadosBaixa(dadosBaixa);

        return erro;
    }

    private BigDecimal nossoNumero2NumeroDocumento(final String s) {
        try {
            return BigDecimalUtil.valueOf(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies the caller's decision when the entered value differs from the calculated one. For a
     * shortfall: 0 throws the detailed error, 4 leaves a pending title and 5 turns the gap into
     * extra discount. For an excess: 0 throws, 1 turns it into extra interest, 2 gives change and
     * 3 keeps it as credit. Any other code throws.
     */
    private void preparaValorLiquido() throws Exception {
        if (valorInformadoBaixa < valorCalculadoBaixa) // Valor da Baixa
                                                       // menor que o valor
                                                       // calculado
        {
            // A shortfall is refused outright when monthly-base taxes are involved.
            if (dadosBaixa.getImpostos().getOutrosImpostosMensais() != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01723", new MGEModelException("Titulos com Outros Impostos de base mensal n\u00e3o podem ser baixados com valor a menor!"));
            }
            switch (dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    throw montarErroValorMenor();
                case 4:
                    valorPendencia = BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
                    break;
                case 5:
                    // Example: 980 entered against 1000 calculated adds 20 to the discount, and
                    // the snapshot is updated so proration uses it.
                    dadosBaixa.getValoresBaixa().setVlrDesconto(BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesconto() + BigDecimalUtil.subtractDouble(valorCalculadoBaixa, valorInformadoBaixa), 2));
                    montantesBaixa.vlrDesconto = dadosBaixa.getValoresBaixa().getVlrDesconto();
                    break;
                default:
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05642", new MGEModelException("Decis\u00e3o em rela\u00e7\u00e3o ao valor a menor desconhecida: " + dadosBaixa.getDescisaoBaixa().getDescisao()));
            }

        } else if (valorInformadoBaixa > valorCalculadoBaixa) // Valor da
                                                              // Baixa maior
                                                              // que o
                                                              // valor
                                                              // calculado
        {
            switch (dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    ValorBaixaMaiorException erro = (ValorBaixaMaiorException) SKError.registry(TSLevel.ERROR, "CORE_E01722", new ValorBaixaMaiorException("Valor da baixa maior que o calculado!"));
                    erro.setValorDiferenca(BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa));
                    throw erro;
                case 1:
                    // Example: 1020 entered against 1000 calculated adds 20 to the interest.
                    dadosBaixa.getValoresBaixa().setVlrJuros(BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrJuros() + BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa), 2));
                    montantesBaixa.vlrJuros = dadosBaixa.getValoresBaixa().getVlrJuros();
                    break;
                case 2:
                    valorTroco = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa);
                    break;
                case 3:
                    valorCredito = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa);
                    break;
                default:
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05641", new MGEModelException("Decis\u00e3o em rela\u00e7\u00e3o ao valor a maior desconhecida: " + dadosBaixa.getDescisaoBaixa().getDescisao()));
            }
        }

        // The settled value excludes change. For example, 1020 entered with 20 of change settles
        // 1000.
        valorLiquidoBaixa = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorTroco);

    }

    /**
     * Prepares the amounts for baixar: validates the title and currency, takes the split, adds
     * daily taxes when the session flags them, checks and sets monthly taxes for payables,
     * computes the calculated and entered values, snapshots the amounts, applies the decision and
     * copies the rateio. The snapshot map is built last so that decision adjustments are included.
     */
    private void prepararBaixa(final Boolean antecipacao) throws Exception {
        validaBaixa(antecipacao);

        validarMoeda();

        // Caso informados varios tipos de titulos, a colecao sera nao
        // vazia
        final Collection variosTiposTitulos = dadosBaixa.getVariosTiposTitulos();

        // A non-empty split replaces the list, which then decides between baixaComVariosTipTitulos
        // and baixaConvencional.
        if (!variosTiposTitulos.isEmpty()) {
            lstVariosTipTitulos = variosTiposTitulos;
        }

        // Determina o calculo dos Outros Impostos Diarios
        if ((Boolean) JapeSessionContext.getProperty("possuiCalcBaseDia", false)) {
            // Daily taxes are added to the stored total only when the session reports a daily base
            // calculation.
            totalOutrosImpostos += getTotalOutrosImpostos(dadosBaixa, 1, "D");
        }

        dadosBaixa.getImpostos().setOutrosImpostos(totalOutrosImpostos);

        // Determina o calculo dos Outros Impostos Mensais
        if (ehDespesa()) {
            // Verifica se a base sofreu alteracoes depois de calculada pela
            // interface
            if (!BigDecimalUtil.getRounded(baseDevidaOutrosImpostosMensais, 2).equals(BigDecimalUtil.getRounded(dadosBaixa.getImpostos().getBaseDevidaOutrosImpostosMensais(), 2))) {
                // The due base computed at load time must still match the one from the screen.
                // Otherwise the monthly withholding would be based on stale totals.
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01724", new MGEModelException("A base de Outros Impostos Mensais foi alterada ap\u00f3s o in\u00edcio desta baixa. Favor refazer a baixa!"));
            }

            dadosBaixa.getImpostos().setOutrosImpostosMensais(getTotalOutrosImpostos(dadosBaixa, 1, "M"));
        }

        // 1. Calculando o valor desta baixa
        //
        final double vlrDesdob = tituloEmBaixaVO.getVLRDESDOB().doubleValue();

        // The calculation uses the stored principal and totalOutrosImpostos, which already include
        // any daily taxes.
        valorCalculadoBaixa = BaixaHelper.calculaValorBaixa(dadosBaixa, vlrDesdob, totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue());

        // Verificando o valorInformadoBaixa
        if (lstVariosTipTitulos.isEmpty()) { // Situacao de baixa de um unico
                                             // titulo
            valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).toString());
        } else { // Situacao de baixa de multiplos titulos, o valorBaixa deve ser a
                 // soma de todos eles
            final Iterator ite = lstVariosTipTitulos.iterator();
            while (ite.hasNext()) {
                final FinanceiroVO vo = (FinanceiroVO) ite.next();
                final double vlrBaixa = BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue();
                // The split entries' amounts are summed with rounding after each step, for example
                // 333.33 + 333.33 + 333.34 = 1000.00.
                valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(valorInformadoBaixa + vlrBaixa, 2).toString());
            }
        }

        // 2. Iniciando os montantes da baixa
        //
        iniciaMontantesBaixa();

        preparaValorLiquido();

        processaRateio();

        montantesBaixaRateador = montantesBaixa.buildMap();

    }

    /**
     * The vehicle rateio takes precedence. Only one of the two clones is set, and it is copied
     * later to new and pending titles.
     */
    private void processaRateio() throws Exception {
        if (!tituloEmBaixaVO.getRateioVeiculo().isEmpty()) { // Caso o titulo
                                                             // tenha rateio
                                                             // (Veiculo)
            rateioVeiculoTituloEmBaixa = FinanceiroUtils.cloneRateio(tituloEmBaixaVO, true);
        } else if (!tituloEmBaixaVO.getRateioRecDesp().isEmpty()) { // Caso o
                                                                    // titulo
                                                                    // tenha
                                                                    // rateio
            rateioTituloEmBaixa = FinanceiroUtils.cloneRateio(tituloEmBaixaVO);
        }
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO), false);
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO, final boolean ehUltimoTitulo) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO), ehUltimoTitulo);
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO, final double proporcaoBaixa) throws Exception {
        ratearOutrosValores(tituloVO, proporcaoBaixa, false);
    }

    /**
     * Gives one title its share of a charge and decreases what remains. For example, 100 split by
     * thirds gives 33.33 and 33.33, and the last title takes the remaining 33.34. A share larger
     * than what remains is capped to it.
     */
    private BigDecimal getValorProporcionalizado(final Map<String, Object> montantesRateados, final double valor, final double proporcao, final String campo, final boolean ehUltimoTitulo) {
        double calculado = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valor * proporcao), 2).doubleValue();
        final double montante = (Double) montantesRateados.get(campo);

        // Ajusta as aproximacoes, uma vez que os valores sao doubles
        if (montante < calculado) {
            calculado = montante;
        }

        montantesRateados.put(campo, (ehUltimoTitulo) ? montante : montante - calculado);
        return BigDecimalUtil.valueOf((ehUltimoTitulo) ? montante : calculado);
    }

    /**
     * Applies the prorated charges and retained taxes to one title, scales its principal by the
     * proportion and copies the retained flags and interest/fine types from the snapshot. Calls
     * share montantesBaixaRateador, so the order of titles decides which one takes the remainders.
     */
    private void ratearOutrosValores(final FinanceiroVO tituloVO, final double proporcaoBaixa, final boolean ehUltimoTitulo) throws Exception {
        // Juros
        tituloVO.setVLRJURO(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJuros, proporcaoBaixa, "vlrJuros", ehUltimoTitulo), 2));

        // Desconto
        tituloVO.setVLRDESC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrDesconto, proporcaoBaixa, "vlrDesconto", ehUltimoTitulo), 2));

        // Multa
        tituloVO.setVLRMULTA(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMulta, proporcaoBaixa, "vlrMulta", ehUltimoTitulo), 2));

        // Taxa de Administracao
        tituloVO.setCARTAODESC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrTaxAdm, proporcaoBaixa, "vlrTaxAdm", ehUltimoTitulo), 2));

        // Despesa de Cartorio
        tituloVO.setDESPCART(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrDespCartorio, proporcaoBaixa, "vlrDespCartorio", ehUltimoTitulo), 2));

        // Imposto Renda Fonte
        tituloVO.setVLRIRF(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrIrrf, proporcaoBaixa, "vlrIrrf", ehUltimoTitulo), 2));

        // Imposto sobre Servico
        tituloVO.setVLRISS(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrIss, proporcaoBaixa, "vlrIss", ehUltimoTitulo), 2));

        // Previdencia
        tituloVO.setVLRINSS(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrInss, proporcaoBaixa, "vlrInss", ehUltimoTitulo), 2));

        // Vendor
        tituloVO.setVLRVENDOR(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrVendor, proporcaoBaixa, "vlrVendor", ehUltimoTitulo), 2));

        // Juro de Negociacao
        tituloVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJurosNeg, proporcaoBaixa, "vlrJurosNeg", ehUltimoTitulo), 2));

        // Multa de Negociacao
        tituloVO.setVLRMULTANEGOC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMultaNeg, proporcaoBaixa, "vlrMultaNeg", ehUltimoTitulo), 2));

        // Liberacao de Juros
        tituloVO.setVLRJUROLIB(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJurosLib, proporcaoBaixa, "vlrJurosLib", ehUltimoTitulo), 2));

        // Liberacao de Multa
        tituloVO.setVLRMULTALIB(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMultaLib, proporcaoBaixa, "vlrMultaLib", ehUltimoTitulo), 2));

        // Variacao Cambial
        tituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrVarCambial, proporcaoBaixa, "vlrVarCambial", ehUltimoTitulo), 2));

        // Desdobramento
        tituloVO.setVLRDESDOB(BigDecimalUtil.getRounded(tituloVO.getVLRDESDOB().doubleValue() * proporcaoBaixa, 2));

        // The retained flags and interest/fine types are the settlement's own, so every split
        // title reports them the same way.
        tituloVO.setINSSRETIDO((montantesBaixa.inssRetido ? "S" : "N"));
        tituloVO.setISSRETIDO((montantesBaixa.issRetido ? "S" : "N"));
        tituloVO.setIRFRETIDO((montantesBaixa.irrfRetido ? "S" : "N"));

        // Tipo de Juro
        tituloVO.setTIPJURO(montantesBaixa.tipoJuro.getTipo());

        // Tipo de Multa
        tituloVO.setTIPMULTA(montantesBaixa.tipoMulta.getTipo());
    }

    private void registraAcertoFrete(final FinanceiroVO tituloVO, final BigDecimal nuAcerto) throws Exception {
        registraAcertoFrete(tituloVO, nuAcerto, "P");
    }

    /**
     * Links a title to an acerto number with the given type and the current time; the unqualified
     * overload uses type "P".
     */
    private void registraAcertoFrete(final FinanceiroVO tituloVO, final BigDecimal nuAcerto, final String tipAcerto) throws Exception {
        final Timestamp agora = new Timestamp(System.currentTimeMillis());

        final AcertoFreteVO acertoFreteVO = (AcertoFreteVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);

        acertoFreteVO.setNUACERTO(nuAcerto);
        acertoFreteVO.setNUFIN(tituloVO.getNUFIN());
        acertoFreteVO.setCODUSU(usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO(tipAcerto);

        // Salva o Acerto de Frete
        dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    /**
     * Anticipation link of type "N". nuFinOrig is null for the settled title and the original
     * NUFIN for the fee revenue.
     */
    private void registraAcertoFreteAntBx(final BigDecimal numFreAnt, final BigDecimal nuFin, final BigDecimal nuFinOrig) throws Exception {
        final Timestamp agora = new Timestamp(System.currentTimeMillis());

        final AcertoFreteVO acertoFreteVO = (AcertoFreteVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);

        acertoFreteVO.setNUACERTO(numFreAnt);
        acertoFreteVO.setNUFIN(nuFin);
        acertoFreteVO.setNUFINORIG(nuFinOrig);
        acertoFreteVO.setCODUSU(usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO("N");

        // Salva o Acerto de Frete
        dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

	// Retorna 32 quando o parceiro de uma receita possui período em TGFDFP cobrindo a data de negociação; senão 29
	private int selecionaTipoEventoDesconto() throws Exception {
		// The query matches a receivable whose partner has a TGFDFP period covering the
		// negotiation date. The JDBC session is closed in finally.
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(" SELECT FIN.NUFIN");
			nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
			nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
			nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
			nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
			nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
			nativeSql.appendSql(" AND FIN.RECDESP = 1");
			nativeSql.setNamedParameter("NUFIN", tituloEmBaixaVO.asBigDecimal("NUFIN"));
			ResultSet rs = nativeSql.executeQuery();
			return rs.next() ? 32 : 29;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs before any amount is computed. It rejects already-settled titles outside anticipations,
	 * dates outside the allowed period, cash-control date conflicts, provisions, titles belonging
	 * to a settlement anticipation, conciliation dates before the settlement date, and partial
	 * settlement of certain stock freight expenses. antecipacao is unboxed, so it must not be
	 * null.
	 */
	private void validaBaixa(Boolean antecipacao) throws Exception {
		// validações referentes ao título
		Timestamp dhbaixa = tituloEmBaixaVO.getDHBAIXA();

		// 1. Título já baixado
		if (!antecipacao && dhbaixa != null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E01725", new MGEModelException("Título já baixado!"));

		// 2. Controle de período pelo tipo de baixa pelo recebimento
		FinanceiroUtils.validaBaixaNoPeriodoPermitido(dadosBaixa.getDataBaixa(), usuarioLogado.intValue());

		// 3. Controle de Caixa - só deixar baixar dados bancários na data atual se houver caixa aberto pelo usuário
		DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(usuarioLogado);
		// With an open cashier, the settlement date must be today. When the session asks for
		// validation by opening date, any date from the opening up to today is accepted instead.
		if (caixaVO != null) {
			int nuCaixa = caixaVO.asInt("NUCAIXA");
			Timestamp dtAtual = new Timestamp(TimeUtils.getToday());
			Timestamp dtLctoBaixa = dadosBaixa.getDataBaixa();
			boolean validaPelaDtAberturaCaixa = JapeSession.getPropertyAsBoolean("mgefin.valida.controle.caixa.pela.data.abertura", false);

			if (nuCaixa != 0) {
				if (validaPelaDtAberturaCaixa && (dtLctoBaixa.compareTo(caixaVO.asTimestamp("DTABERTURA")) < 0 || dtLctoBaixa.compareTo(dtAtual) > 0)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E06573", new Exception(
							"Controle de caixa não está preparado" + " para data de lançamento menor que a abertura"
									+ " de caixa ou maior que hoje."));
				}

				if (!validaPelaDtAberturaCaixa && dtLctoBaixa.getTime() != dtAtual.getTime()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01726",
							new Exception("Controle de caixa não está preparado" + " para data diferente"
									+ " da data do servidor."));
				}

			}

		}

		// 4. Provisão
		if ("S".equals(tituloEmBaixaVO.getPROVISAO()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01727", new MGEModelException("Provisões não podem ser baixadas!"));

		// 5. Com Antecipação
		boolean usaAntecipacaoBaixa = (Boolean) MGECoreParameter.getParameter("fin.usa.antecipacao.baixa");

		// && binds before ||: manual settlements always check the anticipation, while automatic
		// ones check it only when they are not settling through the anticipation filter.
		if (!dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa || dadosBaixa.isBaixaAutomatica() && usaAntecipacaoBaixa && !dadosBaixa.isTemFiltroAntecipacaoBx()) {
			FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro", "NUFIN = ?",
					new Object[] { tituloEmBaixaVO.asBigDecimal("NUFIN") });
			finderAdiantamento.setMaxResults(-1);

			Collection<?> adiantamentos = dwfFacade.findByDynamicFinderAsVO(finderAdiantamento);
			if (!adiantamentos.isEmpty()) {
				DynamicVO adiantamentoVO = (DynamicVO) adiantamentos.iterator().next();
				throw SKError.registry(TSLevel.ERROR, "CORE_E01728", new Exception("Esse título pertence a Antecipação de Baixa número  "
						+ adiantamentoVO.asBigDecimal("NUANTECIPA") + " , não pode ser baixado individualmente."));
			}
		}

		// 6. Validação da data do lançamento em relação ao data da concilição
		if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null && dadosBaixa.getDadosBancarios().getDataConciliacao().before(dadosBaixa.getDataBaixa()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01729",
					new Exception("A data da conciliação não pode ser menor que a data da baixa."));

		// 7. Validação de baixar com valor menor que o total caso seja despesa de frete de CTe
		if (dadosBaixa.getDadosPendencia() != null && dadosBaixa.getDadosPendencia().getVlrTotal() > 0D && ehDespesa() && "F".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("DESDOBDUPL")))) {
			// Applies only to freight expenses from stock that have a note. TOPs that update the
			// fiscal book with "E", "S" or "A" must be renegotiated instead of settled partially.
			if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.asBigDecimal("NUNOTA")).compareTo(BigDecimal.ZERO) != 0 && "E".equals(StringUtils.getNullAsEmpty(tituloEmBaixaVO.asString("ORIGEM")))) {
				DynamicVO topVO = tituloEmBaixaVO.asDymamicVO("TipoOperacao");
				if (topVO != null && Arrays.asList(new String[] { "E", "S", "A" }).contains(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")))) {
					// Reneg. Cte de Entrada / Saída / Cte de Anulação
					throw SKError.registry(TSLevel.ERROR, "CORE_E01730", new Exception("<b>Um título de despesa de frete de origem estoque e que atualiza livro fiscal não pode ser baixado com valor inferior.</b>\n\nUtilize a renegociação de títulos porque a geração do livro de títulos renegociados já está prevista pelo parâmetro LIVFRETERENEG."));
				}
			}
		}
	}

	/**
	 * Validação de moeda
	 * 
	 * @throws Exception
	 */
	private void validarMoeda() throws Exception {
		// Only accounts with a currency are checked. The title must then be in a value currency,
		// in the same currency as the account, and the settlement rate must be given.
		BigDecimal codCtaBco = dadosBaixa.getDadosBancarios().getCodConta();

		if (BigDecimalUtil.getValueOrZero(codCtaBco).compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBco });
			if (contaBancariaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0) {
				if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0 && !ehMoedaTipoValor(tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA")))
					throw SKError.registry(TSLevel.ERROR, "CORE_E01731", new Exception("Título baseado em índice não pode ser"
							+ " usado com conta em moeda."));

				if (tituloEmBaixaVO.asBigDecimalOrZero("CODMOEDA").compareTo(contaBancariaVO.asBigDecimalOrZero("CODMOEDA")) != 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01732",
							new Exception("Para usar Conta em" + " Moeda, o Financeiro deve estar"
									+ " na mesma Moeda da Conta."));
				}

				if (dadosBaixa.getDadosBancarios().getVlrMoedaBaixa() == 0D) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01733",
							new Exception("Para usar Conta em Moeda, deve-se" + " informar o Vlr. Moeda."));
				}

			}
		}
	}

	/**
	 * True only for a non-zero currency whose TIPMOEDA is "V"; zero or null gives false without a
	 * lookup.
	 */
	private boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
		if (BigDecimalUtil.getValueOrZero(codMoeda).compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO moedaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Moeda", new Object[] { codMoeda });
			return "V".equals(moedaVO.asString("TIPMOEDA"));
		}
		return false;
	}

	/**
	 * Troca da conta bancária do título pela conta usada na baixa ou pela conta Pix da empresa
	 * 
	 * @throws Exception
	 */
	private void ajustaContaBancaria() throws Exception {
		// 1. Utilização de um parâmetro que se setado, atualiza o título com a conta utilizada na baixa
		if (paramSubstContaBaixa) {
			// The Pix TEF account is applied after the substitution, so it wins when both apply.
			tituloEmBaixaVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
		}
		
		// 2. Pagamento tipo TEF Utilizando Pix
		if(this.ehTituloPixTEF() ){
			tituloEmBaixaVO.setCODCTABCOINT(this.getCodContaPixTEF());
		}
	}

        /**
         * True when the title type does not use a POS terminal and its SUBTIPOVENDA equals "10".
         * Any exception, such as a missing value, is printed and gives false.
         */
        private boolean validaTipoTituloPixTEFOuAPI() {
            try {
                String subTipoVenda = tipoTituloVO.asString("SUBTIPOVENDA");
                Boolean utilizaPOS = tipoTituloVO.asBoolean("UTILIZAPOS");

                return !utilizaPOS && subTipoVenda.equals(SUBTIPO_VENDA_PIX);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

	/**
	 * Pix TEF needs both a Pix type without POS and a company whose TIPOPIX is "T". Errors give
	 * false.
	 */
	private boolean ehTituloPixTEF(){
            try{
                Boolean ehTituloPixTEFOuAPI = validaTipoTituloPixTEFOuAPI() ;
                Boolean ehtipoPix = "T".equals(empresaVO.asString("TIPOPIX"));
                
                return ehTituloPixTEFOuAPI && ehtipoPix;
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
	}

	/**
	 * Validação do título que está sendo baixado
	 * 
	 * @throws Exception
	 */
	private void validaTitulo() throws Exception {
		if (tituloEmBaixaVO.getDTVENC() == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01734", new IllegalStateException("Título não possui data de vencimento!"));
		}
	}

	/**
	 * 
	 * @return - Código conta caso exista deve atualizar o financeiro
	 */
	private BigDecimal getCodContaPixTEF() throws Exception {
		// asBigDecimalOrZero makes a missing account read as zero, so the error below is raised
		// rather than an NPE.
		BigDecimal codCta = empresaVO.asBigDecimalOrZero("CODCTAPIXTEF");

		if (codCta != null && codCta.compareTo(BigDecimal.ZERO) != 0) {
			return codCta;
		}

		throw SKError.registry(TSLevel.ERROR, "CORE_E01735",
				new Exception("Obrigatório informar a Conta Pix no cadastro da Empresa (aba PIX) para que a baixa seja efetuada!"));
	}

	/**
	 * True when any active non-negative tax is calculated on a monthly base.
	 */
	private boolean temImpostoMensal() throws Exception {
		FinderWrapper finder = new FinderWrapper("Imposto", "this.ATIVO = 'S'  AND CODIMP >= 0 AND CALCBASEMENSAL = 'S'");
		Collection<?> impostos = dwfFacade.findByDynamicFinderAsVO(finder);
		return !impostos.isEmpty();
	}

	/**
	 * With single-company receipts on and a company given, that company's tax settings are
	 * checked; otherwise the title's company is used. Only the first matching row is read.
	 */
	private boolean temImpostoMensalEmpresa(BigDecimal codEmpUnica) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal codEmp = null;
		boolean paramUtilizaEmpresaUnica = (Boolean) MGEFinParameter.getParameter("fin.uti.empresa.unica.recebimento");
        if (paramUtilizaEmpresaUnica && codEmpUnica != null){
        	codEmp = codEmpUnica;
        } else {
        	codEmp = tituloEmBaixaVO.getCODEMP(); 
        }
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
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
			ResultSet rs = nativeSql.executeQuery();
			if (!rs.next()) {
				return false;
			}

			// With REGRA 'S' the tax is calculated unless CALCULAR is explicitly 'N'. Otherwise
			// CALCULAR must be 'S'.
			if ("S".equals(rs.getString("REGRA"))) {
				return !"N".equals(rs.getString("CALCULAR"));
			}

			return "S".equals(rs.getString("CALCULAR"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Same rule as the company check, applied to the title's partner (TIPO 'P').
	 */
	private boolean temImpostoMensalParceiro() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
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
			ResultSet rs = nativeSql.executeQuery();
			if (!rs.next()) {
				return false;
			}

			if ("S".equals(rs.getString("REGRA"))) {
				return !"N".equals(rs.getString("CALCULAR"));
			}

			return "S".equals(rs.getString("CALCULAR"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Settling on the due date is refused only for payables when a monthly tax exists and both the
	 * company and the partner calculate it.
	 */
	private void validaImpostoMensal(BigDecimal codEmpUnica) throws Exception {
		if (temImpostoMensal() && ehDespesa() && temImpostoMensalEmpresa(codEmpUnica) && temImpostoMensalParceiro()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01735", new Exception("Não é permitido utilizar a data do vencimento como data da baixa"
					+ "\n" + "quando houver cálculo de imposto mensal."));
		}
	}

	/**
	 * Returns the due date for use as the settlement date after checking that it falls in the
	 * allowed period and that monthly taxes don't forbid it.
	 */
	public Timestamp getDataVencimento(BigDecimal codEmp) throws Exception {
		// Validação referente ao controle de período da baixa ao do recebimento
		FinanceiroUtils.validaBaixaNoPeriodoPermitido(tituloEmBaixaVO.getDTVENC(), usuarioLogado.intValue());
		validaImpostoMensal(codEmp);
		return tituloEmBaixaVO.getDTVENC();
	}

	private void validarAutorizacaoPagamento() throws Exception {		
		validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
	}

	/**
	 * For payables with a settlement TOP, the latest active version's VLRMINAP is compared with
	 * the entered value. For example, a limit of 5000 with 6000 entered requests approval for the
	 * payment-authorisation event. Otherwise any existing request for that event is deleted.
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
			Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(),
					tituloEmBaixaVO.getCODTIPOPERBAIXA()));
			if (!tipoOperacao.isEmpty()) {
				DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacao.iterator().next();
				double valorLimite = tipoOperacaoVO.asDouble("VLRMINAP");

				if (valorLimite < valorInformadoBaixa) {
					LiberacaoSolicitada ls = new LiberacaoSolicitada(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN",
							24, BigDecimalUtil.ZERO_VALUE);
					ls.setLiberador(BigDecimal.ZERO);
					ls.setSolicitante(usuarioLogado);
					ls.setVlrLiberado(BigDecimal.ZERO);
					ls.setVlrLimite(BigDecimal.valueOf(valorLimite));
					ls.setVlrAtual(BigDecimal.valueOf(valorInformadoBaixa));
					ls.setVlrTotal(BigDecimal.ZERO);
					ls.setCodTipOper(tituloEmBaixaVO.getCODTIPOPERBAIXA());
					ls.setCodCenCus(tituloEmBaixaVO.asBigDecimal("CODCENCUS"));
					LiberacaoAlcadaHelper.processarLiberacao(ls);
					if (ls.isPendente()) {
						mensagens.add("Liberação pendente para autorização de pagamento.");
						liberacoesSolicitadas.add(ls);
					}

				} else {
					validaExclusaoLiberacaoLimite(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN");
				}
			} else {
				validaExclusaoLiberacaoLimite(tituloEmBaixaVO.asBigDecimal("NUFIN"), "TGFFIN");
			}
		}
	}

	/**
	 * Deletes the title's approval row for the payment-authorisation event when one exists, so a
	 * value now under the limit no longer waits for approval.
	 */
	private void validaExclusaoLiberacaoLimite(BigDecimal nufin, String tabela) throws Exception {
		PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(nufin, tabela,
				24, BigDecimalUtil.ZERO_VALUE);

		if (liberacaoEntity != null) {
			liberacaoEntity.remove();
		}
	}

	private void validarDesconto() throws Exception {
		validarDesconto(tituloEmBaixaVO, usuarioLogado);
	}

	/**
	 * Adds the discount check's message and approval request, when present, to the shared
	 * collections that baixar inspects.
	 */
	private void validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
		if (descontoLib != null) {
			if (descontoLib.getMsg() != null) {
				this.mensagens.add(descontoLib.getMsg());
			}

			if (descontoLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(descontoLib.getLiberacaoSolicitada());
			}
		}
	}

	/**
	 * Approval checks run only with liberation limits on. EDI and fast-slip settlements skip the
	 * discount, fine and interest waiver checks.
	 */
	private void validarLiberacoes() throws Exception {
		if (paramUsaLiberacaoLimites) {
			validarAutorizacaoPagamento();

			if (!baixandoPeloEDI && !baixandoBoletoRapido) {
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
	 * Plain snapshot of the settlement's taxes and charges. buildMap boxes every field by name,
	 * and getValorProporcionalizado reads the double entries as Double.
	 */
	private class MontantesBaixa implements Serializable {
		TipoJurosMulta  tipoJuro, tipoMulta;
		boolean inssRetido, irrfRetido, issRetido;
		double outrosImpostos, outrosImpostosMensais;
		double vlrDesconto, vlrDespCartorio, vlrInss, vlrIrrf, vlrIss, vlrJuros, vlrJurosLib, vlrJurosNeg, vlrMulta, vlrMultaLib, vlrMultaNeg, vlrTaxAdm, vlrVendor, vlrVarCambial;
		public HashMap<String, Object> buildMap() {
			HashMap<String, Object> m = new HashMap<>();
			m.put("tipoJuro", tipoJuro);
			m.put("tipoMulta", tipoMulta);
			m.put("inssRetido", inssRetido);
			m.put("irrfRetido", irrfRetido);
			m.put("issRetido", issRetido);
			m.put("outrosImpostos", outrosImpostos);
			m.put("outrosImpostosMensais", outrosImpostosMensais);
			m.put("vlrDesconto", vlrDesconto);
			m.put("vlrDespCartorio", vlrDespCartorio);
			m.put("vlrInss", vlrInss);
			m.put("vlrIrrf", vlrIrrf);
			m.put("vlrIss", vlrIss);
			m.put("vlrJuros", vlrJuros);
			m.put("vlrJurosLib", vlrJurosLib);
			m.put("vlrJurosNeg", vlrJurosNeg);
			m.put("vlrMulta", vlrMulta);
			m.put("vlrMultaLib", vlrMultaLib);
			m.put("vlrMultaNeg", vlrMultaNeg);
			m.put("vlrTaxAdm", vlrTaxAdm);
			m.put("vlrVendor", vlrVendor);
			m.put("vlrVarCambial", vlrVarCambial);
			return m;
		}
	}

	/**
	 * Looks up a TOP by code without version filtering and takes the first row. An unknown code
	 * throws with the anticipation preference message.
	 */
	private DynamicVO buscaTipoOperacao(BigDecimal codTipoOper) throws Exception {
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipoOper});
		Collection<DynamicVO> tops = this.dwfFacade.findByDynamicFinderAsVO(finderTOP);
		if (tops.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01736", new IllegalStateException("Preferências da antecipação de baixa. Não foi possível localizar a TOP: " + codTipoOper));
		} else {
			return tops.iterator().next();
		}
	}

	/**
	 * Runs the same approval checks as a manual settlement for a title and value supplied by the
	 * automatic settlement, adding requests to this instance's collections.
	 */
	public void validarLiberacaoBxAutomatica(DadosBaixa dadosBaixa, FinanceiroVO tituloEmBaixaVO, BigDecimal usuarioLogado) throws Exception {
		if (this.paramUsaLiberacaoLimites) {
			double valorInformadoBaixa = BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).doubleValue();
			this.validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
			this.validarDesconto(tituloEmBaixaVO, usuarioLogado);
			this.validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
			this.validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
		}

	}

	private void validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(finVO, codUsu);
		if (juroLib != null) {
			if (juroLib.getMsg() != null) {
				this.mensagens.add(juroLib.getMsg());
			}

			if (juroLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(juroLib.getLiberacaoSolicitada());
			}
		}

	}

	private void validarPerdaoMulta() throws Exception {
		this.validarPerdaoMulta(this.tituloEmBaixaVO, this.usuarioLogado);
	}

	private void validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(finVO, codUsu);
		if (multaLib != null) {
			if (multaLib.getMsg() != null) {
				this.mensagens.add(multaLib.getMsg());
			}

			if (multaLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(multaLib.getLiberacaoSolicitada());
			}
		}

	}

	/**
	 * Saves the VO over the stored row found by its NUFIN, used after embedded interest and fine
	 * are adjusted.
	 */
	private void atualizarFinanceiro(DynamicVO finVO) throws Exception {
		PersistentLocalEntity finEntity = this.dwfFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimalOrZero("NUFIN"));
		finEntity.setValueObject((EntityVO) finVO);
	}

	public void setBaixandoPeloEDI(boolean value) {
		this.baixandoPeloEDI = value;
	}

	public void setBaixandoBoletoRapido(boolean value) {
		this.baixandoBoletoRapido = value;
	}

	public void setBaixandoPelaBaixaAutomatica(boolean baixandoPelaBaixaAutomatica) {
		this.baixandoPelaBaixaAutomatica = baixandoPelaBaixaAutomatica;
	}

	public void setDadosBaixa( DadosBaixa dadosBaixa) {
		this.dadosBaixa = dadosBaixa;
	}

	public void setBaixaAgrupada(boolean baixaAgrupada) {
		this.baixaAgrupada = baixaAgrupada;
	}

	public void setImprimirComprovanteCartao(boolean imprimir) {
		this.imprimirComprovanteCartao = imprimir;
	}

	/**
	 * Throws with the field's dictionary description when a required settlement field is null.
	 */
	private void validarCampoObrigatorioBaixa(String valor, String campo) throws Exception {
		if (valor == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01737", new Exception(String.format("Para realizar a baixa, o campo '%s' deve ser informado.", DataDictionaryUtils.getFieldMetadata("Financeiro", campo).getDescription())));
		}
	}

	public void setResumoOutrosImpostosBaixaAuto(Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto) {
		this.resumoOutrosImpostosBaixaAuto = resumoOutrosImpostosBaixaAuto;
	}

	/**
	 * Processa as informacoes do recebimento com cartao de credito
	 */
	private void aplicarInformacoesCartao(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
		// Every title starts as not received by card. Only entries carrying DADOS_RECEBIMENTO
		// switch to card, taking the receipt's due date and type and, when no card fee was entered
		// and the title is not settled now, the receipt's fee.
		voDest.setProperty("RECEBCARTAO", "N");
		if(paramUsaRecebimentoComCartao && voSource.containsProperty("DADOS_RECEBIMENTO")) {
			RecebimentoComCartaoHelper.DadosRecebimento recebimento = (RecebimentoComCartaoHelper.DadosRecebimento)voSource.getProperty("DADOS_RECEBIMENTO");
			voDest.setAceptTransientProperties(true);
			voDest.setProperty("DADOS_RECEBIMENTO", recebimento);
			voDest.setProperty("RECEBCARTAO", "S");
			voDest.setProperty("DTVENC", recebimento.getDtVencimento());
			voDest.setProperty("CODTIPTIT", recebimento.getCodTipTit());
			if (this.montantesBaixa.vlrTaxAdm == 0 && !this.isBaixaTitulo(voDest)) {
				voDest.setProperty("CARTAODESC", recebimento.getVlrTaxa());
			}
		}
	}

	/**
	 * Titles that go to automatic settlement instead of being settled now keep no settlement
	 * fields.
	 */
	private void configurarCamposBaixa(FinanceiroVO vo) throws Exception {
		if(!this.isBaixaTitulo(vo)){
			vo.setDTALTER(TimeUtils.getNow());
			vo.setVLRBAIXA(null);
			vo.setCODTIPOPERBAIXA(null);
			vo.setDHTIPOPERBAIXA(null);
			vo.setDHBAIXA(null);
		}
	}

	/**
	 * Identifica se o titulo passado ira criar uma baixa dos titulos ou apenas transferi-los
	 * para baixa automatica.
	 */
	private boolean isBaixaTitulo(FinanceiroVO finVO) throws Exception {
		// Card titles are settled now only when their type settles automatically. Every other
		// title is settled now.
		boolean ehCartao = finVO.asBoolean("RECEBCARTAO");
		if(paramUsaRecebimentoComCartao && ehCartao) {
			boolean ehBaixaAutomatica = RecebimentoComCartaoHelper.isBaixaAutomatica(this.dwfFacade, finVO.asBigDecimal("CODTIPTIT"));
			return ehCartao && ehBaixaAutomatica;
		} else {
			return true;
		}
	}

	/**
	 * With card receipts or change, non-card entries sort before card ones ("N" before "S"). When
	 * change on card titles is not allowed, the comparator also moves the original's NUFIN from a
	 * card entry to a non-card entry it is compared with.
	 */
	private void ordernarListaVariosTipTitulos() throws Exception {
		if(paramUsaRecebimentoComCartao || this.valorTroco > 0){
			boolean permiteTrocoCartao = MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cartao");
			Collections.sort((List)this.lstVariosTipTitulos, new Comparator() {

				public int compare(Object o1, Object o2) {
					FinanceiroVO vo1 = (FinanceiroVO)o1;
					FinanceiroVO vo2 = (FinanceiroVO)o2;

					// Side effect during sorting: trocarTituloOrigal may move NUFIN between the
					// two compared entries, so the original ends up on a non-card type.
					if(!permiteTrocoCartao) {
						if(vo1.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0) {
							trocarTituloOrigal(vo1, vo2);
						} else if(vo2.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0) {
							trocarTituloOrigal(vo2, vo1);
						}
					}

					String rec1 = vo1.asBoolean("RECEBCARTAO") ? "S" : "N";
					String rec2 = vo2.asBoolean("RECEBCARTAO") ? "S" : "N";
					return rec1.compareTo(rec2);
				}
			});
		}
	}

	/**
	 * Moves NUFIN only from a card entry to a non-card entry, clearing it on the source.
	 */
	private void trocarTituloOrigal(DynamicVO orig, DynamicVO dest) {
		if(orig.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0
				&& this.ehCartao(orig)
				&& !this.ehCartao(dest)) {
			dest.setProperty("NUFIN", orig.getProperty("NUFIN"));
			orig.setProperty("NUFIN", null);
		}
	}

	private boolean ehCartao(DynamicVO vo) {
		boolean ehCartao = vo.asBoolean("RECEBCARTAO");
		BigDecimal codTipTit = vo.asBigDecimalOrZero("CODTIPTIT");
		if(!ehCartao && codTipTit.compareTo(BigDecimal.ZERO) != 0) {

			try {
				DynamicVO tipTitVO = ((DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit}));
				// Not flagged RECEBCARTAO, but counted as card when the type's SUBTIPOVENDA occurs
				// in "7-8-9". Lookup failures leave the flag unchanged.
				ehCartao = "7-8-9".indexOf(tipTitVO.asString("SUBTIPOVENDA")) > -1;
			} catch (Exception e) {}

		}
		return ehCartao;
	}

	private boolean ehCheque(DynamicVO vo) {
		boolean ehCheque = false;
		BigDecimal codTipTit = vo.asBigDecimalOrZero("CODTIPTIT");
		if(codTipTit.compareTo(BigDecimal.ZERO) != 0) {

			try {
				DynamicVO tipTitVO = ((DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit}));
				// Counted as cheque when SUBTIPOVENDA occurs in "4". Lookup failures give false.
				ehCheque = "4".indexOf(tipTitVO.asString("SUBTIPOVENDA")) > -1;
			} catch (Exception e) {}

		}
		return ehCheque;
	}

	/**
	 * Only relevant with change: card titles are refused unless the parameter allows change on
	 * them.
	 */
	private void validarTipoTituloCartao(DynamicVO vo) throws Exception {
		if(this.valorTroco > 0){
			if(!MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cartao")){
				if(this.ehCartao(vo)) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05586", new Exception("Não é possível gerar troco em títulos de cartão de crédito, débito ou voucher."));
				}
			}
		}
	}

	private void validarTipoTituloCheque(DynamicVO vo) throws Exception {
		if(this.valorTroco > 0){
			if(!MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cheque")){
				if(this.ehCheque(vo)) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05586", new Exception("Não é possível gerar troco em títulos de cheque."));
				}
			}
		}
	}

	/**
	 * Writes TGFTEF only when both the NUFIN and the receipt data are present.
	 */
	private void gravarTEF(BigDecimal nuFin, RecebimentoComCartaoHelper.DadosRecebimento dadosRecebimento) throws Exception {
		if(nuFin != null && dadosRecebimento != null){
			RecebimentoComCartaoHelper.gravarTGFTEF(this.dwfFacade, nuFin, dadosRecebimento);
		}
	}

	/**
	 * Troca o NUFIN gerado automaticamente pelo NUFIN do PIX que será baixado
	 */
	private void ajustarPix() throws Exception {
		// Runs only for accounts with a Pix key, client ID and secret. When the query finds a
		// match, it moves TGFPIX from the TROCA NUFIN to the PIX NUFIN, then reconciles.
		BigDecimal codCtaBcoInt = BigDecimalUtil.getValueOrZero(this.dadosBaixa.getDadosBancarios().getCodConta());
		boolean ajustarPix = false;

		if(!BigDecimalUtil.isEmpty(codCtaBcoInt)) {
			DynamicVO contaVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
			ajustarPix = StringUtils.isNotEmpty(contaVO.asString("CHAVEPIX")) && StringUtils.isNotEmpty(contaVO.asString("IDCLIPIX")) && StringUtils.isNotEmpty(contaVO.asString("SENCLIPIX"));
		}

		if(ajustarPix) {
			JdbcWrapper jdbc = null;
			NativeSql queVerificaAjuste = null;
			NativeSql queUpdatePix = null;

			try{
				jdbc = this.dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				queVerificaAjuste = new NativeSql(jdbc);
				queVerificaAjuste.loadSql(BaixaHelper.class, "BaixaHelper_queAjustePix.sql");
				queVerificaAjuste.setNamedParameter("NUFIN", this.tituloEmBaixaVO.asBigDecimal("NUFIN"));

				ResultSet rs = queVerificaAjuste.executeQuery();
				if(rs.next()){

					BigDecimal pix = rs.getBigDecimal("PIX");
					BigDecimal troca = rs.getBigDecimal("TROCA");
					queUpdatePix = new NativeSql(jdbc);
					queUpdatePix.appendSql(" UPDATE TGFPIX");
					queUpdatePix.appendSql(" SET NUFIN = :PIX");
					queUpdatePix.appendSql(" WHERE NUFIN = :TROCA");
					queUpdatePix.setNamedParameter("PIX", pix);
					queUpdatePix.setNamedParameter("TROCA", troca);
					queUpdatePix.executeUpdate();
				}
			}finally {
				NativeSql.releaseResources(queVerificaAjuste);
				NativeSql.releaseResources(queUpdatePix);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		this.conciliarPix();
	}

	/**
	 * For accounts set to reconcile Pix receipts automatically, it marks as reconciled now every
	 * unreconciled movement linked to a settled title of this run whose Pix charge is CONCLUIDA.
	 */
	private void conciliarPix() throws Exception {

		if(CollectionUtils.isNotEmpty(lstTitulosEmBaixa)) {

			boolean conciliarPix = "S".equals(NativeSql.getString("CONCAUTRECEBPIX", "TSICTA", "CODCTABCOINT = ? AND CHAVEPIX IS NOT NULL AND IDCLIPIX IS NOT NULL AND SENCLIPIX IS NOT NULL", new Object[]{dadosBaixa.getDadosBancarios().getCodConta()}));

			if(conciliarPix) {

				StringBuffer where = new StringBuffer();
				where.append(" this.DHCONCILIACAO IS NULL ");
				where.append(" AND this.NUBCO IN(SELECT F.NUBCO FROM TGFFIN F ")
								.append(" \t\t\t\t  WHERE ")
								.append(" \t\t\t\t    F.NUBCO IS NOT NULL ")
								.append(" \t\t\t\t    AND EXISTS(SELECT 1 FROM TGFPIX P WHERE P.NUFIN = F.NUFIN AND P.STATUS = 'CONCLUIDA')")
								.append("\t\t\t\t    AND ").append(SQLUtils.buildINClauseByValues("F.NUFIN", this.lstTitulosEmBaixa))
								.append(" )");
				FinderWrapper finder = new FinderWrapper("MovimentoBancario", where.toString(), this.lstTitulosEmBaixa);
				Collection<PersistentLocalEntity> movimentosBancarios = this.dwfFacade.findByDynamicFinder(finder);
				for(PersistentLocalEntity entity: movimentosBancarios){
					DynamicVO vo = (DynamicVO)entity.getValueObject();
					vo.setProperty("DHCONCILIACAO", TimeUtils.getNow());
					vo.setProperty("CONCILIADO", "S");
					entity.setValueObject((EntityVO)vo);
				}
			}
		}
	}

	/**
	 * Recupera os outros impostos dos titulos e simula o valor total desses impostos baseado no valor
	 * digitado na pagina de baixa.
	 *
	 * @return Valor total dos outros impostos do titulo
	 */
	public BigDecimal simularValorOutrosImpostos(BigDecimal valor) throws Exception {
		return this.simularValorOutrosImpostos(valor, null);
	}

	public BigDecimal simularValorOutrosImpostos(BigDecimal valor, BigDecimal vlrTotal) throws Exception {
		return this.simularValorOutrosImpostos(valor, vlrTotal, false);
	}

	/**
	 * Sets the entered value as principal on the real title VO (not a clone) and returns the
	 * signed total of the other taxes computed for it.
	 */
	public BigDecimal simularValorOutrosImpostos(BigDecimal valor, BigDecimal vlrTotal, boolean isPendencia) throws Exception {
		BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
		this.tituloEmBaixaVO.setProperty("VLRDESDOB", valor);
		OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(this.tituloEmBaixaVO, vlrTotal, isPendencia);
		Collection outrosImpostos = impHelpper.calcularOutrosImpostos();

		for (Object impostoFinanceiro : outrosImpostos) {
			DynamicVO impostoFinanceiroVO = (DynamicVO)impostoFinanceiro;
			// O TIPIMP define o sinal com que o valor do imposto entra na soma
			vlrOutrosImpostos = vlrOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
		}
		return vlrOutrosImpostos;
	}

	public OutrosImpostosHelpper.ImpostoCalculadoPorDentro simularValorOutrosImpostosCalcPorDentro(BigDecimal valor) throws Exception {
		return simularValorOutrosImpostosCalcPorDentro(valor, null);
	}

	/**
	 * Keeps the embedded interest and fine consistent across the titles produced from one: totals
	 * come from a clone of the original, each title gets its share, and the titles already
	 * adjusted are remembered so the last cent can go to the original.
	 */
	private static class AjusteJuroMultaEmbut {
		private BigDecimal vlrDesdobTotal = BigDecimal.ZERO; 
		private BigDecimal vlrJuroEmbutTotal = BigDecimal.ZERO; 
		private BigDecimal vlrMultaEmbutTotal = BigDecimal.ZERO; 
		private DynamicVO financeiroOrigemVO;
		private Collection<DynamicVO> financeirosComJuroMultaEmbutAjustados = new ArrayList<DynamicVO>();
		
		AjusteJuroMultaEmbut(DynamicVO financeiroVO) {
			financeiroOrigemVO = financeiroVO.buildClone();
			setValoresTotais();
		}
		
		/**
		 * Nothing is adjusted when the original has no embedded interest and no embedded fine.
		 */
		private boolean isAjustar() {
			return BigDecimalUtil.getValueOrZero(vlrJuroEmbutTotal).doubleValue() != 0 || BigDecimalUtil.getValueOrZero(vlrMultaEmbutTotal).doubleValue() != 0;
		}
		
		private void addFinanceirosAjustados(DynamicVO financeiroVO) {
			financeirosComJuroMultaEmbutAjustados.add(financeiroVO);
		}
		
		private void setValoresTotais() {
			vlrDesdobTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
			vlrJuroEmbutTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT");
			vlrMultaEmbutTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT");
		}
		
		private void desconsiderarPendenciaValoresTotais(DynamicVO pendenciaVO) {
			vlrDesdobTotal = vlrDesdobTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRDESDOB"));
			vlrJuroEmbutTotal = vlrJuroEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT"));
			vlrMultaEmbutTotal = vlrMultaEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT"));
		}
		
		/**
		 * Example: a total principal of 1000 with 50 of embedded interest is 5%, so a title with a
		 * principal of 400 gets 20.00. A zero total leaves the title unchanged.
		 */
		private void ajustarProporcional(DynamicVO financeiroVO) {
			if(BigDecimalUtil.getValueOrZero(vlrDesdobTotal).doubleValue() != 0) {
				BigDecimal percJuro = vlrJuroEmbutTotal.divide(vlrDesdobTotal, mathCtx);
		 		BigDecimal percMulta = vlrMultaEmbutTotal.divide(vlrDesdobTotal, mathCtx);	
		 		financeiroVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(percJuro, mathCtx), 2));
		 		financeiroVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(percMulta, mathCtx), 2));
			}
		}
	
		/**
		 * Applies only when the base title's principal is below the embedded total. For example,
		 * 60 embedded (40 interest, 20 fine) on a base of 45 moves 15 to the pending title (10 and
		 * 5), and the base keeps the original minus that.
		 */
		private void ajustarPriorizandoJuroMulta(DynamicVO financeiroBaseVO, DynamicVO pendenciaVO) {
			BigDecimal totalJuroMultaEmbut = vlrJuroEmbutTotal.add(vlrMultaEmbutTotal);
			if(BigDecimalUtil.getValueOrZero(totalJuroMultaEmbut).doubleValue() != 0
					&& financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() < totalJuroMultaEmbut.doubleValue()) {
				BigDecimal percJuro = vlrJuroEmbutTotal.divide(totalJuroMultaEmbut, mathCtx);
				BigDecimal percMulta = vlrMultaEmbutTotal.divide(totalJuroMultaEmbut, mathCtx);
				
				BigDecimal difJuroMulta = totalJuroMultaEmbut.subtract(financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB"));
				
				pendenciaVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(difJuroMulta.multiply(percJuro, mathCtx), 2));
				pendenciaVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(difJuroMulta.multiply(percMulta, mathCtx), 2));
				
				financeiroBaseVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT").subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT")), 2));
				financeiroBaseVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT").subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT")), 2));
			}
		}
		
		/**
		 * Reloads the totals from the original clone, then adds to the given title whatever the
		 * adjusted titles are still missing. It returns true when a correction was made, so the
		 * caller saves it.
		 */
		private boolean ajustarDiferencaArredondamento(DynamicVO finaceiroParaAjusteVO) {
			setValoresTotais();

			BigDecimal vlrJuroEmbutAjustado = BigDecimal.ZERO;
			BigDecimal vlrMultaEmbutAjustado = BigDecimal.ZERO; 
			
			for(DynamicVO vo : financeirosComJuroMultaEmbutAjustados) {
				vlrJuroEmbutAjustado = vlrJuroEmbutAjustado.add(vo.asBigDecimalOrZero("VLRJUROEMBUT"));
				vlrMultaEmbutAjustado = vlrMultaEmbutAjustado.add(vo.asBigDecimalOrZero("VLRMULTAEMBUT"));
			}
			
			BigDecimal difJuro = vlrJuroEmbutTotal.subtract(vlrJuroEmbutAjustado);
			BigDecimal difMulta = vlrMultaEmbutTotal.subtract(vlrMultaEmbutAjustado);
			
			if (difJuro.doubleValue() != 0) {
				finaceiroParaAjusteVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRJUROEMBUT").add(difJuro), 2));
			}
			
			if (difMulta.doubleValue() != 0) {
				finaceiroParaAjusteVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(difMulta), 2));
			}
			
			return difJuro.doubleValue() != 0 || difMulta.doubleValue() != 0;
		}
		
	}

	/**
	 * Listeners run in the order they were added. The constructor's adapter comes first.
	 */
	public void addListener(BaixaHelperListener listerner) throws Exception {
		if (listeners == null) {
			listeners = new ArrayList<BaixaHelperListener>();
		}
		listeners.add(listerner);
	}

	/**
	 * Calls every listener for the event code on a fresh event around finVO: 0/1 settlement, 4/5
	 * credit title, 7/6 pending title. The first matching branch runs for each code.
	 */
	private void executeListener(int tipo, DynamicVO finVO) throws Exception {
		if (listeners != null && !listeners.isEmpty()) {
			for (BaixaHelperListener listerner : listeners) {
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
				} else if (tipo == BaixaHelperListener.AFTER_PENDENCIA) {
					listerner.afterPendencia(new BaixaHelperEvent(finVO));
				}
			}
		}
	}

	/**
	 * Carries the title VO a listener may read or change; changes persist only when the caller
	 * saves that VO afterwards.
	 */
	public static class BaixaHelperEvent {
		
		private DynamicVO finVO;

		public BaixaHelperEvent(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getFinVO() {
			return finVO;
		}
		
	}

	/**
	 * Event codes passed to executeListener and the callbacks they map to.
	 */
	public interface BaixaHelperListener {
		
		public static final int BEFORE_BAIXA = 0;
		public static final int AFTER_BAIXA = 1;
		
		public static final int BEFORE_DESPESA_PENDENTE = 2;
		public static final int AFTER_DESPESA_PENDENTE = 3;
		
		public static final int BEFORE_CREDITO_BAIXADO = 4;
		public static final int AFTER_CREDITO_BAIXADO = 5;
		
		public static final int AFTER_PENDENCIA = 6;
		public static final int BEFORE_PENDENCIA = 7;
		
		public void beforeBaixa(BaixaHelperEvent event) throws Exception;
		
		public void afterBaixa(BaixaHelperEvent event) throws Exception;
		
		public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception;
		
		public void afterDespesaPendente(BaixaHelperEvent event) throws Exception;
		
		public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception;
		
		public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception;
		
		public void beforePendencia(BaixaHelperEvent event) throws Exception;

		public void afterPendencia(BaixaHelperEvent event) throws Exception;
	}

	/**
	 * Default listener registered by every instance. Before settlement it can resolve
	 * telemarketing contacts, and after settlement it records tracked cheques. The other callbacks
	 * do nothing.
	 */
	public static class BaixaHelperListenerAdapter implements BaixaHelperListener {
		
		@Override
		public void beforeBaixa(BaixaHelperEvent event) throws Exception {
			// Marks the telemarketing contact as resolved when its titles are settled
			boolean resolveTitTelemkt = (Boolean) MGECoreParameter.getParameter("fin.seta.resolvido.telemarketing.tit.baixado");
			// When the title belongs to a telemarketing contact, the contact is resolved if the
			// title is its only document or if another title in the contact is found settled. The
			// loop stops at the first other title not found settled.
			if(resolveTitTelemkt) {	
				JdbcWrapper jdbc = null;
				NativeSql queVerificaTelemkt = null;
				NativeSql queVerificaNufinBaixado = null;
				NativeSql queAtualizaTGFTEL = null;
				ResultSet rsTitTelemkt = null;
				ResultSet rsMaisContatos = null;
				BigDecimal nurel = null;
				
				boolean nufinBaixado = false;
				boolean docUnico = false;

				try {				
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					DynamicVO finVO = event.finVO;
					
					queVerificaNufinBaixado = new NativeSql(jdbc);
					queVerificaNufinBaixado.loadSql(BaixaHelper.class, "queVerificaNufinBaixado.sql");
					
					queAtualizaTGFTEL = new NativeSql(jdbc);
					queAtualizaTGFTEL.loadSql(BaixaHelper.class, "queAtualizaTGFTEL.sql");
					
					queVerificaTelemkt = new NativeSql(jdbc);
					queVerificaTelemkt.loadSql(BaixaHelper.class, "queVerificaTituloTelemkt.sql");
					queVerificaTelemkt.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
					queVerificaTelemkt.setNamedParameter("NUREL", BigDecimal.ZERO);
					
					rsTitTelemkt = queVerificaTelemkt.executeQuery();
				
					if (rsTitTelemkt.next()) {
						nurel = rsTitTelemkt.getBigDecimal("NUREL");
						queVerificaTelemkt.cleanParameters();
						queVerificaTelemkt.setNamedParameter("NUREL", rsTitTelemkt.getBigDecimal("NUREL"));
						queVerificaTelemkt.setNamedParameter("NUFIN", BigDecimal.ZERO);
						queVerificaTelemkt.setScrollableResult(true);

						rsMaisContatos = queVerificaTelemkt.executeQuery();

						int i = 0;
						// Counts the contact's rows by jumping to the last row and reading its
						// number, then rewinds. This needs the scrollable result set requested
						// above.
						if (rsMaisContatos.last()) { i = rsMaisContatos.getRow(); rsMaisContatos.beforeFirst(); }
						
						if (i>1) {
							while (rsMaisContatos.next()) {
								if (rsMaisContatos.getBigDecimal("NUFIN").compareTo(rsTitTelemkt.getBigDecimal("NUFIN")) != 0) 
								{
									queVerificaNufinBaixado.cleanParameters();
									queVerificaNufinBaixado.setNamedParameter("NUFIN", rsMaisContatos.getBigDecimal("NUFIN"));
									nufinBaixado = queVerificaNufinBaixado.executeQuery().next();
									if (!nufinBaixado) {
										break;
									}
								}
							} 
						} else {
							docUnico = true;
						}
						
					}
					
					if(nufinBaixado || docUnico) {
						queAtualizaTGFTEL.setNamedParameter("NUREL", nurel);
						queAtualizaTGFTEL.executeUpdate();
					}

				} finally {
					NativeSql.releaseResources(queVerificaTelemkt);
					NativeSql.releaseResources(queAtualizaTGFTEL);
					NativeSql.releaseResources(queVerificaNufinBaixado);
					JdbcUtils.closeResultSet(rsTitTelemkt);
					JdbcUtils.closeResultSet(rsMaisContatos);
					JdbcWrapper.closeSession(jdbc);
				}
				
			}
		}
		
		@Override
		public void afterBaixa(BaixaHelperEvent event) throws Exception {
			// With cheque tracking on, the settlement is recorded. If that changed the cheque
			// number, the title is saved again with financial validation switched off, and
			// switched back on in finally.
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
				DynamicVO finVO = event.getFinVO();
				
				BigDecimal nuChq = finVO.asBigDecimalOrZero("NUCHQ");
				RastreabilidadeChequeUtil.registrarBaixa(finVO);
				
				if (nuChq.compareTo(finVO.asBigDecimalOrZero("NUCHQ")) != 0) {
					PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
					try {
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
						entity.setValueObject((EntityVO) finVO);
					} finally {
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);
					}
				}
			}
			
		}
		
		@Override
		public void afterDespesaPendente(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception {
		}
		
		@Override
		public void beforePendencia(BaixaHelperEvent event) throws Exception {
		}
		
		@Override
		public void afterPendencia(BaixaHelperEvent event) throws Exception {
		}
		
	}

	/**
	 * Simulates por dentro taxes on a clone, so the real title is untouched, with the given value
	 * as principal and an optional total.
	 */
	public OutrosImpostosHelpper.ImpostoCalculadoPorDentro simularValorOutrosImpostosCalcPorDentro(BigDecimal valor, BigDecimal vlrTotal) throws Exception {
		FinanceiroVO tituloEmBaixaCloneVO = (FinanceiroVO) tituloEmBaixaVO.buildClone().wrapInterface(FinanceiroVO.class);
		tituloEmBaixaCloneVO.setProperty("VLRDESDOB", valor);
		
		OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloEmBaixaCloneVO, vlrTotal);
		OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = impHelpper.impostoFinanceiroCalculadoPorDentro();
		
		return impostoCalculadoPorDentro;

	}

	/**
	 * Por dentro mode only: rebuilds totalOutrosImpostos from the split entries. Each entry's tax
	 * is simulated from its amount, and with nothing pending the last entry's taxes are computed
	 * on the principal left over, so the principals add up to the original.
	 */
	public void recalcularOutrosImpostos(Collection<FinanceiroVO> variosTiposTitulos) throws Exception {
		if(recalculaOutrosImpostosPorDentro) {
			totalOutrosImpostos = 0;
			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();
			BigDecimal vlrDemaisTitulo = BigDecimal.ZERO;
			for(Iterator it=variosTiposTitulos.iterator(); it.hasNext();) {
				FinanceiroVO tituloEmBaixaCloneVO = (FinanceiroVO) this.tituloEmBaixaVO.buildClone();
				final FinanceiroVO financeiroVO = (FinanceiroVO)it.next();
				if(this.valorPendencia == 0 && !it.hasNext()) {
					BigDecimal vlrUltimoTitulo = vlrDesdobOriginal.subtract(vlrDemaisTitulo);
					tituloEmBaixaCloneVO.setVLRDESDOB(vlrUltimoTitulo);
					OutrosImpostosHelpper outImpHelpper = new OutrosImpostosHelpper(
							tituloEmBaixaCloneVO
							);
					Collection impostos = outImpHelpper.calcularOutrosImpostos();
					BigDecimal vlrTotalImpostos = BigDecimal.ZERO;
					
					for (Iterator ite = impostos.iterator(); ite.hasNext();) {
						ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO) ite.next();
						vlrTotalImpostos = vlrTotalImpostos.add(
								impostoFinanceiroVO.getVALOR().multiply(
										impostoFinanceiroVO.getTIPIMP(), mathCtx
										)
								);
					}
					
					this.totalOutrosImpostos += vlrTotalImpostos.doubleValue();
				}else {
					OutrosImpostosHelpper.ImpostoCalculadoPorDentro impCalcPorDentro = this.simularValorOutrosImpostosCalcPorDentro(financeiroVO.getVLRBAIXA());
					
					BigDecimal valor = impCalcPorDentro.getValorImposto();
					
					vlrDemaisTitulo = vlrDemaisTitulo.add(impCalcPorDentro.getValorDesdobramento());
					
					this.totalOutrosImpostos += valor.doubleValue();
				}
			}
		}
	}

	/**
	 * Pix means SUBTIPOVENDA is present and numerically equal to 10. It is set on VOs by
	 * aplicaInformacoesTipoTitulo.
	 */
	private boolean isPix(DynamicVO vo) {
		return vo.containsProperty("SUBTIPOVENDA") && vo.asBigDecimal("SUBTIPOVENDA") != null && vo.asBigDecimal("SUBTIPOVENDA").compareTo(new BigDecimal(10)) == 0;
	}
}
