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

/**
 * Classe responsável pela geração/cálculo do financeiro de uma nota. 
 */
public class CentralFinanceiro {

	
	private static final String DT_PRIMEIRA_PARCELA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.DtPrimeiraParcela";
	private static final String VLR_ENTRADA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.VlrEntrada";



	public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";

	public static final String PERGUNTAR = "P"; 
	public static final String RECALCULAR = "R"; 
	public static final String MANTER = "M"; 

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

	private Boolean paramGerarImpostosNoFinanceiro;

	private Boolean paramRecalcFinAoDigitarImp;

	private Boolean paramConsideraImpRetidoNota;

	private Boolean paramUsaDescontoEspecialParceiro;

	private boolean paramReterImpostosParceiroNota;

	private boolean paramUsaProcFormulaPPG;

	private boolean paramRecalcularDtVencParcelasVencidas;

	private boolean isConfirmacaoCentral;

	private AvaliadorFormula avaliadorParcela;

	private ModelInstanceFunctions functions;

	private Map<BigDecimal,BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal,BigDecimal>();
	
	private boolean TRACE_GERACAO_FIN = false;

	public CentralFinanceiro() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		solicitacoesLiberacao = new ArrayList();
		mensagens = new ArrayList();
		umaNotaPorPedido = true;
		financeirosExcluidos = new HashMap();
		inicializaParametros();
		isConfirmacaoCentral=JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
		String logicoTrace = NativeSql.getString("LOGICO","TSIPAR","CHAVE='TRACEGERACAOFIN'");
		// Tracing is enabled only when the TRACEGERACAOFIN row holds "S". A missing row leaves it
		// off.
		TRACE_GERACAO_FIN = logicoTrace!=null && "S".equals(logicoTrace);
	}
	
	/**
	 * Indica se o primeiro vencimento deve ser fixado conforme as parcelas do tipo de negociação.
	 *
	 */
	public boolean fixarPrimeiroVcto() throws Exception {
		// Requires tpvVO and cabVO to be loaded. The same applies to topVO in
		// abrirPopupTiposNegociacao.
		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		Collection parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
		boolean fixarPrimeiroVcto = false;
		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO);
		int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");


		// SUBTIPOVENDA "1" never fixes the first due date.
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			return fixarPrimeiroVcto;
		}

		for (Iterator ite = parcelas.iterator(); ite.hasNext();) {
			DynamicVO ppgVO = (DynamicVO) ite.next();

			BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
			BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
			// A -1 company or partner code means the installment does not apply to this note.
			if ( codEmp.intValue() == -1 || codParc.intValue() == -1 ) {
				continue;
			}

			// Installments driven by a formula do not count toward fixing the due date.
			if (StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA")) != null) {
				continue;
			}
			int codParcGNRE = 0;
			// Zero means no GNRE ST title type is configured, so that comparison is skipped.
			int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
			if( (tipTitGNREST!=0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
				codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO).intValue();
				// A GNRE installment without a GNRE partner is skipped. One with a partner never
				// fixes the date, because codParcGNRE stays non-zero.
				if (codParcGNRE == 0) {
					continue;
				}
			}

			// Only the first qualifying installment decides, then the loop stops.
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
		boolean abrirTiposNegociacao = false;
		String strParcelasFinanceiro = (String) JapeSession.getProperty(JAPE_PROPERTY_PARCELAS_FINANCEIRO);
		// The screen opens only if the session property is still unset, the sale type has
		// installments, the TOP updates financials, TIPMOV is found within "P-V" and the note
		// value is non-zero.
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
		if (abrirPopupTiposNegociacao()) {
			Element retorno = new Element("telas");
			Element fixaVcto = new Element("fixaVcto");
			fixaVcto.setAttribute("fixaVcto", String.valueOf(fixarPrimeiroVcto()));
			Timestamp dataBaseVcto = dataBaseVencimento();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// The client receives date and time, while the session date read in
			// getDtPrimeiraParcela is parsed as date only.
			XMLUtils.setAttibuteValue(fixaVcto, "dataBaseVcto", df.format(dataBaseVcto));
			retorno.addContent(fixaVcto);
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.parcelas.financeiro", retorno);
			// Cancelling the service is what hands control back to the client so it can open the
			// installment screen. Nothing after this call runs in the current request.
			throw new ServiceCanceledException();
		}
	}

	/**
	 * Calculo Taxa de boletos, segue regra do parametro
	 *
	 */
	public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
		DynamicVO contaBancariaVO = null;

		try {
			contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.asBigDecimalOrZero("CODCTABCOINT") });
			// An account marked exclusive to another company aborts the calculation with an error.
			if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && (contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02779", new IllegalStateException("Conta: " + finVO.asBigDecimalOrZero("CODCTABCOINT") + "-" + contaBancariaVO.asString("DESCRICAO") + " exclusiva de outra empresa."));
			}
		} catch (FinderException ignored) {
		}
		if (finVO.getProperty("CODTIPTIT") != null) {
			DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { finVO.getProperty("CODTIPTIT") });
			// Card discount is a percentage of the installment, rounded to 2 places, e.g. 250.00 *
			// 2.5 / 100 = 6.25.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100.0D, 2));
		} else {
			finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		}

		// Interest is reset first so a fee from an earlier pass does not remain when the
		// conditions below no longer hold.
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);
		// Quando a taxa é calculada sobre o total da nota, não se aplica por parcela
		boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		// The minimum-fee rule applies only per installment, only with a known bank account, and
		// only when the installment is below VLRMINBOLETA and the fee is positive. Either the
		// record or the recDesp argument must mark it as receivable.
		if (!taxaNota && (contaBancariaVO != null) && (finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA")) && (contaBancariaVO.asDouble("TAXA") > 0.0D) && ((finVO.asInt("RECDESP") == 1) || (recDesp == 1))) {
			DynamicVO parcCplVO = null;
			try {
				parcCplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
			} catch (FinderException ignored) {
			}
			if ((parcCplVO != null) && (parcCplVO.asBoolean("ISENTOTAXAMINBOLETA"))) {
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);
			} else {
				// For origin "E" the fee is added into VLRDESDOB itself and recorded in
				// VLRJUROEMBUT. Running this twice on the same record adds the fee twice.
				if ("E".equals(finVO.asString("ORIGEM"))) {
					finVO.setProperty("VLRJUROEMBUT", contaBancariaVO.getProperty("TAXA"));
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(contaBancariaVO.asBigDecimal("TAXA")));
				} else {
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

	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
		BigDecimal vlrEntrada = BigDecimal.ZERO;
		
		// A value stored in the session takes precedence over the database. It must be numeric or
		// BigDecimal throws.
		String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));
		if(strVlrEntrada != null){
			vlrEntrada = new BigDecimal(strVlrEntrada);
		}else{
		
			// The down payment is the first installment, by DESDOBRAMENTO, that falls due on the
			// negotiation date. The result is zero if there is none.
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

	public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
		Timestamp dtPrimeiraParcela = null;
		
		// The session value must be in dd/MM/yyyy format or parsing throws.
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
				// Desdobramento '0' is excluded. MIN returns null when no rows match, so callers
				// may receive null.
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
		checarFinanceiro(false);
	}
}
