/*
 * Builds, re-values, re-dates and checks the financial titles ("Financeiro" entities) of one
 * commercial note, working from its header, its previous header, its operation type (TOP) and its
 * negotiation type with that type's installment rows ("ParcelaPagamento"). An instance must first
 * be loaded through inicializaNota; checarFinanceiro then compares the old and new header and
 * chooses between deleting the titles, regenerating them (gerarFinanceiroComPPG or
 * gerarFinanceiroSemPPG), rewriting only header fields, or re-valuing the existing titles. Each
 * new title is filled by popularFinanceiroVO and then ajustarFinanceiroVO (account, due date,
 * boleta fee, taxes) before createEntity. Afterwards arredondamentoFinanceiro and
 * recalcularImpostosNoFinanceiro push cent differences and tax remainders onto one title. State
 * shared across calls includes the session-scoped due-date navigator, the per-NUFIN formula cache,
 * the map of deleted titles and a formula evaluator that is built once and reused.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ModelInstanceFunctions;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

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

import org.jdom.Element;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.jape.util.RowSet;
import java.math.MathContext;
import java.math.RoundingMode;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

/**
 * Classe responsável pela geração/cálculo do financeiro de uma nota. 
 */
public class CentralFinanceiro {

	
	/**
	 * Session keys that let the client supply the first installment date (as dd/MM/yyyy text) and
	 * the entry value; when set, getDtPrimeiraParcela and getValorEntrada use them instead of
	 * reading the stored titles.
	 */
	private static final String DT_PRIMEIRA_PARCELA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.DtPrimeiraParcela";
	private static final String VLR_ENTRADA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.VlrEntrada";



	/**
	 * Session key read by popularFinanceiroVO to decide whether an existing title's due date is
	 * recalculated, but only when the TOP's TIPALTDTVENC is neither "R" nor "M".
	 */
	public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";

	/**
	 * Codes for asking, recalculating or keeping due dates; popularFinanceiroVO compares the TOP's
	 * TIPALTDTVENC with the same "R" and "M" letters.
	 */
	public static final String PERGUNTAR = "P"; 
	public static final String RECALCULAR = "R"; 
	public static final String MANTER = "M"; 

	/**
	 * Answer codes that pair with MANTER and RECALCULAR.
	 */
	public static final String RESPOSTA_MANTER = "0"; 
	public static final String RESPOSTA_RECALCULAR = "1"; 
	private static final int PRAZO_TIPO_NEGOCIACAO = 0;
	private static final int PRAZO_TIPO_TITULO = 1;


	public static final String USA_TAB_PROGRESSIVA_CONFIRMACAO =  "br.com.meldaria.mgecomercial.usa.tab.progre.confirmacao";

	/**
	 * Essa property define se a tela de parcelamento financeiro sera exibida toda vez que houver uma alteracao no financeiro da nota
	 */
	public static final String JAPE_PROPERTY_PARCELAS_FINANCEIRO = "central.notas.informado.parcelas.financeiro";

	/**
	 * Mensagens enviadas para a tela e mostradas ao usuário.
	 */
	private Collection mensagens;

	/**
	 * Solicitações de liberação de atributos ou de limite de crédito pendentes de aprovação.
	 */
	private Collection solicitacoesLiberacao;

	/**
	 * Capa da nota sendo tratada pela central.
	 */
	private DynamicVO cabVO;

	/**
	 * Guarda os valores da nota antes de algum evento. É usado para algumas verificacoes.
	 */
	private DynamicVO oldCabVO;

	/**
	 * VO da TOP da nota atual.
	 */
	private DynamicVO topVO;

	/**
	 * VO do tipo de venda da nota atual.
	 */
	private DynamicVO tpvVO;

	/**
	 * EntityFacade para gerenciamento de VOs.
	 */
	private EntityFacade dwfEntityFacade;

	/**
	 * Avisar se o cliente estiver acima do limite de credito?
	 */
	private boolean paramAvisarClienteCredito;

	/**
	 * Avisar se o fornecedor estiver acima do limite de debito?
	 */
	private boolean paramAvisarFornecDebito;

	/**
	 * Usar simulador de formas de pagamento?
	 */
	private boolean paramUsaSimulacaoFormasPagamento;

	/**
	 * Código do banco padrão.
	 */
	private int paramCodBcoPadrao;

	/**
	 * Tipo de Título para Complementar a Nota. 
	 */
	private int paramCodTipoTituloComp;

	/**
	 * Codigo da conta padrão do Financeiro.
	 */
	private int paramContaPadraoFinanceiro; 

	/**
	 * Cada pedido gera uma única nota.
	 */
	private boolean umaNotaPorPedido;

	/**
	 * Mapa contendo os financeiros excluídos no cálculo do financeiro.
	 */
	private Map financeirosExcluidos;

	/**
	 * After inicializaParametros this is forced to true whenever paramConsideraImpRetidoNota is
	 * off, so retained taxes are always spread over the titles in that case.
	 */
	private Boolean paramGerarImpostosNoFinanceiro;

	/**
	 * When true, checarFinanceiro regenerates the titles if ISS, INSS or IRF changed on a TOP
	 * whose CALCICMS is "D" or "B" (see recalcularFinAoDigitarImp).
	 */
	private Boolean paramRecalcFinAoDigitarImp;

	/**
	 * When true, the retained taxes are added back to the note value before each title's share of
	 * the taxes is computed, so shares are taken over the gross amount.
	 */
	private Boolean paramConsideraImpRetidoNota;

	/**
	 * Enables refazerFinanceirosDescontoEspecialParceiro after generation for TIPMOV "V" notes
	 * that carry a VLROUTROS value.
	 */
	private Boolean paramUsaDescontoEspecialParceiro;

	// Indica se os impostos só são gerados no financeiro do próprio parceiro da nota.
	private boolean paramReterImpostosParceiroNota;

	/**
	 * When true, avaliaFormula first asks the STP_AVALIA_FORM_PPG procedure for the installment
	 * value and only evaluates the expression itself when the procedure returns null.
	 */
	private boolean paramUsaProcFormulaPPG;

	// Indica se é recalculada a data de vencimento dos títulos vencidos na data do faturamento do pedido de venda
	private boolean paramRecalcularDtVencParcelasVencidas = false;

	/**
	 * Read once from the session in the constructor; when true, the per-title progressive-table
	 * INSS/IRPF calculation is skipped in gerarImpostosNoFinanceiro and
	 * recalcularImpostosNoFinanceiro.
	 */
	private boolean isConfirmacaoCentral;

	/**
	 * Created lazily by avaliaFormula on the first expression that needs it and then reused for
	 * every later evaluation of this instance, so its registered functions and types are set up
	 * only once.
	 */
	private AvaliadorFormula avaliadorParcela;

	/**
	 * Registered on avaliadorParcela; avaliaFormula hands it a fresh variable map holding NUNOTA
	 * before every evaluation.
	 */
	private ModelInstanceFunctions functions;

    /**
     * Formula values computed by gerarFinanceiroAPrazo, keyed by the NUFIN of the title they
     * produced; arredondamentoFinanceiro reads them to avoid evaluating the same formula again,
     * and checarFinanceiro clears the map at the start of every run.
     */
    private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<>();
	
	/**
	 * Loaded once in the constructor from TSIPAR key TRACEGERACAOFIN; only the value "S" turns on
	 * the console trace of the branch taken and the final stack dump in checarFinanceiro.
	 */
	private boolean TRACE_GERACAO_FIN = false;

	/**
	 * Reads every configuration parameter up front, so a missing default financial account makes
	 * construction itself fail; a new instance starts with umaNotaPorPedido true and empty
	 * message, request and deleted-title collections.
	 */
	public CentralFinanceiro() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		solicitacoesLiberacao = new ArrayList();
		mensagens = new ArrayList();
		umaNotaPorPedido = true;
		financeirosExcluidos = new HashMap();
		inicializaParametros();
		isConfirmacaoCentral=JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
		String logicoTrace = NativeSql.getString("LOGICO","TSIPAR","CHAVE='TRACEGERACAOFIN'");
		TRACE_GERACAO_FIN = logicoTrace!=null && "S".equals(logicoTrace);
	}
	
	/**
	 * Indica se o primeiro vencimento deve ser fixado conforme as parcelas do tipo de negociação.
	 *
	 */
	public boolean fixarPrimeiroVcto() throws Exception {
		// Returns true when the negotiation type has FIXAVENC set and at least one installment row
		// qualifies: its company and partner resolve for this note, it has no formula, and, if it
		// is a GNRE title, the note has a GNRE partner. The loop stops at the first qualifying
		// row; the date it advances stays local to this method.
		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		Collection parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
		boolean fixarPrimeiroVcto = false;
		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO);
		int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");


		// Negotiation subtype "1" is the one gerarFinanceiroComPPG handles as a single-date (à
		// vista) generation, so no first due date is ever fixed for it.
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			return fixarPrimeiroVcto;
		}

		for (Iterator ite = parcelas.iterator(); ite.hasNext();) {
			DynamicVO ppgVO = (DynamicVO) ite.next();

			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
			// The ComercialUtils helpers return -1 when an installment's company or partner rule
			// does not apply to this note; such rows are skipped here just as they are during
			// generation.
			if ( codEmp.intValue() == -1 || codParc.intValue() == -1 ) {
				continue;
			}

			if (StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA")) != null) {
				continue;
			}
			int codParcGNRE = 0;
			// A zero GNRE ST title type means the parameter is not configured; the partner's state
			// may also define its own FCP ST title type, and a match on either makes this a GNRE
			// installment.
			int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
			if( (tipTitGNREST!=0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
				codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO).intValue();
				if (codParcGNRE == 0) {
					continue;
				}
			}

			// codParcGNRE is still zero here only for non-GNRE installments, since a GNRE one with
			// no partner was already skipped above.
			if (codParcGNRE == 0 && tpvVO.asBoolean("FIXAVENC")) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtBaseVct.getTime());
				cal.add(Calendar.DATE, ppgVO.asInt("PRAZO"));
				dtBaseVct = new Timestamp(cal.getTimeInMillis());
				fixarPrimeiroVcto = true;
				break;
			}
		}
		return fixarPrimeiroVcto;
	}

	/**
	 * Indica se a tela de parcelas financeiro deve ser aberta.
	 *
	 */
	public boolean abrirPopupTiposNegociacao() {
		// The popup opens only when the session has no parcel answer yet, the negotiation type has
		// a fixed number of installments, the TOP updates the financial, TIPMOV is "P" or "V" and
		// the note value is nonzero. asInt truncates, so a note of 0.50 counts as zero and opens
		// nothing.
		boolean abrirTiposNegociacao = false;
		String strParcelasFinanceiro = (String) JapeSession.getProperty(JAPE_PROPERTY_PARCELAS_FINANCEIRO);
		if ((strParcelasFinanceiro == null) && (tpvVO.asInt("NROPARCELAS") != 0) && (topVO.asInt("ATUALFIN") != 0) && ("P-V".indexOf(topVO.asString("TIPMOV")) > -1) && (cabVO.asInt("VLRNOTA") != 0)) {
			abrirTiposNegociacao = true;
		}
		return abrirTiposNegociacao;
	}

	/**
	 * Envia ao cliente o evento que abre a tela de parcelas do financeiro e cancela o serviço.
	 *
	 */
	public void ativarTelaParcelasFinanceiro() throws Exception {
		// Sends the client a <telas><fixaVcto fixaVcto=".." dataBaseVcto=".."/></telas> event and
		// then throws ServiceCanceledException, which aborts the current service call so the
		// client can show the parcel screen and submit again.
		if (abrirPopupTiposNegociacao()) {
			Element retorno = new Element("telas");
			Element fixaVcto = new Element("fixaVcto");
			fixaVcto.setAttribute("fixaVcto", String.valueOf(fixarPrimeiroVcto()));
			Timestamp dataBaseVcto = dataBaseVencimento();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			XMLUtils.setAttibuteValue(fixaVcto, "dataBaseVcto", df.format(dataBaseVcto));
			retorno.addContent(fixaVcto);
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.parcelas.financeiro", retorno);
			throw new ServiceCanceledException();
		}
	}

	/**
	 * Calculo Taxa de boletos, segue regra do parametro
	 *
	 */
	public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
		// Sets the card discount and, for receivables below the bank account's minimum boleta
		// value, charges the account's fee either inside the title value or as interest. Callers
		// include ajustarFinanceiroVO for every generated title and agruparFinanceiros after
		// merging titles.
		DynamicVO contaBancariaVO = null;

		try {
			// A missing account raises FinderException, which is ignored; contaBancariaVO then
			// stays null and the minimum-fee rule below is skipped.
			contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.asBigDecimalOrZero("CODCTABCOINT") });
			if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && (contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02779", new IllegalStateException("Conta: " + finVO.asBigDecimalOrZero("CODCTABCOINT") + "-" + contaBancariaVO.asString("DESCRICAO") + " exclusiva de outra empresa."));
			}
		} catch (FinderException ignored) {
		}
		// Card discount is a percentage of the title value: 250.00 with a CARTAOTAXA of 3.5 gives
		// 8.75. Without a title type the discount is zero.
		if (finVO.getProperty("CODTIPTIT") != null) {
			DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { finVO.getProperty("CODTIPTIT") });
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100.0D, 2));
		} else {
			finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		}

		// Interest is reset before the fee rule so a title that no longer falls under the minimum
		// value loses any fee set by an earlier pass.
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);
		// Quando a taxa é calculada sobre o total da nota, não se aplica por parcela
		boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		// The fee applies only in per-title mode, with a known account, a title below
		// VLRMINBOLETA, a positive TAXA and a receivable (RECDESP 1 on the title or in the
		// argument).
		if (!taxaNota && (contaBancariaVO != null) && (finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA")) && (contaBancariaVO.asDouble("TAXA") > 0.0D) && ((finVO.asInt("RECDESP") == 1) || (recDesp == 1))) {
			DynamicVO parcCplVO = null;
			try {
				// Partner complement is looked up by CODPARC; partners without a complement row
				// are treated as not exempt.
				parcCplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
			} catch (FinderException ignored) {
			}
			if ((parcCplVO != null) && (parcCplVO.asBoolean("ISENTOTAXAMINBOLETA"))) {
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			} else {
				// Titles with ORIGEM "E" carry the fee inside the value: 80.00 with TAXA 3.50
				// becomes 83.50 and VLRJUROEMBUT 3.50, which checarTotal and
				// arredondamentoFinanceiro subtract again when comparing totals with the note.
				if ("E".equals(finVO.asString("ORIGEM"))) {
					finVO.setProperty("VLRJUROEMBUT", contaBancariaVO.getProperty("TAXA"));
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(contaBancariaVO.asBigDecimal("TAXA")));
				} else {
					// Other titles keep their value and receive the fee as VLRJURO, with TIPJURO
					// chosen by parameter.
					finVO.setProperty("VLRJURO", contaBancariaVO.getProperty("TAXA"));
					String tipJuroTaxaBoleta;
					if ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.tipincluso")) {
						tipJuroTaxaBoleta = "1"; //Juro direto
					} else {
						tipJuroTaxaBoleta= "2"; // Juro por dia de acreso
					}
					finVO.setProperty("TIPJURO", tipJuroTaxaBoleta);
				}
			}
		}
	}

	/**
	 * Returns the session-supplied entry value when present; otherwise the value of the first
	 * title, in DESDOBRAMENTO order, whose due date equals its negotiation date. Returns zero when
	 * neither exists.
	 */
	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
		BigDecimal vlrEntrada = BigDecimal.ZERO;
		
		String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));
		if(strVlrEntrada != null){
			vlrEntrada = new BigDecimal(strVlrEntrada);
		}else{
		
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.DTNEG = this.DTVENC AND this.NUNOTA = ?",
					new Object[] { nuNota });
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
	 * Returns the session-supplied first installment date when present (parsed as dd/MM/yyyy, so a
	 * malformed text raises ParseException); otherwise the earliest due date among the note's
	 * titles whose DESDOBRAMENTO is not '0'. The result is null when the note has no such title.
	 */
	public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
		Timestamp dtPrimeiraParcela = null;
		
		String strDtPrimeiraParcela = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(DT_PRIMEIRA_PARCELA_TX_ID));
		if(strDtPrimeiraParcela != null){
			SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
			dtPrimeiraParcela = new Timestamp(dtf.parse(strDtPrimeiraParcela).getTime());
		}else{
		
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
	 * Calcula o financeiro da nota de acordo com o tipo de negociação utilizada.
	 */
	public void checarFinanceiro() throws Exception {
		// Runs the calculation in non-simulation mode, discarding the returned collection.
		checarFinanceiro(false);
	}

	/**
	 * Main entry point. With simulacao true the titles are generated and returned sorted by due
	 * date, and the final synchronisation, provisioning and term-of-agreement steps are skipped;
	 * otherwise it returns null. Requires inicializaNota first, and oldCabVO must be present
	 * unless the titles are only deleted.
	 */
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		
		if(TRACE_GERACAO_FIN) {
			System.out.println("checarFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
		}
		
		boolean changeFin = false;
		// Cleared so formula values cached for an earlier note or an earlier run never feed
		// arredondamentoFinanceiro for this one.
		cacheValorFormulaPorNUFIN.clear();
		
		if (this.cabVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02780",
					new Exception("Erro interno: Nota não inicializada corretamente."));
		}
		// For notes whose partially invoiced items are being changed, the session turns off the
		// validation of changes on paid titles for the rest of the operation.
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		BigDecimal seqProdSubstituido = (BigDecimal) JapeSession
				.getProperty("ItemNota.sequencia.produto.substituido");
		// A provisioning TOP with a substituted product on a partially invoiced order takes a
		// separate path: recompoeFinanceiro rebuilds the titles in SQL, PROVISAO_FIN runs, and the
		// method returns before any total validation.
		boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
		if ((seqProdSubstituido != null) && (provisionaFin)) {
			if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))
					&& ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
				
				if(TRACE_GERACAO_FIN) {
					System.out.println("checarFinanceiro changeFin // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
				}
				
				changeFin = true;
				recompoeFinanceiro();
				validaExecProvisaoFin();
				return null;
			}
		}
		// Outside simulation, a TOP that does not update the financial or a zero note value means
		// the note must have no titles, so they are deleted.
		if ((!simulacao)
				&& ((topVO.asInt("ATUALFIN") == 0) || (cabVO.asDouble("VLRNOTA") == 0.0))) {
			
			if(TRACE_GERACAO_FIN) {
				System.out.println("excluiFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
			}
			
			excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			// From here on every branch compares the old header with the new one, so a note loaded
			// through inicializaNota(BigDecimal) fails at this point.
			if (this.oldCabVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02781",
						new Exception("Erro interno: VO anterior não inicializada corretamente."));
			}
			Collection<?> financeiros = this.dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {
							cabVO.getProperty("NUNOTA") }));

			// When the previous header has no TOP reference, the current TOP stands in so
			// provision and ATUALFIN comparisons still work.
			DynamicVO oldTopVO = this.oldCabVO.asDymamicVO("TipoOperacao");
			oldTopVO = (oldTopVO == null) ? this.topVO : oldTopVO;
			String provisao = ComercialUtils.getProvisao(topVO, cabVO);
			String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
			Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
			Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			// True for a note under a term of agreement whose ICMS value changed; that change
			// alone forces the values to be recalculated below.
			boolean temTermoAcordoCteEMudouICMS = "S".equals(StringUtils.getNullAsEmpty(this.cabVO.asString("TERMACORDNOTA"))) && this.oldCabVO.asDouble("VLRICMS") != this.cabVO.asDouble("VLRICMS");

			// Any change to dates, company, partner, negotiation type or its timestamp, provision,
			// ATUALFIN, a first vendor value, typed taxes, or an empty title list triggers full
			// regeneration instead of adjusting values.
			if ((oldCabVO.asTimestamp("DTNEG").getTime() != cabVO.asTimestamp("DTNEG").getTime())
					|| (datBaseOld.getTime() != datBase.getTime())
					|| (oldCabVO.asInt("CODEMP") != cabVO.asInt("CODEMP"))
					|| (oldCabVO.asInt("CODPARC") != cabVO.asInt("CODPARC"))
					|| (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA"))
					|| (oldCabVO.asTimestamp("DHTIPVENDA").getTime() != cabVO.asTimestamp("DHTIPVENDA").getTime())
					|| (!oldProvisao.equals(provisao))
					|| (oldTopVO.asInt("ATUALFIN") != this.topVO.asInt("ATUALFIN")) || (financeiros.isEmpty())
					|| ((oldCabVO.asDouble("VLRVENDOR") == 0.0) && (cabVO.asDouble("VLRVENDOR") != 0.0))
					|| recalcularFinAoDigitarImp(oldCabVO, cabVO, topVO)) {
				// On a negotiation type change all titles are removed first so installments of the
				// old type cannot survive; by parameter, freight titles (DESDOBDUPL 'F') are kept.
				if (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")) {
					StringBuffer where = new StringBuffer("this.NUNOTA = ?");
					if (MGECoreParameter
							.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota")) {
						where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('F')) ");
					}
					this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", where.toString(),
							new Object[] { cabVO.getProperty("NUNOTA") }));
				}
				changeFin = true;
				// The navigator exists only when the negotiation type defines a period-based
				// due-date base for this date; NavegadorLinearVencimento.registry keeps an
				// instance already in the session.
				NavegadorLinearVencimento nav = null;
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade,
						cabVO.asBigDecimal("CODTIPVENDA"), datBase);
				GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, datBase);
				if (cal != null) {
					nav = NavegadorLinearVencimento.registry(cal,
							baseVO.asInt("DIABASEVENCIMENTO"));
				}
				// A fixed number of installments is generated without installment rows only when a
				// first due date or a navigator is available; otherwise generation follows the
				// installment rows.
				if ((tpvVO.asInt("NROPARCELAS") != 0)
						&& ((dtPrimeiraParcela != null) || (nav != null))) {
					
					if(TRACE_GERACAO_FIN) {
						System.out.println("gerarFinanceiroSemPPG // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(),
							tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
				} else {
					
					if(TRACE_GERACAO_FIN) {
						System.out.println("gerarFinanceiroComPPG // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
				}
			} else if ((oldCabVO.asDouble("VLRNOTA") == cabVO.asDouble("VLRNOTA"))
					&& (oldCabVO.asDouble("VLRVENDOR") == cabVO.asDouble("VLRVENDOR"))
					&& ((!MGECoreParameter.getParameterAsBoolean(
					"com.refazer.financeiros.alterar.valor.icms.substituicao"))
					|| (oldCabVO.asDouble("VLRSUBST") == cabVO.asDouble("VLRSUBST")))
					&& (!temTermoAcordoCteEMudouICMS)) {
				// A changed currency rate rewrites header-derived fields on every title in place,
				// without changing values or due dates.
				if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
					if(TRACE_GERACAO_FIN) {
						System.out.println("vlrMoeda // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
					}
					changeFin = true;
					// Company and partner are taken from the first installment row of the
					// negotiation type; a type without rows leaves both untouched.
					Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
					DynamicVO ppgVO = null;
					if (!parcelasPgtos.isEmpty()) {
						ppgVO = (DynamicVO) parcelasPgtos.iterator().next();
					}
					Collection<?> financeiro = this.dwfEntityFacade
							.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {
									cabVO.getProperty("NUNOTA") }));
					Iterator<?> ite = financeiro.iterator();
					while (ite.hasNext()) {
						PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
						DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
						finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
						if (ppgVO != null) {
							finVO.setProperty("CODEMP",
									ComercialUtils.getCodEmp(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
							finVO.setProperty("CODPARC",
									(!"D".equals(ppgVO.asString("TIPOPAR")))
											? ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO,
											cabVO)
											: cabVO.getProperty("CODPARC"));
						}
						finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
						finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
						finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
						finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
						finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"),
								cabVO.asBigDecimal("HRMOV")));
						finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
						finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
						finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
						if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
							finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
							finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
						}
						finVO.setProperty("PROVISAO", provisao);
						finEntity.setValueObject((EntityVO) finVO);
					}
				}
			} else {
				
				if(TRACE_GERACAO_FIN) {
					System.out.println("recalculaValorFinanceiro // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
				}
				
				changeFin = true;
				if (tpvVO.asInt("NROPARCELAS") != 0) {
					recalculaValorFinanceiro(vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao,
							this.topVO.asInt("ATUALFIN"));
				} else {
					recalculaValorFinanceiro(this.topVO.asInt("ATUALFIN"), provisao,
							AuthenticationInfo.getCurrent().getUserID());
				}
			}
		}
		// Runs for every non-early-return path and may add entries to mensagens and
		// solicitacoesLiberacao, which callers read through the getters.
		ComercialUtils.validarPrazo(this.cabVO, "S".equals(topVO.asString("COMPLEMENTO")), this.solicitacoesLiberacao, this.mensagens,
				AuthenticationInfo.getCurrent().getUserID());
		// Titles with SEQUENCIA zero are left out of the simulation result.
		if (simulacao) {
			Collection<DynamicVO> financeiros = new ArrayList<>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?",
					new Object[] { cabVO.getProperty("NUNOTA") });
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Iterator<?> ite = fins.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();
				if (finVO.asInt("SEQUENCIA") != 0) {
					financeiros.add(finVO);
				}
			}
			return financeiros;
		}
		// Payment simulations override the generated values and dates, then provisioning and
		// term-of-agreement discounts apply to the final values.
		sincronizaSimulacao();
		validaExecProvisaoFin();
		if (changeFin) {
			ajustarFinanceiroSeTermoDeAcordo(cabVO);
		}
		// With the trace flag on, the stack is printed to show which caller triggered the
		// generation.
		if(TRACE_GERACAO_FIN) {
			System.out.println("Thread.dumpStack() // NUNOTA "+cabVO.asBigDecimal("NUNOTA"));
			Thread.dumpStack();
		}
		
		return null;
	}

	/**
	 * Synchronises using the header's own note number.
	 */
	private void sincronizaSimulacao() throws Exception {
		sincronizaSimulacao(null);
	}

	/**
	 * Overwrites the note's positive-sequence titles with the rows of the payment simulation for
	 * the current negotiation type, after ajustarSimulacoes rescales those rows. Active only with
	 * the simulator parameter and TIPMOV in P, V, J or Q; nuNota, when given, selects whose
	 * simulation is read, while titles always come from the header's note.
	 */
	public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
		if ((paramUsaSimulacaoFormasPagamento) && ("P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1)) {
			
			ajustarSimulacoes(nuNota);

			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?",
					new Object[] { nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA") });
			finderSim.setOrderBy("this.PARCELA");
			Collection<?> simulacoes = this.dwfEntityFacade.findByDynamicFinderAsVO(finderSim);

			// Without simulation rows, or without titles to overwrite, nothing changes.
			if (!simulacoes.isEmpty()) {
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.SEQUENCIA > 0",
						new Object[] { cabVO.getProperty("NUNOTA") });
				finder.setOrderBy("this.DESDOBRAMENTO");
				Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(finder);

				if (financeiros.isEmpty()) {
					return;
				}

				BigDecimal totalSimulacoes = BigDecimal.ZERO;
				Iterator<?> finIte = financeiros.iterator();
				PersistentLocalEntity finEntity = (PersistentLocalEntity) finIte.next();
				// Simulation rows are walked in PARCELA order and titles in DESDOBRAMENTO order,
				// one title per row: extra rows create clones of the last title and surplus titles
				// are removed at the end.
				for (Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext();) {
					DynamicVO simVO = (DynamicVO) simulacoesIte.next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

					try {
						// The installment row matching the simulated parcel number supplies the
						// title type; a missing row keeps the title's current type.
						DynamicVO ppg = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[] { simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA") });
						finVO.setProperty("CODTIPTIT", ppg.asBigDecimal("CODTIPTITPAD"));
					} catch (FinderException ex) {
						// sem parcela de pagamento: mantém o tipo de título atual
					}

					finVO.setProperty("DESDOBRAMENTO", simVO.asBigDecimal("PARCELA").toString());
					finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
					finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));
					totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));

					// The last row absorbs any difference to the note value: a 100.00 note with
					// three rows of 33.33 gives the last title 33.34.
					if ((!simulacoesIte.hasNext()) && (totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0)) {
						BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
					}

					finEntity.setValueObject((EntityVO) finVO);

					if (simulacoesIte.hasNext()) {
						if (finIte.hasNext()) {
							finEntity = (PersistentLocalEntity) finIte.next();
						} else {
							// The clone drops NUFIN, primary key and references so createEntity
							// inserts a new title; SEQUENCIA is advanced by one when the source
							// has a nonzero sequence.
							DynamicVO newFinVO = finVO.buildClone();
							newFinVO.setProperty("NUFIN", null);
							newFinVO.setPrimaryKey(null);
							newFinVO.clearReferences();
							if (finVO.asInt("SEQUENCIA") != 0) {
								newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
							}
							finEntity = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						}
					}
				}
				// Titles left over after the last simulation row are deleted.
				while (finIte.hasNext()) {
					((PersistentLocalEntity) finIte.next()).remove();
				}
			}
		}
	}

	/**
	 * Rescales every negotiation type's simulated parcels of the note to the current note value,
	 * keeping each type's interest ratio. Skipped while the session marks a simulation as being
	 * selected; a zero note value deletes all simulations instead.
	 */
	private void ajustarSimulacoes(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			if ((Boolean)JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto",Boolean.FALSE)) {
				return;
			}
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			if (cabVO.asDouble("VLRNOTA") == 0) {
				FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
				toRemove.setMaxResults(-1);
				dwfFacade.removeByCriteria(toRemove);
				return;
			}

			// The second argument is left null and filled with each negotiation type found by the
			// query below before the finder runs.
			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[] { (nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota), null });
			finderSim.setOrderBy("this.PARCELA");
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", (nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota));
			ResultSet rset = sql.executeQuery();
			// A 128-digit context keeps the ratios and weights below almost exact, so rounding
			// happens only when each parcel is set to two decimals.
			MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
			// The current type's index converts the note value into its value without interest;
			// other types are rescaled from that base value.
			BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto((nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota), cabVO.asBigDecimal("CODTIPVENDA"));
			BigDecimal vlrNotaAtualSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
			while (rset.next()) {
				BigDecimal codTipVenda = rset.getBigDecimal(1);
				finderSim.getValues()[1] = codTipVenda;
				Collection<?> c = dwfFacade.findByDynamicFinder(finderSim);

				// totaliza os valores sem e com juros das parcelas simuladas
				BigDecimal totalSemJuros = BigDecimal.ZERO;
				BigDecimal totalComJuros = BigDecimal.ZERO;
				for (Iterator<?> ite = c.iterator(); ite.hasNext();) {
					PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
					DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
					totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
					totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
				}

				// Ratio of the with-interest total to the plain total; a zero plain total makes
				// this division throw ArithmeticException.
				BigDecimal txJuroSim = (totalComJuros.divide(totalSemJuros, roundPolicy));
				BigDecimal difVlrLiquido = null;
				BigDecimal difVlr = null;
				// For the type in use, the net difference is taken straight from the note value;
				// for the others the plain difference is converted using that type's own interest
				// ratio.
				if (codTipVenda.intValue() == cabVO.asInt("CODTIPVENDA")) {
					difVlrLiquido = (cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros));
					BigDecimal novoValorSemJuros = cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
					difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
				} else {
					difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
					difVlrLiquido = (difVlr.multiply(txJuroSim));
				}

				BigDecimal indice = (txJuroSim.doubleValue() != 0) ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE; 
				
				BigDecimal ratearValorSemJuroTot = difVlr;	
				BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
				BigDecimal ratearValorComJuroTot = difVlrLiquido;	
				BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

				// rateia a diferença entre as parcelas; a última recebe o saldo restante
				for (Iterator<?> ite = c.iterator(); ite.hasNext();) {
					PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
					DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
					if (ite.hasNext()) {
						BigDecimal pesoSemJuros = parcelaVO.asBigDecimal("VALOR").divide(totalSemJuros, roundPolicy);
						BigDecimal pesoComJuros = parcelaVO.asBigDecimal("VALORLIQUIDO").divide(totalComJuros, roundPolicy);
						BigDecimal rateioSemJuros = BigDecimalUtil.getRounded(ratearValorSemJuroTot.multiply(pesoSemJuros,roundPolicy),2);
						BigDecimal rateioComJuros = BigDecimalUtil.getRounded(ratearValorComJuroTot.multiply(pesoComJuros,roundPolicy),2);

						parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(rateioSemJuros));
						parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(rateioComJuros));

						aRatearValorSemJuro = aRatearValorSemJuro.subtract(rateioSemJuros);
						aRatearValorComJuro = aRatearValorComJuro.subtract(rateioComJuros);
					} else {
						parcelaVO.setProperty("VALOR", parcelaVO.asBigDecimal("VALOR").add(BigDecimalUtil.getRounded(aRatearValorSemJuro,2))); 
						parcelaVO.setProperty("VALORLIQUIDO", parcelaVO.asBigDecimal("VALORLIQUIDO").add(BigDecimalUtil.getRounded(aRatearValorComJuro,2)));
					}
					simParcela.setValueObject((EntityVO) parcelaVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Validates that the note's titles, grouped as queTotal.sql returns them, add up to the note
	 * value less third-party items and to the vendor value, and throws when they do not. Returns
	 * at once for a TOP that does not update the financial.
	 */
	public void checarTotal(boolean recalculaQuandoDiferente) throws Exception {
		if (topVO.asInt("ATUALFIN")==0) {
			return;
		}
		
		double vlrNot = cabVO.asDouble("VLRNOTA")-ComercialUtils.getVlrItensTerc(cabVO);
		
		double vendor = cabVO.asDouble("VLRVENDOR");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);

			// The first installment row in PRAZO order supplies the sequence passed to the query;
			// without rows the sequence and the installment count stay zero.
			FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
			parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
			parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
			Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
			DynamicVO parcelaVO = null;
			if (!parcelas.isEmpty()) {
				parcelaVO = (DynamicVO) parcelas.iterator().next();
			}
			BigDecimal seqParcela = BigDecimal.ZERO;
			BigDecimal qtdParcelas = BigDecimal.ZERO;
			if (parcelaVO != null) {
				seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
				qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
			}
			boolean temSimulacoes = false;
			// When the note, or the earliest original note linked through TGFVAR, has simulations
			// for this type, the simulation-aware query is used and no SEQUENCIA parameter is
			// bound.
			if (paramUsaSimulacaoFormasPagamento) {
				Collection simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA") }));
				if (!simulacoes.isEmpty()) {
					temSimulacoes = true;
				}
			}
			queTotal.loadSql(this.getClass(), (temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql"));
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			if (!temSimulacoes) {
				queTotal.setNamedParameter("SEQUENCIA", seqParcela);
			}
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();

			double totDesdob = 0;
			double totVendor = 0;

			// Sem linhas no rowset: a nota precisa ter ao menos um título de desdobramento
			if (!navigator.hasNext() && vlrNot > 0 && "N".equals(topVO.asString("PERMFINMENORVLRNOTA")) && !temSimulacoes) {	
				StringBuffer where = new StringBuffer();
				Collection parameters = new ArrayList();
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
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02782", new IllegalStateException("Total do financeiro diferente do total da nota. Não há titulos para a nota " + cabVO.asBigDecimal("NUNOTA")));
				}
			}

			while (navigator.hasNext()) {
				RowSet.Row row = navigator.next();

				totDesdob += row.getDouble("VLRDESDOB");
				// Fees embedded in titles of ORIGEM "E" are removed from the sum so they are not
				// counted as note value.
				if ("E".equals(row.getString("ORIGEM")) && (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
					totDesdob -= row.getDouble("VLRJUROEMBUT");
					totDesdob -= row.getDouble("VLRMULTAEMBUT");
				}
				String formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");

				if (formula == null) {
					totVendor += row.getDouble("VLRVENDOR");
				}

				// Totals accumulate until quebra reports a change of company, partner or formula
				// group; the navigator is moved back so the next iteration reads the following row
				// normally.
				if (quebra(navigator, true, !navigator.hasNext())) {
					if (formula != null) {
						double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
						double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob,2);

						// With a fixed installment count only a shortfall against the formula is
						// an error, and only when the TOP does not accept a smaller financial.
						if (qtdParcelas.intValue() != 0) {
							if (desdobramento < valorFormula) {
								if ("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
									throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02786", new IllegalStateException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula)."));
								}
							}
						} else {
							// Without a fixed count a shortfall is allowed when the TOP permits
							// it; otherwise a mismatch fails only if both values are nonzero and
							// differ by more than 0.02, so formula 100.00 against 100.02 passes
							// and against 100.05 fails.
							if (desdobramento!=valorFormula) {
								if (desdobramento<valorFormula && "S".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
									// soh permite menor, caso aceite menor que
									// o total da nota
								} else if (valorFormula != 0 && desdobramento != 0 && Math.abs(desdobramento - valorFormula) > 0.02) {
									throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02785", new IllegalStateException("Parcela calculada pela fórmula não pode ter seu valor alterado."));
								}
							}
						}
					} else {
						// For non-formula groups with a fixed installment count only shortfalls in
						// value or vendor are checked; an excess passes.
						if (tpvVO.asInt("NROPARCELAS")!=0) {
							if (BigDecimalUtil.getRoundedDouble(totVendor,2)<BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2)<BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
								if (BigDecimalUtil.getRoundedDouble(totDesdob,2)<BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
									if ("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) {
										throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02784", new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas)."));
									}
								}
							}
						} else {
							// Otherwise value and vendor must match to the cent, except that a
							// value shortfall is tolerated when the TOP has PERMFINMENORVLRNOTA
							// "S".
							if ((BigDecimalUtil.getRoundedDouble(totVendor,2)!=BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2)!=BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
								if (!((BigDecimalUtil.getRoundedDouble(totDesdob,2)<BigDecimalUtil.getRoundedDouble(vlrNot,2)) && "S".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
									throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02783", new IllegalArgumentException("Total do financeiro diferente do total da nota. Total fin: " + BigDecimalUtil.getRoundedDouble(totDesdob,2) + ", Vlr.nota: " + BigDecimalUtil.getRoundedDouble(vlrNot,2)));
								}
							}
						}
					}
					totDesdob = 0;
					totVendor = 0;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	/**
	 * Moves each regular title whose value is below its account's minimum boleta value to the
	 * alternative account configured for that minimum, together with that account's bank.
	 */
	public void checarVlrMinimoConta() throws Exception {
		StringBuffer whereTGFFIN = new StringBuffer();
		whereTGFFIN.append("this.NUNOTA = ? ");
		whereTGFFIN.append("AND this.NUNOTA <> 0 ");
		whereTGFFIN.append("AND this.NUFIN > 0 ");
		whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
		FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
		finderTGFFIN.setOrderBy("this.NUFIN");
		Collection financeiros = dwfEntityFacade.findByDynamicFinder(finderTGFFIN);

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
			// The query matches either the bank's default emission account or the title's own
			// account; the unused side receives -1 so only one branch can match.
			queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
			queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
			queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				queTSICTAMin.cleanParameters();
				if (finVO.asInt("CODCTABCOINT") == 0) {
					queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1));
				} else {
					queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
				}
				ResultSet rset = queTSICTAMin.executeQuery();
				// Only the first returned row counts; a title of 30.00 under an account with
				// VLRMINBOLETA 50.00 and a configured CTAMINBOLETA is moved.
				if (rset.next() && (rset.getDouble("VLRMINBOLETA") > 0) && rset.getInt("CTAMINBOLETA") != 0 && (finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA"))) {
					finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
					finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));
					finEntity.setValueObject((EntityVO) finVO);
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
     * Deletes without keeping the removed titles for reuse.
     */
    public void excluiFinanceiro(BigDecimal nuNota) throws Exception {
        excluiFinanceiro(nuNota, false);
    }

	/**
	 * Deletes the note's regular titles, keeping the special kinds (DESDOBDUPL M, V, F, K, T).
	 * With armazenarFinanceirosExcluidos the removed titles are first kept in financeirosExcluidos
	 * under "NUNOTA_|SEQUENCIA|" (for example "1234_2") so popularFinanceiroVO can inherit their
	 * classification.
	 */
	public void excluiFinanceiro(BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {
		StringBuffer where = new StringBuffer();

		// Refused once the provision has been paid on a partially invoiced order, unless the
		// operation is a change of partially invoiced items.
		if (ComercialUtils.temBaixaProvisao(nuNota)
				&& ItemFaturadoHelper.pedidoParcFaturado(nuNota)
						&& !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02787", new IllegalStateException(
							"Financeiro não pode ser modificado. Já tem provisão baixada."));
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");

		// In item-change mode titles with negative NUFIN are deleted as well; otherwise only
		// positive ones go.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}

		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });

		if (armazenarFinanceirosExcluidos) {
			Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(financeiroFinder);
			for (DynamicVO financeiroVO : financeiros) {
				if (financeiroVO.asInt("NUFIN") > 0) {
					financeirosExcluidos.put(
							financeiroVO.asBigDecimal("NUNOTA") + "_"
									+ BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(),
							financeiroVO);
				}
			}
		}

		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	/**
	 * Regenerates the titles from the installment rows of the negotiation type: validates the
	 * header, deletes the old titles while keeping them for reuse, generates à vista or à prazo
	 * titles, then applies rounding, taxes and special partner discounts. datVencto defaults to
	 * the due-date base; the navigator is destroyed at the end.
	 */
	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp) throws Exception {
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02788", new IllegalStateException("TOP não foi informada."));
		} else if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02789", new IllegalStateException("Tipo de negociação não foi informado."));
		} else if (cabVO.asDouble("VLRNOTA") == 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02790", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		}
		// A fixed installment count is supported here only for TIPMOV "P" or "V".
		if (tpvVO.asInt("NROPARCELAS") != 0 && "P-V".indexOf(topVO.asString("TIPMOV")) == -1) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02791",
					new IllegalStateException("Erro na geração do financeiro para a nota "
							+ this.cabVO.getProperty("NUNOTA") + ".\nO Sistema não está preparado para gerar "
							+ "financeiro para o tipo de negociação\nque possui o campo número de parcelas diferente "
							+ "de zero\ne tipo de movimente (TIPMOV) diferente de 'P' ou 'V'."));
		}
		Timestamp dtDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade,
				cabVO.asBigDecimal("CODTIPVENDA"), dtDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dtDoc);
		// Registers a navigator only when none is in the session, so calcularVencimentoAPrazo can
		// use it.
		if (c != null) { NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO")); }
		double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);

		// Titles are deleted before the value check, so a note made up only of third-party items
		// ends with no regular titles.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0) { return; }

		if (datVencto == null) { datVencto = ComercialUtils.dataBaseVencimento(cabVO); }

		// Subtype "1" gives every title the same due date; other subtypes compute one per
		// installment.
		if ("1".equals(this.tpvVO.asString("SUBTIPOVENDA"))) {
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());
		} else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao,
					AuthenticationInfo.getCurrent().getUserID());
		}

		// Cent differences between the generated titles and the note value are pushed onto one
		// title before taxes are spread, so the tax shares use final values.
		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO), cabVO.asDouble("VLRVENDOR"));
		recalcularImpostosNoFinanceiro(false);

		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.0D && paramUsaDescontoEspecialParceiro) {
			refazerFinanceirosDescontoEspecialParceiro();
		}

		// Removing the navigator makes the next generation build one from the current date base.
		NavegadorLinearVencimento.destroy();
	}

	/**
	 * Copies the due dates of the note's regular titles onto its special discount titles
	 * (DESDOBDUPL 'T'), pairing both lists in due-date order. Returns when either list is empty
	 * and fails when their sizes differ.
	 */
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Financeiro",
				"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')",
				new Object[] { cabVO.getProperty("NUNOTA") });
		finder.setOrderBy("DTVENC");
		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);
		if (financeirosNota.isEmpty()) { return; }

		// The same finder, arguments and ordering are reused with only the filter changed.
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);
		if (financeirosEspeciais.isEmpty()) { return; }

		if (financeirosEspeciais.size() != financeirosNota.size()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02792", new IllegalStateException(
							"Não foi possível refazer os financeiros com descontos especiais.\n"
									+ "A quantidade de parcelas foi alterada desde o faturamento."));
		}

		Iterator<PersistentLocalEntity> iteFinanceirosNota = financeirosNota.iterator();
		Iterator<PersistentLocalEntity> iteFinanceirosEspeciais = financeirosEspeciais.iterator();
		while (iteFinanceirosNota.hasNext()) {
			DynamicVO finNotaVO = (DynamicVO) iteFinanceirosNota.next().getValueObject();
			PersistentLocalEntity finEspecialEntity = iteFinanceirosEspeciais.next();
			DynamicVO finEspecialVO = (DynamicVO) finEspecialEntity.getValueObject();
			finEspecialVO.setProperty("DTVENC", finNotaVO.getProperty("DTVENC"));
			finEspecialEntity.setValueObject((EntityVO) finEspecialVO);
		}
	}

	/**
	 * Re-values existing positive titles as an even split: entry first, then equal parts, the
	 * installment at position nroParcelas taking the remainder. The amount to split is note value
	 * minus third-party items minus entry plus VLRJURO; 100.00 over three parcels gives 33.33,
	 * 33.33 and 33.34.
	 */
	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		if (this.cabVO.asDouble("VLRNOTA") < vlrEntrada)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02793",
					new IllegalStateException("O valor da entrada não pode ser maior que o valor total da nota. "
							+ "Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'."));
		double vlrAParcelar = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO) - vlrEntrada + this.cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0", new Object[] { this.cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinder(finder);
		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();

		// With an entry value the first title returned is set to it and left out of the split.
		if (vlrEntrada > 0.0D && iteParcPag.hasNext()) {
			PersistentLocalEntity ppgEntity = iteParcPag.next();
			DynamicVO ppgVO = (DynamicVO) ppgEntity.getValueObject();
			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		int parcela = 1;
		while (iteParcPag.hasNext()) {
			PersistentLocalEntity ppgEntity = iteParcPag.next();
			DynamicVO ppgVO = (DynamicVO) ppgEntity.getValueObject();
			if (parcela == nroParcelas) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar -= vlrParcela;
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
			parcela++;
		}

		// Taxes are spread again because title values changed.
		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Generates nroParcelas titles one month apart using the last installment row as template,
	 * plus an entry title when vlrEntrada is positive. Vendor values are not supported; without a
	 * first date and without a navigator nothing is generated and the old titles stay.
	 */
	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas,
			String provisao, int recDesp) throws Exception {
		if (this.cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02794", new IllegalStateException("TOP não foi informada."));
		} else if (this.cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02795", new IllegalStateException("Tipo de negociação não foi informado."));
		} else if (this.cabVO.asDouble("VLRNOTA") == 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02796", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		} else if (this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO) <= 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02797", new IllegalStateException(
							"Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro."));
		} else if (this.cabVO.asDouble("VLRVENDOR") > 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02798", new IllegalStateException("Não preparado p/ trabalhar com Vendor."));
		}
		NavegadorLinearVencimento nav = null;
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(this.cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade,
				this.cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			nav = NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}
		if (dtPrimeiraParcela == null) {
			if (nav == null) { return; }
		} else {
			// The time part is cleared so due dates compare by day.
			dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));
		}
		// Truncation applies only when there is more than one installment and the TOP's TIPMOV
		// rule asks for it.
		boolean truncarValorParcela = nroParcelas > 1 && isTruncarParcelas();
		double vlrAParcelar = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
				- vlrEntrada + this.cabVO.asDouble("VLRJURO");
		double vlrParcela;
		// 100.00 over six parcels gives 16.66 truncated or 16.67 rounded; the difference ends up
		// in the last or the first parcel below.
		if (truncarValorParcela) {
			// O valor das parcelas subsequentes é arredondado para baixo.
			vlrParcela = BigDecimalUtil.truncate(BigDecimalUtil.valueOf(vlrAParcelar)
					.divide(BigDecimalUtil.valueOf(nroParcelas), BigDecimalUtil.MATH_CTX), 2).doubleValue();
		} else {
			vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);
		}

		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		// Only positive-NUFIN titles of the note are deleted before new ones are created.
		this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null;
		// The first installment row serves the entry title, numbered 1 and due on the navigator's
		// current date or, without a navigator, on the negotiation date.
		if (vlrEntrada > 0.0D && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			finVO.setProperty("DTVENC", (nav == null) ? this.cabVO.getProperty("DTNEG") : nav.getVencimentoAtual());
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1));
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		// Every regular parcel uses the last installment row, so its company, partner and
		// classification rules apply to all of them.
		while (iteParcPag.hasNext()) { ppgVO = iteParcPag.next(); }
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);

		// gerando parcelas
		Timestamp agora = new Timestamp(TimeUtils.getToday());
		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");
		boolean arredondarPrimeiraParcela = nroParcelas > 1 && isArredondarPrimeiraParcela();
		BigDecimal nuFinPrimeiraParcela = null;
		// With a navigator each parcel takes the navigator's next month. Otherwise parcel i falls
		// i-1 months after the first date (10 Mar, 10 Apr, 10 May), or i months after when the
		// prazo parameter is 1 and the first date is today.
		for (int i = 1; i <= nroParcelas; i++) {
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			Timestamp dtVenc = null;
			if (nav != null) {
				dtVenc = nav.proximoVencimento();
			} else {
				dtVenc = dtPrimeiraParcela;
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
			}
			// The computed date passes through ComercialUtils.vctSegunda for the note and the
			// template's partner before being stored.
			dtVenc = ComercialUtils.vctSegunda(dtVenc, this.cabVO, codParc);
			finVO.setProperty("DTVENC", dtVenc);
			// Parcels are numbered from 1, or from 2 when the entry took number 1.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(vlrEntrada == 0.0D ? i : (i + 1)));
			// Without first-parcel rounding the last parcel receives the remainder: 100.00 over
			// six truncated parcels leaves 16.70 for the last.
			if (!arredondarPrimeiraParcela && i == nroParcelas) {
				// Valor da última parcela é o resto do valor total.
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
			vlrAParcelar -= vlrParcela;
			}
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			if (i == 1) {
				nuFinPrimeiraParcela = finVO.asBigDecimal("NUFIN");
			}
		}

		// With first-parcel rounding every parcel got the same value and the first one is
		// corrected afterwards: 100.00 over six rounded parcels of 16.67 leaves -0.02, so the
		// first becomes 16.65.
		if (arredondarPrimeiraParcela) {
			PersistentLocalEntity financeiroEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
					new Object[] { nuFinPrimeiraParcela });
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar + vlrParcela));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}

		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Geração de impostos de INSS/ISS/IRRF.
	 *
	 * @param finVO DynamicVO do financeiro da nota.
	 * @throws Exception
	 */
	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {
		//Calcula INSS e IRPF atraves do base dos itens.
		boolean origEstoqueCalcTabProgressiva = false;
		// With a header whose items come from stock under the progressive table, INSS and IRPF are
		// computed per title from the item bases, except during central confirmation.
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();
			if (origEstoqueCalcTabProgressiva && !this.isConfirmacaoCentral) {
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		// Proportional retention runs only when generation is enabled and the title's partner may
		// receive taxes.
		if (paramGerarImpostosNoFinanceiro && podeGerarImposto(cabVO, finVO)) {
			boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
			//Quando for por estoque já foi definido pelo CalculoInssIrpf.
			if (!origEstoqueCalcTabProgressiva) {
				//Notas de compra com Funrural usam o IRFRETIDO da nota
				if ("O,C,E".indexOf(cabVO.asString("TIPMOV"))!= -1 && temFunrural) {
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				} else {
					finVO.setProperty("INSSRETIDO", "S");
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));

			// Only taxes marked as retained enter the total; IRF always does.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0) +
							  ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0) +
							  cabVO.asDouble("VLRIRF");
			double percentual = 0.0;
			// Each title gets its share of the header taxes: VLRDESDOB 500 on a net note of 1000
			// with VLRISS 50 gives VLRISS 25.00. With no taxes the share is zero and every tax on
			// the title becomes zero.
			if (impostos != 0) {
				percentual = finVO.asDouble("VLRDESDOB")/
						(cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + (paramConsideraImpRetidoNota ? impostos : 0.0));
			}

			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));

			//Quando for por estoque não precisa fazer esse ajuste já foi definido.
			if (!origEstoqueCalcTabProgressiva) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	/**
	 * Verifica se pode gerar imposto no financeiro (INSS, ISS e IRRF).
	 * Com paramReterImpostosParceiroNota desligado sempre pode.
	 * Ligado, só é possível se o parceiro da nota for o mesmo parceiro do financeiro.
	 *
	 * @param cabVO DynamicVO da nota.
	 * @param finVO DynamicVO do financeiro.
	 *
	 * @return boolean
	 */
	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		// Missing partner codes are read as zero on both sides.
		boolean ehParceiroDaNota = cabVO.asBigDecimalOrZero("CODPARC").compareTo(
			finVO.asBigDecimalOrZero("CODPARC")
		) == 0;
		return !paramReterImpostosParceiroNota ||
			(paramReterImpostosParceiroNota && ehParceiroDaNota);
	}

	/**
	 * Tells the screen which fields of a title are read-only, using the installment row whose
	 * sequence matches seq; company, number, bank, devolution number, taxes and DESDOBRAMENTO are
	 * always read-only.
	 */
	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] {tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		String tipoPar = null;
		String digVenda = null;
		// A nonzero seq is matched against the rows' SEQUENCIA by absolute value; without a match
		// the fields are locked and TIPOPAR comes from the last row scanned.
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			boolean temSeq = false;
			DynamicVO ppgVO;
			Iterator ite = ppgs.iterator();
			while (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if (ppgVO.asInt("SEQUENCIA") == (seq.abs().intValue())) {
					temSeq = true;
					break;
				}
			}
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		} else {
			// With seq zero or null the counter starts at 0 or 1, so the first installment row in
			// PRAZO order supplies DIGVENDA and TIPOPAR.
			int i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;
			Iterator ite = ppgs.iterator();
			if (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				//Parcela de entrada (prazo zero) começa a contagem em zero.
				if (ppgVO.asInt("PRAZO") == 0) {
					i = 0;
				} else {
					i = 1;
				}
			}
			while ((ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue())) {
				i++;
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			// A negotiation type without rows locks date, term and value.
			if (ppgs.isEmpty()) {
				info.desliga(tipoPar);
			} else {
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		info.desdobramentoReadOnly = true;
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

	public Collection getMensagens() {
		return mensagens;
	}

	public Collection getSolicitacoesLiberacao() {
		return solicitacoesLiberacao;
	}

	/**
	 * Passing -1 as sequence skips the stored procedure, so only the expression itself is
	 * evaluated.
	 */
	public double getValorFormula(String formula) throws Exception {
		return avaliaFormula(formula, -1);
	}

	/**
	 * Resolves an installment formula to a value rounded to two decimals: empty gives zero;
	 * otherwise, in order, the optional procedure, the keywords CHEQUE, TROCO, VLRFRETEEXTRA,
	 * VLREMBEXTRA, ENTRADAFINANCEIRA and FINANCEIRA, a plain header field name, and finally full
	 * evaluation by the shared evaluator.
	 */
	private double avaliaFormula(String formula, int seqPPG) throws Exception {
		double result = 0.0;
		if (!StringUtils.isEmpty(formula)) {
			if (paramUsaProcFormulaPPG && seqPPG > 0) {
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					return procResult;
				}
			}

			// CHEQUE is note value plus VLROUTROS; TROCO is VLROUTROS alone.
			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				// Freight counts only when TIPFRETE is not "S", packaging only when TIPIPIEMB is
				// not "I"; otherwise the result stays zero.
				if (!"S".equals(cabVO.asString("TIPFRETE")) && cabVO.asBigDecimal("VLRFRETE") != null) {
					result = cabVO.asDouble("VLRFRETE");
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				if (!"I".equals(cabVO.asString("TIPIPIEMB")) && cabVO.asBigDecimal("VLREMB") != null) {
					result = cabVO.asDouble("VLREMB");
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRENTRADA()).doubleValue();
			} else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRFINANCIADO()).doubleValue();
			} else if (cabVO.containsProperty(formula)) {
				result = cabVO.asDouble(formula);
			} else {
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					NativeSql natSql = new NativeSql(jdbc);
					ResultSet rs = null;

					double vlrBonif = 0;
					// Bonus and service totals are queried only when the expression mentions them,
					// in any letter case.
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}
						rs.close();
					}

					// Parameters and SQL buffer are cleared so the service query does not append
					// to the bonus query.
					natSql.cleanParameters();
					natSql.resetSqlBuf();

					double totServico = 0.0;
					if (formula.toUpperCase().contains("TOTSERVICO")) {
						natSql.loadSql(this.getClass(), "queSumServ.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							totServico = rs.getDouble(1);
						}
						rs.close();
					}

					EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
					EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");

					// Avaliador é criado uma única vez e reaproveitado nas avaliações seguintes.
					if (avaliadorParcela == null) {
						this.avaliadorParcela = new AvaliadorFormula();
						this.avaliadorParcela.registryAllStaticFunctions();
						this.functions = new ModelInstanceFunctions();
						this.avaliadorParcela.registryInstanceFunctions(this.functions);
						this.avaliadorParcela.registryType("queTGFFIN", finDAO);
						this.avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}

					// Accounting formula functions are prepared on this connection and their
					// session data cleared in finally, so each evaluation starts clean.
					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);
					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NUNOTA", nuNota);
					this.functions.setVariables(params);

					avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					avaliadorParcela.set("TOTSERVICO", totServico);
					// Expressions see INSSRETIDO as "N" unless they change it.
					avaliadorParcela.set("INSSRETIDO", "N");  // Falso por padrão

					// The queTGFFIN type is bound to the regular title with the lowest NUFIN, and
					// only when the note has one.
					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[]{nuNota});
					finFinder.setOrderBy("this.NUFIN");
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					if (!financeiros.isEmpty()) {
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}
					// This local header is read through the facade by primary key and shadows the
					// field of the same name for the rest of the block.
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[]{nuNota});
					avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = avaliadorParcela.avalia(formula);
					// A blank or non-numeric result leaves the value at zero.
					if (valor != null && !valor.toString().trim().isEmpty()) {
						try {
							result = BigDecimalUtil.valueOf(valor.toString()).doubleValue();
						} catch (NumberFormatException ignore) {
						}
					}
				} finally {
					FuncoesContabilizacao.cleanSessionData();
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
		return BigDecimalUtil.getRoundedDouble(result, 2);
	}

	/**
	 * Calls STP_AVALIA_FORM_PPG with note, negotiation type and installment sequence and returns
	 * its OUT value rounded to two decimals, or null when the procedure returns null so the caller
	 * evaluates the expression. The prepared call is cached on the reusable connection under a
	 * class-specific key.
	 */
	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Connection c = jdbc.getConnection();
			String cacheKey = CentralFinanceiro.class.getName()+"@chamaProcedureFormulaPPG.cachekey";
			CallableStatement procStm = (CallableStatement)((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				procStm.registerOutParameter(4, Types.DOUBLE);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			procStm.setBigDecimal(1,cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2,tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();

			BigDecimal result = procStm.getBigDecimal(4);
			if (result == null) {
				return null;
			}

			return BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	//Inicializa a partir do VO da nota e de sua versão anterior.
	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		// Must be called before the other instance methods: it sets the current and previous
		// header, reads TOP and negotiation type from the header, and forgets titles kept by a
		// previous note.
		this.cabVO = cabVO;
		this.oldCabVO = oldCabVO;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		this.financeirosExcluidos.clear();
	}

	//Inicializa carregando a nota pela chave primária, sem versão anterior.
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		// Loads the header by key with no previous version, so only paths that do not compare
		// headers can follow.
		this.cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		this.oldCabVO = null;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		this.financeirosExcluidos.clear();
	}

	/**
	 * Re-values the note's titles against the installment rows, group by group as queTotal.sql
	 * returns them, and falls back to full regeneration when the number of applicable installment
	 * rows differs from the titles found.
	 */
	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		boolean alterou = false;
		int parcelas = 0;

		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");

		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
		parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
		Collection<?> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

		DynamicVO primeiraParcelaVO = null;
		Iterator<?> ite = parcelasPagamentos.iterator();

		while (ite.hasNext()) {
			DynamicVO ppgVO = (DynamicVO) ite.next();
			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

			if (primeiraParcelaVO == null) {
				primeiraParcelaVO = ppgVO;
			}
			String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
			// An installment counts when its company and partner resolve and it has no formula or
			// a nonzero formula; each matching title later decrements the counter, so a nonzero
			// count at the end means the titles no longer match the rows.
			if ((codEmp.intValue() != -1)
					&& (codParc.intValue() != -1)
					&& ((exprFormula == null)
					|| (avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0))) {
				parcelas++;
			}
		}
		// Without installment rows there is no sequence to bind and no way to regenerate.
		if (primeiraParcelaVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E02799",
					new Exception("O tipo de negociação informado não possui parcelas configuradas."));
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			queTotal.loadSql(getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0.0D;
			double totVendor = 0.0D;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;
			int primeiro = 0;

			boolean eOF = navigator.hasNext() ? false : true;

			while (!(eOF)) {
				// The first pass reads the next row; later passes reuse the current line because
				// quebra or the rewrite loop already advanced the navigator to the start of the
				// next row.
				if (row == null)
					row = navigator.next();
				else {
					row = navigator.getActualLine();
				}

				int nuFin = row.getInt("NUFIN");

				totDesdob += row.getDouble("VLRDESDOB");

				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");
				double vlrFormula = 0.0D;
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (vlrFormula != 0.0)
						parcelas--;
				} else {
					totVendor += row.getDouble("VLRVENDOR");
					parcelas--;
				}
				eOF = navigator.hasNext() ? false : true;

				// quebra is called without moving back, so after it the navigator stands on the
				// following row whether or not a group ended.
				if (!(quebra(navigator, false, eOF)))
					continue;
				// Re-evaluated for the group that just ended; a null expression yields zero.
				vlrFormula = avaliaFormula(exprFormula, seqPPG);

				if (exprFormula != null) {
					// A formula group that differs is rewritten from its first row: a zero formula
					// deletes its titles; DIGVENDA 1, 3 or 5 scales each value by formula over
					// total (40 and 60 against a formula of 120 become 48 and 72); otherwise each
					// gets formula times PERCENTUAL.
					if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
						eOF = false;
						navigator.goToLineNumber(primeiro);
						row = navigator.getActualLine();
						while (true) {
							if (vlrFormula == 0.0D) {
								dwfEntityFacade.removeEntity("Financeiro", new Object[]{row.getObject("NUFIN")});
							} else {
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

								double vlrDesdob = row.getDouble("VLRDESDOB");
								double calcVlrDesdob = 0.0D;

								double vlrVendedor = row.getDouble("VLRVENDOR");

								finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor + vlrVendedor * (-1.0D)));

								if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && (vlrDesdob != 0.0D)) {
									calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob * vlrFormula / totDesdob - vlrDesdob, 2);
								} else {
									calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrFormula * row.getDouble("PERCENTUAL") / 100.0D - vlrDesdob, 2);
								}
								finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob + calcVlrDesdob, 2));
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA") / 100.0D, 2));
								financeiroEntity.setValueObject(finVO);
							}
							// The row whose NUFIN closed the group ends the rewrite; the navigator
							// then moves past it or end of data is flagged.
							if (nuFin == row.getInt("NUFIN")) {
								if (navigator.hasNext())
									row = navigator.next();
								else {
									eOF = true;
								}
								alterou = true;
								break;
							}
							row = navigator.next();
						}
					}
				} else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2))
						|| (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
					eOF = false;
					navigator.goToLineNumber(primeiro);
					row = navigator.getActualLine();
					while (true) {
						PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
						DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

						if (("1,3,5".indexOf(row.getString("DIGVENDA") == null ? "" : row.getString("DIGVENDA")) != -1)
								&& (row.getDouble("VLRDESDOB") != 0.0D)) {
							// A note without vendor value clears each title's vendor; with vendor,
							// shares follow each title's part of the old vendor total.
							if (vendor == 0.0D) {
								finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1L))));
							} else if (totVendor != 0.0D) {
								finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR")
										.add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("VLRVENDOR") * vendor / totVendor, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));
							}
							finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("VLRDESDOB") * vlrNot / totDesdob, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
						} else {
							finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("PERCENTUAL") * vendor / 100.0D, 2)).subtract(row.getBigDecimal("VLRVENDOR"))));

							finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB")
									.add(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble(row.getDouble("PERCENTUAL") * vlrNot / 100.0D, 2)).subtract(row.getBigDecimal("VLRDESDOB"))));
						}

						finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA") / 100.0D, 2));
						financeiroEntity.setValueObject(finVO);
						if (nuFin == row.getInt("NUFIN")) {
							if (navigator.hasNext())
								row = navigator.next();
							else {
								eOF = true;
							}
							alterou = true;
							break;
						}
						row = navigator.next();
					}
				}

				totDesdob = 0.0D;
				totVendor = 0.0D;
				// Records where the next group starts so a later rewrite can rewind to it.
				primeiro = navigator.getActualLineNumber();
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		// A count mismatch regenerates everything; otherwise, if any title changed, cents and
		// taxes are corrected afterwards.
		if (parcelas != 0) {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		} else if (alterou) {
			arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
			this.recalcularImpostosNoFinanceiro(true);
		}
	}

	/**
	 * Unconditionally regenerates the titles, by even split when the negotiation type has a fixed
	 * installment count or from its installment rows otherwise, then runs provisioning when it
	 * applies.
	 */
	public void refazerFinanceiro() throws Exception {
		boolean avisarCompensacao = false;

		ComercialUtils.validaGeracaoCupom(this.cabVO, this.topVO);

		if (ItemFaturadoHelper.alteraItemFatParcial(this.cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		// TIPMOV C and O use the supplier-debit parameter and V and P the client-credit one; when
		// it is on, the titles are deleted first without being kept for reuse.
		if ("V-C-P-O".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1)
				avisarCompensacao = this.paramAvisarFornecDebito;
			else {
				avisarCompensacao = this.paramAvisarClienteCredito;
			}
		}
		if (avisarCompensacao) {
			excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
		}
		String provisao = ComercialUtils.getProvisao(this.topVO, this.cabVO);
		if (this.tpvVO.asInt("NROPARCELAS") != 0) {
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(this.cabVO.asBigDecimal("NUNOTA"));
			gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), this.tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
		} else {
			gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
		}
		validaExecProvisaoFin();
	}

	/**
	 * True when the text contains an arithmetic operator or a parenthesis or brace: "VLRNOTA*0.5"
	 * is an expression, "VLRNOTA" is not.
	 */
	private static boolean ehExpressao(String str) {
		boolean result = false;
		if ((str.indexOf("/") > -1)
				|| (str.indexOf("+") > -1)
				|| (str.indexOf("-") > -1)
				|| (str.indexOf("*") > -1)
				|| (str.indexOf("(") > -1)
				|| (str.indexOf(")") > -1)
				|| (str.indexOf("{") > -1)
				|| (str.indexOf("}") > -1)) {
			result = true;
		}
		return result;
	}

	/**
	 * Pushes cent differences between each group's titles and its target (formula value, or note
	 * value and vendor) onto one title and returns whether anything changed. Also sets a session
	 * flag marking that rounding is running.
	 */
	private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
		boolean result = false;
		JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			queTotal.loadSql(getClass(), "queTotal.sql");

			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			// Without an installment row the query is bound to sequence 1.
			queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1L) : ppgVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);

			double totDesdob = 0.0D;
			double totVendor = 0.0D;

			ResultSet rs = queTotal.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
			RowSet.Row row = null;

			// First-parcel rounding needs more than one title; with it every difference goes to
			// the first title returned instead of the group's last.
			boolean arredondarPrimeiraParcela = (rowSet.size() > 1) && (this.isArredondarPrimeiraParcela());

			BigDecimal nuFinPrimeiraParcela = null;

			while (navigator.hasNext()) {
				row = navigator.next();
				if (nuFinPrimeiraParcela == null) {
					nuFinPrimeiraParcela = row.getBigDecimal("NUFIN");
				}

				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				totDesdob += row.getDouble("VLRDESDOB");

				if (("E".equals(row.getString("ORIGEM"))) && (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
					totDesdob -= row.getDouble("VLRJUROEMBUT");
					totDesdob -= row.getDouble("VLRMULTAEMBUT");
				}

				int seqPPG = row.getInt("SEQPPG");
				if (exprFormula == null) {
					totVendor += row.getDouble("VLRVENDOR");
				}
				if (!(quebra(navigator, true, !(navigator.hasNext()))))
					continue;
				double vlrFormula = 0.0D;

				if (exprFormula != null) {
					// Formula values cached by gerarFinanceiroAPrazo for the group's last NUFIN
					// avoid running the formula again.
					if (this.cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN")))
						vlrFormula = this.cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
					else {
						vlrFormula = avaliaFormula(exprFormula, seqPPG);
					}
				}

				PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{(arredondarPrimeiraParcela) ? nuFinPrimeiraParcela : row.getBigDecimal("NUFIN")});
				DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();

				if (exprFormula != null) {
					// Titles of 33.33, 33.33 and 33.33 against a target of 100.00 get +0.01 on the
					// chosen title, which becomes 33.34.
					if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
						finVO.setProperty("VLRDESDOB",
								BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob)), 2));
						result = true;
					}
				} else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2))
						|| (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
					finVO.setProperty("VLRVENDOR",
							BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor)), 2));
					finVO.setProperty("VLRDESDOB",
							BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob)), 2));
					result = true;
				}

				// The title is saved even when nothing changed in it.
				financeiroEntity.setValueObject(finVO);

				totDesdob = 0.0D;
				totVendor = 0.0D;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	/**
	 * True only when the partner's state defines an FCP ST title type and some installment row
	 * uses it as default; installments marked PARCEXCLUSIVAFCPST are generated only in that case.
	 */
	private boolean temTipTitGnreFcpInt(Collection<DynamicVO> parcelasPagamentos, int tipTitGnreFcpSt) {
		if (tipTitGnreFcpSt != 0) {
			for (DynamicVO ppgVO : parcelasPagamentos) {
				if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)
					return true;
			}
		}
		return false;
	}

    /**
     * Mutable state for calcularVencimentoAPrazo; the month-fixing fields mesAnterior, diaFixo and
     * ano carry over from one installment to the next, so one instance must serve all installments
     * of a generation in PRAZO order.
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
     * Creates one title per applicable installment row, each with its own due date, DESDOBRAMENTO
     * numbered per company, and GNRE or FCP ST titles for substitution ICMS owed to the GNRE
     * partner.
     */
    private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
        DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
        GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
        if (cal != null) {
            NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
        }
        VencimentoAPrazoParam param = new VencimentoAPrazoParam();
        param.dtBaseVct = dtBaseVct;
        param.dtNeg = dtNeg;
        // vctNegoc marks that the due-date base is the negotiation date itself; desdobramento 0
        // then falls due on that date.
        param.vctNegoc = (dtNeg.getTime() == param.dtBaseVct.getTime());
        param.parcVO = cabVO.asDymamicVO("Parceiro");
        param.dataInicialCalcPrazo = param.dtBaseVct;
        // The base is moved by the negotiation type and partner rules, and the result is kept as
        // the default base for rows without their own BASEPRAZO.
        param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
        param.dataInicialCalcPrazoAjustado = param.dtBaseVct;
        param.mesAnterior = -1;
        param.diaFixo = 0;
        param.ano = 0;
        param.desdobramento = 0;
        param.codParc = null;
        BigDecimal codEmp = null;
        BigDecimal codParcGNRE = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
        for (DynamicVO ppgVO : parcelasPagamentos) {
            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
            param.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
            param.ppgVO = ppgVO;
            // A BASEPRAZO of zero or more recomputes the base from the original date for this
            // installment, optionally adding the partner's term.
            if (ppgVO.asInt("BASEPRAZO") > -1) {
                param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), param.parcVO, param.dataInicialCalcPrazo);
            } else {
                param.dtBaseVct = param.dataInicialCalcPrazoAjustado;
            }
            String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            // Evaluated once and reused for eligibility, the title value and the cache.
            double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            if (codEmp.intValue() != -1 && param.codParc.intValue() != -1 && (exprFormula == null || valorFormula != 0.0D) && (
                    temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST"))) {
                codParcGNRE = BigDecimal.ZERO;
                if ((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                    codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
                    if (codParcGNRE.intValue() == 0)
                        continue;
                }
                // Installments with no term start numbering at 0, the others at 1
                if (desdobramentoPorEmpresa.get(codEmp) == null) {
                    if (ppgVO.asInt("PRAZO") == 0) {
                        desdobramentoPorEmpresa.put(codEmp, 0);
                    } else {
                        desdobramentoPorEmpresa.put(codEmp, 1);
                    }
                }
                param.desdobramento = desdobramentoPorEmpresa.get(codEmp).intValue();
                param.finVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                popularFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado, Double.valueOf(valorFormula));
                // From 100 on, the number is checked against the column size.
                if (param.desdobramento >= 100)
                    ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), param.desdobramento);
                param.finVO.setProperty("DESDOBRAMENTO", String.valueOf(param.desdobramento));
                // GNRE titles go to the GNRE partner with RECDESP -1, no vendor and due on the
                // negotiation date.
                if (codParcGNRE.intValue() != 0) {
                    param.finVO.setProperty("CODPARC", codParcGNRE);
                    param.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                    if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                    } else {
                        param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    }
                    param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                    param.finVO.setProperty("DTVENC", param.dtNeg);
                    BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                    // With ST value and a separate FCP title, the ST title gets VLRSUBST minus
                    // VLRSTFCPINT (150.00 and 20.00 give 130.00) and the FCP title gets 20.00;
                    // without a separate FCP title the ST title gets all of VLRSUBST.
                    if (this.cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0D) {
                        vlrStFcpInt = this.cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                        if (param.finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                            if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                                param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                            } else if (!temTipTitGnreFcpInt) {
                                param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST"));
                            }
                        } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                            param.finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                        }
                    } else if (this.cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0D) {
                        param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        param.finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                    } else {
                        param.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                    }
                } else {
                    if ("TROCO".equals(ppgVO.asString("FORMULA")))
                        param.finVO.setProperty("HISTORICO", "TROCO");
                    // Regular installments get their dates from calcularVencimentoAPrazo; the
                    // "TROCO" formula also labels the title.
                    calcularVencimentoAPrazo(param);
                }
                ajustarFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado);
                dwfEntityFacade.createEntity("Financeiro", (EntityVO)param.finVO);
                // NUFIN is available only after createEntity, so the cache entry is written after
                // the insert.
                this.cacheValorFormulaPorNUFIN.put(param.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(valorFormula));
                desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
            }
        }
    }

    /**
     * Creates one title per applicable installment row, all due on dtBaseVct; numbering per
     * company starts at 0 and GNRE values follow the same rules as the à prazo generation.
     */
    private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {
        BigDecimal codEmp = null;
        BigDecimal codParc = null;
        BigDecimal codParcGNRE = null;
        int desdob = 0;
        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
        Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
        for (DynamicVO ppgVO : parcelasPagamentos) {
            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
            codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
            // The company counter is created even for rows that are then skipped.
            if (desdobramentoPorEmpresa.get(codEmp) == null)
                desdobramentoPorEmpresa.put(codEmp, 0);
            String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            if (codEmp.intValue() != -1 && codParc.intValue() != -1 && (exprFormula == null || avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) != 0.0D) && (temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST"))) {
                codParcGNRE = BigDecimal.ZERO;
                if ((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                    codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO);
                    if (codParcGNRE.intValue() == 0)
                        continue;
                }
                desdob = desdobramentoPorEmpresa.get(codEmp).intValue();
                DynamicVO finVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
                popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
                finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));
                if (codParcGNRE.intValue() != 0) {
                    finVO.setProperty("CODPARC", codParcGNRE);
                    finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                    if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                    } else {
                        finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                    }
                    finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                    BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                    if (this.cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0D) {
                        vlrStFcpInt = this.cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                        if (finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                            if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                                finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                            } else if (!temTipTitGnreFcpInt) {
                                finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSUBST"));
                            }
                        } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                            finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                        }
                    } else if (this.cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0D) {
                        finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("VLRDESDOB", this.cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                    } else {
                        finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                    }
                }
                finVO.setProperty("DTVENC", dtBaseVct);
                desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
                ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
                this.dwfEntityFacade.createEntity("Financeiro", (EntityVO)finVO);
            }
        }
    }

	/**
	 * Computes DTPRAZO and DTVENC of param.finVO. With a navigator it uses monthly steps;
	 * otherwise it adds PRAZO days to the base, optionally fixes the day of the month and moves
	 * the date off non-working days. VENCNAOUTIL 0 uses vctSegunda, 2 postpones and any other
	 * value anticipates.
	 */
	private void calcularVencimentoAPrazo(VencimentoAPrazoParam param) throws Exception {
		NavegadorLinearVencimento nav = NavegadorLinearVencimento.getInstance();

		if (nav != null) {
			// DESDOBRAMENTO 0 takes the navigator's current date; later ones restart from its
			// initial date, PRAZO/30 months ahead.
			Timestamp dt = (param.desdobramento == 0 ? nav.getVencimentoAtual() : nav.proximoVencimento(param.ppgVO.asInt("PRAZO")));
			param.finVO.setProperty("DTPRAZO", dt);
			int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");

			if (vencNaoUtil == 0) {
				dt = ComercialUtils.vctSegunda(dt, cabVO, param.codParc);
			} else {
				boolean postergar =  (vencNaoUtil == 2);
				dt = ComercialUtils.vencimentoDiaUtil(dt, cabVO, param.codParc, postergar);
			}

			param.finVO.setProperty("DTVENC", dt);
		} else {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(param.dtBaseVct.getTime());
			cal.add(Calendar.DAY_OF_MONTH, param.ppgVO.asInt("PRAZO"));

			Timestamp dataFixaVencimento = null;
			String strDataFixaVencimento = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
			// A session-fixed date sets the fixed day and moves the prazo start back by PRAZO
			// days, but only for desdobramento 1 under FIXAVENC.
			if(strDataFixaVencimento != null) {
				SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
				dataFixaVencimento = new Timestamp(dtf.parse(strDataFixaVencimento).getTime());

				if(param.desdobramento==1 && "S".equals(tpvVO.asString("FIXAVENC"))) {
					cal.setTimeInMillis(dataFixaVencimento.getTime());
					param.diaFixo = cal.get(Calendar.DAY_OF_MONTH);

					Calendar calBase = new GregorianCalendar();
					calBase.setTimeInMillis(dataFixaVencimento.getTime());
					calBase.add(Calendar.DAY_OF_MONTH, param.ppgVO.asInt("PRAZO") * -1);
					param.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
				}
			} else {
				// Without a session date, the fixed day is the day this installment's date falls
				// on.
				param.diaFixo = cal.get(Calendar.DAY_OF_MONTH);
			}
			// Trata fixação dos dias
			if (param.ppgVO.asInt("PRAZO") > 0 && "S".equals(tpvVO.asString("FIXAVENC"))) {
				// Months are zero-based: after an installment in January (0), a date computed as 2
				// March steps back to the last day of February.
				if (param.mesAnterior == 0 && cal.get(Calendar.MONTH) == Calendar.MARCH) {
					cal.add(Calendar.DAY_OF_MONTH, -1 * cal.get(Calendar.DAY_OF_MONTH));
				} else {
					// Two installments landing in the same month push this one to the end of the
					// next month.
					if(param.mesAnterior == cal.get(Calendar.MONTH)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DAY_OF_MONTH, 1);
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					}
					int mesAux = cal.get(Calendar.MONTH);
					param.ano = cal.get(Calendar.YEAR);
					// The fixed day is applied unless it is 31, or it is above 28 in February
					// (month 1); then the month's last day is used.
					if ((mesAux != 1 || param.diaFixo <= 28) && param.diaFixo != 31) {
						cal.set(Calendar.DAY_OF_MONTH, param.diaFixo);
						cal.set(Calendar.MONTH, mesAux);
						cal.set(Calendar.YEAR, param.ano);
					} else {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					}
				}
				param.mesAnterior = cal.get(Calendar.MONTH);
			}

			// An installment row with DTFIX sets the date directly, but only when no due date was
			// set yet.
			if (param.finVO.getProperty("DTVENC") == null && (param.ppgVO.getProperty("DTFIX") != null)) {
				param.finVO.setProperty("DTVENC", param.ppgVO.getProperty("DTFIX"));
			} else if (param.ppgVO.asInt("PRAZO") > 0) {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
					ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal);
				}

				param.finVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));

				int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");
				if (vencNaoUtil == 0) {
					cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()),cabVO, param.codParc).getTime());
				} else {
					boolean postergar =  (vencNaoUtil == 2);
					cal.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(cal.getTimeInMillis()),cabVO, param.codParc, postergar).getTime());
				}
			}

			// Without another rule, desdobramento 0 on a base equal to the negotiation date falls
			// due on that date; others take the computed day without time.
			if (param.finVO.getProperty("DTVENC") == null) {
				if (param.desdobramento == 0 && param.vctNegoc) {
					param.finVO.setProperty("DTVENC", param.dtNeg);
				} else {
					param.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
				}
			}
		}
	}

	/**
	 * Recalculates due dates only when some title falls due before the new base date; then each
	 * title is paired with an installment row in PRAZO order and re-dated from the new base.
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception {

		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// Recupera os financeiros
		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);

		boolean recalcularVencimento = false;
		for (PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);
			if (dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}

		if (!recalcularVencimento) {
			return;
		}

		// Recupera as parcelas
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Pairing by position requires equal numbers of titles and installment rows.
		if (parcelasPagamentos.size() != financeirosEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02800", new Exception("Não é possível recalcular o vencimento dos financeiros. A quantidade de títulos da nota é diferente da quantidade de parcelas do Tipo de Negociação."));
		}

		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();

		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		VencimentoAPrazoParam param = null;
		if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			param = new VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			param.codParc = cabVO.asBigDecimal("CODPARC");
			param.mesAnterior = -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
		}

		while (itFin.hasNext() && itPpg.hasNext()) {
			PersistentLocalEntity finEntity = itFin.next();
			DynamicVO ppgVO = itPpg.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			finVO.setProperty("DTVENC", null); // Zerar a DTVENC para que calcularVencimentoAPrazo() utilize a data base
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				try {
					// An unreadable DESDOBRAMENTO keeps the number from the previous title.
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO"));
				} catch (Exception ignored) {
				}

				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * At invoicing, copies the order's due dates (previous header) onto the invoice's titles by
	 * position and, when the parameter is on, re-dates the titles now overdue. Returns when either
	 * side has no titles and fails when the counts differ.
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);

		if (finOrigEntities.isEmpty()) {
			return;
		}

		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		if (finDestEntities.isEmpty()) {
			return;
		}

		if (finOrigEntities.size() != finDestEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02801", new Exception("Não foi possível fixar as parcelas para o faturamento do documento " +
							oldCabVO.asBigDecimal("NUNOTA") + ", pois o tipo de negociação possui \"Vencimento Pré-Fixado no Pedido\" " +
							"e a quantidade de parcelas dos documentos (Origem -> Destino) é diferente."));
		}

		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();

		// Coleção de financeiros para serem recalculados caso paramRecalcularDtVencParcelasVencidas esteja ativo.
		// O recálculo somente será efetuado se a data de vencimento do financeiro for anterior a data do faturamento.
		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();

		// Mantém o menor desdobramento do destino.
		int menorDesdobramento = 999999999;

		while (itOrig.hasNext() && itDest.hasNext()) {
			PersistentLocalEntity finOrigEntity = itOrig.next();
			PersistentLocalEntity finDestEntity = itDest.next();
			DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
			DynamicVO finDestVO = (DynamicVO) finDestEntity.getValueObject();

			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO"));
				if (desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}
			} catch (Exception ignored) {
			}

			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));
				finDestEntity.setValueObject((EntityVO) finDestVO);
			}

			if (paramRecalcularDtVencParcelasVencidas) {
				// Verifica se o vencimento é menor que a data de faturamento.
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				// Overdue means due before the invoicing date, or before now when DTFATUR is
				// empty.
				Timestamp dtFatur = cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow());
				if (dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}

		recalcularVencimento(finVencidosEntities, (menorDesdobramento == 999999999 ? 0 : menorDesdobramento));
	}

	/**
	 * Merges the overdue titles into one, gives it a new due date from the first installment row
	 * (lowest PRAZO) as desdobramento 0, then merges titles sharing a due date and renumbers all
	 * from desdobInicial.
	 */
	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		if (paramRecalcularDtVencParcelasVencidas && !finVencidosEntities.isEmpty()) {
			DynamicVO finVO = null;
			if (finVencidosEntities.size() > 1) {
				finVO = agruparFinanceiros(finVencidosEntities);
			} else {
				PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
				finVO = (DynamicVO) finEntity.getValueObject();
			}

			Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(cabVO);

			finVO.setProperty("DTVENC", null); // Zerar a DTVENC para que calcularVencimentoAPrazo() utilize a data base

			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				// Recupera as parcelas
				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
				finder.setOrderBy("this.PRAZO");
				Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				DynamicVO ppgVO = parcelasPagamentos.iterator().next();

				VencimentoAPrazoParam param = new VencimentoAPrazoParam();
				Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
				param.dtBaseVct = dtBaseVencto;
				param.dtNeg = dtNeg;
				param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
				param.parcVO = cabVO.asDymamicVO("Parceiro");
				param.dataInicialCalcPrazo = param.dtBaseVct;
				param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = cabVO.asBigDecimal("CODPARC");
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			// The updated value object is written back through the title fetched again by NUFIN.
			PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
			finEntity.setValueObject((EntityVO) finVO);

			// Reagrupa os financeiros pelo novo vencimento e depois renumera os desdobramentos.
			agruparFinanceirosPorVencimento();
			ajustarDesdobramento(desdobInicial);
		}
	}

	/**
	 * Folds every title after the first into the first: typed taxes and tax bases of the receiver
	 * are cleared, monetary fields are summed (30.00 plus 45.50 gives 75.50) and donors are
	 * deleted, then fee and taxes are computed again for the merged value.
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		PersistentLocalEntity finReceptorEntity = it.next();
		DynamicVO finReceptorVO = (DynamicVO) finReceptorEntity.getValueObject();
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);

		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;
		String[] camposFinanceiro = buildCamposFinanceiro();
		while (it.hasNext()) {
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO) finDoadorEntity.getValueObject();
			somarValor(finReceptorVO, finDoadorVO, camposFinanceiro);
			finDoadorEntity.remove();
		}

		calcularTaxaBoleta(finReceptorVO,finReceptorVO.asInt("RECDESP"));
		gerarImpostosNoFinanceiro(finReceptorVO);

		finReceptorEntity.setValueObject((EntityVO) finReceptorVO);

		return finReceptorVO;
	}

	/**
	 * Groups titles by due day (midnight time as key) and merges each group of two or more; the
	 * HashMap visits groups in no fixed order.
	 */
	private void agruparFinanceirosPorVencimento() throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);

		// Map de títulos, a chave é a data de vencimento e o valor é uma lista de financeirosEntities
		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap<BigDecimal, ArrayList>();
		for (PersistentLocalEntity finCorrenteEntity : finEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();
			Timestamp dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));
			BigDecimal chave = BigDecimal.valueOf(dtVencCorrente.getTime());
			ArrayList financeiros = null;
			if (financeirosPorVencimento.containsKey(chave)) {
				financeiros = financeirosPorVencimento.get(chave);
			} else {
				financeiros = new ArrayList<PersistentLocalEntity>();
				financeirosPorVencimento.put(chave, financeiros);
			}
			financeiros.add(finCorrenteEntity);
		}

		// Agrupa os financeiros que possuem a mesma data de vencimento.
		Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BigDecimal, ArrayList> entry = it.next();
			ArrayList financeiros = entry.getValue();
			if (financeiros.size() > 1) {
				agruparFinanceiros(financeiros);
			}
		}
	}

	/**
	 * Renumbers titles consecutively in due-date order: start 1 with three titles gives 1, 2 and
	 * 3.
	 */
	private void ajustarDesdobramento(int desdobInicial) throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		for (PersistentLocalEntity finCorrenteEntity : finDestEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();
			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO) finCorrenteVO);
		}
	}

	/**
	 * Missing values count as zero and each sum is rounded to cents.
	 */
	private void somarValor(DynamicVO receptorVO, DynamicVO doadorVO, String[] campos) throws Exception {
		for (String campo : campos) {
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(doadorVO.asBigDecimalOrZero(campo),
					BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}

	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro",
				"this.NUFIN = ? and this.DIGITADO = 'S'", new Object[]{nuFin});
		dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Retorna os financeiros da nota, ordenados pelo vencimento.
	 * Quando há tipo de título de GNRE configurado, desconsidera os financeiros com esse tipo de título
	 * e com o tipo de título de GNRE FCP ST da UF do parceiro.
	 *
	 * @param cabVO
	 * @return Coleção de PersistentLocalEntity
	 * @throws Exception
	 */
	private Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR (this.CODTIPTIT <> ? AND NOT EXISTS (SELECT 1 FROM TGFPAR PAR, TSICID CID, TSIUFS UFS WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF AND this.CODTIPTIT = nullValue(UFS.TIPTITGNREFCPST,-1)))) ");
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		FinderWrapper finderDest = new FinderWrapper("Financeiro", where.toString(), new Object[]{
				cabVO.asBigDecimal("NUNOTA"),
				cabVO.asBigDecimal("CODEMP"),
				cabVO.asBigDecimal("CODPARC"),
				codTipTitGnre,
				codTipTitGnre,
				cabVO.asBigDecimal("CODPARC")
		});

		finderDest.setOrderBy("DTVENC");

		return dwfEntityFacade.findByDynamicFinder(finderDest);
	}

	/**
	 * Monetary fields added together when titles are merged.
	 */
	private String[] buildCamposFinanceiro() throws Exception {
		String listaDeCamposParaAgrupar = "VLRDESDOB,VLRJURO,VLRDESC,VLRMULTA,CARTAODESC,DESPCART,VLRVENDOR,VLRJURONEGOC,VLRMULTANEGOC,VLRJUROLIB,VLRMULTALIB,VLRVARCAMBIAL,VLRJUROEMBUT,VLRMULTAEMBUT";
		return listaDeCamposParaAgrupar.split(",");
	}

	/**
	 * Loads every parameter used by the instance and resolves the default account's bank.
	 */
	private void inicializaParametros() throws Exception {
		paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
				.getParameter("com.tipo.titulo.comp.credito")).intValue();
		paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
				.getParameter("com.conta.padrao.financeiro")).intValue();

		paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		paramReterImpostosParceiroNota = (Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota");

		//Validando CONSIMPRETNOTA x GERIMPOSTO
		if (paramConsideraImpRetidoNota && paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados." +
					" Assim haverá retenção de impostos em duplicidade (na nota e no financeiro)." +
					" Para evitar a retenção dupla, desligue um dos parâmetros de acordo com sua necessidade.";
			if (sc == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02802",
						new IllegalStateException(msgDuplicidadeRetencaoImpostos));
			} else {
				sc.setStatus(2);
				sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
			}
		}

		// Generation is on whenever retained taxes are not counted in the note; with them counted
		// it keeps the parameter's own value.
		paramGerarImpostosNoFinanceiro = !paramConsideraImpRetidoNota || paramGerarImpostosNoFinanceiro;

		// A configured default account must exist, since its bank is copied onto titles that get
		// the default account.
		if (paramContaPadraoFinanceiro != 0) {
			try {
				DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
						new Object[]{BigDecimalUtil.valueOf(paramContaPadraoFinanceiro)});
				paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E02803",
						new IllegalStateException("A Conta Padrão do Financeiro não existe: " + paramContaPadraoFinanceiro));
			}
		} else {
			paramCodBcoPadrao = 0;
		}

		paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
		paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		paramRecalcularDtVencParcelasVencidas = MGECoreParameter
				.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");

	}

	/**
	 * Popula o VO de um Financeiro de um Cabecalho segundo regras contidas no PPG.
	 */
	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp,
									 String provisao, BigDecimal codUsuLogado) throws Exception{

		// Passes no formula value, so the formula is evaluated inside when the row has one.
		popularFinanceiroVO(finVO,ppgVO,recDesp,provisao,codUsuLogado,null);
	}

	/**
		 * Popula o VO de um Financeiro de um Cabecalho segundo regras contidas no PPG.
		 */
		private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp,
										 String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {

				// Fills a new title from the header and the installment row: identification,
				// partner, contact, currency, provision, classification inherited from an earlier
				// title with the same sequence, and the value from the formula or from PERCENTUAL
				// of the net note value.
				finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
				finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO));
				finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
				finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
				finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
				
				//mantém o que já estiver na parcela; se não tiver, usa o da nota.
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

				finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"),
						cabVO.asBigDecimal("HRMOV")));

				// TIPOPAR "D" always uses the header's partner; other kinds resolve one from the
				// installment row.
				if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
					finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO));
				} else {
					finVO.setProperty("CODPARC", cabVO.getProperty("CODPARC"));
				}

				if (finVO.asInt("CODPARC") == cabVO.asInt("CODPARC")) {
					finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
				} else {
					finVO.setProperty("CODCONTATO", null);
				}

				finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
				finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
				finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));

				if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
					finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
					finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
				}

				finVO.setProperty("ORDEMCARGA", cabVO.getProperty("ORDEMCARGA"));
				finVO.setProperty("NUMCONTRATO", cabVO.getProperty("NUMCONTRATO"));
				// Receivables and TIPMOV "D" notes get TIPMARCCHEQ "I", everything else "A".
				if (recDesp == 1 || "D".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("TIPMARCCHEQ", "I");
				} else {
					finVO.setProperty("TIPMARCCHEQ", "A");
				}

				finVO.setProperty("CODUSU", codUsuLogado);
				finVO.setProperty("PROVISAO", provisao);

				// RECDESP is kept for status "L" or a provision other than "N"; otherwise it is
				// zero.
				if ("L".equals(cabVO.asString("STATUSNOTA")) || !"N".equals(provisao)) {
					finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
				} else {
					finVO.setProperty("RECDESP", BigDecimal.ZERO);
				}

				finVO.setProperty("ORIGEM", "E");

				// TIPMOV "4" always takes the classification from the header.
				if ("4".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
					finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
					finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
					}

				// Procura um financeiro já existente da nota com a mesma sequência da parcela.
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO financeiroVO = null;
				// An earlier title with the same absolute sequence is searched in this note, then
				// in the previous note when each order yields one note, then among titles deleted
				// in this run.
				if(ppgVO.asInt("SEQUENCIA") != 0){
					StringBuffer where = new StringBuffer();
					where.append(" this.NUNOTA = ? ");
					where.append(" AND this.NUNOTA <> 0 ");
					where.append(" AND this.NUFIN > 0 ");
					where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
					where.append(" AND ABS(this.SEQUENCIA) = ?");

					FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[]{
							cabVO.getProperty("NUNOTA"),
							ppgVO.asBigDecimal("SEQUENCIA").abs()
					});

					Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinder);
					if(financeiros.isEmpty() && oldCabVO != null && umaNotaPorPedido){
						//Procura também no financeiro da nota anterior.

						FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[]{
								oldCabVO.getProperty("NUNOTA"),
								ppgVO.asBigDecimal("SEQUENCIA").abs()
						});

						financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinderPed);
					}
					if(!financeiros.isEmpty()) {
						financeiroVO = (DynamicVO) financeiros.iterator().next();
					}

					if(financeiroVO == null && financeirosExcluidos != null && !financeirosExcluidos.isEmpty()){
						financeiroVO = (DynamicVO) financeirosExcluidos.get(cabVO.getProperty("NUNOTA") + "_" +
								ppgVO.asBigDecimal("SEQUENCIA").abs());
					}
				}
			
				
				if (financeiroVO != null) {
					//Herda a classificação do Financeiro existente.
					BigDecimal tipTitComp = new CompensacaoDevolucaoHelper().getCodtipTitCompensacao(cabVO.asString("TIPMOV"));
					// When a note is being duplicated and the earlier title carries the
					// compensation title type, the installment row's default type is used instead.
					if (JapeSession.getProperty("Cabecalho.nunota.duplicando") != null
							&& financeiroVO.getProperty("CODTIPTIT") != null 
							&& tipTitComp.intValue() > 0 &&
							tipTitComp.compareTo(financeiroVO.asBigDecimal("CODTIPTIT")) == 0) {
						finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
					} else {
						finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
					}
					
					
					
					finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
					finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
					finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
					finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));
					finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
					finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));


					if (financeiroVO.asInt("CODCTABCOINT") != 0) {
						finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
					}

					boolean recalcularVenc;

					// The TOP decides whether due dates are recalculated ("R") or kept ("M");
					// otherwise the session key decides, defaulting to keep.
					if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
						recalcularVenc = true;
					} else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) {
						recalcularVenc = false;
					} else {
						recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
					}

					// The earlier due date is kept for DIGVENDA 1 or 2 when it is not before the
					// negotiation date and recalculation is off.
					if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0
							&& financeiroVO.getProperty("DTVENC") != null
							&& financeiroVO.asTimestamp("DTVENC").compareTo(cabVO.asTimestamp("DTNEG")) >= 0 && !recalcularVenc) {
						finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
					}
				} else if (!"4".equals(cabVO.asString("TIPMOV"))) {
					finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
					finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
					finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));
					finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
					finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));


					//Preencher natureza padrão para o financeiro de devolução de venda.
					BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
							.getParameter("com.natureza.padrao.devvendas"));
					if ("D".equals(cabVO.asString("TIPMOV")) && natDevolucao.intValue() != 0) {
						finVO.setProperty("CODNAT", natDevolucao);
					}
				}

				ComercialUtils.inicializaCODCTABCOINT(finVO, cabVO, ppgVO);

				String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

				if (exprFormula!=null) {

					if(valorDesdobFormula==null)
						valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));

					// Formula titles store the sequence negated; sincronizaSimulacao reads only
					// positive sequences, so formula titles stay out of simulation syncing.
					finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * (-1)));
					finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
							(valorDesdobFormula * ppgVO.asDouble("PERCENTUAL") / 100), 2));
				} else {

					// Non-formula value is net note value times PERCENTUAL: 1000.00 at 33.333
					// gives 333.33, truncated or rounded per isTruncarParcelas.
					finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));
					if (isTruncarParcelas()) {
						finVO.setProperty("VLRDESDOB", BigDecimalUtil.truncate(
								((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100),
								2));
					} else {
						finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
								((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100),
								2));
					}
					finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(
							(cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100), 2));
				}
				if (cabVO.getProperty("CODCONTATO") != null) {
					finVO.setProperty("CODCONTATO", cabVO.getProperty("CODCONTATO"));
				}
		}

    /**
     * Completes a title before insert: m2 share, vendor floor, default account, exclusive-account
     * check, due-date validation, classification, timestamps, boleta fee and taxes. Throws when
     * the account belongs to another company or the due date is before the negotiation date
     * outside the allowed case.
     */
    private void ajustarFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (ComercialUtils.temM2()) {
            // Fórmula para a inclusão do m2 no financeiro
            // -------------------------------------------
            // Somatório do produto da quantidade vendida com o m3 dos produtos,
            // proporcional ao valor do financeiro sobre o valor da nota
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql("SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) ");
                sql.appendSql("FROM TGFITE ITE ");
                sql.appendSql(", TGFPRO PRO ");
                sql.appendSql("WHERE ITE.NUNOTA = ? ");
                sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                sql.appendSql("AND ITE.SEQUENCIA > 0 ");
                sql.addParameter(finVO.getProperty("NUNOTA"));
                ResultSet rset = sql.executeQuery();
                if (rset.next()) {
                    if (rset.getDouble(1) == 0.00) {
                        finVO.setProperty("M2", BigDecimal.ZERO);
                    } else {
                        // The title's m2 is its share of the note times the items' quantity times
                        // M3: 250 of a 1000 note with 12.0 in total gives 3.000000.
                        finVO.setProperty("M2", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") / cabVO.asDouble("VLRNOTA")) * rset.getDouble(1), 6));
                    }

                }
            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        if (finVO.asDouble("VLRVENDOR") < 0.0) {
            finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // Usa a conta padrão do financeiro quando nenhuma conta foi informada
        if (finVO.asInt("CODCTABCOINT") == 0 && paramContaPadraoFinanceiro != 0) {
            finVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(paramContaPadraoFinanceiro));
            finVO.setProperty("CODBCO", BigDecimalUtil.valueOf(paramCodBcoPadrao));
        }

        // Testa se a conta esta ligada a empresa
        DynamicVO contaBancariaVO = null;
        try {
            contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.asBigDecimalOrZero("CODCTABCOINT")});
            if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02804", new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s.", contaBancariaVO.asBigDecimal("CODCTABCOINT"), contaBancariaVO.asInt("CODEMP"))));
            }
        } catch (FinderException ignored) {}

        // data de vencimento
        if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
            // A due date before the negotiation date is accepted only for TIPMOV C or O of subtype
            // "1" falling on DTFATUR, and is then moved to the negotiation date.
            if ((("C".equals(cabVO.asString("TIPMOV")) || "O".equals(cabVO.asString("TIPMOV"))) && TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTFATUR")) == 0 && "1".equals(tpvVO.asString("SUBTIPOVENDA")))) {
                finVO.setProperty("DTVENC", finVO.getProperty("DTNEG"));
            } else {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02805", new IllegalStateException("A data de vencimento deve ser maior ou igual a data de negociação."));
            }
        }
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            finVO.setProperty("CODCENCUS", cabVO.getProperty("CODCENCUS"));
            finVO.setProperty("CODNAT", cabVO.getProperty("CODNAT"));
            finVO.setProperty("CODPROJ", cabVO.getProperty("CODPROJ"));
        } else {
            // centro de custo, natureza e projeto não informados
            if (finVO.asInt("CODVEND") > 0 && finVO.asLong("CODCENCUS") == 0) {
                DynamicVO vendVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{finVO.getProperty("CODVEND")});
                finVO.setProperty("CODCENCUS", vendVO.getProperty("CODCENCUSPAD"));
            }

            if (finVO.asLong("CODCENCUS") == 0) {
                DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{finVO.getProperty("CODUSU")});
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

        finVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        // DTVENCINIC is set only once, so it keeps the first due date given.
        if (finVO.getProperty("DTVENCINIC") == null) {
            finVO.setProperty("DTVENCINIC", finVO.getProperty("DTVENC"));
        }

        // taxa boleta
        calcularTaxaBoleta(finVO, recDesp);

        gerarImpostosNoFinanceiro(finVO);

        finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
        if (finVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            finVO.setProperty("CODCONTATO", null);
        }
    }

    /**
     * Seta centro de custo, natureza e projeto da nota nos financeiros da nota.
     */
    public void atualizaDadosFromNota(final DynamicVO cabVO) throws Exception {
        // Only when the header-classification parameter is on; otherwise titles keep their own
        // classification.
        if ((Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota")) {
            Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? ", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
            Iterator ite = financeiros.iterator();
            while (ite.hasNext()) {
                final PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                final DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
                finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                finVO.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));
                financeiroEntity.setValueObject((EntityVO) finVO);
            }
        }
    }

    /**
     * Stores in vetGraus the length of each run of '9' that is followed by another character:
     * "99.999." gives 2 and 3.
     */
    private void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
        int vez = 0;
        long noves = 0L;

        for (int i = 0; i < mascara.length(); i++) {
            if (mascara.charAt(i) == '9') {
                noves++;
            } else if (noves > 0L) {
                if (vez < (vetGraus.length)) {
                    vetGraus[vez] = noves;
                }
                vez++;
                noves = 0;
            }
        }
    }

    /**
     * Reports whether the current row ends a group: end of data, or a change of TIPOEMP, TIPOPAR,
     * CODEMP, CODPARC or FORMULA in the next row. It moves to the next row and back again only
     * when manterLinhaAtualNavigator is true.
     */
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean manterLinhaAtualNavigator, boolean eOF) throws Exception {
        if (eOF) {
            return true;
        }
        RowSet.Row oldRow = queTotal.getActualLine();

        String tipoEmp = oldRow.getString("TIPOEMP");
        String tipoPar = oldRow.getString("TIPOPAR");
        int codEmp = oldRow.getInt("CODEMP");
        int codParc = oldRow.getInt("CODPARC");
        String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));
        RowSet.Row row = queTotal.next();

        boolean result = (
                !tipoEmp.equals(row.getObject("TIPOEMP"))
                        || !tipoPar.equals(row.getObject("TIPOPAR"))
                        || (codEmp != row.getInt("CODEMP"))
                        || (codParc != row.getInt("CODPARC"))
                        || !exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))
        );

        // A next row with the same formula and null company and partner keys continues the group.
        if (result && exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))) {
            if (row.getObject("TIPOEMP") == null && row.getObject("TIPOPAR") == null && row.getObject("CODEMP") == null && row.getObject("CODPARC") == null) {
                result = false;
            }
        }
        if (manterLinhaAtualNavigator) {
            queTotal.previous();
        }
        return result;
    }

    /**
     * Spreads the header's INSS, IRF and ISS over the titles in proportion to their values, or
     * runs the progressive-table calculation per title, and puts the rounding remainder on the
     * last title. Fails when any title is paid and not provisional.
     */
    private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {
        final CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(this.cabVO);
        final boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();

        if (ehOrigEstAplcTabProg || this.paramGerarImpostosNoFinanceiro) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal codParc = BigDecimal.ZERO;

            // When only the note's partner may retain taxes, titles of other partners are left
            // out.
            if (this.paramReterImpostosParceiroNota) {
                codParc = this.cabVO.asBigDecimalOrZero("CODPARC");
            }

            FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)",
                    new Object[]{this.cabVO.getProperty("NUNOTA"), codParc, codParc});
            finder.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
            Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

            if (financeiros.isEmpty()) {
                return;
            }

            String issRetido, irfRetido, inssRetido;
            double vlrIrf, vlrInss, vlrIss;

            if (ehOrigEstAplcTabProg) {// Calcular
                calculoInssIrpf.setRecalculoPelaCentral(true);
                irfRetido = "N";
                inssRetido = "N";
                vlrIrf = vlrInss = 0.00;
            } else {
                boolean temFunrural = ((Boolean) MGECoreParameter.getParameter("com.tem.funrural")).booleanValue();
                if (("O,C,E".indexOf(this.cabVO.asString("TIPMOV")) != -1) && temFunrural) {
                    inssRetido = this.cabVO.asString("IRFRETIDO");
                } else {
                    inssRetido = "S";
                }
                irfRetido = "S";
                vlrInss = this.cabVO.asDouble("VLRINSS");
                vlrIrf = this.cabVO.asDouble("VLRIRF");
            }

            issRetido = "N";
            vlrIss = 0.00;
            if (this.paramGerarImpostosNoFinanceiro) {
                issRetido = this.cabVO.asString("ISSRETIDO");
                vlrIss = this.cabVO.asDouble("VLRISS");
            }

            double percentual;

            double impostos = (
                    "S".equals(inssRetido) ? vlrInss : 0.00
            ) + (
                    "S".equals(issRetido) ? vlrIss : 0.00
            ) + vlrIrf;

            double vlrNota = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
                    + (this.paramConsideraImpRetidoNota ? impostos : 0.00);

            double somaVLRINSS = 0.00, somaVLRISS = 0.00, somaVLRIRF = 0.00;

            PersistentLocalEntity finEntity = null;
            DynamicVO finVO = null;
            Iterator<?> ite = financeiros.iterator();

            while (ite.hasNext()) {
                finEntity = (PersistentLocalEntity) ite.next();
                finVO = (DynamicVO) finEntity.getValueObject();

                if ((finVO.asTimestamp("DHBAIXA") != null) && !"S".equals(finVO.asString("PROVISAO"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02806", new Exception("A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados."));
                }

                // Share is title value over the note value (plus retained taxes when counted);
                // with no taxes all shares are zero.
                if (impostos != 0.00) {
                    percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
                } else {
                    percentual = 0.00;
                }

                finVO.setProperty("ISSRETIDO", issRetido);
                finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, 2));
                somaVLRISS += finVO.asDouble("VLRISS");

                if (ehOrigEstAplcTabProg) {
                    if (!this.isConfirmacaoCentral) {
                        calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
                        calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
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

            // The last title gets header value minus the others: ISS 10.00 over three titles of
            // 3.33 leaves 3.34.
            if (!ehOrigEstAplcTabProg) {// Ajusta arredondamento...
                somaVLRINSS -= finVO.asDouble("VLRINSS");
                somaVLRIRF -= finVO.asDouble("VLRIRF");
                finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, 2));
                finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrf - somaVLRIRF, 2));
            }

            somaVLRISS -= finVO.asDouble("VLRISS");
            finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, 2));
            finEntity.setValueObject((EntityVO) finVO);
        }
    }

	/**
	 * Read-only flags of a title's fields for the screen, set from an installment row by liga or
	 * desliga.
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

		public FinanceiroInfo(boolean dtVencReadOnly, boolean prazoReadOnly, boolean vlrDesdobReadOnly,
				boolean parceiroReadOnly) {
			super();
			this.dtVencReadOnly = dtVencReadOnly;
			this.prazoReadOnly = prazoReadOnly;
			this.vlrDesdobReadOnly = vlrDesdobReadOnly;
			this.parceiroReadOnly = parceiroReadOnly;
		}

		/**
		 * DIGVENDA 1 or 2 frees the date, 3 or 4 the term, 1, 3 or 5 the value; TIPOPAR "D" frees
		 * the partner.
		 */
		public void liga(String digVenda, String tipoPar) {
			this.dtVencReadOnly = "1-2".indexOf(digVenda) < 0;
			this.prazoReadOnly = "3-4".indexOf(digVenda) < 0;
			this.vlrDesdobReadOnly = "1-3-5".indexOf(digVenda) < 0;
			this.codParcReadOnly = !"D".equals(tipoPar);
			this.parceiroReadOnly = this.codParcReadOnly;
		}

		/**
		 * Locks date, term and value; the partner follows TIPOPAR as in liga.
		 */
		public void desliga(String tipoPar) {
			this.dtVencReadOnly = true;
			this.prazoReadOnly = true;
			this.vlrDesdobReadOnly = true;
			this.codParcReadOnly = !"D".equals(tipoPar);
			this.parceiroReadOnly = this.codParcReadOnly;
		}


		public boolean isCodEmpReadOnly() {
			return this.codEmpReadOnly;
		}

		public boolean isCodParcReadOnly() {
			return this.codParcReadOnly;
		}

		public boolean isCodTipTitReadOnly() {
			return this.codTipTitReadOnly;
		}

		public boolean isDesdobramentoReadOnly() {
			return this.desdobramentoReadOnly;
		}

		public boolean isDtVencReadOnly() {
			return this.dtVencReadOnly;
		}

		public boolean isNuBcoReadOnly() {
			return this.nuBcoReadOnly;
		}

		public boolean isNuDevReadOnly() {
			return this.nuDevReadOnly;
		}

		public boolean isNuFinReadOnly() {
			return this.nuFinReadOnly;
		}

		public boolean isParceiroReadOnly() {
			return this.parceiroReadOnly;
		}

		public boolean isPrazoReadOnly() {
			return this.prazoReadOnly;
		}

		public boolean isTextoCentral() {
			return this.textoCentral;
		}

		public boolean isVlrDesdobReadOnly() {
			return this.vlrDesdobReadOnly;
		}

		public boolean isVlrINSSReadOnly() {
			return this.vlrINSSReadOnly;
		}

		public boolean isVlrIRFReadOnly() {
			return this.vlrIRFReadOnly;
		}

		public boolean isVlrISSReadOnly() {
			return this.vlrISSReadOnly;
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

	private static class Sequencia {
		private int sequencia;
	}

	/**
	 * When false, popularFinanceiroVO does not look for earlier titles in the previous note.
	 */
	public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
		this.umaNotaPorPedido = umaNotaPorPedido;
	}

	/**
	 * Runs the PROVISAO_FIN procedure for the note with a 60-second timeout on its own session.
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

	/**
	 * Provisioning runs only for partially invoiced orders whose items are being changed.
	 */
	private void validaExecProvisaoFin() throws Exception {
		if (ItemFaturadoHelper.alteraItemFatParcial(this.cabVO.asBigDecimal("NUNOTA"))
				&& ItemFaturadoHelper.pedidoParcFaturado(this.cabVO.asBigDecimal("NUNOTA"))) {
			execProvisaoFin(this.cabVO.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * In a separate session without reusing the JDBC connection, adds each negative-NUFIN partner
	 * title's value back onto its positive title, clears payment, deletes the negatives and scales
	 * the values by new over old note value: 1000 to 1100 turns 200 into 220.
	 */
	private void recompoeFinanceiro() throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlRecompoeFin = new NativeSql(jdbc);
			sqlRecompoeFin.appendSql(" UPDATE TGFFIN   ");
			sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
			sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
			sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
			sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
			sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
			sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
			sqlRecompoeFin.appendSql(" AND NUFIN > 0");
			sqlRecompoeFin.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			sqlRecompoeFin.executeUpdate();

			NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);
			sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
			sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");
			sqlDeleteFinNeg.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			sqlDeleteFinNeg.executeUpdate();

			if (oldCabVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02807",
						new Exception("Erro interno: VO anterior não inicializada corretamente."));
			}

			double vlrNotaAntiga = this.oldCabVO.asDouble("VLRNOTA");
			double vlrNotaAtual = this.cabVO.asDouble("VLRNOTA");

			double indice = 0.0D;
			indice = vlrNotaAtual / vlrNotaAntiga - 1.0D;

			if (indice == 0.0D) {
				return;
			}
			NativeSql sqlUpdateFin = new NativeSql(jdbc);

			sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");
			sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlUpdateFin.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sqlUpdateFin.executeQuery();

			NativeSql sqlSelecionaFin = new NativeSql(jdbc);
			sqlSelecionaFin.setReuseStatements(true);
			sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");
			sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

			while (rs.next()) {
				sqlSelecionaFin.cleanParameters();
				sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));
				double vlrDesdob = BigDecimalUtil.getRoundedDouble(
						rs.getDouble("VLRDESDOB") + rs.getDouble("VLRDESDOB") * indice, 2);
				sqlSelecionaFin.setNamedParameter("VLRDESDOB", new BigDecimal(vlrDesdob));
				sqlSelecionaFin.executeUpdate();
			}

			rs.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Session-scoped monthly due-date generator: registry keeps the first instance until destroy,
	 * so later callers in the same session share its calendar.
	 */
	private static class NavegadorLinearVencimento {
		private static final String SESSION_ID = NavegadorLinearVencimento.class.getName();

		private GregorianCalendar cal;

		private long initialDate;

		private int diaVcto;

		private static NavegadorLinearVencimento registry(GregorianCalendar cal, int diaVcto) {
			NavegadorLinearVencimento nav = getInstance();
			if (nav == null) {
				nav = new NavegadorLinearVencimento();
				nav.cal = cal;
				nav.diaVcto = diaVcto;
				nav.initialDate = cal.getTimeInMillis();
				JapeSession.putProperty(SESSION_ID, nav);
			}

			return nav;
		}

		private static NavegadorLinearVencimento getInstance() {
			return (NavegadorLinearVencimento) JapeSession.getProperty(SESSION_ID);
		}

		private static void destroy() {
			JapeSession.putProperty(SESSION_ID, null);
		}

		private Timestamp getVencimentoAtual() {
			return new Timestamp(cal.getTimeInMillis());
		}

		/**
		 * Advances one month from the current date.
		 */
		private Timestamp proximoVencimento() throws Exception {
			return proximoVencimento(-1);
		}

		@SuppressWarnings("unused")
		private Timestamp proximoVencimento(int dias) throws Exception {

			int shift;

			if (dias == -1) {
				shift = 1;
			} else {
				shift = Math.round(dias / 30);
				cal.setTimeInMillis(initialDate);
			}


			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, shift);
			cal.set(Calendar.DAY_OF_MONTH, Math.min(diaVcto, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

			return getVencimentoAtual();
		}
	}

	@SuppressWarnings("unused")
	private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {
		boolean refazer = false;
		if (paramRecalcFinAoDigitarImp && (oldCabVO != null) && (cabVO != null) && (topVO != null)) {
			boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS")
					.compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;
			boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS")
					.compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;
			boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF")
					.compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;
			boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));
			refazer = (topsDigita && (changeIss || changeInss || changeIrf));
		}
		return refazer;
	}

	/**
	 * For a CT-e under a term of agreement whose TOP accepts a smaller financial, subtracts
	 * DESCTERMACORD from the titles in proportion to their values; the last gets the remainder.
	 * 30.00 over 100 and 200 gives 10.00 and 20.00.
	 */
	public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {
		if (ComercialUtils.ehCTE(cabVO) && ("S".equals(cabVO.asString("TERMACORDNOTA")))
				&& ("S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA")))) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
			queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
			queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();
			BigDecimal totalFinNota = BigDecimal.ZERO;
			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}
			if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("Financeiro",
								"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))",
								new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");
				Iterator<?> ite = financeiros.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
					DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
					BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
					if (ite.hasNext()) {
						BigDecimal pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
						BigDecimal descPonderado = BigDecimalUtil
								.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);
						vlrDesdob = vlrDesdob.subtract(descPonderado);
						vlrDescRestante = vlrDescRestante.subtract(descPonderado);
					} else {
						vlrDesdob = vlrDesdob.subtract(vlrDescRestante);
						vlrDescRestante = BigDecimal.ZERO;
					}
					finVO.setProperty("VLRDESDOB", vlrDesdob);
					persistentFinanceiro.setValueObject((EntityVO) finVO);
				}
			}
		}
	}

	private boolean isTruncarParcelas() {
		return CentralFinanceiro.isTruncarParcelas(this.cabVO);
	}

	private boolean isArredondarPrimeiraParcela() {
		return CentralFinanceiro.isArredondarPrimeiraParcela(this.cabVO);
	}

	/**
	 * TIPMOV V and P read the negotiation type's flag, C and O the partner's; other kinds never
	 * truncate.
	 */
	public static boolean isTruncarParcelas(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("TRUNCPARCELA"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("TRUNCPARCELA"));
		} else {
			return false;
		}
	}

	/**
	 * Same source rules as truncation, for the first-parcel rounding flag.
	 */
	public static boolean isArredondarPrimeiraParcela(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("ARREDPRIMEIRAPARC"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("ARREDPRIMEIRAPARC"));
		} else {
			return false;
		}
	}
}
