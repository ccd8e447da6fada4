/*
 * Creates, adjusts and checks the financial titles (Financeiro entities) of one note from its
 * header, its operation type and its negotiation type's installment plan (ParcelaPagamento rows).
 * inicializaNota must run first, because it sets cabVO, oldCabVO, topVO and tpvVO, which nearly
 * every other method reads. checarFinanceiro compares the old and new header, then deletes,
 * patches, rescales or regenerates the titles through gerarFinanceiroComPPG or
 * gerarFinanceiroSemPPG. popularFinanceiroVO fills each new title and ajustarFinanceiroVO finishes
 * it. arredondamentoFinanceiro and recalcularImpostosNoFinanceiro then make totals and retained
 * taxes match the header, and formula values are cached per NUFIN during one run.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.processors.ModelInstanceFunctions;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import br.com.meldaria.jape.util.RowSet;
import java.math.MathContext;
import java.math.RoundingMode;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import java.sql.CallableStatement;
import java.sql.Connection;
import br.com.meldaria.ws.ServiceContext;
import java.util.Arrays;

/**
 * Instances hold state. Parameters are read once in the constructor, and the note context is
 * replaced by each inicializaNota call, so the public methods only work on whichever note was last
 * initialised.
 */
public class CentralFinanceiro {

	/**
	 * Session property key. popularFinanceiroVO reads the same key, written as a literal, when the
	 * operation type's TIPALTDTVENC is neither R nor M.
	 */
	public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";
	/**
	 * Decision codes. RECALCULAR and MANTER carry the same letters that popularFinanceiroVO
	 * compares against TIPALTDTVENC.
	 */
	public static final String PERGUNTAR = "P";
	public static final String RECALCULAR = "R";
	public static final String MANTER = "M";
	public static final String RESPOSTA_MANTER = "0";
	public static final String RESPOSTA_RECALCULAR = "1";

	public static final String USA_TAB_PROGRESSIVA_CONFIRMACAO = "br.com.meldaria.mgecomercial.usa.tab.progre.confirmacao";
	
	/**
	 * Facade for entity finders, creates and removes. Several methods shadow it with a local
	 * facade taken from the same factory.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
	/**
	 * Filled by ComercialUtils.validarPrazo during checarFinanceiro and returned live by
	 * getMensagens. This class never resets it, so entries build up over every call made on one
	 * instance.
	 */
	private Collection mensagens;
	
	/**
	 * Receives release requests from ComercialUtils.validarPrazo, like mensagens, and this class
	 * does not reset it between calls either.
	 */
	private Collection solicitacoesLiberacao;
	
	/**
	 * Current note header, set by inicializaNota. checarFinanceiro throws when it is still null.
	 */
	private DynamicVO cabVO;
	
	/**
	 * Header state before the edit, compared field by field in checarFinanceiro.
	 * inicializaNota(BigDecimal) leaves it null, which makes the non-deleting path of
	 * checarFinanceiro and recompoeFinanceiro throw.
	 */
	private DynamicVO oldCabVO;
	
	/**
	 * Operation type reached through the header's TipoOperacao reference. Its ATUALFIN,
	 * TIPATUALFIN and PERMFINMENORVLRNOTA fields steer generation and validation.
	 */
	private DynamicVO topVO;
	
	/**
	 * Negotiation type reached through the header's TipoNegociacao reference. NROPARCELAS picks
	 * between fixed-count and plan-based generation, and SUBTIPOVENDA 1 picks the cash path.
	 */
	private DynamicVO tpvVO;
	
	/**
	 * In refazerFinanceiro, this flag or paramAvisarFornecDebito decides, depending on TIPMOV,
	 * whether the note's titles are deleted before they are regenerated.
	 */
	private boolean paramAvisarClienteCredito;
	
	private boolean paramAvisarFornecDebito;
	
	/**
	 * Turns on sincronizaSimulacao and the simulation-aware query in checarTotal.
	 */
	private boolean paramUsaSimulacaoFormasPagamento;
	
	/**
	 * Bank of the default account, looked up once in inicializaParametros. It is zero when no
	 * default account is configured.
	 */
	private int paramCodBcoPadrao;
	
	/**
	 * Title type taken from a parameter, with zero when the parameter is unset.
	 */
	private int paramCodTipoTituloComp;
	
	/**
	 * Default bank account that ajustarFinanceiroVO puts on titles whose CODCTABCOINT is zero.
	 */
	private int paramContaPadraoFinanceiro;
    
	/**
	 * True unless setUmaNotaPorPedido changes it. When it is true and the current note has no
	 * title for a plan sequence, popularFinanceiroVO also looks in the titles of oldCabVO's note.
	 */
	private boolean umaNotaPorPedido;
	
	/**
	 * Titles deleted by excluiFinanceiro(nuNota, true), keyed by "NUNOTA_|SEQUENCIA|".
	 * popularFinanceiroVO reads them so regenerated titles keep their accounting data, and
	 * inicializaNota clears the map.
	 */
	private Map financeirosExcluidos;
	
	/**
	 * After inicializaParametros this flag is true whenever paramConsideraImpRetidoNota is false.
	 */
	private Boolean paramGerarImpostosNoFinanceiro;
	
	/**
	 * Read by recalcularFinAoDigitarImp to decide whether typed tax changes force regeneration.
	 */
	private Boolean paramRecalcFinAoDigitarImp;
	
													// financeiro de uma nota
	private Boolean paramConsideraImpRetidoNota;
	
	/**
	 * With TIPMOV V and a non-zero VLROUTROS, this makes gerarFinanceiroComPPG realign the due
	 * dates of the special 'T' titles.
	 */
	private Boolean paramUsaDescontoEspecialParceiro;
	
	/**
	 * When true, taxes go only to titles of the header's partner (podeGerarImposto,
	 * recalcularImpostosNoFinanceiro).
	 */
	private boolean paramReterImpostosParceiroNota;
	
	/**
	 * When true, avaliaFormula asks the stored procedure first for plan rows with a positive
	 * sequence.
	 */
	private boolean paramUsaProcFormulaPPG;
	
	/**
	 * Lets fixarVencimentoConformePedido merge and re-date titles that are already overdue on the
	 * invoicing date.
	 */
	private boolean paramRecalcularDtVencParcelasVencidas;
	
	/**
	 * Read from the session once, in the constructor. When true, the progressive-table INSS/IRPF
	 * calculation is skipped.
	 */
	private boolean isConfirmacaoCentral; 
	
	/**
	 * Formula evaluator, created lazily on the first expression formula and kept for the life of
	 * the instance. Its bound types are re-instantiated on every call.
	 */
	private AvaliadorFormula avaliadorParcela;
	
	/**
	 * Instance functions registered with avaliadorParcela. Their NUNOTA variable is reset before
	 * each evaluation.
	 */
	private ModelInstanceFunctions functions;
	
	/**
	 * Formula value per created title, filled by gerarFinanceiroAPrazo. arredondamentoFinanceiro
	 * reads it instead of evaluating again, and checarFinanceiro clears it on entry so values
	 * never leak between runs.
	 */
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();

	
	/**
	 * Collections are created before inicializaParametros runs. That method can throw on a
	 * parameter conflict with no service context, or on a missing default account, and then no
	 * instance is built.
	 */
	public CentralFinanceiro() throws Exception {	
		solicitacoesLiberacao = new ArrayList();
		mensagens = new ArrayList();
		umaNotaPorPedido = true;
		financeirosExcluidos = new HashMap();
		inicializaParametros();	
		// Read at construction time, so a later change to the session property does not affect
		// this instance.
		isConfirmacaoCentral = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);	
	}
	
	/**
	 * Session override in dd/MM/yyyy form. When it is set, getDtPrimeiraParcela parses it instead
	 * of querying the titles.
	 */
	private static final String DT_PRIMEIRA_PARCELA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.DtPrimeiraParcela";
	/**
	 * Session override holding a decimal string. When it is set, getValorEntrada uses it instead
	 * of looking for an entry title.
	 */
	private static final String VLR_ENTRADA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.VlrEntrada";

	/**
	 * Returns true only for non-cash negotiation types with FIXAVENC that have at least one plan
	 * row whose company and partner resolve (neither is -1), that has no formula, and that is not
	 * a GNRE substitution row. The scan stops at the first such row. Otherwise it returns false.
	 */
	public boolean ativarTelaParcelasFinanceiro() throws Exception {
		FinderWrapper parcelasFinder = new FinderWrapper(
				"ParcelaPagamento", "this.CODTIPVENDA = ?",new Object[] {
						tpvVO.asBigDecimal("CODTIPVENDA") });
		Collection parcelas = dwfEntityFacade
				.findByDynamicFinderAsVO(parcelasFinder);

		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO);
		boolean fixarPrimeiroVcto = false;

		// SUBTIPOVENDA "1" is the cash subtype (see gerarFinanceiroComPPG), and a cash type never
		// reports a fixed first due date.
		if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			for (Iterator ite = parcelas.iterator(); ite.hasNext();) {
				DynamicVO ppgVO = (DynamicVO) ite.next();
				BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"),
						ppgVO, cabVO);
				BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"),ppgVO, cabVO);
				
				// na clausula abaixo nao trocar codEmp != -1 && codParc != -1
				// por | | , isso ira gerar um NPE pois pode passar emp com -1
				// e parc com um numero normal assim irá executar o getParceiroGNRE
				// que não tem como pegar a empresa por isso estoura o NPE
				if ((codEmp.intValue() != -1 && codParc.intValue() != -1) && StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA")) == null ) {

					int codParcGNRE = 0;
					// Read again for each plan row. A zero value turns off all GNRE handling, so
					// every row counts as a regular installment.
					int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

					// A GNRE row whose client has no GNRE partner is skipped. A GNRE row with a
					// partner leaves codParcGNRE non-zero and so never triggers the fixed-date
					// branch.
					if ((tipTitGNREST != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST)) {
						codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO).intValue();

						if (codParcGNRE == 0) {
							// nao gera financeiro de substituicao porque o parceiro de GNRE nao esta preenchido no cadastro do Cliente
							continue;
						}
					}
					
					if (codParcGNRE == 0) {
						// se o parametro de fixar vencimento marcado no tipo de negociacao
						if (tpvVO.asBoolean("FIXAVENC")) {
							// The base due date moves forward by the row's PRAZO in calendar days.
							// For example, PRAZO 30 adds thirty days and crosses month ends as
							// Calendar.add does.
							Calendar cal = new GregorianCalendar();
							cal.setTimeInMillis(dtBaseVct.getTime());
							cal.add(Calendar.DAY_OF_MONTH, ppgVO
									.asInt("PRAZO"));
							dtBaseVct = new Timestamp(cal.getTimeInMillis());

							fixarPrimeiroVcto = true;
							break;
						}
					}
				}
			}
		}
		
		boolean abrirTiposNegociacao = false;
		if (tpvVO.asInt("NROPARCELAS") != 0 
				&& (topVO.asInt("ATUALFIN") != 0)
				&& (cabVO.asInt("VLRNOTA") != 0)) {
			abrirTiposNegociacao = true;
		}
		return fixarPrimeiroVcto;		
	}	
	
	private static final int PRAZO_TIPO_NEGOCIACAO = 0;
	private static final int PRAZO_TIPO_TITULO = 1;
	
	/**
	 * CARTAODESC = VLRDESDOB × the title type's CARTAOTAXA / 100, rounded to 2 places, so 250.00
	 * at 2.5 gives 6.25. VLRJURO is then reset and only refilled with the account's minimum-boleta
	 * fee.
	 */
	public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
		DynamicVO contaBancariaVO = null;
		// A missing account (FinderException) is ignored and leaves contaBancariaVO null, so no
		// fee is charged. An account marked EXCLUSIVA for another company throws.
		try {
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.asBigDecimalOrZero("CODCTABCOINT") });
			if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
				throw new IllegalStateException("Conta: " + finVO.asBigDecimalOrZero("CODCTABCOINT") + "-" + contaBancariaVO.asString("DESCRICAO") + " exclusiva de outra empresa.");
			}
		} catch (FinderException e) {}
		// No title type means no card discount. A CODTIPTIT that does not exist is not caught, so
		// its FinderException propagates.
		if (finVO.getProperty("CODTIPTIT") != null) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { finVO.getProperty("CODTIPTIT") });			
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100, 2));
		} else {
			finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		}
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);
		// When the fee is applied to the note total instead of to each title, this method never
		// sets a per-title fee.
		boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		// The fee applies only when the title value is below the account's VLRMINBOLETA, the
		// account TAXA is positive, and either the argument or the title's RECDESP is 1. For
		// example, 8.00 against a minimum of 10.00 with TAXA 2.50 gives VLRJURO 2.50.
		if (!taxaNota && contaBancariaVO != null && finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA") && contaBancariaVO.asDouble("TAXA") > 0 && (finVO.asInt("RECDESP") == 1 || recDesp == 1)) {			
			DynamicVO parcCplVO = null;
			try {
				parcCplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
			} catch (FinderException f) {  }
			if (parcCplVO != null && parcCplVO.asBoolean("ISENTOTAXAMINBOLETA")) {
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);				
			} else {
				finVO.setProperty("VLRJURO", contaBancariaVO.getProperty("TAXA"));
				String tipJuroTaxaBoleta = null;
				// TIPJURO is "1" when the parameter says the fee is included, otherwise "2".
				if ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")) {
					tipJuroTaxaBoleta = "1";
				} else {
					tipJuroTaxaBoleta = "2";
				}
				finVO.setProperty("TIPJURO", tipJuroTaxaBoleta);
			}
		}
		
	}

	/**
	 * The session override wins. Otherwise the entry is the value of the first title, by
	 * DESDOBRAMENTO order, whose due date equals its negotiation date. It is zero when no such
	 * title exists.
	 */
	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
		BigDecimal vlrEntrada = BigDecimal.ZERO;
		
		String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));
		if (strVlrEntrada != null) {
			// The override is parsed with new BigDecimal, so a non-numeric session value throws
			// NumberFormatException.
			vlrEntrada = new BigDecimal(strVlrEntrada);
		} else {
			// Valor da entrada faz parte das condicoes de pagamento,
			// e entao deve existir uma entrada com a mesma data da negociacao 
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.DTNEG = this.DTVENC AND this.NUNOTA = ?", new Object[] { nuNota });
			// Ordering by DESDOBRAMENTO means the lowest split is taken when several titles fall
			// due on the negotiation day.
			finder.setOrderBy("this.DESDOBRAMENTO");
			Collection<DynamicVO> fins = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
			if (!fins.isEmpty()) {
				DynamicVO finVO = fins.iterator().next();
				vlrEntrada = finVO.asBigDecimal("VLRDESDOB");
			}			
		}

		return vlrEntrada;
	}

	/**
	 * Returns the parsed session override, or else the earliest due date among the note's titles
	 * whose DESDOBRAMENTO is not '0'. MIN over no rows yields SQL NULL, so a note without such
	 * titles gives null.
	 */
	public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
		Timestamp dtPrimeiraParcela = null;

		String strDtPrimeiraParcela = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(DT_PRIMEIRA_PARCELA_TX_ID));
		if (strDtPrimeiraParcela != null) {
			// The pattern is dd/MM/yyyy in the default time zone, and a malformed value makes
			// parse throw ParseException.
			SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
			dtPrimeiraParcela = new Timestamp(dtf.parse(strDtPrimeiraParcela).getTime());
		} else {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT MIN(DTVENC) AS DTVENC");
				sql.appendSql(" FROM TGFFIN");
				sql.appendSql(" WHERE NUNOTA = :NUNOTA");
				sql.appendSql(" AND DESDOBRAMENTO <> '0'");
				sql.setNamedParameter("NUNOTA", nuNota);
				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					dtPrimeiraParcela = rs.getTimestamp(1);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return dtPrimeiraParcela;
	}

	/**
	 * Same as checarFinanceiro(false): titles are persisted, simulations are synchronised, and
	 * null is returned.
	 */
	public void checarFinanceiro() throws Exception {
		this.checarFinanceiro(false);
	}	

	/**
	 * Main entry after a header edit. In order: the partially-invoiced shortcut, deletion when the
	 * type does not update finance or the value is zero, then either an in-place update (key
	 * fields unchanged) or regeneration. Next comes validarPrazo. In simulation mode the resulting
	 * titles are returned. Otherwise simulations are synchronised, provision runs and any
	 * term-of-agreement discount is applied, and null is returned.
	 */
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		boolean changeFin = false;
		// Cleared so that a NUFIN reused from an earlier run cannot pick up a stale formula value
		// in arredondamentoFinanceiro.
		cacheValorFormulaPorNUFIN.clear();
		
		if(cabVO == null) {
			throw new Exception("Erro interno: Nota não inicializada corretamente.");
		}
		
		// While an item of a partially invoiced order is being altered, the session flag switches
		// off validation of field changes on settled titles for the rest of this work.
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		
		BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
		boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
		
		// The shortcut applies only when all four hold: a substituted-product sequence is in the
		// session, TIPATUALFIN is 'P', an item of the note is being altered, and the order is
		// partially invoiced.
		if(seqProdSubstituido != null && provisionaFin && ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
			changeFin = true;
			recompoeFinanceiro();
			validaExecProvisaoFin();
			
			// Returns early, so validarPrazo, simulation sync and the term-of-agreement adjustment
			// are all skipped on this path.
			return null;
		}
		
		// A simulation never deletes titles here, even when ATUALFIN or VLRNOTA is zero. It falls
		// through to the comparison instead.
		if(!simulacao && (topVO.asInt("ATUALFIN") == 0 || cabVO.asDouble("VLRNOTA") == 0)) {
			excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			// Every branch below compares against the old header, so it must have been supplied
			// through inicializaNota(DynamicVO, DynamicVO).
			if(oldCabVO == null) {
				throw new Exception("Erro interno: VO anterior não inicializada corretamente.");
			}
						
			// Loaded only to test whether the note already has titles. An empty result forces
			// regeneration.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
			DynamicVO oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
			// When the old header has no operation-type reference, the current type stands in, so
			// the provision and ATUALFIN comparisons see no change from it.
			oldTopVO = (oldTopVO != null) ? oldTopVO : topVO;
			String provisao = ComercialUtils.getProvisao(topVO, cabVO);
			String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
			Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
			Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
			// Both values are computed before the comparison because the regeneration branch
			// passes them to gerarFinanceiroSemPPG and the update branch passes vlrEntrada on.
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			// Titles are kept and only patched when dates, company, partner, negotiation type,
			// provision and ATUALFIN are unchanged and titles exist. The vendor test rejects only
			// a change from zero to non-zero vendor: old 0 with new 50 forces regeneration, old 50
			// with new 0 does not.
			if ((oldCabVO.asTimestamp("DTNEG").getTime() == cabVO.asTimestamp("DTNEG").getTime())
					&& (datBaseOld.getTime() == datBase.getTime())
					&& (oldCabVO.asInt("CODEMP") == cabVO.asInt("CODEMP"))
					&& (oldCabVO.asInt("CODPARC") == cabVO.asInt("CODPARC"))
					&& (oldCabVO.asInt("CODTIPVENDA") == cabVO.asInt("CODTIPVENDA"))
					&& (oldCabVO.asTimestamp("DHTIPVENDA").getTime() == cabVO.asTimestamp("DHTIPVENDA").getTime())
					&& oldProvisao.equals(provisao)
					&& (oldTopVO.asInt("ATUALFIN") == topVO.asInt("ATUALFIN"))
					&& !financeiros.isEmpty()
					&& (oldCabVO.asDouble("VLRVENDOR") != 0
							|| cabVO.asDouble("VLRVENDOR") == 0) 
					&& !recalcularFinAoDigitarImp(oldCabVO, cabVO, topVO)) {				
				// VLRSUBST takes part in the comparison only when the parameter is on. Any other
				// value change leads to recalculaValorFinanceiro.
				if (oldCabVO.asDouble("VLRNOTA") == cabVO.asDouble("VLRNOTA")
						&& oldCabVO.asDouble("VLRVENDOR") == cabVO.asDouble("VLRVENDOR")
						&& (!MGECoreParameter.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao") || oldCabVO.asDouble("VLRSUBST") == cabVO.asDouble("VLRSUBST"))
						&& oldCabVO.asDouble("VLRICMS") == cabVO.asDouble("VLRICMS")) {
					// Only the currency rate changed, so each existing title gets the
					// header-derived fields copied again and nothing else is recalculated.
					if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
						changeFin = true;
						// The first plan row of the type, if any, re-derives CODEMP and CODPARC.
						// TIPOPAR 'D' keeps the header partner.
						Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
						DynamicVO ppgVO = null;
						if (!parcelasPgtos.isEmpty()) {
							ppgVO = (DynamicVO) parcelasPgtos.iterator().next();
						}
						// Reloaded as entities instead of VOs so that setValueObject can write the
						// changes back.
						Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
						for (Iterator<?> ite = financeiro.iterator(); ite.hasNext();) {
							PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
							DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
							finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
							if (ppgVO != null) {
								finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOPAR"),	ppgVO, cabVO));
								finVO.setProperty("CODPARC", (!"D".equals(ppgVO.asString("TIPOPAR"))) ? ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO) : cabVO.getProperty("CODPARC"));
							}
							finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
							finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
							finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
							finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
							finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
							finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
							finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
							finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
							finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
							finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
							finVO.setProperty("PROVISAO", provisao);
							finEntity.setValueObject((EntityVO)finVO);
						}
					}
				} else {
					changeFin = true;
					// Types with a fixed installment count spread the value evenly. Otherwise the
					// plan-based recalculation walks queTotal groups and may regenerate
					// everything.
					if (tpvVO.asInt("NROPARCELAS") != 0) {
						recalculaValorFinanceiro(
								vlrEntrada.doubleValue(),
								tpvVO.asInt("NROPARCELAS"), provisao,
								topVO.asInt("ATUALFIN"));
					} else {
						recalculaValorFinanceiro(topVO.asInt("ATUALFIN"),provisao, AuthenticationInfo.getCurrent().getUserID());
					}
				}
			} else {
				// Titles are deleted only when the negotiation type changed. With the parameter
				// on, freight titles (DESDOBDUPL 'F') survive so they are not recreated.
				if(oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")){
					StringBuffer where = new StringBuffer("this.NUNOTA = ?"); 
					
					// mantem o financeiro de frete, para nao apagar e recriar o titulo do frete
					if( MGECoreParameter.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota") ){
						where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('").append("F").append("')) ");
					}
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", where.toString(), new Object[] { cabVO.getProperty("NUNOTA") }));
				}
				changeFin = true;
				// With NROPARCELAS non-zero and no first due date found, the plan path runs, and
				// gerarFinanceiroComPPG rejects such types with its IllegalStateException.
				if (tpvVO.asInt("NROPARCELAS") != 0 && dtPrimeiraParcela != null) {
					gerarFinanceiroSemPPG(dtPrimeiraParcela,
							vlrEntrada.doubleValue(),
							tpvVO.asInt("NROPARCELAS"), provisao,
							topVO.asInt("ATUALFIN"));
				} else {
				    gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
				}
			}
		}
		// Runs on every path except the early return, with COMPLEMENTO 'S' passed as a flag.
		ComercialUtils.validarPrazo(cabVO, "S".equals(topVO.asString("COMPLEMENTO")), this.solicitacoesLiberacao, this.mensagens, AuthenticationInfo.getCurrent().getUserID());

		// SEQUENCIA 0 titles are left out. Formula titles carry a negative SEQUENCIA (see
		// popularFinanceiroVO), so they are returned together with regular ones, ordered by due
		// date.
		if(simulacao){
			Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") });
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (Iterator<?> ite = fins.iterator(); ite.hasNext();) {
				DynamicVO finVO = (DynamicVO)ite.next();
				if(finVO.asInt("SEQUENCIA") != 0 ){
					financeiros.add(finVO);
				}
			}
			return financeiros;
		}else{
			// Simulations are synced before provision runs. The term-of-agreement discount is
			// applied only when this call actually changed titles.
			sincronizaSimulacao();
			validaExecProvisaoFin();			
			if(changeFin) {
				ajustarFinanceiroSeTermoDeAcordo(cabVO);
			}
		}


		return null;
	}

	/**
	 * Uses the current note's NUNOTA for the simulation lookup.
	 */
	private void sincronizaSimulacao() throws Exception {
		this.sincronizaSimulacao(null);
	}	

    /**
     * Makes the note's titles with SEQUENCIA > 0 mirror the simulation rows of the current
     * negotiation type, one title per simulated parcel in PARCELA order. Extra parcels get cloned
     * titles and surplus titles are removed. It runs only with simulations enabled and a TIPMOV
     * found in "P-V-J-Q".
     */
    public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
        if (!paramUsaSimulacaoFormasPagamento || "P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) <= -1) {
            return;
        }

        ajustarSimulacoes(nuNota);

        //ajusta os titulos do financeiro para que correspondam as parcelas da simulacao (criando ou removendo titulos)
        FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA")});
        finderSim.setOrderBy("this.PARCELA");
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(finderSim);
        if (!simulacoes.isEmpty()) {
            FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.SEQUENCIA > 0", new Object[]{cabVO.getProperty("NUNOTA")});
            finder.setOrderBy("this.DESDOBRAMENTO");
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
            // Without at least one existing title there is no template to clone, so nothing is
            // created.
            if (financeiros.isEmpty()) {
                return;
            }

            BigDecimal totalSimulacoes = BigDecimal.ZERO;
            Iterator<?> finIte = financeiros.iterator();
            // The first title is taken before the loop. Each simulation overwrites the current
            // title, then advances to the next title or to a clone.
            PersistentLocalEntity finEntity = (PersistentLocalEntity)finIte.next();
            for (Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext(); ) {
                DynamicVO simVO = (DynamicVO)simulacoesIte.next();
                DynamicVO finVO = (DynamicVO)finEntity.getValueObject();

                try {
                    // The plan row is looked up by (CODTIPVENDA, PARCELA). When it is missing, the
                    // title keeps its current title type.
                    DynamicVO ppg = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[]{simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA")});
                    finVO.setProperty("CODTIPTIT", ppg.asBigDecimal("CODTIPTITPAD"));
                } catch (FinderException ignore) {}

                finVO.setProperty("DESDOBRAMENTO", simVO.asBigDecimal("PARCELA").toString());
                finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
                finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));

                totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));

                // The last parcel absorbs any gap between the simulated sum and VLRNOTA. For
                // example, 100.00 + 100.00 + 99.99 on a note of 300.00 makes the last title
                // 100.00.
                if (!simulacoesIte.hasNext() && totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0) {
                    BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
                }

                finEntity.setValueObject((EntityVO)finVO);

                // More simulations than titles: the last written title is cloned with NUFIN and
                // primary key cleared and SEQUENCIA raised by one when non-zero, so createEntity
                // inserts a new row.
                if (simulacoesIte.hasNext()) {
                    if (finIte.hasNext()) {
                        finEntity = (PersistentLocalEntity)finIte.next();
                    } else {
                        DynamicVO newFinVO = finVO.buildClone();
                        newFinVO.setProperty("NUFIN", null);
                        newFinVO.setPrimaryKey(null);
                        newFinVO.clearReferences();

                        if (finVO.asInt("SEQUENCIA") != 0) {
                            newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
                        }

                        finEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinVO);
                    }
                }
            }

            // Titles left over after the last simulation are removed, so the title count always
            // equals the simulation count.
            while (finIte.hasNext()) {
                ((PersistentLocalEntity)finIte.next()).remove();
            }
        }
    }

    /**
     * Rescales every stored simulation of the note so that their totals follow the current
     * VLRNOTA, distributing the difference over the parcels by weight. It is skipped while a
     * simulation is being selected. A zero VLRNOTA deletes all simulations of cabVO's note
     * instead.
     */
    private void ajustarSimulacoes(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            if ((Boolean)JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.FALSE)) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            if (cabVO.asDouble("VLRNOTA") == 0D) {
                FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
                toRemove.setMaxResults(-1);
                dwfFacade.removeByCriteria(toRemove);
            } else {
                //o segundo parametro (CODTIPVENDA) e preenchido a cada tipo de venda lido abaixo
                FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, null});
                finderSim.setOrderBy("this.PARCELA");
                jdbc = dwfFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
                sql.setNamedParameter("NUNOTA", nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota);
                ResultSet rset = sql.executeQuery();
                // A precision of 128 digits with HALF_UP keeps the weight and ratio divisions
                // exact enough before the final 2-place rounding.
                MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
                // Net-of-interest note value for the current type: VLRNOTA multiplied by the index
                // ComercialUtils returns for this note and type.
                BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto(nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, cabVO.asBigDecimal("CODTIPVENDA"));
                BigDecimal vlrNotaAtualSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);

                while (rset.next()) {
                    BigDecimal codTipVenda = rset.getBigDecimal(1);
                    finderSim.getValues()[1] = codTipVenda;
                    Collection c = dwfFacade.findByDynamicFinder(finderSim);
                    BigDecimal totalSemJuros = BigDecimal.ZERO;
                    BigDecimal totalComJuros = BigDecimal.ZERO;

                    for (Iterator ite = c.iterator(); ite.hasNext(); ) {
                        PersistentLocalEntity simParcela = (PersistentLocalEntity)ite.next();
                        DynamicVO parcelaVO = (DynamicVO)simParcela.getValueObject();
                        totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
                        totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
                    }

                    // Interest factor of this type's simulation, total with interest over total
                    // without. A type whose VALOR total is zero makes this divide throw
                    // ArithmeticException.
                    BigDecimal txJuroSim = totalComJuros.divide(totalSemJuros, roundPolicy);
                    BigDecimal difVlrLiquido = null;
                    BigDecimal difVlr = null;

                    // For the note's own type the net target is VLRNOTA itself. Other types grow
                    // by the net difference times their own factor. For example, totals 1000/1050
                    // and a new net value of 1100 give difVlr 100 and difVlrLiquido 105.
                    if (codTipVenda.intValue() == cabVO.asInt("CODTIPVENDA")) {
                        difVlrLiquido = cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros);
                        BigDecimal novoValorSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
                        difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
                    } else {
                        difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
                        difVlrLiquido = difVlr.multiply(txJuroSim);
                    }

                    BigDecimal indice = txJuroSim.doubleValue() != 0D ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE;
                    BigDecimal ratearValorSemJuroTot = difVlr;
                    BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
                    BigDecimal ratearValorComJuroTot = difVlrLiquido;
                    BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

                    // Each parcel except the last adds its weighted share of the difference,
                    // rounded to 2 places. The last adds what is left. For example, 100.00 over
                    // three equal parcels gives 33.33, 33.33 and 33.34.
                    for (Iterator ite1 = c.iterator(); ite1.hasNext(); ) {
                        PersistentLocalEntity simParcela = (PersistentLocalEntity)ite1.next();
                        DynamicVO parcelaVO = (DynamicVO)simParcela.getValueObject();

                        if (ite1.hasNext()) {
                            BigDecimal pesoSemJuros = parcelaVO.asBigDecimal("VALOR").divide(totalSemJuros, roundPolicy);
                            BigDecimal pesoComJuros = parcelaVO.asBigDecimal("VALORLIQUIDO").divide(totalComJuros, roundPolicy);
                            BigDecimal rateioSemJuros = BigDecimalUtil.getRounded(ratearValorSemJuroTot.multiply(pesoSemJuros, roundPolicy), 2);
                            BigDecimal rateioComJuros = BigDecimalUtil.getRounded(ratearValorComJuroTot.multiply(pesoComJuros, roundPolicy), 2);
                            parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(rateioSemJuros));
                            parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(rateioComJuros));
                            aRatearValorSemJuro = aRatearValorSemJuro.subtract(rateioSemJuros);
                            aRatearValorComJuro = aRatearValorComJuro.subtract(rateioComJuros);
                        } else {
                            parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(BigDecimalUtil.getRounded(aRatearValorSemJuro, 2)));
                            parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(BigDecimalUtil.getRounded(aRatearValorComJuro, 2)));
                        }

                        simParcela.setValueObject((EntityVO)parcelaVO);
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Verifica se o total da nota é igual ao total do financeiro.
     *
     * @throws Exception
     */
    public void checarTotal(boolean recalculaQuandoDiferente) throws Exception {
        // Validates the note against its titles and throws when they disagree. The queTotal rows
        // are split into groups by company, partner and formula (see quebra), and each group is
        // checked against the formula value or against the note value and vendor. It returns at
        // once when the operation type does not update finance.
        if (topVO.asInt("ATUALFIN") == 0) {
            return;
        }

        // Third-party items are excluded, matching the base used when titles are generated.
        double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
        double vendor = cabVO.asDouble("VLRVENDOR");

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTotal = new NativeSql(jdbcWrapper);
            // The first plan row in PRAZO order supplies the SEQUENCIA bound into queTotal.sql.
            FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
            parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
            parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
            Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
            DynamicVO parcelaVO = null;
            if (!parcelas.isEmpty()) {
                parcelaVO = (DynamicVO)parcelas.iterator().next();
            }
            BigDecimal seqParcela = BigDecimal.ZERO;
            BigDecimal qtdParcelas = BigDecimal.ZERO;
            if (parcelaVO != null) {
                seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
                qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
            }

            boolean temSimulacoes = false;

            if (paramUsaSimulacaoFormasPagamento) {
                // Simulations count when they belong to this note or to the lowest origin note
                // linked to it in TGFVAR, and when they are for the header's negotiation type.
                Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[]{cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
                if (!simulacoes.isEmpty()) {
                    temSimulacoes = true;
                }
            }

            // Both SQL files are loaded relative to this class. The simulation variant takes no
            // SEQUENCIA parameter, which is why it is bound only for queTotal.sql.
            queTotal.loadSql(this.getClass(), temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql");
            BigDecimal codTipTitGnre = (BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
            queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
            if (!temSimulacoes) {
                queTotal.setNamedParameter("SEQUENCIA", seqParcela);
            }
            queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
            ResultSet rs = queTotal.executeQuery();
            RowSet rowSet = RowSet.buildFromResultSet(rs);
            RowSet.RowSetNavigator navigator = rowSet.navigator();

            double totDesdob = 0D;
            double totVendor = 0D;

            // No rows for a positive note that may not be under-financed: validation passes only
            // if special titles (DESDOBDUPL M, V, F, K, T, or the GNRE title type) exist.
            if (!navigator.hasNext() && vlrNot > 0D && "N".equals(topVO.asString("PERMFINMENORVLRNOTA")) && !temSimulacoes) {
                StringBuffer where = new StringBuffer();
                Collection<Object> parameters = new ArrayList<Object>();
                where.append("this.NUNOTA = ?");
                parameters.add(cabVO.asBigDecimal("NUNOTA"));
                if (BigDecimalUtil.getValueOrZero(codTipTitGnre).intValue() != 0) {
                    where.append(" AND (this.DESDOBDUPL IN('M','V','F','K','T') OR this.CODTIPTIT = ?)");
                    parameters.add(codTipTitGnre);
                } else {
                    where.append(" AND this.DESDOBDUPL IN('M','V','F','K','T')");
                }

                Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where.toString(), parameters.toArray()));
                if (financeiros.isEmpty()) {
                    throw new IllegalStateException(new StringBuilder().append("Total do financeiro diferente do total da nota. Não há titulos para a nota ").append(cabVO.asBigDecimal("NUNOTA")).toString());
                }
            }

            // quebra is called with keep set to true: it peeks at the next row and steps back, so
            // the next iteration's next() returns that same row.
            while (navigator.hasNext()) {
                RowSet.Row row = navigator.next();
                totDesdob += row.getDouble("VLRDESDOB");
                String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
                int seqPPG = row.getInt("SEQPPG");
                if (formula == null) {
                    totVendor += row.getDouble("VLRVENDOR");
                }
                if (quebra(navigator, true, !navigator.hasNext())) {
                    if (formula != null) {
                        double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
                        double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob, 2);
                        // With a fixed installment count, only a shortfall below the formula value
                        // is rejected, and only when PERMFINMENORVLRNOTA is 'N'.
                        if (qtdParcelas.intValue() != 0) {
                            if (desdobramento < valorFormula && "N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
                                throw new IllegalStateException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula).");
                            }
                        } else if (!(desdobramento == valorFormula || (desdobramento < valorFormula && "S".equals(topVO.asString("PERMFINMENORVLRNOTA"))) || valorFormula == 0D || desdobramento == 0D || (Math.abs(desdobramento - valorFormula) <= 0.02D))) {
                            // Without a fixed count, the group passes when it equals the formula,
                            // is below it with permission 'S', when either side is zero, or when
                            // it is within 0.02. For example, 99.99 against 100.00 passes.
                            throw new IllegalStateException("Parcela calculada pela fórmula não pode ter seu valor alterado.");
                        }
                    } else if (tpvVO.asInt("NROPARCELAS") != 0) {
                        // Because the second term also requires totDesdob < vlrNot, a vendor
                        // shortfall alone never raises this error. A value shortfall with
                        // PERMFINMENORVLRNOTA 'N' does.
                        if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) < BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2)) && BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2) && "N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
                            throw new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas).");
                        }
                    } else if (!((BigDecimalUtil.getRoundedDouble(totVendor, 2) == BigDecimalUtil.getRoundedDouble(vendor, 2)) && (BigDecimalUtil.getRoundedDouble(totDesdob, 2) == BigDecimalUtil.getRoundedDouble(vlrNot, 2))) && !(BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2) && "S".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                        // Without a fixed count, vendor and value must both match exactly at 2
                        // places, unless the value is lower and the type allows it with 'S'.
                        throw new IllegalArgumentException(new StringBuilder().append("Total do financeiro diferente do total da nota. Total fin: ").append(BigDecimalUtil.getRoundedDouble(totDesdob, 2)).append(", Vlr.nota: ").append(BigDecimalUtil.getRoundedDouble(vlrNot, 2)).toString());
                    }
                    // Totals restart for the next group.
                    totDesdob = 0D;
                    totVendor = 0D;
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    //Troca a conta bancária dos titulos cujo valor fica abaixo do valor mínimo de boleta da conta (TSICTA)
    //pela conta definida para valor mínimo
    public void checarVlrMinimoConta() throws Exception {
        // For each regular title of the note, finds the minimum-boleta rule either of the title's
        // account or, when the title has none, of the bank's default boleta-issuing account. When
        // the title value is below a positive VLRMINBOLETA, the title moves to CTAMINBOLETA and
        // that account's bank.
        StringBuffer whereTGFFIN = new StringBuffer();
        whereTGFFIN.append("this.NUNOTA = ? ");
        whereTGFFIN.append("AND this.NUNOTA <> 0 ");
        whereTGFFIN.append("AND this.NUFIN > 0 ");
        whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
        // NUFIN > 0 and the DESDOBDUPL filter restrict the change to regular titles, as in
        // excluiFinanceiro.
        FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[]{cabVO.asBigDecimal("NUNOTA")});
        finderTGFFIN.setOrderBy("this.NUFIN");

        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finderTGFFIN);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTSICTAMin = new NativeSql(jdbcWrapper);

            queTSICTAMin.appendSql("SELECT ");
            queTSICTAMin.appendSql("  C.VLRMINBOLETA, ");
            queTSICTAMin.appendSql("  C.CTAMINBOLETA, ");
            queTSICTAMin.appendSql("  C2.CODBCO ");
            queTSICTAMin.appendSql("FROM TSICTA C ");
            queTSICTAMin.appendSql(", TSICTA C2 ");
            queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
            queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
            queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

            for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ) {
                PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
                DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
                // A single statement is reused across titles, so parameters are cleared before
                // each new binding.
                queTSICTAMin.cleanParameters();

                // -1 matches no bank and no account, which disables the other side of the OR in
                // the query.
                if (finVO.asInt("CODCTABCOINT") == 0) {
                    queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
                    queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1));
                } else {
                    queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1));
                    queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
                }

                ResultSet rset = queTSICTAMin.executeQuery();
                // Only the first row is used. For example, a title of 5.00 with VLRMINBOLETA 10.00
                // and a non-zero CTAMINBOLETA is moved.
                if (rset.next() && rset.getDouble("VLRMINBOLETA") > 0 && rset.getInt("CTAMINBOLETA") != 0 && finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA")) {
                    finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
                    finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));
                    finEntity.setValueObject((EntityVO)finVO);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

	public Timestamp dataBaseVencimento() throws Exception {
		return ComercialUtils.dataBaseVencimento(cabVO);
	}

	/**
	 * Deletes without keeping copies, so regenerated titles cannot inherit data from them.
	 */
	public void excluiFinanceiro(final BigDecimal nuNota) throws Exception {
		excluiFinanceiro(nuNota, false);
	}

	/**
	 * Deletes the note's regular titles and optionally keeps copies in financeirosExcluidos for
	 * popularFinanceiroVO. It throws when provision has already been settled on a partially
	 * invoiced order whose items are not being altered.
	 */
	@SuppressWarnings("unchecked")
	public void excluiFinanceiro(final BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {

		StringBuffer where = new StringBuffer();
		if (ComercialUtils.temBaixaProvisao(nuNota) && ItemFaturadoHelper.pedidoParcFaturado(nuNota)
				&& !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada.");
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");

		// Titles with NUFIN <= 0 are deleted too, but only while an item of a partially invoiced
		// order is being altered.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}

		// Não exclui financeiros com os desdobramentos de duplicata M, V, F, K e T
		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		// A local facade from the same factory shadows the field for the rest of the method.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });
		if (armazenarFinanceirosExcluidos) {
			Collection<DynamicVO> financeiros = (Collection<DynamicVO>) dwfEntityFacade
					.findByDynamicFinderAsVO(financeiroFinder);

			for (DynamicVO financeiroVO : financeiros) {

				// Only positive NUFINs are kept. The key uses |SEQUENCIA|, so a formula title with
				// SEQUENCIA -2 and a plain one with 2 share "NUNOTA_2", and the one read later
				// replaces the other.
				if (financeiroVO.asInt("NUFIN") > 0) {
					financeirosExcluidos.put(financeiroVO.asBigDecimal("NUNOTA") 
							+ "_" + BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(), financeiroVO);
				}

			}

		}

		// Removal uses the same criteria as the lookup above, so exactly the titles that were kept
		// are deleted.
		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	/**
	 * Rebuilds the note's titles from the negotiation type's plan rows. It validates the header,
	 * deletes the current titles while saving copies for reuse, creates one title per eligible row
	 * through the cash or installment path, then rounds totals, spreads taxes and realigns special
	 * discount titles. Types with a fixed installment count are rejected.
	 */
	@SuppressWarnings("unchecked")
	public void gerarFinanceiroComPPG(Timestamp datVencto, final String provisao, final int recDesp) throws Exception {
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw new IllegalStateException("TOP não foi informada.");
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw new IllegalStateException("Tipo de negociação não foi informado.");
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro.");
		}
		if (tpvVO.asInt("NROPARCELAS") != 0) {
			throw new IllegalStateException(new StringBuilder().append("Erro na geração do financeiro para a nota ")
					.append(cabVO.getProperty("NUNOTA"))
					.append(".\nO Sistema não está preparado para gerar financeiro para o tipo de negociação\n")
					.append("que possui o campo número de parcelas diferente de zero.").toString());
		}

		// Base value without third-party items. For example, VLRNOTA 1000 with 200 of third-party
		// items gives 800.
		final double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);

		// Deletion happens before the base check, so a note made only of third-party items ends up
		// with no titles.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0)
			return;

		// With no explicit date, the header's base due date applies.
		if (datVencto == null) {
			datVencto = ComercialUtils.dataBaseVencimento(cabVO);
		}

		// SUBTIPOVENDA "1" gives every title the base date as its due date. Other subtypes compute
		// one due date per row.
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) { // É A VISTA
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());
		} else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao,
					AuthenticationInfo.getCurrent().getUserID());
		}
		// A null plan row makes arredondamentoFinanceiro bind SEQUENCIA 1 into queTotal.sql.
		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO),
				cabVO.asDouble("VLRVENDOR"));

		// Spreads the header's retained taxes over the newly created titles.
		recalcularImpostosNoFinanceiro(false);

		// Condição para refazer os financeiros referentes ao desconto especial do parceiro
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.0 && paramUsaDescontoEspecialParceiro) {
			// Runs only for TIPMOV V with a non-zero VLROUTROS while the special-discount
			// parameter is on.
			refazerFinanceirosDescontoEspecialParceiro();
		}
	}

	/**
	 * Gives each special 'T' title the due date of the regular title at the same position, both
	 * lists ordered by DTVENC. It does nothing when either list is empty and throws when the
	 * counts differ.
	 */
	@SuppressWarnings("unchecked")
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Obtendo vencimentos das parcelas do financeiro da nota
		FinderWrapper finder = new FinderWrapper("Financeiro",
				"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')",
				new Object[] { cabVO.getProperty("NUNOTA") });
		finder.setOrderBy("DTVENC");
		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosNota.isEmpty()) {
			return;
		}

		// Obtendo os financeiros especiais da nota de acordo com o desconto especial
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		// The same finder is reused with a new where clause, keeping the NUNOTA argument and the
		// DTVENC order.
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosEspeciais.isEmpty()) {
			return; // Não há desconto especial, o valor orginal será mantido
		}

		// Se a quantidade de financeiros preliminares e especiais forem diferentes,
		// as parcelas foram alteradas desde o faturamento.
		if (financeirosEspeciais.size() != financeirosNota.size()) {
			// Pairing by position only makes sense with equal counts, so a changed number of
			// installments is refused.
			throw new IllegalStateException(
					"Não foi possível refazer os financeiros com descontos especiais.\nA quantidade de parcelas foi alterada desde o faturamento.");

		}

		// Both iterators advance together. The equal sizes checked above keep the second one from
		// running out.
		Iterator<PersistentLocalEntity> iteFinanceirosNota = financeirosNota.iterator();
		Iterator<PersistentLocalEntity> iteFinanceirosEspeciais = financeirosEspeciais.iterator();

		while (iteFinanceirosNota.hasNext()) {
			DynamicVO finNotaVO = (DynamicVO) iteFinanceirosNota.next().getValueObject();
			PersistentLocalEntity finEspecialEntity = iteFinanceirosEspeciais.next();
			DynamicVO finEspecialVO = (DynamicVO) finEspecialEntity.getValueObject();

			finEspecialVO.setProperty("DTVENC", finNotaVO.getProperty("DTVENC")); // Ajustando o vencimento, vamos
																					// manter original
			finEspecialEntity.setValueObject((EntityVO) finEspecialVO);
		}
	}

	/**
	 * Rescales the existing titles for a fixed installment count. The first title gets the entry
	 * when there is one. The rest get (VLRNOTA − third-party items − entry + VLRJURO) /
	 * nroParcelas, rounded, and the title at position nroParcelas gets the remainder. Taxes are
	 * spread afterwards.
	 */
	@SuppressWarnings("unchecked")
	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp)
			throws Exception {

		// An entry larger than the note value is refused before anything is changed.
		if (cabVO.asDouble("VLRNOTA") < vlrEntrada) {
			throw new IllegalStateException(
					"O valor da entrada não pode ser maior que o valor total da nota. Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'.");
		}

		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada
				+ cabVO.asDouble("VLRJURO");
		// For example, 1000.00 over 3 installments gives 333.33 each, and the last takes the
		// remainder of about 333.34.
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		// No order is set, so titles are taken in whatever order the finder returns them.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0",
				new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = dwfEntityFacade.findByDynamicFinder(finder);
		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();
		PersistentLocalEntity ppgEntity;
		DynamicVO ppgVO;

		// Vamos ajustar o valor da entrada, qualquer que seja ele.
		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			// The entry title is the first title returned. It is written back even when its value
			// already matched.
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada)); // Entrada
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		// Counts only installment titles. Any title past position nroParcelas gets vlrParcela
		// again, not a remainder.
		int parcela = 1;
		while (iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			// Se for a última parcela, joga o valor restante.
			if (parcela == nroParcelas) {
				// The last installment takes what is left after subtracting earlier shares, which
				// absorbs rounding.
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar -= vlrParcela;
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
			parcela++;
		}

		// Tax shares depend on VLRDESDOB, so they are redistributed after values change.
		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Permite movimentação das parcelas por parte do operador, coloca a soma das
	 * parcelas previamente na última parcela.
	 */
	@SuppressWarnings("unchecked")
	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas,
			final String provisao, final int recDesp) throws Exception {

		// Creates nroParcelas monthly installments from dtPrimeiraParcela, plus an entry title due
		// on DTNEG when vlrEntrada > 0. A null first date returns before anything is deleted.
		// Vendor values and zero or third-party-only notes are refused.
		if (dtPrimeiraParcela == null) {
			return;
		}
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw new IllegalStateException("TOP não foi informada.");
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw new IllegalStateException("Tipo de negociação não foi informado.");
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro.");
		}
		if (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0) {
			throw new IllegalStateException(
					"Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro.");
		}
		if (cabVO.asDouble("VLRVENDOR") > 0) {
			throw new IllegalStateException("Não preparado p/ trabalhar com Vendor.");
		}

		// Retira as horas do vencimento.
		dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));

		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada
				+ cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		// Deletes every positive-NUFIN title of the note, without the DESDOBDUPL exclusion that
		// excluiFinanceiro applies.
		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// Obtendo parcelas adicionados do plano de negociacoes
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);

		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null, finVO;
		// The entry title uses the first plan row as its template and is always split 1, due on
		// the negotiation date.
		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			finVO.setProperty("DTVENC", cabVO.getProperty("DTNEG")); // Data da Entrada
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1)); // Parcela
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada)); // Entrada

			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		// Setan o último PPG como padrao.
		while (iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
		} // Pegando se existir somente o ultimo ppg

		// Every installment uses the last plan row as its template, so the type needs at least one
		// plan row, or ppgVO stays null here.
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
		final Timestamp agora = new Timestamp(TimeUtils.getToday());

		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");

		int i;
		for (i = 1; i <= nroParcelas; i++) {
			finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			// Seta vencimentos das parcelas.
			Timestamp dtVenc = dtPrimeiraParcela;

			// With the parameter at 1 and a first date equal to today, every installment moves one
			// extra month. Three installments then fall at months +1, +2, +3 instead of +0, +1,
			// +2.
			if (tipoPrazo.intValue() == 1 && agora.equals(dtPrimeiraParcela)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtVenc.getTime());
				cal.add(Calendar.MONTH, i);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			} else if (i > 1) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtVenc.getTime());
				cal.add(Calendar.MONTH, i - 1);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			}

			// Each computed date passes through ComercialUtils.vctSegunda with the note and the
			// last row's partner.
			dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, codParc);

			finVO.setProperty("DTVENC", dtVenc);
			// Split numbers continue after the entry: with an entry the installments are 2..n+1,
			// without one they are 1..n.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf((vlrEntrada == 0 ? i : i + 1)));

			// The last installment takes the remainder, so the sum equals the amount being split.
			if (i == nroParcelas) {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar = vlrAParcelar - vlrParcela;
			}

			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Fills retained-tax fields on one title. INSS/IRPF may come from the progressive table.
	 * Otherwise INSS, IRF and ISS are the header amounts times the title's share of the note, for
	 * example title 250 on note 1000 with ISS 50 gives VLRISS 12.50.
	 */
	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {

		boolean origEstoqueCalcTabProgressiva = false;
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();
			// Verifica se a origem de estoque aplica os impostos retidos pela tabela
			// progressiva e se o financeiro não está sendo atualizado por uma rotina de
			// confirmação da central.
			if (origEstoqueCalcTabProgressiva && !isConfirmacaoCentral) {
				// Skipped while a central confirmation is running (isConfirmacaoCentral).
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		// podeGerarImposto adds the partner restriction, so titles of other partners get no tax
		// when that parameter is on.
		if ((paramGerarImpostosNoFinanceiro) && (podeGerarImposto(cabVO, finVO))) {
			boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
			// Se a origem de estoque já aplicou a tabela progressiva, os campos de
			// INSS e IRRF não são sobrescritos.
			if (!origEstoqueCalcTabProgressiva) {
				// INSSRETIDO is 'S' unless the note is a purchase-type TIPMOV (O, C, E) with
				// funrural, in which case it copies the header's IRFRETIDO.
				if (("O,C,E".indexOf(cabVO.asString("TIPMOV")) == -1) || (!temFunrural)) {
					finVO.setProperty("INSSRETIDO", "S");
				} else {
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			// ISS retention always follows the header, even when the progressive table supplied
			// INSS/IRRF.
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));

			// IRF is always summed, while INSS and ISS count only when marked as retained.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0D)
					+ ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0.0D)
					+ cabVO.asDouble("VLRIRF");

			double percentual = 0.0D;
			// With no taxes the share stays 0, so every tax field below becomes 0.00.
			if (impostos != 0.0D) {
				percentual = finVO.asDouble("VLRDESDOB")
						/ (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)
								+ (paramConsideraImpRetidoNota.booleanValue() ? impostos : 0.0D));
			}

			// When paramConsideraImpRetidoNota is true, the taxes are added back to the divisor,
			// so the share is taken over the gross value.
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));

			// Se a origem de estoque já aplicou a tabela progressiva, os valores de
			// INSS e IRRF não são sobrescritos; os demais impostos continuam calculados.
			if (!origEstoqueCalcTabProgressiva) {
				// Left alone when the progressive table already set them.
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	/**
	 * Returns false only when the partner-only parameter is on and the title's partner differs
	 * from the header's. Missing codes count as zero in that comparison.
	 */
	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		boolean ehParceiroDaNota = (cabVO.asBigDecimalOrZero("CODPARC")
				.compareTo(finVO.asBigDecimalOrZero("CODPARC")) == 0);

		if ((paramReterImpostosParceiroNota) && ((!paramReterImpostosParceiroNota) || (!ehParceiroDaNota))) {

			return false;
		}
		return true;
	}

	/**
	 * Builds read-only flags for a title. A non-zero sequence looks for the plan row with
	 * SEQUENCIA equal to |seq| and applies liga with its DIGVENDA and TIPOPAR, or desliga with the
	 * last row's TIPOPAR when none matches. Sequence zero uses the first plan row. Some flags are
	 * always fixed to true.
	 */
	@SuppressWarnings("unchecked")
	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		String tipoPar = null;
		String digVenda = null;
		int i;

		// Sequência diferente de 0
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			// seq may be negative (formula titles), so it is compared by absolute value.
			boolean temSeq = false;

			Iterator<?> ite = ppgs.iterator();
			while (ite.hasNext()) {
				DynamicVO ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if (ppgVO.asInt("SEQUENCIA") == seq.abs().intValue()) {
					// Encontrou a seguencia
					temSeq = true;
					break;
				}
			}
			// No matching row: due date, term and value are locked. The TIPOPAR passed is the last
			// row's, or null when the plan is empty.
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		}
		// Sequencia de financeiro = 0
		else {
			i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;

			Iterator<?> ite = ppgs.iterator();

			if (ite.hasNext()) {
				// Primeiro Registro
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");

				// For sequence zero the first row decides the flags, whatever its PRAZO.
				if (ppgVO.asInt("PRAZO") == 0) {
					// Primeiro Prazo = 0
					i = 0;
				} else {
					i = 1;
				}
			}
			// Percorre os registros até a sequência
			for (; (ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue()); ++i) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			// An empty plan locks the editable fields through desliga.
			if (ppgs.isEmpty()) { // Se não existe PPG
				info.desliga(tipoPar);
			} else {
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		// Fixos
		info.desdobramentoReadOnly = true;
		// Company, split, NUFIN, bank number, return number and the three tax values are always
		// read-only.
		info.codEmpReadOnly = true;
		info.nuFinReadOnly = true;
		info.nuBcoReadOnly = true;
		info.nuDevReadOnly = true;

		info.vlrINSSReadOnly = true;
		info.vlrISSReadOnly = true;
		info.vlrIRFReadOnly = true;
		info.textoCentral = true;

		return info;
	}

	/**
	 * Returns the live collection, so callers see later additions made by validarPrazo.
	 */
	public Collection getMensagens() {
		return mensagens;
	}

	public Collection getSolicitacoesLiberacao() {
		return solicitacoesLiberacao;
	}

	/**
	 * -1 is not a positive sequence, so the stored-procedure path is never used here.
	 */
	public double getValorFormula(String formula) throws Exception {
		return avaliaFormula(formula, -1);
	}

	/**
	 * Evaluates a plan-row formula to a value rounded to 2 places. In order it tries the stored
	 * procedure (when enabled and seqPPG > 0), then fixed keywords, then a header field name, then
	 * the expression evaluator with bonus and service totals pre-computed. Empty formulas and
	 * non-numeric results give 0.
	 */
	private double avaliaFormula(String formula, int seqPPG) throws Exception {

        double result = 0d;

        if (!StringUtils.isEmpty(formula)) {

			// A null procedure result falls through to the built-in evaluation.
			if (paramUsaProcFormulaPPG && seqPPG > 0) {
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					return procResult;
				}
			}

			// CHEQUE is VLRNOTA plus VLROUTROS. For example, 100.00 + 5.00 gives 105.00.
			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				// Freight counts only when TIPFRETE is not 'S'. Otherwise the result stays 0.
				if (!"S".equals(cabVO.asString("TIPFRETE"))) {
					if (cabVO.asBigDecimal("VLRFRETE") != null) {
						result = cabVO.asDouble("VLRFRETE");
					}
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				// Packaging counts only when TIPIPIEMB is not 'I'.
				if (!"I".equals(cabVO.asString("TIPIPIEMB"))) {
					if (cabVO.asBigDecimal("VLREMB") != null) {
						result = cabVO.asDouble("VLREMB");
					}
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				// Both financing keywords load the note's financing record. A missing amount
				// counts as zero.
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(this.cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRENTRADA()).doubleValue();
			}  else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(this.cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRFINANCIADO()).doubleValue();
			} else if (cabVO.containsProperty(formula)) {
				// A formula that names a header property returns that field's value directly.
				result = cabVO.asDouble(formula);
			} else {
				JdbcWrapper jdbc = null;
				try {
					jdbc = this.dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();

					NativeSql natSql = new NativeSql(jdbc);

					ResultSet rs = null;
					// VLR DE BONIFICACAO //
					double vlrBonif = 0d;
					// The bonus and service sums are queried only when the expression mentions
					// them, in any letter case. For example, "VLRNOTA - vlrbonificacao" triggers
					// the bonus query.
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();

						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}

						rs.close();
					}
					// Parameters and SQL buffer are cleared so the service query starts empty on
					// the same NativeSql.
					natSql.cleanParameters();
					natSql.resetSqlBuf();

					// SOMA TOTAL DOS SERVICOS //
					double totServico = 0d;
					if (formula.toUpperCase().contains("TOTSERVICO")) {
						natSql.loadSql(this.getClass(), "queSumServ.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();

						if (rs.next()) {
							totServico = rs.getDouble(1);
						}

						rs.close();
					}

					EntityDAO finDAO = this.dwfEntityFacade.getDAOInstance("Financeiro");
					EntityDAO cabDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");

					// The evaluator and its static, instance and DAO types are registered once,
					// then reused on later calls.
					if (this.avaliadorParcela == null) {
						this.avaliadorParcela = new AvaliadorFormula();
						this.avaliadorParcela.registryAllStaticFunctions();

						functions = new ModelInstanceFunctions();
						this.avaliadorParcela.registryInstanceFunctions(functions);
						this.avaliadorParcela.registryType("queTGFFIN", finDAO);
						this.avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}

					// Accounting formula functions are prepared on this connection. The finally
					// block clears their session data.
					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUNOTA", nuNota);
					this.functions.setVariables(params);

					// These variables are set again on every call. INSSRETIDO is always "N" for
					// formula evaluation.
					this.avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					this.avaliadorParcela.set("TOTSERVICO", totServico);
					this.avaliadorParcela.set("INSSRETIDO", "N");

					// The first regular title by NUFIN, when any, is bound as queTGFFIN so
					// expressions can read its fields.
					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[] { nuNota });
					finFinder.setOrderBy("this.NUFIN");

					Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						this.avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}

					// This local shadows the field: the header bound as queTGFCAB is reloaded
					// through the facade by NUNOTA rather than taken from the in-memory cabVO.
					DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[] { nuNota });
					this.avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = this.avaliadorParcela.avalia(formula);

					// A result whose text does not parse as a number is ignored and leaves the
					// value at 0.
					if (valor != null && !valor.toString().trim().isEmpty()) {
						try {
							result = BigDecimalUtil.valueOf(valor.toString()).doubleValue();
						} catch (NumberFormatException ignored) {
						}
					}
				} finally {
					FuncoesContabilizacao.cleanSessionData();
					JdbcWrapper.closeSession(jdbc);
				}
			}

		}
        // The keyword and field results are rounded here. The procedure result was already rounded
        // by chamaProcedureFormulaPPG.
        return BigDecimalUtil.getRoundedDouble(result, 2);
    }

	/**
	 * Calls STP_AVALIA_FORM_PPG with note, negotiation type and plan sequence and reads the value
	 * from its fourth parameter. It returns null when the procedure returns null, so avaliaFormula
	 * falls back to its own evaluation.
	 */
	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			// The cache key is unique to this method, so the prepared call is created once per
			// reusable connection and then taken from its statement cache.
			String cacheKey = new StringBuilder(String.valueOf(CentralFinanceiro.class.getName())).append("@chamaProcedureFormulaPPG.cachekey").toString();
			CallableStatement procStm = (CallableStatement)((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				procStm.registerOutParameter(4, 8);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement)procStm);
			}
			// Parameters are rebound on every call because the cached statement keeps earlier
			// values.
			procStm.setBigDecimal(1, cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();
			BigDecimal result = procStm.getBigDecimal(4);
			// null tells the caller to evaluate the formula itself, while a zero result is
			// returned as 0.0.
			if (result == null)
				return null;
			return Double.valueOf(BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Must precede the other methods. The operation and negotiation types come from the header's
	 * references, and copies kept from a previous note are dropped.
	 */
	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
        this.cabVO = cabVO;
        this.oldCabVO = oldCabVO;
        this.topVO = cabVO.asDymamicVO("TipoOperacao");
        this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		financeirosExcluidos.clear();
	}

	/**
	 * Loads the header by primary key without an old state. With oldCabVO null, checarFinanceiro
	 * throws unless it deletes, and recompoeFinanceiro throws.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
        this.cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        this.oldCabVO = null;
        this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
        this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");

		financeirosExcluidos.clear();
	}

	/**
	 * Plan-based rescaling. It counts the plan rows that should have titles, then walks queTotal
	 * group by group, rescaling the titles of groups whose totals are off and counting down one
	 * per contributing row. A non-zero remaining count means titles and plan diverge, so all
	 * titles are regenerated. Otherwise, if anything changed, rounding and taxes run.
	 */
	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		Iterator<?> ite;
		boolean alterou = false;

		int parcelas = 0; // Contador das parcelas. No final deve haver valor
						// positivo zerado.

		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");
		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");

		Collection<?> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

		DynamicVO primeiraParcelaVO = null;
		for (ite = parcelasPagamentos.iterator(); ite.hasNext();) {
			DynamicVO ppgVO = (DynamicVO) ite.next();
			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

			if (primeiraParcelaVO == null) {
				primeiraParcelaVO = ppgVO;
			}
			String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

			// A row counts when its company and partner resolve and it has no formula, or its
			// formula is non-zero. For example, three rows with one formula evaluating to 0 give
			// parcelas 2.
			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (exprFormula == null || avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0D)) {
				parcelas++;
			}
		}

		// A type without plan rows cannot be checked, so this is an error instead of a
		// regeneration.
		if (primeiraParcelaVO == null) {
			throw new Exception("O tipo de negociação informado não possui parcelas configuradas.");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			// The same query as checarTotal, bound to the first plan row's SEQUENCIA.
			queTotal.loadSql(this.getClass(), "queTotal.sql");
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0;
			double totVendor = 0;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;

			// Row index where the current group starts. The rescaling loops rewind to it.
			int primeiro = 0; // Primeiro indice de cada novo sequecial de
								// parcela.
			boolean eOF = !navigator.hasNext(); // Flag de fim de arquivo.
			double vlrFormula;
			while (!eOF) {
				// After the first row, quebra (with keep false) has already moved the navigator
				// onto the next row, so it is read in place instead of with next().
				if (row == null) {
					row = navigator.next();
				} else {
					row = navigator.getActualLine();
				}
				int nuFin = row.getInt("NUFIN");

				totDesdob += row.getDouble("VLRDESDOB");
				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");

				vlrFormula = 0.0D;
				// Formula rows count toward the plan only when their value is non-zero, matching
				// the counting loop above.
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);

					if (vlrFormula != 0.0D) {
						parcelas--;
					}
				} else {
					totVendor += row.getDouble("VLRVENDOR");
					parcelas--;
				}
				eOF = !navigator.hasNext();
				// With keep false, quebra leaves the navigator on the following row, which becomes
				// the first row of the next group.
				if (quebra(navigator, false, eOF)) {
					// Evaluated again at the group end with the expression and sequence of the
					// group's last row.
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (exprFormula != null) {
						if (BigDecimalUtil.getRounded(totDesdob, 2) != BigDecimalUtil.getRounded(vlrFormula, 2)) {
							// Forced back to false so the outer loop continues after the rows that
							// the inner loop consumes.
							eOF = false; // Adaptação para neutralizar a flag
											// de fim de arquivo quando houver
											// diferença de valor.
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
							do {
								// FINANCEIROS A SEREM EXCLUIDOS
								if (vlrFormula == 0.0D) {
									// A formula that evaluates to zero removes the group's titles
									// instead of rescaling them.
									dwfEntityFacade.removeEntity("Financeiro", new Object[] { row.getObject("NUFIN") });
								} else {
									// Ajusta valor do financeiro.
									PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getObject("NUFIN") });
									DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
									double vlrDesdob = row.getDouble("VLRDESDOB");
									double calcVlrDesdob = 0;
									double vlrVendedor = row.getDouble("VLRVENDOR");

									// Formula titles carry no vendor: v × -1 + v is always 0.
									finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor * -1 + vlrVendedor));

									// DIGVENDA 1, 3 or 5 with a value keeps the row's proportion:
									// 40 and 60 rescaled to a formula of 120 become 48 and 72.
									// Other rows take PERCENTUAL of the formula.
									if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && (vlrDesdob != 0)) {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(((vlrDesdob * vlrFormula) / totDesdob) - vlrDesdob, 2);
									} else {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(((vlrFormula * row.getDouble("PERCENTUAL")) / 100) - vlrDesdob, 2);
									}

									finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob + calcVlrDesdob, 2));
									// The card discount follows the new value at the row's
									// CARTAOTAXA.
									finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA")) / 100, 2));
									financeiroEntity.setValueObject((EntityVO) finVO);
								}

								// nuFin is the group's last row. Reaching it moves to the next
								// group's first row or ends the walk.
								if (nuFin == row.getInt("NUFIN")) {
									if (navigator.hasNext()) {
										row = navigator.next();
									} else {
										eOF = true;
									}
									alterou = true;
									break;
								} else {
									row = navigator.next();
								}
							} while (true);
						}
					} else {
						// A plain group is rescaled when its vendor or its value differs from the
						// header at 2 places.
						if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
							// Diferença de vendor ou valor da nota.

							eOF = false; // Adaptação para neutralizar a flag
											// de fim de arquivo quando houver
											// diferença de valor da nota ou
											// vendor.
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
							do {
								// Ajusta valor do financeiro.
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getObject("NUFIN") });
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
								// Proportional rows scale by vlrNot / totDesdob: 300 and 700
								// against a note of 1100 become 330 and 770. A zero header vendor
								// clears vendor values. Otherwise vendor is scaled only when
								// totVendor is non-zero.
								if (("1,3,5".indexOf((row.getString("DIGVENDA") == null) ? "" : row.getString("DIGVENDA")) != -1) && (row.getDouble("VLRDESDOB") != 0.0D)) {
									if (vendor == 0.0D) {
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1L))));
									} else if (totVendor != 0.0D) {
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("VLRVENDOR") * vendor) / totVendor, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));
									}
									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("VLRDESDOB") * vlrNot) / totDesdob, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
								} else {
									// Fixed-percentage rows take PERCENTUAL of the vendor and of
									// the note value. Each change is applied as a delta on the
									// stored value.
									finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vendor) / 100.0D, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));

									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vlrNot) / 100.0D, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
								}
								// atualiza o VO finVO e atribui a
								// financeiroEntity
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA")) / 100, 2));
								financeiroEntity.setValueObject((EntityVO) finVO);
								if (nuFin == row.getInt("NUFIN")) {
									if (navigator.hasNext()) {
										row = navigator.next();
									} else {
										eOF = true;
									}
									alterou = true;
									break;
								}
								row = navigator.next();
							} while (true);
						}
					}
					// Totals restart, and the next group begins at the navigator's current line.
					totDesdob = 0;
					totVendor = 0;
					primeiro = navigator.getActualLineNumber();
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// Titles missing or extra compared with the plan: regenerate everything. Otherwise round
		// the last title of each group against the first plan row's sequence and spread taxes
		// again.
		if (parcelas != 0) {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		} else if (alterou) {
			arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
			recalcularImpostosNoFinanceiro(true);
		}
	}

	/**
	 * Regenerates the note's titles from scratch: fixed-count types through gerarFinanceiroSemPPG,
	 * others through the plan, then provision runs. When the fixed-count path finds no first due
	 * date, it returns without changing titles.
	 */
	public void refazerFinanceiro() throws Exception {
		boolean avisarCompensacao = false;

		// The coupon check comes before any title is touched, so a failure leaves them untouched.
		ComercialUtils.validaGeracaoCupom(cabVO, topVO);

		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		// Only TIPMOV V, C, P and O are considered. O and C use the supplier-debit flag, V and P
		// the client-credit flag.
		if ("V-C-P-O".indexOf(cabVO.asString("TIPMOV")) > -1) {
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
				avisarCompensacao = paramAvisarFornecDebito;
			} else {
				avisarCompensacao = paramAvisarClienteCredito;
			}
		}

		// Titles are deleted up front only when the compensation flag is on. The generation paths
		// delete on their own anyway.
		if (avisarCompensacao) {
			excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
		}

		String provisao = ComercialUtils.getProvisao(topVO, cabVO);
		if (tpvVO.asInt("NROPARCELAS") != 0) {
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
		} else {
			gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
		}
		validaExecProvisaoFin();
	}

	/**
	 * Mutable state passed to calcularVencimentoAPrazo for consecutive installments. mesAnterior
	 * (month of the previous due date, -1 at the start) and diaFixo carry over from one
	 * installment to the next, so one instance must serve a whole sequence.
	 */
	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		Timestamp dtNeg;
		int desdobramento;
		int diaFixo;
		int mesAnterior;
		int ano;
		boolean vctNegoc;
		BigDecimal codParc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
	}

	/**
	 * True when the text contains any of / + - * ( ) { }. For example, "VLRNOTA*0.5" is an
	 * expression and "CHEQUE" is not.
	 */
	private static boolean ehExpressao(String str) {
		boolean result = false;

		if (
			(str.indexOf("/") > -1) || 
			(str.indexOf("+") > -1) || 
			(str.indexOf("-") > -1) || 
			(str.indexOf("*") > -1) ||
			(str.indexOf("(") > -1) || 
			(str.indexOf(")") > -1) ||
			(str.indexOf("{") > -1) || 
			(str.indexOf("}") > -1)
		) {
			result = true;
		}

		return result;
	}

	/**
	 * Makes each queTotal group add up: the last title of each group absorbs the difference from
	 * the formula value, or from the note value and vendor. Returns true when any title was
	 * adjusted.
	 */
	private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
		
		boolean result = false;
		
		// Puts a session flag marking that rounding is running. This method does not reset it.
		JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapper = null;
		
		try {
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queTotal = new NativeSql(jdbcWrapper);

			queTotal.loadSql(this.getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			// A null plan row binds sequence 1, as used after gerarFinanceiroComPPG.
			queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1) : ppgVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			
			double totDesdob = 0.0;
			double totVendor = 0.0;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);					
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;
			
			while (navigator.hasNext()) {
				
				row = navigator.next();
				String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				totDesdob += row.getDouble("VLRDESDOB");
				
				// Independente de considerarmos ou não o valor na somatoria do totDesdob, o seqPPG do ultimo registro deve ser utilizado na formula
				int seqPPG = row.getInt("SEQPPG"); 
				
				if (formula == null) {
					
					totVendor += row.getDouble("VLRVENDOR");
				
				}
				

				// With keep true, quebra peeks ahead and steps back, so row and the navigator
				// still point at the group's last row here.
				if (quebra(navigator, true, !navigator.hasNext())) {
					
					double vlrFormula = 0.0;
					
					if (formula != null) {

						// Values cached by gerarFinanceiroAPrazo avoid a second evaluation of the
						// formula for the same NUFIN.
						if (cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN"))) {
							vlrFormula = cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
						} 
						else{
							vlrFormula = avaliaFormula(formula, seqPPG);
						}
						
					}

					// Dados do último desdobramento do grupo
					PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { row.getBigDecimal("NUFIN") });
					DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

					if (formula != null) {
						if ( BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2) ) {
							//Ajusta desdobramento para compensar diferença de arredondamento.
							finVO.setProperty("VLRDESDOB",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob) ), 2) );
							result = true;
						}

					} else {
						
						// Vendor and value are corrected together. For example, a note of 1000.00
						// whose group sums to 999.98 adds 0.02 to the last title.
						if ( BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2) ) {
							// Ajusta desdobrameno para compensar diferença de arredondamento.
							// Ajusta o valor vendor para compensar diferença de arredondamento.
							finVO.setProperty("VLRVENDOR",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor) ), 2)); 
							finVO.setProperty("VLRDESDOB",  BigDecimalUtil.getRounded( finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob) ), 2) );
							result = true;
						}
						
					}

					// Written back for every group, including unchanged ones.
					financeiroEntity.setValueObject((EntityVO)finVO);
					totDesdob = 0.0;
					totVendor = 0.0;
				}

			}
	
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		return result;
	}

	/**
	 * Creates one title per eligible plan row for an installment sale. Each row gets its own base
	 * date, due date and per-company split number. GNRE rows become a substitution title due on
	 * the negotiation date. The formula value is cached by the new NUFIN.
	 */
	private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
		
		VencimentoAPrazoParam p = new VencimentoAPrazoParam();
		p.dtBaseVct = dtBaseVct;
		p.dtNeg = dtNeg;
		// When the base date is the negotiation date, a split-0 title falls due on DTNEG (see
		// calcularVencimentoAPrazo).
		p.vctNegoc = dtNeg.getTime() == dtBaseVct.getTime();
		p.parcVO = cabVO.asDymamicVO("Parceiro");
		
		p.dataInicialCalcPrazo = p.dtBaseVct;
		// The type- and partner-adjusted start date becomes the default base for rows without
		// their own BASEPRAZO.
		p.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, p.parcVO, p.dataInicialCalcPrazo);
		p.dataInicialCalcPrazoAjustado = p.dtBaseVct;
		
		p.mesAnterior = -1;
		p.diaFixo = 0;
		p.ano = 0;
		p.desdobramento = 0;
		p.codParc = null; 
		
		// Variaveis qualificadoras
		BigDecimal codEmp = null;
		BigDecimal codParcGNRE = null;		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Split numbers run separately per company. For example, company A rows with PRAZO 0 and
		// 30 get 0 and 1, and a company B row with PRAZO 30 starts at 1.
		Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<BigDecimal, Integer>();
		
		
		int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

		for (DynamicVO ppgVO : parcelasPagamentos) {

			codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
			p.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
			p.ppgVO = ppgVO;

			// A BASEPRAZO of -1 or lower uses the type-adjusted base. Otherwise the row chooses
			// its own base and whether to add the client's term.
			if (ppgVO.asInt("BASEPRAZO") > -1) {
				p.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), p.parcVO, p.dataInicialCalcPrazo);
			} else {
				p.dtBaseVct = p.dataInicialCalcPrazoAjustado;
			}

			// Avalia formula
			String formula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
			// Evaluated once and handed to popularFinanceiroVO, so the expression runs only once
			// per row.
			double dblVlrFormula = avaliaFormula(formula, ppgVO.asInt("SEQUENCIA"));
			
			// Rows whose company or partner resolves to -1, or whose formula yields zero, produce
			// no title and no split number.
			if (codEmp.intValue() != -1 && p.codParc.intValue() != -1 && (formula == null || dblVlrFormula != 0.0)) {

				codParcGNRE = BigDecimal.ZERO;

				// Tipo de Título GNRE
				if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) {
					codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
					if (codParcGNRE.intValue() == 0) {
						// A GNRE row is skipped when the client has no GNRE partner. Its split
						// number is not consumed.
						continue;
					}
				}

				// O desdobramento da empresa começa em 0 quando o PRAZO da primeira parcela é 0, senão em 1
				if (desdobramentoPorEmpresa.get(codEmp) == null) {
					
					// The first row seen for a company decides whether its numbering starts at 0
					// (PRAZO 0) or 1.
					if (ppgVO.asInt("PRAZO") == 0) {
						desdobramentoPorEmpresa.put(codEmp, 0);
					} else {
						desdobramentoPorEmpresa.put(codEmp, 1);
					}
					
				}
				
				p.desdobramento = desdobramentoPorEmpresa.get(codEmp).intValue();
				
				p.finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
				
				// Montagem do Financeiro
				popularFinanceiroVO(p.finVO, ppgVO, recDesp, provisao, codUsuLogado, dblVlrFormula);

				// Tratamento para o desdobramento so suportar uma coluna com 2 caracteres
				if (p.desdobramento >= 100) {
					ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), p.desdobramento);
				}

				p.finVO.setProperty("DESDOBRAMENTO", String.valueOf(p.desdobramento));

				// GNRE titles replace partner, RECDESP (-1), type, vendor and due date. Their
				// value is VLRSUBST, or else VLRSTEXTRANOTATOT, or else zero.
				if (codParcGNRE.intValue() != 0) {				
					
					p.finVO.setProperty("CODPARC", codParcGNRE);
					p.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					p.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					p.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
					p.finVO.setProperty("DTVENC", p.dtNeg);

					if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
						p.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSUBST"));
					} else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
						p.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
					} else {
						p.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
					}
				}				
				else {
					
					// A TROCO formula row is marked in the title's history.
					if ("TROCO".equals(ppgVO.asString("FORMULA"))) {
						p.finVO.setProperty("HISTORICO", "TROCO");
					}
					
					// Sets DTPRAZO and DTVENC from the row's PRAZO and the running state in p.
					calcularVencimentoAPrazo(p);
				}
				
				// Ajustes Finais
				ajustarFinanceiroVO(p.finVO, ppgVO, recDesp, provisao, codUsuLogado);
				
				// Criação
				dwfEntityFacade.createEntity("Financeiro", (EntityVO)p.finVO);
				
				// Keyed by the NUFIN read back from p.finVO after creation.
				// arredondamentoFinanceiro looks values up by that key.
				cacheValorFormulaPorNUFIN.put(p.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(dblVlrFormula));
				// The split counter advances only after a title is really created.
				desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);

			}
			
		} // Termina LOOP

	}

	/**
	 * Creates one title per eligible plan row, all due on dtBaseVct, with split numbers starting
	 * at 0 for each company. GNRE rows become substitution titles, but they also take dtBaseVct as
	 * due date.
	 */
	private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {

		BigDecimal codEmp = null;
		BigDecimal codParc = null;
		BigDecimal codParcGNRE = null;
		int desdob = 0;

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<BigDecimal, Integer>();
		
		
		
		for (DynamicVO ppgVO: parcelasPagamentos) {

			codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
			codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);

			// The counter starts at 0 even for rows that are skipped afterwards, and it advances
			// only when a title is created.
			if (desdobramentoPorEmpresa.get(codEmp) == null) {
				desdobramentoPorEmpresa.put(codEmp, 0);
			}

			String formula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

			// Same eligibility as the installment path. Here the formula is evaluated again inside
			// popularFinanceiroVO.
			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (formula == null || avaliaFormula(formula, ppgVO.asInt("SEQUENCIA")) != 0.0)) {

				codParcGNRE = BigDecimal.ZERO;

				// Tipo de Título GNRE
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) {
					codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
					if (codParcGNRE.intValue() == 0) {
						continue;
					}
				}

				desdob = desdobramentoPorEmpresa.get(codEmp);

				DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

				// Montagem do Financeiro
				popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
				finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));

				if (codParcGNRE.intValue() != 0) {				
					
					finVO.setProperty("CODPARC", codParcGNRE);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);

				    if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
				    	finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSUBST"));
				    } else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
				    	finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
				    } else {
				    	finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
				    }
					
				}
				
				// Overwrites any due date that popularFinanceiroVO kept from a previous title.
				finVO.setProperty("DTVENC", dtBaseVct);
				desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);
				ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
				
				
				// Criação
				dwfEntityFacade.createEntity("Financeiro", (EntityVO)finVO);
 
			}
			
		} // Termina LOOP

	}

	/**
	 * Computes a title's due date as base + PRAZO days, then applies the fixed-day rules, the
	 * partner's payment days, non-business-day rules and the plan row's DTFIX. It fills DTPRAZO
	 * and sets DTVENC only while the title has none.
	 */
	private void calcularVencimentoAPrazo(VencimentoAPrazoParam p) throws Exception {

		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(p.dtBaseVct.getTime());
		c.add(Calendar.DAY_OF_MONTH, p.ppgVO.asInt("PRAZO"));

		Timestamp dataFixaVencimento = null;
		// An optional session date (dd/MM/yyyy) can fix the first due date.
		String strDataFixaVencimento = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
		
		if (strDataFixaVencimento != null) {
			
			SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
			
			dataFixaVencimento = new Timestamp(dtf.parse(strDataFixaVencimento).getTime());
			
			// Ajusta a data fixa do vencimento
			if ((p.desdobramento == 1) && ("S".equals(tpvVO.asString("FIXAVENC")))) {
				
				// For split 1 of a FIXAVENC type, the fixed date gives the day-of-month for later
				// installments, and the start date becomes that date minus PRAZO.
				c.setTimeInMillis(dataFixaVencimento.getTime());
				p.diaFixo = c.get(Calendar.DAY_OF_MONTH);
				
				Calendar calBase = new GregorianCalendar();
				calBase.setTimeInMillis(dataFixaVencimento.getTime());
				calBase.add(Calendar.DAY_OF_MONTH, p.ppgVO.asInt("PRAZO")*-1);
				
				p.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
				
			}
			
		} else {
			// Without a session date, the computed date's own day becomes the fixed day.
			p.diaFixo = c.get(Calendar.DAY_OF_MONTH);
		}

		// Parcela com prazo zerado e não especificando uma data fixa. Não será necessário usar a regra do vencimento fixo
		// uma vez que o prazo da parcela tem valor zero. A venda será efetuada a vista.
		if (( (p.ppgVO.asInt("PRAZO") > 0) ) && ("S".equals(tpvVO.asString("FIXAVENC")))) {
			
			// A result in February right after January steps back by its day-of-month. Day 3 of
			// February moves back 3 days to the last day of January.
			if ((p.mesAnterior == 0) && (c.get(Calendar.MONTH) == Calendar.FEBRUARY)) { /* Data anterior estava no mês de janeiro e a data resultante está em fevereiro */

				int diaAtual = c.get(Calendar.DAY_OF_MONTH) * -1;
				
				c.add(Calendar.DAY_OF_MONTH, diaAtual);

			} else {
				
				// A result in the same month as the previous installment jumps to the end of the
				// next month, so two installments never share a month.
				if (p.mesAnterior == c.get(Calendar.MONTH)) { /* data resultante está no mesmo mês da data anterior? */

					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
				}

				int mesAux = c.get(Calendar.MONTH);
				p.ano = c.get(Calendar.YEAR);

				// February with a fixed day above 28, or any fixed day 31, uses the month end. For
				// example, day 31 in April gives the 30th.
				if ((mesAux == Calendar.FEBRUARY && p.diaFixo > 28) || (p.diaFixo == 31)) {
					
					c.setTimeInMillis(TimeUtils.getMonthEnd(c.getTimeInMillis()));
					
				} else {
					
					c.set(Calendar.DAY_OF_MONTH, p.diaFixo);
					c.set(Calendar.MONTH, mesAux);
					c.set(Calendar.YEAR, p.ano);
					
				}

			}
			
			// Remembered so the next installment of the sequence can detect a repeated month.
			p.mesAnterior = c.get(Calendar.MONTH);
			
		}

		// The plan row's fixed date applies only while the title has no due date yet.
		if (p.finVO.getProperty("DTVENC") == null && p.ppgVO.getProperty("DTFIX") != null) {
			p.finVO.setProperty("DTVENC", p.ppgVO.getProperty("DTFIX"));
		} else if (p.ppgVO.asInt("PRAZO") > 0) {

			if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
				ComercialUtils.ajustaDiaPagamentoParceiro(p.parcVO, c);
			}
			
			// DTPRAZO keeps the date before non-business-day adjustment.
			p.finVO.setProperty("DTPRAZO", new Timestamp(c.getTimeInMillis()));
			int vencNaoUtil = p.ppgVO.asInt("VENCNAOUTIL"); // Considera se vencimento cai em final de semana 0=Não considera; 1=Antecipa; 2=Posterga

			// VENCNAOUTIL 0 uses ComercialUtils.vctSegunda. 1 and 2 call vencimentoDiaUtil with
			// postergar false or true.
			if (vencNaoUtil == 0) {
				c.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(c.getTimeInMillis()), this.cabVO, p.codParc).getTime());
			} else {
				boolean postergar = (vencNaoUtil == 2) ? true : false; // se vencnaoutil == 1 então postergar será false, irá antecipar a data do vencimento
				c.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(c.getTimeInMillis()), this.cabVO, p.codParc, postergar).getTime());
			}
		
		}

		// A due date kept earlier by popularFinanceiroVO survives because DTVENC is filled only
		// when still null.
		if (p.finVO.getProperty("DTVENC") == null) {
			
			// Split 0 with a base date equal to the negotiation date falls due on DTNEG. Otherwise
			// it is the computed date with the time cleared.
			if (p.desdobramento == 0 && p.vctNegoc) {
				p.finVO.setProperty("DTVENC", p.dtNeg);
			} else {
				p.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(c.getTimeInMillis())));
			}
			
		}
		
	}

	/**
	 * Recalcular o vencimento das parcelas do financeiro da nota conforme tipo de negociação sendo utilizada,
	 * quando algum vencimento é anterior à data base informada.
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception{
		// Works only when some title (time cleared) falls due before dtBaseVencto. Titles by
		// DTVENC are paired with plan rows by PRAZO, and the counts must match. Cash types set
		// every due date to dtBaseVencto. Others recompute each one with a shared
		// VencimentoAPrazoParam.
		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);		
		
		boolean recalcularVencimento = false;
		for(PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);
			if(dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}
		
		if(!recalcularVencimento)
			return;
		
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		// Pairing by position needs one plan row per title. Otherwise the recalculation is
		// refused.
		if(parcelasPagamentos.size() != financeirosEntities.size())
			throw new Exception("Não é possível recalcular o vencimento dos financeiros. A quantidade de títulos da nota é diferente da quantidade de parcelas do Tipo de Negociação.");
			
		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();
		
		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		DynamicVO ppgVO;
		DynamicVO finVO;
		PersistentLocalEntity finEntity;
		
		VencimentoAPrazoParam param = null;
		// The state is prepared once so that month and fixed-day rules carry over from installment
		// to installment.
		if(!"1".equals(tpvVO.asString("SUBTIPOVENDA"))){
			param = new VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(this.tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
			param.codParc = cabVO.asBigDecimal("CODPARC");
			param.mesAnterior= -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
		}
		
		while(itFin.hasNext() && itPpg.hasNext()){
			finEntity = itFin.next();
			ppgVO = itPpg.next();
			finVO = (DynamicVO)finEntity.getValueObject();
			// Cleared first so that calcularVencimentoAPrazo, which only fills an empty DTVENC,
			// computes a new date.
			finVO.setProperty("DTVENC", null);
			if("1".equals(tpvVO.asString("SUBTIPOVENDA"))){
				finVO.setProperty("DTVENC", dtBaseVencto);
			}else {
				
				try {
					// A non-numeric DESDOBRAMENTO keeps the previous split number.
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO"));
				} catch (Exception e) {}
				
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}
			
			finEntity.setValueObject((EntityVO)finVO);
		}
	}

	/**
	 * Fixar o vencimento do financeiro conforme o documento de origem quando o vencimento está pre fixado no pedido
	 * 
	 * @throws Exception
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// Copies due dates pairwise from the origin note's titles (oldCabVO) to the current note's
		// titles, both ordered by DTVENC. It returns when either side has none and throws when the
		// counts differ. With the parameter on, the titles that are then overdue are merged and
		// re-dated.
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);
		
		if (finOrigEntities.isEmpty()) return;
		
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);
		
		if (finDestEntities.isEmpty()) return;
		
		if (finOrigEntities.size() != finDestEntities.size()) {
			throw new Exception("Não foi possível fixar as parcelas para o faturamento do documento "+oldCabVO.asBigDecimal("NUNOTA")+", pois o tipo de negociação possui \"Vencimento Pré-Fixado no Pedido\" e a quantidade de parcelas dos documentos (Origem -> Destino) é diferente.");
		}
		
		//Armazena os financeiros que estão vencidos para depois recalcular o vencimento dos mesmos
		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();
		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();
		PersistentLocalEntity finOrigEntity;
		PersistentLocalEntity finDestEntity;
		DynamicVO finOrigVO;
		DynamicVO finDestVO;
		// Sentinel for "no numeric split seen". It becomes 0 before renumbering.
		int menorDesdobramento = 999999999;
		
		while(itOrig.hasNext() && itDest.hasNext()) {
			finOrigEntity = itOrig.next();
			finDestEntity = itDest.next();
			
			finOrigVO = (DynamicVO)finOrigEntity.getValueObject();
			finDestVO = (DynamicVO)finDestEntity.getValueObject();
			
			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO")); 
				if(desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}
			} catch (Exception ex) {}
			
			// Written only when the dates actually differ.
			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));			
				finDestEntity.setValueObject((EntityVO)finDestVO);
			}
			
			//armazena os financeiros vencidos
			if(paramRecalcularDtVencParcelasVencidas) {
				// Overdue means before DTFATUR, or before now when the header has no invoicing
				// date.
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				Timestamp dtFatur = cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow());
				if(dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}
		
		recalcularVencimento(finVencidosEntities, menorDesdobramento == 999999999 ? 0 : menorDesdobramento);
		
	}

	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {
		// Merges the overdue titles into one, gives it the due date the first plan row (lowest
		// PRAZO) produces from the base date, merges any titles now sharing a due date, then
		// renumbers splits from desdobInicial in due-date order.
		if(!paramRecalcularDtVencParcelasVencidas || finVencidosEntities.isEmpty()) return;

		//com um único título não há o que agrupar
		DynamicVO finVO = null;
		// A single overdue title is re-dated without merging.
		if (finVencidosEntities.size() > 1) {
			finVO = agruparFinanceiros(finVencidosEntities);
		}else {
			PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
			finVO = (DynamicVO)finEntity.getValueObject();
		}
		
		Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(cabVO);
		finVO.setProperty("DTVENC", null);
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))){
			finVO.setProperty("DTVENC", dtBaseVencto);
		} else {
			
			FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
			finder.setOrderBy("this.PRAZO");
			Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			// Needs at least one plan row. next() on an empty collection throws
			// NoSuchElementException.
			DynamicVO ppgVO = parcelasPagamentos.iterator().next();
			
			VencimentoAPrazoParam param = new VencimentoAPrazoParam();
			Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
			param.dtBaseVct = dtBaseVencto;
			param.dtNeg = dtNeg;
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(this.tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.mesAnterior= -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
			param.codParc = cabVO.asBigDecimal("CODPARC");
			param.ppgVO = ppgVO;
			param.finVO = finVO;
			
			calcularVencimentoAPrazo(param);		
		}
		// Saved through a fresh lookup by NUFIN because the VO may come from the merged receptor.
		PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
		finEntity.setValueObject((EntityVO)finVO);
		
		// Re-dating can produce due dates that collide with other titles, so same-date titles are
		// merged before renumbering.
		agruparFinanceirosPorVencimento();
		ajustarDesdobramento(desdobInicial);
	}

	/**
	 * Agrupar o financeiro determinado pela collection, gerando um apenas. Retorna o DynamicVO do financeiro agrupado.
	 * @param financeirosEntities
	 * @return financeiro agrupado
	 * @throws Exception
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception{
		// The first entity given becomes the receptor. Merging follows the input order.
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		PersistentLocalEntity finReceptorEntity =  it.next();
		DynamicVO finReceptorVO = (DynamicVO)finReceptorEntity.getValueObject();
		//remove os impostos digitados do financeiro receptor
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		
		// Bases are cleared and tax amounts zeroed on the receptor because
		// gerarImpostosNoFinanceiro recomputes them on the merged value.
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);
		
		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;
		
		String[] camposFinanceiro = buildCamposFinanceiro();
		
		// Each donor's 14 amount fields are added to the receptor (for example 100.00 + 50.00
		// gives VLRDESDOB 150.00), then the donor entity is removed.
		while(it.hasNext()){
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO)finDoadorEntity.getValueObject();
			somarValor(finReceptorVO,finDoadorVO,camposFinanceiro);
			finDoadorEntity.remove();
		}
		//Recalcula a taxa de boleta apos agrupar os valores do financeiro
		calcularTaxaBoleta(finReceptorVO, finReceptorVO.asInt("RECDESP"));
		// calcularTaxaBoleta, called first, resets VLRJURO to zero, so the summed VLRJURO is
		// replaced by the fee rule's result before taxes are recomputed.
		gerarImpostosNoFinanceiro(finReceptorVO);
		finReceptorEntity.setValueObject((EntityVO)finReceptorVO);
		return finReceptorVO;
	}

	/**
	 * Cria o mapa com os financeiros agrupados por data de vencimento.
	 * Os financeiros com mesma data irão ser agrupados em um unico.
	 * @throws Exception
	 */
	private void agruparFinanceirosPorVencimento() throws Exception{
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);
		
		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap<BigDecimal, ArrayList>();
		PersistentLocalEntity finCorrenteEntity = null;
		DynamicVO finCorrenteVO = null;
		Timestamp dtVencCorrente = null;
		ArrayList financeiros = null;
		BigDecimal chave = null;
		for(Iterator<PersistentLocalEntity> it = finEntities.iterator(); it.hasNext(); ){
			finCorrenteEntity = it.next();
			finCorrenteVO = (DynamicVO)finCorrenteEntity.getValueObject();
			dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));
			// The key is the due date's epoch milliseconds after clearing the time, so titles on
			// the same day share a group.
			chave = BigDecimal.valueOf(dtVencCorrente.getTime()); 
			financeiros = null;
			if(financeirosPorVencimento.containsKey(chave)){
				financeiros = financeirosPorVencimento.get(chave);
			}else{
				financeiros = new ArrayList();
				
				financeirosPorVencimento.put(chave, financeiros);
			}
			financeiros.add(finCorrenteEntity);
		}
		
		Map.Entry<BigDecimal, ArrayList> entry = null;
		for(Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator(); it.hasNext(); ){
			entry = (Map.Entry<BigDecimal, ArrayList>)it.next();
			financeiros = entry.getValue();
			// Groups are merged in HashMap order. Each group keeps its first title, ordered by
			// DTVENC when loaded.
			if(financeiros.size() > 1){
				agruparFinanceiros(financeiros);
			}
		}
	}

	/**
	 * Renumbers the note's regular titles in DTVENC order. For example, desdobInicial 1 with three
	 * titles gives "1", "2", "3".
	 */
	private void ajustarDesdobramento(int desdobInicial) throws Exception{
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);
		
		PersistentLocalEntity finCorrenteEntity = null;
		DynamicVO finCorrenteVO = null;
		for(Iterator<PersistentLocalEntity> it = finDestEntities.iterator(); it.hasNext(); ){
			finCorrenteEntity = it.next();
			finCorrenteVO = (DynamicVO)finCorrenteEntity.getValueObject();
			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO)finCorrenteVO);
		}
	}

	private void somarValor(DynamicVO receptorVO,DynamicVO doadorVO, String[] campos) throws Exception{
		for(String campo : campos){
			// Missing values count as zero, and each sum is rounded to 2 places.
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(doadorVO.asBigDecimalOrZero(campo),BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}

	/**
	 * Remove os impostos com DIGITADO = S do financeiro informado.
	 * */
	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception{
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro","this.NUFIN = ? and this.DIGITADO = 'S'",new Object[]{nuFin});
		dwfEntityFacade.removeByCriteria(finder);		
	}

	/**
	 * Returns the regular titles of the given header's note that belong to its company and
	 * partner, ordered by DTVENC. GNRE titles are left out when the parameter is set, along with
	 * special DESDOBDUPL titles.
	 */
	private Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception{
		
		BigDecimal codTipTitGnre = (BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st"); 
		
		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR this.CODTIPTIT <> ?) "); //não retornar títulos de GNRE-ST
		
		//desconsidera os títulos com DESDOBDUPL M, V, F, K ou T
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
		
		// The GNRE type is bound twice: a zero parameter makes the first test true and disables
		// the type filter.
		FinderWrapper finderDest = new FinderWrapper("Financeiro",where.toString(),new Object[]{cabVO.asBigDecimal("NUNOTA"),cabVO.asBigDecimal("CODEMP"),cabVO.asBigDecimal("CODPARC"),codTipTitGnre,codTipTitGnre});
		finderDest.setOrderBy("DTVENC");
		
		return dwfEntityFacade.findByDynamicFinder(finderDest);
	}

	/**
	 * These 14 amount fields are the ones somarValor adds when titles are merged.
	 */
	private String[] buildCamposFinanceiro() throws Exception{
		String listaDeCamposParaAgrupar = "VLRDESDOB" +
				",VLRJURO" +
				",VLRDESC" +
				",VLRMULTA" +
				",CARTAODESC" +
				",DESPCART" +
				",VLRVENDOR" +
				",VLRJURONEGOC" +
				",VLRMULTANEGOC" +
				",VLRJUROLIB" +
				",VLRMULTALIB" +
				",VLRVARCAMBIAL" +
				",VLRJUROEMBUT" +
				",VLRMULTAEMBUT";
		
		return listaDeCamposParaAgrupar.split(",");
	}

	/**
	 * Reads every parameter into fields once, at construction.
	 */
	private void inicializaParametros() throws Exception{
		paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
		paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro")).intValue();
		paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		paramReterImpostosParceiroNota = (Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota");

		// With both tax parameters on, taxes would be retained twice. It throws when there is no
		// service context. Otherwise it puts the message and status 2 on the context and
		// continues.
		if (paramConsideraImpRetidoNota && paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados. " +
					"Assim haverá retenção de impostos em duplicidade (na nota e no financeiro). Para evitar a retenção dupla, " +
					"desligue um dos parâmetros de acordo com sua necessidade.";
			if (sc == null) {
				throw new IllegalStateException(msgDuplicidadeRetencaoImpostos);
			}
			sc.setStatus(2);
			sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
		}
		
		// Forces tax generation on the title whenever retained taxes are not considered on the
		// note. For example, consider false makes the flag true.
		paramGerarImpostosNoFinanceiro = !paramConsideraImpRetidoNota || paramGerarImpostosNoFinanceiro;
		
		// The default account's bank is resolved up front. A configured account that does not
		// exist stops construction.
		if(paramContaPadraoFinanceiro != 0){
			try {
				DynamicVO contaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{BigDecimalUtil.valueOf(paramContaPadraoFinanceiro)});
				paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw new IllegalStateException("A Conta Padrão do Financeiro não existe: "+paramContaPadraoFinanceiro);
			}
		}else{
			paramCodBcoPadrao = 0;
		}
		
		paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		paramRecalcularDtVencParcelasVencidas = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");
	}

	/**
	 * Passes null so the formula, if any, is evaluated inside popularFinanceiroVO.
	 */
	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception{
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null);
	}

    /**
     * Método que gera o financeiro do VO passado por parâmetro
     *
     * @param finVO -
     * @param ppgVO -
     * @param recDesp - 1 - receita 2 - despesa
     * @param provisao - S: Provisório N: Definitivo
     * @param codUsuLogado -
     * @param valorDesdobFormula -
     * @throws Exception -
     */
    private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {
        // Fills a new title from the header and the plan row, looks for a previous title with the
        // same |SEQUENCIA| to reuse its accounting data, then sets SEQUENCIA, VLRDESDOB and
        // VLRVENDOR from the row's PERCENTUAL.
        finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));

        finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO));

        finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
        finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
        finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
        // Filled only when the VO has no value yet. TIPMOV 4 and reused titles override them
        // below.
        if (finVO.getProperty("CODCENCUS") == null) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
        }
        if (finVO.getProperty("CODNAT") == null) {
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
        }
        if (finVO.getProperty("CODPROJ") == null) {
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        }
        if (cabVO.getProperty("DTENTSAI") == null) {
            finVO.setProperty("DTENTSAI", null);
        } else {
            finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
        }
        finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
        // TIPOPAR 'D' keeps the header partner. Other types resolve the partner through
        // ComercialUtils.
        if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
            finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
        } else {
            finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
        }
        // A contact is kept only for the header's own partner. ajustarFinanceiroVO clears it again
        // whenever the partner differs.
        if (finVO.asInt("CODPARC") == cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
        } else {
            finVO.setProperty("CODCONTATO", null);
        }
        finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
        finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
        finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
        finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
        finVO.setProperty("ORDEMCARGA", cabVO.getProperty("ORDEMCARGA"));
        finVO.setProperty("NUMCONTRATO", cabVO.getProperty("NUMCONTRATO"));

        // TIPMARCCHEQ is 'I' for recDesp 1 or a TIPMOV 'D' note, and 'A' otherwise.
        if ((recDesp == 1) || ("D".equals(cabVO.asString("TIPMOV")))) {
            finVO.setProperty("TIPMARCCHEQ", "I");
        } else {
            finVO.setProperty("TIPMARCCHEQ", "A");
        }

        finVO.setProperty("CODUSU", codUsuLogado);
        finVO.setProperty("PROVISAO", provisao);

        // RECDESP is kept only for notes with STATUSNOTA 'L' or a provision other than 'N'. For
        // example, an unreleased note with provision 'N' gets 0.
        if (("L".equals(cabVO.asString("STATUSNOTA"))) || (!"N".equals(provisao))) {
            finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
        } else {
            finVO.setProperty("RECDESP", BigDecimal.ZERO);
        }

        finVO.setProperty("ORIGEM", "E");

        // TIPMOV 4 always takes natureza, cost center and project from the header.
        if (("4".equals(cabVO.asString("TIPMOV")))) {
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        }


        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO financeiroVO = null;
        // Rows with SEQUENCIA 0 never inherit data from a previous title.
        if (ppgVO.asInt("SEQUENCIA") != 0) {
            StringBuffer where = new StringBuffer();
            where.append(" this.NUNOTA = ? ");
            where.append(" AND this.NUNOTA <> 0 ");
            where.append(" AND this.NUFIN > 0 ");
            where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
            where.append(" AND ABS(this.SEQUENCIA) = ?");
            FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[]{cabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs()});
            Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(financeiroFinder);

            // Falls back to the old note's titles only when the current note has none for this
            // sequence.
            if ((financeiros.isEmpty()) && (oldCabVO != null) && (umaNotaPorPedido)) {
                FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[]{oldCabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs()});
                financeiros = dwfFacade.findByDynamicFinderAsVO(financeiroFinderPed);
            }

            if (!financeiros.isEmpty()) {
                financeiroVO = (DynamicVO) financeiros.iterator().next();
            }

            // Last fallback: copies saved by excluiFinanceiro under "NUNOTA_|SEQUENCIA|".
            if ((financeiroVO == null) && (financeirosExcluidos != null) && (!financeirosExcluidos.isEmpty())) {
                financeiroVO = (DynamicVO) financeirosExcluidos.get(cabVO.getProperty("NUNOTA") + "_" + ppgVO.asBigDecimal("SEQUENCIA").abs());
            }
        }

        // Accounting codes, type, bank, history and a non-zero account are copied from the
        // previous title.
        if (financeiroVO != null) {
            finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
            finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));

            finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
            finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
            finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
            finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));
            if (financeiroVO.asInt("CODCTABCOINT") != 0) {
                finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
            }

            // permite recalcular a data de vencimento do financeiro gerado
            boolean recalcularVenc;
            // TIPALTDTVENC 'R' always recalculates and 'M' keeps the date. Any other value defers
            // to a session property that defaults to false.
            if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
                recalcularVenc = true;
            } else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) { // caso "M" mantém a data ja existente no financeiro
                recalcularVenc = false;
            } else {
                recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
            }
            /**
             * Verifica se venda é a prazo e se a data de vencimento pode ser alterada
             */
            if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0) {
                // For DIGVENDA 1 or 2, a previous due date not before DTNEG is kept unless
                // recalculation is on. Installment generation then leaves it untouched, while the
                // cash path overwrites it.
                if ((financeiroVO.getProperty("DTVENC") != null) && financeiroVO.asTimestamp("DTVENC").compareTo(cabVO.asTimestamp("DTNEG")) >= 0) {
                    if (!recalcularVenc) {
                        finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
                    }
                }
            }
        } else if (!"4".equals(cabVO.asString("TIPMOV"))) {
            // With no previous title, defaults come from the plan row. TIPMOV 4 skips this and
            // keeps the header codes set above.
            finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
            finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
            finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));
            finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
            finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));
            // Returns (TIPMOV 'D') use the parameter's natureza when it is set.
            BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
            if (("D".equals(cabVO.asString("TIPMOV"))) && (natDevolucao.intValue() != 0))
                finVO.setProperty("CODNAT", natDevolucao);
        }

        ComercialUtils.inicializaCODCTABCOINT(finVO, cabVO, ppgVO);

        String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
        if (exprFormula != null) {
            // avalia formula
            if (valorDesdobFormula == null) {
                // Evaluated here only when the caller did not pass the value in.
                valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            }
            // Formula titles store a negative SEQUENCIA, which is why lookups use ABS. Value =
            // formula × PERCENTUAL / 100, so a formula of 200 at 50 gives 100.00.
            finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * -1));
            finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobFormula * ppgVO.asDouble("PERCENTUAL") / 100, 2));
        } else {
            // Plain titles use the note base without third-party items. For example, 800 at 25
            // gives 200.00, and vendor is split the same way.
            finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));
            finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100, 2));
            finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100, 2));
        }
        // atualiza o ID do contato no financeiro
        if (cabVO.getProperty("CODCONTATO") != null)
            finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
    }

    /**
     * Atualista informaçoes do financeiro que sao comuns tanto num insert como numa atualizacao
     *
     * @param finVO -
     * @param ppgVO -
     * @param recDesp - 1 - receita 2 - despesa
     * @param provisao - S: Provisório N: Definitivo
     * @param codUsuLogado -
     * @throws Exception -
     */
    private void ajustarFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        // Final touches shared by every generation path: M2 share, default account,
        // exclusive-account check, the rule that DTVENC is not before DTNEG, cost center
        // fallbacks, DTALTER, DTVENCINIC, boleta fee, taxes and currency rate.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        /**
         * verificar campo M2 para medicao de pecas
         */
        if(ComercialUtils.temM2()){
            // M2 is the title's share of the note's Σ(QTDNEG × M3), rounded to 6 places. For
            // example, 250 of 1000 with a total of 8 gives 2.000000.
            JdbcWrapper jdbcWrapper = null;
            try{
                jdbcWrapper = dwfFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql( "SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) " );
                sql.appendSql( "FROM TGFITE ITE " );
                sql.appendSql( ", TGFPRO PRO " );
                sql.appendSql( "WHERE ITE.NUNOTA = ? " );
                sql.appendSql( "AND ITE.CODPROD = PRO.CODPROD " );
                sql.appendSql( "AND ITE.SEQUENCIA > 0 " );
                sql.addParameter( finVO.getProperty( "NUNOTA" ) );
                ResultSet rset = sql.executeQuery();
                if( rset.next() ){
                    if(rset.getDouble( 1 ) == 0){
                        finVO.setProperty( "M2", BigDecimal.ZERO);
                    }
                    else{
                        finVO.setProperty("M2",BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") / cabVO.asDouble( "VLRNOTA" ) * rset.getDouble(1)),6));
                    }
                }
            }
            finally{
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        // A negative vendor value is not stored and becomes zero.
        if (finVO.asDouble("VLRVENDOR") < 0.0) {
            finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // The default bank is applied together with the default account so the two stay
        // consistent.
        if ((finVO.asInt("CODCTABCOINT") == 0) && (paramContaPadraoFinanceiro != 0)) {
            finVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(paramContaPadraoFinanceiro));
            finVO.setProperty("CODBCO", BigDecimalUtil.valueOf(paramCodBcoPadrao));
        }

        // A missing account is ignored here. An exclusive account of another company throws.
        DynamicVO contaBancariaVO = null;
        try {
            contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ContaBancaria", new Object[]{finVO.asBigDecimalOrZero("CODCTABCOINT")});
            if ("S".equals(contaBancariaVO.asString("EXCLUSIVA"))) {
                if (contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
                    throw new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s.",
                            contaBancariaVO.asBigDecimal("CODCTABCOINT"),
                            contaBancariaVO.asInt("CODEMP")));
                }
            }
        } catch (FinderException e) {
        }

        if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
            // An early due date is accepted only for cash C or O notes due on the invoicing date,
            // and then moves to DTNEG. Any other early date throws.
            if ((("C".equals(cabVO.asString("TIPMOV"))) || ("O".equals(cabVO.asString("TIPMOV")))) && (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTFATUR")) == 0) && ("1".equals(tpvVO.asString("SUBTIPOVENDA")))) {
                finVO.setProperty("DTVENC", finVO.getProperty("DTNEG"));
            } else {
                throw new IllegalStateException("A data de vencimento deve ser maior ou igual a data de negociação.");
            }
        }

        // With the parameter on, the header's codes win. Otherwise the cost center falls back from
        // vendor default to user default to header, and natureza and project fall back to the
        // header.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        } else {
            DynamicVO vendVO;
            if ((finVO.asInt("CODVEND") > 0) && (finVO.asLong("CODCENCUS") == 0)) {
                vendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{finVO.getProperty("CODVEND")});

                finVO.setProperty("CODCENCUS", vendVO.getProperty("CODCENCUSPAD"));
            }

            if (finVO.asLong("CODCENCUS") == 0) {
                DynamicVO usuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{finVO.getProperty("CODUSU")});

                finVO.setProperty("CODCENCUS", usuVO.getProperty("CODCENCUSPAD"));
            }
            if (finVO.asLong("CODCENCUS") == 0) {
                finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            }
            if (finVO.asInt("CODNAT") == 0) {
                finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            }

            if (finVO.asInt("CODPROJ") == 0) {
                finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
            }
        }

        // DTALTER is set to now on every pass. DTVENCINIC keeps the first due date ever set.
        finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

        if (finVO.getProperty("DTVENCINIC") == null) {
            finVO.setProperty("DTVENCINIC", finVO.getProperty("DTVENC"));
        }

        // The fee and taxes are computed last because they depend on the final value and account.
        calcularTaxaBoleta(finVO, recDesp);
        gerarImpostosNoFinanceiro(finVO);

        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));

        // Any contact set earlier is removed when the title's partner is not the header's.
        if (finVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", null);
        }
    }

    /**
     * Funcao atualiza os codigos do centro de custos, natureza e projeto do financeiro a partir da nota.
     *
     * @param cabVO -
     * @throws Exception -
     */
    public void atualizaDadosFromNota(DynamicVO cabVO) throws Exception {
        // Runs only when the parameter ties accounting codes to the note, and then updates every
        // title of the note, special ones included.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            Iterator ite = financeiros.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
                finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                finVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
    }

    /**
     * Conta no textual de máscara a quantidade de dígitos.
     *
     * @param mascara -
     * @param vetGraus -
     */
    private void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
        // Each run of '9' closed by another character is stored in order. For example, "99.999.9"
        // stores 2 and 3. A run at the very end is not stored, and runs beyond the array length
        // are counted but dropped.
        int vez = 0;
        long noves = 0;
        for (int i = 0; i < mascara.length(); i++) {
            if (mascara.charAt(i) == '9') {
                noves++;
            } else if (noves > 0) {
                if (vez < vetGraus.length) {
                    vetGraus[vez] = noves;
                }
                vez++;
                noves = 0L;
            }
        }
    }

    /**
     * Determina se houve uma quebra por TIPOEMP, TIPOPAR, CODEMP, CODPARC e FORMULA
     *
     * @param queTotal -
     * @param manterLinhaAtualNavigator -
     * @param eOF -
     * @return -
     * @throws Exception -
     */
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean manterLinhaAtualNavigator, boolean eOF) throws Exception {
        // At the end of the rows it always reports a break.
        if (eOF) {
            return true;
        } else {
            // Keys of the current row are captured before next() moves the navigator.
            RowSet.Row oldRow = queTotal.getActualLine();
            String tipoEmp = oldRow.getString("TIPOEMP");
            String tipoPar = oldRow.getString("TIPOPAR");
            int codEmp = oldRow.getInt("CODEMP");
            int codParc = oldRow.getInt("CODPARC");
            String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));

            RowSet.Row row = queTotal.next();

            // A break is any change in TIPOEMP, TIPOPAR, CODEMP, CODPARC or the formula text.
            boolean result = ((!tipoEmp.equals(row.getObject("TIPOEMP"))) || (!tipoPar.equals(row.getObject("TIPOPAR"))) || (codEmp != row.getInt("CODEMP")) || (codParc != row.getInt("CODPARC")) || (!exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))));

            // A next row with the same formula and all four keys null does not start a new group.
            if ((result) && (exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))) && (row.getObject("TIPOEMP") == null) && (row.getObject("TIPOPAR") == null) && (row.getObject("CODEMP") == null) && (row.getObject("CODPARC") == null)) {
                result = false;
            }
            // With keep true the navigator steps back so the caller's next() returns the peeked
            // row. With keep false it stays on that row.
            if (manterLinhaAtualNavigator) {
                queTotal.previous();
            }

            return result;
        }
    }

	/**
	 * Spreads the header's retained taxes over the note's titles in proportion to VLRDESDOB, and
	 * the last title absorbs rounding. For example, ISS 10.00 over three equal titles gives 3.33,
	 * 3.33, 3.34. With the progressive table, INSS/IRPF are computed per title instead. It returns
	 * when neither mode applies.
	 */
	private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {

		CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(cabVO);

		boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();

		if (!ehOrigEstAplcTabProg && !paramGerarImpostosNoFinanceiro) {
			return;

		} else {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String inssRetido;
			String irfRetido;
			double vlrInss;
			double vlrIrf;
			double vlrIss = 0.0;
			String issRetido = "N";
			BigDecimal codParc = BigDecimal.ZERO;
			if (paramReterImpostosParceiroNota) {
				codParc = cabVO.asBigDecimalOrZero("CODPARC");
			}

			// A zero codParc makes the first test true, so the partner filter applies only when
			// the parameter is on.
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)", new Object[] { cabVO.getProperty("NUNOTA"), codParc, codParc });
			finder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
			// Without titles there is nothing to spread, and no last title to adjust.
			if (financeiros.isEmpty()) {
				return;
			}

			// In progressive mode the header's INSS/IRF are not spread. CalculoInssIrpf fills each
			// title.
			if (ehOrigEstAplcTabProg) {
				calculoInssIrpf.setRecalculoPelaCentral(true);
				inssRetido = irfRetido = "N";
				vlrInss = vlrIrf = 0.0;
			} else {
				boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
				// notas de compra ('O','C','E') com funrural usam o indicador de retencao do cabecalho
				if ("O,C,E".indexOf(cabVO.asString("TIPMOV")) != -1 && temFunrural) {
					inssRetido = cabVO.asString("IRFRETIDO");
				} else {
					inssRetido = "S";
				}
				irfRetido = "S";

				vlrInss = cabVO.asDouble("VLRINSS");
				vlrIrf = cabVO.asDouble("VLRIRF");
			}

			// ISS is spread only when title tax generation is on. Otherwise it stays 0 and 'N'.
			if (paramGerarImpostosNoFinanceiro) {
				issRetido = cabVO.asString("ISSRETIDO");
				vlrIss = cabVO.asDouble("VLRISS");
			}

			double impostos = (("S".equals(inssRetido)) ? vlrInss : 0.0) + (("S".equals(issRetido)) ? vlrIss : 0.0) + vlrIrf;

			// The divisor adds the taxes back when they are considered on the note, matching
			// gerarImpostosNoFinanceiro.
			double vlrNota = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + ((paramConsideraImpRetidoNota) ? impostos : 0.0);

			double somaVLRINSS = 0.0, //
						somaVLRISS = 0.0, //
						somaVLRIRF = 0.0;

			PersistentLocalEntity finEntity = null;
			DynamicVO finVO = null;

			// utiliza o valor de cada financeiro e aplica o percentual respectivo sobre os impostos
			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				finEntity = (PersistentLocalEntity) ite.next();
				finVO = (DynamicVO) finEntity.getValueObject();

				// A settled title that is not provisional blocks the whole recalculation.
				if (finVO.asTimestamp("DHBAIXA") != null && !"S".equals(finVO.asString("PROVISAO"))) {
					throw new Exception("A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados.");
				}

				double percentual;
				// Without taxes every share is 0.
				if (impostos != 0) {
					percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
				} else {
					percentual = 0.0;
				}

				finVO.setProperty("ISSRETIDO", issRetido);
				finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, 2));
				somaVLRISS += finVO.asDouble("VLRISS");

				// inclui o tratamento do codigo a seguir apenas para origem estoque
				if (ehOrigEstAplcTabProg) {
					// Skipped during central confirmation. Otherwise each title is marked as the
					// one being recalculated.
					if (!isConfirmacaoCentral) {
						calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
						calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
						//seta o parametro que indica o financeiro a ser recalculado no CalculoInssIrpf
						calculoInssIrpf.setFinParaRecalculo(finVO.asBigDecimal("NUFIN").toString());
					}
				} else {
					finVO.setProperty("INSSRETIDO", inssRetido);
					finVO.setProperty("IRFRETIDO", irfRetido);
					finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss * percentual, 2));
					finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf * percentual, 2));
					somaVLRINSS += finVO.asDouble("VLRINSS");
					somaVLRIRF += finVO.asDouble("VLRIRF");
				}

				finEntity.setValueObject((EntityVO) finVO);
			}

			// The last title gets the header amount minus what earlier titles received, so the sum
			// matches exactly.
			if (!ehOrigEstAplcTabProg) {
				// AJUSTANDO VALORES DO ULTIMO FINANCEIRO
				somaVLRINSS -= finVO.asDouble("VLRINSS");
				somaVLRIRF -= finVO.asDouble("VLRIRF");
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf - somaVLRIRF, 2));
			}
			// ISS is adjusted the same way in both modes.
			somaVLRISS -= finVO.asDouble("VLRISS");
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, 2));

			// The adjusted last title is saved a second time.
			finEntity.setValueObject((EntityVO) finVO);


		}
	}

	/**
	 * false stops popularFinanceiroVO from looking in the old note's titles.
	 */
	public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
		this.umaNotaPorPedido = umaNotaPorPedido;
	}

	/**
	 * Runs the PROVISAO_FIN procedure for the note on its own session, with a 60-second query
	 * timeout.
	 */
	public void execProvisaoFin(BigDecimal nunota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call PROVISAO_FIN(?)}");
			cstmt.setQueryTimeout(60);

			cstmt.setBigDecimal(1, nunota);
			cstmt.execute();
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void validaExecProvisaoFin() throws Exception {
		// pedido faturado parcialmente com item alterado: refaz a provisão do financeiro
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
			// Provision is rebuilt only for a partially invoiced order whose items are being
			// altered.
			execProvisaoFin(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	private static class Sequencia {

		private int sequencia;

	}

	/**
	 * Read-only flags for title fields. All start false and are set by liga or desliga and by
	 * getCamposSomenteLeitura.
	 */
	public static class FinanceiroInfo {

		private boolean codEmpReadOnly;

		private boolean codParcReadOnly;

		private boolean codTipTitReadOnly;

		private boolean desdobramentoReadOnly;

		private boolean dtVencReadOnly;

		private boolean nuBcoReadOnly;

		private boolean nuDevReadOnly;

		private boolean nuFinReadOnly;

		private boolean parceiroReadOnly;

		private boolean prazoReadOnly;

		private boolean textoCentral;
		private boolean vlrDesdobReadOnly;

		private boolean vlrINSSReadOnly;

		private boolean vlrIRFReadOnly;

		private boolean vlrISSReadOnly;

		public FinanceiroInfo() {
		}

		public FinanceiroInfo(boolean dtVencReadOnly, boolean prazoReadOnly, boolean vlrDesdobReadOnly, boolean parceiroReadOnly) {
			this.dtVencReadOnly = dtVencReadOnly;
			this.prazoReadOnly = prazoReadOnly;
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
			this.parceiroReadOnly = parceiroReadOnly;
		}

		/**
		 * Locks due date, term and value. Partner fields stay editable only for TIPOPAR 'D'.
		 */
		public void desliga(String tipoPar) {
			dtVencReadOnly = prazoReadOnly = vlrDesdobReadOnly = true;
			codParcReadOnly = parceiroReadOnly = (!"D".equals(tipoPar));
		}

		public boolean isCodEmpReadOnly() {
			return codEmpReadOnly;
		}

		public boolean isCodParcReadOnly() {
			return codParcReadOnly;
		}

		public boolean isCodTipTitReadOnly() {
			return codTipTitReadOnly;
		}

		public boolean isDesdobramentoReadOnly() {
			return desdobramentoReadOnly;
		}

		public boolean isDtVencReadOnly() {
			return dtVencReadOnly;
		}

		public boolean isNuBcoReadOnly() {
			return nuBcoReadOnly;
		}

		public boolean isNuDevReadOnly() {
			return nuDevReadOnly;
		}

		public boolean isNuFinReadOnly() {
			return nuFinReadOnly;
		}

		public boolean isParceiroReadOnly() {
			return parceiroReadOnly;
		}

		public boolean isPrazoReadOnly() {
			return prazoReadOnly;
		}

		public boolean isTextoCentral() {
			return textoCentral;
		}

		public boolean isVlrDesdobReadOnly() {
			return vlrDesdobReadOnly;
		}

		public boolean isVlrINSSReadOnly() {
			return vlrINSSReadOnly;
		}

		public boolean isVlrIRFReadOnly() {
			return vlrIRFReadOnly;
		}

		public boolean isVlrISSReadOnly() {
			return vlrISSReadOnly;
		}

		public void liga(String digVenda, String tipoPar) {
			// DIGVENDA 1 or 2 unlocks the due date, 3 or 4 the term, and 1, 3 or 5 the value. For
			// example, "3" locks the due date and unlocks term and value. An empty string is found
			// at index 0, so it unlocks all three.
			dtVencReadOnly = ("1-2".indexOf(digVenda) < 0);
			prazoReadOnly = ("3-4".indexOf(digVenda) < 0);
			vlrDesdobReadOnly = ("1-3-5".indexOf(digVenda) < 0);
			codParcReadOnly = parceiroReadOnly = (!"D".equals(tipoPar));
		}

		public void setCodEmpReadOnly(boolean codEmpReadOnly) {
			this.codEmpReadOnly = codEmpReadOnly;
		}

		public void setCodParcReadOnly(boolean codParcReadOnly) {
			this.codParcReadOnly = codParcReadOnly;
		}

		public void setCodTipTitReadOnly(boolean codTipTitReadOnly) {
			this.codTipTitReadOnly = codTipTitReadOnly;
		}

		public void setDesdobramentoReadOnly(boolean desdobramentoReadOnly) {
			this.desdobramentoReadOnly = desdobramentoReadOnly;
		}

		public void setDtVencReadOnly(boolean dtVencReadOnly) {
			this.dtVencReadOnly = dtVencReadOnly;
		}

		public void setNuBcoReadOnly(boolean nuBcoReadOnly) {
			this.nuBcoReadOnly = nuBcoReadOnly;
		}

		public void setNuDevReadOnly(boolean nuDevReadOnly) {
			this.nuDevReadOnly = nuDevReadOnly;
		}

		public void setNuFinReadOnly(boolean nuFinReadOnly) {
			this.nuFinReadOnly = nuFinReadOnly;
		}

		public void setParceiroReadOnly(boolean parceiroReadOnly) {
			this.parceiroReadOnly = parceiroReadOnly;
		}

		public void setPrazoReadOnly(boolean prazoReadOnly) {
			this.prazoReadOnly = prazoReadOnly;
		}

		public void setTextoCentral(boolean textoCentral) {
			this.textoCentral = textoCentral;
		}

		public void setVlrDesdobReadOnly(boolean vlrDesdobReadOnly) {
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
		}

		public void setVlrINSSReadOnly(boolean vlrINSSReadOnly) {
			this.vlrINSSReadOnly = vlrINSSReadOnly;
		}

		public void setVlrIRFReadOnly(boolean vlrIRFReadOnly) {
			this.vlrIRFReadOnly = vlrIRFReadOnly;
		}

		public void setVlrISSReadOnly(boolean vlrISSReadOnly) {
			this.vlrISSReadOnly = vlrISSReadOnly;
		}

	}

	/**
	 * Rebuilds a partially invoiced note's titles: each positive title takes back the value of its
	 * negative counterpart (NUFIN = −NUFIN) and loses its settlement, the negative titles are
	 * deleted, and then every title is scaled by new over old note value.
	 */
	private void recompoeFinanceiro() throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// A separate session that does not reuse the JDBC connection runs these native
			// statements.
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// DECLARAÇÃO SQL para reposição de valores dos Financeiros de NUFIN > 0

			NativeSql sqlRecompoeFin = new NativeSql(jdbc);

			// Each positive title's value is added to that of the title whose NUFIN is its
			// negation, and VLRBAIXA and DHBAIXA are cleared.
			sqlRecompoeFin.appendSql(" UPDATE TGFFIN   ");
			sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
			sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
			sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
			sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
			sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
			sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
			sqlRecompoeFin.appendSql(" AND NUFIN > 0");

			sqlRecompoeFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			sqlRecompoeFin.executeUpdate();


			// DECLARAÇÃO SQL para DELETE dos Financeiros de NUFIN < 0

			NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);

			// The negative titles have been folded into their positive pairs and are removed.
			sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
			sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");

			sqlDeleteFinNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			sqlDeleteFinNeg.executeUpdate();

			// The ratio needs the old header. This check comes after the update and delete above
			// have already run.
			if (oldCabVO == null)
				throw new Exception("Erro interno: VO anterior não inicializada corretamente.");

			double vlrNotaAntiga = oldCabVO.asDouble("VLRNOTA");
			double vlrNotaAtual = cabVO.asDouble("VLRNOTA");
			double indice = 0;

			// For example, an old value of 1000 and a new value of 1200 give 0.2, so a 250 title
			// becomes 300.
			indice = (vlrNotaAtual / vlrNotaAntiga) - 1;

			// Se o índice for igual a zero, significa que o valor da nota atual é o mesmo da nota antiga, ignora o código abaixo que serve para ajustar o VlrDesdob dos
			// financeiros.
			if (indice == 0)
				return;

			double vlrDesdob = 0;

			// DECLARAÇÃO SQL para o SELECT dos Financeiros da nota
			NativeSql sqlUpdateFin = new NativeSql(jdbc);
			// All titles of the note, which after the delete means only non-negative NUFINs.
			sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");

			sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlUpdateFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			ResultSet rs = sqlUpdateFin.executeQuery();

			// composição de valor dos Financeiros
			NativeSql sqlSelecionaFin = new NativeSql(jdbc);
			// One UPDATE statement is reused for every row, with parameters cleared each time.
			sqlSelecionaFin.setReuseStatements(true);
			sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");

			sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

			while (rs.next()) {
				sqlSelecionaFin.cleanParameters();

				sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));

				// Rounded to 2 places before binding. A value of 333.333 becomes 333.33.
				vlrDesdob = BigDecimalUtil.getRoundedDouble(rs.getDouble("VLRDESDOB") + (rs.getDouble("VLRDESDOB") * indice), 2);

				sqlSelecionaFin.setNamedParameter("VLRDESDOB", new java.math.BigDecimal(vlrDesdob));
				sqlSelecionaFin.executeUpdate();
			}

			rs.close();

		} finally {

			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * True only with the parameter on, all three VOs present, an operation type whose CALCICMS is
	 * 'D' or 'B', and a change in ISS, INSS or IRF.
	 */
	private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {

		boolean refazer = false;

		if (paramRecalcFinAoDigitarImp && oldCabVO != null && cabVO != null && topVO != null) {

			// compareTo ignores scale, so 10.0 and 10.00 count as unchanged.
			boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS").compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;

			boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS").compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;

			boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF").compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;

			boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));

			refazer = (topsDigita && (changeIss || changeInss || changeIrf));
		}
		return refazer;
	}

	public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {

		// Applies only when ComercialUtils.ehCTE accepts the header, the note carries a term of
		// agreement, and its operation type allows titles below the note value.
		if (ComercialUtils.ehCTE(cabVO) && "S".equals(cabVO.asString("TERMACORDNOTA")) && "S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA"))) {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			//Captura o total financeiro atual da nota 
			NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
			queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
			queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

			BigDecimal totalFinNota = BigDecimal.ZERO;
			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}

			// A zero title total gives no weights, so nothing is discounted.
			if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {

				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				// DESCTERMACORD is split over regular titles by weight VLRDESDOB / total. For
				// example, 100 over titles of 600 and 400 (total 1000) takes 60 and then 40.
				BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");

				PersistentLocalEntity persistentFinanceiro;
				DynamicVO finVO;

				BigDecimal vlrDesdob;
				BigDecimal pesoDesdobNoFin;
				BigDecimal descPonderado;

				for (Iterator ite = financeiros.iterator(); ite.hasNext();) {
					persistentFinanceiro = (PersistentLocalEntity) ite.next();
					finVO = (DynamicVO) persistentFinanceiro.getValueObject();

					vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

					// Every title except the last takes its rounded weighted share. The last
					// absorbs what remains, so the full discount is applied.
					if (ite.hasNext()) {
						pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
						descPonderado = BigDecimalUtil.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);
						vlrDesdob = vlrDesdob.subtract(descPonderado);
						vlrDescRestante = vlrDescRestante.subtract(descPonderado);
					} else {
						// The remainder goes to the last title and the running balance is cleared.
						vlrDesdob = vlrDesdob.subtract(vlrDescRestante);
						vlrDescRestante = BigDecimal.ZERO;
					}

					finVO.setProperty("VLRDESDOB", vlrDesdob);
					persistentFinanceiro.setValueObject((EntityVO) finVO);
				}

			}

		}
	}
}
