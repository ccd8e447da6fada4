/*
 * Keeps one note header loaded in instance fields and runs header-level work on it: reacting to a
 * change of negotiation type, flex surcharge and discount for items, spreading header discount or
 * interest over the items, checking maximum discounts against limit releases, writing cost
 * allocation rows, and cancelling notes. inicializaNota must run first, because almost every
 * method reads cabVO and the operation type, negotiation type and partner VOs cached from it.
 * Warnings go to mensagens, and pending LiberacaoSolicitada objects go to liberacoesSolicitadas;
 * the caller reads both through the getters. Loading a different note clears both collections.
 * Cancellation runs in three phases: it checks each note, simulates the conclusion inside a
 * transaction that is always rolled back, then cancels the electronic document and concludes with
 * automatic retries.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import javax.naming.OperationNotSupportedException;

import org.jdom.Element;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import java.util.regex.Matcher;
import javax.ejb.FinderException;
import br.com.meldaria.jape.util.RowSet;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import java.sql.ResultSetMetaData;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import java.text.DecimalFormat;
import br.com.meldaria.jape.util.JapeSessionContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.util.List;

/**
 * An instance holds the loaded note in mutable fields, so it works on one note at a time; each
 * call to inicializaNota with another NUNOTA replaces that state.
 */
public class CentralCabecalhoNota {

    // Lançada para desfazer a transação de simulação do cancelamento.
    private class CancelamentoOKException extends Exception {}

    /**
     * Holds release requests that LiberacaoAlcadaHelper.processarLiberacao left pending. Discount
     * validations and the item-level CentralItemNota add to it, and inicializaVariaveis clears it.
     */
    private Collection liberacoesSolicitadas;
    /**
     * Warning texts for the caller, for example when paramValidaDescMaximo is 1 and a discount is
     * over its limit; it is cleared whenever a different note is loaded.
     */
    private Collection mensagens;

    /**
     * The header being worked on; inicializaNota replaces it only when NUNOTA changes, and
     * validacoesBasicasCancelamento reloads it from the database.
     */
    private DynamicVO cabVO;
    /**
     * Persistent entity behind cabVO, used to push cabVO back before recalculating ICMS;
     * inicializaNota(DynamicVO) leaves it null when no row is found.
     */
    private PersistentLocalEntity cabEntity;
    /**
     * Partner, operation type and negotiation type VOs, all read from cabVO relations in
     * inicializaVariaveis, so they follow the header that was loaded last.
     */
    private DynamicVO parcVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    /**
     * Created on first use by getImpostosHelpper and then reused across calls.
     */
    private ImpostosHelpper impostosHelpper;

    /**
     * True when TIPMOV is found inside "P-V-D"; recomputed for each loaded note.
     */
    private boolean ehVenda;
    private boolean paramAceitaDescontoEmProduto;
    private boolean paramAceitarDescontoNotaTroca;
    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramDistDescNFE;
	//Distribui ou nao desconto
	private boolean paramDistribuiDescontoConfNota;
    private boolean paramDistribuiJuros;
    private boolean paramDistribuiPercDescontoMax;
    private boolean paramDistribuiPercDescontoMaxPromo;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramUsaDescontoBonificacao;
    private boolean paramUsaLiberacaoLimites;
    /**
     * Combines the bonification parameter with ehVenda, so validarLimiteDescontoBonificado does
     * nothing for notes that are not sales.
     */
    private boolean usaDescontoBonificacao;

    /**
     * Integer parameters read once in the constructor. For paramValidaDescMaximo, 0 turns the
     * maximum discount validation off, 1 turns excesses into warnings, and 4 forces the comparison
     * of the whole discount in validarDesconto.
     */
    private int paramAliqDesc;
    private int paramNatDespISSRetido;
    private int paramNatRecISSRetido;
    private int paramNatDevolucao;
    private int paramRecalculaPrecoAlteraTipNeg;
    private int paramValidaDescMaximo;
    private int paramCodTopPreVenda;
    private boolean paramValidaDescontoMaximoTipoNegociacao;

    /**
     * Set to true by ignorarKit and never set back to false on this instance. It changes the item
     * filter in getFinderItemNota, and it decides whether each item is spread with ratearKit or
     * kit discounts are recalculated afterwards with atualizarDescontoKit.
     */
    private boolean ignorarKit;

    /**
     * Allocation parameters: the first accepts a single source row in distribuirRateioNoDestino,
     * and the second switches to the vehicle SQL files and the RateioVeiculo entity.
     */
    private boolean paramAceitarRateioUnico;
    private boolean paramRateioPorVeiculo;

    private final static int RATEADO = 1;

    /**
     * Number of extra attempts of the cancellation conclusion in cancelarNota; default 3, which
     * gives up to 4 attempts in all.
     */
    private static Integer maxAutoRetry = Integer.parseInt(System.getProperty("skw.cancel.nota.auto.retry.max", "3"));
    /**
     * Milliseconds slept between those attempts, passed to Thread.sleep; default 1000.
     */
    private static Long autoRetryWait = Long.parseLong(System.getProperty("skw.cancel.nota.auto.retry.wait", "1000"));
    /**
     * Set once by the static block below; mustExecuteAgain matches exception messages against it.
     */
    private static Pattern autoRetryWhenPattern = null;

	/**
	 * 64 digits with HALF_UP. Every BigDecimal division here passes it, because divide without a
	 * MathContext throws ArithmeticException when the quotient does not terminate, for example
	 * 1/3.
	 */
	private static final MathContext mathCtx = new MathContext(64,RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    /**
     * Value of paramRecalculaPrecoAlteraTipNeg that forces unit prices to be reset on every change
     * of negotiation type.
     */
    private final static int SEMPRE = 1;

    static {
        // The default matches any message that contains "deadlock" in any letter case. DOTALL lets
        // ".*" cross line breaks, so messages spanning several lines still match.
        String autoRetryRegex = System.getProperty("skw.cancelar.nota.auto.retry.error.regex", ".*deadlock.*");
        autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    }

    /**
     * Parameters are read here, so an instance keeps the parameter values that were current when
     * it was built.
     */
    public CentralCabecalhoNota() throws Exception {

        this.mensagens = new ArrayList();
        this.liberacoesSolicitadas = new ArrayList();
        inicializaParametros();
    }

    /**
     * Same as the four-argument form, with isSimulacao false.
     */
    public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo) throws Exception {
        alteraTipoNegociacao(newCabVO, oldCabVO, inserindo, false);
    }

    /**
     * Reacts to a change of CODTIPVENDA. It validates the payment term of confirmed notes, may
     * copy the interest rate into PERCDESC, and when updating it resets unit values or
     * recalculates totals according to the TIPTAXA and TIPJURO flags of the new and old
     * negotiation types. Prices are always recalculated when the parameter equals SEMPRE, in
     * simulation, or when the new or old code has a rate.
     */
    public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo, boolean isSimulacao) throws Exception {
        BigDecimal newCodTipVenda = newCabVO.asBigDecimal("CODTIPVENDA");
        BigDecimal oldCodTipVenda = oldCabVO == null ? null : oldCabVO.asBigDecimal("CODTIPVENDA");
        // Nothing is done without a new negotiation type, not even the session property or the
        // term check.
        if (newCodTipVenda == null) return;

        DynamicVO newTipNegVO = newCabVO.asDymamicVO("TipoNegociacao");
        DynamicVO oldTipNegVO = oldCabVO == null ? null : oldCabVO.asDymamicVO("TipoNegociacao");
        // Leaves the previous negotiation type VO, possibly null, in the session for code that
        // runs later in the same session.
        JapeSession.putProperty("CabecalhoNota.old.tipneg", oldTipNegVO);

        // Situações onde a configuração não deve ser avaliada e deve SEMPRE recalcular o valor unitário:
        // parâmetro configurado, simulação ou tipo de negociação com taxa.
        boolean recalcular = (paramRecalculaPrecoAlteraTipNeg == SEMPRE) || (isSimulacao) || ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda);

        // Only confirmed notes ("L") go through term validation; failures add to mensagens or
        // liberacoesSolicitadas.
        if ("L".equals(newCabVO.asString("STATUSNOTA"))) {
            boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", Boolean.FALSE);
            ComercialUtils.validarPrazo(newCabVO, ehNotaComplemento, this.liberacoesSolicitadas, this.mensagens, AuthenticationInfo.getCurrent().getUserID());
        }

        // Quando a tela gerenciadora de taxas define varios tipos de negociacao, seta a taxa adicionada para o PERCDESC.
        BigDecimal taxaJuro = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
        // This return happens after validarPrazo, so a missing TipoNegociacao relation still gets
        // the term check.
        if (newTipNegVO == null) return;
        // A nonzero session rate wins; otherwise TAXAJURO of the new type is used, for example
        // session 0 and TAXAJURO 2.5 gives 2.5.
        taxaJuro = BigDecimalUtil.getValueOrZero(taxaJuro).doubleValue() != 0 ? taxaJuro : newTipNegVO.asBigDecimalOrZero("TAXAJURO");
        // The rate becomes the header discount percentage only for TIPJURO "O" with TIPTAXA "E", a
        // nonzero rate, and product-level discount turned off.
        if ("O".equals(newTipNegVO.asString("TIPJURO")) && taxaJuro.doubleValue() != 0 && "E".equals(newTipNegVO.asString("TIPTAXA")) && !this.paramAceitaDescontoEmProduto)
            newCabVO.setProperty("PERCDESC", taxaJuro);

        // Price resets and total recalculation apply only to existing notes; on insert there are
        // no items to adjust.
        if (!inserindo) {
            int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
            boolean ehTipTaxaDesconto;
            boolean ehTipTaxaJuroTaxaUnica;
            boolean ehTipJuroIncluirPrecoProduto;
            boolean ehTipJuroDestacarNotaFiscal;
            // Parameter values 5 and 7 reset unit values unconditionally and skip the flag
            // analysis.
            boolean reinicializarPeloTipTabPreco = tipTabPreco == 5 || tipTabPreco == 7;
            if (reinicializarPeloTipTabPreco) {
                ComercialUtils.renicializaVlrUnit(newCabVO);
            } else {
                // Each flag is true when either the new or the old type matches, so switching away
                // from a rate type also triggers the reset.
                ehTipTaxaDesconto = "E".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "E".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));
                ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));
                ehTipJuroIncluirPrecoProduto = "I".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || oldTipNegVO != null && "I".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO")));

                // Reinicializa o valor unitário quando a taxa do tipo de negociação influencia o preço.
                if ((ehTipTaxaDesconto || ehTipTaxaJuroTaxaUnica && ehTipJuroIncluirPrecoProduto) && (recalcular || taxaJuro.doubleValue() != 0 || ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda))) {
                    // && binds tighter than || in the condition above, so a discount rate alone is
                    // enough, while a single rate needs TIPJURO "I" as well.
                    ComercialUtils.renicializaVlrUnit(newCabVO);
                }
            }

            // Both flags are computed again here because the branch for price table types 5 and 7
            // leaves them unassigned.
            ehTipJuroDestacarNotaFiscal = "O".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || oldTipNegVO != null && "O".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO")));
            ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA")));

            // Se a nova configuração de juros for exibir na nota e não modificar a base de cálculo dos impostos, precisamos forçar o cálculo dos totais da nota.
            boolean calcularTotalNota = ehTipJuroDestacarNotaFiscal && ehTipTaxaJuroTaxaUnica && taxaJuro.doubleValue() != 0;
            // Forces a new total with the interest base rebuilt when the interest is shown on the
            // note with a single nonzero rate. The helper loads this instance's cabVO, not
            // newCabVO.
            if (calcularTotalNota) {
                ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(newCabVO.asBigDecimal("NUNOTA"));
                paramTotalizarNota.setRefazerBaseJuro(true);
                ImpostosHelpper ih = new ImpostosHelpper();
                ih.carregarNota(this.cabVO);
                ih.totalizarNota(paramTotalizarNota);
            }
        }
    }

    /**
     * Calcula o acréscimo/desconto flex dos itens flex da nota.
     */
    public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO) throws Exception {
        calculaDescontoAcrescimoFlex(newCabVO, false);
    }

    /**
     * Runs only for sales (TIPMOV inside "P-V-D"). For every item whose product has FLEX = 'S', it
     * rebuilds the price info, lets ContaCorrenteFlexHelper work out the base price and the
     * surcharge or discount, and writes the item back.
     */
    public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO, boolean isNotex) throws Exception {
        boolean ehVenda = "P-V-D".indexOf(newCabVO.asString("TIPMOV")) > -1;
        if (!ehVenda) return;

        FinderWrapper finder = new FinderWrapper("ItemNota", " this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", newCabVO.asBigDecimal("NUNOTA"));
        Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finder);
        ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
        ccFlexHelp.setCabecalhoNota(newCabVO);
        // Read once before the loop, because it decides for every item whether the previous flex
        // value is carried.
        final boolean isNotaConfirmada = "L".equals(newCabVO.asString("STATUSNOTA"));

        for (PersistentLocalEntity item : itensNota) {
            DynamicVO itemVO = (DynamicVO) item.getValueObject();

            ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
            pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
            pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
            pui.setPercDesc(BigDecimal.ZERO);

            // A promotional percentage is used only when the item has a promotion, a nonzero
            // PERCDESCTGFDES and a price table; otherwise the percentage stays zero.
            boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
            if (temDescontoPromocional)
                pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));

            ccFlexHelp.setPrecoUnitarioInfo(pui);
            ccFlexHelp.calculaPrecoBaseFlex();
            // PRECOBASE is left untouched in notex mode or when the helper finds no base price.
            if (pui.getPrecoBase() != null && !isNotex) {
                itemVO.setProperty("PRECOBASE", (Object)pui.getPrecoBase());
            }
            // O valor anterior só é considerado se a nota estiver confirmada ou se for desconto (valor negativo).
            double vlrAcresDescAnt = 0.0;
            // For example, a confirmed note with +5 passes 5; an unconfirmed one with +5 passes 0;
            // -3 passes -3 in both cases.
            if (isNotaConfirmada || itemVO.asDouble("VLRACRESCDESC") < 0) {
                vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
            }

            ccFlexHelp.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);

            // Setting the value object back is what persists the PRECOBASE and flex value changes.
            item.setValueObject((EntityVO)itemVO);
        }
    }

	/**
	 * Returns how many notes were cancelled: 0 when a denied note was only adjusted, when a
	 * web-service NFSe cancelled nothing, or when an above-tolerance client event is pending. It
	 * requires cabVO to be loaded and closes its own session handle in finally.
	 */
	private int cancelarNota(CancelamentoNotaCtx cancelCtx, Element acompanhamentos) throws Exception {

		JapeSession.SessionHandle hnd = null;

		try {
			// Opened first so that every transaction block below runs on this handle, and the
			// finally block closes it on every exit path.
			hnd = JapeSession.open();
			
			if (cabVO == null) {
				throw new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota.");
			}
	
			/*
			* Começamos com a lista de notas a cancelar com um único cabVO.
			* Quando for remessa de pacote, usamos a lista de notas de remessa do pacote.
			*/
			Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();
	
			// For a shipment package, the note and every note linked through NUREM are cancelled
			// together, as collected by getNotasRemessaVO.
			if (ehPacoteRemessa(cabVO)) {
				notasCancelar.addAll(getNotasRemessaVO(cabVO.asBigDecimal("NUNOTA")));
			} else {
				notasCancelar.add(cabVO);
			}

			for (DynamicVO vo : notasCancelar) {

				// Loads each note in turn, so the last note checked is the one left loaded. The
				// context gets the same VO because the validators read it from there.
				inicializaNota(vo);
				cancelCtx.cabVO = this.cabVO;

				boolean ehCupomFiscal = ComercialUtils.ehCupomFiscal(this.cabVO.asBigDecimal("NUNOTA"));
				boolean ehCFSATConfirmado = ComercialUtils.validarNotaCFSATConfirmada(this.cabVO);
				// Fiscal coupons and confirmed CF-SAT notes are refused before any other check.
				if (ehCupomFiscal || ehCFSATConfirmado) throw new OperationNotSupportedException("Cupom Fiscal só pode ser cancelado pelo FastService.");

				// Throws on the first rule broken, which stops the whole list; it also reloads
				// cabVO from the database.
				validacoesBasicasCancelamento(cancelCtx);

				// && binds tighter than ||, so the ATUALEST check ("E" or "B") applies only to the
				// NFSe status; a denied NF-e qualifies on its own.
				boolean denegada =
					"D".equals(this.cabVO.asString("STATUSNFE")) ||
					"D".equals(this.cabVO.asString("STATUSNFSE")) && "E-B".indexOf(this.topVO.asString("ATUALEST")) > -1;

				// Nota denegada com série global: a nota não é cancelada, apenas as séries são removidas e a TOP é trocada.
				if (denegada && NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(this.cabVO)) {
					
					// The persistent entity is loaded again so that the TOP swap in the
					// transaction writes to the stored row.
					final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", this.cabVO.asBigDecimal("NUNOTA"));
					final DynamicVO cabPersistentVO = (DynamicVO) cabEntity.getValueObject();
			
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							// Flag set inside the transaction for code that runs during the series
							// removal and TOP swap.
							JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");
							NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
							
							ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, dwfEntityFacade, cabEntity);
						}
					});
					
					//Notas encadeadas desse pacote não serão continuadas
					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			
					// The new TOP code is read from the VO updated by trocaTopDenegada, so the
					// message shows the value after the swap.
					String msgAcompanhamento = String.format("Nota não cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.", cabPersistentVO.asBigDecimal("CODTIPOPER"));
					// The record is written in its own transaction; the XML element lets the batch
					// caller report this note.
					adicionaAcompanhamento(nuNota, msgAcompanhamento);
					if (acompanhamentos != null) {
						Element nota = new Element("nunota");
						nota.setText(nuNota.toString());
						acompanhamentos.addContent(nota);
					}
					
					return 0;
				}
			}

			// Simula a conclusão do cancelamento das notas eletrônicas; a exceção ao final desfaz a transação.
			try {
				// Inside this block NUREM is cleared and each electronic note is concluded, so any
				// validation error from the conclusion comes out before the external cancellation
				// is requested.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						// Returns the old NUREM of each note that had one, so the NotaCancelada
						// rows can get it back after the simulated conclusion.
						Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancelar);
						for (DynamicVO vo : notasCancelar) {
							if (nuRemByNuNota.size() > 0) {
								// Reloaded only when some NUREM was cleared, so the VO reflects
								// the cleared column.
								vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
							}
							inicializaNota(vo);
							cancelCtx.cabVO = cabVO;
							// Skips notes that are not NF-e, CT-e or web-service NFSe; only those
							// are simulated here.
							if (!ComercialUtils.ehNFE(cabVO)
									&& (!ComercialUtils.ehNFSE(cabVO) || ComercialUtils.ehCancelamentoNFSeManual(cabVO))
									&& !ComercialUtils.ehCTE(cabVO)) {
								continue;
							}
							concluirCancelamento(cabVO, cancelCtx);
						}
						atualizarNuRemCanceladas(nuRemByNuNota);
						throw new CancelamentoOKException();
					}
				});
			} catch (CancelamentoOKException e) {}

			// When the caller is only validating an NFSe substitution, it stops after the
			// simulation and reports the count without persisting anything.
			Boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE);
			if (validandoSubstituicaoNfse) {
				return notasCancelar.size();
			}

			// A pending above-tolerance client event means the user still has to confirm, so
			// nothing is cancelled and 0 is returned.
			if (!ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
				final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();
				// This time NUREM is cleared in a committed transaction; the map keeps the old
				// values for the NotaCancelada rows written later.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						nuRemByNuNota.putAll(limparNuRem(notasCancelar));
					}
				});

				for (DynamicVO vo : notasCancelar) {
					// Each note is read again after the NUREM update so the external cancellation
					// uses current data.
					vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
					inicializaNota(vo);
					cancelCtx.cabVO = cabVO;

					if (ComercialUtils.ehNFE(cabVO)) {
						Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
						notas.add(cabVO.asBigDecimal("NUNOTA"));
						// Only notes of layout version 2 or later are cancelled through the web
						// service; older ones stop the whole run with the version error.
						int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notas);
						if (versaoNfe < 2) {
							throw new Exception(NFeUtils.getMsgErroVersaoNfe());
						}
						ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
						helper2.setCancelamentoContext(cancelCtx);
						helper2.cancelarNFe();
					} else if (ComercialUtils.ehNFSE(cabVO)) {
						// NFSe goes through the web service unless the company transmits manually
						// ("M") or the note is marked for manual cancellation; if no NFSe was
						// cancelled, the method returns 0.
						if (!"M".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE")) && !ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
							NFSeHelpper helpper = new NFSeHelpper();
							Collection<BigDecimal> notasParaCancelar = Arrays.asList(cabVO.asBigDecimal("NUNOTA"));
							helpper.cancelarNotas(notasParaCancelar, cancelCtx.motivoCancelamento());
							if (helpper.getQtdNFSeCanceladas() < 1) {
								return 0;
							}
						}
					} else if (ComercialUtils.ehCTE(cabVO)) {
						ServicosCTeHelper helper = new ServicosCTeHelper();
						helper.setCancelamentoContext(cancelCtx);
						helper.cancelarCTe();
					}

					// Repete a conclusão do cancelamento, até maxAutoRetry vezes, quando o erro permitir nova tentativa.
					int i = 0;
					// With the defaults, a failure whose message matches the pattern is retried
					// after 1000 ms up to 3 times, so there are 4 attempts at most; any other
					// failure is thrown at once.
					while (true) {
						try {
							hnd.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									concluirCancelamento(cabVO, cancelCtx);
									// Puts the saved NUREM onto the NotaCancelada row created by
									// the conclusion.
									atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));
								}
							});
							break;
						} catch (Exception ex) {
							if (i < maxAutoRetry && mustExecuteAgain(ex)) {
								Thread.sleep(autoRetryWait);
								i++;
								continue;
							}
							// Rethrows the last failure unchanged once retries run out or the
							// message does not match.
							throw ex;
						}
					}
				}

				return notasCancelar.size();
			}

			return 0;
		} finally {
			JapeSession.close(hnd);
		}
	}


    // Indica se alguma causa da excecao casa com o padrao de nova tentativa automatica.
    private boolean mustExecuteAgain(Throwable e){
    	// Without a compiled pattern, no failure is retried.
    	if(autoRetryWhenPattern == null){
    		return false;
    	}
    	// A holder is needed because the anonymous callback cannot assign a local variable.
    	final FinalWrapper<Boolean> found = new FinalWrapper<Boolean>();
    	found.setWrapperReference(Boolean.FALSE);
    	// Walks the exception and its causes and sets the flag on the first cause with a non-null
    	// message that matches. find() accepts a match anywhere in the text.
    	ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator(){
    		public boolean onNextCause(Throwable cause){
    			if(cause.getMessage() != null){
    				Matcher m = autoRetryWhenPattern.matcher(cause.getMessage());
    				if(m.find()){
    					found.setWrapperReference(Boolean.TRUE);
    					return true;
    				}else{
    					return false;
    				}
    			}else{
    				return false;
    			}
    		}
    	});
    	return found.getWrapperReference();
    }

    /**
     * Same as the other form with consideraRateioProduto true.
     */
    public void criarRateioParaNota() throws Exception {
    	criarRateioParaNota(true);
    }

    /**
     * Builds allocation rows of origin "E" for this note from item sums, using the vehicle or
     * plain SQL file. With consideraRateioProduto true, it returns at once when the operation type
     * has RATAUTPROD "S". RATEADO is set to "S" only when rows were written.
     */
    public void criarRateioParaNota(boolean consideraRateioProduto) throws Exception {
    	if(consideraRateioProduto && "S".equals(topVO.asString("RATAUTPROD"))){
    		return;
    	}
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            NativeSql queSomaItens = new NativeSql(jdbcWrapper);
            if (paramRateioPorVeiculo)
              queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItensRav.sql");
            else {
              queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItens.sql");
            }
            queSomaItens.setNamedParameter("NUNOTA", nuNota);

            Collection<BigDecimal> destinos = new ArrayList<BigDecimal>();
            destinos.add(nuNota);

            if (distribuirRateioNoDestino("E", queSomaItens, destinos, false))
            {
              cabVO.setProperty("NUNOTA", nuNota);
              cabVO.setProperty("RATEADO", "S");
            }
        } finally {
            // Closes the JDBC session even when the allocation throws.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Builds allocation rows of origin "F" for a renegotiated title from the allocations of the
     * original titles. It always sets RATEADO on tituloVO, "S" or "N", but only in memory.
     */
    public void criarRateioParaRenegociacao(Collection titulosOriginais, DynamicVO tituloVO) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSomaTitulos = new NativeSql(jdbcWrapper);

            if (paramRateioPorVeiculo)
              queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulosRav.sql");
            else {
              queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulos.sql");
            }
            // Replaces the ${titulos.lista} placeholder in the loaded SQL with an IN clause over
            // FIN.NUFIN built from the original title numbers.
            StringUtils.replaceString("${titulos.lista}", SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOriginais), queSomaTitulos.getSqlBuf(), true);

            Collection<BigDecimal> destinos = new ArrayList<BigDecimal>();
            destinos.add(tituloVO.asBigDecimal("NUFIN"));

            if (distribuirRateioNoDestino("F", queSomaTitulos, destinos, true))
              tituloVO.setProperty("RATEADO", "S");
            else
              tituloVO.setProperty("RATEADO", "N");
        }
        finally
        {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Spreads the header discount, and the interest when allowed, over the items, then
     * recalculates ICMS fields against a snapshot and totals the note again. Throws when there is
     * nothing to spread.
     */
    public void distribuiJuroDescontoEntreOsProdutos() throws Exception {
        boolean permitirDistribuicao = false;
        // Interest can be spread only with its parameter on and kit mode off; otherwise only a
        // nonzero VLRDESCTOT allows spreading.
        if ((paramDistribuiJuros) && (!(paramEditMPSomaApenasKit)))
          permitirDistribuicao = (cabVO.asDouble("VLRDESCTOT") != 0.0) || (cabVO.asDouble("VLRJURO") != 0.0);
        else {
          permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0.0;
        }
        if (!permitirDistribuicao) {
          throw new IllegalStateException("A distribuição de juros não pode ser aplicada.");
        }

        // The clone is taken before the items change, so recalcularCamposDeIcms can compare old
        // and new header values.
        DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone();
        JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

        if (paramEditMPSomaApenasKit) {
          ignorarKit();
        }

        // Without the interest parameter only the discount is spread, weighted by product maximum
        // discounts; with it, unit prices are scaled by one coefficient.
        if (!(paramDistribuiJuros))
        	distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
        else {
          distribuirJuroDesconto(cabVO.asBigDecimal("VLRDESCTOT"));
        }

        CentralItemNota centralItemNota = new CentralItemNota();
        centralItemNota.inicializaNota(cabVO);
        centralItemNota.recalcularCamposDeIcms(oldCabVO);

        getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
    }

    /**
     * Moves the header discount percentage onto the items up to each item's maximum, then zeroes
     * PERCDESC and VLRDESCTOT and totals again. It is allowed only outside kit mode, and only when
     * the parameter for promotion or non-promotion mode is on. When product discount is not
     * accepted, it does nothing.
     */
    public void distribuirDescontoMaximo(boolean promocao) throws Exception {
        if ((!(paramEditMPSomaApenasKit)) && ((!(promocao)) || (paramDistribuiPercDescontoMaxPromo)) && ((promocao) || (paramDistribuiPercDescontoMax)))
        {
          if (paramAceitaDescontoEmProduto) {
            // A zero header percentage leaves nothing to move and is refused.
            if (cabVO.asDouble("PERCDESC") == 0.0D) {
              throw new IllegalStateException("A distribuição do porcentual de desconto não pode ser aplicada.");
            }
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
            centralItemNota.distribuirDescontoAteMax(promocao);

            cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
            cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);

            getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), true);
          }
        }
        else throw new IllegalStateException("Não é possível fazer a distribuição do porcentual de desconto.");
    }

    /**
     * Called on note confirmation. It spreads discount and interest when its parameters allow,
     * then, for NF-e with VERSAONFE at 401 or above, requires any remaining header discount to be
     * spread over the items.
     */
    public void distribuirJuroDescAutomatico()
    throws Exception
{
    BigDecimal descTot = null;
	// With ATUALINDENIZ -1, the undistributed indemnity is treated as discount, for example
	// VLRDESCTOT 100 + VLRINDENIZ 30 - VLRINDENIZDIST 10 = 120.
	if (topVO.asInt("ATUALINDENIZ") == -1)
	    descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRINDENIZ")).subtract(cabVO.asBigDecimalOrZero("VLRINDENIZDIST"));
	else {
	    descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
	}

        //Se tem o parametro, e venda e o desconto (ou o juro) for maior que zero.
	    if (  (this.paramDistribuiDescontoConfNota)  &&  (this.ehVenda)  &&  (  (descTot.doubleValue() > 0.0D)  || ((this.paramDistribuiJuros)  &&  (cabVO.asDouble("VLRJURO") > 0.0D))  )  )
	    {
	      // Snapshot taken before distribution so recalcularCamposDeIcms can compare against it.
	      DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone(); //Copia o cabecalho da nota.
	      JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO); //Registra cabecalho da nota como não persistido.

    	  
	      if (this.paramEditMPSomaApenasKit) {
	        ignorarKit();
	      }

	      //Sem o parametro de juros, ou com desconto maior que zero e juro igual a zero, distribui so o desconto.
	      if ((!(this.paramDistribuiJuros))  ||  ((cabVO.asDouble("VLRDESCTOT") > 0.0D)  &&  (cabVO.asDouble("VLRJURO") == 0.0D)))
	        distribuirAutomatico(descTot);
	      else {
	        // Reached only when interest is enabled and there is interest, or no positive header
	        // discount.
	        distribuirJuroDesconto(descTot);
	      }

	      CentralItemNota centralItemNota = new CentralItemNota();
	      centralItemNota.inicializaNota(cabVO);
	      centralItemNota.recalcularCamposDeIcms(oldCabVO);

	      getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	    }

	    // Both distribution methods zero VLRDESCTOT when they do spread, so this NF-e block runs
	    // only for discount still left on the header.
	    if ((cabVO.asDouble("VLRDESCTOT") > 0.0D)  &&  (ComercialUtils.ehNFE(cabVO)))
	    {
	      DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });

	      // The else below belongs to the inner if: from VERSAONFE 401 on, the discount is spread
	      // when paramDistDescNFE is on, and the method throws otherwise.
	      if (empVO.asInt("VERSAONFE") >= 401)
	        if (!(this.paramDistDescNFE))
	        {
	          throw new Exception("NFE 2.0 exige que o desconto do pé da nota seja distribuído entre os itens.\nExiste um parâmetro (DISTJDCONF ou DISTDESCNFE) que automatiza esta distribuição.");
	        }
	        else
	        {
	          DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone();
	          JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

	          distribuirNFE();

	          CentralItemNota centralItemNota = new CentralItemNota();
	          centralItemNota.inicializaNota(cabVO);
	          centralItemNota.recalcularCamposDeIcms(oldCabVO);

	          getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	        }
	    }
	  }

    /**
     * Returns the live list, so requests added after this call are visible to the caller too.
     */
    public Collection getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    public Collection getMensagens() {
        return mensagens;
    }

    /**
     * Loads from the database only when no note is loaded or NUNOTA differs (compared as int).
     * Asking again for the same note keeps the cached VO, even if the row has changed since.
     */
    public void inicializaNota(BigDecimal nuNota) throws Exception {
        if ((cabVO == null) || (cabVO.asInt("NUNOTA") != nuNota.intValue())) {
            cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
            cabVO = (DynamicVO) cabEntity.getValueObject();

            inicializaVariaveis();
        }
    }

    /**
     * Takes the given VO as the header instead of reading it. A missing row leaves cabEntity null,
     * which later methods that write through cabEntity cannot handle.
     */
    public void inicializaNota(DynamicVO vo) throws Exception {
        if ((cabVO == null) || (cabVO.asInt("NUNOTA") != vo.asInt("NUNOTA"))) {
            cabVO = vo;
            try {
            	cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });
            }catch(FinderException e) {
            	cabEntity = null;
            }
            inicializaVariaveis();
        }
    }

	/**
	 * Accumulators filled by somaDesconto; all start at zero, so a note with no counted items
	 * returns all zeros.
	 */
	public static class SomaDescontoInfo
	{
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	/**
	 * Faz o rateio por Produto/Grupo, substituindo os rateios automáticos
	 * anteriores da nota.
	 * <p>
	 * 
	 * @return True se chegou a gravar rateio, False caso não haja rateio.
	 * @throws Exception
	 */

	public boolean processaRateio() throws Exception
	{
		// Only RATAUTPROD "N" refuses here; any other value lets the product/group allocation run.
		if ("N".equals(topVO.asString("RATAUTPROD"))) return false;

		int codNatISSRET = 0;

		// A nonzero retained ISS gets its own nature: the expense nature when TIPMOV is O, C or E,
		// and the revenue nature otherwise. Zero means no ISS row.
		if ("S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0d)
		{
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) != -1)
			{
				codNatISSRET = paramNatDespISSRetido;
			}
			else
			{
				codNatISSRET = paramNatRecISSRetido;
			}
		}
		else
		{
			codNatISSRET = 0;
		}

		double totalServ;
		double totalProd;
		double totalServBruto = 0;
		double totalProdBruto = 0;
		boolean temRateio = false;

		JdbcWrapper jdbcWrapper = null;
		try
		{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.loadSql(this.getClass(), "queRatProdGrupo.sql");
			sql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = sql.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rset);

			RowSet.RowSetNavigator queRatProdGrupoNavigator = rowSet.navigator();

			// First pass over the grouped rows: it sums service rows (USOPROD "S") and product
			// rows separately, and notes whether any row's nonzero nature, cost centre or project
			// differs from the header.
			while (true)
			{
				if (!queRatProdGrupoNavigator.hasNext())
				{
					break;
				}

				RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.next();

				if (!temRateio)
				{
					temRateio = (queRatProdGrupo.getInt("CODNAT") != 0 && queRatProdGrupo.getInt("CODNAT") != cabVO.asInt("CODNAT"))
							|| (queRatProdGrupo.getLong("CODCENCUS") != 0 && queRatProdGrupo.getLong("CODCENCUS") != cabVO.asLong("CODCENCUS"))
							|| (queRatProdGrupo.getInt("CODPROJ") != 0 && queRatProdGrupo.getInt("CODPROJ") != cabVO.asInt("CODPROJ"));
				}

				if ("S".equals(queRatProdGrupo.getString("USOPROD")))
				{
					totalServBruto += queRatProdGrupo.getDouble("VALOR");
				}
				else
				{
					totalProdBruto += queRatProdGrupo.getDouble("VALOR");
				}
			}

			// When every row matches the header or the sums are zero, allocation adds nothing, so
			// any rows already stored are left alone.
			if (!temRateio || (totalServBruto == 0 && totalProdBruto == 0))
			{
				return false;
			}

			// Net service value is the gross minus the service discount, and minus the ISS when
			// retained. Net product value adds packaging, freight when TIPFRETE is "S", and
			// packaging IPI when TIPIPIEMB is "I".
			totalServ = totalServBruto - cabVO.asDouble("VLRDESCSERV");

			if ("S".equals(cabVO.asString("ISSRETIDO"))) totalServ -= cabVO.asDouble("VLRISS");

			totalProd = totalProdBruto + cabVO.asDouble("VLREMB");

			if ("S".equals(cabVO.asString("TIPFRETE"))) totalProd += cabVO.asDouble("VLRFRETE");

			if ("I".equals(cabVO.asString("TIPIPIEMB"))) totalProd += cabVO.asDouble("IPIEMB");

			double totalGeral = totalServ + totalProd;

			// Rows typed by hand (DIGITADO 'S') block the automatic replacement; the method warns
			// and returns false.
			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFRAT ");
			sql.appendSql("WHERE ORIGEM = :ORIGEM ");
			sql.appendSql("AND NUFIN = :NUMUNICO ");
			sql.appendSql("AND DIGITADO = 'S' ");

			String origem = "E";
			sql.setNamedParameter("ORIGEM", origem);
			sql.setNamedParameter("NUMUNICO", nuNota);

			ResultSet queValRatProdGrupo = sql.executeQuery();

			if (queValRatProdGrupo.next() && queValRatProdGrupo.getInt(1) > 0)
			{
				mensagens.add("Não pode mais ser rateado por Produto/Grupo automaticamente porque há linhas digitadas no rateio.");
				return false;
			}

			// Previous rows of this note are deleted before new ones are written, so running again
			// does not duplicate them.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));

			DynamicVO rateioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");

			rateioVO.setProperty("CODCTACTB", null);
			rateioVO.setProperty("ORIGEM", origem);
			rateioVO.setProperty("NUFIN", nuNota);

			// Rewinds to the first row. Rows with the same nature, cost centre and project must
			// come next to each other, since a group closes as soon as the key changes.
			queRatProdGrupoNavigator.goToLineNumber(0);
			RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.getActualLine();

			rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
			rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
			rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));

			rateioVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			rateioVO.setProperty("CODSITE", cabVO.asBigDecimal("CODSITE"));
			rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rateioVO.setProperty("DTALTER", new Timestamp((System.currentTimeMillis())));

			double total = 0;
			double totRateio = 0;
			double valor;
			boolean eof = false;

			// Each row adds its prorated share. For example, services gross 1000 and net 900 plus
			// products gross 500 and net 600 give totalGeral 1500; a service group of 1000 gets
			// 900/1500 = 60% and a product group of 500 gets 40%.
			while (!eof)
			{
				valor = queRatProdGrupo.getDouble("VALOR");

				if ("S".equals(queRatProdGrupo.getString("USOPROD")))
				{
					// With retained ISS, a service row sets the group total to its own gross value
					// instead of adding a prorated share.
					if (codNatISSRET != 0)
						total = valor;
					else
						total += (valor / totalServBruto) * totalServ;
				}
				else if (totalProdBruto * totalProd != 0)
				{
					total += (valor / totalProdBruto) * totalProd;
				}

				if (queRatProdGrupoNavigator.hasNext())
					queRatProdGrupo = queRatProdGrupoNavigator.next();
				else
					eof = true;

				// eof is tested first, so after the last row the final group closes without
				// comparing keys against the same row again.
				if (eof || rateioVO.asInt("CODNAT") != queRatProdGrupo.getInt("CODNAT") || rateioVO.asLong("CODCENCUS") != queRatProdGrupo.getLong("CODCENCUS") ||
						rateioVO.asInt("CODPROJ") != queRatProdGrupo.getInt("CODPROJ") )
				{
					rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded((total / totalGeral) * 100d, 6));
					totRateio += rateioVO.asDouble("PERCRATEIO");

					// The last group takes the rounding gap, for example three groups of 33.333333
					// sum to 99.999999, so the last becomes 33.333334.
					if ((codNatISSRET == 0) && (eof) && (BigDecimalUtil.getRoundedDouble(totRateio, 6) != 100))
					{
						double percRateio = rateioVO.asDouble("PERCRATEIO") + (100d - BigDecimalUtil.getRoundedDouble(totRateio, 6));
						rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(percRateio, 6));
					}

					// For sales returns, a nonzero return nature parameter replaces the nature of
					// every group.
					if (paramNatDevolucao != 0 && ehDevolucaoDeVenda())
					{						
						rateioVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
					}

					if (rateioVO.asDouble("PERCRATEIO") != 0)
					{
						// Tratamento para garantir que o rateio não seja duplicado: soma o percentual ao rateio já existente
						if (paramNatDevolucao != 0 && ehDevolucaoDeVenda())
						{
							// The finder uses all seven key columns, so groups that fold into the
							// same return nature add their percentages onto one stored row.
							Collection<?> rateiosEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp",
									"ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ?",
											new Object[] { rateioVO.asString("ORIGEM"), rateioVO.asBigDecimalOrZero("NUFIN"), rateioVO.asBigDecimalOrZero("CODNAT"),
												rateioVO.asBigDecimalOrZero("CODCENCUS"), rateioVO.asBigDecimalOrZero("CODPROJ"), rateioVO.asBigDecimalOrZero("CODSITE"), rateioVO.asBigDecimalOrZero("CODPARC") }));
							
							if (rateiosEntities.isEmpty())
							{
								dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
							}
							else
							{
								PersistentLocalEntity ratEntity = (PersistentLocalEntity) rateiosEntities.iterator().next();
								DynamicVO ratExistenteVO = (DynamicVO) ratEntity.getValueObject();
								
								ratExistenteVO.setProperty("PERCRATEIO", ratExistenteVO.asBigDecimalOrZero("PERCRATEIO").add(rateioVO.asBigDecimalOrZero("PERCRATEIO")));
								ratEntity.setValueObject((EntityVO) ratExistenteVO);
								
								rateioVO = ratExistenteVO;
							}
						}
						else
						{
							dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
						}
					}

					// The same VO is reused with the next group's key; after the last row this
					// just copies the last row again.
					rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
					rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
					rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
					total = 0;
				}
			}

			// With retained ISS, one more row gets the remaining percentage under the ISS nature,
			// for example 85% allocated leaves 15%.
			if (codNatISSRET != 0)
			{
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(100d - totRateio, 6));
				rateioVO.setProperty("CODNAT", BigDecimal.valueOf(codNatISSRET));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
			}

			// Only the in-memory header is marked; the caller must persist it.
			cabVO.setProperty("RATEADO", "S");

		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return true;
	}

	/**
	 * Faz o rateio de acordo com os critérios fornecidos. Elimina os rateios anteriores.
	 * <p>
	 * 
	 * @param origem é a origem do rateio sendo F ou E.
	 * @param numUnico número único da nota, caso a origem seja E, ou do financeiro, se a origem for F.
	 * @param codCriterio código do critério de rateio.
	 * @throws Exception
	 */
	public void ratear(String origem, BigDecimal numUnico, BigDecimal codCriterio) throws Exception
	{
		// A null number is a silent no-op; nothing is deleted.
		if (numUnico == null)
		{
			return;
		}

		// The target's old rows are removed even when the criterion turns out to have no rows,
		// which leaves the target without allocation.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? AND this.NUFIN = ?", new Object[] { origem, numUnico }));

		DynamicVO critVO;
		// Criterion lines are stored as RateioRecDesp rows with ORIGEM 'C' and the criterion code
		// in NUFIN.
		Collection<?> rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'C' AND this.NUFIN = ?", new Object[] { codCriterio }));

		PersistentLocalEntity fonteEntity = null;
		DynamicVO fonteVO = null;

		// The source note or title is loaded and marked RATEADO "S" only when the criterion has
		// rows; an origin other than "E" or "F" loads nothing.
		if (!rateios.isEmpty())
		{
			if ("E".equals(origem))
			{
				fonteEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { numUnico });
			}
			else if ("F".equals(origem))
			{
				fonteEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { numUnico });
			}
		}

		if (fonteEntity != null)
		{
			fonteVO = (DynamicVO) fonteEntity.getValueObject();

			fonteVO.setProperty("RATEADO", "S");
			fonteEntity.setValueObject((EntityVO) fonteVO);
		}

		// One VO is reused for every criterion line; every field is overwritten before each
		// createEntity.
		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");

		ratVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		ratVO.setProperty("DTALTER", new Timestamp((System.currentTimeMillis())));

		for (Iterator<?> ite = rateios.iterator(); ite.hasNext();)
		{
			critVO = (DynamicVO) ite.next();

			ratVO.setProperty("ORIGEM", origem);
			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", critVO.asBigDecimalOrZero("CODNAT"));
			ratVO.setProperty("CODCENCUS", critVO.asBigDecimalOrZero("CODCENCUS"));
			ratVO.setProperty("CODPROJ", critVO.asBigDecimalOrZero("CODPROJ"));
			ratVO.setProperty("CODPARC", critVO.asBigDecimalOrZero("CODPARC"));
			ratVO.setProperty("CODSITE", critVO.asBigDecimal("CODSITE"));
			ratVO.setProperty("CODCTACTB", critVO.asBigDecimalOrZero("CODCTACTB"));
			ratVO.setProperty("PERCRATEIO", critVO.asBigDecimalOrZero("PERCRATEIO"));

			// Zero codes taken from the criterion are filled from the source record; CODSITE is
			// filled only for note origin and only when the note has a site.
			if (fonteVO != null && (ratVO.asInt("CODNAT") == 0 || ratVO.asLong("CODCENCUS") == 0 || ratVO.asInt("CODPROJ") == 0 || ratVO.asInt("CODPARC") == 0 || ratVO.asInt("CODSITE") == 0))
			{
				if (ratVO.asInt("CODNAT") == 0) ratVO.setProperty("CODNAT", fonteVO.asBigDecimal("CODNAT"));
				if (ratVO.asLong("CODCENCUS") == 0) ratVO.setProperty("CODCENCUS", fonteVO.asBigDecimal("CODCENCUS"));
				if (ratVO.asInt("CODPROJ") == 0) ratVO.setProperty("CODPROJ", fonteVO.asBigDecimal("CODPROJ"));
				if (ratVO.asInt("CODPARC") == 0) ratVO.setProperty("CODPARC", fonteVO.asBigDecimal("CODPARC"));
				if ("E".equals(origem) && ratVO.asInt("CODSITE") == 0 && fonteVO.getProperty("CODSITE") != null) ratVO.setProperty("CODSITE", fonteVO.asBigDecimal("CODSITE"));
			}

			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
		}
	}

	/**
	 * Sums discount figures over items with positive quantity and SEQUENCIA above 0, and merges
	 * the item helper's messages and release requests into this instance's lists.
	 */
	public SomaDescontoInfo somaDesconto(boolean adicionarMensagensDesconto) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.inicializaNota(cabVO);

		Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		DynamicVO itemVO;

		SomaDescontoInfo somaInfo = new SomaDescontoInfo();

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();)
		{
			itemVO = (DynamicVO) ite.next();

			if (itemVO.asDouble("QTDNEG") > 0)
			{
				CentralItemNota.CalculoDescontoInfo descontoInfo = centralItemNota.calculaDesconto(itemVO, false);

				if (adicionarMensagensDesconto)
				{
					centralItemNota.validaDescontoMensagens(descontoInfo, itemVO);
				}

				// When discounts are spread on confirmation and an item has no maximum, its
				// discount counts as distributed and its table total is left out of
				// descTotalItens.
				if (paramDistribuiDescontoConfNota && BigDecimalUtil.getValueOrZero(descontoInfo.curDescMax).doubleValue() == 0)
				{
					descontoInfo.curTotTab = BigDecimal.ZERO;
					somaInfo.descDistribuido = somaInfo.descDistribuido.add(descontoInfo.curDesc);
				}

				somaInfo.descTotalItens = somaInfo.descTotalItens.add(descontoInfo.curTotTab);
				somaInfo.descMax = somaInfo.descMax.add(descontoInfo.curDescMax);
				somaInfo.desc = somaInfo.desc.add(descontoInfo.curDesc);
				somaInfo.descDif = somaInfo.descDif.add(descontoInfo.curDif);
			}
		}

		mensagens.addAll(centralItemNota.getMensagens());
		liberacoesSolicitadas.addAll(centralItemNota.getLiberacoesSolicitadas());

		return somaInfo;
	}

	/**
	 * Valida o desconto do cabeçalho, validando também os descontos.
	 */
	public void validarDesconto(boolean recalcularDescontoPorFormulaItens) throws Exception
	{
		validarDesconto(recalcularDescontoPorFormulaItens, true);
	}

	/**
	 * Checks the header and item discounts against product maximums, the negotiation type formula
	 * and the negotiation type maximum. Depending on paramValidaDescMaximo it warns, throws or
	 * files release requests.
	 */
	public void validarDesconto(boolean recalcularDescontoPorFormulaItens, boolean validarDescontos) throws Exception
	{
	    // Occurrence adjustments skip every discount check.
	    if ( JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", false ) )
	    {
	        return;
	    }
		// On fiscal coupon TOPs, a negative service discount, item discount total or percentage is
		// refused even when validation is off.
		if ("S".equals(topVO.asString("CUPOMFISCAL")) && (cabVO.asDouble("VLRDESCSERV") < 0 || cabVO.asDouble("VLRDESCTOTITEM") < 0 || cabVO.asDouble("PERCDESC") < 0))
			throw new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.");
		// Only P, V and L movements are validated past this point.
		if (! (paramValidaDescMaximo != 0) )
			return;
		if ("P-V-L".indexOf(topVO.asString("TIPMOV")) == -1)
			return;
	    
	    CentralItemNota centralItem = new CentralItemNota();   
	    	    
	    // Instancia do objeto (item) centralItem, para validação dos descontos
	    centralItem.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
	    
	    // Calcula o desconto dos produtos e dos serviços
	    CentralItemNota.CalculoDescontoInfo descProduto = centralItem.calculaDescontoProdutos(validarDescontos, false);
	    // Each call returns its own accumulators; the flag asks the item helper to validate each
	    // item discount as well.
	    CentralItemNota.CalculoDescontoInfo descServico = centralItem.calculaDescontoServicos(validarDescontos, false);
	    
	    // Total discount is item discounts on products and services plus the header service
	    // discount and VLRDESCTOT, for example 30 + 10 + 5 + 20 = 65.
	    BigDecimal descTot = descProduto.curDesc.add(descServico.curDesc).add(cabVO.asBigDecimalOrZero("VLRDESCSERV")).add(cabVO.asBigDecimalOrZero("VLRDESCTOT"));
	    
	    // Se desconto na nota não é permitido, valida se tem algum item de troca
	    if (! paramAceitarDescontoNotaTroca &&  descTot.doubleValue() != 0 ) {
			// Exchange items are the ones with negative quantity; any discount on such a note is
			// refused unless the parameter allows it.
			FinderWrapper findItensTroca = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDNEG < 0", new Object[]{cabVO.asBigDecimal("NUNOTA")});
			if (!dwfEntityFacade.findByDynamicFinder(findItensTroca).isEmpty()) {
				throw new Exception("Não pode ser dado desconto em nota de troca.");
			}
	    }
	
	    // Differences are summed as absolute values, so opposite signs do not cancel out.
	    descProduto.curDif = descProduto.curDif.abs();
	    descServico.curDif = descServico.curDif.abs();
	    // Soma das diferenças de desconto de produtos e serviços
	    BigDecimal descDif = descProduto.curDif.add(descServico.curDif);
	    // Looks up a previous event 2 release for this note so a rejected request can be mentioned
	    // in the new one.
	    LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO);
	    String obsLib = null;
	
	    // When the earlier request was rejected and the discount is now below the rejected value,
	    // the rejection is deleted. Its text is kept, at most 255 characters, as a note for the
	    // new request when there is still a discount.
	    if ( liberacaoVO != null && "S".equals(liberacaoVO.getREPROVADO()) && descTot.doubleValue() < liberacaoVO.getVLRATUAL().doubleValue() ) {           
	      	if (descTot.doubleValue() > 0.0) {
				obsLib = new StringBuilder("Solicitação previamente NEGADA [Valor: ").append(liberacaoVO.getVLRATUAL()).append("]\n").append(liberacaoVO.getOBSLIB()).toString();
				obsLib = obsLib.substring(0,obsLib.length() > 255 ? 255 : obsLib.length());
	        }
	      	FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.REPROVADO = 'S'");
			delCriteria.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO});
			EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
	
	    }        
	    // Pending event 2 requests are removed first, so only a request that is still needed is
	    // created below.
	    LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"),"TGFCAB",BigDecimal.ZERO, 2);
	    
	    // Somente com validação do tipo 4 ou com desconto de serviço/total no cabeçalho
	    // compara o desconto total da nota com o máximo permitido e,
	    // se ultrapassar, solicita liberação (se for permitido pela empresa)
	    if (paramValidaDescMaximo == 4 || cabVO.asDouble("VLRDESCSERV") + cabVO.asDouble("VLRDESCTOT") > 0) {
		    BigDecimal descMax = descProduto.curDescMax.add(descServico.curDescMax);
		    BigDecimal descDistribuido = descProduto.curDescDistribuido.add(descServico.curDescDistribuido);
		
		    // Discount spread on confirmation also triggers a request even when the total is
		    // within the maximum.
		    if ((descTot.doubleValue() > descMax.doubleValue()) || descDistribuido.doubleValue() > 0) {
				// Mode 1 only warns; other modes throw when limit releases are off, and otherwise
				// file a request.
				if (paramValidaDescMaximo == 1)
					mensagens.add("Desconto acima do permitido no cadastro.");
				else {
			        if (!paramUsaLiberacaoLimites)
			        	throw new Exception("Desconto acima do permitido no cadastro de produto.");
			
			        // The reference total is the table value of the items, VLRNOTA when that is
			        // zero, plus freight when TIPFRETE reads as true.
			        BigDecimal total = descProduto.curTotTab.add(descServico.curTotTab);
			        if (total.doubleValue() == 0)
			            total = cabVO.asBigDecimal("VLRNOTA");
			        else if (cabVO.asBoolean("TIPFRETE"))
			            total = total.add(cabVO.asBigDecimalOrZero("VLRFRETE"));
			
			        BigDecimal descTotLib;
			        // When only distributed discount triggered the request, it asks for that
			        // amount against a limit of zero.
			        if (descTot.doubleValue() > descMax.doubleValue()) {
			        	descTotLib = descTot;
			        } else {
			        	descTotLib = descDistribuido;
			        	descMax = BigDecimal.ZERO;
			        }
			        LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 2, BigDecimal.ZERO);
			        ls.setVlrLimite(descMax);
			        ls.setVlrAtual(descTotLib);
			        ls.setVlrTotal(total);
			        ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			        ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			        ls.setLiberador(BigDecimal.ZERO);
			        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
			        ls.setDescricao("");
			        ls.setObsLiberador(obsLib);
			
			        LiberacaoAlcadaHelper.processarLiberacao(ls);
			        // Only requests left pending are returned to the caller.
			        if (ls.isPendente()) {
			        	liberacoesSolicitadas.add(ls);
			        }
				}
		    }
	    }
	
	    
	    // Fórmula para tipo de negociação 
	    validarFormulaDescMaxTipoNegociacao(descProduto.curTotTab, descServico.curTotTab, descTot);
	    // Fórmula para tipo de negociação 
	    validarDescMaxTipoNeg(descDif, descProduto.curDescDistribuido, descServico.curDescDistribuido, descTot);

	    // Recalculated after the validations, so the checks above see the discounts as they stood
	    // before.
	    if (recalcularDescontoPorFormulaItens) {
	    	centralItem.refazerDescontoPorFormulaTipoNegociacao();
	    }
	
	    // The item helper's own messages and requests are merged last.
	    mensagens.addAll(centralItem.getMensagens());
	    liberacoesSolicitadas.addAll(centralItem.getLiberacoesSolicitadas());
	}

	/**
	 * Asks for a release when a sale carries bonification discount. Pending event 23 requests are
	 * removed before the checks, so turning the feature off also clears them.
	 */
	public void validarLimiteDescontoBonificado() throws Exception{
		// Remove solicitações de liberação ainda não liberadas
		LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"),"TGFCAB",BigDecimal.ZERO, 23);
		
		// Skips when limit releases or bonification discount are off, or when TIPMOV is not V or
		// P.
		if ( !paramUsaLiberacaoLimites || !usaDescontoBonificacao || "V-P".indexOf( cabVO.asString("TIPMOV") ) < 0 ) {
			return ;
		}

		BigDecimal curTotal = BigDecimal.ZERO;
		
		// Recupera valor total de descontos de bonificação dos itens
		JdbcWrapper jdbc = null;
		try {
			// A bonification TOP counts the whole note value; otherwise the sum of VLRDESCBONIF
			// over the items is used, with null read as zero.
			if ("S".equals(topVO.asString("BONIFICACAO"))) {
				curTotal = cabVO.asBigDecimalOrZero("VLRNOTA");	
			} else {
				// Recupera valor total de desconto por bonificação de todos os itens
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT SUM(VLRDESCBONIF) AS VLRDESCBONIF");
				sql.appendSql(" FROM TGFITE");
				sql.appendSql(" WHERE NUNOTA = :NUNOTA");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));					
				ResultSet rset = sql.executeQuery();			
				if (rset.next()) {
					curTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}	
			}
			
			// Valida se possui desconto por bonificação
			if ( curTotal.doubleValue() == 0 ) {
				// No bonification discount means no request.
				return;
			}
			
			// Cria a liberação de limite caso possua desconto por Bonificação
	      LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),"TGFCAB", 23, BigDecimal.ZERO);
	      // The request carries a limit of zero with the bonification amount as the current value.
	      ls.setLiberador(BigDecimal.ZERO);
	      ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
	      ls.setCodCenCus(cabVO.asBigDecimalOrZero("CODCENCUS"));
	      ls.setCodTipOper(cabVO.asBigDecimalOrZero("CODTIPOPER"));
	      ls.setVlrLimite(BigDecimal.ZERO);
	      ls.setVlrAtual(curTotal);
	      ls.setVlrTotal(BigDecimal.ZERO);
	      
	      LiberacaoAlcadaHelper.processarLiberacao(ls);
	      
	      // Insere o registro da liberação
	      if (ls.isPendente()) {
	          liberacoesSolicitadas.add(ls);
	      }
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the query and, when it returns a row, registers that first row under nomeTipo for
	 * formulas; with no rows the name stays unregistered. It then clears parameters and SQL so the
	 * caller can build the next query on the same NativeSql.
	 */
	private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			ResultSetMetaData rsmd = rset.getMetaData();
			avaliador.registryType(nomeTipo, rsmd);
			avaliador.instantiateType(nomeTipo, rsmd, rset);
		}
		sql.cleanParameters();
		sql.resetSqlBuf();
		NativeSql.releaseResources(sql);
	}

	/**     
	 * Avalia a fórmula de desconto máximo do tipo de negociação para cada item
	 * da nota e retorna a soma dos resultados.
	 */
	private BigDecimal avaliaFormulaDescontoMaximo() throws Exception
	{
		// Each item is evaluated on its own and the results are summed, so the returned limit is a
		// money amount for the whole note.
		AvaliadorFormula avaliador = new AvaliadorFormula();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMax = BigDecimal.ZERO;
		DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMax");
		// Without a formula or with empty text the limit is zero.
		if (formulaVO == null || StringUtils.isEmpty(formulaVO.asString("FORMULA")))
			return descontoMax;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			// Busca cabeçalho da nota.
			NativeSql sql = new NativeSql(jdbcWrapper);
			// Header, partner type and TOP flags, joined on the TOP version the note was saved
			// with.
			sql.appendSql("SELECT TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
			sql.appendSql("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
			sql.appendSql("WHERE TGFCAB.NUNOTA = ? ");
			sql.appendSql("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
			sql.appendSql("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
			sql.appendSql("AND TGFCAB.DHTIPOPER = TPO.DHALTER ");
			sql.addParameter(nuNota);
			adicionaQueryAvaliador("queCab",avaliador,sql);

			// Busca o percentual de custo da empresa
			sql.appendSql("SELECT PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
			sql.appendSql("FROM TGFCGM ");
			sql.appendSql("WHERE CODEMP = ? ");
			// The placeholder is left for NativeSql to resolve; the function returns the reference
			// date for this company and DTNEG.
			sql.appendSql("AND DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(?, ?)");
			sql.addParameter(cabVO.asBigDecimal("CODEMP"));
			sql.addParameter(cabVO.asBigDecimal("CODEMP"));
			sql.addParameter(cabVO.asTimestamp("DTNEG"));
			adicionaQueryAvaliador("queEmp",avaliador,sql);

			// Busca o usuário
			sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU = ?");
			sql.addParameter(cabVO.asBigDecimal("CODUSU"));
			adicionaQueryAvaliador("queUsuario",avaliador,sql);

			// Busca o parceiro
			sql.appendSql("SELECT * FROM TGFPAR WHERE CODPARC = ?");
			sql.addParameter(cabVO.asBigDecimal("CODPARC"));
			adicionaQueryAvaliador("queParcDM",avaliador,sql);

			// Busca o vendedor
			sql.appendSql("SELECT COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE CODVEND = ?");
			sql.addParameter(cabVO.asBigDecimal("CODVEND"));
			adicionaQueryAvaliador("queVendDM",avaliador,sql);

			// Busca a versão do tipo de venda
			sql.appendSql("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?");
			sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
			sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
			adicionaQueryAvaliador("queTipNeg",avaliador,sql);

			// Busca a região
			sql.appendSql("SELECT * FROM TSIREG WHERE CODREG = ?");
			sql.addParameter(parcVO.asBigDecimal("CODREG"));
			adicionaQueryAvaliador("queRegiao",avaliador,sql);

			// Busca a cidade
			sql.appendSql("SELECT * FROM TSICID WHERE CODCID = ?");
			sql.addParameter(parcVO.asBigDecimal("CODCID"));
			adicionaQueryAvaliador("queCidade",avaliador,sql);

			// Buscar tabela de preço mínimo da região, se tiver tabela de preço mínimo.
			DynamicVO regVO = parcVO.asDymamicVO("Regiao");
			// -1 marks that no minimum price table was found; items then get MIN 0.
			BigDecimal nuTab = BigDecimal.valueOf(-1);
			// The valid table is the one with the latest DTVIGOR not after the note date.
			if (regVO.asBigDecimal("CODTABMIN") != null){
				sql.appendSql("SELECT T.NUTAB ");
				sql.appendSql("FROM TGFTAB T ");
				sql.appendSql("WHERE T.CODTAB = :CODTAB ");
				sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
				sql.appendSql("                   FROM TGFTAB M ");
				sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
				sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
				sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
				sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));
				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					nuTab = (rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB"));
				}
				sql.cleanParameters();
				sql.resetSqlBuf();
				NativeSql.releaseResources(sql);
			}

			// Item, product and group VOs change for each item while the header level types stay
			// as registered above.
			Collection<?> queItens = cabVO.asCollection("ItemNota");
			// Instancia e registra os DAOs no avaliador
			EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
			EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
			EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");
			avaliador.registryType("queItens", itemNotaDAO);
			avaliador.registryType("queProd", produtoDAO);
			avaliador.registryType("queGrupo",grupoProdutoDAO);

			for(Iterator<?> ite = queItens.iterator(); ite.hasNext();) {
				DynamicVO itemNotaVO = (DynamicVO)ite.next();
				DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
				DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");

				avaliador.instantiateType("queItens",itemNotaDAO, itemNotaVO);
				avaliador.instantiateType("queProd",produtoDAO, prodVO);
				avaliador.instantiateType("queGrupo",grupoProdutoDAO, grupoProdVO);

				BigDecimal precoMin = BigDecimal.ZERO;
                // compareTo is used because BigDecimal.equals would also compare scale.
                if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
                    precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),itemNotaVO.asString("CONTROLE"));
                }

				
				// Plain values exposed to the formula: vendor and manager commission, minimum
				// price, cost (taken from VLRCUS) and net value.
				CentralItemNota.VariaveisDesconto variaveisDesconto = new CentralItemNota.VariaveisDesconto();
				variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
				variaveisDesconto.CPROG = prodVO.asDouble("COMGER");
				variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
				variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");

        // Cálculo do LIQ: líquido do item com rateio do desconto total da nota.
        BigDecimal liq= itemNotaVO.asBigDecimal("VLRTOT").add(itemNotaVO.asBigDecimal("VLRIPI")).add(itemNotaVO.asBigDecimal("VLRSUBST")).subtract(itemNotaVO.asBigDecimal("VLRDESC"));
        // Example: VLRTOT 100 + VLRIPI 10 + VLRSUBST 0 - VLRDESC 5 = 105; with VLRNOTA 900 and
        // VLRDESCTOT 100 the factor is 1 - 100/1000 = 0.9, so LIQ is 94.5.
        if (cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLRDESCTOT") > 0) {
            liq = liq.multiply(BigDecimal.ONE.subtract(cabVO.asBigDecimal("VLRDESCTOT").divide(cabVO.asBigDecimal("VLRNOTA").add(cabVO.asBigDecimal("VLRDESCTOT")), mathCtx)));
        }
        variaveisDesconto.LIQ = liq.doubleValue();

				avaliador.setPlainFields(variaveisDesconto, CentralItemNota.VariaveisDesconto.class);

				// The formula result is turned into BigDecimal through its text before it is
				// added.
				descontoMax = descontoMax.add(BigDecimalUtil.valueOf(avaliador.avalia(formulaVO.asString("FORMULA")).toString()));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return descontoMax;
	}

	/**
	 * Writes the cancellation: it checks remessa and MDF-e blocks, reverses WMS effects, records
	 * NotaCancelada, reverses coupon finance, removes CT-e links and freight billing, and deletes
	 * the header. It runs inside the caller's transaction.
	 */
	private void concluirCancelamento(DynamicVO cabVO, CancelamentoNotaCtx cancelCtx) throws Exception {
		JdbcWrapper jdbc = null;

		// A note generated from a remessa that still has its TGFVAR link cannot be cancelled
		// before the remessa.
		barraCancelamentoSeOrigemRemessa(cancelCtx);

		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		// This check runs before the try, so a note linked to an MDF-e fails here, before the
		// finally that closes the session.
		barraCancelamentoSeVinculadaMDFe(cabVO.asBigDecimal("NUNOTA"), jdbc);

		try {
			// Financial provisions are collected in batch mode and processed once in finally, even
			// when a step below fails.
			ComercialUtils.ligaProvisaoFinBatch(jdbc);

			// Only with the wms.habilita.retorno.cancelamento system property set to true.
			if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
				WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				wmsHelper.cancelarSeparacaoWms(cabVO.asBigDecimal("NUNOTA"));
			}

			// Stock given back from the WMS needs the dock from the context; without one the
			// cancellation fails.
			if ((cancelCtx.geraRecebimentoWMS) && (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc))) {

				if (cancelCtx.docaRecebimentoWMS == null) {
                    throw new Exception("Doca de Entrada não informada!");
                }


				WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				// The cache gets the same JDBC wrapper so WMS work shares this session; finally
				// unregisters it.
				WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);

				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

				wmsHelper.ajustaEstoqueNotaDevolucaoWMS(cabVO.asBigDecimal("NUNOTA"), cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
			}

			// Grava a nota como cancelada
			gravarNotaCancelada(cancelCtx);

			// Estorna o financeiro quando a nota é de cupom fiscal
			if (ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA")))
            {
                ComercialUtils.estornaFinanceiro(cabVO.asBigDecimal("NUNOTA"), cancelCtx.codUsuLogado, dwfEntityFacade);
            }

			ComercialUtils.removeRelacionamentosCTe(cabVO, dwfEntityFacade);

			if (("L".equals(cabVO.getProperty("STATUSNOTA"))) && (cabVO.getProperty("NUNOTAPEDFRET") != null))
            {
                ComercialUtils.excluirFaturamentoFrete(cabVO, dwfEntityFacade);
            }


			// Header is loaded fresh by key so the user change and the removal apply to the stored
			// row.
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });

			// The cancelling user is set on the row just before it is removed.
			cabVO.setProperty("CODUSU", cancelCtx.getCodUsuLogado());
			cabEntity.setValueObject((EntityVO) cabVO);
			cabEntity.remove();
		} finally {
			// Runs even on failure, together with clearing the thread-local map and the WMS cache,
			// so no state carries into the next call on this thread.
			ComercialUtils.processaProvisaoFinBatch(jdbc);

			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();

			WmsHelper.CacheCenter.unregistry();

			jdbc.closeSession();
		}
	}

	/**
	 * Deletes the link rows that tie this note to its orders.
	 */
	private void removeLigacoesRemessa(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		dwfEntityFacade.removeByCriteria(finder);
	}

	public static boolean ehPacoteRemessa(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		return ehPacoteRemessa(cabVO);
	}

	/**
	 * Any positive NUREM marks a note as part of a shipment package.
	 */
	public static boolean ehPacoteRemessa(DynamicVO cabVO) throws Exception {
		if (cabVO.asInt("NUREM") > 0) {
            return true;
        }
        return false;
	}

	private Collection<DynamicVO> getNotasRemessaVO(BigDecimal nuNota) throws Exception {
		Collection<DynamicVO> notas = new ArrayList<>();
		for (BigDecimal nunota : getNotasRemessa(nuNota)) {
			notas.add((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota }));
		}
		return notas;
	}

	/**
	 * Returns the given note plus every note reachable through NUREM in either direction. For
	 * example, A and B both with NUREM R give A, R and B, whichever of them is passed.
	 */
	public Collection<BigDecimal> getNotasRemessa(BigDecimal nuNota) throws Exception {
		Collection<BigDecimal> nuNotas = new ArrayList<>();

		getNotasGeradasRemessa(nuNota, nuNotas);

		return nuNotas;
	}

	/**
	 * Recursive: each new note found is expanded with the same query. The contains test stops
	 * cycles, since linked notes point at each other.
	 */
	private void getNotasGeradasRemessa(BigDecimal nuNota, Collection<BigDecimal> notas) throws Exception {
		JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT NUNOTA ");
		sql.appendSql(" FROM TGFCAB");
		sql.appendSql(" WHERE NUNOTA = :NUNOTA ");
		sql.appendSql("   OR NUNOTA IN (SELECT NUREM FROM TGFCAB WHERE NUNOTA = :NUNOTA) ");
		sql.appendSql("   OR NUREM = :NUNOTA ");
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			for (rset = sql.executeQuery(); rset.next();) {
				BigDecimal nota = rset.getBigDecimal(1);
				if (!notas.contains(nota))
			    {
					notas.add(nota);
					getNotasGeradasRemessa(rset.getBigDecimal(1), notas);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void atualizarNuRemCanceladas(Map<BigDecimal, BigDecimal> nuRemByNota) throws Exception {
		for (Map.Entry<BigDecimal, BigDecimal> entry : nuRemByNota.entrySet()) {
			BigDecimal nuNota = entry.getKey();
			BigDecimal nuRem = entry.getValue();
			atualizarNuRemNotaCancelada(nuNota, nuRem);
		}
	}

	/**
	 * Writes the remembered NUREM onto every NotaCancelada row with this NUNOTA; with no such row
	 * it does nothing.
	 */
	private void atualizarNuRemNotaCancelada(BigDecimal nuNota, BigDecimal nuRem) throws Exception {
		Collection<PersistentLocalEntity> notas = this.dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));

		for (PersistentLocalEntity cabEntity : notas) {
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			cabVO.setProperty("NUREM", nuRem);
			cabEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * For each note with NUREM it records NUNOTA to NUREM, clears NUREM on the stored row and
	 * removes its order links. Notes without NUREM are left out of the map.
	 */
	private Map<BigDecimal, BigDecimal> limparNuRem(Collection<DynamicVO> notas)
			throws Exception, PersistenceException {
		Map<BigDecimal, BigDecimal> nuRemByNota = new HashMap<>();

		for (DynamicVO cabVO : notas) {
			if (cabVO.asBigDecimal("NUREM") != null) {
				nuRemByNota.put(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUREM"));

				PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						cabVO.asBigDecimal("NUNOTA"));
				cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("NUREM", null);
				cabEntity.setValueObject((EntityVO) cabVO);

				removeLigacoesRemessa(cabVO);
			}
		}

		return nuRemByNota;
	}

	/**
	 * Spreads descTot over the items in proportion to how much discount each product still allows.
	 * It throws when the allowed total is zero or smaller than descTot, zeroes the header discount
	 * fields, and puts the rounding residue on the item with the most room.
	 */
	private void distribuirAutomatico(BigDecimal descTot) throws Exception {
		if (BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0.0){
            return;
        }

		BigDecimal maiorValor = BigDecimal.ZERO; // maior desconto ainda disponível num item
		BigDecimal total = BigDecimal.ZERO; // soma dos descontos máximos dos itens
		BigDecimal totalIpi = BigDecimal.ZERO; // parcela de IPI sobre o desconto disponível
		BigDecimal totalSt = BigDecimal.ZERO; // parcela de ST sobre o desconto disponível
		BigDecimal maiorSeq = BigDecimal.ZERO; // sequência do item com o maior desconto disponível
		BigDecimal cobradoAMais = null; // valor cobrado acima do custo
		BigDecimal vlrTot = null;
		BigDecimal max = null;

		// Service and promotional items are left out; kit components or kit parents are left out
		// depending on ignorarKit.
		Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(getFinderItemNota());
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			cobradoAMais = BigDecimal.ZERO;
			// With a cost, the base is cost × quantity rounded to 2 places, and anything charged
			// above it counts as extra room.
			if (itemVO.asDouble("VLRCUS") == 0.0) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);

				if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                {
                    cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
			}

			// Product maximum as money: base × DESCMAX / 100, rounded to 2 places or to the
			// product's DECVLR.
			max = BigDecimalUtil.getRounded(
					vlrTot.multiply(prodVO.asBigDecimalOrZero("DESCMAX")).divide(BIGD_100, mathCtx),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));

			total = total.add(max).add(cobradoAMais);
			// Example: cost 8 × 100 units gives base 800 against VLRTOT 1000, so cobradoAMais is
			// 200. A 10% maximum gives 80; the total grows by 280, and the room left is 80 - (800
			// - 1000) - 0 = 280.
			max = max.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")))
					.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));

			// Rough ST and IPI shares of the room, used only to widen the divisor of the
			// coefficient.
			if ((max.doubleValue() > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				if ((!"N".equals(this.topVO.asString("SOMASUBST"))) && (itemVO.asDouble("VLRSUBST") > 0.0)) {
                    totalSt = totalSt.add(BigDecimalUtil.getRounded(
							max.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2));
                }

				if ((!"N".equals(this.topVO.asString("SOMARIPI"))) && (itemVO.asDouble("VLRIPI") > 0.0)) {
                    totalIpi = totalIpi.add(BigDecimalUtil.getRounded(
							max.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2));
                }
			}

			// Only products with a positive DESCMAX can receive the residue; maiorSeq stays 0 if
			// none qualifies.
			if ((prodVO.asDouble("DESCMAX") > 0.0) && (max.doubleValue() > maiorValor.doubleValue())) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}
		}

		if ((total.doubleValue() == 0.0) || ((total.doubleValue() < descTot.doubleValue()))) {
			throw new IllegalStateException(
					"Não temos produtos que permitam o rateio do desconto.\n" + "Desconto Disponível: "
							+ BigDecimalUtil.getRounded(descTot, 2));
		}

		// Coeficientes calculados antes do rateio dos itens
		BigDecimal coeficiente = descTot.divide(total.add(totalSt).add(totalIpi), mathCtx);
		// Example: total 100, ST share 10, IPI 0 and descTot 55 give a coefficient of 0.5, 0.55
		// without taxes, and a ratio of about 0.909 used to scale the residue.
		BigDecimal coeficienteSemIpiSt = descTot.divide(total, mathCtx);
		BigDecimal indiceIpiStCoeficiente = coeficiente.divide(coeficienteSemIpiSt, mathCtx);

		// Calculando os totais para atualizar VLRDESC e PERCDESC nos ITENS
		BigDecimal totalNovo = BigDecimal.ZERO;
		BigDecimal totalItensSemDesconto = BigDecimal.ZERO;
		BigDecimal descRepRed = BigDecimal.ZERO;
		BigDecimal descSt = BigDecimal.ZERO;
		BigDecimal descIpi = BigDecimal.ZERO;
		boolean temStOuIpi = false;
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			BigDecimal desc;
			// Items whose product allows no discount are only added to the note total for the
			// later difference.
			if (prodVO.asDouble("DESCMAX") <= 0.0) {

				totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT"))
						.subtract(itemVO.asBigDecimal("VLRDESC"))
						.add("N".equals(this.topVO.asString("SOMASUBST")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRSUBST"))
						.add("N".equals(this.topVO.asString("SOMARIPI")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI"));
				continue;
			}

			cobradoAMais = BigDecimal.ZERO;
			descSt = BigDecimal.ZERO;
			descIpi = BigDecimal.ZERO;
			if (itemVO.asDouble("VLRCUS") == 0.0) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);

				if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                {
                    cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
			}

			// The item's room as computed in the first pass, cobradoAMais plus the product
			// maximum, times the coefficient, for example 100 × 0.5 = 50.
			max = cobradoAMais.add(BigDecimalUtil.getRounded(vlrTot
					.multiply(prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR")));
			desc = BigDecimalUtil.getRounded(max.multiply(coeficiente),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));

			// The tax part of the new discount is worked out so it can be taken off VLRDESC below.
			if ((!"N".equals(this.topVO.asString("SOMASUBST"))) && (itemVO.asDouble("VLRSUBST") > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				descSt = BigDecimalUtil.getRounded(desc.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2);
				temStOuIpi = true;
			}

			if ((!"N".equals(this.topVO.asString("SOMARIPI"))) && (itemVO.asDouble("VLRIPI") > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				descIpi = BigDecimalUtil.getRounded(desc.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2);
				temStOuIpi = true;
			}

			// Rounding can push the share above the room; it is capped there.
			if (desc.doubleValue() > max.doubleValue())
            {
                desc = max;
            }

			// The reduction share follows the ratio desc / VLRTOT applied to VLRREPRED; zero-value
			// items get none.
			if (itemVO.asDouble("VLRTOT") == 0.0) {
				descRepRed = BigDecimal.ZERO;
			} else {
				descRepRed = BigDecimalUtil.getRounded(
						desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)
								.multiply(itemVO.asBigDecimalOrZero("VLRREPRED")),
						2);
			}

			// VLRDESC grows by the share plus the reduction share, minus the ST and IPI parts.
			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed)
					.subtract(descIpi).subtract(descSt));

			// PERCDESC is recalculated from the new VLRDESC, for example 50 / 1000 × 100 = 5.00.
			if (itemVO.asDouble("VLRTOT") == 0.0) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRDESC")
								.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100),
						2));
			}

			totalNovo = totalNovo.add(itemVO.asBigDecimal("VLRTOT"))
					.subtract(itemVO.asBigDecimal("VLRDESC"))
					.add("N".equals(this.topVO.asString("SOMASUBST")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRSUBST"))
					.add("N".equals(this.topVO.asString("SOMARIPI")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI"))
					.subtract(descSt).subtract(descIpi).subtract(descRepRed);

			itemEntity.setValueObject((EntityVO) itemVO);
            // Outside kit mode each component of a kit item gets its share at once; in kit mode
            // this is done once at the end by atualizarDescontoKit.
            if (!this.ignorarKit)
            {
                ratearKit(itemVO);
            }
		}

		// diferença entre o total dos itens após o rateio e o valor da nota
		total = BigDecimalUtil.getRounded(
				totalNovo.add(totalItensSemDesconto).subtract(getVlrNota(cabVO)), 2);

		// The header discount and interest are zeroed here because they now live on the items; the
		// indemnity counts as distributed.
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);

		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));

		// Número de passadas de ajuste da diferença restante
		int maxTentativasMelhora = 1;
		// The loop runs only once, since maxTentativasMelhora is 1.
		for (int i = 0; i < maxTentativasMelhora; i++) {
			// Havendo ST ou IPI, recalcula o ICMS e usa como diferença a variação do VLRNOTA
			if ((temStOuIpi) && (cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(getVlrNota(cabVO)) != 0)) {
				BigDecimal vlrNotaAtual = cabVO.asBigDecimalOrZero("VLRNOTA");

				// Header values go back to the entity before the tax helper recalculates ICMS.
				cabEntity.setValueObject((EntityVO) cabVO);

				ImpostosHelpper helper = new ImpostosHelpper();
				helper.referenciarNota(cabVO, cabEntity);
				helper.setForcarRecalculo(true);
				helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));

				// Se o valor da nota mudou com o recálculo, a diferença passa a ser essa variação
				if (vlrNotaAtual.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) != 0) {
					// After the recalculation, the residue becomes the change in VLRNOTA.
					total =
							BigDecimalUtil.getRounded(vlrNotaAtual.subtract(cabVO.asBigDecimalOrZero("VLRNOTA")), 2);
				}
			}


			// The residue is scaled by the tax ratio and added to the item with the most room;
			// with maiorSeq 0 it is dropped.
			if ((BigDecimalUtil.getRounded(total, 2).doubleValue() != 0.0) && (maiorSeq.intValue() > 0)) {
				PersistentLocalEntity itemEntity =
						this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
								new Object[] {
										cabVO.asBigDecimalOrZero("NUNOTA"),
										maiorSeq });
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC")
						.add(BigDecimalUtil.getRounded(total.multiply(indiceIpiStCoeficiente), 2)));
				itemVO.setProperty("PERCDESC",
						BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100),
								2));


				itemEntity.setValueObject((EntityVO) itemVO);
                // Kit spreading for the corrected item happens only on the last pass.
                if ((!this.ignorarKit) && (i == maxTentativasMelhora - 1))
                {
                    ratearKit(itemVO);
                }
			}
		}
		if (this.ignorarKit)
        {
            atualizarDescontoKit();
        }
	}

	/**
	 * Note value without the parts that are not item value: packaging when TIPIPIEMB is "I",
	 * freight when TIPFRETE is "S", insurance and VLRDESTAQUE. Example: 1000 - 20 - 50 - 0 - 0 =
	 * 930.
	 */
	private BigDecimal getVlrNota(DynamicVO cabVO) {
		BigDecimal vlrEmbalagem = BigDecimal.ZERO;
		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			vlrEmbalagem = cabVO.asBigDecimalOrZero("VLREMB");
		}

		BigDecimal vlrFrete = BigDecimal.ZERO;
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		}

		return cabVO.asBigDecimalOrZero("VLRNOTA").subtract(vlrEmbalagem).subtract(vlrFrete)
				.subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
	}

	private void distribuirJuroDesconto(BigDecimal descTot) throws Exception {
		// Nothing to spread when both interest and discount are zero.
		if (cabVO.asDouble("VLRJURO") == 0.0D && BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0.0D) {
			return;
		}
		// Service items (USOPROD 'S'), items with USOPROD 'D' and promotional items keep their
		// prices.
		Collection<?> itens = this.dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND this.USOPROD <> 'S' AND this.USOPROD <> 'D' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)",
						new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal valorTotalItem = BigDecimal.ZERO;
		BigDecimal valorTotalNota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal quantidade = BigDecimal.ZERO;
		int decimaisValor = 0;

		for (Object element : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) element;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			// This method rewrites unit prices, so items that already carry a discount make it
			// refuse to run.
			if (itemVO.asDouble("VLRDESC") != 0.0D) {
				throw new IllegalStateException(
						"Distribuição de Juros/Desconto é imcomptível com Desconto por item.");
			}

			// The largest item by VLRTOT is remembered to receive the rounding residue.
			if (itemVO.asDouble("VLRTOT") > valorTotalItem.doubleValue()) {
				DynamicVO prodVO = itemVO.asDymamicVO("Produto");
				sequencia = itemVO.asBigDecimal("SEQUENCIA");
				quantidade = itemVO.asBigDecimal("QTDNEG");
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
				decimaisValor = prodVO.asInt("DECVLR");
			}

			valorTotalNota = valorTotalNota.add(itemVO.asBigDecimal("VLRTOT"));
		}

		BigDecimal coeficiente = null;
		// An empty list makes the divisor zero; the ArithmeticException is caught and the
		// coefficient becomes 1.
		try {
			coeficiente = BigDecimal.ONE
					.add(cabVO.asBigDecimalOrZero("VLRJURO").subtract(descTot).divide(valorTotalNota, mathCtx));
		} catch (Exception e) {
			coeficiente = BigDecimal.ONE;
		}

		// Example: items summing 1000 with interest 50 and discount 150 give a coefficient of 0.9,
		// so an item of 600 for 3 units becomes unit 180 and total 540.
		BigDecimal curTotalNovo = BigDecimal.ZERO;
		for (Object element : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) element;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			// Unit price is rounded to the product's DECVLR and the total is rebuilt from it, so
			// the sum can miss the target by cents.
			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRTOT").multiply(coeficiente)
					.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), prodVO.asInt("DECVLR")));

			itemVO.setProperty("VLRTOT", BigDecimalUtil
					.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("QTDNEG")), 2));
			itemEntity.setValueObject((EntityVO) itemVO);

			curTotalNovo = curTotalNovo.add(itemVO.asBigDecimal("VLRTOT"));
			if (itemVO.asInt("SEQUENCIA") == sequencia.intValue()) {
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
			}
		}

		// Target value: original items plus interest minus discount.
		valorTotalNota = valorTotalNota.add(cabVO.asBigDecimal("VLRJURO").subtract(descTot));
		if (BigDecimalUtil.getRoundedDouble(curTotalNovo.doubleValue(), 2) != BigDecimalUtil
				.getRoundedDouble(valorTotalNota.doubleValue(), 2)
				&& sequencia.intValue() > 0) {
			// Example: target 900.00 and new sum 899.99 give +0.01 for the largest item. Its unit
			// is recalculated and its total rebuilt from the unit, so a residue can still remain.
			BigDecimal dif = BigDecimalUtil.getRounded(valorTotalNota, 2)
					.subtract(BigDecimalUtil.getRounded(curTotalNovo, 2));
			BigDecimal novoVlrTot = valorTotalItem.add(dif);
			BigDecimal novoVlrUnit = BigDecimalUtil.getRounded(novoVlrTot.divide(quantidade, mathCtx), decimaisValor);
			novoVlrTot = BigDecimalUtil.getRounded(novoVlrUnit.multiply(quantidade), 2);

			PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });
			DynamicVO maiorItemVO = (DynamicVO) itemEntity.getValueObject();

			maiorItemVO.setProperty("VLRTOT", novoVlrTot);
			maiorItemVO.setProperty("VLRUNIT", novoVlrUnit);
			itemEntity.setValueObject((EntityVO) maiorItemVO);
		}
		// Interest is copied to VLRJURODIST before it is zeroed below.
		cabVO.setProperty("VLRJURODIST", cabVO.asBigDecimal("VLRJURO"));
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
		
		// Kit prices are passed on to components only when components are edited and exploded, and
		// the two price summing parameters are off.
		boolean ratearPrecoKitAosComponentes =
				MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1 &&
				MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp") &&
				!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa") &&
				!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras"); 
		//se tem editar componentes ligado e xplodindo componentes ao inserir componentes
		if (ratearPrecoKitAosComponentes) {
			StringBuffer whereItensKit = new StringBuffer();
			//obter itens que possuem kit
			whereItensKit.append(" this.NUNOTA = ? ");
			// Selects kit parents that have variation rows of their own in this note and whose
			// product has USOPROD 'D'.
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND this.SEQUENCIA = VAR.SEQUENCIAORIG AND VAR.NUNOTA = VAR.NUNOTAORIG AND VAR.SEQUENCIAORIG <> 0) ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.USOPROD = 'D') ");

			Collection<DynamicVO> itensNotaKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", whereItensKit.toString(),
						new Object[] { cabVO.asBigDecimal("NUNOTA")  }));

			for (DynamicVO itemKitVO : itensNotaKit) {
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemKitVO);
				suporteKit.ratearKit();
			}
		}
	}

	/**
	 * Spreads VLRDESCTOT over the items in proportion to their net value and puts the residue on
	 * the largest one. Throws when the items cannot take the whole discount.
	 */
	private void distribuirNFE() throws Exception {
		if (this.cabVO.asDouble("VLRDESCTOT") == 0.0) {
			return;
		}

		BigDecimal maiorValor = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal maiorSeq = BigDecimal.ZERO;

		BigDecimal vlrTot = null;
		BigDecimal max = null;

		Collection<?> itens = this.dwfEntityFacade
				.findByDynamicFinder(getFinderItemNota());

		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0.0D) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil
						.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			// This works out to VLRTOT - VLRDESC whatever the cost base is, floored at zero below.
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))
					.add(itemVO.asBigDecimalOrZero("VLRDESC")));
			if (max.doubleValue() < 0.0D) {
				max = BigDecimal.ZERO;
			}
			total = total.add(max);
			if (max.doubleValue() > maiorValor.doubleValue()) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}
		}
		// Net item value must cover the discount, for example items worth 80 in all cannot absorb
		// a discount of 100.
		if (total.doubleValue() == 0.0D || total.doubleValue() < this.cabVO.asDouble("VLRDESCTOT")) {
			throw new IllegalStateException(
					new StringBuilder().append("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: ")
							.append(BigDecimalUtil.getRounded(total, 2)).toString());
		}

		// Example: nets 600 and 400 with a discount of 100 give a coefficient of 0.1, so the items
		// get 60 and 40.
		BigDecimal coeficiente = this.cabVO.asBigDecimal("VLRDESCTOT").divide(total, mathCtx);
		BigDecimal totalNovo = BigDecimal.ZERO;
		BigDecimal descRepRed = BigDecimal.ZERO;
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0.0D) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil
						.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))
					.add(itemVO.asBigDecimalOrZero("VLRDESC")));
			if (max.doubleValue() < 0.0D) {
				max = BigDecimal.ZERO;
			}
			if (max.doubleValue() > 0.0D) {
				BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), 2);
				// Reduction share follows the item's own ratio of desc to VLRTOT, applied to
				// VLRREPRED.
				descRepRed = BigDecimalUtil.getRounded(desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)
						.multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);
				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed));
				if (itemVO.asDouble("VLRTOT") == 0.0D) {
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
				} else {
					itemVO.setProperty("PERCDESC", BigDecimalUtil
							.getRounded(itemVO.asBigDecimalOrZero("VLRDESC")
									.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
				}
				totalNovo = totalNovo.add(desc);
				itemEntity.setValueObject((EntityVO) itemVO);
				if (!ignorarKit) {
					ratearKit(itemVO);
				}
			}
		}
		// Only the shares are counted, without reduction parts, so the residue is the discount not
		// yet placed.
		total = this.cabVO.asBigDecimal("VLRDESCTOT").subtract(totalNovo);
		
		// The residue goes unscaled onto the item with the largest net value; with maiorSeq 0 it
		// is dropped.
		if (BigDecimalUtil.getRounded(total, 2).doubleValue() != 0.0D && maiorSeq.intValue() > 0) {
			PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { this.cabVO.asBigDecimal("NUNOTA"), maiorSeq });

			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(total));
			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC")
					.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));

			itemEntity.setValueObject((EntityVO) itemVO);
			if (!ignorarKit) {
				ratearKit(itemVO);
			}
		}
		
		if (ignorarKit) {
			//atualizar os percentuais de desconto do(s) componente(s) do(s) kit(s) que tiveram desconto rateado
			atualizarDescontoKit();
		}
		
		// Header discount is zeroed and the indemnity counts as distributed, as in
		// distribuirAutomatico.
		this.cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		this.cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		this.cabVO.setProperty("VLRINDENIZDIST", this.cabVO.asBigDecimal("VLRINDENIZ"));
	}

	/**
	 * Runs the sum query twice. The first pass gets the total and row count; the second folds
	 * consecutive rows with the same key into one percentage row for each destination. The last
	 * group gets 100 minus the others, so the rows add up to 100.
	 */
	private boolean distribuirRateioNoDestino(String origemRat, NativeSql queRateio, Collection<BigDecimal> destinos, boolean ehRenegociacao)
			throws Exception {
		
		boolean rateou = false;
		double totalFaturado = 0.0D;
		int qtdRat = 0;

		ResultSet rset = queRateio.executeQuery();
		while (rset.next()) {
			totalFaturado += rset.getDouble("VALOR");
			qtdRat++;
		}

		// A single source row is copied only when the parameter accepts single allocations;
		// otherwise nothing is written and false is returned.
		if ((qtdRat > 1) || ((qtdRat == 1) && (paramAceitarRateioUnico))) {
			BigDecimal codNat = null;
			BigDecimal codCenCus =  null;
			BigDecimal codProj =  null;
			BigDecimal codParc =  null;
			BigDecimal codSite =  null;
			BigDecimal codVeiculo = null;
			BigDecimal afericao = null;
			String tipoAfericao = null;
			double somaValor = 0.0D;
			double totalPercentual = 0.0D;

			boolean primeiraIteracao = true;
			
			rset = queRateio.executeQuery();
			while (rset.next()) {
				// The first row opens the first group without writing anything.
				if (primeiraIteracao) {
					codNat = rset.getBigDecimal("CODNAT");
					codCenCus = rset.getBigDecimal("CODCENCUS");
					codProj = rset.getBigDecimal("CODPROJ");
					codParc = rset.getBigDecimal("CODPARC");
					codSite = rset.getBigDecimal("CODSITE");
					somaValor = rset.getDouble("VALOR");
					
					if (paramRateioPorVeiculo) {
						codVeiculo = rset.getBigDecimal("CODVEICULO");
						afericao = rset.getBigDecimal("AFERICAO");
						tipoAfericao = rset.getString("TIPOAFERICAO");

						if (BigDecimalUtil.isEmpty(afericao))
							JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					}
					primeiraIteracao = false;
					continue;
				} else if (paramRateioPorVeiculo &&
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODVEICULO")).compareTo(BigDecimalUtil.getValueOrZero(codVeiculo)) == 0 &&
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODNAT")).compareTo(BigDecimalUtil.getValueOrZero(codNat)) == 0 &&
						(rset.getLong("CODCENCUS") == BigDecimalUtil.getValueOrZero(codCenCus).intValue()) && 
						(rset.getInt("CODPROJ") == BigDecimalUtil.getValueOrZero(codProj).intValue()) && 
						 (rset.getInt("CODPARC") == BigDecimalUtil.getValueOrZero(codParc).intValue()) &&
						 (rset.getInt("CODSITE") == BigDecimalUtil.getValueOrZero(codSite).intValue())) {

					// Rows in the same vehicle group must agree on TIPOAFERICAO, unless it is
					// empty.
					if (StringUtils.getEmptyAsNull(rset.getString("TIPOAFERICAO")) != null && !rset.getString("TIPOAFERICAO").equals(tipoAfericao)) {
						throw new Exception("Verifique os rateios dos títulos de origem. \n" +
									"Existe dois rateios iguais com tipo de aferição diferente, não sendo possível distribuir os rateios nos títulos de destino de forma correta.");
					}
					
					somaValor += rset.getDouble("VALOR");
					continue;

				} else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODNAT")).compareTo(BigDecimalUtil.getValueOrZero(codNat)) == 0 &&
						(rset.getLong("CODCENCUS") == BigDecimalUtil.getValueOrZero(codCenCus).intValue()) &&
						(rset.getInt("CODPROJ") == BigDecimalUtil.getValueOrZero(codProj).intValue()) && 
						(rset.getInt("CODPARC") == BigDecimalUtil.getValueOrZero(codParc).intValue()) &&
						(rset.getInt("CODSITE") == BigDecimalUtil.getValueOrZero(codSite).intValue())) {				
					somaValor += rset.getDouble("VALOR");
					continue;
				}

				BigDecimal percentual = BigDecimal.ZERO;
				// Example: values 300, 300 and 400 with keys A, A and B give a total of 1000, so A
				// becomes 60.000000 and B receives 100 - 60 = 40 below.
				if (totalFaturado > 0.0D) {
					percentual = BigDecimalUtil.getRounded(somaValor / totalFaturado * 100.0D, 6);
				}
				totalPercentual += percentual.doubleValue();

				// Writing happens when a new key shows up, so the group just closed is stored
				// before the new one starts.
				inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentual, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
				
				codNat = rset.getBigDecimal("CODNAT");
				codCenCus = rset.getBigDecimal("CODCENCUS");
				codProj = rset.getBigDecimal("CODPROJ");
				codParc = rset.getBigDecimal("CODPARC");
				codSite = rset.getBigDecimal("CODSITE");
				somaValor = rset.getDouble("VALOR");
				
				if (paramRateioPorVeiculo) {
					codVeiculo = rset.getBigDecimal("CODVEICULO");
					afericao = rset.getBigDecimal("AFERICAO");
					tipoAfericao = rset.getString("TIPOAFERICAO");
					
					if (BigDecimalUtil.isEmpty(afericao))
						JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
				}
			}

			// The last group takes the remainder, which also absorbs rounding; with a single row
			// it gets 100.
			BigDecimal percentualRateio = BigDecimalUtil.getRounded(100.0D - totalPercentual, 6);
			inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentualRateio, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
			rateou = true;
		}
		return rateou;
	}

	/**
	 * The helper is reused, but the current cabVO is loaded into it on every call, so it always
	 * works on the loaded note.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}

    /**
     * Protocol of a cancellation above tolerance, stored per NUNOTA in the context and copied to
     * NUMPROTOCESPONT and DHPROTOCESPONT.
     */
    public static class ProtocoloCancelamentoNfeAcimaTolerancia
    {
        String numeroProtocolo;
        Timestamp dataHoraProtocolo;

        public String getNumeroProtocolo()
        {
            return numeroProtocolo;
        }

        public void setNumeroProtocolo(String numeroProtocolo)
        {
            this.numeroProtocolo = numeroProtocolo;
        }

        public Timestamp getDataHoraProtocolo()
        {
            return dataHoraProtocolo;
        }

        public void setDataHoraProtocolo(Timestamp dataHoraProtocolo)
        {
            this.dataHoraProtocolo = dataHoraProtocolo;
        }
    }

	/**
	 * Creates the NotaCancelada row from the header, TOP and context. Throws if a row with this
	 * NUNOTA already exists, so a note number can be used in a cancellation only once.
	 */
	private void gravarNotaCancelada(CancelamentoNotaCtx cancelCtx) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuNota = cancelCtx.cabVO.asBigDecimal("NUNOTA");
		boolean ehCTe = ComercialUtils.ehCTE(cancelCtx.cabVO);
		boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);

		Collection canceladasEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[]{nuNota}));
		if ((canceladasEntity != null) && (!canceladasEntity.isEmpty()))
		 throw new Exception(new StringBuilder().append("Nro único da nota ").append(nuNota).append(" já utilizado em nota cancelada.").toString());
		DynamicVO notaCanceladaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("NotaCancelada");

		notaCanceladaVO.setProperty("CODEMP", this.cabVO.asBigDecimal("CODEMP"));
		notaCanceladaVO.setProperty("NUMNOTA", this.cabVO.asBigDecimal("NUMNOTA"));
		// A blank series is stored as a single space, the same rule buildCodMaq uses in its query,
		// so both look up the same rows.
		notaCanceladaVO.setProperty("SERIENOTA", StringUtils.getEmptyAsNull(this.cabVO.asString("SERIENOTA")) == null ? " " : this.cabVO.asString("SERIENOTA"));
		notaCanceladaVO.setProperty("DTNEG", this.cabVO.asTimestamp("DTNEG"));
		notaCanceladaVO.setProperty("DTFATUR", this.cabVO.asTimestamp("DTFATUR"));
		notaCanceladaVO.setProperty("DTMOV", this.cabVO.asTimestamp("DTMOV"));
		// A manual NFSe cancellation gets a fixed prefix before the user's reason.
		if ((ehNFSe) && (ComercialUtils.ehCancelamentoNFSeManual(this.cabVO)))
			notaCanceladaVO.setProperty("MOTCANCEL", new StringBuilder().append("Cancelamento não ocorreu via web-services, realizado diretamente na prefeitura. ").append(cancelCtx.motivoCancelamento).toString());
		else
			notaCanceladaVO.setProperty("MOTCANCEL", cancelCtx.motivoCancelamento);
		notaCanceladaVO.setProperty("ATUALLIVFIS", this.topVO.asString("ATUALLIVFIS"));

		// The web-service result goes to the CT-e columns for CT-e and to the general columns
		// otherwise.
		if (cancelCtx.resultadoCancelNFe != null)
			if (ehCTe)
			{
				notaCanceladaVO.setProperty("NUMPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getNroProtocolo());
				notaCanceladaVO.setProperty("DHPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
			}
			else
			{
				notaCanceladaVO.setProperty("NUMPROTOCCAN", cancelCtx.resultadoCancelNFe.getNroProtocolo());
				notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
			}
		notaCanceladaVO.setProperty("ATUALLIVISS", this.topVO.asString("ATUALLIVISS"));
		notaCanceladaVO.setProperty("CODPARC", this.cabVO.asBigDecimal("CODPARC"));
		notaCanceladaVO.setProperty("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
		// Cancellation time is the server clock at the moment of writing.
		notaCanceladaVO.setProperty("DTCANC", new Timestamp(System.currentTimeMillis()));
		notaCanceladaVO.setProperty("CODMODDOC", this.topVO.asBigDecimal("CODMODDOC"));
		notaCanceladaVO.setProperty("NUNOTASUB", this.cabVO.asBigDecimal("NUNOTASUB"));

		notaCanceladaVO.setProperty("CHAVENFE", this.cabVO.asString("CHAVENFE"));
		notaCanceladaVO.setProperty("NUMPROTOCNFE", this.cabVO.asString("NUMPROTOC"));
		notaCanceladaVO.setProperty("DHPROTOCNFE", this.cabVO.asTimestamp("DHPROTOC"));
		notaCanceladaVO.setProperty("TPEMISNFE", this.cabVO.asBigDecimal("TPEMISNFE"));
		notaCanceladaVO.setProperty("NUMREGDPEC", this.cabVO.getProperty("NUMREGDPEC"));
		notaCanceladaVO.setProperty("DHREGDPEC", this.cabVO.getProperty("DHREGDPEC"));

		notaCanceladaVO.setProperty("CHAVECTE", this.cabVO.asString("CHAVECTE"));
		notaCanceladaVO.setProperty("NUMPROTOCCTE", this.cabVO.asString("NUMPROTOCCTE"));
		notaCanceladaVO.setProperty("DHPROTOCCTE", this.cabVO.asTimestamp("DHPROTOCCTE"));
		notaCanceladaVO.setProperty("TPEMISCTE", this.cabVO.asBigDecimal("TPEMISCTE"));

		notaCanceladaVO.setProperty("NROREDZ", this.cabVO.asBigDecimal("NROREDZ"));
		BigDecimal codMaq = this.cabVO.asBigDecimal("CODMAQ");
		// For NFSe from this provider, CODMAQ is replaced by one below the lowest already used for
		// the same number.
		if ((ehNFSe) && (NFSeHelpper.isProvedorETransparencia(this.cabVO.asDymamicVO("Empresa"))))
			codMaq = buildCodMaq();
		notaCanceladaVO.setProperty("CODMAQ", codMaq);
		notaCanceladaVO.setProperty("NUMCF", this.cabVO.asBigDecimalOrZero("NUMCF"));

		notaCanceladaVO.setProperty("VLRNOTA", this.cabVO.asBigDecimal("VLRNOTA"));
		notaCanceladaVO.setProperty("NUMNFSE", this.cabVO.asString("NUMNFSE"));

		ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento(nuNota);
		
		if (protocolo != null)
		{
			String numeroProtocolo = protocolo.getNumeroProtocolo();
			if (!StringUtils.isEmpty(numeroProtocolo))
			{
				notaCanceladaVO.setProperty("NUMPROTOCESPONT", numeroProtocolo);
			}
			
			Timestamp dataHoraProtocolo = protocolo.getDataHoraProtocolo();
			if (dataHoraProtocolo != null)
			{
				notaCanceladaVO.setProperty("DHPROTOCESPONT", dataHoraProtocolo);
			}
		}
		
		if (ehCTe)
			notaCanceladaVO.setProperty("TPAMBCTE", this.cabVO.asString("TPAMBCTE"));
		if (ehNFSe)
		{
			notaCanceladaVO.setProperty("TPAMBNFSE", this.cabVO.asString("TPAMBNFSE"));
			// Without a type from the context, it keeps the "with value limit" type when the note
			// has it and falls back to plain web service otherwise; manual cancellations then
			// override it from the context.
			if (cancelCtx.getTipoCancelamentoNFSe() == null)
				notaCanceladaVO.setProperty("TIPCANCNFSE", TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue().equals(ComercialUtils.getTipoCancelamentoNFSe(this.cabVO)) ? TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue() : TipoCancelamentoNFSe.VIA_WEB_SERVICE.getValue());
			if (ComercialUtils.ehCancelamentoNFSeManual(this.cabVO))
			{
				if (cancelCtx.getTipoCancelamentoNFSe() != null)
					notaCanceladaVO.setProperty("TIPCANCNFSE", cancelCtx.getTipoCancelamentoNFSe().getValue());
				if (cancelCtx.getDtCancelamentoPrefeitura() != null)
					notaCanceladaVO.setProperty("DHCANCPREFNFSE", cancelCtx.getDtCancelamentoPrefeitura());
				if (cancelCtx.getProtocoloPrefeitura() != null)
					notaCanceladaVO.setProperty("PROTCANCNFSE", cancelCtx.getProtocoloPrefeitura());
			}
		}
		dwfEntityFacade.createEntity("NotaCancelada", (EntityVO)notaCanceladaVO);
	}

	/**
	 * Casts assume each parameter holds the type shown. EDITMPSOMPRECO is read from
	 * ParametroSistema directly, and a missing row leaves the flag false.
	 */
	private void inicializaParametros() throws Exception
	{
		paramAceitaDescontoEmProduto = (Boolean)MGECoreParameter.getParameter("com.aceita.desconto.produto");
		paramUsaDescontoBonificacao = (Boolean)MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
		paramUsaLiberacaoLimites = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");
		paramDistribuiDescontoConfNota = (Boolean)MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
		paramDistribuiJuros = (Boolean)MGECoreParameter.getParameter("com.dist.juros.produtos");
		paramAceitarDescontoNotaTroca = (Boolean)MGECoreParameter.getParameter("com.aceitar.desconto.nota.de.troca");
		paramValidaDescMaximo = ((BigDecimal)MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
		paramAliqDesc = ((BigDecimal)MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
		paramArredondaDesconto2CasasDecimais = (Boolean)MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
		paramNatDespISSRetido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.natureza.despesa.iss.retido")).intValue();
		paramNatRecISSRetido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.natureza.receita.iss.retido")).intValue();
		paramRecalculaPrecoAlteraTipNeg = ((BigDecimal)MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
		paramDistribuiPercDescontoMax = (Boolean)MGECoreParameter.getParameter("com.distribui.perc.desc.maximo.promo");
		paramDistribuiPercDescontoMaxPromo = (Boolean)MGECoreParameter.getParameter("com.distribui.perc.desc.maximo");
		paramDistDescNFE = (Boolean)MGECoreParameter.getParameter("com.dist.descontos.nfe");
		paramValidaDescontoMaximoTipoNegociacao = (Boolean)MGECoreParameter.getParameter("com.valida.desconto.maximo.promocao");
		paramCodTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		paramNatDevolucao = ((BigDecimal)MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();
		paramAceitarRateioUnico = MGECoreParameter.getParameterAsBoolean("mgecom.aceitar.rateio.unico");
		paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");

		try
		{
			DynamicVO paramSomaPrecoMPVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
			this.paramEditMPSomaApenasKit = (paramSomaPrecoMPVO.asInt("INTEIRO") == 1);
		}
		catch (FinderException e)
		{
			// parametro nao cadastrado: mantem o valor padrao
		}
	}

	/**
	 * Must run after every change of cabVO, because the cached relations and ehVenda follow it.
	 * Clearing the lists means warnings from a previous note are lost.
	 */
	private void inicializaVariaveis()
	{
		this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = this.cabVO.asDymamicVO("TipoNegociacao");
		this.parcVO = this.cabVO.asDymamicVO("Parceiro");

		this.ehVenda = ("P-V-D".indexOf(this.cabVO.asString("TIPMOV")) != -1);

		this.usaDescontoBonificacao = ((this.paramUsaDescontoBonificacao) && (this.ehVenda));
		this.mensagens.clear();
		this.liberacoesSolicitadas.clear();
	}

	private void inserirRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal codParc, BigDecimal codSite, BigDecimal percentual, String origem, Collection<BigDecimal> destinos, BigDecimal codVeiculo, BigDecimal afericao, String tipoAfericao) throws Exception
	{
		// With no destinations there is nothing to write.
		if (destinos.isEmpty())
			return;

		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());

		// Vehicle allocation uses its own entity plus the vehicle, gauging and gauging type
		// columns.
		String entityName = "RateioRecDesp";
		if (this.paramRateioPorVeiculo)
			entityName = "RateioVeiculo";

		// The same code set and percentage are written for every destination.
		for (BigDecimal numUnico : destinos)
		{
			DynamicVO ratVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance(entityName);

			ratVO.setProperty("CODUSU", codUsu);
			ratVO.setProperty("DTALTER", dtAlter);
			ratVO.setProperty("ORIGEM", origem);

			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", codNat);
			ratVO.setProperty("CODCENCUS", codCenCus);
			ratVO.setProperty("CODPROJ", codProj);
			ratVO.setProperty("CODPARC", codParc);
			ratVO.setProperty("CODSITE", codSite);
			ratVO.setProperty("CODCTACTB", null);
			ratVO.setProperty("PERCRATEIO", percentual);
			if (this.paramRateioPorVeiculo)
			{
				ratVO.setProperty("CODVEICULO", codVeiculo);
				ratVO.setProperty("AFERICAO", afericao);
				ratVO.setProperty("TIPOAFERICAO", tipoAfericao);
			}
			this.dwfEntityFacade.createEntity(entityName, (EntityVO)ratVO);
		}
	}

	private boolean ehNotaPreVenda(DynamicVO cabVO)
	{
		// All three must hold: a positive parameter, series "PV", and the parameter's TOP.
		if ((this.paramCodTopPreVenda > 0) && ("PV".equals(cabVO.asString("SERIENOTA"))) && (cabVO.asInt("CODTIPOPER") == this.paramCodTopPreVenda))
			return true;

		return false;
	}

	private boolean ehDevolucaoDeVenda()
	{
		if ((this.cabVO != null) && ("D".equals(this.cabVO.asString("TIPMOV"))))
			return true;

		return false;
	}

    /**
     * Checks, in order: substitute note, reload, pre-sale, status and number, WMS entry stock,
     * renegotiated or paid finance, cash movements, TOP restrictions, then NF-e or CT-e rules. It
     * may trim the cancellation reason in the context to the column size.
     */
    private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx) throws Exception {

        BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");

        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
        boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse",Boolean.FALSE);
        boolean notaSendoCanceladaNormalmente = !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaSendoSubstituida", Boolean.FALSE);
        String prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";

        // A substitute note can be cancelled only while it is itself being replaced or while
        // substitution is being validated.
        if (!validandoSubstituicaoNfse && ehNotaSubstituta && notaSendoCanceladaNormalmente)
            throw new Exception(prefixoSubstituta +"A nota "+cabVO.asBigDecimal("NUNOTA")+" é uma nota substituta e não pode ser cancelada.");

        //A nota é sempre recarregada do banco antes das validações.
        try {
            // Reloaded so every check below sees committed data; topVO and the other cached VOs
            // are not refreshed.
            cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[]{cabVO.asBigDecimal("NUNOTA")});
        } catch (FinderException e) {
            throw new IllegalStateException( "Nota " + cabVO.asBigDecimal("NUNOTA") + " não encontrada, alguém alterou enquanto você digitava." );
        }

        if (ehNotaPreVenda(cabVO))
            throw new IllegalStateException( "Por determinação da SEFAZ é vedado o cancelamento da nota " + cabVO.asBigDecimal("NUNOTA") + ", pois ela é uma Pré-Venda");


        boolean ehPacoteRemessa = ehPacoteRemessa(cabVO);

        // Package notes skip the status and number checks; every other note must be confirmed
        // ("L") and numbered.
        if (!ehPacoteRemessa) {
            if (!"L".equals(cabVO.asString("STATUSNOTA")))
                throw new IllegalStateException("Não pode cancelar, não foi confirmada ainda.");

            if (cabVO.asInt("NUMNOTA") == 0)
                throw new IllegalStateException("Não pode cancelar com a numeração igual a ZERO.");
        }
        // Entry notes may stop here for WMS confirmation.
        if ("E".equals(cabVO.asString("TIPMOV")))
            validaOcorrenciaEstoqueWMS();

        Collection financeirosRenegociados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NURENEG is not NULL", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        if (!financeirosRenegociados.isEmpty())
            throw new Exception(( prefixoSubstituta + "O Financeiro foi renegociado. A nota não pode ser cancelada."));

        // Paid titles block the cancellation, except provisions (PROVISAO 'S').
        Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinder( new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL AND this.PROVISAO <> 'S'", new Object[]{cabVO.asBigDecimal("NUNOTA")}) );

        if (financeiros != null && !financeiros.isEmpty()) throw new Exception(prefixoSubstituta + "Financeiro baixado, nota não pode ser cancelada.");

        Collection movsCaixa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentacaoCaixa", "this.NROUNICO = ? AND this.ORIGEM = ?", new Object[]{cabVO.asBigDecimal("NUNOTA"), "E",}));
        boolean temMovimentoCaixa = movsCaixa != null && !movsCaixa.isEmpty();

        // Cash movements of origin "E" block anyone who is not a stock manager.
        if ( !ComercialUtils.isGerenteEstoque(cancelCtx.codUsuLogado) && temMovimentoCaixa)
            throw new Exception( "A nota " + cabVO.asBigDecimal("NUNOTA") + " possui movimentações de caixa. Pode ser excluída somente pelo gerente." );

        RestricaoTopUtil.validarRestricaoExcecao(cabVO, cancelCtx.codUsuLogado);

        // Only for ATUALLIVFIS "E", the reason is cut to the MOTCANCEL column size so the insert
        // in gravarNotaCancelada fits.
        if ("E".equals(topVO.asString("ATUALLIVFIS"))) {
            EntityDAO daoNotaCanc = dwfEntityFacade.getDAOInstance("NotaCancelada");
            EntityPropertyDescriptor motCancelField = (EntityPropertyDescriptor)daoNotaCanc.getSQLProvider().getAllFieldsByName().get("MOTCANCEL");
            cancelCtx.motivoCancelamento = StringUtils.left(cancelCtx.motivoCancelamento, motCancelField.getColumnMetadata().getColumnSize());
        }

        if (ComercialUtils.ehNFE(cabVO)) {
            ServicosNFeHelper2.validarCancelamentoNFE(cancelCtx);
        } else if (ComercialUtils.ehCTE(cabVO)) {
            ServicosCTeHelper.validarCancelamentoNFE(cancelCtx);
        }
    }

    /**
     * When the note has WMS stock occurrences and the session flag has not confirmed it, it sends
     * a client event with NUNOTA and throws. cancelarNotasBatch catches that exception without
     * recording an acompanhamento.
     */
    private void validaOcorrenciaEstoqueWMS() throws Exception {

        JdbcWrapper jdbc = null;

        try {

            jdbc = dwfEntityFacade.getJdbcWrapper();

            if (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
                Element notaDevolucaoWMS = new Element("notaDevolucaoWMS");
                notaDevolucaoWMS.addContent(new Element("NUNOTA").addContent(cabVO.asBigDecimal("NUNOTA").toString()));
                boolean podeCancelarNotaDevolucaoWMS = JapeSession.getPropertyAsBoolean("confirmacao.cancelar.nota.devolucao.WMS", false);
                if (!podeCancelarNotaDevolucaoWMS) {
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.modelcore.comercial.cancela.nota.devolucao.wms", notaDevolucaoWMS);

                    throw new DevolucaoCompraWMSException();
                }
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);

        }
    }

    /**
     * Any row in TGFNMDFE for the note blocks the cancellation. The caller's JDBC session is used,
     * and only the result set is closed here.
     */
    @SuppressWarnings("unused")
    private void barraCancelamentoSeVinculadaMDFe(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

        NativeSql queMDFeAprovado = new NativeSql(jdbc);
        queMDFeAprovado.appendSql("SELECT 1 FROM TGFNMDFE WHERE NUNOTA = :NUNOTA");
        queMDFeAprovado.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;

        try {

            rset = queMDFeAprovado.executeQuery();

            if (rset.next())
                throw new Exception("Não foi possível cancelar a NF-e porque ela está vinculada a um MDF-e.");

        } finally {

            JdbcUtils.closeResultSet(rset);

        }

    }

    /**
     * A note generated from a remessa (NUREM > 0) with a TGFVAR row linking it to that remessa
     * must wait until the remessa is cancelled.
     */
    private void barraCancelamentoSeOrigemRemessa( CancelamentoNotaCtx cancelCtx ) throws Exception
    {
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            if (cabVO.asInt("NUREM") > 0) { // Significa que vem de remessa

                BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                BigDecimal nuRem  = cabVO.asBigDecimal("NUREM");

                NativeSql sqlVar = new NativeSql(jdbc);
                sqlVar.appendSql("SELECT 1 FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND NUNOTA = :NUREM");
                sqlVar.setNamedParameter("NUNOTA", nuNota);
                sqlVar.setNamedParameter("NUREM", nuRem);

                ResultSet rset = null;

                try {

                    rset = sqlVar.executeQuery();

                    if (rset.next()) {

                        String msg = "Nota " + nuNota + " não pode ser cancelada,";
                        msg += "a nota de remessa " + nuRem + " deve ser cancelada primeiro!";

                        throw new IllegalArgumentException(msg);

                    }

                } finally {

                    JdbcUtils.closeResultSet(rset);

                }

            }

        } finally {

            JdbcWrapper.closeSession(jdbc);

        }

    }

    // Validar Desconto Máximo por Tipo de Negociação
    private void validarDescMaxTipoNeg(BigDecimal descDif, BigDecimal prodCurDescDistribuido, BigDecimal servCurDescDistribuido, BigDecimal descTot) throws Exception {

        // Compares the header discount with DESCMAX of the negotiation type applied to a total
        // built from the SQL sums and header charges. It warns, throws or files an event 1 request
        // depending on the parameters. The descTot argument is overwritten, and pending event 1
        // requests are removed unless a new one was filed.
        JdbcWrapper jdbc = null;

        boolean removerSolicitacoes = true;

        try {
            // Skipped when the parameter is off or DESCMAX is null or negative; DESCMAX 0 is still
            // checked.
            if (paramValidaDescontoMaximoTipoNegociacao && tpvVO.getProperty("DESCMAX") != null && tpvVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) >= 0) {

                jdbc = dwfEntityFacade.getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbc);

                sql.loadSql(this.getClass(), "queSomaITEDesc.sql");

                // The flags select which items the SQL counts, and the removed comment markers
                // switch optional blocks of the query on.
                sql.setNamedParameter("APENASDESCPERMITIDO", paramDistribuiDescontoConfNota ? "S" : "N");
                sql.setNamedParameter("COMKIT", paramEditMPSomaApenasKit ? "S" : "N");
                String consideraPromocao = (paramValidaDescMaximo != 3) ? "S" : "N";
                sql.setNamedParameter("COMPROMOCAO", consideraPromocao);

                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                if (paramDistribuiDescontoConfNota) {
                    if (paramEditMPSomaApenasKit) {
                        sql.removeSQLComment("BLOCO_CHECAR_TGFVAR");
                    } else {
                        sql.removeSQLComment("BLOCO_EXCETO_MPS");
                    }
                }

                ResultSet rset = sql.executeQuery();

                BigDecimal soma = BigDecimal.ZERO;
                BigDecimal somaPreco = BigDecimal.ZERO;
                if (rset.next()) {

                    soma = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMA"));
                    somaPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAPRECO"));

                }

                descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
                BigDecimal curTotalNota;

                // Without promotional price sums, a positive SOMA adds VLRDESCTOTITEM to both
                // discount and base. With nothing summed, any header discount is refused.
                // Otherwise the base is SOMAPRECO and SOMAPRECO - SOMA joins the discount, for
                // example 1000, 950 and header 20 give 70.
                if (somaPreco.doubleValue() == 0) {

                    if (soma.doubleValue() > 0) {
                        descTot = BigDecimalUtil.getRounded(descTot.add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"), BigDecimalUtil.MATH_CTX), 2);
                        curTotalNota = BigDecimalUtil.getRounded(soma, 2).add(cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
                    } else {

                        curTotalNota = BigDecimal.ZERO;

                        if (descTot.doubleValue() > 0) // Existe desconto na nota.
                            throw new Exception("Esta nota não tem produtos que estejam fora da promoção para poder dar desconto.");
                    }
                } else {
                    curTotalNota = BigDecimalUtil.getRounded(somaPreco, 2);
                    descTot = BigDecimalUtil.getRounded(descTot.add(somaPreco.subtract(soma, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX), 2);
                }

                // Insurance, VLRDESTAQUE and interest always count; packaging and its IPI count
                // when TIPIPIEMB is "I", and freight when TIPFRETE is "S".
                curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("VLRSEG")).add(cabVO.asBigDecimalOrZero("VLRDESTAQUE")).add(cabVO.asBigDecimalOrZero("VLRJURO"));

                if ("I".equals(cabVO.asString("TIPIPIEMB")))
                    curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("IPIEMB")).add(cabVO.asBigDecimalOrZero("VLREMB"));

                //Inclusão do valor do frete
                if ("S".equals(cabVO.asString("TIPFRETE"))) {
                    curTotalNota = curTotalNota.add(cabVO.asBigDecimalOrZero("VLRFRETE"));
                }

                // The ICMS difference is ignored for classification "C", when the aliquot
                // parameter is 0, or when the CFOP is not out of state.
                if ("C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("NUNOTA"), topVO, parcVO))) {
                    descDif = BigDecimal.ZERO;
                } else if (paramAliqDesc == 0) {
                    descDif = BigDecimal.ZERO;
                } else if (!getImpostosHelpper().getCFOForaEstado())
                    descDif = BigDecimal.ZERO;

                BigDecimal descMax = BigDecimal.ZERO;

                // Example: a base of 1000 with DESCMAX 5 gives 50 plus descDif; a zero base leaves
                // the limit at 0.
                if (curTotalNota.doubleValue() != 0)
                    descMax = BigDecimalUtil.getRounded(curTotalNota.multiply(tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)), 2).add(descDif);

                // Discount already spread to items is taken off, so only the rest counts against
                // the limit.
                if (paramDistribuiDescontoConfNota) {
                    descTot = descTot.subtract(BigDecimalUtil.getValueOrZero(prodCurDescDistribuido).abs()).subtract(BigDecimalUtil.getValueOrZero(servCurDescDistribuido).abs());
                }

                if (descTot.doubleValue() > descMax.doubleValue()) {

                    // Desconto da nota acima do desconto máximo permitido pelo tipo de negociação
                    DecimalFormat df = new DecimalFormat("#,###,##0.00");

                    StringBuffer msg = new StringBuffer();

                    msg.append("Desconto acima do permitido no tipo de negociação!!\n\n");
                    msg.append("Desconto: ").append(df.format(descTot)).append("\n");
                    msg.append("Limite permitido: ").append(df.format(descMax));

                    // Mode 1 warns, no limit releases means an exception, and otherwise an event 1
                    // request is filed.
                    if (paramValidaDescMaximo == 1) {

                        mensagens.add(msg.toString());

                    } else if (!paramUsaLiberacaoLimites) {

                        throw new Exception(msg.toString());

                    } else {

                        removerSolicitacoes = false;

                        LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 1, BigDecimal.ZERO);
                        ls.setVlrLimite(descMax);
                        ls.setVlrAtual(descTot);
                        ls.setVlrTotal(curTotalNota);
                        ls.setLiberador(BigDecimal.ZERO);
                        ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                        LiberacaoAlcadaHelper.processarLiberacao(ls);

                        if (ls.isPendente())
                            liberacoesSolicitadas.add(ls);

                    }
                }
            }

            // Skipped only after a request was filed, so a request still needed is not removed.
            if (removerSolicitacoes) {
                LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    // Validar Desconto Máximo por Fórmula
    private void validarFormulaDescMaxTipoNegociacao(BigDecimal totalProdutos, BigDecimal totalServicos, BigDecimal descTotal) throws Exception {

        // Checks the discount against the negotiation type formula when the type has one; mode 1
        // warns, any other mode files an event 21 request.
        boolean apagarSolicitacao = true;

        if (tpvVO.asInt("CODFORMDESCMAX") != 0) {

            BigDecimal descMax = avaliaFormulaDescontoMaximo();

            if (descTotal.compareTo(descMax) > 0) {

                if (paramValidaDescMaximo == 1) {

                    mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");

                } else {

                    apagarSolicitacao = false;

                    LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 21, BigDecimal.ZERO);

                    BigDecimal totalNota = totalProdutos.add(totalServicos);
                    // Table totals are used as the reference, with VLRNOTA when they are zero.
                    if (totalNota.compareTo(BigDecimal.ZERO) == 0)
                        totalNota = cabVO.asBigDecimal("VLRNOTA");

                    ls.setVlrLimite(descMax);
                    ls.setVlrAtual(descTotal);
                    ls.setVlrTotal(totalNota);
                    ls.setDescricao("");
                    ls.setLiberador(BigDecimal.ZERO);
                    ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                    LiberacaoAlcadaHelper.processarLiberacao(ls);

                    if (ls.isPendente())
                        liberacoesSolicitadas.add(ls);

                }
            }
        }

        // Pending event 21 requests are removed whenever no new one was filed.
        if (apagarSolicitacao) {
            LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 21);
        }
    }

	/**
	 * Carries the user, reason, note being processed, NF-e result, WMS data, above-tolerance
	 * protocols and manual NFSe data. The fields are package level so this class sets them
	 * directly.
	 */
	public static class CancelamentoNotaCtx {
		BigDecimal codUsuLogado;
		DynamicVO cabVO;
		ServicosNFeHelper.ResultadoCancelamentoNFe resultadoCancelNFe;
		String motivoCancelamento;

		boolean geraRecebimentoWMS;
		BigDecimal docaRecebimentoWMS;
		Timestamp dtRecebimentoWMS;

		private Map<BigDecimal, ProtocoloCancelamentoNfeAcimaTolerancia> protocoloCancelamento;

		TipoCancelamentoNFSe tipoCancelamentoNFSe;

		Timestamp dtCancelamentoPrefeitura;
		String protocoloPrefeitura;

		/**
		 * The protocol map starts empty; addProtocoloCancelamento fills it by NUNOTA.
		 */
		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;

			protocoloCancelamento = new HashMap<BigDecimal, CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia>();
		}

		public DynamicVO cabVO() {
			return cabVO;
		}

		public BigDecimal getCodUsuLogado() {
			return codUsuLogado;
		}

		public ServicosNFeHelper.ResultadoCancelamentoNFe getResultadoCancelamentoNFe() {
			return this.resultadoCancelNFe;
		}

		public String motivoCancelamento() {
			return this.motivoCancelamento;
		}

		public void setResultadoCancelamentoNFe(ServicosNFeHelper.ResultadoCancelamentoNFe cancelamentoNFe) {
			this.resultadoCancelNFe = cancelamentoNFe;
		}

		public void addProtocoloCancelamento(BigDecimal nuNota, ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento) {
			this.protocoloCancelamento.put(nuNota, protocoloCancelamento);
		}

		/**
		 * Reads the NUNOTA of cabVO, so cabVO must be set first.
		 */
		public ProtocoloCancelamentoNfeAcimaTolerancia getProtocoloCancelamento() {
			return getProtocoloCancelamento(cabVO.asBigDecimal("NUNOTA"));
		}

		public ProtocoloCancelamentoNfeAcimaTolerancia getProtocoloCancelamento(BigDecimal nuNota) {
			return this.protocoloCancelamento.get(nuNota);
		}

		public void setDocaRecebimentoWMS(BigDecimal docaRecebimentoWMS) {
			this.docaRecebimentoWMS = docaRecebimentoWMS;
		}

		public void setDtRecebimentoWMS(Timestamp dtRecebimentoWMS) {
			this.dtRecebimentoWMS = dtRecebimentoWMS;
		}

		public void setGeraRecebimentoWMS(boolean geraRecebimentoWMS) {
			this.geraRecebimentoWMS = geraRecebimentoWMS;
		}

		public TipoCancelamentoNFSe getTipoCancelamentoNFSe() {
			return tipoCancelamentoNFSe;
		}

		public void setTipoCancelamentoNFSe(TipoCancelamentoNFSe tipoCancelamentoNFSe) {
			this.tipoCancelamentoNFSe = tipoCancelamentoNFSe;
		}

		public Timestamp getDtCancelamentoPrefeitura() {
			return dtCancelamentoPrefeitura;
		}

		public void setDtCancelamentoPrefeitura(Timestamp dtCancelamentoPrefeitura) {
			this.dtCancelamentoPrefeitura = dtCancelamentoPrefeitura;
		}

		public String getProtocoloPrefeitura() {
			return protocoloPrefeitura;
		}

		public void setProtocoloPrefeitura(String protocoloPrefeitura) {
			this.protocoloPrefeitura = protocoloPrefeitura;
		}
	}

/**
 * Cancels each note on its own and keeps going after failures. It returns an element with
 * totalNotasCanceladas and, when any note failed or was only adjusted, an acompanhamentos child
 * listing those notes.
 */
@SuppressWarnings("unchecked")
	public Element cancelarNotasBatch(Collection<BigDecimal> numerosNotas, CancelamentoNotaCtx ctx) {
		Element resultadoCancelamento = new Element("resultadoCancelamento");
		int totalNotasCanceladas = 0;
		
		Element acompanhamentos = new Element("acompanhamentos");
		for (BigDecimal nunota : numerosNotas) {
			try {
				inicializaNota(nunota);
				// Each note loads first, so the shared instance state always matches the note
				// being cancelled.
				totalNotasCanceladas += cancelarNota(ctx, acompanhamentos);
			} catch (DevolucaoCompraWMSException e) {
				// exceção ignorada
			} catch (Exception e) {
				// After a failure, the note is dropped from the above-tolerance client event so
				// the client is not asked to confirm it.
				e.printStackTrace();

				// remove a nota do evento de cliente de cancelamento acima da tolerância

				Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
				if (cancelamento!=null) {
					List notas = cancelamento.getChildren("nota");
					for (int i = 0; i < notas.size(); i++) {
						Element nota = (Element) notas.get(i);
						BigDecimal nunotaEvent = new BigDecimal(nota.getAttributeValue("nuNota"));
						if (nunotaEvent.equals(nunota)) {
							// The index steps back after a removal so the next child, which slides
							// into this position, is not skipped.
							notas.remove(i--);
						}
					}

					// The event is removed once no notes remain in it.
					if (notas.size() == 0) {
						ServiceContext.getCurrent().removeClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					}
				}

				// The failure message is stored as an acompanhamento; if storing fails, that error
				// is only printed.
				try {
					adicionaAcompanhamento(nunota, e.getMessage());
					Element nota = new Element("nunota");
					nota.setText(nunota.toString());
					acompanhamentos.addContent(nota);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);
		// acompanhamentos is attached only when it lists at least one note.
		if (acompanhamentos.getChildren("nunota").size() > 0) {
			resultadoCancelamento.addContent(acompanhamentos);
		}
		
		return resultadoCancelamento;
	}

	private void adicionaAcompanhamento(final BigDecimal numeroUnicoNota, final String ocorrencia) throws Exception, PersistenceException {
		// Runs in a transaction on the topmost session handle, so the record is written apart from
		// any block still open.
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				long now = System.currentTimeMillis();

				DynamicVO acompNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

				acompNotaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);

				acompNotaVO.setProperty("NUNOTA", numeroUnicoNota);

				// DHOCOR keeps only the date, and HRACT holds the time of day as a number from the
				// same instant.
				acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));

				acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

				acompNotaVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));

				acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);

				dwfEntityFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
			}
		});
	}

	private void ignorarKit() {
		this.ignorarKit = true;
	}

	private void ratearKit(DynamicVO itemVO) throws Exception {
		SuporteKitHelper suporteKitHelper = new SuporteKitHelper(itemVO);
		suporteKitHelper.ratearKit();
	}

	/**
	 * Item filter for discount spreading: it leaves out services and promotions. In kit mode it
	 * also leaves out items that are the origin of variation rows in the same note; otherwise it
	 * leaves out USOPROD 'D'.
	 */
	private FinderWrapper getFinderItemNota() {
		StringBuffer sb = new StringBuffer();
		sb.append("this.NUNOTA = ? AND this.USOPROD <> 'S' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)");

		if (ignorarKit) {
			sb.append(" AND NOT EXISTS (SELECT V.NUNOTA FROM TGFVAR V WHERE V.NUNOTA = this.NUNOTA AND V.NUNOTAORIG = this.NUNOTA AND V.SEQUENCIAORIG = this.SEQUENCIA) ");
		} else {
			sb.append(" AND this.USOPROD <> 'D' ");
		}

		return new FinderWrapper("ItemNota", sb.toString(), new Object[] { this.cabVO.asBigDecimal("NUNOTA") });
	}

	/**
	 * Applies the VLRDESC and PERCDESC values returned by the SQL file to each listed item, with
	 * null read as zero.
	 */
	private void atualizarDescontoKit() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet queSomaDescKitRset = null;
		
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSomaDescKit = new NativeSql(jdbcWrapper);
			queSomaDescKit.loadSql(getClass(), "CentralCabecalhoNota_queSomaDescKit.sql");
			queSomaDescKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			
			queSomaDescKitRset = queSomaDescKit.executeQuery();
			
			while (queSomaDescKitRset.next()) {
				PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { queSomaDescKitRset.getBigDecimal("NUNOTA"), queSomaDescKitRset.getBigDecimal("SEQUENCIA") });
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("VLRDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("VLRDESC")));
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getValueOrZero(queSomaDescKitRset.getBigDecimal("PERCDESC")));
				
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		} finally {
			JdbcUtils.closeResultSet(queSomaDescKitRset);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Looks at cancelled notes with the same company, series, number and date. When any exist, it
	 * returns one below their smallest CODMAQ, for example -3 gives -4; otherwise it keeps the
	 * header's CODMAQ.
	 */
	private BigDecimal buildCodMaq() throws Exception {
		BigDecimal result = this.cabVO.asBigDecimal("CODMAQ");
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1), MIN(CODMAQ) ");
			sql.appendSql("FROM TGFCAN ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("SERIENOTA = :SERIENOTA AND ");
			sql.appendSql("NUMNOTA = :NUMNOTA AND ");
			sql.appendSql("DTNEG = :DTNEG");

			sql.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("SERIENOTA", StringUtils.isEmpty(cabVO.asString("SERIENOTA")) ? " " : cabVO.asString("SERIENOTA"));
			sql.setNamedParameter("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

			ResultSet rset = sql.executeQuery();
			if (rset.next() && rset.getInt(1) > 0) {
				BigDecimal maxCodMaq = rset.getBigDecimal(2);
				
				if (maxCodMaq != null) {
					// negate, add 1, negate gives the minimum minus 1.
					maxCodMaq = maxCodMaq.negate();
					result = maxCodMaq.add(BigDecimal.ONE).negate();
				}
			}
			
			rset.close();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	/**
	 * Indica se há mais de uma nota de entrada com ocorrência de estoque vinda do WMS.
	 * 
	 * @param nuNotas
	 * @return true/false
	 * @throws Exception
	 */
	public boolean validacaoMultiplasNotasDevolucaoWMS(Collection<BigDecimal> nuNotas) throws Exception {
		// Counts entry notes with WMS stock occurrences and reports true only when more than one
		// is found; a missing note throws.
		JdbcWrapper jdbc = null;
		int qtdNotaDevolucaoWMS = 0;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();

			for (BigDecimal nuNota : nuNotas) {
				DynamicVO cabVO = null;

				try {
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

				} catch (javax.ejb.FinderException e) {
					throw new IllegalStateException(new StringBuilder("Nota ").append(nuNota).append(" não encontrada.").toString());
				}

				if ("E".equals(cabVO.asString("TIPMOV")) && WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
					qtdNotaDevolucaoWMS++;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		if (qtdNotaDevolucaoWMS > 1) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Cancela a nota informada, validando-a e concluindo o cancelamento com o contexto recebido.
	 * 
	 * @param nunota
	 * @param cancelCtx
	 * @throws Exception
	 */
	public void cancelamentoCTePeloXML(BigDecimal nunota, CancelamentoNotaCtx cancelCtx) throws Exception {
		// Unlike cancelarNota, this runs the checks and the conclusion directly, with no
		// simulation, external cancellation or retries, inside whatever transaction the caller has
		// open.
		inicializaNota(nunota);
		
		cancelCtx.cabVO = this.cabVO;

		validacoesBasicasCancelamento(cancelCtx);
		
		concluirCancelamento(this.cabVO, cancelCtx);
	}
}
