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

public class CentralFinanceiro {

	public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";
	public static final String PERGUNTAR = "P";
	public static final String RECALCULAR = "R";
	public static final String MANTER = "M";
	public static final String RESPOSTA_MANTER = "0";
	public static final String RESPOSTA_RECALCULAR = "1";

	public static final String USA_TAB_PROGRESSIVA_CONFIRMACAO = "br.com.meldaria.mgecomercial.usa.tab.progre.confirmacao";
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
	private Collection mensagens;
	
	private Collection solicitacoesLiberacao;
	
	private DynamicVO cabVO;
	
	private DynamicVO oldCabVO;
	
	private DynamicVO topVO;
	
	private DynamicVO tpvVO;
	
	private boolean paramAvisarClienteCredito;
	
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
	
	private boolean paramUsaProcFormulaPPG;
	
	private boolean paramRecalcularDtVencParcelasVencidas;
	
	private boolean isConfirmacaoCentral; 
	
	private AvaliadorFormula avaliadorParcela;
	
	private ModelInstanceFunctions functions;
	
	private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();

	
	public CentralFinanceiro() throws Exception {	
		solicitacoesLiberacao = new ArrayList();
		mensagens = new ArrayList();
		umaNotaPorPedido = true;
		financeirosExcluidos = new HashMap();
		inicializaParametros();	
		isConfirmacaoCentral = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);	
	}
	
	private static final String DT_PRIMEIRA_PARCELA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.DtPrimeiraParcela";
	private static final String VLR_ENTRADA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.VlrEntrada";

	/**
	 * Returns true only when the negotiation type fixes due dates and a qualifying payment row is
	 * found. Subtype "1" skips the search, so it always returns false.
	 */
	public boolean ativarTelaParcelasFinanceiro() throws Exception {
		FinderWrapper parcelasFinder = new FinderWrapper(
				"ParcelaPagamento", "this.CODTIPVENDA = ?",new Object[] {
						tpvVO.asBigDecimal("CODTIPVENDA") });
		Collection parcelas = dwfEntityFacade
				.findByDynamicFinderAsVO(parcelasFinder);

		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO);
		boolean fixarPrimeiroVcto = false;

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
					int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

					// A zero parameter means no GNRE substitution type is configured, so no row is
					// skipped for it.
					if ((tipTitGNREST != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST)) {
						codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO).intValue();

						// This row is skipped, and the search continues with the next one.
						if (codParcGNRE == 0) {
							// nao gera financeiro de substituicao porque o parceiro de GNRE nao esta preenchido no cadastro do Cliente
							continue;
						}
					}
					
					// A row resolved to a GNRE partner never fixes the first due date.
					if (codParcGNRE == 0) {
						// se o parametro de fixar vencimento marcado no tipo de negociacao
						if (tpvVO.asBoolean("FIXAVENC")) {
							Calendar cal = new GregorianCalendar();
							// The first due date is the base date plus PRAZO days. A PRAZO of 30
							// moves it 30 days ahead, rolling into the next month when needed.
							cal.setTimeInMillis(dtBaseVct.getTime());
							cal.add(Calendar.DAY_OF_MONTH, ppgVO
									.asInt("PRAZO"));
							dtBaseVct = new Timestamp(cal.getTimeInMillis());

							fixarPrimeiroVcto = true;
							// Only the first qualifying row fixes the date.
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
	 * Recomputes the card discount and the boleta fee on one financial row. An exclusive account
	 * belonging to another company throws IllegalStateException.
	 */
	public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
		DynamicVO contaBancariaVO = null;
		try {
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { finVO.asBigDecimalOrZero("CODCTABCOINT") });
			if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP")) {
				throw new IllegalStateException("Conta: " + finVO.asBigDecimalOrZero("CODCTABCOINT") + "-" + contaBancariaVO.asString("DESCRICAO") + " exclusiva de outra empresa.");
			}
		} catch (FinderException e) {}
		if (finVO.getProperty("CODTIPTIT") != null) {
			DynamicVO titVO = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { finVO.getProperty("CODTIPTIT") });			
			// Card discount is the value times the rate, rounded to 2 places. For example, 250.00
			// at 3.5 gives 8.75.
			finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100, 2));
		} else {
			finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		}
		finVO.setProperty("VLRJURO", BigDecimal.ZERO);
		boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		// The fee applies only per row, to values below the account minimum, with a positive rate,
		// on receivables (from the row or the argument).
		if (!taxaNota && contaBancariaVO != null && finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA") && contaBancariaVO.asDouble("TAXA") > 0 && (finVO.asInt("RECDESP") == 1 || recDesp == 1)) {			
			DynamicVO parcCplVO = null;
			try {
				parcCplVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
			} catch (FinderException f) {  }
			// A partner marked exempt keeps the fee at zero.
			if (parcCplVO != null && parcCplVO.asBoolean("ISENTOTAXAMINBOLETA")) {
				finVO.setProperty("VLRJURO", BigDecimal.ZERO);				
			} else {
				finVO.setProperty("VLRJURO", contaBancariaVO.getProperty("TAXA"));
				String tipJuroTaxaBoleta = null;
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
	 * The session value takes precedence. Otherwise the entry is the first row, by split order,
	 * due on the negotiation date. It is zero when no such row exists.
	 */
	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
		BigDecimal vlrEntrada = BigDecimal.ZERO;
		
		String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));
		if (strVlrEntrada != null) {
			vlrEntrada = new BigDecimal(strVlrEntrada);
		} else {
			// Valor da entrada faz parte das condicoes de pagamento,
			// e entao deve existir uma entrada com a mesma data da negociacao 
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.DTNEG = this.DTVENC AND this.NUNOTA = ?", new Object[] { nuNota });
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
	 * The session value is parsed as dd/MM/yyyy. Otherwise it is the earliest due date among rows
	 * whose split is not '0'. The MIN query always returns a row, so the result is null when none
	 * match.
	 */
	public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
		Timestamp dtPrimeiraParcela = null;

		String strDtPrimeiraParcela = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(DT_PRIMEIRA_PARCELA_TX_ID));
		if (strDtPrimeiraParcela != null) {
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
				// The connection is released even when the query fails.
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return dtPrimeiraParcela;
	}

	public void checarFinanceiro() throws Exception {
		this.checarFinanceiro(false);
	}	

	/**
	 * cabVO must be set. oldCabVO is also required except when rows are only deleted. Returns the
	 * simulated rows only when simulacao is true, otherwise null.
	 */
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		boolean changeFin = false;
		// Formula values are cached per call, so values from a previous note are never reused.
		cacheValorFormulaPorNUFIN.clear();
		
		if(cabVO == null) {
			throw new Exception("Erro interno: Nota não inicializada corretamente.");
		}
		
		// Editing a partly billed item turns off the check on fields of settled titles for this
		// session.
		if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
		}
		
		BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
		boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
		
		// A substituted product on a provisional operation whose order is partly billed rebuilds
		// the rows and returns early. That skips validarPrazo, sincronizaSimulacao and the
		// agreement adjustment.
		if(seqProdSubstituido != null && provisionaFin && ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
			changeFin = true;
			recompoeFinanceiro();
			validaExecProvisaoFin();
			
			return null;
		}
		
		// Deletion happens only outside simulation. A simulated note with zero value still goes
		// through recalculation.
		if(!simulacao && (topVO.asInt("ATUALFIN") == 0 || cabVO.asDouble("VLRNOTA") == 0)) {
			excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			if(oldCabVO == null) {
				throw new Exception("Erro interno: VO anterior não inicializada corretamente.");
			}
						
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
			DynamicVO oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
			// Falls back to the current operation type when the old note carries none.
			oldTopVO = (oldTopVO != null) ? oldTopVO : topVO;
			String provisao = ComercialUtils.getProvisao(topVO, cabVO);
			String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
			Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
			Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
			Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
			BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
			// All of these must match and rows must already exist for the current rows to be kept
			// and only updated. Any difference regenerates them. A vendor value going from zero to
			// non-zero also forces regeneration.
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
				// When the totals are unchanged, only a currency value change rewrites the rows.
				// If nothing differs, changeFin stays false and the rows are left as they are.
				if (oldCabVO.asDouble("VLRNOTA") == cabVO.asDouble("VLRNOTA")
						&& oldCabVO.asDouble("VLRVENDOR") == cabVO.asDouble("VLRVENDOR")
						&& (!MGECoreParameter.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao") || oldCabVO.asDouble("VLRSUBST") == cabVO.asDouble("VLRSUBST"))
						&& oldCabVO.asDouble("VLRICMS") == cabVO.asDouble("VLRICMS")) {
					if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
						changeFin = true;
						Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
						DynamicVO ppgVO = null;
						if (!parcelasPgtos.isEmpty()) {
							ppgVO = (DynamicVO) parcelasPgtos.iterator().next();
						}
						Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));
						for (Iterator<?> ite = financeiro.iterator(); ite.hasNext();) {
							PersistentLocalEntity finEntity = (PersistentLocalEntity)ite.next();
							DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
							finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
							if (ppgVO != null) {
								finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOPAR"),	ppgVO, cabVO));
								// Type "D" keeps the note's own partner instead of one derived
								// from the payment row.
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
					// With a fixed installment count, values are redistributed using the entry.
					// Otherwise the payment rows drive the recalculation.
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
				// Old rows are removed here only when the negotiation type changed. With the
				// freight parameter on, rows with DESDOBDUPL "F" survive.
				if(oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")){
					StringBuffer where = new StringBuffer("this.NUNOTA = ?"); 
					
					// mantem o financeiro de frete, para nao apagar e recriar o titulo do frete
					if( MGECoreParameter.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota") ){
						where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('").append("F").append("')) ");
					}
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", where.toString(), new Object[] { cabVO.getProperty("NUNOTA") }));
				}
				changeFin = true;
				// The path without payment rows is taken only when an installment count exists and
				// a first due date is known.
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
		ComercialUtils.validarPrazo(cabVO, "S".equals(topVO.asString("COMPLEMENTO")), this.solicitacoesLiberacao, this.mensagens, AuthenticationInfo.getCurrent().getUserID());

		if(simulacao){
			Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") });
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for (Iterator<?> ite = fins.iterator(); ite.hasNext();) {
				DynamicVO finVO = (DynamicVO)ite.next();
				// Rows with SEQUENCIA 0 are left out of the simulation result.
				if(finVO.asInt("SEQUENCIA") != 0 ){
					financeiros.add(finVO);
				}
			}
			return financeiros;
		}else{
			sincronizaSimulacao();
			validaExecProvisaoFin();			
			// The agreement adjustment runs only when rows were actually changed.
			if(changeFin) {
				ajustarFinanceiroSeTermoDeAcordo(cabVO);
			}
		}


		return null;
	}

	private void sincronizaSimulacao() throws Exception {
		this.sincronizaSimulacao(null);
	}	
}
