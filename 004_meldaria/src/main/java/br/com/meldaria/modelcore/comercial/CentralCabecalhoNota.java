/*
 * Applies the business rules for one commercial note header at a time: re-pricing after a change
 * of negotiation type, flex price adjustment, spreading the header discount, interest and
 * indemnity over the items, building cost allocations (rateio), checking discount limits with
 * approval requests, and cancelling notes. The constructor reads system parameters once.
 * inicializaNota loads the header with its operation type, negotiation type and partner, and
 * clears the collected messages and approval requests, so it must come before the other calls.
 * Cancellation validates, runs concluirCancelamento in a rolled-back trial, calls the electronic
 * document service, then commits concluirCancelamento with retries.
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
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import javax.naming.OperationNotSupportedException;
import org.jdom.Element;
import br.com.meldaria.jape.dao.JdbcWrapper;
import com.meldaria.util.SQLUtils;
import javax.ejb.FinderException;
import br.com.meldaria.jape.util.RowSet;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import java.sql.ResultSetMetaData;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.exceptions.CancelamentoNfceBaixaCxFechadoException;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.jape.PersistenceException;
import java.util.LinkedHashMap;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import java.text.DecimalFormat;
import br.com.meldaria.modelcore.comercial.exceptions.DevolucaoCompraWMSException;
import java.util.List;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;

public class CentralCabecalhoNota {

	/**
	 * Compared with paramRecalculaPrecoAlteraTipNeg. When that parameter equals 1, any change of
	 * negotiation type counts as needing a price recalculation, whatever the rates of the old and
	 * new types.
	 */
	private static final int RATEADO = 1;
	/**
	 * Used for the ratio divisions in the distribution routines (discount / total, tax / net
	 * value). Keeping 64 digits stops those intermediate coefficients from losing cents. The
	 * amounts written to items are rounded separately with getRounded, to 2 places or to the
	 * product's DECVLR.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Divisor that turns percentage fields such as DESCMAX and PERCDESC into fractions, and
	 * multiplier that turns a fraction back into a percentage.
	 */
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private static final int SEMPRE = 1;
	
	/**
	 * Approval requests that LiberacaoAlcadaHelper left pending during the validations.
	 * inicializaVariaveis empties this list whenever a different note is loaded, so callers must
	 * read it before switching notes.
	 */
	private Collection liberacoesSolicitadas;
	/**
	 * Warning texts, for example discount-over-limit notices when paramValidaDescMaximo is 1.
	 * Cleared together with liberacoesSolicitadas when another note is loaded.
	 */
	private Collection mensagens;
	/**
	 * Header of the note being processed. Almost every method reads it without a null check, so
	 * inicializaNota must set it first. validacoesBasicasCancelamento and the public
	 * concluirCancelamento also reassign it.
	 */
	private DynamicVO cabVO;
	/**
	 * Persistent entity for cabVO. It is left null when inicializaNota(DynamicVO) receives a VO
	 * whose NUNOTA has no stored row.
	 */
	private PersistentLocalEntity cabEntity;
	/**
	 * Partner VO reached through the header relation. avaliaFormulaDescontoMaximo and
	 * validarDescMaxTipoNeg read its region and city.
	 */
	private DynamicVO parcVO;
	/**
	 * Operation type (TOP) of the current header. Flags such as SOMASUBST, SOMARIPI, RATAUTPROD
	 * and ATUALLIVFIS decide several branches below.
	 */
	private DynamicVO topVO;
	/**
	 * Negotiation type of the current header. Supplies DESCMAX, CODFORMDESCMAX and the formula
	 * used to compute the maximum discount.
	 */
	private DynamicVO tpvVO;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Created lazily by getImpostosHelpper and reused. Each access reloads cabVO into it.
	 */
	private ImpostosHelpper impostosHelpper;
	/**
	 * True when the header TIPMOV is P, V or D. Set by inicializaVariaveis and read by
	 * distribuirJuroDescAutomatico.
	 */
	private boolean ehVenda;

	/**
	 * The param* fields below are read once by inicializaParametros in the constructor. A system
	 * parameter changed later has no effect on an instance that already exists.
	 */
	private boolean paramAceitaDescontoEmProduto;
	private boolean paramAceitarDescontoNotaTroca;
	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean paramDistDescNFE;
	private boolean paramDistribuiDescontoConfNota;
	private boolean paramDistribuiJuros;
	private boolean paramDistribuiPercDescontoMax;
	private boolean paramDistribuiPercDescontoMaxPromo;
	private boolean paramEditMPSomaApenasKit;
	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaLiberacaoLimites;
	/**
	 * Bonus discount switch for the current note. It combines paramUsaDescontoBonificacao with
	 * ehVenda and is recomputed on every note switch.
	 */
	private boolean usaDescontoBonificacao;
	private int paramAliqDesc;
	private int paramNatDespISSRetido;
	private int paramNatRecISSRetido;
	private int paramNatDevolucao;
	private int paramRecalculaPrecoAlteraTipNeg;
	/**
	 * 0: não valida; 1: apenas avisa; 4: valida mesmo sem desconto no cabeçalho.
	 */
	private int paramValidaDescMaximo;
	private int paramCodTopPreVenda;
	private boolean paramValidaDescontoMaximoTipoNegociacao;
	/**
	 * Set to true only by ignorarKit(), when the kit-only MP pricing parameter is active, and no
	 * shown code sets it back. While true, getFinderItemNota leaves kit component items out, and
	 * the distributions realign kit discounts afterwards with atualizarDescontoKit instead of
	 * calling ratearKit per item.
	 */
	private boolean ignorarKit;
	private boolean paramAceitarRateioUnico;
	/**
	 * Switches allocation handling to the RateioVeiculo entity and the *Rav.sql queries, and adds
	 * vehicle, measurement and measurement-type columns to the comparisons and inserted rows.
	 */
	private boolean paramRateioPorVeiculo;
	private boolean paramManterJurosNota;
	private boolean paramDistribuirDescontoAutomaticoSemImpostos;
	private boolean paramDistribuirDescontoAutomaticoComImpostosEmbutidos;
	private boolean paramBaseIPISemDescontoSaidas;
	private boolean paramBaseIPISemDescontoEntradas;
	private boolean paramDistribuirDescontoMaxProdSemMax;
	private boolean paramNaoValidarDescMaxDistJd;
	private boolean paramInibirEventosSubtracaoStIpi;
	private boolean paramDistribuirDescontoEmbutidoDescontoItem;
	private boolean paramPropDescDesoImp;

	
	
	/**
	 * Reads every parameter up front and loads no note. Callers must call inicializaNota before
	 * any method that touches cabVO.
	 */
	public CentralCabecalhoNota() throws Exception {	
		mensagens = new ArrayList();
		liberacoesSolicitadas = new ArrayList();

		inicializaParametros();
	}

	/**
	 * Convenience overload for a change that is not a simulation.
	 */
	public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo) throws Exception {
		alteraTipoNegociacao(newCabVO, oldCabVO, inserindo, false);
	}
	
	/**
	 * Reacts to a new or changed negotiation type (CODTIPVENDA). It publishes the old type,
	 * validates the payment term on released notes, copies a discount-type interest rate into
	 * PERCDESC, and on updates resets unit prices and re-totals the note. Missing CODTIPVENDA or a
	 * missing type relation ends the method early.
	 */
	public void alteraTipoNegociacao(DynamicVO newCabVO, DynamicVO oldCabVO, boolean inserindo, boolean isSimulacao) throws Exception {
		BigDecimal newCodTipVenda = newCabVO.asBigDecimal("CODTIPVENDA");
		BigDecimal oldCodTipVenda = oldCabVO == null ? null : oldCabVO.asBigDecimal("CODTIPVENDA");

		if (newCodTipVenda == null) return;			

		DynamicVO newTipNegVO = newCabVO.asDymamicVO("TipoNegociacao");
		DynamicVO oldTipNegVO = oldCabVO == null ? null : oldCabVO.asDymamicVO("TipoNegociacao");
		
		// Stored before the returns that follow, so the previous TipoNegociacao VO (null on
		// insert) is in the session whenever the new header has a CODTIPVENDA.
		JapeSession.putProperty("CabecalhoNota.old.tipneg", oldTipNegVO);

		// Recalculation is forced by parameter value 1, by a simulation, or when either the new or
		// the old negotiation code has a rate according to ComercialUtils.temTaxa.
		boolean recalcular = (paramRecalculaPrecoAlteraTipNeg == RATEADO)
								|| isSimulacao
								|| ComercialUtils.temTaxa(newCodTipVenda)
								|| ComercialUtils.temTaxa(oldCodTipVenda);

		// The term is validated only on notes with STATUSNOTA 'L', and only when inserting or when
		// the session says the financial entries already exist. Requests and messages from the
		// validation land in this instance's collections.
		if (("L".equals(newCabVO.asString("STATUSNOTA")) && (inserindo || JapeSession.getPropertyAsBoolean("financeiros.ja.foram.criados", false)))) {
			boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", Boolean.FALSE);
			ComercialUtils.validarPrazo(newCabVO, ehNotaComplemento, liberacoesSolicitadas, mensagens, AuthenticationInfo.getCurrent().getUserID());
		}
		
		// A non-zero session rate takes precedence over the type's own TAXAJURO. Example: session
		// rate 2.5 means 2.5 is used; a null or zero session rate with TAXAJURO 3 means 3 is used.
		BigDecimal taxaJuro = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
		if (newTipNegVO == null) return;

		taxaJuro = (BigDecimalUtil.getValueOrZero(taxaJuro).doubleValue() != 0) ? taxaJuro : newTipNegVO.asBigDecimalOrZero("TAXAJURO");
		// Interest type 'O' combined with rate type 'E' makes the rate act as a header discount
		// percentage, but only when discounts on products are not accepted.
		if ("O".equals(newTipNegVO.asString("TIPJURO")) && taxaJuro.doubleValue() != 0 && "E".equals(newTipNegVO.asString("TIPTAXA")) && !paramAceitaDescontoEmProduto) {
			newCabVO.setProperty("PERCDESC", taxaJuro);
		}

		// Price reset and re-totaling happen only when an existing note is changed, never on
		// insert.
		if (!inserindo) {							
			// A null parameter counts as 0, which is neither of the two table types tested below.
			int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
			// Each of these flags looks at both the new and the old type, so switching into or out
			// of a discount rate or a single-rate, in-price interest type triggers the same reset.
			boolean ehTipTaxaDesconto = "E".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || 
										(oldTipNegVO != null && "E".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA"))));
			boolean ehTipTaxaJuroTaxaUnica = "U".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPTAXA"))) || 
					(oldTipNegVO != null && "U".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPTAXA"))));
			
			boolean ehTipJuroIncluirPrecoProduto = "I".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) || 
										(oldTipNegVO != null && "I".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO"))));
			
			boolean ehTipJuroDestacarNotaFiscal = "O".equals(StringUtils.getNullAsEmpty(newTipNegVO.asString("TIPJURO"))) ||
											(oldTipNegVO != null && "O".equals(StringUtils.getNullAsEmpty(oldTipNegVO.asString("TIPJURO"))));
			
			// Table types 5 and 7 always reset unit prices, without checking rate types, the
			// session simulation flag or the recalculation flags.
			boolean reinicializarPeloTipTabPreco = tipTabPreco == 5 || tipTabPreco == 7;
			boolean ehSelecaoSimulacaoPgtoPDVWeb = JapeSession.getPropertyAsBoolean("recalculo.itens.simulacao.pgto", false);

			// Otherwise the reset needs a discount rate, or a single rate with interest built into
			// the price, plus one reason to recalculate. The session flag
			// recalculo.itens.simulacao.pgto suppresses this branch.
			if (reinicializarPeloTipTabPreco) {
				ComercialUtils.renicializaVlrUnit(newCabVO);
			} else if ((ehTipTaxaDesconto || (ehTipTaxaJuroTaxaUnica && ehTipJuroIncluirPrecoProduto)) && (recalcular || taxaJuro.doubleValue() != 0 || 
					ComercialUtils.temTaxa(newCodTipVenda) || ComercialUtils.temTaxa(oldCodTipVenda)) && !ehSelecaoSimulacaoPgtoPDVWeb) {
			
				ComercialUtils.renicializaVlrUnit(newCabVO);
			}

			// Totalization rebuilds the interest base because the rate change may have altered
			// which interest applies.
			ImpostosHelpper.ParamTotalizarNota paramTotalizarNota = new ImpostosHelpper.ParamTotalizarNota(newCabVO.asBigDecimal("NUNOTA"));
			paramTotalizarNota.setRefazerBaseJuro(true);
			
			// When the old type applied a positive single rate as separate interest ('O'), that
			// rate is handed to the totalizer as the previous interest rate.
			if (oldTipNegVO != null && "O".equals(oldTipNegVO.asString("TIPJURO")) && oldTipNegVO.asDouble("TAXAJURO") > 0 && "U".equals(oldTipNegVO.asString("TIPTAXA"))) {				
				paramTotalizarNota.setTaxaJurosAnterior(oldTipNegVO.asDouble("TAXAJURO"));
			}
			
			// A fresh helper is loaded from this instance's cabVO, not from newCabVO, so
			// inicializaNota must already point at this note.
			ImpostosHelpper ih = new ImpostosHelpper();
   			ih.carregarNota(cabVO);
   			ih.totalizarNota(paramTotalizarNota);
		}
	}
	
	/**
	 * Overload for callers that are not Notex, so PRECOBASE may be overwritten.
	 */
	public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO) throws Exception{
		calculaDescontoAcrescimoFlex(newCabVO, false);
	}

	/**
	 * For sales-type notes (TIPMOV P, V or D), recomputes the flex base price and the
	 * add-on/discount value of every item whose product has FLEX = 'S', through
	 * ContaCorrenteFlexHelper. Each item is written back to its entity.
	 */
	public void calculaDescontoAcrescimoFlex(DynamicVO newCabVO, boolean isNotex) throws Exception{
		boolean ehVenda = "P-V-D".indexOf(newCabVO.asString("TIPMOV")) > -1;
		// Transient flag on the instance's cabVO. It marks that the negotiation type of a return
		// is being changed, and it keeps stored base prices for items without a price table.
		boolean alterandoTipNegDeDevolucao = (cabVO.containsProperty("#ALTERANDO#CODTIPVENDA#DEVOLUCAO#") && (Boolean)cabVO.getProperty("#ALTERANDO#CODTIPVENDA#DEVOLUCAO#"));
		
		if (!ehVenda) {
			return;
		}
		
		// Only items of this note whose product is flagged flex take part. Other items keep their
		// values.
		FinderWrapper finder = new FinderWrapper("ItemNota", 
				" this.NUNOTA = ? AND EXISTS(SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.FLEX IS NOT NULL AND PRO.FLEX = 'S')", 
				newCabVO.asBigDecimal("NUNOTA"));
		
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(finder);

		// One helper serves the whole note: the header is set once, and the product and price info
		// are replaced for each item.
		ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
		ccFlexHelp.setCabecalhoNota(newCabVO);
		boolean isNotaConfirmada = "L".equals(newCabVO.asString("STATUSNOTA"));
		
		for (PersistentLocalEntity item : itensNota) {
			DynamicVO itemVO = (DynamicVO) item.getValueObject();
			ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
			
			// Price info starts from the stored cost, unit value, table, lot and origin location,
			// with a zero discount unless a promotion applies.
			ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
			pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
			pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
			pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
			pui.setPercDesc(BigDecimal.ZERO);
			pui.setControle(itemVO.asString("CONTROLE"));
			pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
			
			// A promotional discount is carried only when the item has a promotion, a non-zero
			// promotional percentage and a price table.
			boolean temDescontoPromocional = itemVO.asBigDecimal("NUPROMOCAO") != null && itemVO.asDouble("PERCDESCTGFDES") != 0 && itemVO.asBigDecimal("NUTAB") != null;
			if (temDescontoPromocional) {
				pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
			}
			
			ccFlexHelp.setPrecoUnitarioInfo(pui);
			
			// While a return's negotiation type is being changed, an item without a price table
			// keeps its non-zero stored PRECOBASE. Every other item gets a base price recalculated
			// by the helper.
			if (alterandoTipNegDeDevolucao && (itemVO.asBigDecimal("NUTAB") == null) && itemVO.asBigDecimalOrZero("PRECOBASE").compareTo(BigDecimal.ZERO) != 0) {
				pui.setPrecoBase(itemVO.asBigDecimal("PRECOBASE"));
			} else {
				ccFlexHelp.calculaPrecoBaseFlex();
			}
			
			// A null result keeps the stored PRECOBASE; for Notex, PRECOBASE keeps its current value.
			if (pui.getPrecoBase() != null && !isNotex) {
				itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
			}
			
            // The stored VLRACRESCDESC is passed as the previous value only on confirmed notes,
            // negative values, or when dynamic flex is enabled. Otherwise 0 is passed and the
            // helper starts from nothing.
            double vlrAcresDescAnt = 0.0f;
            
            if (isNotaConfirmada || itemVO.asDouble("VLRACRESCDESC") < 0.0D || CalculoFlexDinamico.isCalcularFlexDinamico()) {
                vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
            }
			
			ccFlexHelp.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
			// Writes the changed VO back through the entity so the new base price and adjustment
			// are persisted.
			item.setValueObject((EntityVO) itemVO);
		}
	} 
	
    // Tentativas extras de concluir o cancelamento quando o erro casa com autoRetryWhenPattern
    private static Integer maxAutoRetry = Integer.parseInt(System.getProperty("skw.cancel.nota.auto.retry.max", "3"));

    /**
     * Pause in milliseconds between cancellation retries, passed to Thread.sleep. Read once from a
     * system property with default 1000.
     */
    private static Long autoRetryWait = Long.parseLong(System.getProperty("skw.cancel.nota.auto.retry.wait", "1000"));

	/**
	 * Compiled once when the class loads, case-insensitive, with DOTALL so '.*' also spans line
	 * breaks in multi-line messages. mustExecuteAgain matches it against the messages of an
	 * exception chain.
	 */
	private static Pattern autoRetryWhenPattern = null;
	static {
		// An invalid regex in this system property throws PatternSyntaxException here, and the
		// class then fails to initialize.
		String autoRetryRegex = System.getProperty("skw.cancelar.nota.auto.retry.error.regex", ".*deadlock.*"); // $NON-NLS-1$
		autoRetryWhenPattern = Pattern.compile(autoRetryRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	}

    // Sinaliza o fim com sucesso do bloco transacional, forçando o rollback dele
    private class CancelamentoOKException extends Exception {

    }

    /**
     * Cancels the current note, or every note of its remessa package, and returns how many were
     * cancelled, or 0 when the note was only re-typed as denied or the cancellation was deferred.
     * It validates, runs a trial transaction that is always rolled back, undoes renegotiations,
     * calls the NF-e, NFS-e, CT-e or NFCom service, and finally commits concluirCancelamento for
     * each note with deadlock retries.
     */
    private int cancelarNota(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            // The session opened here is closed in the finally block, whatever path leaves the
            // method.
            hnd = JapeSession.open();

            if (cabVO == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02328", new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota."));
            }

            final Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();

            // A note with NUREM belongs to a package, and the whole package is cancelled together.
            // No member may have produced documents outside the package.
            if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {
                Collection<BigDecimal> notasRemessa = getNotasRemessa(cabVO.asBigDecimal("NUNOTA"));

                for (BigDecimal nuNota : notasRemessa) {
                    // Counts TGFVAR links that start at this member and point to a different note,
                    // restricted to origin headers whose NUREM is null. A count above zero aborts
                    // the whole cancellation.
                    BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFVAR V, TGFCAB C", "V.NUNOTAORIG=? AND C.NUNOTA=V.NUNOTAORIG AND V.NUNOTA <> V.NUNOTAORIG AND C.NUREM IS NULL", nuNota);

                    if (count.compareTo(BigDecimal.ZERO) > 0) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E02329", new Exception(String.format("O documento de Nro. Único %s não pode ser cancelado pois deu origem a um ou vários documentos que não fazem parte do pacote de remessa.", nuNota.toString())));
                    }

                    // adicionaAcompanhamento commits in its own transaction, so these tracking
                    // entries remain even if a later step fails.
                    adicionaAcompanhamento(nuNota, "As notas de número único: " + cabVO.asBigDecimal("NUNOTA")
                            + " e " + cabVO.asBigDecimal("NUREM") + " Fazem parte de um pacote de remessa.");
                }

                // The single header is replaced by the VOs of every package member returned by
                // getNotasRemessa, the starting note included.
                notasCancelar.addAll(getNotasRemessaVO(cabVO.asBigDecimal("NUNOTA")));
            } else {
                notasCancelar.add(cabVO);
            }

            // inicializaNota switches the instance to each note in turn, so after the loop the
            // fields describe the last note.
            for (DynamicVO vo : notasCancelar) {

                final CancelamentoNotaCtx remessaCtx = cancelCtx;
                boolean ehCupomFiscal;

                // inicializaNota keeps the current state when NUNOTA is unchanged, so the first
                // note of the list reuses what was already loaded.
                inicializaNota(vo);

                remessaCtx.cabVO = cabVO;

                ehCupomFiscal = ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));

                // Fiscal coupons are refused here outright.
                if (ehCupomFiscal) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E02330", new OperationNotSupportedException("Cupom Fiscal só pode ser cancelado pelo FastService."));
                }

                // Besides validating, this reloads cabVO from the database, so the checks below
                // see stored values.
                validacoesBasicasCancelamento(cancelCtx);

                // && binds tighter than ||, so the test reads: NF-e status 'D', or NFS-e status
                // 'D' with a TOP whose ATUALEST is 'E' or 'B'.
                if ("D".equals(cabVO.asString("STATUSNFE")) || "D".equals(cabVO.asString("STATUSNFSE")) && "E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
                    // A denied note with global serial numbers is not cancelled. Its serials are
                    // removed and its TOP swapped in a committed transaction, a tracking entry is
                    // written, and the method returns 0 without touching the remaining notes.
                    if (NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(cabVO)) {

                        final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                        final DynamicVO cabPersistentVO = (DynamicVO) cabEntity.getValueObject();

                        hnd.execWithTX(new JapeSession.TXBlock() {

                            // não desfaz as renegociações
                            public void doWithTx() throws Exception {
                                // Session flag raised inside the transaction while serials are
                                // removed and the TOP is swapped.
                                JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");

                                NumeroSerieGlobalHelper.removerSeriesNota(cabVO);
                                ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, dwfEntityFacade, cabEntity);
                            }
                        });

                        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                        adicionaAcompanhamento(nuNota, String.format("Nota não cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.", cabPersistentVO.asBigDecimal("CODTIPOPER")));
                        // acompanhamentos may be null on this path, so the element is added only
                        // when a container was supplied.
                        if (acompanhamentos != null) {
                            Element nota = new Element("nunota");
                            nota.setText(nuNota.toString());
                            acompanhamentos.addContent(nota);
                        }
                        return 0;
                    }
                }
            }

            // Trial run: the block performs the cancellation steps, then throws
            // CancelamentoOKException, which rolls the transaction back, and the catch below
            // swallows it. Any other exception from the trial propagates, so a note that cannot be
            // cancelled fails before the electronic services are contacted later in this method.
            try {
                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {

                        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                        WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);
                        // desfaz as renegociações
                        VendaMaisHelper.desfazRenegociacoesVendaMais(notasCancelar, false);

                        // limparNuRem clears NUREM and the remessa links inside the trial and
                        // returns the original values by note number.
                        final Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancelar);

                        for (DynamicVO vo : notasCancelar) {

                            // When some NUREM was cleared, each header is reloaded so the trial
                            // works on the updated rows.
                            if (nuRemByNuNota.size() > 0) {
                                vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                            }

                            CentralCabecalhoNota.this.inicializaNota(vo);
                            cancelCtx.cabVO = cabVO;

                            // Documents that are not NF-e, automatic NFS-e, CT-e, CT-e OS or NFCom
                            // are only rehearsed here when they belong to a package. The others
                            // skip the trial entirely.
                            if (!ComercialUtils.ehNFE(cabVO) && (!ComercialUtils.ehNFSE(cabVO) || ComercialUtils.ehCancelamentoNFSeManual(cabVO)) && !ComercialUtils.ehCTE(cabVO) && !ComercialUtils.ehCTeOS(cabVO)
                                    && !ComercialUtils.ehNFCom(cabVO)) {
                                if (nuRemByNuNota.size() > 0) {
                                    concluirCancelamento(cabVO, cancelCtx);
                                }

                                continue;
                            }

                            String motivoCancelamento = cancelCtx.motivoCancelamento();
                            // (a && b) || c: the motive must have 15 to 255 characters unless the
                            // document is an NFS-e. Example: a 10-character motive fails for an
                            // NF-e but passes for an NFS-e.
                            if ((motivoCancelamento.length() >= 15) && (motivoCancelamento.length() <= 255) || ComercialUtils.ehNFSE(cabVO)) {
                                concluirCancelamento(cabVO, cancelCtx);
                            } else {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E04903", new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres."));
                            }
                        }

                        // When call services are enabled, each note is passed as indexed parameter
                        // "I" (0, 1, ...) named NUNOTA to the PRE_CANCELAMENTO call.
                        if (CallServiceExecutor.isCallServices()) {
                            int i = 0;
                            CallServiceExecutor executor = new CallServiceExecutor();
                            for (DynamicVO cabVO : notasCancelar) {
                                executor.addParam("I", i++, "NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                            }
                            executor.call("PRE_CANCELAMENTO");
                        }

                        // Copies the original NUREM values onto the NotaCancelada rows that the
                        // trial created.
                        atualizarNuRemCanceladas(nuRemByNuNota);

                        // Thrown on success only to force the rollback of everything the trial
                        // wrote.
                        throw SKError.registry(TSLevel.ERROR, "CORE_E02331", new CancelamentoOKException()); // força um rollback
                    }
                });
            } catch (CentralCabecalhoNota.CancelamentoOKException e) {
                // concluido com sucesso
            }

            // While an NFS-e substitution is being validated, only the trial runs and the note
            // count is returned.
            Boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE);
            // se está validando a substituição, não continua a execução
            if (validandoSubstituicaoNfse) {
                return notasCancelar.size();
            }

            // When the client event for a cancellation above tolerance is already pending, the
            // real cancellation is skipped and only WMS receiving data is added to that event.
            if (!ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {

                // Filled inside the next transaction and read per note when NotaCancelada is
                // committed.
                final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();

                // Committed for real this time: renegotiations are undone with the final flag
                // true, and NUREM is cleared so the package links no longer block deletion.
                hnd.execWithTX(new JapeSession.TXBlock() {

                    public void doWithTx() throws Exception {

                        //desfaz as renegociações
                        VendaMaisHelper.desfazRenegociacoesVendaMais(notasCancelar, true);
                        nuRemByNuNota.putAll(limparNuRem(notasCancelar));
                    }
                });

                for (DynamicVO vo : notasCancelar) {

                    // Reloaded because the previous transaction changed the header, and the
                    // electronic helpers read cancelCtx.cabVO.
                    vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                    inicializaNota(vo);
                    cancelCtx.cabVO = cabVO;

                    if (ComercialUtils.ehNFE(cabVO)) {//cancela NFe

                        Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
                        notas.add(cabVO.asBigDecimal("NUNOTA"));

                        // NF-e versions below 2 cannot be cancelled through this helper, and an
                        // error with the version message is thrown.
                        int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notas);
                        if (versaoNfe < 2) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E02332", new Exception(NFeUtils.getMsgErroVersaoNfe()));
                        }
                        ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
                        helper.setCancelamentoContext(cancelCtx);
                        helper.cancelarNFe();

                    } else {
                        if (ComercialUtils.ehNFSE(cabVO)) {

                            // NFS-e is sent to the web service unless the company transmits
                            // manually ('M') or the cancellation is marked manual.
                            if (!"M".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE")) && !ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
                                NFSeHelpper helpper = new NFSeHelpper();
                                Collection<BigDecimal> notasParaCancelar = Arrays.asList(cabVO.asBigDecimal("NUNOTA"));

                                helpper.cancelarNotas(notasParaCancelar, cancelCtx.motivoCancelamento());

                                // No NFS-e cancelled by the service: the note is listed in
                                // acompanhamentos and the method returns 0, leaving any remaining
                                // package notes unprocessed.
                                if (helpper.getQtdNFSeCanceladas() < 1) {

                                    Element nota = new Element("nunota");
                                    nota.setText(cabVO.asBigDecimal("NUNOTA").toString());
                                    acompanhamentos.addContent(nota);
                                    return 0;
                                }
                            }
                        } else {
                            if (ComercialUtils.ehCTE(cabVO) || ComercialUtils.ehCTeOS(cabVO)) {
                                ServicosCTeHelper helper = new ServicosCTeHelper();
                                helper.setCancelamentoContext(cancelCtx);
                                helper.cancelarCTe();
                            } else {
                                if (ComercialUtils.ehNFCom(cabVO)) {
                                    ServicosNFComHelper nfComHelper = ServicosNFComHelper.build();
                                    nfComHelper.setCancelamentoContext(cancelCtx);
                                    nfComHelper.cancelarNFCom();
                                }
                            }
                        }
                    }

                    // Commits concluirCancelamento and restores NUREM. A failure is retried while
                    // tentativas is below maxAutoRetry and mustExecuteAgain matches. With the
                    // defaults 3 and 1000 ms, up to four attempts run with three one-second
                    // pauses.
                    int tentativas = 0;
                    while (true) {
                        try {
                            hnd.execWithTX(new JapeSession.TXBlock() {

                                public void doWithTx() throws Exception {
                                    concluirCancelamento(cabVO, cancelCtx);
                                    atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));
                                }
                            });
                            break;
                        } catch (Exception e) {
                            if (tentativas < maxAutoRetry && mustExecuteAgain(e)) {
                                Thread.sleep(autoRetryWait);
                                tentativas++;
                            } else {
                                // Non-matching errors, or a matching error after the last retry,
                                // propagate unchanged.
                                throw e;
                            }
                        }
                    }
                }

                // The PRE_CANCELAMENTO call runs again after the commit, with the same indexed
                // NUNOTA parameters.
                if (CallServiceExecutor.isCallServices()) {
                    int indice = 0;
                    CallServiceExecutor executor = new CallServiceExecutor();
                    for (DynamicVO cabVO : notasCancelar) {
                        executor.addParam("I", indice++, "NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    }
                    executor.call("PRE_CANCELAMENTO");
                }
                return notasCancelar.size();
            } else {

                //devemos atualizar o elemento de resposta caso tenha data/doca de recebimento
                if (cancelCtx.docaRecebimentoWMS != null) {
                    Element clientResponse = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
                    Element e = new Element("recebimento");
                    XMLUtils.addAttributeElement(e, "doca", cancelCtx.docaRecebimentoWMS);
                    XMLUtils.addAttributeElement(e, "data", TimeUtils.formataDDMMYYYY(cancelCtx.dtRecebimentoWMS));
                    clientResponse.addContent(e);
                }
            }

        } finally {
            JapeSession.close(hnd);
        }

        // Reached only on the path where the tolerance event was already pending, so nothing is
        // counted.
        return 0;

    }

    /**
     * Cancels only the current note inside the system: no trial, no remessa expansion and no
     * electronic service call, only the committed concluirCancelamento with the same retry rule.
     * It returns 1 on success, or 0 when the tolerance event is pending.
     */
    private int cancelarNotaSistema(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            if (cabVO == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02333", new IllegalStateException("Erro interno: É necessário inicializar a CentralCabecalhoNota."));
            }

            final Collection<DynamicVO> notasCancelar = new ArrayList<DynamicVO>();
            notasCancelar.add(cabVO);

            if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                return 0;
            }

            // Never filled here, so each lookup yields null and atualizarNuRemNotaCancelada writes
            // a null NUREM.
            final Map<BigDecimal, BigDecimal> nuRemByNuNota = new HashMap<BigDecimal, BigDecimal>();


            for (DynamicVO vo : notasCancelar) {

                // Reloaded so the cancellation works on the stored header, not on the VO kept in
                // the instance.
                vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
                inicializaNota(vo);
                cancelCtx.cabVO = cabVO;

                // Same retry rule as cancelarNota: extra attempts only for errors matching
                // autoRetryWhenPattern, up to maxAutoRetry.
                int i = 0;
                while (true) {
                    try {
                        hnd.execWithTX(new JapeSession.TXBlock() {

                            public void doWithTx() throws Exception {
                                concluirCancelamento(cabVO, cancelCtx);
                                atualizarNuRemNotaCancelada(cabVO.asBigDecimal("NUNOTA"), nuRemByNuNota.get(cabVO.asBigDecimal("NUNOTA")));

                            }
                        });
                        break;
                    } catch (Exception e) {
                        if (i < maxAutoRetry && mustExecuteAgain(e)) {
                            Thread.sleep(autoRetryWait);
                            i++;
                        } else {
                            throw e;
                        }
                    }
                }
            }
            return notasCancelar.size();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Walks the exception and its causes and reports whether any message matches
     * autoRetryWhenPattern. Causes with a null message are skipped. The callback returns true once
     * a match is found.
     */
    private boolean mustExecuteAgain(Throwable e) {
        if (autoRetryWhenPattern == null) {
            return false;
        }

        // A FinalWrapper holds the flag because the anonymous iterator cannot assign a local
        // variable.
        final FinalWrapper<Boolean> found = new FinalWrapper<Boolean>();
        found.setWrapperReference(Boolean.FALSE);

        ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator() {
            @Override
            public boolean onNextCause(Throwable cause) {
                if (cause.getMessage() != null) {

                    Matcher m = autoRetryWhenPattern.matcher(cause.getMessage());
                    if (m.find()) {
                        found.setWrapperReference(Boolean.TRUE);
                        return true;
                    }
                }

                return false;
            }

        });

        return found.getWrapperReference();
    }

    /**
     * Cria o rateio para a nota, considerando o rateio do produto.
     *
     * @throws Exception
     */
    public void criarRateioParaNota() throws Exception {
        // The default considers the product allocation, so a TOP with RATAUTPROD 'S' makes the
        // call do nothing.
        criarRateioParaNota(true);
    }

	  /**
	   * Builds the note's allocation (origin 'E') from the summed item allocations when the
	   * copy-on-billing/return parameter is enabled. The header is marked RATEADO 'S' when rows
	   * were created.
	   */
	  public void criarRateioParaNota(boolean consideraRateioProduto) throws Exception {
		  if(consideraRateioProduto && "S".equals(topVO.asString("RATAUTPROD"))) return;
			if(!MGECoreParameter.getParameterAsBoolean("com.copia.rateio.faturamento.devolucao")) return;
		  JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
				NativeSql queSomaItens = new NativeSql(jdbcWrapper);
				// The per-vehicle query variant also returns vehicle and measurement columns,
				// which distribuirRateioNoDestino reads.
				if(paramRateioPorVeiculo) {
				  queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItensRav.sql");
				} else {
				  queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItens.sql");
				}  
				queSomaItens.setNamedParameter("NUNOTA", nuNota);
				Collection<BigDecimal> destinos = new ArrayList<>();
				destinos.add(nuNota);
				if(distribuirRateioNoDestino("E", queSomaItens, destinos, false)) {
					cabVO.setProperty("NUNOTA", nuNota);
					// Marks the header only when distribuirRateioNoDestino really inserted rows,
					// that is with two or more distinct allocations, or one when single
					// allocations are accepted.
					cabVO.setProperty("RATEADO", "S");  
				}
			} finally {
        JdbcWrapper.closeSession(jdbcWrapper);
			}
	  }

	  /**
	   * Builds the allocation of a renegotiated title (origin 'F') from the allocations of the
	   * original titles, and marks the title RATEADO 'S' or 'N' depending on whether rows were
	   * created.
	   */
	  public void criarRateioParaRenegociacao(Collection titulosOriginais, DynamicVO tituloVO) throws Exception {
	    JdbcWrapper jdbcWrapper = null;
      try {
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        NativeSql queSomaTitulos = new NativeSql(jdbcWrapper);
        if(paramRateioPorVeiculo) {
          queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulosRav.sql");
        } else {
          queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulos.sql");
        }
        // Replaces the ${titulos.lista} placeholder in the loaded SQL with an IN clause on
        // FIN.NUFIN built from the original title numbers.
        StringUtils.replaceString("${titulos.lista}", SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOriginais), queSomaTitulos.getSqlBuf(), true);
        Collection<BigDecimal> destinos = new ArrayList<>();
        destinos.add(tituloVO.asBigDecimal("NUFIN"));
        if(distribuirRateioNoDestino("F", queSomaTitulos, destinos, true)) {
          tituloVO.setProperty("RATEADO", "S");
        } else {
          tituloVO.setProperty("RATEADO", "N");
        }
      } finally {
        JdbcWrapper.closeSession(jdbcWrapper);
      }
	  }

	  /**
	   * Spreads the header discount, or discount and interest, over the items on user request,
	   * then recalculates the items' ICMS fields and re-totals the note with interest calculation
	   * switched off. It fails when there is nothing to spread.
	   */
	  public void distribuiJuroDescontoEntreOsProdutos() throws Exception {
		  boolean permitirDistribuicao = false;
		  // Interest counts as something to spread only when interest distribution is on and
		  // kit-only MP pricing is off. Otherwise only a non-zero VLRDESCTOT allows the call.
		  if(paramDistribuiJuros && !paramEditMPSomaApenasKit) {
			  permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0 || cabVO.asDouble("VLRJURO") != 0;
		  } else {
			  permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0;		  
		  }
		  if (!permitirDistribuicao) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02334", new IllegalStateException("A distribuição de juros não pode ser aplicada."));
			// Before-image of the header, taken before any change and registered in the session.
			// recalcularCamposDeIcms receives it to compare old and new values.
			DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
			JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
			if(paramEditMPSomaApenasKit) ignorarKit();
			// Reset to 'N' here. Only the embedded-tax distribution sets it back to 'S', and the
			// value is then passed to CentralItemNota.
			cabVO.setProperty("DISDESAUTIMPEMB", "N");
			if(!paramDistribuiJuros) {
			    // Without interest distribution, the embedded-tax routine runs only when its
			    // parameter is on, the TOP's CALCICMS is 'C' and the no-taxes parameter is off.
			    // Every other case uses distribuirAutomatico.
			    if (paramDistribuirDescontoAutomaticoComImpostosEmbutidos) {
	                // Called for its side effect of loading the current header into the tax helper
	                // before the distribution.
	                getImpostosHelpper();
	                if(!"C".equals(cabVO.asDymamicVO("TipoOperacao").asString("CALCICMS")) || paramDistribuirDescontoAutomaticoSemImpostos) {
	                    distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
	                } else {
	                    distribuirDescontoAutomaticoComImpostosEmbutidos(cabVO.asBigDecimal("VLRDESCTOT"));
	                }
			    } else {
			        distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
			    }
			} else {
				distribuirJuroDesconto(cabVO.asBigDecimal("VLRDESCTOT"));
			}
			CentralItemNota centralItemNota = new CentralItemNota();
			centralItemNota.inicializaNota(cabVO);
			centralItemNota.setDisDesAutImpEmb("S".equals(cabVO.asString("DISDESAUTIMPEMB")));
			// The finally block clears the distributing flag even when the ICMS recalculation
			// fails.
			try {
			    centralItemNota.setDistribuindoJuroDesc(true);
				centralItemNota.recalcularCamposDeIcms(oldCabVO);
			} finally {
			    centralItemNota.setDistribuindoJuroDesc(false); 
			}
			// The previous interest setting is restored in finally, so the helper's later callers
			// keep their configuration.
			boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();
			try {
				getImpostosHelpper().setCalcularJuros(false);
				getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
			} finally {
				getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
			}
	  }

	  /**
	   * Distributes the header percentage discount over the items up to each item's maximum. It is
	   * allowed only when kit-only pricing is off and the parameter for the promotional or regular
	   * case is on; otherwise it fails. With products not accepting a discount it does nothing.
	   */
	  public void distribuirDescontoMaximo(boolean promocao) throws Exception {
		  // For a promotion the test needs paramDistribuiPercDescontoMaxPromo, otherwise
		  // paramDistribuiPercDescontoMax.
		  if(!paramEditMPSomaApenasKit && (!promocao || paramDistribuiPercDescontoMaxPromo) && (promocao || paramDistribuiPercDescontoMax)) {
              if(paramAceitaDescontoEmProduto) {
                  if(cabVO.asDouble("PERCDESC") == 0) {
                      throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02336", new IllegalStateException("A distribuição do porcentual de desconto não pode ser aplicada."));
                  }
                  CentralItemNota centralItemNota = new CentralItemNota();
                  centralItemNota.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
                  centralItemNota.distribuirDescontoAteMax(promocao);
                  // After the items receive the discount, the header percentage and value are
                  // zeroed so the totalization does not apply them a second time.
                  cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
                  cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
                  getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), true);
              }
		  } else {
			  throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02335", new IllegalStateException("Não é possível fazer a distribuição do porcentual de desconto."));
		  }
	  }

	  /**
	   * Runs the automatic distribution at confirmation when the parameter asks for it.
	   * Afterwards, for NF-e with a company version of 401 or more, any header discount still left
	   * must be distributed, or an error is raised.
	   */
	  public void distribuirJuroDescAutomatico() throws Exception {
		  BigDecimal descTot = null;
		  // When the TOP has ATUALINDENIZ -1, the undistributed indemnity joins the discount.
		  // Example: VLRDESCTOT 100, VLRINDENIZ 30 and VLRINDENIZDIST 10 give 120.
		  if(topVO.asInt("ATUALINDENIZ") == -1) {
			  descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRINDENIZ")).subtract(cabVO.asBigDecimalOrZero("VLRINDENIZDIST"));
		  } else {
			  descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
		  }  
	      // Only sales notes with a positive discount, or a positive interest under interest
	      // distribution, are distributed here.
	      if (paramDistribuiDescontoConfNota && ehVenda && (descTot.doubleValue() > 0 || (paramDistribuiJuros && cabVO.asDouble("VLRJURO") > 0))) {
	        DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
	        JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
	        if (paramEditMPSomaApenasKit) {
	          ignorarKit();
	        }
	        // Reads as !paramDistribuiJuros || (discount > 0 && interest == 0): discount alone
	        // goes to distribuirAutomatico, and interest goes to distribuirJuroDesconto.
	        if (!paramDistribuiJuros || cabVO.asDouble("VLRDESCTOT") > 0 && cabVO.asDouble("VLRJURO") == 0)
		          distribuirAutomatico(descTot);
		      else
		          distribuirJuroDesconto(descTot);
	        CentralItemNota centralItemNota = new CentralItemNota();
	        centralItemNota.inicializaNota(cabVO);
	        try {
	        	centralItemNota.setDistribuindoJuroDesc(true);
	        	centralItemNota.recalcularCamposDeIcms(oldCabVO);
	        } finally {
	        	centralItemNota.setDistribuindoJuroDesc(false);
	        }
	        boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();
	        try {
		        getImpostosHelpper().setCalcularJuros(false);
		        getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	        } finally {
		        getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
	        }
	      }
	      // After a successful distribution above, VLRDESCTOT is zero, so this block only sees
	      // discounts that were not distributed.
	      if (cabVO.asDouble("VLRDESCTOT") > 0 && ComercialUtils.ehNFE(cabVO)) {
	          DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });
              if (empVO.asInt("VERSAONFE") >= 401) {  	          
    	          if (paramDistDescNFE) {
    	              DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
    	              JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
    	              distribuirNFE();
    	              CentralItemNota centralItemNota = new CentralItemNota();
    	              centralItemNota.inicializaNota(cabVO);
    	              centralItemNota.recalcularCamposDeIcms(oldCabVO);
                      getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
    	          } else {
    	              // Without the NF-e distribution parameter, a discount on the header of an
    	              // NF-e at version 401 or above is an error.
    	              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02337", new Exception("NFE 2.0 exige que o desconto do pé da nota seja distribuído" + " entre os itens." + "\nExiste um parâmetro (DISTJDCONF ou DISTDESCNFE)" + " que automatiza esta distribuição."));
    	          }
              }
	      }
	    }

	  /**
	   * Returns the internal list itself, which the next inicializaNota call for a different note
	   * clears.
	   */
	  public Collection getLiberacoesSolicitadas() {
	      return this.liberacoesSolicitadas;
	    }

	  /**
	   * Same sharing rule as getLiberacoesSolicitadas: the live list is returned and cleared on
	   * the next note switch.
	   */
	  public Collection getMensagens() {
	      return this.mensagens;
	    }

	  /**
	   * Loads the header only when none is loaded or the number differs, compared with asInt
	   * against intValue. The same number keeps the current VO, related VOs, messages and
	   * requests.
	   */
	  public void inicializaNota(BigDecimal nuNota) throws Exception {
	      if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != nuNota.intValue()) {
	          this.cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
	          this.cabVO = (DynamicVO)this.cabEntity.getValueObject();
	          inicializaVariaveis();
	      }
	  }

	  /**
	   * Adopts the given VO as is, without reloading it, and looks up its entity, leaving
	   * cabEntity null when no row exists. When the same NUNOTA is already loaded, the passed VO
	   * is ignored and the current one stays.
	   */
	  public void inicializaNota(DynamicVO vo) throws Exception {
	      if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != vo.asInt("NUNOTA")) {
	          this.cabVO = vo;
              try {
                  this.cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
              } catch (FinderException e) {
                  this.cabEntity = null;
              }
              inicializaVariaveis();
	      }
	  }

	/**
	 * Accumulator returned by somaDesconto. Each field is the sum, over items with positive
	 * quantity, of the matching value from CentralItemNota.calculaDesconto.
	 */
	public static class SomaDescontoInfo {
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	/**
	 * Creates the automatic allocation by product or group for the note (origin 'E') and returns
	 * whether it did. It returns false when the TOP has RATAUTPROD 'N', no item differs from the
	 * header's nature, cost center or project, the item totals are zero, or typed allocation lines
	 * already exist.
	 */
	public boolean processaRateio() throws Exception {
		if ("N".equals(topVO.asString("RATAUTPROD"))) {
			return false;
		}

		int codNatISSRET = 0;
		// With retained ISS and a non-zero ISS value, TIPMOV O, C or E uses the expense nature
		// parameter and any other movement the revenue one. Zero disables the ISS row.
		if ("S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0) {
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) != -1) {
				codNatISSRET = paramNatDespISSRetido;
			} else {
				codNatISSRET = paramNatRecISSRetido;
			}
		} else {
			codNatISSRET = 0;
		}

		double totalServBruto = 0;
		double totalProdBruto = 0;
		boolean temRateio = false;
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);

			// Rows must come with equal (CODNAT, CODCENCUS, CODPROJ) keys next to each other,
			// because the loop below closes a group whenever the key changes.
			sql.loadSql(getClass(), "queRatProdGrupo.sql");
			sql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = sql.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rset);
			RowSet.RowSetNavigator queRatProdGrupoNavigator = rowSet.navigator();

			while (queRatProdGrupoNavigator.hasNext()) {
				RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.next();
				if (!temRateio) {
					// An allocation is needed once any row has a non-zero nature, center or
					// project that differs from the header. Example: header CODNAT 10 and row
					// CODNAT 0 does not count; row CODNAT 20 does.
					temRateio = (((queRatProdGrupo.getInt("CODNAT") != 0) && (queRatProdGrupo.getInt("CODNAT") != cabVO.asInt("CODNAT"))) || ((queRatProdGrupo.getLong("CODCENCUS") != 0) && (queRatProdGrupo.getLong("CODCENCUS") != cabVO.asLong("CODCENCUS"))) || ((queRatProdGrupo.getInt("CODPROJ") != 0) && (queRatProdGrupo.getInt("CODPROJ") != cabVO.asInt("CODPROJ"))));
				}
				if ("S".equals(queRatProdGrupo.getString("USOPROD"))) {
					totalServBruto += queRatProdGrupo.getDouble("VALOR");
				} else {
					totalProdBruto += queRatProdGrupo.getDouble("VALOR");
				}
			}
			if (!temRateio) {
				return false;
			}

			if ((totalServBruto == 0) && (totalProdBruto == 0)) {
				return false;
			}

			// Net bases: services lose the service discount and, when ISS is retained, the ISS;
			// products gain packaging, freight when TIPFRETE is 'S', and packaging IPI when
			// TIPIPIEMB is 'I'.
			double totalServ = totalServBruto - cabVO.asDouble("VLRDESCSERV");
			if ("S".equals(cabVO.asString("ISSRETIDO"))) {
				totalServ = totalServ - cabVO.asDouble("VLRISS");
			}
			double totalProd = totalProdBruto + cabVO.asDouble("VLREMB");
			if ("S".equals(cabVO.asString("TIPFRETE"))) {
				totalProd = totalProd + cabVO.asDouble("VLRFRETE");
			}
			if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
				totalProd += cabVO.asDouble("IPIEMB");
			}
			double valTotal = totalServ + totalProd;

			// The buffer is reused to count typed lines (DIGITADO 'S') for this note. Any typed
			// line stops the automatic allocation with a message.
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
			if ((queValRatProdGrupo.next()) && (queValRatProdGrupo.getInt(1) > 0)) {
				this.mensagens.add("N\u00e3o pode mais ser rateado por Produto/Grupo automaticamente porque h\u00e1 linhas digitadas no rateio.");
				return false;
			}
			String entityName = this.paramRateioPorVeiculo ? "RateioVeiculo" : "RateioRecDesp";

			// Existing 'E' rows of the note are always removed from RateioRecDesp, and from
			// RateioVeiculo as well when allocating by vehicle.
			this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));
			if (this.paramRateioPorVeiculo) {
				this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));
			}
			// One template VO is filled per group and handed to createEntity. Vehicle 0 and a null
			// account are fixed for every row.
			DynamicVO rateioVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance(entityName);
			if (this.paramRateioPorVeiculo) {
				rateioVO.setProperty("CODVEICULO", BigDecimal.ZERO);
			}
			rateioVO.setProperty("CODCTACTB", null);

			rateioVO.setProperty("ORIGEM", origem);
			rateioVO.setProperty("NUFIN", nuNota);

			// Rewinds to the first row because the totals loop above consumed the navigator.
			queRatProdGrupoNavigator.goToLineNumber(0);
			RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.getActualLine();

			rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
			rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
			rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
			rateioVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			rateioVO.setProperty("CODSITE", cabVO.asBigDecimal("CODSITE"));
			rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rateioVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

			double total = 0;
			double totRateio = 0;
			boolean eof = false;
			// Each row adds its value scaled from gross to net within its kind. Example: products
			// gross 1000, net 1100 (freight 100), a row of 400 adds 440. With an ISS nature, a
			// service row replaces the total instead of adding to it.
			while (!eof) {
				double valor = queRatProdGrupo.getDouble("VALOR");
				if ("S".equals(queRatProdGrupo.getString("USOPROD"))) {
					if (codNatISSRET != 0) {
						total = valor;
					} else if (totalServBruto * totalServ != 0) {
						total = total + valor / totalServBruto * totalServ;
					}
				} else if ((totalProdBruto * totalProd) != 0) {
					total = total + valor / totalProdBruto * totalProd;
				}
				if (queRatProdGrupoNavigator.hasNext()) {
					queRatProdGrupo = queRatProdGrupoNavigator.next();
				} else {
					eof = true;
				}
				// Group boundary: the end of the data, or a change of nature, center or project.
				// PERCRATEIO = total / valTotal * 100 rounded to 6 places. Example: 440 of 1100
				// gives 40.
				if (eof || rateioVO.asInt("CODNAT") != queRatProdGrupo.getInt("CODNAT") || rateioVO.asLong("CODCENCUS") != queRatProdGrupo.getLong("CODCENCUS") || rateioVO.asInt("CODPROJ") != queRatProdGrupo.getInt("CODPROJ")) {

					rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(total / valTotal * 100, 6));
					totRateio += rateioVO.asDouble("PERCRATEIO");
					// Without an ISS nature, the last group absorbs rounding so the percentages
					// sum to 100. Example: 33.333333 three times leaves the last at 33.333334.
					if ((codNatISSRET == 0) && (eof) && (BigDecimalUtil.getRoundedDouble(totRateio, 6) != 100)) {
						double percRateio = rateioVO.asDouble("PERCRATEIO") + (100 - BigDecimalUtil.getRoundedDouble(totRateio, 6));
						rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(percRateio, 6));
					}
					// With a default return nature and a return of sale, every group is booked
					// under that nature.
					if ((this.paramNatDevolucao != 0) && (ehDevolucaoDeVenda())) {
						rateioVO.setProperty("CODNAT", BigDecimal.valueOf(this.paramNatDevolucao));
					}
					if (rateioVO.asDouble("PERCRATEIO") != 0.0) {

						// Several groups can collapse onto the same keys under the return nature,
						// so an existing matching row has its percentage increased instead of a
						// duplicate being created.
						if ((this.paramNatDevolucao != 0) && (ehDevolucaoDeVenda())) {
							Collection<?> rateiosEntities = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper(entityName, "ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ?", new Object[] { rateioVO.asString("ORIGEM"), rateioVO.asBigDecimalOrZero("NUFIN"), rateioVO.asBigDecimalOrZero("CODNAT"), rateioVO.asBigDecimalOrZero("CODCENCUS"), rateioVO.asBigDecimalOrZero("CODPROJ"), rateioVO.asBigDecimalOrZero("CODSITE"), rateioVO.asBigDecimalOrZero("CODPARC") }));

							if (rateiosEntities.isEmpty()) {
								this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
							} else {
								PersistentLocalEntity ratEntity = (PersistentLocalEntity) rateiosEntities.iterator().next();
								DynamicVO ratExistenteVO = (DynamicVO) ratEntity.getValueObject();
								ratExistenteVO.setProperty("PERCRATEIO", ratExistenteVO.asBigDecimalOrZero("PERCRATEIO").add(rateioVO.asBigDecimalOrZero("PERCRATEIO")));
								ratEntity.setValueObject((EntityVO) ratExistenteVO);
								rateioVO = ratExistenteVO;
							}
						} else {
							this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
						}
					}

					// Starts the next group from the current row. At the end of data this reloads
					// the last row's keys.
					rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
					rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
					rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
					total = 0;
				}
			}
			// With retained ISS, the share not yet allocated goes to one extra row under the ISS
			// nature. Example: groups summing 95 leave a 5% row.
			if (codNatISSRET != 0) {
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(100 - totRateio, 6));
				rateioVO.setProperty("CODNAT", BigDecimal.valueOf(codNatISSRET));
				this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
			}
			this.cabVO.setProperty("RATEADO", "S");

			return true;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Copies the criterion allocation (rows with ORIGEM 'C' and NUFIN = codCriterio) onto the note
	 * ('E') or financial title ('F') numUnico, after deleting that target's existing rows. A null
	 * numUnico does nothing; an empty criterion only deletes.
	 */
	public void ratear(String origem, BigDecimal numUnico, BigDecimal codCriterio) throws Exception {
		if (numUnico == null) {
			return;
		}
		this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? AND this.NUFIN = ?", new Object[] { origem, numUnico }));
		Collection<?> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'C' AND this.NUFIN = ?", new Object[] { codCriterio }));

		PersistentLocalEntity fonteEntity = null;
		if (!rateios.isEmpty()) {
			// The source record is read only when the criterion has rows and the origin is 'E' or
			// 'F'. It is marked RATEADO 'S' and supplies defaults for zero codes.
			if ("E".equals(origem)) {
				fonteEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { numUnico });
			} else if ("F".equals(origem)) {
				fonteEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { numUnico });
			}
		}

		DynamicVO fonteVO = null;
		if (fonteEntity != null) {
			fonteVO = (DynamicVO) fonteEntity.getValueObject();

			fonteVO.setProperty("RATEADO", "S");
			fonteEntity.setValueObject((EntityVO) fonteVO);
		}
		// A single VO is refilled and created for each criterion row. User and change date are
		// fixed once.
		DynamicVO ratVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		ratVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		Iterator<?> ite = rateios.iterator();
		while (ite.hasNext()) {
			DynamicVO critVO = (DynamicVO) ite.next();
			ratVO.setProperty("ORIGEM", origem);
			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", critVO.asBigDecimalOrZero("CODNAT"));
			ratVO.setProperty("CODCENCUS", critVO.asBigDecimalOrZero("CODCENCUS"));
			ratVO.setProperty("CODPROJ", critVO.asBigDecimalOrZero("CODPROJ"));
			ratVO.setProperty("CODPARC", critVO.asBigDecimalOrZero("CODPARC"));
			ratVO.setProperty("CODSITE", critVO.asBigDecimal("CODSITE"));
			ratVO.setProperty("CODCTACTB", critVO.asBigDecimalOrZero("CODCTACTB"));
			ratVO.setProperty("PERCRATEIO", critVO.asBigDecimalOrZero("PERCRATEIO"));
			// Zero nature, center, project or partner codes fall back to the source record's
			// values. The site falls back only for origin 'E' and only when the source has one.
			if ((fonteVO != null) && ((ratVO.asInt("CODNAT") == 0) || (ratVO.asLong("CODCENCUS") == 0L) || (ratVO.asInt("CODPROJ") == 0) || (ratVO.asInt("CODPARC") == 0) || (ratVO.asInt("CODSITE") == 0))) {
				if (ratVO.asInt("CODNAT") == 0) {
					ratVO.setProperty("CODNAT", fonteVO.asBigDecimal("CODNAT"));
				}
				if (ratVO.asLong("CODCENCUS") == 0L) {
					ratVO.setProperty("CODCENCUS", fonteVO.asBigDecimal("CODCENCUS"));
				}
				if (ratVO.asInt("CODPROJ") == 0) {
					ratVO.setProperty("CODPROJ", fonteVO.asBigDecimal("CODPROJ"));
				}
				if (ratVO.asInt("CODPARC") == 0) {
					ratVO.setProperty("CODPARC", fonteVO.asBigDecimal("CODPARC"));
				}
				if (("E".equals(origem)) && (ratVO.asInt("CODSITE") == 0) && (fonteVO.getProperty("CODSITE") != null)) {
					ratVO.setProperty("CODSITE", fonteVO.asBigDecimal("CODSITE"));
				}
			}
			this.dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
		}
	}

	/**
	 * Sums the discount figures of every item with positive quantity. Messages and approval
	 * requests from the item calculation are merged into this instance's lists.
	 */
	public SomaDescontoInfo somaDesconto(boolean adicionarMensagensDesconto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.inicializaNota(this.cabVO);

		Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		SomaDescontoInfo somaInfo = new SomaDescontoInfo();

		Iterator<?> ite = itens.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();

			// Items with zero or negative quantity, such as exchange lines, are left out of every
			// sum.
			if ((itemVO.asDouble("QTDNEG") > 0)) {
				CentralItemNota.CalculoDescontoInfo descontoInfo = centralItemNota.calculaDesconto(itemVO, false);
				if (adicionarMensagensDesconto) {
					centralItemNota.validaDescontoMensagens(descontoInfo, itemVO);
				}
				// With distribution at confirmation, an item without a maximum discount adds
				// nothing to the table total, and its discount counts as already distributed.
				if (paramDistribuiDescontoConfNota && BigDecimalUtil.getValueOrZero(descontoInfo.curDescMax).doubleValue() == 0) {
					descontoInfo.curTotTab = BigDecimal.ZERO;
					somaInfo.descDistribuido = somaInfo.descDistribuido.add(descontoInfo.curDesc);
				}
				somaInfo.descTotalItens = somaInfo.descTotalItens.add(descontoInfo.curTotTab);
				somaInfo.descMax = somaInfo.descMax.add(descontoInfo.curDescMax);
				somaInfo.desc = somaInfo.desc.add(descontoInfo.curDesc);
				somaInfo.descDif = somaInfo.descDif.add(descontoInfo.curDif);

			}
		}

		this.mensagens.addAll(centralItemNota.getMensagens());
		this.liberacoesSolicitadas.addAll(centralItemNota.getLiberacoesSolicitadas());

		return somaInfo;
	}

	public void validarDesconto(boolean recalcularDescontoPorFormulaItens) throws Exception {
		validarDesconto(recalcularDescontoPorFormulaItens, true);
	}

	/**
	 * Valida descontos da nota.
	 */
	public void validarDesconto(boolean recalcularDescontoPorFormulaItens, boolean validarDescontos) throws Exception {

		// Ignora se no momento o ajuste é de ocorrência
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE)) {
			return;
		}

		// Checked before the parameter tests below, so a fiscal coupon TOP always rejects negative
		// discounts.
		if ("S".equals(topVO.asString("CUPOMFISCAL")) && (cabVO.asDouble("VLRDESCSERV") < 0 || cabVO.asDouble("VLRDESCTOTITEM") < 0 || cabVO.asDouble("PERCDESC") < 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02338", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo."));
		}

		// Parameter value 0 turns off every discount-limit check below.
		if (paramValidaDescMaximo == 0) {
			return;
		}

		// Only TOPs with movement P, V or L are validated.
		if ("P-V-L".indexOf(topVO.asString("TIPMOV")) == -1) {
			return;
		}

		CentralItemNota centralItem = new CentralItemNota();
		centralItem.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
		CentralItemNota.CalculoDescontoInfo descProduto = centralItem.calculaDescontoProdutos(validarDescontos, false);
		CentralItemNota.CalculoDescontoInfo descServico = centralItem.calculaDescontoServicos(validarDescontos, false);
		// Total discount = product item discounts + service item discounts + header service
		// discount + header discount. Example: 10 + 5 + 3 + 20 = 38.
		BigDecimal descTot = descProduto.curDesc.add(descServico.curDesc).add(cabVO.asBigDecimalOrZero("VLRDESCSERV")).add(cabVO.asBigDecimalOrZero("VLRDESCTOT"));

		// Não pode dar desconto em notas de troca (itens com quantidade negativa)
		if (!paramAceitarDescontoNotaTroca && descTot.doubleValue() != 0) {
			// Only queried when a discount exists and exchange-note discounts are not accepted.
			// Items with negative quantity mark an exchange note.
			FinderWrapper findItensTroca = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDNEG < 0", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			if (!dwfEntityFacade.findByDynamicFinder(findItensTroca).isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02339", new Exception("Não pode ser dado desconto em nota de troca."));
			}
		}

		descProduto.curDif = descProduto.curDif.abs();
		descServico.curDif = descServico.curDif.abs();

		BigDecimal descDif = descProduto.curDif.add(descServico.curDif);
		// A previously rejected request for event 2 is considered. When the discount is now lower
		// than the rejected value, the rejected request is deleted, and a positive discount
		// carries an observation quoting the denied value. Example: denied 50, now 40.
		LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO);
		String obsLib = null;
		if (liberacaoVO != null && "S".equals(liberacaoVO.getREPROVADO())) {
			if (descTot.doubleValue() < liberacaoVO.getVLRATUAL().doubleValue()) {
				if (descTot.doubleValue() > 0) {
					obsLib = "Solicitação previamente NEGADA [Valor: " + liberacaoVO.getVLRATUAL() + "]\n" + liberacaoVO.getOBSLIB();
					// Trimmed to the first 255 characters.
					obsLib = obsLib.substring(0, (obsLib.length() > 255 ? 255 : obsLib.length()));
				}

				FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.REPROVADO = 'S'");
				delCriteria.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO });
				EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
			}
		}

		boolean removeSolicitacoesNaoLiberadas = true;
		// The maximum is enforced when the parameter is 4, or when the header carries a service or
		// total discount.
		if (paramValidaDescMaximo == 4 || cabVO.asDouble("VLRDESCSERV") + cabVO.asDouble("VLRDESCTOT") > 0) {
			BigDecimal descMax = descProduto.curDescMax.add(descServico.curDescMax);
			BigDecimal descDistribuido = descProduto.curDescDistribuido.add(descServico.curDescDistribuido);

			// Reads as (discount > 0 && max >= 0 && discount > max) || distributed > 0. Example:
			// discount 38 and max 30 exceed.
			if (descTot.doubleValue() > 0 && descMax.doubleValue() >= 0 && descTot.doubleValue() > descMax.doubleValue() || descDistribuido.doubleValue() > 0) {
				if (paramValidaDescMaximo == 1) {
					mensagens.add("Desconto acima do permitido no cadastro.");
				} else {
					// Without the approval module, pending requests are cleared and the over-limit
					// discount is an error.
					if (!paramUsaLiberacaoLimites) {
						LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 2);
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02340", new Exception("Desconto acima do permitido no cadastro de produto."));
					}

					// The request total falls back to VLRNOTA when the items have no table total.
					BigDecimal total = descProduto.curTotTab.add(descServico.curTotTab);
					if (total.doubleValue() == 0) {
						total = cabVO.asBigDecimal("VLRNOTA");
					}

					BigDecimal descTotLib;
					// When only a distributed discount triggered the check, the request asks for
					// that amount against a limit of zero.
					if (descTot.doubleValue() > descMax.doubleValue()) {
						descTotLib = descTot;
					} else {
						descTotLib = descDistribuido;
						descMax = BigDecimal.ZERO;
					}

					LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 2, BigDecimal.ZERO);
					ls.setVlrLimite(descMax);
					ls.setVlrAtual(descTotLib);
					ls.setVlrTotal(total);
					ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					ls.setLiberador(BigDecimal.ZERO);
					ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
					ls.setDescricao("");
					ls.setObsLiberador(obsLib);

					// LiberacaoAlcadaHelper decides the request. Only pending requests are
					// reported back.
					LiberacaoAlcadaHelper.processarLiberacao(ls);

					removeSolicitacoesNaoLiberadas = false;
					if (ls.isPendente()) {
						liberacoesSolicitadas.add(ls);
					}
				}
			}
		}

		// When no request was raised in this call, older unapproved event-2 requests are deleted.
		if (removeSolicitacoesNaoLiberadas) {
			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 2);
		}

		// Recalcula com o total real da tabela para validar a fórmula do tipo de negociação
		JapeSession.putProperty("curTotTab.com.total.real", true);
		// Recalculated after the session flag is set. Only the curTotTab values of these results
		// feed the formula check.
		CentralItemNota.CalculoDescontoInfo descProduto2 = centralItem.calculaDescontoProdutos(validarDescontos, false);
		CentralItemNota.CalculoDescontoInfo descServico2 = centralItem.calculaDescontoServicos(validarDescontos, false);

		// The formula check uses the recomputed table totals. The negotiation-type check uses the
		// first pass's differences and distributed amounts.
		this.validarFormulaDescMaxTipoNegociacao(descProduto2.curTotTab, descServico2.curTotTab, descTot);
		this.validarDescMaxTipoNeg(descDif, descProduto.curDescDistribuido, descServico.curDescDistribuido, descTot);

		if (recalcularDescontoPorFormulaItens) {
			centralItem.refazerDescontoPorFormulaTipoNegociacao();
		}

		// Item-level messages and requests are merged after all checks.
		mensagens.addAll(centralItem.getMensagens());
		liberacoesSolicitadas.addAll(centralItem.getLiberacoesSolicitadas());
	}

	/**
	 * Valida limite de desconto nas bonificações para emissão de liberação de limites.
	 * 
	 * @throws Exception
	 */
	public void validarLimiteDescontoBonificado() throws Exception {
		// Pending event-23 requests are always cleared first, so a note that no longer qualifies
		// leaves none behind. A request is raised only with approvals on, bonus discount active
		// and movement V or P.
		LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 23);

		if (paramUsaLiberacaoLimites && usaDescontoBonificacao && "V-P".indexOf(cabVO.asString("TIPMOV")) >= 0) {
			BigDecimal curTotal = BigDecimal.ZERO;

			JdbcWrapper jdbc = null;
			try {
				// A bonus TOP takes the whole note value. Otherwise the items' VLRDESCBONIF are
				// summed, and a null sum counts as zero.
				if ("S".equals(topVO.asString("BONIFICACAO"))) {
					curTotal = cabVO.asBigDecimalOrZero("VLRNOTA");
				} else {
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

				if (curTotal.doubleValue() == 0) {
					return;
				}

				// The limit is zero, so any non-zero bonus amount goes to approval.
				LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 23, BigDecimal.ZERO);
				ls.setLiberador(BigDecimal.ZERO);
				ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
				ls.setCodCenCus(cabVO.asBigDecimalOrZero("CODCENCUS"));
				ls.setCodTipOper(cabVO.asBigDecimalOrZero("CODTIPOPER"));
				ls.setVlrLimite(BigDecimal.ZERO);
				ls.setVlrAtual(curTotal);
				ls.setVlrTotal(BigDecimal.ZERO);

				LiberacaoAlcadaHelper.processarLiberacao(ls);
				if (ls.isPendente()) {
					liberacoesSolicitadas.add(ls);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Runs the query, and when a row exists registers its columns as type nomeTipo and
	 * instantiates it from the first row only. Either way the parameters and SQL buffer are
	 * cleared so the caller can append the next query.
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
	 * Evaluates the negotiation type's maximum-discount formula once per item and returns the sum,
	 * or zero without a formula. Header, company cost, user, partner, seller, type, region and
	 * city rows are registered as formula types first.
	 */
	private BigDecimal avaliaFormulaDescontoMaximo() throws Exception {
		AvaliadorFormula avaliador = new AvaliadorFormula();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		BigDecimal descontoMax = BigDecimal.ZERO;
		DynamicVO formulaVO = tpvVO.asDymamicVO("FormulaCalcDescMax");

		if (formulaVO != null && !StringUtils.isEmpty(formulaVO.asString("FORMULA"))) {
			JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbcWrapper);

				// The header joins the TOP version whose DHALTER equals the header's DHTIPOPER, so
				// the formula sees the TOP as it was on the note.
				sql.appendSql("SELECT TGFCAB.*, TGFPAR.CODTIPPARC, TPO.TEMPIS, TPO.TEMCOFINS ");
				sql.appendSql("FROM TGFCAB, TGFPAR, TGFTOP TPO ");
				sql.appendSql("WHERE TGFCAB.NUNOTA = ? ");
				sql.appendSql("AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
				sql.appendSql("AND TGFCAB.CODTIPOPER = TPO.CODTIPOPER ");
				sql.appendSql("AND TGFCAB.DHTIPOPER = TPO.DHALTER ");
				sql.addParameter(nuNota);
				adicionaQueryAvaliador("queCab", avaliador, sql);

				sql.appendSql("SELECT PERCPIS, PERCCSL, PERCCOFINS, PERCCUSVAR, PERCMARGEM, PERCCFSERVICO, PERCCFFAB, PERCCFOUTROS, CODEMP ");
				sql.appendSql("FROM TGFCGM ");
				sql.appendSql("WHERE CODEMP = ? ");
				sql.appendSql("AND DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(?, ?)");
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				sql.addParameter(cabVO.asBigDecimal("CODEMP"));
				sql.addParameter(cabVO.asTimestamp("DTNEG"));
				adicionaQueryAvaliador("queEmp", avaliador, sql);

				sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU = ?");
				sql.addParameter(cabVO.asBigDecimal("CODUSU"));
				adicionaQueryAvaliador("queUsuario", avaliador, sql);

				sql.appendSql("SELECT * FROM TGFPAR WHERE CODPARC = ?");
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				adicionaQueryAvaliador("queParcDM", avaliador, sql);

				sql.appendSql("SELECT COMVENDA, COMGER, CODGER, TIPVEND, CODEMP FROM TGFVEN WHERE CODVEND = ?");
				sql.addParameter(cabVO.asBigDecimal("CODVEND"));
				adicionaQueryAvaliador("queVendDM", avaliador, sql);

				sql.appendSql("SELECT * FROM TGFTPV WHERE CODTIPVENDA = ? AND DHALTER = ?");
				sql.addParameter(cabVO.asBigDecimal("CODTIPVENDA"));
				sql.addParameter(cabVO.asTimestamp("DHTIPVENDA"));
				adicionaQueryAvaliador("queTipNeg", avaliador, sql);

				sql.appendSql("SELECT * FROM TSIREG WHERE CODREG = ?");
				sql.addParameter(parcVO.asBigDecimal("CODREG"));
				adicionaQueryAvaliador("queRegiao", avaliador, sql);

				sql.appendSql("SELECT * FROM TSICID WHERE CODCID = ?");
				sql.addParameter(parcVO.asBigDecimal("CODCID"));
				adicionaQueryAvaliador("queCidade", avaliador, sql);

				// Preço mínimo
				DynamicVO regVO = parcVO.asDymamicVO("Regiao");
				// -1 means no minimum-price table, in which case MIN stays 0 for every item.
				BigDecimal nuTab = BigDecimal.valueOf(-1);

				// Picks the version of the region's minimum table with the latest DTVIGOR not
				// after the negotiation date.
				if (regVO.asBigDecimal("CODTABMIN") != null) {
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
						nuTab = rset.getBigDecimal("NUTAB") == null ? nuTab : rset.getBigDecimal("NUTAB");
					}

					sql.cleanParameters();
					sql.resetSqlBuf();
					NativeSql.releaseResources(sql);
				}

				Collection queItens = this.cabVO.asCollection("ItemNota");

				EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
				EntityDAO grupoProdutoDAO = dwfEntityFacade.getDAOInstance("GrupoProduto");

				// The item, product and group DAOs are registered once and re-instantiated for
				// each item.
				avaliador.registryType("queItens", itemNotaDAO);
				avaliador.registryType("queProd", produtoDAO);
				avaliador.registryType("queGrupo", grupoProdutoDAO);

				Iterator ite = queItens.iterator();
				while (ite.hasNext()) {
					DynamicVO itemNotaVO = (DynamicVO) ite.next();
					DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
					DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");

					avaliador.instantiateType("queItens", itemNotaDAO, itemNotaVO);
					avaliador.instantiateType("queProd", produtoDAO, prodVO);
					avaliador.instantiateType("queGrupo", grupoProdutoDAO, grupoProdVO);

					BigDecimal precoMin = BigDecimal.ZERO;
					if (BigDecimal.valueOf(-1).compareTo(nuTab) != 0) {
						precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"),
								itemNotaVO.asString("CONTROLE"));
					}

					// Plain fields exposed to the formula: product commissions, minimum price,
					// item VLRCUS as TAB, and the net value LIQ.
					CentralItemNota.VariaveisDesconto variaveisDesconto = new CentralItemNota.VariaveisDesconto();
					variaveisDesconto.CPROV = prodVO.asDouble("COMVEND");
					variaveisDesconto.CPROG = prodVO.asDouble("COMGER");
					variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
					variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");

					// Net value = VLRTOT + VLRIPI + VLRSUBST - VLRDESC, then scaled by 1 -
					// VLRDESCTOT / (VLRNOTA + VLRDESCTOT). Example: 200 with VLRNOTA 900 and
					// VLRDESCTOT 100 gives 180.
					BigDecimal liq = (itemNotaVO.asBigDecimal("VLRTOT").add(itemNotaVO.asBigDecimal("VLRIPI")).add(itemNotaVO.asBigDecimal("VLRSUBST")).subtract(itemNotaVO
							.asBigDecimal("VLRDESC")));

					if (this.cabVO.asDouble("VLRNOTA") + this.cabVO.asDouble("VLRDESCTOT") > 0) {
						liq = liq.multiply(
								BigDecimal.ONE.subtract((cabVO.asBigDecimal("VLRDESCTOT").divide((cabVO.asBigDecimal("VLRNOTA").add(cabVO.asBigDecimal("VLRDESCTOT"))), mathCtx))));
					}

					variaveisDesconto.LIQ = liq.doubleValue();

					avaliador.setPlainFields(variaveisDesconto, CentralItemNota.VariaveisDesconto.class);
					// The evaluation result is parsed through its text form and added to the
					// running maximum.
					descontoMax = descontoMax.add(BigDecimalUtil.valueOf(avaliador.avalia(formulaVO.asString("FORMULA")).toString()));
				}

				return descontoMax;
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
		return descontoMax;
	}

	/**
	 * Entry point for concluding a cancellation outside cancelarNota. It raises the session flags
	 * that allow deleting an electronic note, builds a context with user 0, and sets cabVO and
	 * topVO directly, without inicializaNota, so tpvVO, parcVO and the message lists stay as they
	 * were.
	 */
	public void concluirCancelamento(final DynamicVO cabVO, final String motivo, final Timestamp datCancPrefeitura, final String protocoloPrefeitura) throws Exception {
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica", Boolean.TRUE);
		final CancelamentoNotaCtx cancelNotaCtx = new CancelamentoNotaCtx(BigDecimal.ZERO, motivo);
		cancelNotaCtx.cabVO = cabVO;
		cancelNotaCtx.dtCancelamentoPrefeitura = datCancPrefeitura;
		cancelNotaCtx.motivoCancelamento = motivo;
		cancelNotaCtx.protocoloPrefeitura = protocoloPrefeitura;
		this.cabVO = cabVO;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.concluirCancelamento(cabVO, cancelNotaCtx);
	}

	/**
	 * Performs the cancellation in the database. It blocks remessa origins and MDF-e links,
	 * reverses mixed billing, handles WMS separation and receiving, records NotaCancelada, settles
	 * cash and NFC-e entries, removes CT-e and freight links, and deletes the header. The finally
	 * block releases the batch provision and the WMS per-thread state.
	 */
	private void concluirCancelamento(DynamicVO cabVO, final CancelamentoNotaCtx cancelCtx) throws Exception {

		boolean estornou;
		JdbcWrapper jdbc = null;

		// barra o cancelamento de notas de remessa
		this.barraCancelamentoSeOrigemRemessa(cancelCtx);

		// The session opened here is closed in finally together with the provision batch.
		jdbc = this.dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		// barra o cancelamento de notas vinculadas a MDF-e
		this.barraCancelamentoSeVinculadaMDFe(cabVO.asBigDecimal("NUNOTA"), jdbc);

		try {
			// The provision batch opened here is processed in finally, after the deletions.
			ComercialUtils.ligaProvisaoFinBatch(jdbc);
			estornou = FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, cabVO);

			// A reversed mixed billing changes the header, so it is reloaded before the remaining
			// steps.
			if (estornou) {
				cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			}

			// Boolean.getBoolean reads a JVM system property and is true only for the text "true".
			// The listener's per-thread map is set before the WMS separation is undone.
			if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
				final WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				wmsHelper.cancelarSeparacaoWms(cabVO.asBigDecimal("NUNOTA"));
			}

			// Receiving in WMS needs a dock. The cache is bound to this JDBC session so WMS work
			// shares the transaction.
			if (cancelCtx.geraRecebimentoWMS) {
				if (cancelCtx.docaRecebimentoWMS == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02341", new Exception("Doca de Entrada não informada!"));
				}

				final WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				WmsHelper.CacheCenter.registryInstance(this.dwfEntityFacade);
				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

				final BigDecimal vinculo = NativeSql.getBigDecimal("1", "TGWENP", "NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));

				// A note linked in TGWENP is always returned to stock. Otherwise only a separation
				// that verificaSeparacaoEmAndamento reports is.
				if (!BigDecimalUtil.isNullOrZero(vinculo)) {
					wmsHelper.processarEstornoSaidaWMS(cabVO, cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
					cancelCtx.setGerouRecebimentoComSucesso(true);
				} else {
					final boolean separacaoEmAndamento = this.verificaSeparacaoEmAndamento(jdbc);

					if (separacaoEmAndamento) {
						wmsHelper.processarEstornoSaidaWMS(cabVO, cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
						cancelCtx.setGerouRecebimentoComSucesso(true);
					}
				}
			}

			// NotaCancelada is written before the financial and header deletions, while the header
			// data are still available.
			this.gravarNotaCancelada(cancelCtx);

			// Movimentos de caixa do financeiro da nota ainda sem movimentação bancária
			final BigDecimal countMovimentosCaixaSemBaixaBancaria = (BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFMCX M, TGFFIN F, TGFCAB C", "C.NUNOTA = ? AND C.NUNOTA = F.NUNOTA AND M.NROUNICO = F.NUFIN AND M.ORIGEM=? AND M.NUBCO IS NULL", new Object[] { cabVO.asBigDecimal("NUNOTA"), "F" });
			final boolean temMovimentoCaixaSemNUBCO = countMovimentosCaixaSemBaixaBancaria.intValue() > 0;

			// Fiscal coupons, TOPs with document model 65, and notes with such cash movements go
			// through the cash handling below.
			if (ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA")) || cabVO.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODMODDOC").intValue() == 65 || temMovimentoCaixaSemNUBCO) {
				if (temMovimentoCaixaSemNUBCO) {
					JapeSession.putProperty("central.cabecalho.nota.permitir.gerente.excluir.movimento.caixa", true);
				}

				// Second step of a cancellation in a closed cash register. The caller supplies the
				// data for a replacement expense title (RECDESP -1), created pending or already
				// paid through a bank and cash movement. The original paid title is then detached
				// from the note.
				final DadosNfceBaixaCaixaFechado dadosNfceBaixaCaixaFechado = cancelCtx.getDadosNfceBaixaCaixaFechado();
				if (dadosNfceBaixaCaixaFechado != null) {
					final Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
					final DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(cancelCtx.codUsuLogado);
					final DynamicVO newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
					newFinVO.setProperty("DESDOBRAMENTO", "0");
					newFinVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
					newFinVO.setProperty("VLRDESDOB", dadosNfceBaixaCaixaFechado.getVlrFin());
					newFinVO.setProperty("CODTIPOPER", dadosNfceBaixaCaixaFechado.getTopDespesa());
					newFinVO.setProperty("ORIGEM", "F");
					newFinVO.setProperty("CODEMP", dadosNfceBaixaCaixaFechado.getCodigoEmpresa());
					newFinVO.setProperty("CODNAT", dadosNfceBaixaCaixaFechado.getNatureza());
					newFinVO.setProperty("CODCENCUS", dadosNfceBaixaCaixaFechado.getCentroResultado());
					newFinVO.setProperty("CODPROJ", dadosNfceBaixaCaixaFechado.getProjeto());
					newFinVO.setProperty("CODPARC", dadosNfceBaixaCaixaFechado.getParceiro());
					newFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
					newFinVO.setProperty("DTVENC", TimeUtils.clearTime(dtHoje));
					newFinVO.setProperty("DTNEG", TimeUtils.clearTime(dtHoje));
					newFinVO.setProperty("DHMOV", dtHoje);
					newFinVO.setProperty("DTALTER", dtHoje);
					newFinVO.setProperty("CODUSU", cancelCtx.codUsuLogado);
					newFinVO.setProperty("CODTIPTIT", dadosNfceBaixaCaixaFechado.getTipoTitulo());
					// The observation is cut to 180 characters and followed by a space; an empty
					// one adds nothing. Example: "abc" becomes "abc Cancelamento de NFC-e ...".
					final String historico = StringUtils.isEmpty(dadosNfceBaixaCaixaFechado.getObservacao()) ? "" : (dadosNfceBaixaCaixaFechado.getObservacao().length() > 180 ? dadosNfceBaixaCaixaFechado.getObservacao().substring(0, 180) : dadosNfceBaixaCaixaFechado.getObservacao()) + " ";
					newFinVO.setProperty("HISTORICO", historico + String.format("Cancelamento de NFC-e %s referente ao caixa %s conta %s.", dadosNfceBaixaCaixaFechado.getNunota(), caixaVO.asInt("NUCAIXA"), caixaVO.asBigDecimal("CODCTABCOINT")));
					newFinVO.setProperty("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));

					if (dadosNfceBaixaCaixaFechado.isGerarFinanceiroPendente()) {
						this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
					} else {
						final DynamicVO usuVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { cancelCtx.codUsuLogado });
						// A paid replacement title needs the user's expense settlement TOP.
						if (usuVO.asInt("TOPBAIXADESPESA") == 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02344", new IllegalStateException("Tipo de Operação para Baixa de Despesa não definida no cadastro do usuário."));
						}

						// The bank movement is created first, so its NUBCO can be stored on the
						// new title and on the cash movement.
						final DynamicVO movBancarioVO = this.incluirMovimentoBancario(caixaVO.asBigDecimal("CODCTABCOINT"), cancelCtx.codUsuLogado, newFinVO.asBigDecimal("CODTIPOPER"), newFinVO.asTimestamp("DHTIPOPER"), dadosNfceBaixaCaixaFechado.getVlrFin(), dadosNfceBaixaCaixaFechado.getCodLanc());

						newFinVO.setProperty("CODTIPOPERBAIXA", usuVO.asBigDecimal("TOPBAIXADESPESA"));
						newFinVO.setProperty("VLRBAIXA", dadosNfceBaixaCaixaFechado.getVlrFin());
						newFinVO.setProperty("DHBAIXA", TimeUtils.getNow());
						newFinVO.setProperty("NUBCO", movBancarioVO.asBigDecimal("NUBCO"));
						this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP"), newFinVO.asBigDecimal("NUBCO"), "F", newFinVO.asBigDecimal("VLRDESDOB"), cancelCtx.codUsuLogado);
					}

					// The first paid title of the original note and company is used. Without one
					// the cancellation fails.
					final Collection<PersistentLocalEntity> financeirosOrigem = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODEMP = ? AND this.DHBAIXA IS NOT NULL", new Object[] { dadosNfceBaixaCaixaFechado.getNunota(), dadosNfceBaixaCaixaFechado.getCodigoEmpresa() }));
					PersistentLocalEntity financeiroOrigem = null;
					DynamicVO financeiroOrigemVO = null;

					if (financeirosOrigem.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02345", new Exception("Financeiro de origem baixado não encontrado. Número da nota " + dadosNfceBaixaCaixaFechado.getNunota() + ", Empresa " + dadosNfceBaixaCaixaFechado.getCodigoEmpresa() + "."));
					} else {
						financeiroOrigem = financeirosOrigem.iterator().next();
						financeiroOrigemVO = (DynamicVO) financeiroOrigem.getValueObject();
					}

					this.incluirAcertoFrete(financeiroOrigemVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("NUFIN"), cancelCtx.codUsuLogado);

					// Detached from the note (origin 'F', no NUNOTA) so deleting the header leaves
					// the title in place.
					financeiroOrigemVO.setProperty("ORIGEM", "F");
					financeiroOrigemVO.setProperty("NUNOTA", null);
					financeiroOrigem.setValueObject((EntityVO) financeiroOrigemVO);
				} else {
					// First step: an NFC-e whose payment is in a closed register needs an open
					// register. Its summary goes to a client event, and
					// CancelamentoNfceBaixaCxFechadoException stops the cancellation so the caller
					// can return with the replacement data.
					final boolean ehNFCeBaixaEmCaixaFechado = this.ehNFCeBaixaEmCaixaFechado(cabVO);
					if (ehNFCeBaixaEmCaixaFechado) {
						final DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(cancelCtx.codUsuLogado);

						if (caixaVO == null || caixaVO.asInt("NUCAIXA") == 0 || caixaVO.asInt("CODCTABCOINT") == 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02342", new IllegalStateException("Esta NFC-e com financeiro baixado encontra-se em um caixa fechado. É necessário abrir um caixa para registrar o cancelamento."));
						}
					}

					if (ehNFCeBaixaEmCaixaFechado) {
						final NativeSql queCABCancel = new NativeSql(jdbc);

						queCABCancel.appendSql(" SELECT CAB.NUNOTA ");
						queCABCancel.appendSql(" \t,PAR.CODPARC ");
						queCABCancel.appendSql(" \t,PAR.NOMEPARC ");
						queCABCancel.appendSql(" \t,SUM (FIN.VLRDESDOB) AS VLRFINAN ");
						queCABCancel.appendSql(" \t,CAB.VLRNOTA ");
						queCABCancel.appendSql(" \t,CAB.CODEMP ");
						queCABCancel.appendSql("    ,CAB.CODPARC ");
						queCABCancel.appendSql("    ,CAB.NUMNOTA ");
						queCABCancel.appendSql(" FROM TGFCAB CAB, TGFPAR PAR, TGFFIN FIN ");
						queCABCancel.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
						queCABCancel.appendSql(" \tAND PAR.CODPARC = CAB.CODPARC ");
						queCABCancel.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
						queCABCancel.appendSql(" \tAND FIN.VLRBAIXA <> 0 ");
						queCABCancel.appendSql(" \tAND FIN.DHBAIXA IS NOT NULL ");
						queCABCancel.appendSql(" GROUP BY CAB.NUNOTA, CAB.VLRNOTA, PAR.CODPARC, PAR.NOMEPARC, CAB.CODEMP, CAB.CODPARC, CAB.NUMNOTA ");

						queCABCancel.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

						final ResultSet rset = queCABCancel.executeQuery();

						final Element notaElem = new Element("nota");

						// The query groups by note, so at most one row is read.
						if (rset.next()) {
							XMLUtils.addContentElement(notaElem, "NUMNOTA", rset.getBigDecimal("NUMNOTA"));

							XMLUtils.addContentElement(notaElem, "NUNOTA", rset.getBigDecimal("NUNOTA"));

							XMLUtils.addContentElement(notaElem, "VLRFINAN", rset.getBigDecimal("VLRFINAN"));

							XMLUtils.addContentElement(notaElem, "VLRNOTA", rset.getBigDecimal("VLRNOTA"));

							XMLUtils.addContentElement(notaElem, "CODPARC", rset.getBigDecimal("CODPARC"));

							XMLUtils.addContentElement(notaElem, "CODEMP", rset.getBigDecimal("CODEMP"));
						}

						JdbcUtils.closeResultSet(rset);
						NativeSql.releaseResources(queCABCancel);

						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.modelcore.comercial.cancela.nfce.baixa.caixa.fechado", notaElem);

						throw (CancelamentoNfceBaixaCxFechadoException) SKError.registry(TSLevel.ERROR, "CORE_E02343", new CancelamentoNfceBaixaCxFechadoException());
					}

					// Notes without the closed-register case have their financial entries reversed
					// and their 'E' cash movements deleted.
					ComercialUtils.estornaFinanceiro(cabVO.asBigDecimal("NUNOTA"), cancelCtx.codUsuLogado, this.dwfEntityFacade);

					final FinderWrapper critMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'E' AND this.NROUNICO = ?");
					critMovCaixa.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUNOTA") });

					this.dwfEntityFacade.removeByCriteria(critMovCaixa);
				}
			}

			ComercialUtils.removeRelacionamentosCTe(cabVO, this.dwfEntityFacade);

			/* Nota liberada com pedido de frete vinculado: exclui o faturamento do frete */
			if ("L".equals(cabVO.getProperty("STATUSNOTA")) && cabVO.getProperty("NUNOTAPEDFRET") != null) {
				ComercialUtils.excluirFaturamentoFrete(cabVO, this.dwfEntityFacade);
			}

			final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			// Grava o usuário logado antes da exclusão.
			cabVO.setProperty("CODUSU", cancelCtx.getCodUsuLogado());
			// Stores the logged user on the header before removal.
			cabEntity.setValueObject((EntityVO) cabVO);

			// Administrative process history rows for the header are removed only when present.
			final BigDecimal contemHistoricoCab = NativeSql.getBigDecimal("COUNT(1)", "TGFHCABPAJ", "NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			if (!BigDecimalUtil.isNullOrZero(contemHistoricoCab)) {
				ComercialUtils.removerHistCabProcessoAdm(cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade);
			}

			// Deleting the header completes the cancellation. Its data survive in the
			// NotaCancelada row written above.
			cabEntity.remove();
		} finally {
			// Runs on success and failure alike: provisions are processed and the WMS per-thread
			// map and cache registration are released before the session closes.
			ComercialUtils.processaProvisaoFinBatch(jdbc);
			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
			WmsHelper.CacheCenter.unregistry();
			jdbc.closeSession();
		}
	}

	/**
	 * Reads the separations linked to the current note. Only the first row returned is checked
	 * against situation 6, the value named codSeparacaoConcluida.
	 */
	private boolean verificaSeparacaoEmAndamento(JdbcWrapper jdbc) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		ResultSet situacaoDaSeparacao = null;
		try{
			sql.appendSql("SELECT SEP.SITUACAO, SEP.NUSEPARACAO ");
			sql.appendSql("FROM TGWSEP SEP ");
			sql.appendSql("INNER JOIN TGWSXN SXN ON SEP.NUSEPARACAO = SXN.NUSEPARACAO ");
			sql.appendSql("WHERE SXN.NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			situacaoDaSeparacao = sql.executeQuery();
			boolean separacaoEmAndamento = situacaoDaSeparacao.next();

			BigDecimal codSeparacaoConcluida = new BigDecimal("6");

			// Só retorna verdadeiro se existir separação para a nota e ela estiver com a situação concluída
			if(!separacaoEmAndamento|| codSeparacaoConcluida.compareTo(situacaoDaSeparacao.getBigDecimal("SITUACAO")) != 0){
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(situacaoDaSeparacao);
			NativeSql.releaseResources(sql);
		}

		return true;
	}

	/**
	 * Deletes the CompraVendavariosPedido rows of the note, which limparNuRem calls once NUREM is
	 * cleared.
	 */
	private void removeLigacoesRemessa(DynamicVO cabVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
        this.dwfEntityFacade.removeByCriteria(finder);
    }

    // #####################################REMESSA##############################################
    public static boolean ehPacoteRemessa(BigDecimal nuNota) throws Exception {
        // Loads the header by number and applies the NUREM test below.
        DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
        return ehPacoteRemessa(cabVO);
    }

    /**
     * A positive NUREM marks the note as a member of a remessa package.
     */
    public static boolean ehPacoteRemessa(DynamicVO cabVO) throws Exception {
        if (cabVO.asInt("NUREM") > 0)
            return true;
        return false;
    }

    /**
     * VOs are loaded one by one, in the order getNotasGeradasRemessa found the numbers.
     */
    private Collection<DynamicVO> getNotasRemessaVO(BigDecimal nuNota) throws Exception {
        Collection<DynamicVO> notas = new ArrayList<DynamicVO>();
        for (BigDecimal nunota : getNotasRemessa(nuNota)) {
            notas.add((DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota }));
        }
        return notas;
    }

    /**
     * The result always starts with nuNota itself, followed by every note reachable through NUREM
     * links.
     */
    public Collection<BigDecimal> getNotasRemessa(BigDecimal nuNota) throws Exception {
        Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
        getNotasGeradasRemessa(nuNota, nuNotas);
        return nuNotas;
    }

    /**
     * Each query returns the note, the note its NUREM points to, and the notes pointing to it, and
     * each new number is explored recursively. The contains check stops cycles. Example: A and C
     * both point to B; starting at A yields A, B, C.
     */
    private void getNotasGeradasRemessa(BigDecimal nuNota, Collection<BigDecimal> notas) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUNOTA = :NUNOTA ");
        sql.appendSql(" UNION ALL ");
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUNOTA IN (SELECT NUREM FROM TGFCAB WHERE NUNOTA = :NUNOTA) ");
        sql.appendSql(" UNION ALL ");
        sql.appendSql(" SELECT NUNOTA ");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" NUREM = :NUNOTA ");
        sql.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = null;
        try {
            rset = sql.executeQuery();
            while (rset.next()) {
                BigDecimal nota = rset.getBigDecimal(1);
                if (!notas.contains(nota)) {
                    notas.add(nota);
                    getNotasGeradasRemessa(rset.getBigDecimal(1), notas);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Applies each original NUREM to the matching NotaCancelada rows.
     */
    private void atualizarNuRemCanceladas(Map<BigDecimal, BigDecimal> nuRemByNota) throws Exception {
        for (Map.Entry<BigDecimal, BigDecimal> entry : nuRemByNota.entrySet()) {
            BigDecimal nuNota = entry.getKey();
            BigDecimal nuRem = entry.getValue();
            atualizarNuRemNotaCancelada(nuNota, nuRem);
        }
    }

    /**
     * Sets NUREM on every NotaCancelada row of the note. A null nuRem clears it.
     */
    private void atualizarNuRemNotaCancelada(BigDecimal nuNota, BigDecimal nuRem) throws Exception {
        Collection<PersistentLocalEntity> notas = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));
        for (PersistentLocalEntity cabEntity : notas) {
            DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
            cabVO.setProperty("NUREM", nuRem);
            cabEntity.setValueObject((EntityVO)cabVO);
        }
    }

    /**
     * For each note with NUREM, records the original value, clears it on the persistent header and
     * deletes its remessa links. Notes without NUREM are left out, so an empty map means no
     * package member was touched.
     */
    private Map<BigDecimal, BigDecimal> limparNuRem(Collection<DynamicVO> notas) throws Exception, PersistenceException {
        Map<BigDecimal, BigDecimal> nuRemByNota = new HashMap<BigDecimal, BigDecimal>();
        for (DynamicVO cabVO : notas) {
            if (cabVO.asBigDecimal("NUREM")!= null) {
                nuRemByNota.put(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUREM"));
                PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
                cabVO = (DynamicVO)cabEntity.getValueObject();
                cabVO.setProperty("NUREM", null);
                cabEntity.setValueObject((EntityVO)cabVO);
                removeLigacoesRemessa(cabVO);
            }
        }
        return nuRemByNota;
    }

    /**
     * Representa as informações de possiveis valores cobrados á mais por um item.
     */
    public class InfoItemNota {
    	
    	/**
    	 * Read only by processar. The values are computed once in the constructor and do not
    	 * follow later changes to the VO.
    	 */
    	private DynamicVO itemVO;
    	
    	/**
    	 * Base for the item's maximum discount: VLRTOT when the item has no VLRCUS, otherwise
    	 * VLRCUS * QTDNEG rounded to 2 places.
    	 */
    	private BigDecimal valorParaDesconto =  BigDecimal.ZERO;
    	private BigDecimal valorCobradoAMais =  BigDecimal.ZERO;
    	private BigDecimal valorCobradoAMenos = BigDecimal.ZERO;
    	
		/**
		 * Computes the three values immediately.
		 */
		public InfoItemNota(DynamicVO itemVO) {
			this.itemVO = itemVO;
			processar();
		}
		/**
		 * @return the valorParaDesconto
		 */
		public BigDecimal getValorParaDesconto() {
			return valorParaDesconto;
		}
		/**
		 * @return the valorCobradoAMais
		 */
		public BigDecimal getValorCobradoAMais() {
			return valorCobradoAMais;
		}
		/**
		 * @return the valorCobradoAMenos
		 */
		public BigDecimal getValorCobradoAMenos() {
			return valorCobradoAMenos;
		}
		
		/**
		 * Processa as informações necessárias para o item.
		 */
		private void processar() {
			//Por padrão os valores a mais e a menos nunca vão estar juntos
			valorCobradoAMais = BigDecimal.ZERO;
			valorCobradoAMenos = BigDecimal.ZERO;
			
			// Example: VLRCUS 10 and QTDNEG 3 give base 30. VLRTOT 33 leaves 3 charged above;
			// VLRTOT 28 leaves 2 charged below. Without VLRCUS both differences stay zero.
			if( itemVO.asDouble("VLRCUS") == 0.0D ){
				valorParaDesconto = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				valorParaDesconto = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply( itemVO.asBigDecimalOrZero("QTDNEG") ), 2);
				
				if( itemVO.asDouble("VLRTOT") > valorParaDesconto.doubleValue() ){
					valorCobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(valorParaDesconto), 2);
				} else if( itemVO.asDouble("VLRTOT") < valorParaDesconto.doubleValue() ){
					valorCobradoAMenos = BigDecimalUtil.getRounded(valorParaDesconto.subtract(itemVO.asBigDecimalOrZero("VLRTOT")), 2);
				}
			}
		}
    }

	/**
	 * Distribui proporcionalmente ao valor total dos itens o desconto informado no cabeçalho da nota.
	 *
	 * @throws Exception Erros relacionados com manipulação da nota.
	 */
	private void distribuirDescontoAutomaticoComImpostosEmbutidos(BigDecimal descontoPeDeNota) throws Exception {
		// A null or zero header discount leaves everything unchanged.
		if (BigDecimalUtil.getValueOrZero(descontoPeDeNota).doubleValue() == 0) {
			return;
		}
		// Runs only when embedded-tax distribution is the active choice: interest distribution
		// off, the embedded-tax parameter on and the no-taxes parameter off.
		if (paramDistribuiJuros || !paramDistribuirDescontoAutomaticoComImpostosEmbutidos || paramDistribuirDescontoAutomaticoSemImpostos) {
			return;
		}
		// Services are included and the largest totals come first. itensNota keeps this order,
		// which phase two and the remainder step follow.
		FinderWrapper finder = getFinderItemNota(true);
		finder.setOrderBy("this.VLRTOT DESC");
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
		if (itens == null || itens.isEmpty()) {
			return;
		}
		String nomeProcesso = "'Distribuição de desconto automática com impostos embutidos'";
		// When the IPI base ignores discounts for this direction, IPI is not folded into the
		// tax-inclusive totals.
		boolean ehCompraComIPISemDesconto = paramBaseIPISemDescontoEntradas && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
		boolean ehVendaComIPISemDesconto = paramBaseIPISemDescontoSaidas && ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		/*
		 * - Total: Soma de tudo que esta embutido no valor [VLRTOTAL_COM_IMPOSTO]
		 * -Máximo Desconto Total: Soma dos máximos permitidos dos itens [VALOR_MAXIMO_DESCONTO]
		 */
		BigDecimal vlrTotalItensComImposto = BigDecimal.ZERO;
		BigDecimal valorMaximoDeDesconto = BigDecimal.ZERO;
		BigDecimal totalMaximoDeDesconto = BigDecimal.ZERO;
		BigDecimal totalDescSemImpostosDosItens = BigDecimal.ZERO;
		/*
		 * Utilizar LinkedHashMap, para manter a ordem
		 */
		Map<PersistentLocalEntity, DynamicVO> itensNota = new LinkedHashMap<>();
		// Somar VlrTOT e Impostos Embutidos do item.
		for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			/*
			 * Ignorar Itens que do tipo [Uso e Consumo] [USOPROD = S]
			 * Ignorar Itens que não possuem valor:
			 */
			if ("S".equals(itemVO.asString("USOPROD")) || itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
				// Use-and-consumption items and items without value never take part.
				continue;// Não mexer
			}
			BigDecimal vlrIPI_Calculado = itemVO.asBigDecimalOrZero("VLRIPI");
			BigDecimal vlrSUBST_Calculado = itemVO.asBigDecimalOrZero("VLRSUBST");
			/*
			 * Recalcular Impostos Embutidos (IPI e ST) caso exista desconto no item. Fazer rateio em proporção com o desconto do item.
			 */
			if (itemVO.asBigDecimalOrZero("VLRDESC").compareTo(BigDecimal.ZERO) > 0) {
				// Valor Liquido= VLR - DESC
				BigDecimal valorLiquido = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
				// Taxes computed on the discounted value are scaled back to the gross value.
				// Example: VLRTOT 100, VLRDESC 20 and IPI 8 give 8 / 80 * 100 = 10.
				BigDecimal indice_PeloDesconto = BigDecimal.ZERO;
				if (vlrIPI_Calculado.compareTo(BigDecimal.ZERO) > 0) {
					indice_PeloDesconto = vlrIPI_Calculado.divide(valorLiquido, mathCtx);
					vlrIPI_Calculado = itemVO.asBigDecimalOrZero("VLRTOT").multiply(indice_PeloDesconto, mathCtx);
				}
				if (vlrSUBST_Calculado.compareTo(BigDecimal.ZERO) > 0) {
					indice_PeloDesconto = vlrSUBST_Calculado.divide(valorLiquido, mathCtx);
					vlrSUBST_Calculado = itemVO.asBigDecimalOrZero("VLRTOT").multiply(indice_PeloDesconto, mathCtx);
				}
			}
			// ----- Novos campos criados em item para fazer os cálculos ----------
			itemVO.setAceptTransientProperties(true);
			// Transient working fields on the item VO: the tax-inclusive total starts at VLRTOT,
			// less the existing discount when that parameter is on.
			itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOT")
					.subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO));
			itemVO.setProperty("SOMA_IMPOSTOS", BigDecimal.ZERO);
			itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);
			// Se tem substituição Tributária?
			if (!"N".equals(topVO.asString("SOMASUBST")) && vlrSUBST_Calculado.compareTo(BigDecimal.ZERO) > 0) {
				// ST is added when the TOP does not exclude it (SOMASUBST other than 'N').
				itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").add(vlrSUBST_Calculado));
				itemVO.setProperty("SOMA_IMPOSTOS", itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS").add(vlrSUBST_Calculado));
			}
			// Se tem IPI?
			if (!"N".equals(topVO.asString("SOMARIPI")) && vlrIPI_Calculado.compareTo(BigDecimal.ZERO) > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto) {
				// IPI is added under the same TOP rule, unless the IPI base ignores discounts.
				itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").add(vlrIPI_Calculado));
				itemVO.setProperty("SOMA_IMPOSTOS", itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS").add(vlrIPI_Calculado));
			}
			if (itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}// Não rateia o desconto para os itens com valores zerados
			InfoItemNota infoItemNota = new InfoItemNota(itemVO);
			/*
			 * Definir o limite de desconto para o item.
			 */
			BigDecimal percDescMax = getDescMaxProd(prodVO);
			// Item limit = base * max% / 100, rounded to 2 places or to the product's decimals,
			// plus the amount charged above the reference value, minus the amount charged below
			// it. Example: base 30, 10% and 3 charged above gives 6.
			valorMaximoDeDesconto = BigDecimalUtil.getRounded(infoItemNota.getValorParaDesconto().multiply(percDescMax).divide(BIGD_100, mathCtx), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
			valorMaximoDeDesconto = valorMaximoDeDesconto.add(infoItemNota.getValorCobradoAMais()).subtract(infoItemNota.getValorCobradoAMenos());
			totalMaximoDeDesconto = totalMaximoDeDesconto.add(valorMaximoDeDesconto);
			/*
			 * Só participam do rateio os itens que admitem desconto; o limite do item fica guardado em VALOR_MAXIMO_DESCONTO.
			 */
			if (valorMaximoDeDesconto.compareTo(BigDecimal.ZERO) > 0) {
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", valorMaximoDeDesconto);
				itensNota.put(itemEntity, itemVO);// guardar item para depois rateio
				vlrTotalItensComImposto = vlrTotalItensComImposto.add(itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO"));
			}
		}
		if (vlrTotalItensComImposto.doubleValue() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06567",
					new Exception(nomeProcesso + "\nNão temos produtos que permitam o rateio do desconto.\n" + "\nDesconto a Distribuir: " + BigDecimalUtil.getRounded(descontoPeDeNota, 2) + "\n"
							+ "\nTotal máximo de desconto permitido para todos os itens: " + BigDecimalUtil.getRounded(valorMaximoDeDesconto, 2)));
		}
		// -----------------------------------------------------------
		// Se informado desconto que é maior que valor de Produtos + impostos.
		// -----------------------------------------------------------
		if (descontoPeDeNota.compareTo(vlrTotalItensComImposto) > 0.0) {
			// A discount larger than all eligible items' value with taxes cannot be spread.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06568", new Exception(String.format("A %s não pode ser usada porque o valor do desconto é maior que a soma do valor de (Produtos e Impostos).", nomeProcesso)));
		}
		// Saber qual item possui maior valor para ratear o possivel resto que sobra do desconto.
		DynamicVO itemVOMaiorValor = null;
		// utilizaremos o maior item que não tem impostos embutidos.
		DynamicVO itemVOMaiorValorSemIpiSemST = null;
		// A single ratio applies to every tax-inclusive total. Example: 50 over 1000 gives 0.05,
		// so an item of 400 gets 20.
		BigDecimal percDescNotaCalc = descontoPeDeNota.divide(vlrTotalItensComImposto, mathCtx);// Calcular um percentual de desconto
		BigDecimal vlrDescDistribuido = BigDecimal.ZERO;
		// Calcula a distribuição simples.-----------------------
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			itemVO.setProperty("VLRDESC_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").multiply(percDescNotaCalc, mathCtx));
			vlrDescDistribuido = vlrDescDistribuido.add(itemVO.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO"));
			// Tracks the largest item overall and the largest without IPI or ST, as candidates for
			// the rounding remainder.
			if (itemVOMaiorValor == null || itemVO.asBigDecimalOrZero("VLRTOT").compareTo(itemVOMaiorValor.asBigDecimalOrZero("VLRTOT")) > 0) {
				itemVOMaiorValor = itemVO;
			}
			if (itemVO.asBigDecimalOrZero("VLRIPI").compareTo(BigDecimal.ZERO) != 0 || itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) != 0) {
				continue;
			} // Não possui IPI e ST
			if (itemVOMaiorValorSemIpiSemST == null) {
				itemVOMaiorValorSemIpiSemST = itemVO;
				continue;
			}
			if (itemVO.asBigDecimalOrZero("VLRTOT").compareTo(itemVOMaiorValorSemIpiSemST.asBigDecimalOrZero("VLRTOT")) > 0) {
				itemVOMaiorValorSemIpiSemST = itemVO;
			}
		}
		// Verificar se distribuiu todo o desconto ou se sobrou para eu distribuir.
		if (vlrDescDistribuido.compareTo(descontoPeDeNota) != 0) { // Diferença de arredondamento no rateio.
			// Any remainder of the ratio goes to the largest item without IPI and ST, or to the
			// largest item when every item has them.
			BigDecimal valorDiferenca = descontoPeDeNota.subtract(vlrDescDistribuido);
			// Colocar o valor no item de maior valor, para que possa sanar a diferença do rateio.
			if (itemVOMaiorValorSemIpiSemST != null) {
				itemVOMaiorValorSemIpiSemST.setProperty("VLRDESC_COM_IMPOSTO", itemVOMaiorValorSemIpiSemST.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO").add(valorDiferenca));
			} else if (itemVOMaiorValor != null) {
				itemVOMaiorValor.setProperty("VLRDESC_COM_IMPOSTO", itemVOMaiorValor.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO").add(valorDiferenca));
			}
		}
		BigDecimal vlrTotalLiqComImpostos = BigDecimal.ZERO;// Valor com imposto - desconto pra cada item
		BigDecimal vlrTotSemImpostos = BigDecimal.ZERO;// Valor s/ imposto pra cada item
		BigDecimal vlrDescSemImpostos = BigDecimal.ZERO;// desconto s/ imposto pra cada item
		BigDecimal vlrDescTemp = BigDecimal.ZERO;// var auxiliar para manipular descontos
		BigDecimal descRepRed = BigDecimal.ZERO;
		BigDecimal saldoDeDesconto = BigDecimal.ZERO;// Saldo total do desconto que ficou em item não comporta o descontou --> FALTA
		BigDecimal percDosImpostosSobreProduto = BigDecimal.ZERO;
		BigDecimal percDeDescontoSobreProduto = BigDecimal.ZERO;
		BigDecimal valorTotalNovosImpostos = BigDecimal.ZERO;
		/*
		 * Distribuição --- Calcula desconto (SEM IMPOSTOS) para cada item. Primeira fase: lança em cada item o desconto que ele comporta.
		 * Segunda fase: completar o desconto com o saldo que restou.
		 */
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			PersistentLocalEntity itemEntity = entry.getKey();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			vlrTotalLiqComImpostos = itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").subtract(itemVO.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO"));
			// Converts the tax-inclusive discount to a product discount: base * (total - discount)
			// / total. Example: base 100, taxes 10, discount 11 on 110 gives 90, so the discount
			// is 10.
			vlrTotSemImpostos =
					vlrTotalLiqComImpostos.divide(itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO"), mathCtx)
							.multiply(itemVO.asBigDecimalOrZero("VLRTOT")
									.subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO), mathCtx);
			vlrDescSemImpostos = itemVO.asBigDecimalOrZero("VLRTOT").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO).subtract(vlrTotSemImpostos);
			totalDescSemImpostosDosItens = totalDescSemImpostosDosItens.add(vlrDescSemImpostos);
			/*
			 * Verificar limite de saldo para desconto.
			 * IF (Limite OK)
			 * {
			 * Lançar desconto no item.
			 * } else {
			 * Lançar no item o maximo permitido pelo item. e aculular a diferença
			 * }
			 */
			if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(vlrDescSemImpostos.add(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO)) < 0) {
				// The item cannot take its share: it gets its limit truncated to cents, the
				// shortfall goes to saldoDeDesconto, and its limit drops to zero.
				vlrDescTemp = BigDecimalUtil.truncate(itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO"), 2);
				BigDecimal vlrDescAtual = itemVO.asBigDecimalOrZero("VLRDESC");
				itemVO.setProperty("VLRDESC", vlrDescTemp);
				if (itemVO.asBigDecimalOrZero("VLRDESC").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? vlrDescAtual : BigDecimal.ZERO).compareTo(vlrDescSemImpostos) < 0) {
					saldoDeDesconto = saldoDeDesconto.add(vlrDescSemImpostos.subtract(vlrDescTemp));
				}
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);// Zerar para essesconto não ser usado após
				continue;// Ir para o próximo item
			}
			/*
			 * Nota: Arredondar o desconto em 2 casas decimais.
			 */
			vlrDescTemp = BigDecimalUtil.getRounded(vlrDescSemImpostos, 2);
			// Rounded to cents. The rounding residue joins the balance, and the item's remaining
			// limit shrinks by what it took.
			itemVO.setProperty("VLRDESC", (paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO).add(vlrDescTemp));
			saldoDeDesconto = saldoDeDesconto.add(vlrDescSemImpostos.subtract(vlrDescTemp)); // Diferença do arredondamento, para distribuir depois
			itemVO.setProperty("VALOR_MAXIMO_DESCONTO", itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").subtract(vlrDescTemp));
		}
		/*
		 * FIM PRIMEIRA PARTE do processo!!!! Verificar se ainda sobrou algo pra distribuir. caso sobre fazer a distribuição mais uma fase 2.
		 */
		if (totalDescSemImpostosDosItens.doubleValue() == 0 || totalDescSemImpostosDosItens.doubleValue() > totalMaximoDeDesconto.doubleValue()) {
			// A total product discount of zero, or one above the sum of the item limits, cannot be
			// applied.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06569", new Exception(nomeProcesso + "\nNão temos produtos que permitam o rateio do desconto.\n" + "\nDesconto a distribuir sem os impostos: "
					+ BigDecimalUtil.getRounded(totalDescSemImpostosDosItens, 2) + "\n" + "\nTotal máximo de desconto permitido para todos os itens: " + BigDecimalUtil.getRounded(totalMaximoDeDesconto, 2)));
		}
		// Se essa value de saldoDeDesconto.abs() >= 0,01 então houve sobra, falta do desconto e necessita ser rateado sobre os itens onde VALOR_MAXIMO_DESCONTO > 0.
		if (saldoDeDesconto.abs().doubleValue() >= 0.01) {
			// Walks the items again in order while at least one cent is left. Each item with
			// remaining limit takes the balance or its limit. A negative balance from rounding up,
			// such as -0.01, is subtracted from the first item with limit left.
			for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); saldoDeDesconto.abs().doubleValue() >= 0.01 && ite.hasNext();) {
				Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
				PersistentLocalEntity itemEntity = entry.getKey();
				DynamicVO itemVO = (DynamicVO) entry.getValue();
				if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(BigDecimal.ZERO) <= 0) {
					continue; // Item não pode ter mais desconto
				}
				if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(saldoDeDesconto) < 0) {
					vlrDescTemp = BigDecimalUtil.truncate(itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO"), 2);
					itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(vlrDescTemp));
					saldoDeDesconto = saldoDeDesconto.subtract(vlrDescTemp);
					itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);// Zerar para essesconto não ser usado após
					continue;// Ir para o próximo item
				}
				vlrDescTemp = BigDecimalUtil.getRounded(saldoDeDesconto, 2);
				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(vlrDescTemp));
				saldoDeDesconto = saldoDeDesconto.subtract(vlrDescTemp);
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").subtract(vlrDescTemp));
			}
			// Still a cent or more left after every item: the distribution fails.
			if (saldoDeDesconto.abs().doubleValue() >= 0.01) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06570", new Exception(
						String.format("A %s não pode ser usada porque já passou por todos os itens e ainda sobrou %s para ser distribuído.", nomeProcesso, BigDecimalUtil.getRounded(saldoDeDesconto, 2))));
			}
		}
		/*
		 * Recalcular o percentual de desconto de cada item e gravar os itens.
		 */
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			// Only PERCDESC is written back from this step: VLRDESC / VLRTOT * 100, rounded to 8
			// places. Example: 10 on 100 gives 10.00000000.
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			PersistentLocalEntity itemEntity = entry.getKey();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			if (itemVO.asDouble("VLRTOT") == 0) {
				itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				// ----------- Voltando com os impostos -------------------
				// Soma dos impostos / valor do item = indice de impostos do item.
				percDosImpostosSobreProduto = itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS")
						.divide(itemVO.asBigDecimalOrZero("VLRTOT").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO), mathCtx);
				// Valor Liquido do item x indice de impostos do item.
				valorTotalNovosImpostos =
						itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"))
								.multiply(percDosImpostosSobreProduto, mathCtx);
				// Utilizar o percentual para Recalcular [itemVO.asBigDecimalOrZero("VLRDESC")] do item
				percDeDescontoSobreProduto =
						itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx);
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDeDescontoSobreProduto.multiply(BIGD_100), 8));
			}
			// Each item is persisted. Its kit components are realigned right away unless kits are
			// ignored.
			itemEntity.setValueObject((EntityVO) itemVO);
			/*
			 * Rateio do desconto no Kit de Produtos - Manter itens componentes do kit alinhado com itens principal do kit.
			 */
			if (!ignorarKit) {
				ratearKit(itemVO);
			}
		}
		/*
		 * O desconto do cabeçalho já foi distribuído nos itens, então é zerado para não ser calculado de novo no processo de impostos.
		 */
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		// 'S' records that the embedded-tax routine ran. distribuiJuroDescontoEntreOsProdutos
		// passes it to CentralItemNota.
		cabVO.setProperty("DISDESAUTIMPEMB", "S");
		/*
		 * Com o kit ignorado no rateio, alinhar os componentes dos kits com o item principal.
		 */
		if (ignorarKit) {
			// With kits ignored, the component discounts are set afterwards from the summed kit
			// query.
			atualizarDescontoKit();
		}
	}

	//region Automatico
	/**
     * Distribui o desconto total automaticamente entre todos os itens.
     * 
     * @param descTot
     * @throws Exception
     */
    private void distribuirAutomatico(BigDecimal descTot) throws Exception
    {
    	//Chama o método sobrecarregado que executa a distribuição automática
        distribuirAutomatico(descTot, false);
    }

    /**
     * Distribui o desconto total automaticamente entre todos os itens.
     * 
     * @param descTot
     * @throws Exception
     */
    private void distribuirAutomatico(BigDecimal descTot, boolean secondTry) throws Exception
    {   // Se o desconto total for zero não faz nada
    	// Recursive in two passes. The first gives each item its share of the discount in
    	// proportion to its allowed maximum; the second, when secondTry, hands out what is left. A
    	// final remainder goes to the item with the largest allowance.
    	if (BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0)
    		return;

    	//Variavel totais utilizadas na distribuição de rateio
        BigDecimal maiorValor = BigDecimal.ZERO;
        // total collects each item's maximum discount plus any amount charged above cost, the base
        // for the proportional share.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalIpi = BigDecimal.ZERO;
        BigDecimal totalSt = BigDecimal.ZERO;
        BigDecimal maiorSeq = BigDecimal.ZERO;
        BigDecimal cobradoAMais = null;
        BigDecimal vlrTot = null;
        BigDecimal max = null;
        BigDecimal totalDescPreExistente = BigDecimal.ZERO;
        //Identifica se a base do IPI não considera o desconto na compra ou na venda
        
        boolean ehCompraComIPISemDesconto = paramBaseIPISemDescontoEntradas && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
        // With the IPI base ignoring discounts for this direction, IPI never reduces the discount.
        boolean ehVendaComIPISemDesconto = paramBaseIPISemDescontoSaidas && ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
        
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(getFinderItemNota(true));
        //Itens são os itens da nota
        for (Object item : itens) // Loop para procurar o produto mais alto e calcular o total da nota para o rateio
        {
            PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
            
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");
            
            // Existing item discounts count toward the limit check even for items that cannot take
            // more.
            totalDescPreExistente = totalDescPreExistente.add(itemVO.asBigDecimalOrZero("VLRDESC"));

            if (!"S".equals(itemVO.asString("USOPROD")) && itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
            {
                cobradoAMais = BigDecimal.ZERO;
                
                // Reference value: VLRTOT without cost, otherwise cost * quantity, with any
                // positive excess of VLRTOT recorded as charged above.
                if (itemVO.asDouble("VLRCUS") == 0)
                    vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
                else
                {
                    vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
                    
                    if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                        cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
                
                BigDecimal descMax = getDescMaxProd(prodVO);

                // Maximum = reference * max% / 100, rounded to 2 places or to the product's
                // decimals. Example: 100 at 10% gives 10.
                max = BigDecimalUtil.getRounded((vlrTot.multiply(descMax)).divide(BIGD_100, mathCtx), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
                
                total = total.add(max).add(cobradoAMais);
                
                //Volta para o preço antigo deduzindo o desconto já aplicado
                max = max.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))).subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
                
                // The allowance left is the maximum minus (reference - VLRTOT) minus the existing
                // discount. Example: reference 100, VLRTOT 110 and maximum 10 give 20. The ST and
                // IPI share of that allowance is added up so the ratio covers taxes.
                if (!paramDistribuirDescontoAutomaticoSemImpostos && max.doubleValue() > 0 && itemVO.asDouble("VLRTOT") > 0)
                {
               	 	// Adiciona no total do ST
                    if (!"N".equals(topVO.asString("SOMASUBST")) && itemVO.asDouble("VLRSUBST") > 0)
                    	totalSt = totalSt.add(BigDecimalUtil.getRounded(max.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2));

                    // Adiciona no total do ipi
                    if (!"N".equals(topVO.asString("SOMARIPI")) && itemVO.asDouble("VLRIPI") > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto)
                    	totalIpi = totalIpi.add(BigDecimalUtil.getRounded(max.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2));
                }
                
                // The item with the largest positive allowance receives whatever remainder is left
                // at the end.
                if (descMax.doubleValue() > 0 && max.doubleValue() > maiorValor.doubleValue())
                {
                    maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
                    maiorValor = max;
                }
            }
        }
        
        // Se total for zero, não tem produtos que permitem rateio de desconto
        if (total.doubleValue() == 0 || total.doubleValue() < descTot.add(totalDescPreExistente).doubleValue())
        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02346", new IllegalStateException("N\u00e3o temos produtos que permitam o rateio do desconto.\n\nDesconto a Distribuir: "+ BigDecimalUtil.getRounded(descTot, 2) + "\nDesconto nos Itens: "+ BigDecimalUtil.getRounded(totalDescPreExistente, 2) +"\n\nDesconto Total M\u00e1ximo: "+ BigDecimalUtil.getRounded(total, 2)+  "\nDesconto Itens + A Distribuir: "+ BigDecimalUtil.getRounded(descTot.add(totalDescPreExistente), 2)));
       
        // Coeficiente indica em que porcentagem o item pode receber o desconto total
        BigDecimal descTotSaldo = descTot;
        // Ratio over the total with taxes and ratio without them. Their quotient rescales the
        // final remainder. Example: 50 / (200 + 20 + 30) = 0.2 and 50 / 200 = 0.25, so the index
        // is 0.8.
        BigDecimal coeficiente = descTot.divide(total.add(totalSt).add(totalIpi), mathCtx);
        BigDecimal coeficienteSemIpiSt = descTot.divide(total, mathCtx);

        BigDecimal indiceIpiStCoeficiente = coeficiente.divide(coeficienteSemIpiSt, mathCtx);

        BigDecimal totalNovo = BigDecimal.ZERO;
        BigDecimal totalDesc = BigDecimal.ZERO;
        BigDecimal totalItensSemDesconto = BigDecimal.ZERO;
        
        BigDecimal descRepRed = BigDecimal.ZERO;
        BigDecimal descSt = BigDecimal.ZERO;
        BigDecimal descIpi = BigDecimal.ZERO;
        
        boolean temStOuIpi = false;
        
        for (Object item : itens) // Se o item puder receber desconto, atualiza o desconto
        {
            PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
            
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");

            if (!"S".equals(itemVO.asString("USOPROD")) && itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
            {
            	// Caso achar um item que não pode receber o desconto, soma o total e ignorar o item;
                // nesse caso, o rateio será feito para os demais itens
                BigDecimal descMax = getDescMaxProd(prodVO);

                // Items whose product and type allow no discount receive none.
                if (descMax.doubleValue() <= 0)
                {
                	// Acumula o total dos itens que não recebem desconto
                    totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimal("VLRDESC"))
                                    .add(!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) ? itemVO.asBigDecimalOrZero("VLRSUBST")
                                                    : BigDecimal.ZERO)
                                    .add(!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI")
                                                    : BigDecimal.ZERO);
                }
                else{
                	// Os descontos de impostos são calculados por item
                	descRepRed = BigDecimal.ZERO;
                	descSt = BigDecimal.ZERO;
                	descIpi = BigDecimal.ZERO;

                	// Faz o mesmo cálculo se fez anteriormente, na verdade poderia ter sido gravado para evitar o recalculo
	                cobradoAMais = BigDecimal.ZERO;
	                
	                if (itemVO.asDouble("VLRCUS") == 0)
	                    vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
	                else
	                {
	                	vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
	                    
	                	if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
	                        cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
	                }
	                
	                // The maximum here includes the charged-above amount but not the existing
	                // discount. The share is the maximum times the ratio, and in the first pass it
	                // is capped at the maximum minus the current discount.
	                max = cobradoAMais.add(BigDecimalUtil.getRounded((vlrTot.multiply(descMax.divide(BIGD_100, mathCtx))), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR")));
	                
	                // Aplica o coeficiente (razão entre total máximo de desconto possível e total máximo a distribuir) ao desconto a ser distribuido
	                BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
	                // Coeficiente aplicado no primeiro loop para distribuição devido possíveis descontos ja aplicados não esteja totalmente errado.
	                if (secondTry)
	                {
	                	// Se for o segundo loop faz desconto com o valor da sobra de desconto do primeiro
	                	if (descTotSaldo.doubleValue() > 0 && max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).doubleValue() > 0)
	                	{
		                	// Second pass: items in order take the leftover balance up to their
		                	// free allowance until the balance is used up. The remaining items get
		                	// nothing.
		                	if (max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).compareTo(descTotSaldo) > 0) // se o desconto a ser distribuido a um item for maior que a sobra do desconto ignora o resto
		                	{
		                        desc = descTotSaldo;
		                        descTotSaldo = BigDecimal.ZERO;
		                    }
		                    else
		                    {
		                        desc = max.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		                        descTotSaldo = descTotSaldo.subtract(desc); // Subtrai o desconto aplicado do total de descontos
		                    }
	                	}
	                	else
	                        desc = BigDecimal.ZERO;

	                }
	                else if (desc.doubleValue() > max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).doubleValue()) 
	                    desc = max.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
                    
	                // Unless the proportional tax-relief parameter is on, the item's VLRREPRED is
	                // added in proportion to the discount share: share / VLRTOT * VLRREPRED.
	                if (!paramPropDescDesoImp)
                        descRepRed = BigDecimalUtil.getRounded((desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)).multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);
	                // Faz o recálculo do ST e do IPI para saber quanto seria subtraido do desconto a distribuir. ICMS será calculado à parte.
                    if (!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) && itemVO.asDouble("VLRSUBST") > 0 && itemVO.asDouble("VLRTOT") > 0)
                	{
	                	// Calcula o desconto do ST
	                    descSt = BigDecimalUtil.getRounded(desc.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2);
	                    temStOuIpi = true;
	                }
                    // The ST share above and the IPI share here are subtracted from the item
                    // discount. Example: share 10, VLRTOT 100 and IPI 10 give an IPI share of 1,
                    // so VLRDESC grows by 9.
                    if (!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMARIPI")) && itemVO.asDouble("VLRIPI") > 0 && itemVO.asDouble("VLRTOT") > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto)
                	{
	                	// Calcula o desconto do IPI
	                	descIpi = BigDecimalUtil.getRounded(desc.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2);
	                    temStOuIpi = true;
	                }

	                // Atualiza o valor do desconto e o percentual de desconto
                    itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed).subtract(descIpi).subtract(descSt));
                    
                    // totalDesc sums the items' whole discounts, including those that existed
                    // before, for the remainder computed later.
                    totalDesc = totalDesc.add(itemVO.asBigDecimal("VLRDESC"));
                    
                    // When the IPI base ignores discounts, PERCDESC is measured against VLRTOT +
                    // VLRIPI.
                    if (itemVO.asDouble("VLRTOT") == 0)
                    	itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                	else
                		itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT").add(!ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI")), mathCtx).multiply(BIGD_100), 2));

	                //Faz o cálculo do total novo e atualiza o valor do item. Esse total será a soma do desconto já distribuído
                    if (paramDistribuirDescontoAutomaticoSemImpostos)
                        totalNovo = totalNovo.add(desc);
                    else
                        totalNovo = totalNovo.add(itemVO.asBigDecimal("VLRTOT"))
                                        .subtract(itemVO.asBigDecimal("VLRDESC"))
                                        .add(!"N".equals(topVO.asString("SOMASUBST")) ? itemVO.asBigDecimalOrZero("VLRSUBST") : BigDecimal.ZERO)
                                        .add(!"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO)
                                        .subtract(descSt)
                                        .subtract(descIpi)
                                        .add(descRepRed).subtract(itemVO.asBigDecimal("VLRREPRED"));
                    
                    // Each changed item is persisted before its kit components are realigned.
                    itemEntity.setValueObject((EntityVO) itemVO);
                    
                    if (!ignorarKit) {                   	
                        ratearKit(itemVO);
                    }
                }
            }
            else
            {
                totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimal("VLRDESC"));
            }
        }
        
        //descTot + totalDescPreExistente = TotalDesconto de todos os produtos já com desconto + Novo desconto máximo a distribuir
        // totalDesc calculo acima com o desconto já a ser distribuido aplicado
        if (paramDistribuirDescontoAutomaticoSemImpostos)
            total = descTot.subtract(totalNovo);
        else
            total = descTot.add(totalDescPreExistente).subtract(totalDesc);
        
        // Remainder = requested + pre-existing - applied; in no-tax mode it is requested minus the
        // shares. Example: 50 + 10 - 58 = 2. The header discount and percentage are cleared,
        // interest too unless kept, and the indemnity is marked distributed.
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        
        if (!paramManterJurosNota) {
            cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        }
        cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
        
        // faz a segunda passada para tentar distribuir 100% do desconto
        if (!secondTry && total.doubleValue() > 0.01)
        {
        	// Only the first pass recurses, and only when more than one cent is left, so there are
        	// at most two passes.
        	distribuirAutomatico(total, true);
        }
        else
        {
	        // The improvement loop runs exactly once. The kit step at its end depends on reaching
	        // the last iteration.
	        int maxTentativasMelhora = 1;
	        
	        for (int i= 0; i < maxTentativasMelhora; i++) {
	        	
	        	if (temStOuIpi) {

					// When ST or IPI were involved and the note value no longer matches
					// getVlrNota, ICMS is recalculated with forced recalculation. Any change of
					// VLRNOTA becomes the remainder. Example: 1000 before and 998 after gives 2.
					if (cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(getVlrNota(cabVO)) != 0) {
			            // Recalcula o imposto de acordo com o produto que foi ignorado para tentar melhorar a distribuição
			        	BigDecimal vlrNotaAtual = cabVO.asBigDecimalOrZero("VLRNOTA");
			        	
			            // The entity receives the header first, so the tax helper reads the
			            // current values.
			            cabEntity.setValueObject((EntityVO) cabVO);
			            ImpostosHelpper helper = new ImpostosHelpper();
			            helper.referenciarNota(cabVO, cabEntity);
			            helper.setForcarRecalculo(true);
			            helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
		
			            if (vlrNotaAtual.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) != 0) {
			                total = BigDecimalUtil.getRounded(vlrNotaAtual.subtract(cabVO.asBigDecimalOrZero("VLRNOTA")), 2);
			            }
		        	}
	
				}
				
				// Seta o último desconto (relacionado a sobra de desconto gerando por valores não distribuidos anteriormente) no item que deu maior desconto
		        // Para isso precisa fazer um recalculo nos impostos, devido as alterações nas regras tributarias
		        // Depois calcular o desconto do item que esta recebendo esse desconto total
		        if (BigDecimalUtil.getRounded(total, 2).doubleValue() != 0 && maiorSeq.intValue() > 0)
		        {
		            // The remainder times the tax index goes to the item with the largest
		            // allowance. Example: 2 * 0.8 adds 1.60 to its discount, and PERCDESC is
		            // recomputed over VLRTOT.
		            PersistentLocalEntity itemEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{ cabVO.asBigDecimalOrZero("NUNOTA"), maiorSeq });

		            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		            
		            itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(BigDecimalUtil.getRounded(total.multiply(indiceIpiStCoeficiente), 2)));
		            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
		
		            itemEntity.setValueObject((EntityVO) itemVO);

		            if (!ignorarKit && i == maxTentativasMelhora-1)
	                    ratearKit(itemVO);
		        }
	        }
        }
        // With kits ignored, the component discounts are rebuilt from the summed query.
        if (ignorarKit)
            atualizarDescontoKit();
    }

    /**
     * Note value without packaging (when TIPIPIEMB is 'I'), freight (when TIPFRETE is 'S'),
     * insurance, the highlighted value and, when interest is kept on the note, interest. Example:
     * 1000 - 20 - 50 - 10 - 0 = 920.
     */
    private BigDecimal getVlrNota(DynamicVO cabVO)
	{
		BigDecimal vlrNota = BigDecimal.ZERO;

		BigDecimal vlrEmbalagem = BigDecimal.ZERO;

		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			vlrEmbalagem = cabVO.asBigDecimalOrZero("VLREMB");
		}
		
		BigDecimal vlrFrete = BigDecimal.ZERO;
		
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		}
		
		vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(vlrEmbalagem)
				.subtract(vlrFrete)
				.subtract(cabVO.asBigDecimalOrZero("VLRSEG"))
				.subtract(cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
		
		if (paramManterJurosNota)
		{
			vlrNota = vlrNota.subtract(cabVO.asBigDecimalOrZero("VLRJURO"));
		}
		
		return vlrNota;
	}

	/**
	 * Folds header interest minus discount into the unit prices of product items without promotion
	 * or kit-component role. The rounding difference goes to the largest item, and the header
	 * values are then cleared. Items must have no discount of their own.
	 */
	private void distribuirJuroDesconto(BigDecimal AD_VLRDESCMAXNOTA) throws Exception {
		// With neither interest nor discount there is nothing to fold in.
		if ((cabVO.asDouble("VLRJURO") == 0) && (BigDecimalUtil.getValueOrZero(AD_VLRDESCMAXNOTA).doubleValue() == 0)) return;
		
		Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'S' AND this.USOPROD <> 'D' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal valorTotalItem = BigDecimal.ZERO;
		BigDecimal valorTotalNota = BigDecimal.ZERO;

		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal quantidade = BigDecimal.ZERO;
		int decimaisValor = 0;

		for (Iterator itItem = itens.iterator(); itItem.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			// Any item discount makes this distribution impossible.
			if (itemVO.asDouble("VLRDESC") != 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02347", new IllegalStateException("Distribuição de Juros/Desconto é incompatível com Desconto por item."));
			}

			// Remembers the largest item's sequence, quantity, total and decimals for the final
			// correction.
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

		try {
			// Coefficient = 1 + (interest - discount) / total. Example: 30, 10 and 1000 give 1.02.
			// A failing division, such as a zero total, falls back to 1.
			coeficiente = BigDecimal.ONE.add(cabVO.asBigDecimalOrZero("VLRJURO").subtract(AD_VLRDESCMAXNOTA).divide(valorTotalNota, mathCtx));
		} catch (Exception e) {
			coeficiente = BigDecimal.ONE;
		}

		BigDecimal curTotalNovo = BigDecimal.ZERO;

		for (Iterator itItem = itens.iterator(); itItem.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			// New unit price = VLRTOT * coefficient / quantity, rounded to the product's decimals,
			// and the total = unit * quantity rounded to cents. Example: 100, quantity 3 and 1.02
			// give 34 and 102.00.
			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRTOT").multiply(coeficiente).divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), prodVO.asInt("DECVLR")));
			itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("QTDNEG")), 2));
			itemEntity.setValueObject((EntityVO) itemVO);

			curTotalNovo = curTotalNovo.add(itemVO.asBigDecimal("VLRTOT"));

			if (itemVO.asInt("SEQUENCIA") == sequencia.intValue()) {
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
			}
		}

		valorTotalNota = valorTotalNota.add(cabVO.asBigDecimal("VLRJURO").subtract(AD_VLRDESCMAXNOTA));

		// When the rounded new sum differs from the target, the difference goes to the largest
		// item. Its total is rebuilt from the rounded unit price.
		if ((BigDecimalUtil.getRoundedDouble(curTotalNovo.doubleValue(), 2) != BigDecimalUtil.getRoundedDouble(valorTotalNota.doubleValue(), 2)) && (sequencia.intValue() > 0)) {
			BigDecimal dif = BigDecimalUtil.getRounded(valorTotalNota, 2).subtract(BigDecimalUtil.getRounded(curTotalNovo, 2));
			BigDecimal novoVlrTot = valorTotalItem.add(dif);
			BigDecimal novoVlrUnit = BigDecimalUtil.getRounded(novoVlrTot.divide(quantidade, mathCtx), decimaisValor);
			novoVlrTot = BigDecimalUtil.getRounded(novoVlrUnit.multiply(quantidade), 2);

			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });
			DynamicVO maiorItemVO = (DynamicVO) itemEntity.getValueObject();
			maiorItemVO.setProperty("VLRTOT", novoVlrTot);
			maiorItemVO.setProperty("VLRUNIT", novoVlrUnit);

			itemEntity.setValueObject((EntityVO) maiorItemVO);
		}

		// The distributed interest is recorded in VLRJURODIST before VLRJURO is zeroed, along with
		// the header discount and percentage.
		cabVO.setProperty("VLRJURODIST", cabVO.asBigDecimal("VLRJURO"));
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
		
		// Kit prices are pushed to their components only when MP editing is 1, components are
		// exploded, and neither MP price summing option is on.
		boolean ratearPrecoKitAosComponentes = MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1 && MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp") && !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa") && !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras"); 
		if (ratearPrecoKitAosComponentes) {
			StringBuffer whereItensKit = new StringBuffer();
			
			whereItensKit.append(" this.NUNOTA = ? ");
			// Selects items that are the origin of another item of the same note (TGFVAR with
			// NUNOTA = NUNOTAORIG and SEQUENCIAORIG other than 0) and whose product is USOPROD
			// 'D'.
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND this.SEQUENCIA = VAR.SEQUENCIAORIG AND VAR.NUNOTA = VAR.NUNOTAORIG AND VAR.SEQUENCIAORIG <> 0) ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.USOPROD = 'D') ");
			
			Collection<DynamicVO> itensNotaKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", whereItensKit.toString(), new Object[] {cabVO.asBigDecimal("NUNOTA")}));
			for (DynamicVO itemKitVO : itensNotaKit) {
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemKitVO);
				suporteKit.ratearKit();
			}
		}
	}

	/**
	 * Spreads the header discount over the product items in proportion to each item's value after
	 * its own discount. The remainder goes to the item with the largest such value, and the header
	 * discount is cleared.
	 */
	private void distribuirNFE() throws Exception {
		if (cabVO.asDouble("VLRDESCTOT") == 0) {
			return;
		}

		BigDecimal maiorValor = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal maiorSeq = BigDecimal.ZERO;

		BigDecimal vlrTot = null;
		BigDecimal max = null;

		Collection itens = dwfEntityFacade.findByDynamicFinder(getFinderItemNota(false));
		Iterator itItem = itens.iterator();

		while (itItem.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0)
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			else {
				vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}

			// The reference value cancels out, so the available value is VLRTOT - VLRDESC.
			// Example: 100 with discount 10 gives 90. Negatives become zero.
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).add(itemVO.asBigDecimalOrZero("VLRDESC")));

			if (max.doubleValue() < 0) {
				max = BigDecimal.ZERO;
			}

			total = total.add(max);

			if (max.doubleValue() > maiorValor.doubleValue()) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}

		}

		// The available total must cover the header discount.
		if ((total.doubleValue() == 0) || (total.doubleValue() < cabVO.asDouble("VLRDESCTOT"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02348", new IllegalStateException("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: " + BigDecimalUtil.getRounded(total, 2)));
		}

		// Example: a discount of 50 over 500 available gives 0.1, so an item with 90 available
		// gets 9.
		BigDecimal coeficiente = cabVO.asBigDecimal("VLRDESCTOT").divide(total, mathCtx);

		BigDecimal totalNovo = BigDecimal.ZERO;

		BigDecimal descRepRed = BigDecimal.ZERO;

		itItem = itens.iterator();

		while (itItem.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0)
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			else {
				vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}

			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).add(itemVO.asBigDecimalOrZero("VLRDESC")));

			if (max.doubleValue() < 0) {
				max = BigDecimal.ZERO;
			}

			if (max.doubleValue() <= 0)
				continue;
			BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), 2);

			// The item's VLRREPRED is added in proportion to its share. totalNovo counts only the
			// share itself.
			descRepRed = BigDecimalUtil.getRounded(desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);

			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed));

			if (itemVO.asDouble("VLRTOT") == 0) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
			}

			totalNovo = totalNovo.add(desc);

			itemEntity.setValueObject((EntityVO) itemVO);
			if (!ignorarKit) {
			    ratearKit(itemVO);
			}
		}

		// The unspread remainder goes entirely to the largest item, and its PERCDESC is
		// recomputed.
		total = cabVO.asBigDecimal("VLRDESCTOT").subtract(totalNovo);

		if ((BigDecimalUtil.getRounded(total, 2).doubleValue() != 0) && (maiorSeq.intValue() > 0)) {
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), maiorSeq });
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(total));

			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
			itemEntity.setValueObject((EntityVO) itemVO);
            if (!ignorarKit) {
                ratearKit(itemVO);
            }

		}

		if (ignorarKit) {
		    atualizarDescontoKit();
		}

		// The header discount is cleared once it lives on the items, and the indemnity is marked
		// distributed.
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
	}

	/**
	 * Runs the query twice: first to sum VALOR and count rows, then to merge runs of equal keys
	 * and insert one row per run for each destination. It distributes only with two or more rows,
	 * or one when single allocations are accepted, and returns whether it did.
	 */
	private boolean distribuirRateioNoDestino(String origemRat, NativeSql queRateio, Collection<BigDecimal> destinos, boolean ehRenegociacao) throws Exception {
		boolean rateou = false;

		double totalFaturado = 0;
		int qtdRat = 0;

		ResultSet rset = queRateio.executeQuery();
		while (rset.next()) {
			totalFaturado += rset.getDouble("VALOR");
			qtdRat++;
		}

		if ((qtdRat > 1) || ((qtdRat == 1) && (paramAceitarRateioUnico))) {
			BigDecimal codNat = null;
			BigDecimal codCenCus = null;
			BigDecimal codProj = null;
			BigDecimal codParc = null;
			BigDecimal codSite = null;
			BigDecimal codVeiculo = null;
			BigDecimal afericao = null;
			String tipoAfericao = null;
			double somaValor = 0;
			double totalPercentual = 0;
			boolean primeiraIteracao = true;

			rset = queRateio.executeQuery();
			while (rset.next()) {
				if (primeiraIteracao) {
					codNat = rset.getBigDecimal("CODNAT");
					codCenCus = rset.getBigDecimal("CODCENCUS");
					codProj = rset.getBigDecimal("CODPROJ");
					codParc = rset.getBigDecimal("CODPARC");
					codSite = rset.getBigDecimal("CODSITE");
					somaValor = rset.getDouble("VALOR");
					
					// Per vehicle, the measurement data come along. A null measurement puts the
					// renegotiation flag into the session.
					if (paramRateioPorVeiculo) {
						codVeiculo = rset.getBigDecimal("CODVEICULO");
						afericao = rset.getBigDecimal("AFERICAO");
						tipoAfericao = rset.getString("TIPOAFERICAO");
						
					 	if (BigDecimalUtil.isEmpty(afericao)) {
					 		JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					 	}
					 }
					primeiraIteracao = false;
					continue;
				}

				// Consecutive equal keys merge into one run, so rows must arrive ordered by key.
				// The same key with two different non-empty measurement types is an error.
				if (rateioIgual(codNat, codCenCus, codProj, codParc, codSite, codVeiculo, rset)) {
					if (paramRateioPorVeiculo && (StringUtils.getEmptyAsNull(rset.getString("TIPOAFERICAO")) != null && !rset.getString("TIPOAFERICAO").equals(tipoAfericao))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02349", new Exception("Verifique os rateios dos títulos de origem. \nExiste dois rateios iguais com tipo de aferição diferente, não sendo possível distribuir os rateios nos títulos de destino de forma correta."));
					}
					somaValor += rset.getDouble("VALOR");
					continue;
				}

				BigDecimal percentual = BigDecimal.ZERO;

				// Each run's percentage is its value over the whole sum, rounded to 6 places, or 0
				// when the sum is not positive.
				if (totalFaturado > 0) {
					percentual = BigDecimalUtil.getRounded((somaValor / totalFaturado) * 100, 6);
				}

				totalPercentual += percentual.doubleValue();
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
					
					if (BigDecimalUtil.isEmpty(afericao)) {
						JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					}
				}
			}
			
			// The last run takes 100 minus the others. Example: runs of 600 and 400 give 60 and
			// 40.
			BigDecimal percentualRateio = BigDecimalUtil.getRounded(100 - totalPercentual, 6);

			inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentualRateio, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
			rateou = true;
		}

		return rateou;
	}

	/**
	 * Compares the current row with the run's codes, treating null as zero. The vehicle counts
	 * only when allocating by vehicle.
	 */
	private boolean rateioIgual(BigDecimal codNat, BigDecimal codCencus, BigDecimal codProj, BigDecimal codParc, BigDecimal codSite, BigDecimal codVeiculo, ResultSet rs) throws Exception {
		return igual(rs.getBigDecimal("CODNAT"), codNat) && igual(rs.getBigDecimal("CODCENCUS"), codCencus) && igual(rs.getBigDecimal("CODPROJ"), codProj) && igual(rs.getBigDecimal("CODPARC"), codParc) && igual(rs.getBigDecimal("CODSITE"), codSite) && (!paramRateioPorVeiculo || igual(rs.getBigDecimal("CODVEICULO"), codVeiculo));
	}

	/**
	 * Null equals zero, and compareTo ignores scale, so 1 and 1.00 are equal.
	 */
	private boolean igual(BigDecimal cod1, BigDecimal cod2) {
		return BigDecimalUtil.getValueOrZero(cod1).compareTo(BigDecimalUtil.getValueOrZero(cod2)) == 0;
	}

	/**
	 * Created once, but every call reloads the current cabVO into the helper, so it always works
	 * on the current note.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}

		impostosHelpper.carregarNota(cabVO);

		return impostosHelpper;
	}

    /**
     * Protocol number and time of a cancellation above tolerance. The context keeps one per note
     * number, and gravarNotaCancelada copies non-empty values.
     */
    public static class ProtocoloCancelamentoNfeAcimaTolerancia {
    	String numeroProtocolo;
    	Timestamp dataHoraProtocolo;

		public String getNumeroProtocolo() {
			return numeroProtocolo;
		}

		public void setNumeroProtocolo(String numeroProtocolo) {
			this.numeroProtocolo = numeroProtocolo;
		}

		public Timestamp getDataHoraProtocolo() {
			return dataHoraProtocolo;
		}

		public void setDataHoraProtocolo(Timestamp dataHoraProtocolo) {
			this.dataHoraProtocolo = dataHoraProtocolo;
		}
    	    	
    }

    /**
     * Records the cancelled note. It fails if a row for the same NUNOTA already exists, then
     * copies the header, TOP and electronic document data, the motive and protocols, and the NFS-e
     * cancellation type into NotaCancelada.
     */
    private void gravarNotaCancelada(CancelamentoNotaCtx cancelCtx) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal nuNota = cancelCtx.cabVO.asBigDecimal("NUNOTA");

        boolean ehCTe = ComercialUtils.ehCTE(cancelCtx.cabVO);
        boolean ehNFCom = ComercialUtils.ehNFCom(cancelCtx.cabVO);
        boolean ehNFSe = ComercialUtils.ehNFSE(cabVO);

        Collection<?> canceladasEntity = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));

        if (canceladasEntity != null && !canceladasEntity.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02350",
                    new Exception("Nro único da nota " + nuNota + " já utilizado em nota cancelada."));
        }

        DynamicVO notaCanceladaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .getDefaultValueObjectInstance("NotaCancelada");

        notaCanceladaVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        notaCanceladaVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
        // A null or empty series is stored as a single space.
        notaCanceladaVO.setProperty("SERIENOTA",
                StringUtils.getEmptyAsNull(cabVO.asString("SERIENOTA")) == null ? " " : cabVO.asString("SERIENOTA"));

        notaCanceladaVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
        notaCanceladaVO.setProperty("DTFATUR", cabVO.asTimestamp("DTFATUR"));
        notaCanceladaVO.setProperty("DTMOV", cabVO.asTimestamp("DTMOV"));

        // A manual NFS-e cancellation gets a fixed prefix in front of the motive.
        if (ehNFSe && ComercialUtils.ehCancelamentoNFSeManual(cabVO))
            notaCanceladaVO.setProperty("MOTCANCEL",
                    "Cancelamento não ocorreu via web-services, realizado diretamente na prefeitura. "
                            + cancelCtx.motivoCancelamento);
        else
            notaCanceladaVO.setProperty("MOTCANCEL", cancelCtx.motivoCancelamento);

        notaCanceladaVO.setProperty("ATUALLIVFIS", topVO.asString("ATUALLIVFIS"));

        // Cancellation protocols go to CT-e columns, to the NFCom number column with the shared
        // time column, or to the NF-e columns.
        if (cancelCtx.resultadoCancelNFe != null) {
            if (ehCTe) {
                notaCanceladaVO.setProperty("NUMPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCANCTE", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            } else if (ehNFCom) {
                notaCanceladaVO.setProperty("NUMPROTOCCANFCOM", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            } else {
                notaCanceladaVO.setProperty("NUMPROTOCCAN", cancelCtx.resultadoCancelNFe.getNroProtocolo());
                notaCanceladaVO.setProperty("DHPROTOCCAN", cancelCtx.resultadoCancelNFe.getDhRecbtoNota());
            }
        }

        notaCanceladaVO.setProperty("ATUALLIVISS", topVO.asString("ATUALLIVISS"));
        notaCanceladaVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
        notaCanceladaVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

        notaCanceladaVO.setProperty("DTCANC", new Timestamp(System.currentTimeMillis()));
        notaCanceladaVO.setProperty("CODMODDOC", topVO.asBigDecimal("CODMODDOC"));

        notaCanceladaVO.setProperty("NUNOTASUB", cabVO.asBigDecimal("NUNOTASUB"));

        notaCanceladaVO.setProperty("CHAVENFE", cabVO.asString("CHAVENFE"));
        notaCanceladaVO.setProperty("NUMPROTOCNFE", cabVO.asString("NUMPROTOC"));
        notaCanceladaVO.setProperty("DHPROTOCNFE", cabVO.asTimestamp("DHPROTOC"));
        notaCanceladaVO.setProperty("TPEMISNFE", cabVO.asBigDecimal("TPEMISNFE"));
        notaCanceladaVO.setProperty("NUMREGDPEC", cabVO.getProperty("NUMREGDPEC"));
        notaCanceladaVO.setProperty("DHREGDPEC", cabVO.getProperty("DHREGDPEC"));

        notaCanceladaVO.setProperty("CHAVECTE", cabVO.asString("CHAVECTE"));
        notaCanceladaVO.setProperty("NUMPROTOCCTE", cabVO.asString("NUMPROTOCCTE"));
        notaCanceladaVO.setProperty("DHPROTOCCTE", cabVO.asTimestamp("DHPROTOCCTE"));
        notaCanceladaVO.setProperty("TPEMISCTE", cabVO.asBigDecimal("TPEMISCTE"));
        
        notaCanceladaVO.setProperty("CHAVENFCOM", cabVO.asString("CHAVENFCOM"));
        notaCanceladaVO.setProperty("NUMPROTOCNFCOM", cabVO.asString("NUMPROTOCNFCOM"));
        notaCanceladaVO.setProperty("TPEMISNFCOM", cabVO.asBigDecimal("TPEMISNFCOM"));

        notaCanceladaVO.setProperty("NROREDZ", cabVO.asBigDecimal("NROREDZ"));
        BigDecimal codMaq = cabVO.asBigDecimal("CODMAQ");
        // For an NFS-e whose company passes NFSeHelpper.isProvedorETransparencia, buildCodMaq
        // chooses the machine code.
        if (ehNFSe && NFSeHelpper.isProvedorETransparencia(cabVO.asDymamicVO("Empresa")))
            codMaq = buildCodMaq();
        notaCanceladaVO.setProperty("CODMAQ", codMaq);
        notaCanceladaVO.setProperty("NUMCF", cabVO.asBigDecimalOrZero("NUMCF"));
        notaCanceladaVO.setProperty("VLRNOTA", cabVO.asBigDecimal("VLRNOTA"));

        notaCanceladaVO.setProperty("NUMNFSE", cabVO.asString("NUMNFSE"));
        
        ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento(nuNota);
        if (protocolo != null) {
        	String numeroProtocolo = protocolo.getNumeroProtocolo();
        	if (!(StringUtils.isEmpty(numeroProtocolo))) {
        		notaCanceladaVO.setProperty("NUMPROTOCESPONT", numeroProtocolo);
        	}
			
        	Timestamp dataHoraProtocolo = protocolo.getDataHoraProtocolo();
        	if (dataHoraProtocolo != null) {
        		notaCanceladaVO.setProperty("DHPROTOCESPONT", dataHoraProtocolo);
        	}
        }
        

        if (ehCTe) {
            notaCanceladaVO.setProperty("TPAMBCTE", cabVO.asString("TPAMBCTE"));
        }

        if (ehNFSe) {
            notaCanceladaVO.setProperty("TPAMBNFSE", cabVO.asString("TPAMBNFSE"));
            // Without a type in the context, NFS-e uses the company's limit-based web-service
            // type, or plain web service. A manual cancellation then overrides it with the
            // context's type, date and protocol when they are given.
            if (cancelCtx.getTipoCancelamentoNFSe() == null) {
                notaCanceladaVO.setProperty("TIPCANCNFSE",
                        TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue()
                                .equals(ComercialUtils.getTipoCancelamentoNFSe(cabVO))
                                        ? TipoCancelamentoNFSe.VIA_WEB_SERVICE_COM_VLR_LIMITE.getValue()
                                        : TipoCancelamentoNFSe.VIA_WEB_SERVICE.getValue());
            }
            if (ComercialUtils.ehCancelamentoNFSeManual(cabVO)) {
                if (cancelCtx.getTipoCancelamentoNFSe() != null)
                    notaCanceladaVO.setProperty("TIPCANCNFSE", cancelCtx.getTipoCancelamentoNFSe().getValue());
                if (cancelCtx.getDtCancelamentoPrefeitura() != null)
                    notaCanceladaVO.setProperty("DHCANCPREFNFSE", cancelCtx.getDtCancelamentoPrefeitura());
                if (cancelCtx.getProtocoloPrefeitura() != null)
                    notaCanceladaVO.setProperty("PROTCANCNFSE", cancelCtx.getProtocoloPrefeitura());
            }

        }

        dwfEntityFacade.createEntity("NotaCancelada", (EntityVO) notaCanceladaVO);
    }

    /**
     * Each parameter is cast to its expected type. EDITMPSOMPRECO is read from ParametroSistema,
     * and its absence leaves the flag false.
     */
    private void inicializaParametros() throws Exception
    {
        paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
        paramUsaDescontoBonificacao = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
        paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
        paramDistribuiDescontoConfNota = (Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
        paramDistribuiJuros = (Boolean) MGECoreParameter.getParameter("com.dist.juros.produtos");
        paramAceitarDescontoNotaTroca = (Boolean) MGECoreParameter.getParameter("com.aceitar.desconto.nota.de.troca");
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
        paramNatDespISSRetido = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.despesa.iss.retido"))
                .intValue();
        paramNatRecISSRetido = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.receita.iss.retido"))
                .intValue();
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter
                .getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramDistribuiPercDescontoMax = (Boolean) MGECoreParameter.getParameter("com.distribui.perc.desc.maximo.promo");
        paramDistribuiPercDescontoMaxPromo = (Boolean) MGECoreParameter.getParameter("com.distribui.perc.desc.maximo");
        paramDistDescNFE = (Boolean) MGECoreParameter.getParameter("com.dist.descontos.nfe");
        paramValidaDescontoMaximoTipoNegociacao = (Boolean) MGECoreParameter
                .getParameter("com.valida.desconto.maximo.promocao");
        paramCodTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
        paramNatDevolucao = ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();
        paramAceitarRateioUnico = MGECoreParameter.getParameterAsBoolean("mgecom.aceitar.rateio.unico");
        paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
        paramManterJurosNota = MGECoreParameter.getParameterAsBoolean("com.manter.juros.nota");
        paramDistribuirDescontoAutomaticoSemImpostos = MGECoreParameter
                .getParameterAsBoolean("com.distribuir.desconto.automatico.sem.considerar.impostos");
        paramDistribuirDescontoAutomaticoComImpostosEmbutidos = MGECoreParameter
                .getParameterAsBoolean("com.distribuir.desconto.automatico.com.impostos.embutidos");

        paramBaseIPISemDescontoSaidas = MGECoreParameter.getParameterAsBoolean("com.base.ipi.sem.desconto.saidas");
        paramBaseIPISemDescontoEntradas = MGECoreParameter.getParameterAsBoolean("com.base.ipi.sem.desconto.entradas");
        paramDistribuirDescontoMaxProdSemMax = MGECoreParameter
                .getParameterAsBoolean("mgecom.distribuir.desconto.prod.sem.max");

        paramNaoValidarDescMaxDistJd = MGECoreParameter.getParameterAsBoolean("nao.validar.descmax.distjdconf");
        paramInibirEventosSubtracaoStIpi = MGECoreParameter.getParameterAsBoolean("com.inibir.eventos.subtracao.st.ipi");
        paramDistribuirDescontoEmbutidoDescontoItem = MGECoreParameter.getParameterAsBoolean("mgecom.dist.desc.imp.embut.desc.item");
        paramPropDescDesoImp = MGECoreParameter.getParameterAsBoolean("br.com.proporc.desc.imp");

        try {
            // Key: name EDITMPSOMPRECO with user 0. An INTEIRO of 1 turns on kit-only MP pricing.
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
                    new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        } catch (FinderException e) {
            // parameter not registered: keep the default
        }
    }

    /**
     * Derives the related VOs and the sale flags from cabVO, and empties messages and requests.
     * Results of the previous note are lost here.
     */
    private void inicializaVariaveis()
    {
        topVO = cabVO.asDymamicVO("TipoOperacao");
        tpvVO = cabVO.asDymamicVO("TipoNegociacao");
        parcVO = cabVO.asDymamicVO("Parceiro");

        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
        usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;
        mensagens.clear();
        liberacoesSolicitadas.clear();
    }

    /**
     * Inserts one allocation row per destination, all with the same codes and percentage and a
     * null account. An empty destination list inserts nothing.
     */
    private void inserirRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal codParc,
            BigDecimal codSite, BigDecimal percentual, String origem, Collection<BigDecimal> destinos,
            BigDecimal codVeiculo, BigDecimal afericao, String tipoAfericao) throws Exception
    {

        if (!destinos.isEmpty()) {

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
            String entityName = "RateioRecDesp";
            if (paramRateioPorVeiculo) {
                entityName = "RateioVeiculo";
            }

            for (BigDecimal numUnico : destinos) {
                DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(entityName);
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
                if (paramRateioPorVeiculo) {
                    ratVO.setProperty("CODVEICULO", codVeiculo);
                    ratVO.setProperty("AFERICAO", afericao);
                    ratVO.setProperty("TIPOAFERICAO", tipoAfericao);
                }

                dwfEntityFacade.createEntity(entityName, (EntityVO) ratVO);
            }

        }
    }

    /**
     * Pre-sale: the parameter is positive, the series is 'PV' and the TOP code matches the
     * parameter.
     */
    private boolean ehNotaPreVenda(DynamicVO cabVO) {
        return paramCodTopPreVenda > 0 && "PV".equals(cabVO.asString("SERIENOTA"))
                && cabVO.asInt("CODTIPOPER") == paramCodTopPreVenda;
    }

    /**
     * True only for a loaded header with movement 'D'.
     */
    private boolean ehDevolucaoDeVenda()
    {
        return (cabVO != null && "D".equals(cabVO.asString("TIPMOV"))) ? true : false;
    }

    /**
     * Validates the loaded note itself, without a substitution target.
     */
    private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx) throws Exception
    {
        validacoesBasicasCancelamento(cancelCtx, null);
    }

	/**
	 * Raises an error for any reason the note cannot be cancelled. With notaCancelar, the
	 * substitution flow, that note replaces cabVO; messages gain a prefix while validating
	 * substitution. cabVO is reloaded from the database either way.
	 */
	private void validacoesBasicasCancelamento(CancelamentoNotaCtx cancelCtx, DynamicVO notaCancelar) throws Exception {
		String prefixoSubstituta = "";
		if (notaCancelar != null) {
			this.cabVO = notaCancelar;
			boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE).booleanValue();
			prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";
		} else {
			BigDecimal nunotasub = this.cabVO.asBigDecimalOrZero("NUNOTASUB");
			boolean permiteSubstituir = this.cabVO.asBoolean("Empresa.Cidade.PERMCANCNFSESUBSTIT");
			boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
			boolean validandoSubstituicaoNfse = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.validacaoSubstituicaoNfse", Boolean.FALSE).booleanValue();
			boolean notaSendoCanceladaNormalmente = !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaSendoSubstituida", Boolean.FALSE).booleanValue();
			prefixoSubstituta = validandoSubstituicaoNfse ? "A nota não pode ser substituída. Motivo: " : "";
			// A substitute note (NUNOTASUB non-zero) cannot be cancelled normally unless the city
			// allows it or a substitution is in progress.
			if ((!validandoSubstituicaoNfse) && (ehNotaSubstituta) && (notaSendoCanceladaNormalmente) && !(permiteSubstituir)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02351",
						new Exception(prefixoSubstituta + "A nota " + this.cabVO.asBigDecimal("NUNOTA") + " é uma nota substituta e não pode ser cancelada."));
			}
		}
		try {
			// Reload. A missing row means the note changed or vanished since it was opened.
			this.cabVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
		} catch (FinderException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02352", new IllegalStateException(
					"Nota " + this.cabVO.asBigDecimal("NUNOTA") + " não encontrada, alguém alterou enquanto você digitava."));
		}
		if (ehNotaPreVenda(this.cabVO)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02353", new IllegalStateException(
					"Por determinação da SEFAZ é vedado o cancelamento da nota " + this.cabVO.asBigDecimal("NUNOTA") + ", pois ela é uma Pré-Venda"));
		}
		// Package members skip the released-status and non-zero-number checks.
		if (!ehPacoteRemessa(this.cabVO)) {
			if (!"L".equals(this.cabVO.asString("STATUSNOTA"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02354", new IllegalStateException("Não pode cancelar, não foi confirmada ainda."));
			}
			if (this.cabVO.asInt("NUMNOTA") == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02355", new IllegalStateException("Não pode cancelar com a numeração igual a ZERO."));
			}
		}

		boolean ehVendaMais = VendaMaisHelper.ehNotaVendaMais(this.cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade);

		boolean cancelando = "S"
				.equals(JapeSession.getPropertyAsString("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada"));
		// Renegotiated financial entries block the cancellation, except for Venda Mais notes and
		// for grouped-financial notes while the cancellation flag is 'S'.
		boolean validarRenegociacao = (!cancelando || !this.cabVO.asBoolean("AGRUPFINNOTA")) && (!ehVendaMais);
		if (validarRenegociacao) {
			Collection<?> financeirosRenegociados = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NURENEG is not NULL",
					new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
			if (!financeirosRenegociados.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02356",
						new Exception(prefixoSubstituta + "O Financeiro foi renegociado. A nota não pode ser cancelada."));
			}
		}
		boolean ehNFCeBaixaEmCaixaFechado = ehNFCeBaixaEmCaixaFechado(this.cabVO);
		// For NFC-e paid in a closed register these checks are skipped; concluirCancelamento
		// handles that case.
		if (!ehNFCeBaixaEmCaixaFechado) {
			Collection<?> financeiros = this.dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DHBAIXA IS NOT NULL AND this.PROVISAO <> 'S'",
							new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));
			if ((financeiros != null) && (!financeiros.isEmpty())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02357",
						new Exception(prefixoSubstituta + "Financeiro baixado, nota não pode ser cancelada."));
			}
			Collection<?> movsCaixa = this.dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("MovimentacaoCaixa", "this.NROUNICO = ? AND this.ORIGEM = ?", new Object[] { this.cabVO.asBigDecimal("NUNOTA"), "E" }));
			boolean temMovimentoCaixa = (movsCaixa != null) && (!movsCaixa.isEmpty());
			boolean usuarioLogadoEhOCaixaDaNota = false;
			boolean ehNFCE = false;
			if (temMovimentoCaixa) {
				usuarioLogadoEhOCaixaDaNota = 0 == ((DynamicVO) (((PersistentLocalEntity) movsCaixa.iterator().next()).getValueObject())).asBigDecimal("CODUSU").compareTo(cancelCtx.codUsuLogado);
				ehNFCE = 65 == this.cabVO.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODMODDOC").intValue();
			}
			// Cash movements restrict the cancellation to stock managers, or to the NFC-e (model
			// 65) cashier who recorded the first movement. Example: another user cancelling an
			// NFC-e is refused.
			if ((!ComercialUtils.isGerenteEstoque(cancelCtx.codUsuLogado)) && (temMovimentoCaixa) && ((!usuarioLogadoEhOCaixaDaNota) || (!ehNFCE))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02358",
						new Exception("A nota " + this.cabVO.asBigDecimal("NUNOTA") + " possui movimentações de caixa. Pode ser excluída somente pelo gerente."));
			}
		}

		RestricaoTopUtil.validarRestricaoExcecao(this.cabVO, cancelCtx.codUsuLogado);
		// When the TOP's ATUALLIVFIS is 'E', the motive is cut to the column size of MOTCANCEL
		// taken from DAO metadata.
		if ("E".equals(this.topVO.asString("ATUALLIVFIS"))) {
			EntityDAO daoNotaCanc = this.dwfEntityFacade.getDAOInstance("NotaCancelada");
			EntityPropertyDescriptor motCancelField = (EntityPropertyDescriptor) daoNotaCanc.getSQLProvider().getAllFieldsByName().get("MOTCANCEL");
			cancelCtx.motivoCancelamento = StringUtils.left(cancelCtx.motivoCancelamento, motCancelField.getColumnMetadata().getColumnSize());
		}
		if (ComercialUtils.ehNFE(this.cabVO)) {
			ServicosNFeHelper2.validarCancelamentoNFE(cancelCtx);
		} else if ((ComercialUtils.ehCTE(this.cabVO)) || (ComercialUtils.ehCTeOS(this.cabVO))) {
			ServicosCTeHelper.validarCancelamentoNFE(cancelCtx);
		} else if ((NFeUtils.ehNFeDeTerceiro(this.cabVO)) && (this.cabVO.asBigDecimalOrZero("NUREM").compareTo(BigDecimal.ZERO) == 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06571", new Exception("Não é possível cancelar NF-e de terceiro."));
		}
	}

	/**
	 * Any TGFNMDFE row for the note blocks cancellation.
	 */
	private void barraCancelamentoSeVinculadaMDFe(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queMDFeAprovado = new NativeSql(jdbc);
		queMDFeAprovado.appendSql("SELECT 1 FROM TGFNMDFE WHERE NUNOTA = :NUNOTA");
		queMDFeAprovado.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			rset = queMDFeAprovado.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02360",
						new Exception("Não foi possível cancelar a NF-e porque ela está vinculada a um MDF-e."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * A package note that originated its remessa note (TGFVAR from this note to NUREM) is refused
	 * until the remessa note is cancelled.
	 */
	private void barraCancelamentoSeOrigemRemessa(CancelamentoNotaCtx cancelCtx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			if (this.cabVO.asInt("NUREM") > 0) {
				BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
				BigDecimal nuRem = this.cabVO.asBigDecimal("NUREM");
				NativeSql sqlVar = new NativeSql(jdbc);
				sqlVar.appendSql("SELECT 1 FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND NUNOTA = :NUREM");
				sqlVar.setNamedParameter("NUNOTA", nuNota);
				sqlVar.setNamedParameter("NUREM", nuRem);
				ResultSet rset = null;
				try {
					rset = sqlVar.executeQuery();
					if (rset.next()) {
						String msg = "Nota " + nuNota + " não pode ser cancelada,";
						msg = msg + "a nota de remessa " + nuRem + " deve ser cancelada primeiro!";
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02361", new IllegalArgumentException(msg));
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Checks the total discount against the negotiation type's DESCMAX. An excess produces a
	 * warning, an error or an event-1 approval request; otherwise old event-1 requests are
	 * removed. It only runs with the parameter on and a non-negative DESCMAX.
	 */
	private void validarDescMaxTipoNeg(BigDecimal descDif, BigDecimal prodCurDescDistribuido, BigDecimal servCurDescDistribuido, BigDecimal descTot) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			boolean removerSolicitacoes = true;
			if ((this.paramValidaDescontoMaximoTipoNegociacao) && (this.tpvVO.getProperty("DESCMAX") != null)
					&& (this.tpvVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) >= 0)) {
				jdbc = this.dwfEntityFacade.getJdbcWrapper();

				NativeSql sql = new NativeSql(jdbc);

				sql.loadSql(getClass(), "queSomaITEDesc.sql");
				sql.setNamedParameter("APENASDESCPERMITIDO", this.paramDistribuiDescontoConfNota ? "S" : "N");
				sql.setNamedParameter("COMKIT", this.paramEditMPSomaApenasKit ? "S" : "N");
				// Promotions are considered unless paramValidaDescMaximo is 3.
				String consideraPromocao = this.paramValidaDescMaximo != 3 ? "S" : "N";
				sql.setNamedParameter("COMPROMOCAO", consideraPromocao);
				sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));

				if ((this.paramDistribuiDescontoConfNota) && (this.paramEditMPSomaApenasKit)) {
					sql.removeSQLComment("BLOCO_EXCETO_MPS");
				}
				if (!MGECoreParameter.getParameterAsBoolean("com.nao.considera.ben.fis.desc.evento1")) {
					sql.removeSQLComment("PARAMETRODESCONTOIMPOSTO");
				}

				ResultSet rset = sql.executeQuery();
				BigDecimal soma = BigDecimal.ZERO;
				BigDecimal somaPreco = BigDecimal.ZERO;
				if (rset.next()) {
					soma = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMA"));
					somaPreco = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAPRECO"));
				}

				// The descTot argument is replaced by the header discount before the item sums are
				// added.
				descTot = this.cabVO.asBigDecimalOrZero("VLRDESCTOT");

				BigDecimal curTotalNota;
				// Without SOMAPRECO, item discounts join the header discount over SOMA; with no
				// SOMA either, a header discount is refused. Otherwise the total is SOMAPRECO and
				// the discount grows by SOMAPRECO - SOMA. Example: 1000, 950 and 20 give 70.
				if (somaPreco.doubleValue() == 0.0D) {
					if (soma.doubleValue() > 0.0D) {
						descTot = BigDecimalUtil.getRounded(descTot.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"), BigDecimalUtil.MATH_CTX), 2);

						curTotalNota = BigDecimalUtil.getRounded(soma, 2).add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
					} else {
						curTotalNota = BigDecimal.ZERO;
						if (descTot.doubleValue() > 0.0D) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02362",
									new Exception("Esta nota tem produtos que estão com desconto promocional e não podem ter desconto no rodapé da nota."));
						}
					}
				} else {
					curTotalNota = BigDecimalUtil.getRounded(somaPreco, 2);

					descTot = BigDecimalUtil.getRounded(descTot.add(somaPreco.subtract(soma, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX), 2);
				}

				// Insurance, highlighted value and interest are added, plus packaging and its IPI
				// when TIPIPIEMB is 'I', and freight when TIPFRETE is 'S'.
				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRSEG"));
				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
				curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRJURO"));

				if ("I".equals(this.cabVO.asString("TIPIPIEMB"))) {
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("IPIEMB"));
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLREMB"));
				}

				if ("S".equals(this.cabVO.asString("TIPFRETE"))) {
					curTotalNota = curTotalNota.add(this.cabVO.asBigDecimalOrZero("VLRFRETE"));
				}

				// The ICMS difference counts only for a non-'C' ICMS classification, a non-zero
				// aliquot parameter and an out-of-state CFOP.
				if (("C".equals(ImpostosHelpper.getClassifICMSEmp(this.cabVO.asBigDecimal("NUNOTA"), this.topVO, this.parcVO)))
						|| (this.paramAliqDesc == 0) || (!getImpostosHelpper().getCFOForaEstado())) {
					descDif = BigDecimal.ZERO;
				}

				BigDecimal descMax = BigDecimal.ZERO;
				if (curTotalNota.doubleValue() != 0.0D) {
					// Limit = total * DESCMAX / 100, rounded to cents, plus the difference.
					// Example: 1000 at 5% gives 50 + difference.
					descMax = BigDecimalUtil.getRounded(curTotalNota.multiply(this.tpvVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)), 2).add(descDif);
				}

				// With distribution at confirmation, already distributed discounts do not count
				// against the limit.
				if (this.paramDistribuiDescontoConfNota) {
					descTot = descTot.subtract(BigDecimalUtil.getValueOrZero(
							prodCurDescDistribuido).abs()).subtract(
							BigDecimalUtil.getValueOrZero(servCurDescDistribuido).abs());
				}

				if (descTot.doubleValue() > descMax.doubleValue()) {
					DecimalFormat df = new DecimalFormat("#,###,##0.00");
					StringBuffer msg = new StringBuffer();
					msg.append("Desconto acima do permitido no tipo de negociação!!\n\n");
					msg.append("Desconto: ").append(df.format(descTot)).append("\n");
					msg.append("Limite permitido: ").append(df.format(descMax));
					if (this.paramValidaDescMaximo == 1) {
						this.mensagens.add(msg.toString());
					} else {
						if (!this.paramUsaLiberacaoLimites) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02363", new Exception(msg.toString()));
						}
						// A V movement with the inhibit parameter on raises no request, and the
						// older requests are removed below.
						if ((!this.paramInibirEventosSubtracaoStIpi) || (!"V".equals(this.cabVO.asString("TIPMOV")))) {
							removerSolicitacoes = false;
							LiberacaoSolicitada ls = new LiberacaoSolicitada(this.cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 1, BigDecimal.ZERO);
							ls.setVlrLimite(descMax);
							ls.setVlrAtual(descTot);
							ls.setVlrTotal(curTotalNota);
							ls.setLiberador(BigDecimal.ZERO);
							ls.setCodTipOper(this.cabVO.asBigDecimal("CODTIPOPER"));
							ls.setCodCenCus(this.cabVO.asBigDecimal("CODCENCUS"));
							ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
							LiberacaoAlcadaHelper.processarLiberacao(ls);

							if (ls.isPendente()) {
								this.liberacoesSolicitadas.add(ls);
							}
						}
					}
				}
			}
			if (removerSolicitacoes) {
				LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(this.cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Compares the discount with the negotiation type's formula maximum when a formula code is
	 * set. An excess warns (parameter 1) or raises an event-21 request; otherwise pending event-21
	 * requests are removed.
	 */
	private void validarFormulaDescMaxTipoNegociacao(BigDecimal totalProdutos, BigDecimal totalServicos, BigDecimal descTotal) throws Exception {
		boolean apagarSolicitacao = true;
		if (tpvVO.asInt("CODFORMDESCMAX") != 0) {
			BigDecimal descMax = avaliaFormulaDescontoMaximo();
			if (descTotal.compareTo(descMax) > 0) {
				if (paramValidaDescMaximo == 1) {
					mensagens.add("Desconto do item acima do permitido na f\u00f3rmula do Tipo de Negocia\u00e7\u00e3o!!");
				} else {
					apagarSolicitacao = false;

					LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 21, BigDecimal.ZERO);
					BigDecimal totalNota = totalProdutos.add(totalServicos);
					if (totalNota.compareTo(BigDecimal.ZERO) == 0) {
						// Sem total de itens, usa o valor da nota
						totalNota = cabVO.asBigDecimal("VLRNOTA");
					}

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

		if (apagarSolicitacao) {
			LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", BigDecimal.ZERO, 21);
		}

	}

	/**
	 * Carries one cancellation's data between the methods above: user, motive, header, NF-e
	 * result, WMS receiving data, NFS-e prefecture data, closed-register data and protocols per
	 * note. The package-private fields are written directly by CentralCabecalhoNota.
	 */
	public static class CancelamentoNotaCtx {

		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;
			this.protocoloCancelamento = new HashMap<>();
		}

		public CancelamentoNotaCtx(BigDecimal codUsuLogado, String motivoCancelamento, DynamicVO cabVO) {
			this.codUsuLogado = codUsuLogado;
			this.motivoCancelamento = motivoCancelamento;
			this.cabVO = cabVO;
			this.protocoloCancelamento = new HashMap<>();
		}

		public DynamicVO cabVO() {
			return cabVO;
		}

		public BigDecimal getCodUsuLogado() {
			return codUsuLogado;
		}

		public ServicosNFeHelper.ResultadoCancelamentoNFe getResultadoCancelamentoNFe() {
			return resultadoCancelNFe;
		}

		public String motivoCancelamento() {
			return motivoCancelamento;
		}

		public void setResultadoCancelamentoNFe(ServicosNFeHelper.ResultadoCancelamentoNFe cancelamentoNFe) {
			resultadoCancelNFe = cancelamentoNFe;
		}

		public void addProtocoloCancelamento(BigDecimal nuNota, ProtocoloCancelamentoNfeAcimaTolerancia protocoloCancelamento) {
			this.protocoloCancelamento.put(nuNota, protocoloCancelamento);
		}

		/**
		 * Looks the protocol up by the context header's NUNOTA, so cabVO must be set.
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

		BigDecimal codUsuLogado;
		DynamicVO cabVO;
		ServicosNFeHelper.ResultadoCancelamentoNFe resultadoCancelNFe;
		String motivoCancelamento;
		boolean geraRecebimentoWMS;
		BigDecimal docaRecebimentoWMS;
		Timestamp dtRecebimentoWMS;
		String vinculoWMS;
		boolean gerouRecebimentoComSucesso;
		/**
		 * Keyed by note number. BigDecimal.equals counts scale, so 10 and 10.0 are different keys.
		 */
		private Map<BigDecimal, ProtocoloCancelamentoNfeAcimaTolerancia> protocoloCancelamento;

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

		TipoCancelamentoNFSe tipoCancelamentoNFSe;
		Timestamp dtCancelamentoPrefeitura;
		String protocoloPrefeitura;
		DadosNfceBaixaCaixaFechado dadosNfceBaixaCaixaFechado;

		public DadosNfceBaixaCaixaFechado getDadosNfceBaixaCaixaFechado() {
			return this.dadosNfceBaixaCaixaFechado;
		}

		public void setDadosNfceBaixaCaixaFechado(DadosNfceBaixaCaixaFechado dados) {
			this.dadosNfceBaixaCaixaFechado = dados;
		}

		public void setVinculoWMS(String vinculo){
			vinculoWMS = vinculo;
		}

		public String getVinculoWMS(){
			return vinculoWMS;
		}

		public boolean getGerouRecebimentoComSucesso(){
			return gerouRecebimentoComSucesso;
		}

		/**
		 * Returns the value passed, for use inside expressions.
		 */
		public boolean setGerouRecebimentoComSucesso(boolean sucesso) {
			gerouRecebimentoComSucesso = sucesso;
			return sucesso;
		}
	}

	/**
	 * Cancels each note separately. WMS-return and closed-register exceptions are dropped
	 * silently; other errors remove the note from the pending tolerance event and add a tracking
	 * entry without stopping the batch. It returns totals, the WMS receiving result and the failed
	 * notes.
	 */
	public Element cancelarNotasBatch(Collection<BigDecimal> numerosNotas, final CancelamentoNotaCtx ctx) {
		Element resultadoCancelamento;

		resultadoCancelamento = new Element("resultadoCancelamento");

		int totalNotasCanceladas = 0;
		Element acompanhamentos = new Element("acompanhamentos");

		for (BigDecimal nunota : numerosNotas) {
			try {
		        // Switches the instance to this note. The same number keeps the current state.
		        inicializaNota(nunota);
				totalNotasCanceladas += cancelarNota(ctx, acompanhamentos);
			} catch (DevolucaoCompraWMSException | CancelamentoNfceBaixaCxFechadoException e) {
				// Ignoradas sem registrar acompanhamento
			} catch (Exception e) {
				e.printStackTrace();

				// removendo a nota do evento de cancelamento pendente
				Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
				if (cancelamento != null) {
					List notas = cancelamento.getChildren("nota");
					for (int i = 0; i < notas.size(); i++) {
						Element nota = (Element) notas.get(i);
						BigDecimal nunotaEvent = new BigDecimal(nota.getAttributeValue("nuNota"));
						if (nunotaEvent.equals(nunota))
							notas.remove(i--);
					}
					if (notas.size() == 0) {
						ServiceContext.getCurrent().removeClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					}
				}

				// A failure while recording the tracking entry is only printed.
				try {
					adicionaAcompanhamento(nunota, e.getMessage());
					Element nota = new Element("nunota");
					nota.setText(nunota.toString());
					acompanhamentos.addContent(nota);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);
		XMLUtils.setAttibuteValue(resultadoCancelamento, "gerouRecebimento", ctx.gerouRecebimentoComSucesso);

		// The tracking container is attached only when it lists at least one note.
		if(acompanhamentos.getChildren("nunota").size() > 0)
			resultadoCancelamento.addContent(acompanhamentos);

		return resultadoCancelamento;
	}

	/**
	 * Writes a tracking entry (sequence 0, date and time of now) in a transaction of the topmost
	 * session handle. When the insert fails, an entry with the same key gets the text appended; if
	 * none exists, the original error is rethrown.
	 */
	private void adicionaAcompanhamento(final BigDecimal numeroUnicoNota, final String ocorrencia) throws Exception, PersistenceException {
		JapeSession.SessionHandle hnd = JapeSession.getCurrentSession().getTopMostHandle();

		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				long now = System.currentTimeMillis();
				DynamicVO acompNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
				Timestamp dhOcor = new Timestamp(TimeUtils.clearTime(now));
				BigDecimal hrAct = TimeUtils.timestamp2BigDecimal(new Timestamp(now));

				acompNotaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
				acompNotaVO.setProperty("NUNOTA", numeroUnicoNota);
				acompNotaVO.setProperty("DHOCOR", dhOcor);
				acompNotaVO.setProperty("HRACT", hrAct);
				acompNotaVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
				acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
				try {
					dwfEntityFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO); 
				} catch (Exception e) {
					try {
						PersistentLocalEntity actVOEntity = dwfEntityFacade.findEntityByPrimaryKey("AcompanhamentoNota",
								new Object[] {numeroUnicoNota, BigDecimal.ZERO, dhOcor, hrAct });
						DynamicVO actVO = (DynamicVO) actVOEntity.getValueObject();
						actVO.setProperty("OCORRENCIAS", StringUtils.getNullAsEmpty(actVO.asString("OCORRENCIAS")).concat(ocorrencia));
						actVOEntity.setValueObject((EntityVO) actVO);
					} catch (FinderException fe) {
						throw e;
					}
				}
			}
		});
	}

	private void ignorarKit() {
		ignorarKit = true;
	}

	/**
	 * Aligns the components of a kit item with its new discount through SuporteKitHelper.
	 */
	private void ratearKit(DynamicVO itemVO) throws Exception {
		SuporteKitHelper suporteKitHelper = new SuporteKitHelper(itemVO);
		suporteKitHelper.ratearKit();
	}

	/**
	 * Selects items of the note with sequence above 0 and no promotion. Services are optional. Kit
	 * components are excluded when kits are ignored; otherwise USOPROD 'D' items are excluded.
	 */
	private FinderWrapper getFinderItemNota(boolean incluirServico) {
		StringBuffer sb = new StringBuffer();

		sb.append("this.NUNOTA = ? AND this.SEQUENCIA > 0 AND (this.CODPROMO IS NULL OR this.CODPROMO = 0) ");

		if (!incluirServico) {
			sb.append(" AND this.USOPROD <> 'S' ");
		}

		if (ignorarKit) {
			// Exclui os itens vinculados a outro item da mesma nota (componentes de kit)
			sb.append(" AND NOT EXISTS (SELECT V.NUNOTA FROM TGFVAR V WHERE V.NUNOTA = this.NUNOTA AND V.NUNOTAORIG = this.NUNOTA AND V.SEQUENCIAORIG = this.SEQUENCIA) ");
		} else {
			sb.append(" AND this.USOPROD <> 'D' ");
		}

		return new FinderWrapper("ItemNota", sb.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
	}

	/**
	 * Copies VLRDESC and PERCDESC, with nulls as zero, from each row of the kit-sum query onto the
	 * matching item.
	 */
	private void atualizarDescontoKit() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ResultSet queSomaDescKitRset = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql queSomaDescKit = new NativeSql(jdbcWrapper);

			queSomaDescKit.loadSql(this.getClass(), "CentralCabecalhoNota_queSomaDescKit.sql");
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
	 * Returns the header's CODMAQ unless cancelled notes with the same company, series, number and
	 * date exist. In that case it returns their MIN(CODMAQ) minus 1 (negate, add 1, negate).
	 * Example: -2 gives -3, and 1 gives 0.
	 */
	private BigDecimal buildCodMaq() throws Exception {
		BigDecimal result;
		result = (BigDecimal) cabVO.asBigDecimal("CODMAQ");

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1), MIN(CODMAQ) ");
			sql.appendSql("FROM TGFCAN ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("SERIENOTA = :SERIENOTA AND ");
			sql.appendSql("NUMNOTA = :NUMNOTA AND ");
			sql.appendSql("DTNEG = :DTNEG");
			sql.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
			sql.setNamedParameter("SERIENOTA", (StringUtils.isEmpty(cabVO.asString("SERIENOTA")) ? " " : cabVO.asString("SERIENOTA")));
			sql.setNamedParameter("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
			sql.setNamedParameter("DTNEG", cabVO.asTimestamp("DTNEG"));

			ResultSet rset = sql.executeQuery();
			if (rset.next() && rset.getInt(1) > 0) {

				BigDecimal maxCodMaq = rset.getBigDecimal(2);
				if (maxCodMaq != null) {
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
	 * True when more than one of the entry notes ('E') has WMS stock occurrences. A missing note
	 * is an error.
	 */
	public boolean validacaoMultiplasNotasDevolucaoWMS(Collection<BigDecimal> nuNotas) throws Exception {
		JdbcWrapper jdbc = null;

		int qtdNotaDevolucaoWMS = 0;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			for (BigDecimal nuNota : nuNotas) {
				DynamicVO cabVO = null;
				try {
					cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				} catch (FinderException e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02364", new IllegalStateException("Nota " + nuNota + " n\u00e3o encontrada."));
				}
				if ("E".equals(cabVO.asString("TIPMOV"))) {
					if (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc)) {
						qtdNotaDevolucaoWMS = qtdNotaDevolucaoWMS + 1;
					}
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
	 * Cancels a CT-e directly: it loads the note, validates, and concludes without a trial or
	 * service call.
	 */
	public void cancelamentoCTePeloXML(BigDecimal nunota, final CancelamentoNotaCtx cancelCtx) throws Exception {
		inicializaNota(nunota);
		cancelCtx.cabVO = cabVO;

	    validacoesBasicasCancelamento(cancelCtx);

	    concluirCancelamento(cabVO, cancelCtx);
	}

	/**
	 * Only NFC-e documents are checked for payment in a closed register.
	 */
	private boolean ehNFCeBaixaEmCaixaFechado(DynamicVO cabVO) throws Exception {
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
			return temFinanceiroBaixadoCaixaFechado(cabVO.asBigDecimal("NUNOTA"));
		} else {
			return false;
		}
	}

	/**
	 * True when the note has a paid title whose cash movement, already with a bank movement, sits
	 * in a closed register (DTFECHAMENTO set).
	 */
	public static boolean temFinanceiroBaixadoCaixaFechado(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queValidaCxFechado = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queValidaCxFechado = new NativeSql(jdbc);
			queValidaCxFechado.appendSql(" SELECT COUNT (1) AS REGISTRO ");
			queValidaCxFechado.appendSql(" FROM TGFFIN FIN, TGFMCX MCX, TGFCAI CAI ");
			queValidaCxFechado.appendSql(" WHERE FIN.NUNOTA = :NUNOTA ");
			queValidaCxFechado.appendSql(" 	AND MCX.NROUNICO = FIN.NUFIN ");
			queValidaCxFechado.appendSql(" 	AND CAI.NUCAIXA = MCX.NUCAIXA ");
			queValidaCxFechado.appendSql(" 	AND CAI.DTFECHAMENTO IS NOT NULL ");
			queValidaCxFechado.appendSql(" 	AND MCX.NUBCO IS NOT NULL ");
			queValidaCxFechado.appendSql(" 	AND FIN.VLRBAIXA <> 0 ");
			queValidaCxFechado.appendSql(" 	AND FIN.DHBAIXA IS NOT NULL ");
			queValidaCxFechado.setNamedParameter("NUNOTA", nuNota);
			rset = queValidaCxFechado.executeQuery();
			if (!rset.next())
				return false;
			else
				return rset.getInt("REGISTRO") > 0;
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queValidaCxFechado);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Stops at the second NFC-e paid in a closed register and returns true. A missing note is an
	 * error.
	 */
	public boolean validacaoMultiplasNfcesComBaixaCaixaFechado(Collection<BigDecimal> nuNotas) throws Exception {
		int qtd = 0;

		for (BigDecimal nuNota : nuNotas) {
			try {
				DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				boolean temFinanceiroBaixadoCaixaFechado = ehNFCeBaixaEmCaixaFechado(cabVO);
				if (temFinanceiroBaixadoCaixaFechado) {
					qtd++;
				}

				if (qtd > 1) {
					return true;
				}
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02365", new IllegalStateException("Nota " + nuNota + " n\u00e3o encontrada."));
			}
		}
		return false;
	}

	/**
	 * Data for the replacement expense title in the closed-register second step. Setters are
	 * public for callers; getters are package-private for concluirCancelamento.
	 */
	public static class DadosNfceBaixaCaixaFechado {

		BigDecimal nunota;
		BigDecimal vlrFin;
		BigDecimal codigoEmpresa;
		BigDecimal natureza;
		BigDecimal centroResultado;
		BigDecimal projeto;
		BigDecimal parceiro;
		BigDecimal tipoTitulo;
		String observacao;
		BigDecimal topDespesa;
		BigDecimal codLanc;

		boolean gerarFinanceiroPendente;

		BigDecimal getNunota() {
			return nunota;
		}

		public void setNunota(BigDecimal nunota) {
			this.nunota = nunota;
		}

		BigDecimal getVlrFin() {
			return vlrFin;
		}

		public void setVlrFin(BigDecimal vlrFin) {
			this.vlrFin = vlrFin;
		}

		BigDecimal getCodigoEmpresa() {
			return codigoEmpresa;
		}

		public void setCodigoEmpresa(BigDecimal codigoEmpresa) {
			this.codigoEmpresa = codigoEmpresa;
		}

		BigDecimal getNatureza() {
			return natureza;
		}

		public void setNatureza(BigDecimal natureza) {
			this.natureza = natureza;
		}

		BigDecimal getCentroResultado() {
			return centroResultado;
		}

		public void setCentroResultado(BigDecimal centroResultado) {
			this.centroResultado = centroResultado;
		}

		BigDecimal getProjeto() {
			return projeto;
		}

		public void setProjeto(BigDecimal projeto) {
			this.projeto = projeto;
		}

		BigDecimal getParceiro() {
			return parceiro;
		}

		public void setParceiro(BigDecimal parceiro) {
			this.parceiro = parceiro;
		}

		BigDecimal getTipoTitulo() {
			return tipoTitulo;
		}

		public void setTipoTitulo(BigDecimal tipoTitulo) {
			this.tipoTitulo = tipoTitulo;
		}

		String getObservacao() {
			return observacao;
		}

		public void setObservacao(String observacao) {
			this.observacao = observacao;
		}

		BigDecimal getTopDespesa() {
			return topDespesa;
		}

		public void setTopDespesa(BigDecimal topDespesa) {
			this.topDespesa = topDespesa;
		}

		BigDecimal getCodLanc() {
			return codLanc;
		}

		public void setCodLanc(BigDecimal codLanc) {
			this.codLanc = codLanc;
		}

		boolean isGerarFinanceiroPendente() {
			return gerarFinanceiroPendente;
		}

		public void setGerarFinanceiroPendente(boolean gerarFinanceiroPendente) {
			this.gerarFinanceiroPendente = gerarFinanceiroPendente;
		}

	}

	/**
	 * Creates an expense bank movement (RECDESP -1, origin 'F') dated now and returns the VO, from
	 * which the caller reads NUBCO.
	 */
	private DynamicVO incluirMovimentoBancario(BigDecimal codConta, BigDecimal codUsuario, BigDecimal codTipOper, Timestamp dhTipOper, BigDecimal vlrLanc,
			BigDecimal codLanc) throws Exception {
		Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
		DynamicVO movBancarioVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movBancarioVO.setProperty("DTLANC", dtHoje);
		movBancarioVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
		movBancarioVO.setProperty("CODLANC", codLanc);
		movBancarioVO.setProperty("CODTIPOPER", codTipOper);
		movBancarioVO.setProperty("DHTIPOPER", dhTipOper);
		movBancarioVO.setProperty("VLRLANC", vlrLanc);
		movBancarioVO.setProperty("CODCTABCOINT", codConta);
		movBancarioVO.setProperty("DTALTER", dtHoje);
		movBancarioVO.setProperty("CODUSU", codUsuario);
		movBancarioVO.setProperty("ORIGMOV", "F");
		this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movBancarioVO);
		return movBancarioVO;
	}

	/**
	 * Links the new title to the original one as acerto type 'E', sequence 1, under the next
	 * number from BaixaHelper.
	 */
	private void incluirAcertoFrete(BigDecimal nuFinOrig, BigDecimal nuFin, BigDecimal codUsuario) throws Exception {
		Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
		BigDecimal nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(this.dwfEntityFacade);
		DynamicVO acertoFreteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", nuAcerto);
		acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		acertoFreteVO.setProperty("CODUSU", codUsuario);
		acertoFreteVO.setProperty("DHALTER", dtHoje);
		acertoFreteVO.setProperty("NUFIN", nuFin);
		acertoFreteVO.setProperty("NUFINORIG", nuFinOrig);
		acertoFreteVO.setProperty("TIPACERTO", "E");
		this.dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
	}

	/**
	 * Single-note version of the batch result built on cancelarNotaSistema. It adds no receiving
	 * attribute.
	 */
	public Element cancelarNotasNoSistemaSubstitutivas(BigDecimal nuNota, final CancelamentoNotaCtx ctx) {

		Element resultadoCancelamento = new Element("resultadoCancelamento");

		int totalNotasCanceladas = 0;
		Element acompanhamentos = new Element("acompanhamentos");

		try {
			inicializaNota(nuNota);
			totalNotasCanceladas += cancelarNotaSistema(ctx, acompanhamentos);
		} catch (DevolucaoCompraWMSException | CancelamentoNfceBaixaCxFechadoException e) {
		} catch (Exception e) {
			e.printStackTrace();

			try {
				adicionaAcompanhamento(nuNota, e.getMessage());
				Element nota = new Element("nunota");
				nota.setText(nuNota.toString());
				acompanhamentos.addContent(nota);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		XMLUtils.setAttibuteValue(resultadoCancelamento, "totalNotasCanceladas", totalNotasCanceladas);

		if (acompanhamentos.getChildren("nunota").size() > 0) {
			resultadoCancelamento.addContent(acompanhamentos);
		}

		return resultadoCancelamento;
	}

	/**
	 * Substitution check: returns false after re-typing a denied note with global serials.
	 * Otherwise it runs concluirCancelamento for the substituted note in a rolled-back trial and
	 * returns true when that succeeds.
	 */
	public boolean validaCancelamentoNota(final CancelamentoNotaCtx cancelCtx, final Element acompanhamentos, DynamicVO notaVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Set directly so inicializaNota with the same number keeps this VO.
		this.cabVO = notaVO;
		this.topVO = this.cabVO.asDymamicVO("TipoOperacao");
		try {
			hnd = JapeSession.open();
			final Collection<DynamicVO> notasCancela = new ArrayList<>();
			notasCancela.add(notaVO);
			for (DynamicVO vo : notasCancela) {
				CancelamentoNotaCtx remessaCtx = cancelCtx;
				inicializaNota(vo);
				remessaCtx.cabVO = notaVO;
				boolean ehCupomFiscal = ComercialUtils.ehCupomFiscal(notaVO.asBigDecimal("NUNOTA"));
				if (ehCupomFiscal) {
					throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E02366",
							new OperationNotSupportedException("Cupom Fiscal s\u00f3 pode ser cancelado pelo FastService."));
				}
				BigDecimal notaCan = this.cabVO.asBigDecimal("NUNOTASUB");
				DynamicVO notacancelar = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaCan });
				final DynamicVO cabPersistentVO;
				final PersistentLocalEntity cabEntity;
				// After this call cabVO is the note referenced by NUNOTASUB, reloaded, and the
				// steps below work on it.
				validacoesBasicasCancelamento(cancelCtx, notacancelar);
				// Nota denegada com produtos de série global: troca a TOP em vez de cancelar
				if (("D".equals(notaVO.asString("STATUSNFE")) || ("D".equals(notaVO.asString("STATUSNFSE"))
						&& "E-B".indexOf(this.topVO.asString("ATUALEST")) > -1)) && NumeroSerieGlobalHelper.usaSerieGlobal()
						&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)) {

					cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
					cabPersistentVO = (DynamicVO) cabEntity.getValueObject();

					hnd.execWithTX(new JapeSession.TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.ajuste.nota.denegada", "S");
							NumeroSerieGlobalHelper.removerSeriesNota(CentralCabecalhoNota.this.cabVO);
							ServicosNFeHelper2.trocaTopDenegada(cabPersistentVO, CentralCabecalhoNota.this.dwfEntityFacade, cabEntity);
						}

					});

					BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
					adicionaAcompanhamento(nuNota,
							String.format("Nota n\u00e3o cancelada pois trata-se de ser NF-e denegada. A top foi alterada para %s.",
									cabPersistentVO.asBigDecimal("CODTIPOPER")));
					if (acompanhamentos != null) {
						Element nota = new Element("nunota");
						nota.setText(nuNota.toString());

						acompanhamentos.addContent(nota);
					}
					return false;

				}
			}

			BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
			WmsHelper.retornarOrrenciasEstoque(nuNota, this.dwfEntityFacade);

			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						Map<BigDecimal, BigDecimal> nuRemByNuNota = limparNuRem(notasCancela);

						for (DynamicVO vo : notasCancela) {
							if (nuRemByNuNota.size() > 0) {
								vo = (DynamicVO) CentralCabecalhoNota.this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
										new Object[] { vo.asBigDecimal("NUNOTA") });
							}
							CentralCabecalhoNota.this.inicializaNota(vo);
							cancelCtx.cabVO = CentralCabecalhoNota.this.cabVO;
							// Only NF-e, automatic NFS-e and CT-e are rehearsed. The motive must
							// be 15 to 255 characters except for NFS-e.
							if (ComercialUtils.ehNFE(CentralCabecalhoNota.this.cabVO) || (ComercialUtils.ehNFSE(CentralCabecalhoNota.this.cabVO)
									&& !ComercialUtils.ehCancelamentoNFSeManual(CentralCabecalhoNota.this.cabVO)) || ComercialUtils.ehCTE(CentralCabecalhoNota.this.cabVO)) {

								String motivoCancelamento = cancelCtx.motivoCancelamento();
								if ((motivoCancelamento.length() >= 15 && motivoCancelamento.length() <= 255) || ComercialUtils.ehNFSE(CentralCabecalhoNota.this.cabVO)) {
									concluirCancelamento(CentralCabecalhoNota.this.cabVO, cancelCtx);
								} else {
									throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04903",
											new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres."));
								}
							}
						}
						atualizarNuRemCanceladas(nuRemByNuNota);
						// Forces the rollback of the trial. The catch below treats it as success.
						throw (CancelamentoOKException) SKError.registry(TSLevel.ERROR, "CORE_E02331", new CancelamentoOKException());
					}

				});
			} catch (CancelamentoOKException cancelamentoOKException) {
			}

			return true;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Product DESCMAX. A zero value falls back to the negotiation type's DESCMAX when that
	 * parameter is on, and the no-validation parameter replaces any value with
	 * BigDecimalUtil.CEM_VALUE.
	 */
	private BigDecimal getDescMaxProd(DynamicVO prodVO) {
		BigDecimal descMax = prodVO.asBigDecimalOrZero("DESCMAX");
		if (descMax.doubleValue() == 0.0D && this.paramDistribuirDescontoMaxProdSemMax) {
			descMax = this.tpvVO.asBigDecimalOrZero("DESCMAX");
		}

		if (this.paramNaoValidarDescMaxDistJd) {
			descMax = BigDecimalUtil.CEM_VALUE;
		}

		return descMax;
	}
}
