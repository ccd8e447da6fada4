/*
 * Builds, rescales and validates the financial titles (Financeiro rows) of a commercial note from
 * its header, operation type and negotiation type, which inicializaNota must load before other
 * instance methods run. checarFinanceiro compares the old and new header and then deletes,
 * regenerates, rescales or only re-stamps the titles, then validates terms and syncs payment
 * simulations. Generation walks the negotiation's ParcelaPagamento rows and fills each title
 * through popularFinanceiroVO and ajustarFinanceiroVO. arredondamentoFinanceiro and
 * recalcularImpostosNoFinanceiro then push rounding and tax residues onto chosen titles. Due dates
 * come from calcularVencimentoAPrazo or from NavegadorLinearVencimento, a calendar kept in the
 * JapeSession.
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
import com.meldaria.util.TimeUtils;
import br.com.meldaria.jape.util.RowSet;
import com.meldaria.util.JdbcUtils;
import java.math.MathContext;
import java.math.RoundingMode;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the financial installments of commercial notes: payment-term checks,
 * first due date, bank ticket fees and lookups of entry value and first installment date.
 */
public class CentralFinanceiro {

    /**
     * Chave da propriedade de sessão com a data da primeira parcela
     */
    private static final String DT_PRIMEIRA_PARCELA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.DtPrimeiraParcela";

    /**
     * Chave da propriedade de sessão com o valor de entrada
     */
    private static final String VLR_ENTRADA_TX_ID = "br.com.meldaria.mgefin.checarfinanceiro.VlrEntrada";

    /**
     * The same literal is read as a session property in popularFinanceiroVO to decide whether an
     * inherited due date is recalculated when the operation's TIPALTDTVENC is neither "R" nor "M".
     */
    public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";

    public static final String PERGUNTAR = "P";

    public static final String RECALCULAR = "R";

    public static final String MANTER = "M";

    public static final String RESPOSTA_MANTER = "0";

    public static final String RESPOSTA_RECALCULAR = "1";

    private static final int PRAZO_TIPO_NEGOCIACAO = 0;
    private static final int PRAZO_TIPO_TITULO = 1;

    public static final String USA_TAB_PROGRESSIVA_CONFIRMACAO = "br.com.meldaria.mgecomercial.usa.tab.progre.confirmacao";

    /**
     * abrirPopupTiposNegociacao reads this same session key; once any value is stored there, the
     * installment popup is no longer requested for the note.
     */
    public static final String JAPE_PROPERTY_PARCELAS_FINANCEIRO = "central.notas.informado.parcelas.financeiro";

    private final static String TIPTIT_CREDITO = "03";
    private final static String TIPTIT_DEBITO = "04";

    /**
     * Messages gathered by ComercialUtils.validarPrazo on each checarFinanceiro run; the list is
     * created once in the constructor and only grows, so a reused instance keeps messages from
     * earlier notes.
     */
    private Collection mensagens;
    /**
     * Release requests filled by ComercialUtils.validarPrazo alongside mensagens and handed to
     * callers through getSolicitacoesLiberacao; like mensagens it is not reset between notes.
     */
    private Collection solicitacoesLiberacao;
    /**
     * Current note header; set by either inicializaNota or by getValorFormula(DynamicVO, String),
     * and read by almost every instance method, so it must be loaded before any of them runs.
     */
    private DynamicVO cabVO;
    /**
     * Header as it was before the change being processed. checarFinanceiro compares it field by
     * field with cabVO, and popularFinanceiroVO falls back to its NUNOTA to find titles of the
     * origin note; inicializaNota(BigDecimal) sets it to null.
     */
    private DynamicVO oldCabVO;
    /**
     * Operation type (TipoOperacao) of cabVO, resolved once in inicializaNota; its ATUALFIN,
     * TIPMOV, PERMFINMENORVLRNOTA and TIPALTDTVENC drive most decisions below.
     */
    private DynamicVO topVO;
    /**
     * Negotiation type (TipoNegociacao) of cabVO; its NROPARCELAS chooses between the fixed-count
     * generator and the parcel-by-parcel generator, and SUBTIPOVENDA "1" selects the cash path.
     */
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean paramAvisarClienteCredito;
    private boolean paramHabilitaTipAltDtVencCentral;
    private boolean paramAvisarFornecDebito;
    private boolean paramUsaSimulacaoFormasPagamento;
    private int paramCodBcoPadrao;
    private int paramCodTipoTituloComp;
    private int paramContaPadraoFinanceiro;
    /**
     * When true (the default), popularFinanceiroVO also looks up titles of the origin note in
     * oldCabVO to inherit settings; setUmaNotaPorPedido turns that lookup off.
     */
    private boolean umaNotaPorPedido;
	/**
	 * Titles removed by excluiFinanceiro(nuNota, true), keyed "NUNOTA_SEQUENCIA" with the absolute
	 * sequence, so popularFinanceiroVO can copy type, nature, bank and due date into the
	 * regenerated title with the same parcel; cleared whenever a different note is initialized.
	 */
	private Map financeirosExcluidos;
    private Boolean paramGerarImpostosNoFinanceiro;
    private Boolean paramRecalcFinAoDigitarImp;
    private Boolean paramConsideraImpRetidoNota;
    private Boolean paramUsaDescontoEspecialParceiro;
    /**
     * When true, withheld taxes are only spread onto titles whose partner equals the note partner;
     * podeGerarImposto and recalcularImpostosNoFinanceiro both filter on it.
     */
    private boolean paramReterImpostosParceiroNota;
	// Guarda o valor do parametro MGE.COM.USA.PROC.PARCELAS.FIN
	private boolean paramUsaProcFormulaPPG;
    /**
     * Enables fixarVencimentoConformePedido to collect origin-copied titles already due before the
     * invoicing date and recalculate them into one title on the note's base date.
     */
    private boolean paramRecalcularDtVencParcelasVencidas;
    /**
     * When equal to 1, recalcularImpostosNoFinanceiro totals the withheld taxes recorded on each
     * title and calls ajustarImpostosRetidos to trim any excess over the note's own withheld
     * taxes.
     */
    private int paramTipoBaseImpostoRetidoFinanceiro;
    /**
     * Comma-separated list of title type codes, never null (empty when unset);
     * considerarCrProjNatDaParcelaTipoTitulo matches a parcel's default title type against it.
     */
    private String paramConsiderarCrProjNatDaParcelaTipoTitulo;

    /**
     * Read from the session in the constructor; when true, the progressive-table INSS and IRPF
     * calculation is skipped both in gerarImpostosNoFinanceiro and recalcularImpostosNoFinanceiro.
     */
    private boolean isConfirmacaoCentral;

    /**
     * Expression evaluator created lazily on the first formula that is not a keyword or header
     * field, then reused with its registered functions and types for the rest of this instance's
     * life.
     */
    private AvaliadorFormula avaliadorParcela;

    /**
     * Instance functions registered into avaliadorParcela; avaliaFormula refreshes their NUNOTA
     * variable before every evaluation.
     */
    private ModelInstanceFunctions functions;

    /**
     * Formula value per created title number, filled by gerarFinanceiroAPrazo right after each
     * title is created and read by arredondamentoFinanceiro so formulas are not evaluated twice;
     * cleared at the start of checarFinanceiro.
     */
    private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();

    /**
     * Bank account passed to the four-argument gerarFinanceiroComPPG (null through the
     * three-argument form); gerarFinanceiroAPrazo and gerarFinanceiroAVista force it into
     * CODCTABCOINT of every title they create when it is positive.
     */
    private BigDecimal paramContaInfoFat = null;

    /**
     * Public flag callers set to force checarFinanceiro to regenerate the titles from the parcels
     * even when the header values did not change.
     */
    public boolean recalcularFinanceiroGnre = false;

    /**
     * Loads all parameters once per instance; construction fails when the configured default
     * account does not exist, or, outside a ServiceContext, when both tax-retention parameters are
     * switched on.
     */
    public CentralFinanceiro() throws Exception {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.solicitacoesLiberacao = new ArrayList();
        this.mensagens = new ArrayList();
        this.umaNotaPorPedido = true;
        this.financeirosExcluidos = new HashMap();
        inicializaParametros();

        // Session flag telling that the note is being confirmed from the notes central; it only
        // suppresses the progressive-table tax calculation.
        this.isConfirmacaoCentral = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
    }

    /**
     * Returns true when the first due date must be fixed: the negotiation is not of subtype "1",
     * has FIXAVENC set, and at least one parcel has a real company and partner (code not -1), no
     * formula and is not a GNRE parcel that resolved to a GNRE partner.
     */
    public boolean fixarPrimeiroVcto() throws Exception {
        FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{this.tpvVO.asBigDecimal("CODTIPVENDA")});
        Collection parcelas = this.dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
        Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(this.cabVO);
        boolean fixarPrimeiroVcto = false;
        // FCP ST title type configured on the partner's state; zero means the state has none,
        // which disables that half of the GNRE test below.
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

        if (!"1".equals(this.tpvVO.asString("SUBTIPOVENDA"))) {
            Iterator ite = parcelas.iterator();

            while (ite.hasNext()) {
                DynamicVO ppgVO = (DynamicVO) ite.next();
                BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
                BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
                if (codEmp.intValue() != -1 && codParc.intValue() != -1 && StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA")) == null) {
                    int codParcGNRE = 0;
                    int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
                    // && binds tighter than ||, so the test is (GNRE ST type matches) or (FCP ST
                    // type matches); a GNRE parcel without a GNRE partner is skipped entirely.
                    if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                        codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO).intValue();
                        if (codParcGNRE == 0) {
                            continue;
                        }
                    }

                    // A GNRE parcel with a partner never fixes the date; the first ordinary parcel
                    // combined with FIXAVENC ends the loop with true.
                    if (codParcGNRE == 0 && this.tpvVO.asBoolean("FIXAVENC")) {
                        Calendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(dtBaseVct.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, ppgVO.asInt("PRAZO"));
                        dtBaseVct = new Timestamp(cal.getTimeInMillis());
                        fixarPrimeiroVcto = true;
                        break;
                    }
                }
            }
        }

        return fixarPrimeiroVcto;
    }

    /**
     * True only when the installment property is absent from the session, the negotiation has a
     * fixed number of parcels, the operation affects finance, TIPMOV is "P" or "V", and VLRNOTA
     * read as an int is nonzero, so a note worth 0.50 reads as 0 and does not open the popup.
     */
    public boolean abrirPopupTiposNegociacao() {
        boolean abrirTiposNegociacao = false;
        String strParcelasFinanceiro = (String) JapeSession.getProperty("central.notas.informado.parcelas.financeiro");

        if (strParcelasFinanceiro == null) {
            if (this.tpvVO.asInt("NROPARCELAS") != 0 && this.topVO.asInt("ATUALFIN") != 0
                    && "P-V".indexOf(this.topVO.asString("TIPMOV")) > -1) {
                if (this.cabVO.asInt("VLRNOTA") != 0) {
                    abrirTiposNegociacao = true;
                }
            }
        }

        return abrirTiposNegociacao;
    }

    /**
     * When the popup applies, queues a client event carrying whether the first due date is fixed
     * and the base due date formatted dd/MM/yyyy HH:mm:ss, then throws ServiceCanceledException,
     * so the current request always ends right after the event.
     */
    public void ativarTelaParcelasFinanceiro() throws Exception {
        if (this.abrirPopupTiposNegociacao()) {
            Element retorno = new Element("telas");
            Element fixaVcto = new Element("fixaVcto");
            fixaVcto.setAttribute("fixaVcto", String.valueOf(this.fixarPrimeiroVcto()));
            Timestamp dataBaseVcto = this.dataBaseVencimento();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            XMLUtils.setAttibuteValue(fixaVcto, "dataBaseVcto", df.format(dataBaseVcto));
            retorno.addContent(fixaVcto);
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.parcelas.financeiro", retorno);
            throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E02778", new ServiceCanceledException());
        }
    }

    /**
     * Sets card discount and minimum-boleto fee on a title in memory; nothing is saved here. The
     * fee applies only when the fee-on-note-total parameter is off, the bank account exists,
     * VLRDESDOB is below its VLRMINBOLETA, its TAXA is positive and either the title or the caller
     * marks it as receivable (1).
     */
    public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
        DynamicVO contaBancariaVO = null;
        try {
            // A missing account is tolerated: the FinderException is swallowed and contaBancariaVO
            // stays null, which later disables the fee. An account flagged EXCLUSIVA for a
            // different company aborts with an error.
            contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",new Object[]{finVO.asBigDecimalOrZero("CODCTABCOINT")});
            if ("S".equals(contaBancariaVO.asString("EXCLUSIVA")) && contaBancariaVO.asInt("CODEMP") != finVO.asInt("CODEMP"))  {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02779", new IllegalStateException("Conta: " +finVO.asBigDecimalOrZero("CODCTABCOINT") +"-"
                        + contaBancariaVO.asString("DESCRICAO") + " exclusiva de outra empresa."));
            }
        } catch (FinderException e) {
            //Não faz nada
        }
            if (finVO.getProperty("CODTIPTIT") != null) {
                DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{finVO.getProperty("CODTIPTIT")});
                // Card discount is the title value times the title type's CARTAOTAXA percent,
                // rounded to 2 places; for example 250.00 at 3.5 gives 8.75.
                finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100.0D, 2));
            } else {
                finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            }

            // VLRJURO is reset before deciding the fee, so a title recalculated above the minimum
            // does not keep a fee from an earlier run.
            finVO.setProperty("VLRJURO", BigDecimal.ZERO);
            boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
            if (!taxaNota && contaBancariaVO != null && finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA") && contaBancariaVO.asDouble("TAXA") > 0.0D && (finVO.asInt("RECDESP") == 1 || recDesp == 1)) {
                DynamicVO parcCplVO = null;

                try {
                    // A partner without a complement record leaves parcCplVO null, and the fee is
                    // then applied as if the partner were not exempt.
                    parcCplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
                } catch (FinderException e) {
                }

                if (parcCplVO != null && parcCplVO.asBoolean("ISENTOTAXAMINBOLETA")) {
                    finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                } else if ("E".equals(finVO.asString("ORIGEM"))) {
                    finVO.setProperty("VLRJUROEMBUT", contaBancariaVO.getProperty("TAXA"));
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(contaBancariaVO.asBigDecimal("TAXA")));
                } else {
                    // Other origins carry the fee as interest instead, with TIPJURO "1" or "2"
                    // depending on whether the included-fee parameter is on.
                    finVO.setProperty("VLRJURO", contaBancariaVO.getProperty("TAXA"));
                    String tipJuroTaxaBoleta;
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
     * retornar o valor de entrada
     *
     * @param nuNota número da nota
     * @return valor de entrada
     * @throws Exception
     */
    public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
        BigDecimal vlrEntrada = BigDecimal.ZERO;
        // A non-empty session value wins and must parse as a BigDecimal; otherwise the entry is
        // read from the note's titles below.
        String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));

        if (strVlrEntrada != null) {
            vlrEntrada = new BigDecimal(strVlrEntrada);
        } else {
            // Entry title is the one whose due date equals its negotiation date, taking the first
            // in DESDOBRAMENTO order; with no such title the entry stays zero.
            FinderWrapper finder = new FinderWrapper("Financeiro", "this.DTNEG = this.DTVENC AND this.NUNOTA = ?",
                    new Object[]{nuNota});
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
     * Retornar a data da primeira parcela
     *
     * @param nuNota número da nota
     * @return data de vencimento da primeira parcela
     * @throws Exception
     */
    public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
        Timestamp dtPrimeiraParcela = null;

        // A non-empty session value must be a dd/MM/yyyy date and is used as the first installment
        // date without querying.
        String strDtPrimeiraParcela = StringUtils
                .getEmptyAsNull((String) JapeSession.getProperty(DT_PRIMEIRA_PARCELA_TX_ID));

        if (strDtPrimeiraParcela != null) {
            SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
            dtPrimeiraParcela = new Timestamp(dtf.parse(strDtPrimeiraParcela).getTime());
        } else {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                // MIN over titles whose DESDOBRAMENTO is not '0'; with no such titles the row
                // still exists but holds null, so the method returns null.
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

    public void checarFinanceiro() throws Exception {
        this.checarFinanceiro(false);
    }


	/*
	 * Atualiza o financeiro da nota
	 */
	public Collection<DynamicVO> checarFinanceiro(boolean simulacao) throws Exception {
		// Set whenever titles were rebuilt, rescaled or re-stamped; at the end it triggers the
		// term-of-agreement adjustment.
		boolean changeFin = false;
		// Cleared so formula values cached by gerarFinanceiroAPrazo for another note or run are
		// not reused by arredondamentoFinanceiro.
		cacheValorFormulaPorNUFIN.clear();
		if (cabVO != null) {
			if(ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
				// Evita erro no validator onde precisamos ambiar um financeiro baixado
				JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
			}
			
			// A partially invoiced order with a substituted product and provision-type finance is
			// handled apart: negatives are folded back, values scaled and the provision procedure
			// run, and the method returns null without the validations below.
			BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
			boolean provisionaFin = "P".equals(topVO.asString("TIPATUALFIN"));
			if(seqProdSubstituido != null && provisionaFin && ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA"))) {
				changeFin = true;
				recompoeFinanceiro();
				validaExecProvisaoFin();
				return null;
			}
			// Outside simulation, an operation without financial effect or a zero-valued note only
			// loses its titles; ComercialUtils.validarPrazo and the final steps still run
			// afterwards.
			if (!simulacao && (topVO.asInt("ATUALFIN") == 0 || cabVO.asDouble("VLRNOTA") == 0)) {
				excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
			} else {
				if (oldCabVO != null) {
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?",new Object[] {cabVO.getProperty("NUNOTA") }));
					DynamicVO oldTopVO = (DynamicVO) oldCabVO.asDymamicVO("TipoOperacao");
					// Without the old operation reference the current one stands in, so provision
					// and ATUALFIN comparisons then only reflect header changes.
					oldTopVO = oldTopVO == null ? topVO : oldTopVO;
					String provisao = ComercialUtils.getProvisao(topVO, cabVO);
					String oldProvisao = ComercialUtils.getProvisao(oldTopVO, oldCabVO);
					Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
					Timestamp datBaseOld = ComercialUtils.dataBaseVencimento(oldCabVO);
					// Entry and first installment date are read before any deletion, from session
					// properties or from the titles that still exist.
					Timestamp dtPrimeiraParcela = getDtPrimeiraParcela(cabVO.asBigDecimal("NUNOTA"));
					BigDecimal vlrEntrada = getValorEntrada(cabVO.asBigDecimal("NUNOTA"));
					boolean temTermoAcordoCteEMudouICMS = "S".equals(StringUtils.getNullAsEmpty(cabVO.asString("TERMACORDNOTA"))) && (oldCabVO.asDouble("VLRICMS") != cabVO.asDouble("VLRICMS"));
					// Session flag marking a payment simulation with credit compensation; in that
					// case a change of note value alone does not trigger a rescale.
					boolean simulacaoComCompensacao = JapeSession.getPropertyAsBoolean("simulacao.forma.pgto.comp.credito", false);
								
					// All listed fields equal, titles present, no vendor value newly added (old
					// vendor nonzero or new vendor zero) and no typed-tax trigger means titles are
					// kept and only values or header fields are updated; any difference goes to
					// the regeneration branch further down.
					if (oldCabVO.asTimestamp("DTNEG").getTime() == cabVO.asTimestamp("DTNEG").getTime()
									&& datBaseOld.getTime() == datBase.getTime()
									&& oldCabVO.asInt("CODEMP") == cabVO.asInt("CODEMP")
									&& oldCabVO.asInt("CODEMPNEGOC") == cabVO.asInt("CODEMPNEGOC")
									&& oldCabVO.asInt("CODPARC") == cabVO.asInt("CODPARC")
									&& oldCabVO.asInt("CODTIPVENDA") == cabVO.asInt("CODTIPVENDA")
									&& oldCabVO.asTimestamp("DHTIPVENDA").getTime() == cabVO.asTimestamp("DHTIPVENDA").getTime()
									&& oldProvisao.equals(provisao)
									&& oldTopVO.asInt("ATUALFIN") == topVO.asInt("ATUALFIN")
									&& !financeiros.isEmpty() && (oldCabVO.asDouble("VLRVENDOR") != 0 || cabVO.asDouble("VLRVENDOR") == 0)
									&& !recalcularFinAoDigitarImp(oldCabVO, cabVO, topVO)) {

						// A value change counts unless a compensation simulation or the WMS entry
						// conference is confirming the note; vendor change, ST or FCP change (when
						// that parameter is on) or ICMS change under a CT-e term of agreement also
						// force a rescale.
						if (((oldCabVO.asDouble("VLRNOTA") != cabVO.asDouble("VLRNOTA")) && !simulacaoComCompensacao && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", false)) || (oldCabVO.asDouble("VLRVENDOR") != cabVO.asDouble("VLRVENDOR"))
								|| ((MGECoreParameter.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao")) && ((oldCabVO.asDouble("VLRSUBST") != cabVO.asDouble("VLRSUBST")) || (oldCabVO.asDouble("VLRSTFCPINT") != cabVO.asDouble("VLRSTFCPINT"))))
								|| temTermoAcordoCteEMudouICMS) {
							changeFin = true;
							// Fixed-count negotiations split the amount evenly over existing
							// titles; others rescale titles by their parcels' rules and regenerate
							// if the parcel set no longer matches.
							if (tpvVO.asInt("NROPARCELAS") != 0) {
								recalculaValorFinanceiro(vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
							} else {
								recalculaValorFinanceiro(topVO.asInt("ATUALFIN"), provisao, AuthenticationInfo.getCurrent().getUserID());
							}
						} else if (cabVO.containsProperty("RECALCULAR_FINANCEIRO") && cabVO.asBoolean("RECALCULAR_FINANCEIRO") || recalcularFinanceiroGnre) {
							// Reached by the header's RECALCULAR_FINANCEIRO property or the public
							// GNRE flag; titles are regenerated only when the negotiation has
							// parcels, otherwise nothing changes here.
							changeFin = true;
							if (tpvVO.asCollection("ParcelaPagamento").size() > 0) {
								gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
							}
						} else if (oldCabVO.asDouble("VLRMOEDA") != cabVO.asDouble("VLRMOEDA")) {
							// Only the currency rate changed: each existing title gets the
							// header's identity, dates, operation, seller, currency and provision
							// again, without changing values.
							changeFin = true;
							Collection<?> parcelasPgtos = tpvVO.asCollection("ParcelaPagamento");
							DynamicVO ppgVO = null;
							Map<Integer,DynamicVO> sequencialPpgVO = null;
							if(!parcelasPgtos.isEmpty()) {
								ppgVO = (DynamicVO) parcelasPgtos.iterator().next(); // Pega a primeira, usada como base no caso de nota com parcelamento diferente do TPV
								// Parcels indexed by SEQUENCIA so each title can find its own
								// parcel for company and partner; titles with no match use the
								// first parcel.
								sequencialPpgVO = new HashMap<>();
								for(Iterator<?> ite = parcelasPgtos.iterator(); ite.hasNext();) {
									DynamicVO parVO = (DynamicVO) ite.next();
									Integer sequencia = parVO.asInt("SEQUENCIA");
									sequencialPpgVO.put(sequencia, parVO);
								}
							}
							Collection<?> financeiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?",new Object[] {cabVO.getProperty("NUNOTA") }));
							Iterator<?> ite = financeiro.iterator();
							while (ite.hasNext()) {
								PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
								DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
								finVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
								if(ppgVO != null) {
									DynamicVO ppgVOLocal = ppgVO;
									// Formula titles store SEQUENCIA negated (see
									// popularFinanceiroVO), so the lookup uses the absolute value;
									// SEQUENCIA -3 finds parcel 3.
									Integer sequencia = finVO.asInt("SEQUENCIA");
									if(sequencia != null && sequencialPpgVO.containsKey(Math.abs(sequencia))) { // Aqui podem vir positivo ou negativo
										ppgVOLocal = sequencialPpgVO.get(Math.abs(sequencia));
									}									
									finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVOLocal.asString("TIPOPAR"), ppgVOLocal, cabVO));
									// TIPOPAR "D" keeps the note's partner instead of asking
									// ComercialUtils for the parcel's partner.
									finVO.setProperty("CODPARC", !"D".equals(ppgVOLocal.asString("TIPOPAR")) ? ComercialUtils.getCodParc(ppgVOLocal.asString("TIPOPAR"), ppgVOLocal, cabVO) : cabVO.getProperty("CODPARC"));
								}
								finVO.setProperty("NUMNOTA", cabVO.getProperty("NUMNOTA"));
								finVO.setProperty("SERIENOTA", cabVO.getProperty("SERIENOTA"));
								finVO.setProperty("DTNEG", cabVO.getProperty("DTNEG"));
								finVO.setProperty("DTENTSAI", cabVO.getProperty("DTENTSAI"));
								finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(cabVO.asTimestamp("DTMOV"), cabVO.asBigDecimal("HRMOV")));
								finVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
								finVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
								finVO.setProperty("CODVEND", cabVO.getProperty("CODVEND"));
								// SEMMOEDAFIN "S" on the operation leaves each title's currency
								// fields untouched.
								if (!"S".equals(topVO.asString("SEMMOEDAFIN"))) {
									finVO.setProperty("CODMOEDA", cabVO.getProperty("CODMOEDA"));
									finVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));
								}
								finVO.setProperty("PROVISAO", provisao);
								finEntity.setValueObject((EntityVO) finVO);
							}
						}
					} else {
						// A different negotiation type removes the old titles before regenerating;
						// with the freight parameter on, titles with DESDOBDUPL "F" survive.
						if (oldCabVO.asInt("CODTIPVENDA") != cabVO.asInt("CODTIPVENDA")) {
							StringBuffer where = new StringBuffer("this.NUNOTA = ?");
							if(MGECoreParameter.getParameterAsBoolean("mgecom.manter.financeiro.frete.na.alteracao.nota")) {
								//quando a nota é importada de uma outra existem financeiros de frete que devem ser removidos somente quando excluir a nota
								where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('F')) ");
							}
							dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro",where.toString(), new Object[] { cabVO.getProperty("NUNOTA") }));
						}
						changeFin = true;
						NavegadorLinearVencimento nav = null;
						
						// A negotiation with a period base builds a calendar here; registering it
						// makes the linear navigator available to the generators.
						DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), datBase);
						GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, datBase);
						if (cal != null) {
							nav = NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
						}
						// Fixed-count negotiations use the linear generator only when a first
						// installment date or a period calendar is known; otherwise the
						// parcel-based generator runs.
						if (tpvVO.asInt("NROPARCELAS") != 0 && (dtPrimeiraParcela != null || nav != null)) {
							gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), tpvVO.asInt("NROPARCELAS"), provisao, topVO.asInt("ATUALFIN"));
						} else {
							gerarFinanceiroComPPG(null, provisao, topVO.asInt("ATUALFIN"));
						}
					}
					// After any of the paths above, card-receipt titles may have their partner
					// replaced by the title type's TEF partner.
					validaParceiro(cabVO.asBigDecimal("NUNOTA"));
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02781", new Exception("Erro interno: VO anterior não inicializada corretamente."));
				}
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02780", new Exception("Erro interno: Nota não inicializada corretamente."));
		}

		// Term validation runs for every path that reaches here, including a plain deletion, and
		// appends to mensagens and solicitacoesLiberacao.
		ComercialUtils.validarPrazo(cabVO, "S".equals(topVO.asString("COMPLEMENTO")), solicitacoesLiberacao, mensagens, AuthenticationInfo.getCurrent().getUserID());

		if (simulacao) {
			// In simulation the titles are returned sorted by due date, skipping those whose
			// SEQUENCIA is 0.
			Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
			FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?" , new Object[] {cabVO.getProperty("NUNOTA")});
			finder.setOrderBy("this.DTVENC");
			Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			for(Iterator<?> ite = fins.iterator(); ite.hasNext();) {
				DynamicVO finVO = (DynamicVO) ite.next();
				if(finVO.asInt("SEQUENCIA") != 0) {
					financeiros.add(finVO);
				}
			}
			return financeiros;
		} else {
			// Outside simulation: payment simulations are synced, the provision procedure runs
			// when its conditions hold, and term-of-agreement discounts apply only if titles
			// changed.
			sincronizaSimulacao();
			validaExecProvisaoFin();
			if (changeFin) {
				if(ComercialUtils.ehCTeTerceiro((cabVO)) && isTermoAcordoCTe(cabVO) && cabVO.asBoolean("TipoOperacao.PERMFINMENORVLRNOTA")) { //ajusta de acordo com o vlr notas compensada
					ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(cabVO);
				} else { //termo de acordo padrão (principal e imposto)
					ajustarFinanceiroSeTermoDeAcordo(cabVO);
				}
			}
		}
		// Non-simulation runs always return null; only simulation returns the title list.
		return null;
	}

	private void sincronizaSimulacao() throws Exception {
		// Uses the current note number.
		this.sincronizaSimulacao(null);
	}

	/**
	 * Mirrors the stored payment simulation onto the note's titles: one title per simulated parcel
	 * in PARCELA order, reusing existing titles in DESDOBRAMENTO order, cloning the last one when
	 * more are needed and removing leftovers. Compensation-credit titles and SEQUENCIA <= 0 are
	 * left out. Finally the header VLRNOTA becomes the sum of all the note's titles and is saved.
	 */
	public void sincronizaSimulacao(BigDecimal nuNota) throws Exception {
		// Only with the simulation parameter on and TIPMOV "P", "V", "J" or "Q"; other notes are
		// untouched.
		if(paramUsaSimulacaoFormasPagamento && "P-V-J-Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			// Simulations are first rescaled to the current note value so the copied values add up
			// to it.
			ajustarSimulacoes(nuNota);
			// -1 means the starting DESDOBRAMENTO has not been decided yet; the first simulated
			// parcel decides it.
			Integer desdobramento = -1;
			FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?" , new Object[] {nuNota == null ? cabVO.asBigDecimal("NUNOTA") : nuNota, tpvVO.asBigDecimal("CODTIPVENDA")});
			finderSim.setOrderBy("this.PARCELA");
			Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(finderSim);
			if(!simulacoes.isEmpty()) {
				BigDecimal codTipTitComp = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito");
				FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? and this.CODTIPTIT != ?  and this.SEQUENCIA > 0" , new Object[] {cabVO.getProperty("NUNOTA"), codTipTitComp});
				finder.setOrderBy("this.DESDOBRAMENTO");
				Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
				// Nothing to mirror onto when the note has no eligible titles.
				if(financeiros.isEmpty()) {
					return;
				}
				BigDecimal totalSimulacoes = BigDecimal.ZERO;
				Iterator<?> finIte = financeiros.iterator();
				PersistentLocalEntity finEntity = (PersistentLocalEntity) finIte.next();
				// Optional session map from simulated parcel number to a chosen title type.
				Map<BigDecimal,BigDecimal> tiposDeTituloPorParcelaSimulacao = (Map<BigDecimal, BigDecimal>) JapeSession.getProperty("SimulacaoFormaPagamento:tiposDeTitulo");
				for(Iterator<?> simulacoesIte = simulacoes.iterator(); simulacoesIte.hasNext();) {
					DynamicVO simVO = (DynamicVO) simulacoesIte.next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					DynamicVO ppg = null;
					// Outside confirmation, each title's type comes from the session map when
					// positive, else from the parcel's CODTIPTITPAD; a missing parcel leaves ppg
					// null and the type unchanged.
					if(!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false)) {
						try {
							BigDecimal codTipTit = tiposDeTituloPorParcelaSimulacao != null ? tiposDeTituloPorParcelaSimulacao.get(simVO.asBigDecimal("PARCELA")) : BigDecimal.ZERO;
							ppg = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParcelaPagamento", new Object[]{simVO.asBigDecimal("CODTIPVENDA"), simVO.asBigDecimal("PARCELA")});
							finVO.setProperty("CODTIPTIT", codTipTit != null && codTipTit.compareTo(BigDecimal.ZERO) > 0 ? codTipTit : ppg.asBigDecimal("CODTIPTITPAD"));
						} catch (FinderException e) {
						}
					}
					// The first simulated parcel starts numbering at 0 when its PRAZO is 0 and its
					// due date is the negotiation day, else at 1; later parcels add one. Three
					// parcels, the first immediate, give 0, 1, 2; with ppg null the first gets 1.
					if(ppg != null && desdobramento == -1) {
						if(ppg.asInt("PRAZO") == 0 && TimeUtils.compareOnlyDates(simVO.asTimestamp("DTVENC"), finVO.asTimestamp("DTNEG")) == 0) {
							desdobramento = 0;
						} else {
							desdobramento = 1;
						}
					} else {
						desdobramento = desdobramento == -1 ? 1 : ++desdobramento;
					}
					finVO.setProperty("DESDOBRAMENTO", desdobramento.toString());
					finVO.setProperty("DTVENC", simVO.asTimestamp("DTVENC"));
					finVO.setProperty("VLRDESDOB", simVO.asBigDecimal("VALORLIQUIDO"));
					totalSimulacoes = totalSimulacoes.add(simVO.asBigDecimal("VALORLIQUIDO"));
					// The last parcel absorbs rounding: simulations of 33.33 three times total
					// 99.99, so with a 100.00 note the last title becomes 33.34.
					if(!simulacoesIte.hasNext() && totalSimulacoes.compareTo(cabVO.asBigDecimal("VLRNOTA")) != 0) {
						//acrescenta diferença por conta do arredondamento
						BigDecimal diff = cabVO.asBigDecimal("VLRNOTA").subtract(totalSimulacoes);
						finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(diff));
					}
					finEntity.setValueObject((EntityVO) finVO);
					if(simulacoesIte.hasNext()) {
						if(finIte.hasNext()) {
							finEntity = (PersistentLocalEntity) finIte.next();
						} else {
							// The clone drops NUFIN, primary key and references so createEntity
							// inserts a new row; SEQUENCIA grows by one unless it is 0.
							DynamicVO newFinVO = finVO.buildClone();
							newFinVO.setProperty("NUFIN", null);
							newFinVO.setPrimaryKey(null);
							newFinVO.clearReferences();
							if(finVO.asInt("SEQUENCIA") != 0) {
								newFinVO.setProperty("SEQUENCIA", finVO.asBigDecimal("SEQUENCIA").add(BigDecimal.ONE));
							}
							finEntity = (PersistentLocalEntity) dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						}
					}
				}
				// Titles beyond the number of simulated parcels are deleted.
				while (finIte.hasNext()) {
					((PersistentLocalEntity) finIte.next()).remove();
				}
				
				// The header total is recomputed over all the note's titles, including the
				// compensation-credit and non-positive-sequence ones excluded above.
				FinderWrapper finFinder = new FinderWrapper("Financeiro", "this.NUNOTA = ? " , new Object[] {cabVO.getProperty("NUNOTA")});
				Collection<?> financeirosPosSimulacao = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
				
				BigDecimal vlrNota = BigDecimal.ZERO;
				Iterator<?> finIterator = financeirosPosSimulacao.iterator();
				while (finIterator.hasNext()) {
					DynamicVO financeiroVO = (DynamicVO)finIterator.next();
					vlrNota = vlrNota.add(financeiroVO.asBigDecimal("VLRDESDOB"));
				}
				
				cabVO.setProperty("VLRNOTA", vlrNota);
				PersistentLocalEntity cabEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {cabVO.asBigDecimal("NUNOTA")});
				cabEntity.setValueObject((EntityVO) cabVO);
			}
		}
		
	}

    /**
     * Compara o total do financeiro da nota com o valor da nota, quando o parametro de validacao
     * estiver habilitado. Retorna a mensagem da divergencia encontrada ou null.
     */
    public static String validarTotalFinanceiro(BigDecimal nuNota, boolean throwException) throws Exception {
        String result = null;
        // Returns null without querying when the validation parameter is off.
        boolean paramValida = MGECoreParameter.getParameterAsBoolean("com.validar.total.financeiro.com.vlrnota");
        if (paramValida) {
            JdbcWrapper jdbcWrapper = null;
            ResultSet rs = null;
            NativeSql queTotalFinanceiroVlrNota = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                queTotalFinanceiroVlrNota = new NativeSql(jdbcWrapper, CentralFinanceiro.class, "queTotalFinanceiroVlrNota.sql");
                BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
                queTotalFinanceiroVlrNota.setNamedParameter("NUNOTA", nuNota);
                queTotalFinanceiroVlrNota.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
                rs = queTotalFinanceiroVlrNota.executeQuery();
                // Only notes whose operation affects finance are checked; no row also returns
                // null.
                if (rs.next() && rs.getBigDecimal("ATUALFIN").intValue() != 0) {
                    // Both totals are rounded to 2 places first, so sub-cent float differences
                    // never trigger a message.
                    BigDecimal vlrNota = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRNOTA")), 2);
                    BigDecimal totalFin = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("TOTALFIN")), 2);
                    String permfinmenorvlrnota = rs.getString("PERMFINMENORVLRNOTA");
                    // PERMFINMENORVLRNOTA "S" lets the finance be lower but not higher than the
                    // note; "N" demands equality; any other value is not checked. A 100.00 note
                    // with 100.01 of titles fails under both.
                    if ("S".equals(permfinmenorvlrnota) && (vlrNota.compareTo(totalFin) == -1)) {
                        result = String.format("Nota com número único %d está com o total do financeiro (%s) maior do total da nota (%s).\n" +
                                "Validação habilitada pelo parâmetro 'VALTOTFINNOT - Valida total dos financeiros da nota'", nuNota.intValue(), totalFin.toString(), vlrNota.toString());
                        // With throwException false the message is only returned, letting the
                        // caller decide.
                        if (throwException) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E06032", new Exception(result));
                        }
                    } else if ("N".equals(permfinmenorvlrnota) && vlrNota.compareTo(totalFin) != 0) {
                        result = String.format("Nota com número único %d está com o total do financeiro (%s) diferente do total da nota (%s).\n" +
                                "Validação habilitada pelo parâmetro 'VALTOTFINNOT - Valida total dos financeiros da nota'", nuNota.intValue(), totalFin.toString(), vlrNota.toString());
                        if (throwException) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E06032", new Exception(result));
                        }
                    }
                }
            } finally {
                // Statement resources are released, then the result set closed, even when an
                // exception was thrown.
                NativeSql.releaseResources(queTotalFinanceiroVlrNota);
                JdbcUtils.closeResultSet(rs);
            }
        }
        return result;
    }

    /**
     * Checks that the note's titles add up, group by group as split by quebra, to the note value
     * minus third-party items or to each formula's value, throwing when the difference is not
     * allowed by PERMFINMENORVLRNOTA; notes without financial effect return immediately. The
     * boolean argument is not read.
     */
    public void checarTotal(boolean recalculaQuandoDiferente)
            throws Exception {
        if (topVO.asInt("ATUALFIN") == 0) {
            return;
        }
        // Third-party items are never financed, so they are removed from the reference total.
        double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
        double vendor = cabVO.asDouble("VLRVENDOR");

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queTotal = new NativeSql(jdbcWrapper);
            FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
            parcelasFinder.setFinderArguments(new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
            // Same order as generation, so the first parcel here matches the first generated
            // title.
            parcelasFinder.setOrderBy("this.PRAZO, this.TIPOEMP , this.CODEMP , this.TIPOPAR, this.CODPARC");
            Collection<?> parcelas = dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);

            DynamicVO parcelaVO = null;

            if (!parcelas.isEmpty()) {
                parcelaVO = (DynamicVO) parcelas.iterator().next();
            }

            BigDecimal seqParcela = BigDecimal.ZERO;
            BigDecimal qtdParcelas = BigDecimal.ZERO;
            // First parcel's SEQUENCIA feeds the query; NROPARCELAS picks the fixed-count rules in
            // the loop below.
            if (parcelaVO != null) {
                seqParcela = parcelaVO.asBigDecimalOrZero("SEQUENCIA");
                qtdParcelas = tpvVO.asBigDecimalOrZero("NROPARCELAS");
            }

            boolean temSimulacoes = false;
            if (paramUsaSimulacaoFormasPagamento) {
                // Simulations count when stored for this note or for the lowest original note
                // recorded in TGFVAR.
                Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SimulacaoFormaPagamento", "this.CODTIPVENDA = ? AND (this.NUNOTA = ? OR this.NUNOTA = (SELECT MIN(NUNOTAORIG) FROM TGFVAR var WHERE var.NUNOTA = ?))", new Object[]{cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA")}));
                if (!simulacoes.isEmpty()) {
                    temSimulacoes = true;
                }
            }

            // With simulations another query file is used, which takes no SEQUENCIA parameter.
            queTotal.loadSql(this.getClass(), temSimulacoes ? "queTotalComSimulacaoPgto.sql" : "queTotal.sql");

            BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
            BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
            queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));

            if (!temSimulacoes) {
                queTotal.setNamedParameter("SEQUENCIA", seqParcela);
            }

            queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
            queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
            Boolean isFromPDVWeb = (Boolean)JapeSession.getProperty("mgecom.cac.origem.pdv.web", Boolean.valueOf(false));
            ResultSet rs = queTotal.executeQuery();
            RowSet rowSet = RowSet.buildFromResultSet(rs, isFromPDVWeb);
            RowSet.RowSetNavigator navigator = rowSet.navigator();
            double totDesdob = 0.0D;
            double totVendor = 0.0D;
            // No rows: for a positive value, PERMFINMENORVLRNOTA "N", no simulation and no PDV web
            // origin, the check throws unless the note still has special titles (DESDOBDUPL M, V,
            // F, K or T) or, when configured, GNRE titles.
            if (!navigator.hasNext()) {
                if (vlrNot > 0.0D) {
                    if (("N".equals(topVO.asString("PERMFINMENORVLRNOTA"))) && (!temSimulacoes)
                        && !isFromPDVWeb) {
                        StringBuffer where = new StringBuffer();
                        Collection<Object> parameters = new ArrayList<>();

                        where.append("this.NUNOTA = ?");
                        parameters.add(this.cabVO.asBigDecimal("NUNOTA"));

                        if (BigDecimalUtil.getValueOrZero(codTipTitGnre).intValue() != 0) {
                            where.append(" AND ");
                            where.append("(this.DESDOBDUPL IN('M','V','F','K','T') OR this.CODTIPTIT = ?)");
                            parameters.add(codTipTitGnre);
                        } else {
                            where.append(" AND ");
                            where.append("this.DESDOBDUPL IN('M','V','F','K','T')");
                        }

                        Collection financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", where.toString(), parameters.toArray()));

                        if (financeiros.isEmpty()) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E02782", new IllegalStateException("Total do financeiro diferente do total da nota. Não há titulos para a nota " + cabVO.asBigDecimal("NUNOTA")));
                        }
                    }

                }

            }

            while (navigator.hasNext()) {
                RowSet.Row row = navigator.next();
                // Fees embedded by calcularTaxaBoleta on ORIGEM "E" titles are subtracted so they
                // do not count against the note value.
                totDesdob += row.getDouble("VLRDESDOB");
                if (("E".equals(row.getString("ORIGEM"))) &&
                        (row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0)) {
                    totDesdob -= row.getDouble("VLRJUROEMBUT");
                    totDesdob -= row.getDouble("VLRMULTAEMBUT");
                }

                String formula = null;
                // Formula only counts when the row is joined to a parcel (SEQFIN present).
                if (row.getBigDecimal("SEQFIN") != null) {
                    formula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
                }
                int seqPPG = row.getInt("SEQPPG");

                if (formula == null) {
                    // Vendor value accumulates only for non-formula rows, matching how
                    // popularFinanceiroVO fills VLRVENDOR.
                    totVendor += row.getDouble("VLRVENDOR");
                }

                // Groups close on a break: quebra with eol true peeks the next row and steps back,
                // and the last row always breaks. Rows with NUFIN <= 0 never close a group, so
                // their amounts carry into the next one.
                if ((row.getLong("NUFIN") > 0L) && (quebra(navigator, true, !navigator.hasNext()))) {
                    if (formula != null) {
                        double valorFormula = BigDecimalUtil.getRoundedDouble(avaliaFormula(formula, seqPPG), 2);
                        double desdobramento = BigDecimalUtil.getRoundedDouble(totDesdob, 2);

                        // Fixed-count negotiations with a formula only reject a shortfall below
                        // the formula value, and only under "N".
                        if (qtdParcelas.intValue() != 0) {
                            if ((desdobramento < valorFormula) &&
                                    ("N".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02786",
                                        new IllegalStateException(
                                                "Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas e Fórmula)."));
                            }

                        } else {

                            // Otherwise a formula group must match within 0.02, unless either side
                            // is zero or the finance is lower under "S": formula 100.00 with
                            // titles 100.02 passes, with 100.05 it throws.
                            if ((desdobramento != valorFormula) && (!((desdobramento < valorFormula) &&
                                    ("S".equals(topVO.asString("PERMFINMENORVLRNOTA"))))) &&
                                    (valorFormula != 0.0D) && (desdobramento != 0.0D) &&
                                    (BigDecimalUtil.getRoundedDouble(Math.abs(desdobramento - valorFormula), 2) > 0.02D)) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02785",
                                        new IllegalStateException(
                                                "Parcela calculada pela fórmula não pode ter seu valor alterado."));
                            }

                        }

                    } else {

                        if (tpvVO.asInt("NROPARCELAS") != 0) {
                            // Fixed-count, no formula: the combined test reduces to the titles
                            // being below the note value, which throws only under "N"; an excess
                            // passes.
                            if ((
                                    (BigDecimalUtil.getRoundedDouble(totVendor, 2) < BigDecimalUtil.getRoundedDouble(vendor, 2)) ||
                                            (BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2))
                            ) &&
                                    (BigDecimalUtil.getRoundedDouble(totDesdob, 2) <
                                            BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {

                                if (("N".equals(topVO.asString("PERMFINMENORVLRNOTA")))) {
                                    throw SKError.registry(TSLevel.ERROR, "CORE_E02784",
                                            new IllegalArgumentException("Total do financeiro diferente do total da nota (Tipo Negoc.possui Nro de Parcelas)."));
                                }
                            }

                        } else if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) ||
                                (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
                            // Any vendor or value mismatch throws, except titles below the note
                            // under "S": note 100.00 with titles 99.50 passes under "S" and throws
                            // under "N", quoting both totals.
                            boolean permiteFinanceiroDiferente = (BigDecimalUtil.getRoundedDouble(totDesdob, 2) < BigDecimalUtil.getRoundedDouble(vlrNot, 2)) &&
                                    ("S".equals(topVO.asString("PERMFINMENORVLRNOTA")));
                            if (!permiteFinanceiroDiferente) {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E02783",
                                        new IllegalArgumentException(
                                                "Total do financeiro diferente do total da nota. Total fin: " + BigDecimalUtil.getRoundedDouble(totDesdob, 2) +
                                                        ", Vlr.nota: " + BigDecimalUtil.getRoundedDouble(vlrNot, 2)));
                            }
                        }

                    }
                    // Totals restart for the next group.
                    totDesdob = 0.0D;
                    totVendor = 0.0D;
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Rescales every stored payment simulation of the note, for each negotiation type present, so
     * their totals follow the current VLRNOTA. Skipped while the user is selecting a simulation; a
     * zero note value deletes all of them instead.
     */
    private void ajustarSimulacoes(BigDecimal nuNota)
            throws Exception {
        JdbcWrapper jdbc = null;

        try {
            boolean selecionandoSimulacao = ((Boolean) JapeSession.getProperty("Cabecalho.selecionando.simulacao.forma.pgto", Boolean.FALSE)).booleanValue();
            if (selecionandoSimulacao) {
                return;
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            if (this.cabVO.asDouble("VLRNOTA") == 0.0D) {
                FinderWrapper toRemove = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});
                toRemove.setMaxResults(-1);
                dwfFacade.removeByCriteria(toRemove);
                return;
            }

            // The CODTIPVENDA argument is a placeholder overwritten on each loop pass.
            FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? AND this.CODTIPVENDA = ?", new Object[]{nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota, null});
            finderSim.setOrderBy("this.PARCELA");

            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFSFP WHERE NUNOTA = :NUNOTA");
            sql.setNamedParameter("NUNOTA", nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota);

            ResultSet rset = sql.executeQuery();
            // Ratios use 128 digits with HALF_UP; only the amounts added to parcels are rounded to
            // 2.
            MathContext roundPolicy = new MathContext(128, RoundingMode.HALF_UP);
            BigDecimal indiceEmUso = ComercialUtils.getIndiceSimulacaoFormaPgto(nuNota == null ? this.cabVO.asBigDecimal("NUNOTA") : nuNota, this.cabVO.asBigDecimal("CODTIPVENDA"));
            // The index converts the note value to the base without interest for the simulation in
            // use.
            BigDecimal vlrNotaAtualSemJuros = this.cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);

            while (rset.next()) {
                BigDecimal codTipVenda = rset.getBigDecimal(1);
                finderSim.getValues()[1] = codTipVenda;

                Collection<?> c = dwfFacade.findByDynamicFinder(finderSim);
                BigDecimal totalSemJuros = BigDecimal.ZERO;
                BigDecimal totalComJuros = BigDecimal.ZERO;

                for (Iterator ite = c.iterator(); ite.hasNext(); ) {
                    PersistentLocalEntity simParcela = (PersistentLocalEntity) ite.next();
                    DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
                    totalSemJuros = totalSemJuros.add(parcelaVO.asBigDecimal("VALOR"));
                    totalComJuros = totalComJuros.add(parcelaVO.asBigDecimal("VALORLIQUIDO"));
                }

                // Interest ratio of this simulation, with-interest over base; a zero base total
                // raises ArithmeticException.
                BigDecimal txJuroSim = totalComJuros.divide(totalSemJuros, roundPolicy);
                BigDecimal difVlrLiquido = null;
                BigDecimal difVlr = null;

                // For the note's own negotiation type the with-interest target is VLRNOTA itself;
                // for other types the base difference is scaled by their own ratio: totals 100 and
                // 110 (ratio 1.1) and a new base of 120 give 20 and 22.
                if (codTipVenda.intValue() == this.cabVO.asInt("CODTIPVENDA")) {
                    difVlrLiquido = this.cabVO.asBigDecimal("VLRNOTA").subtract(totalComJuros);
                    BigDecimal novoValorSemJuros = this.cabVO.asBigDecimal("VLRNOTA").multiply(indiceEmUso, roundPolicy);
                    difVlr = novoValorSemJuros.subtract(totalSemJuros, roundPolicy);
                } else {
                    difVlr = vlrNotaAtualSemJuros.subtract(totalSemJuros);
                    difVlrLiquido = difVlr.multiply(txJuroSim);
                }

                BigDecimal indice = txJuroSim.doubleValue() != 0.0D ? totalSemJuros.divide(totalComJuros, roundPolicy) : BigDecimal.ONE;
                BigDecimal ratearValorSemJuroTot = difVlr;
                BigDecimal aRatearValorSemJuro = ratearValorSemJuroTot;
                BigDecimal ratearValorComJuroTot = difVlrLiquido;
                BigDecimal aRatearValorComJuro = ratearValorComJuroTot;

                // Rateia a diferenca pelo peso de cada parcela; a ultima recebe o residuo do arredondamento
                for (Iterator ite1 = c.iterator(); ite1.hasNext(); ) {
                    // Each parcel but the last gets its weighted share rounded to 2; the last
                    // takes what remains so the totals are exact.
                    PersistentLocalEntity simParcela = (PersistentLocalEntity) ite1.next();
                    DynamicVO parcelaVO = (DynamicVO) simParcela.getValueObject();
                    if (ite1.hasNext()) {
                        // A 10.00 difference over parcels of 60 and 40 (total 100) gives 6.00 to
                        // the first and the remaining 4.00 to the last.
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

                    simParcela.setValueObject((EntityVO) parcelaVO);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

	/**
	 * Método utilizado para verificar o valor da parcela e definir a conta que
	 * será utilizada como base para a emissão do título (boleto)
	 * 
	 * @throws Exception
	 */
	public void checarVlrMinimoConta() throws Exception {
		StringBuffer whereTGFFIN = new StringBuffer();

		// Only ordinary titles of a real note: positive NUFIN and no special DESDOBDUPL code.
		whereTGFFIN.append("this.NUNOTA = ? ");
		whereTGFFIN.append("AND this.NUNOTA <> 0 ");
		whereTGFFIN.append("AND this.NUFIN > 0 ");
		whereTGFFIN.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		FinderWrapper finderTGFFIN = new FinderWrapper("Financeiro", whereTGFFIN.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") });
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
			// Matches the bank's default boleto account when the title has no internal account,
			// otherwise the title's own account; the unused side gets -1 so only one condition can
			// match. C2 supplies the bank of the minimum-value account.
			queTSICTAMin.appendSql("WHERE ((C.CODBCO = :CODBCO AND C.CTADEFEMIBOL = 'S') OR ");
			queTSICTAMin.appendSql("       (C.CODCTABCOINT = :CODCTABCOINT)) ");
			queTSICTAMin.appendSql("AND C.CTAMINBOLETA = C2.CODCTABCOINT ");

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) ite.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

				queTSICTAMin.cleanParameters();

				// A title without an internal account searches by its bank code.
				if (finVO.asInt("CODCTABCOINT") == 0) {
					queTSICTAMin.setNamedParameter("CODBCO", finVO.getProperty("CODBCO"));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", BigDecimal.valueOf(-1L));
				} else {
					queTSICTAMin.setNamedParameter("CODBCO", BigDecimal.valueOf(-1L));
					queTSICTAMin.setNamedParameter("CODCTABCOINT", finVO.getProperty("CODCTABCOINT"));
				}

				ResultSet rset = queTSICTAMin.executeQuery();

				// Only the first matching row is used. A title of 30.00 under a 50.00 minimum is
				// moved to CTAMINBOLETA and that account's bank.
				if (rset.next() && rset.getDouble("VLRMINBOLETA") > 0 && rset.getInt("CTAMINBOLETA") != 0 && finVO.asDouble("VLRDESDOB") < rset.getDouble("VLRMINBOLETA")) {
					finVO.setProperty("CODBCO", rset.getBigDecimal("CODBCO"));
					finVO.setProperty("CODCTABCOINT", rset.getBigDecimal("CTAMINBOLETA"));

					finEntity.setValueObject((EntityVO) finVO);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Método que retorna a data BASE para o vencimento dos títulos desta nota.
	 * 
	 * @return Timestamp com a data base.
	 * @throws Exception
	 */
	public Timestamp dataBaseVencimento() throws Exception {
		return ComercialUtils.dataBaseVencimento(cabVO);
	}

	public void excluiFinanceiro(BigDecimal nuNota) throws Exception {
		// Deletes without remembering the titles for inheritance.
		excluiFinanceiro(nuNota, false);
	}

	/**
	 * Deletes the note's ordinary titles, keeping those with special DESDOBDUPL codes, and
	 * optionally remembers them so regenerated titles can inherit settings. Refuses when a
	 * partially invoiced order has a settled provision outside partial-change mode, or when any
	 * card title was already received.
	 */
	public void excluiFinanceiro(BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {
		StringBuffer where = new StringBuffer();

		// Não permite excluir/refazer o financeiro de pedido parcialmente faturado que já tem provisão baixada.
		if (ComercialUtils.temBaixaProvisao(nuNota) && ItemFaturadoHelper.pedidoParcFaturado(nuNota) && !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02787", new IllegalStateException("Financeiro n\u00e3o pode ser modificado. J\u00e1 tem provis\u00e3o baixada."));
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");
		// In partial-item change mode the NUFIN > 0 filter is dropped, so titles with negative
		// NUFIN are deleted too.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}
		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });
		Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(financeiroFinder);
		// Checked before removal, so nothing is deleted when any title is blocked.
		validaExclusaoFinanceiroCartaoRecebido(financeiros);

		if (armazenarFinanceirosExcluidos) {
			for (DynamicVO financeiroVO : financeiros) {
				// Only positive NUFIN titles are kept; the key uses the absolute SEQUENCIA, so
				// note 123 with sequence -2 is stored as "123_2", the same key as parcel 2.
				if (financeiroVO.asInt("NUFIN") > 0) {
					financeirosExcluidos.put(financeiroVO.asBigDecimal("NUNOTA") + "_" + BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(), financeiroVO);
				}
			}
		}

		// The same criteria used to read the titles removes them.
		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	/**
	 * Any title flagged as a card receipt and already received blocks deleting or rebuilding the
	 * whole set.
	 */
	private void validaExclusaoFinanceiroCartaoRecebido(Collection<DynamicVO> financeiros) throws IllegalStateException {
		for (DynamicVO financeiroVO : financeiros) {
			if (financeiroVO.asBoolean("RECEBCARTAO") && financeiroVO.asBoolean("RECEBIDO")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07979", new IllegalStateException("Financeiro n\u00e3o pode ser exclu\u00eddo ou refeito por possuir recebimento por cart\u00e3o j\u00e1 recebido."));
			}
		}
	}

	/**
	 * Logger sub-id is the note number, or "0" without a header.
	 */
	private static String getLoggerSubID(DynamicVO cabVO) {
		return cabVO == null ? "0" : cabVO.asBigDecimalOrZero("NUNOTA").toString();
	}

	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp) throws Exception {
		// The three-argument form clears paramContaInfoFat, so no forced account is applied.
		gerarFinanceiroComPPG(datVencto, provisao, recDesp, null);
	}

	/**
	 * Regenerates titles from the parcels: validates the header, registers the period navigator
	 * when the negotiation has a period base, deletes current titles while remembering them,
	 * builds cash or term titles, fixes rounding, recalculates taxes, copies dates to
	 * special-discount titles and finally drops the navigator.
	 */
	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp, BigDecimal contaInfoFat) throws Exception {
		paramContaInfoFat = contaInfoFat;

		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto1: " + datVencto);

		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02788", new IllegalStateException("TOP não foi informada."));
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02789", new IllegalStateException("Tipo de negociação não foi informado."));
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02790", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		}
		// Fixed-count negotiations are only supported for "P" and "V" movements.
		if (tpvVO.asInt("NROPARCELAS") != 0 && "P-V".indexOf(topVO.asString("TIPMOV")) == -1) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02791", new IllegalStateException("Erro na geração do financeiro para a nota " + cabVO.getProperty("NUNOTA") + ".\nO Sistema não está preparado para gerar financeiro para o tipo de negociação\nque possui o campo número de parcelas diferente de zero\ne tipo de movimente (TIPMOV) diferente de 'P' ou 'V'."));
		}

		Timestamp dtDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dtDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dtDoc);
		// registry only creates a navigator when none is in the session, so an existing one keeps
		// its date and day.
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		// Deletion happens before the value check, so a note worth only third-party items ends
		// with no titles.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0) {
			return;
		}

		if (datVencto == null) {
			datVencto = ComercialUtils.dataBaseVencimento(cabVO);

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto2: " + datVencto);
		}

		// Subtype "1" of the negotiation selects the cash generator; any other value goes through
		// the term generator.
		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto3: " + datVencto);
		}
		else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao, AuthenticationInfo.getCurrent().getUserID());

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto4: " + datVencto);
		}

		// Rounding residues are pushed so titles match the financed value and vendor total.
		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO), cabVO.asDouble("VLRVENDOR"));
		recalcularImpostosNoFinanceiro(false);

		// Special partner discount titles are only aligned for sales with a nonzero VLROUTROS and
		// the parameter on.
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0 && paramUsaDescontoEspecialParceiro.booleanValue()) {
			refazerFinanceirosDescontoEspecialParceiro();

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroComPPG.datVencto5: " + datVencto);
		}

		// Clearing the session entry lets the next generation build a fresh calendar.
		NavegadorLinearVencimento.destroy();
	}

	/**
	 * Copia as datas de vencimento das parcelas da nota para os financeiros de desconto especial
	 * (DESDOBDUPL = 'T'), parcela a parcela, na ordem de vencimento.
	 * 
	 * @throws Exception
	 */
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Note titles other than "T", in due-date order, pair one by one with the "T" titles read
		// next.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')", new Object[] { cabVO.getProperty("NUNOTA") });
		finder.setOrderBy("DTVENC");

		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosNota.isEmpty()) {
			return;
		}

		// The same finder is reused with a new condition, keeping its argument and DTVENC order.
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosEspeciais.isEmpty()) {
			return;
		}

		// Pairing is positional, so the counts must match or nothing is changed.
		if (financeirosEspeciais.size() != financeirosNota.size()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02792", new IllegalStateException("Não foi possível refazer os financeiros com descontos especiais.\nA quantidade de parcelas foi alterada desde o faturamento."));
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
	 * Rescales existing titles for a fixed-count negotiation without recreating them: the first
	 * takes the entry when positive, then each gets an equal share rounded to 2 and the
	 * installment numbered nroParcelas takes the remainder. 100.00 in three becomes 33.33, 33.33,
	 * 33.34. Titles are taken in finder order.
	 */
	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		// An entry above the note value aborts before any title changes.
		if (cabVO.asDouble("VLRNOTA") < vlrEntrada) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02793", new IllegalStateException("O valor da entrada não pode ser maior que o valor total da nota. Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'."));
		}
		// O valor a parcelar desconta os serviços de terceiros e a entrada, e acrescenta os juros.
		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada + cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = dwfEntityFacade.findByDynamicFinder(finder);

		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();
		PersistentLocalEntity ppgEntity;
		DynamicVO ppgVO;

		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();
			// The entry is written only when it differs, though the value object is saved either
			// way.
			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		int parcela = 1;

		while (iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			if (parcela == nroParcelas) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			}
			else {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar = BigDecimalUtil.getRoundedDouble(vlrAParcelar - vlrParcela, 2);
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
			parcela++;
		}

		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Creates an optional entry title plus nroParcelas equal installments, using the first parcel
	 * (lowest PRAZO) for the entry and the last parcel as template for all others. Dates come from
	 * the period navigator when registered, otherwise from dtPrimeiraParcela stepped monthly.
	 * Notes with vendor value are refused.
	 */
	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtPrimeiraParcela1: " + dtPrimeiraParcela);
		if (cabVO.asInt("CODTIPOPER")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02794", new IllegalStateException("TOP não foi informada."));
		if (cabVO.asInt("CODTIPVENDA")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02795", new IllegalStateException("Tipo de negociação não foi informado."));
		if (cabVO.asDouble("VLRNOTA")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02796", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		if ((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO))<=0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02797", new IllegalStateException("Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro."));
		if (cabVO.asDouble("VLRVENDOR")>0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02798", new IllegalStateException("Não preparado p/ trabalhar com Vendor."));

		NavegadorLinearVencimento nav = null;
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);

		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			nav = NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// Without a first date and without a navigator there is nothing to date titles from, so it
		// returns before deleting anything.
		if (dtPrimeiraParcela == null) {
			// Sem data da primeira parcela, os vencimentos dependem da data base do tipo de negociação
			if (nav == null) {
				return;
			}
		} else {
			dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));
		}
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtPrimeiraParcela2: " + dtPrimeiraParcela);

		// Truncation only applies to more than one installment and when the note's type or partner
		// asks for it.
		boolean truncarValorParcela = nroParcelas > 1 && isTruncarParcelas();
		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada + cabVO.asDouble("VLRJURO");
		double vlrParcela;
		if (truncarValorParcela) {
			// 200.00 in three truncated gives 66.66 per installment; rounded it would be 66.67.
			vlrParcela = BigDecimalUtil.truncate(BigDecimalUtil.valueOf(vlrAParcelar).divide(BigDecimalUtil.valueOf(nroParcelas), BigDecimalUtil.MATH_CTX), 2).doubleValue();
		} else {
			vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);
		}

		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		// Existing titles with positive NUFIN are removed before creating the new set.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		//Gera parcela de entrada se houver
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null;
		// The entry uses the first parcel, the navigator's current date or DTNEG, DESDOBRAMENTO
		// "1" and the entry value.
		if ((vlrEntrada > 0) && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
			popularFinanceiroVO(finVO, ppgVO, recDespPPG, provisao, codUsuLogado);
			finVO.setProperty("DTVENC", nav == null ? cabVO.getProperty("DTNEG") : nav.getVencimentoAtual());
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1));
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.finVO1: " + finVO.asTimestamp("DTVENC"));
		}

		//Gera parcelas de saldo
		while (iteParcPag.hasNext()) {
			//pega o último para repetir nas parcelas restantes
			ppgVO = iteParcPag.next();
		}
		// Requires at least one ParcelaPagamento for the negotiation; ppgVO must not be null here.
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
		Timestamp agora = new Timestamp(TimeUtils.getToday());
		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");
		// Rounding onto the first installment needs more than one installment and the
		// configuration read by isArredondarPrimeiraParcela.
		boolean arredondarPrimeiraParcela = nroParcelas > 1 && isArredondarPrimeiraParcela();
		BigDecimal nuFinPrimeiraParcela = null;
		for (int i=1; i <= nroParcelas; i++) {
			DynamicVO finVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);


			Timestamp dtVenc = null;
			if (nav !=null) {
				// Each installment moves the navigator one month ahead of its current date.
				dtVenc = nav.proximoVencimento();
			} else {
				dtVenc = dtPrimeiraParcela;
				// With tipoPrazo 1 and a first date exactly equal to today's timestamp,
				// installment i is that date plus i months, so 10 Mar gives 10 Apr, 10 May and so
				// on.
				if (tipoPrazo.intValue()==1 && agora.equals(dtPrimeiraParcela)) {//Comportamento que gera parcela no mês corrente mas com vencimento no próximo mês
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i);
					dtVenc = new Timestamp(cal.getTimeInMillis());
					ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
					ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc1: " + dtVenc);
				} else if (i > 1) { //Comportamento que gera parcela com vcto uma vez ao mês
					// Otherwise installment i is the first date plus i - 1 months, so the first
					// keeps the given date.
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i - 1);
					dtVenc = new Timestamp(cal.getTimeInMillis());
					ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
					ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc2: " + dtVenc);
				}
			}

			// Every date passes through ComercialUtils.vctSegunda with the last parcel's partner
			// before being stored.
			dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, codParc);
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc3: " + dtVenc);
			finVO.setProperty("DTVENC", dtVenc);

			// With an entry, installments are numbered from 2, since the entry took 1.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(vlrEntrada == 0 ? i : i + 1));

			// Normally the last installment takes the remainder; with first-installment rounding
			// all get vlrParcela and the remainder is added to the first afterwards. 100.00 in
			// three truncated gives 33.33 each, leaving 0.01, so the first becomes 33.34.
			if (arredondarPrimeiraParcela || i != nroParcelas) {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar -= vlrParcela;
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			}
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			if (i == 1) {
				nuFinPrimeiraParcela = finVO.asBigDecimal("NUFIN");
			}
		}
		// The first installment is reloaded by the NUFIN read after its creation and gets the
		// remainder plus its own share.
		if (arredondarPrimeiraParcela) {
			PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFinPrimeiraParcela});
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar + vlrParcela));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}
		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Método que aplica os devidos cálculos de impostos ao financeiro
	 * @param finVO  financeiro que você deseja gravar informações de imposto (ISS/INSS/IRF)
	 * @throws Exception
	 */
	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {
		boolean origEstoqueCalcTabProgressiva = false;
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();

			// Origem estoque com tabela progressiva: calcula INSS/IRPF no próprio financeiro,
			// exceto quando a confirmação vem da Central de Notas
			if (origEstoqueCalcTabProgressiva && !isConfirmacaoCentral) {
				// INSS and IRPF come from the progressive table on the title itself, except during
				// central confirmation.
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		// Other retentions only when tax generation on finance is on and the partner filter allows
		// this title.
		if (paramGerarImpostosNoFinanceiro && podeGerarImposto(cabVO, finVO)) {
			boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
			if (!origEstoqueCalcTabProgressiva) {
				if (("O,C,E".indexOf(cabVO.asString("TIPMOV")) != -1) && temFunrural) {
					//nota de entrada com Funrural: a retenção do INSS segue a retenção de IRF do cabeçalho
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				} else {
					finVO.setProperty("INSSRETIDO", "S");
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));
			// Share of the note: VLRDESDOB over note value minus third-party items, plus the
			// withheld taxes when that parameter is on. Note 1000, title 250, retained ISS 50, no
			// INSS or IRF, parameter off: share 0.25, title VLRISS 12.50.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0) + ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0.0) + cabVO.asDouble("VLRIRF");
			double percentual = 0.0; 
			if (impostos != 0) {
				percentual = finVO.asDouble("VLRDESDOB") / (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + (paramConsideraImpRetidoNota.booleanValue() ? impostos : 0.0));
			}
			// ISS share is always written; it becomes zero when the note has no retained taxes at
			// all.
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));
			if (!origEstoqueCalcTabProgressiva) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		// True unless the note-partner-only parameter is on and the title belongs to another
		// partner.
		boolean ehParceiroDaNota = cabVO.asBigDecimalOrZero("CODPARC").compareTo(finVO.asBigDecimalOrZero("CODPARC")) == 0;
		return !paramReterImpostosParceiroNota || (paramReterImpostosParceiroNota && ehParceiroDaNota);
	}

	/**
	 * Tells which title fields the screen must lock for the given sequence: finds the matching
	 * parcel, or for zero the first parcel, and derives editability from its DIGVENDA and TIPOPAR
	 * through FinanceiroInfo.liga, or locks them with desliga when none matches; several identity
	 * fields are always locked.
	 */
	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		String tipoPar = null;
		String digVenda = null;
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			boolean temSeq = false;
			for (Iterator<?> ite = ppgs.iterator(); ite.hasNext();) {
				DynamicVO ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				// Compares with the absolute sequence, so a formula title with -2 finds parcel 2.
				if ((ppgVO.asInt("SEQUENCIA") == seq.abs().intValue())) {
					temSeq = true;
					break;
				}
			}
			// Without a match, tipoPar is that of the last parcel scanned.
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		} else // Se digitou Sequencia Zero
		{
			//Levanta valores da primeira parcela de pgto
			int i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;
			Iterator<?> ite = ppgs.iterator();
			if (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if (ppgVO.asInt("PRAZO") == 0) {
					i = 0;//Tem entrada
				} else {
					i = 1;//Parcela de saldo
				}
			}
			//Itera ate ultima sequencia ou até a sequencia informada
			for (; (ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue()); i++) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			// No parcels at all: everything locked and partner locked, since a null TIPOPAR is not
			// "D".
			if (ppgs.isEmpty()) {
				info.desliga(tipoPar);
			} else {
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		//Indica itens do financeiro em modo somente leitura
		info.desdobramentoReadOnly = true;
		info.provisaoReadOnly = true;
		info.codEmpReadOnly = true;
		info.nuFinReadOnly = true;
		info.dtNegReadOnly = true;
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
	 * Passing -1 as sequence means the stored procedure is never tried.
	 */
	public double getValorFormula(String formula) throws Exception {
		return avaliaFormula(formula, -1);
	}

	public double getValorFormula(DynamicVO cabVO, String formula) throws Exception {
		// Replaces the instance header as a side effect, affecting all later calls.
		this.cabVO = cabVO;
		return avaliaFormula(formula, -1);
	}

	/**
	 * Evaluates a parcel formula to a value rounded to 2 places; empty or null gives 0. Order: the
	 * stored procedure when enabled and seqPPG > 0 (a non-null result wins), then the keywords
	 * CHEQUE, TROCO, VLRFRETEEXTRA, VLREMBEXTRA, ENTRADAFINANCEIRA and FINANCEIRA, then any header
	 * field name, and finally an expression run by AvaliadorFormula with the note's first title
	 * and header bound.
	 */
	private double avaliaFormula(String formula, int seqPPG) throws Exception {
		double result = 0d; // Na dúvida o default é zero!
		if (!StringUtils.isEmpty(formula)) {
			// SE CONFIGURADO, TENTA AVALIAR A FORMULA PELA PROCEDURE
			if (paramUsaProcFormulaPPG && seqPPG > 0) { 
				Double procResult = chamaProcedureFormulaPPG(seqPPG);
				if (procResult != null) {
					return procResult; // JA ESTA ARREDONDADO A PROCEDURE
				}
				// SE CAIU AQUI, AVALIA A FORMULA COMO JA ERA FEITO
			}
			// CHEQUE is note value plus VLROUTROS: 100.00 and 20.00 give 120.00.
			if ("CHEQUE".equals(formula)) {
				result = cabVO.asDouble("VLRNOTA") + cabVO.asDouble("VLROUTROS");
			} else if ("TROCO".equals(formula)) {
				result = cabVO.asDouble("VLROUTROS");
			} else if ("VLRFRETEEXTRA".equals(formula)) {
				// Freight counts only when TIPFRETE is not "S" and VLRFRETE is present; otherwise
				// the result stays zero.
				if (("S".equals(cabVO.asString("TIPFRETE")) || cabVO.asBigDecimal("VLRFRETE") == null)) {
					// nada faz, retorna zero!
				} else {
					result = cabVO.asDouble("VLRFRETE");
				}
			} else if ("VLREMBEXTRA".equals(formula)) {
				// Packaging counts only when TIPIPIEMB is not "I" and VLREMB is present.
				if (("I".equals(cabVO.asString("TIPIPIEMB")) || cabVO.asBigDecimal("VLREMB") == null)) {
					// nada faz, retorna zero!
				} else {
					result = cabVO.asDouble("VLREMB");
				}
			} else if ("ENTRADAFINANCEIRA".equals(formula)) {
				// Both financing keywords load the note's financing record and use zero for a
				// missing amount.
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRENTRADA()).doubleValue();
			} else if ("FINANCEIRA".equals(formula)) {
				FinanciamentoVO financiamentoVO = ComercialUtils.loadFinanciamentoVO(cabVO.asBigDecimalOrZero("NUNOTA"));
				result = BigDecimalUtil.getValueOrZero(financiamentoVO.getVLRFINANCIADO()).doubleValue();
			} else if (cabVO.containsProperty(formula)) {
				// A formula equal to a header field name, such as VLRNOTA, returns that field's
				// value.
				result = cabVO.asDouble(formula);
			} else { // CAI NA EXPRESSAO DE FORMULA....
				JdbcWrapper jdbc = null;
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					// TODO otimizar para calcular todas as variaveis de uma so vez ao inves de faze-lo a cada parcela de cada item
					NativeSql natSql = new NativeSql(jdbc);
					ResultSet rs = null;
					
					// Carrega VLRBONIFICACAO
					double vlrBonif = 0;
					// Bonus and service totals are queried only when their names appear in the
					// formula, case-insensitively.
					if (formula.toUpperCase().contains("VLRBONIFICACAO")) {
						natSql.loadSql(this.getClass(), "queSumBonif.sql");
						natSql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						rs = natSql.executeQuery();
						if (rs.next()) {
							vlrBonif = rs.getDouble(1);
						}
						rs.close();
					}

					// Carrega TOTSERVICO
					natSql.cleanParameters();
					natSql.resetSqlBuf();
					double totServico = 0;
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
					
					// Functions and the TGFFIN and TGFCAB types are registered once per instance.
					if (avaliadorParcela == null) {
						avaliadorParcela = new AvaliadorFormula();
						avaliadorParcela.registryAllStaticFunctions();
						functions = new ModelInstanceFunctions();
						avaliadorParcela.registryInstanceFunctions(functions);
						avaliadorParcela.registryType("queTGFFIN", finDAO);
						avaliadorParcela.registryType("queTGFCAB", cabDAO);
					}
					// Prepara o ambiente para as funções de contabilização usadas na fórmula
					FuncoesContabilizacaoHelper.preparaFuncoesFormulaCtbz(jdbc);

					BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
					Map<String, Object> params = new HashMap<>();
					params.put("NUNOTA", nuNota);
					// Instance functions see the current note number on every evaluation.
					functions.setVariables(params);
					
					avaliadorParcela.set("VLRBONIFICACAO", vlrBonif);
					avaliadorParcela.set("TOTSERVICO", totServico);
					// The INSSRETIDO variable is always "N" for parcel formulas.
					avaliadorParcela.set("INSSRETIDO", "N");

					FinderWrapper finFinder = new FinderWrapper(finDAO.getEntityName(), "this.NUNOTA = ? AND this.NUNOTA <> 0 AND this.NUFIN > 0 AND " +
							"(this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T'))", new Object[]{nuNota});
					finFinder.setOrderBy("this.NUFIN");
					Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finFinder);
					// Se existir algum financeiro, disponibiliza o primeiro para a fórmula
					if (!financeiros.isEmpty()) {
						// Only the first ordinary title, by NUFIN, is bound to queTGFFIN.
						DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
						avaliadorParcela.instantiateType("queTGFFIN", finDAO, finVO);
					}
					
					// Mantém o VLRSTFCPINT em memória quando difere do gravado
					BigDecimal oldVlrSTFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
					// The header bound to the formula is the stored one, shadowing the field; a
					// positive in-memory VLRSTFCPINT that differs is kept, so 12.00 in memory over
					// 10.00 stored evaluates with 12.00.
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(cabDAO.getEntityName(), new Object[] {nuNota});
					if (oldVlrSTFcpInt.doubleValue() > 0 && oldVlrSTFcpInt.compareTo(cabVO.asBigDecimalOrZero("VLRSTFCPINT")) != 0) {
						cabVO.setProperty("VLRSTFCPINT", oldVlrSTFcpInt);
					}
					avaliadorParcela.instantiateType("queTGFCAB", cabDAO, cabVO);

					Object valor = avaliadorParcela.avalia(formula);
					// Null or blank results leave 0, and text that is not a number is ignored,
					// also leaving 0.
					if (valor == null || valor.toString().trim().isEmpty()) {
						// nada deve ser considerado!
					} else {
						try { result = BigDecimalUtil.valueOf(valor.toString()).doubleValue(); } catch(NumberFormatException nfe) {}
					}
				} finally {
					// Limpa os dados de sessão das funções de contabilização
					FuncoesContabilizacao.cleanSessionData();
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
		// Every path except the procedure result is rounded here.
		return BigDecimalUtil.getRoundedDouble(result, 2);
	}

	/**
	 * Calls STP_AVALIA_FORM_PPG with note, negotiation type and parcel sequence, reading the
	 * fourth parameter as the result. The CallableStatement is cached on the connection under a
	 * class-specific key, so OUT registration happens once per connection; the connection must be
	 * a ReusableConnection. A null result returns null so avaliaFormula falls back to its own
	 * rules.
	 */
	private Double chamaProcedureFormulaPPG(int seqPPG) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			// CRIA O OBJETO DO STATEMENT
			String cacheKey = CentralFinanceiro.class.getName() + "@chamaProcedureFormulaPPG.cachekey";
			CallableStatement procStm = (CallableStatement) ((ReusableConnection)c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall ("{call STP_AVALIA_FORM_PPG(?,?,?,?)}");
				// REGISTRA O OUT!
				procStm.registerOutParameter(4, Types.DOUBLE);
				((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			// Inputs are set on every call because the statement is shared across calls.
			procStm.setBigDecimal(1, cabVO.asBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, tpvVO.asBigDecimal("CODTIPVENDA"));
			procStm.setInt(3, seqPPG);
			procStm.execute();
			BigDecimal result = procStm.getBigDecimal(4);
			if (result == null) {
				// Vai tentar o caminho tradicional...
				return null;
			}
			return BigDecimalUtil.getRoundedDouble(result.doubleValue(), 2);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads state only when no note is loaded or NUNOTA differs; calling again for the same note
	 * keeps the first oldCabVO, topVO, tpvVO and the remembered deleted titles.
	 */
	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
		if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != cabVO.asInt("NUNOTA")) {
			this.cabVO = cabVO;
			this.oldCabVO = oldCabVO;
			this.topVO = cabVO.asDymamicVO("TipoOperacao");
			this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");
			this.financeirosExcluidos.clear();
		}
	}

	/**
	 * Always reloads from the database and clears oldCabVO, so a later checarFinanceiro on a note
	 * with financial effect throws.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		this.cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
		this.oldCabVO = null;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		this.financeirosExcluidos.clear();
	}

	/**
	 * Reajusta os valores do financeiro da nota conforme o tipo de negociação.
	 * envolver campos:
	 * - CODTIPVENDA
	 * - VLRNOTA, VLRVENDOR
	 */
	public void recalculaValorFinanceiro(int recDesp, String provisao, BigDecimal usuarioLogado) throws Exception {
		boolean temParcelaPorFormulaIndependente = false;
		boolean alterou = false;
		// Counts parcels that should own ordinary titles; each processed non-formula row or
		// nonzero formula row subtracts one, so a nonzero remainder at the end means the stored
		// titles do not match the parcels and everything is regenerated.
		int parcelas = 0;
		double vlrNot = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);
		double vendor = cabVO.asDouble("VLRVENDOR");

		FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?");
		parcelasFinder.setFinderArguments(new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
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

			// A FORMULA DEVE RETORNAR ZERO NO CASO DE SER UMA MEDIA OU UMA EXPRESSAO QUE DEVE SER AVALIADA POR PARCELA!
			boolean ehFormulaIndependente = exprFormula != null && avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA")) == 0;

			// Nao processa parcelas de parceiro/empresa eventual nem parcelas por formula independente
			if (codEmp.intValue() != -1 && codParc.intValue() != -1 && !ehFormulaIndependente) {
				// Parcels with an eventual company or partner (-1) and formulas evaluating to zero
				// are not counted.
				parcelas++;
			} else if (ehFormulaIndependente) {
				temParcelaPorFormulaIndependente = true;
			}
		}

		// A negotiation without parcels aborts before touching titles.
		if (primeiraParcelaVO == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02799", new Exception("O tipo de negociação informado não possui parcelas configuradas."));
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		JdbcWrapper jdbcWrapper = null;
		try {
	
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql queTotal = new NativeSql(jdbcWrapper);
			
			queTotal.loadSql(this.getClass(), "queTotal.sql");
			BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
			BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
			queTotal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotal.setNamedParameter("CODTIPVENDA", cabVO.asBigDecimal("CODTIPVENDA"));
			queTotal.setNamedParameter("SEQUENCIA", primeiraParcelaVO.asBigDecimal("SEQUENCIA"));
			queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
			queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
			
			double totDesdob = 0, totVendor = 0;
	
			// Remove os outros impostos do financeiro da nota quando houver FETHAB
			if (cabVO.asDouble("VLRFETHAB") > 0)
			{
				// With FETHAB on the note, all other-tax rows (TGFIMF) of the note's titles are
				// deleted before rescaling.
				NativeSql queDeleteOutrosImpostos = null;
				try
				{
					queDeleteOutrosImpostos = new NativeSql(jdbcWrapper);
					queDeleteOutrosImpostos.appendSql("DELETE FROM TGFIMF WHERE NUFIN IN (SELECT NUFIN FROM TGFFIN WHERE NUNOTA = :NUNOTA)");
					queDeleteOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA")); 
					queDeleteOutrosImpostos.executeUpdate();
				}
				finally
				{
					NativeSql.releaseResources(queDeleteOutrosImpostos);
				}
			}
	
			ResultSet rs = queTotal.executeQuery();
	
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator navigator = rowSet.navigator();
	
			RowSet.Row row = null;
	
			// Line number of the first row of the current group, used to rewind when that group
			// must be rewritten.
			int primeiro = 0;
			boolean eOF = !navigator.hasNext();
	
			boolean paramArredondaItens = (Boolean) MGECoreParameter.getParameter("mge.fin.arredonda.parcelas");
	
			while (!eOF) { // Rearruma o Financeiro
				// The first row is fetched here; afterwards the navigator already stands on the
				// next row because quebra is called with eol false and advances it.
				if (row == null)
					row = navigator.next();
				else {
					row = navigator.getActualLine();
				}
	
				int nuFin = row.getInt("NUFIN");
				totDesdob += row.getDouble("VLRDESDOB");
				
				String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
				int seqPPG = row.getInt("SEQPPG");
				double vlrFormula = 0;
				if (exprFormula != null) {
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (vlrFormula != 0) {
						// Formula rows count as matched only when their value is nonzero.
						parcelas = parcelas - 1;
					}
				} else {
					totVendor += row.getDouble("VLRVENDOR");
					parcelas = parcelas - 1;
				}
	
				// a 1a linha eh uma quebra por natureza!
				eOF = !navigator.hasNext();
				if (quebra(navigator, false, eOF)) {
					// The formula is evaluated again at the break.
					vlrFormula = avaliaFormula(exprFormula, seqPPG);
					if (exprFormula != null) {
						if (BigDecimalUtil.getRounded(totDesdob, 2) != BigDecimalUtil.getRounded(vlrFormula, 2)) {
							eOF = false;
							// Rewinds to the group's first row and rewrites each title until
							// reaching the row that closed the group.
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
	
							while (true) {
								// A formula now worth zero removes every title of its group.
								if (vlrFormula == 0) {
									dwfEntityFacade.removeEntity("Financeiro", new Object[]{row.getObject("NUFIN")});
								} else {
									PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
									DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
	
									double vlrDesdob = row.getDouble("VLRDESDOB"), calcVlrDesdob = 0.0, vlrVendedor;
	
									vlrVendedor = row.getDouble("VLRVENDOR");
									// VLRVENDOR is set to v + v × -1, which is zero, for formula
									// titles.
									finVO.setProperty("VLRVENDOR", BigDecimal.valueOf(vlrVendedor + vlrVendedor * -1));
	
									// DIGVENDA 1, 3 or 5 with a nonzero value keeps the title's
									// share of the group; other codes take PERCENTUAL of the
									// formula. Titles 30 and 70 (total 100) under a formula worth
									// 120 become 36 and 84.
									if (("1,3,5".indexOf(StringUtils.getNullAsEmpty(row.getString("DIGVENDA"))) > -1) && vlrDesdob != 0) {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob * vlrFormula / totDesdob - vlrDesdob, 2);
									} else {
										calcVlrDesdob = BigDecimalUtil.getRoundedDouble((vlrFormula * row.getDouble("PERCENTUAL") / 100d) - vlrDesdob, 2);
									}
	
									finVO.setProperty("VLRDESDOB", arrendondaTruncaVlrDesbob(BigDecimalUtil.valueOf(vlrDesdob + calcVlrDesdob), finVO));
									finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(((vlrDesdob + calcVlrDesdob) * row.getDouble("CARTAOTAXA") / 100d), 2));
	
									financeiroEntity.setValueObject((EntityVO) finVO);
								}
								// Stops at the row that closed the group, then moves the outer
								// loop to the following row or marks the end.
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
							}
						}
					} else {
						// Non-formula group whose value or vendor no longer matches the note is
						// rewritten.
						if ((BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2)) || (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2))) {
							eOF = false;
							navigator.goToLineNumber(primeiro);
							row = navigator.getActualLine();
	
							while (true) {
								PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{row.getObject("NUFIN")});
								DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
	
								// Proportional split for DIGVENDA 1, 3 or 5: a zero vendor clears
								// the title's vendor, otherwise vendor is scaled by vendor over
								// the group's vendor total.
								if (("1,3,5".indexOf(row.getString("DIGVENDA") == null ? "" : row.getString("DIGVENDA")) != -1) && row.getDouble("VLRDESDOB") != 0) {
									if (vendor == 0)
										finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add((row.getBigDecimal("VLRVENDOR").multiply(BigDecimal.valueOf(-1)))));
									else {
										if (totVendor != 0)
											finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add((BigDecimalUtil.valueOf(
													BigDecimalUtil.getRoundedDouble(row.getDouble("VLRVENDOR") * vendor / totVendor, 2))).subtract(row.getBigDecimal("VLRVENDOR"))));
									}
	
									// With PERCENTUAL and the rounding parameter on, the value is
									// vlrNot × PERCENTUAL / 100; otherwise it keeps its share, so
									// titles 40 and 60 of 100 with vlrNot 150 become 60 and 90.
									if (!BigDecimalUtil.safelyEquals(row.getBigDecimalOrZero("PERCENTUAL"), BigDecimal.ZERO) && paramArredondaItens) {
										finVO.setProperty("VLRDESDOB", arrendondaTruncaVlrDesbob(BigDecimalUtil.valueOf(vlrNot * row.getBigDecimal("PERCENTUAL").doubleValue() / 100.0),
												finVO));
									} else {
										finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(arrendondaTruncaVlrDesbob(
												BigDecimalUtil.valueOf(row.getDouble("VLRDESDOB") * vlrNot / totDesdob), finVO).subtract(row.getBigDecimal("VLRDESDOB"))));
									}
								} else {
									// Other DIGVENDA codes take their parcel PERCENTUAL of both
									// vendor and value.
									finVO.setProperty("VLRVENDOR", finVO.asBigDecimal("VLRVENDOR").add(
											(BigDecimalUtil.valueOf(BigDecimalUtil.getRoundedDouble((row.getDouble("PERCENTUAL") * vendor / 100.0), 2))).subtract(row.getBigDecimal("VLRVENDOR"))));
									finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(arrendondaTruncaVlrDesbob(
											BigDecimalUtil.valueOf(row.getDouble("PERCENTUAL") * vlrNot / 100.0), finVO).subtract(row.getBigDecimal("VLRDESDOB"))));
								}
	
								// Card discount is recomputed from the new value.
								finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") * row.getDouble("CARTAOTAXA") / 100.0), 2));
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
							}
						}
					}
					totDesdob = 0;
					totVendor = 0;
					// The next group starts at the navigator's current line.
					primeiro = navigator.getActualLineNumber();
				}
			} // fim while
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		// When every parcel matched and no independent formula exists, only rounding and taxes are
		// redone, and only if a title changed; otherwise all titles are regenerated.
		if (parcelas == 0 && !temParcelaPorFormulaIndependente) {
			if (alterou) {
				arredondamentoFinanceiro(primeiraParcelaVO, vlrNot, cabVO.asDouble("VLRVENDOR"));
				recalcularImpostosNoFinanceiro(true);
			}
		} else {
			gerarFinanceiroComPPG(null, provisao, recDesp);
		}
	}

   /**
    * Cuts or rounds to 2 places by the note's truncation setting: 33.336 gives 33.33 truncated and
    * 33.34 rounded.
    */
   private BigDecimal arrendondaTruncaVlrDesbob(BigDecimal vlrDesdob, DynamicVO finVO){
      if (isTruncarParcelas()) {
         vlrDesdob = BigDecimalUtil.truncate(vlrDesdob, 2);
      } else {
         vlrDesdob = BigDecimalUtil.getRounded(vlrDesdob, 2);
      }
      return vlrDesdob;
   }

   /**
    * Rebuilds the note's titles on demand: validates coupon generation, deletes first when
    * compensation warnings apply, regenerates by the fixed-count or parcel path, runs provision,
    * applies term-of-agreement adjustments and, for VENCPREFIXPED negotiations, copies due dates
    * from the first linked origin order's titles with the same DESDOBRAMENTO.
    */
   public void refazerFinanceiro() throws Exception{
      boolean avisarCompensacao = false;
      ComercialUtils.validaGeracaoCupom(this.cabVO, this.topVO);
      if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))){
         JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", false);
      }
      // O and C use the supplier-debit warning; V and P use the client-credit warning; other
      // movements warn nothing.
      if ("V-C-P-O".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
         if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
            avisarCompensacao = this.paramAvisarFornecDebito;
         } else {
            avisarCompensacao = this.paramAvisarClienteCredito;
         }
      }

      // Without a warning, deletion is left to the generators themselves.
      if (avisarCompensacao) {
         this.excluiFinanceiro(this.cabVO.asBigDecimal("NUNOTA"));
      }

      String provisao = ComercialUtils.getProvisao(this.topVO, this.cabVO);
      if (this.tpvVO.asInt("NROPARCELAS") != 0) {
         java.sql.Timestamp dtPrimeiraParcela = this.getDtPrimeiraParcela(this.cabVO.asBigDecimal("NUNOTA"));
         BigDecimal vlrEntrada = this.getValorEntrada(this.cabVO.asBigDecimal("NUNOTA"));
         this.gerarFinanceiroSemPPG(dtPrimeiraParcela, vlrEntrada.doubleValue(), this.tpvVO.asInt("NROPARCELAS"), provisao, this.topVO.asInt("ATUALFIN"));
      } else {
         // PDV web origin replaces the provision flag: "S" for provision-type operations, "N"
         // otherwise.
         Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web",false);
         if (isFromPDVWeb){
            if ("P".equals(topVO.asString("TIPATUALFIN"))){
               provisao = "S";
            } else {
               provisao = "N";
            }
         }
         this.gerarFinanceiroComPPG(null, provisao, this.topVO.asInt("ATUALFIN"));
      }

      this.validaExecProvisaoFin();
      if (isTermoAcordoCTe(this.cabVO)) {
         if (ComercialUtils.ehCTeTerceiro(this.cabVO) && this.cabVO.asBoolean("TipoOperacao.PERMFINMENORVLRNOTA")) {
            this.ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(this.cabVO);
         } else {
            this.ajustarFinanceiroSeTermoDeAcordo(this.cabVO);
         }
      }

      DynamicVO tpvVO =  cabVO.asDymamicVO("TipoNegociacao");
      FinderWrapper finderVar = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});
      Collection<DynamicVO> variosPedidos = this.dwfEntityFacade.findByDynamicFinderAsVO(finderVar);
      // Only the first linked origin order is used as the source of due dates.
      if(tpvVO.asBoolean("VENCPREFIXPED") && !variosPedidos.isEmpty()){
         Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                 "this.NUNOTA = ?", new Object[]{this.cabVO.asBigDecimal("NUNOTA")}));
         DynamicVO variosPedidoVO = variosPedidos.iterator().next();

         Collection<PersistentLocalEntity> financeirosPedVenda = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
                 "this.NUNOTA = ?", new Object[]{variosPedidoVO.asBigDecimal("NUNOTAORIG")}));

         for(PersistentLocalEntity financeiroNota : financeirosNota){
            DynamicVO financeiroNotaVO = (DynamicVO) financeiroNota.getValueObject();
            for(PersistentLocalEntity financeiroPedVenda : financeirosPedVenda){
               DynamicVO financeiroPedVendaVO = (DynamicVO) financeiroPedVenda.getValueObject();
               if(financeiroNotaVO.asString("DESDOBRAMENTO").equals(financeiroPedVendaVO.asString("DESDOBRAMENTO"))){
                  financeiroNotaVO.setProperty("DTVENC", financeiroPedVendaVO.asTimestamp("DTVENC"));
                  financeiroNota.setValueObject((EntityVO) financeiroNotaVO);
               }
            }
         }
      }
   }

   public boolean isTermoAcordoCTe(DynamicVO cabVO) throws Exception {
      // Term of agreement for CT-e is a flag on the company's financial settings.
      return cabVO != null && cabVO.asBoolean("Empresa.EmpresaFinanceiro.TERACPCTE");
   }

   private static boolean ehExpressao(String str) {
      boolean result = false;
      // Any of / + - * ( ) { } marks an expression: "VLRNOTA*0.1" is one, "VLRNOTA" is not.
      if (str.indexOf("/") > -1 || str.indexOf("+") > -1 || str.indexOf("-") > -1 || str.indexOf("*") > -1 || str.indexOf("(") > -1 || str.indexOf(")") > -1 || str.indexOf("{") > -1 || str.indexOf("}") > -1) {
         result = true;
      }

      return result;
   }

   /**
    * Pushes rounding residues so each group, as split by quebra, totals the financed value or its
    * formula value; returns true when any title changed. With first-installment rounding and more
    * than one row, every residue goes to the first title instead of the group's closing title.
    */
   private boolean arredondamentoFinanceiro(DynamicVO ppgVO, double vlrNot, double vendor) throws Exception {
      boolean result = false;
      // Session flag marking that a rounding pass is running; it is not reset here.
      JapeSession.putProperty("br.com.meldaria.mge.arredondamento.financeiro", true);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         NativeSql queTotal = new NativeSql(jdbcWrapper);
         queTotal.loadSql(this.getClass(), "queTotal.sql");
         BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
         BigDecimal codTipTitGnreCte = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte");
         queTotal.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
         queTotal.setNamedParameter("CODTIPVENDA", this.cabVO.asBigDecimal("CODTIPVENDA"));
         // Without a parcel the query gets sequence 1.
         queTotal.setNamedParameter("SEQUENCIA", ppgVO == null ? BigDecimal.valueOf(1L) : ppgVO.asBigDecimal("SEQUENCIA"));
         queTotal.setNamedParameter("CODTIPTITGNRE", codTipTitGnre);
         queTotal.setNamedParameter("CODTIPTITGNRECTE", codTipTitGnreCte);
         // The partial-item SQL fragment is removed unless partial change is active or the sale
         // comes from assisted sales.
         if(!ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && !JapeSession.getPropertyAsBoolean("mgecom.origem.vendaassistida", false)){
            queTotal.removeSQLComment("ITEM_PARCIAL");
         }

         double totDesdob = 0.0D;
         double totVendor = 0.0D;
         java.sql.ResultSet rs = queTotal.executeQuery();
         RowSet rowSet = RowSet.buildFromResultSet(rs);
         RowSet.RowSetNavigator navigator = rowSet.navigator();
         RowSet.Row row = null;
         boolean arredondarPrimeiraParcela = rowSet.size() > 1 && isArredondarPrimeiraParcela();
         BigDecimal nuFinPrimeiraParcela = null;

         while(navigator.hasNext()) {
            row = navigator.next();
            if(nuFinPrimeiraParcela == null){
               nuFinPrimeiraParcela = row.getBigDecimal("NUFIN");
            }

            String exprFormula = StringUtils.getEmptyAsNull(row.getString("FORMULA"));
            totDesdob += row.getDouble("VLRDESDOB");

            // Embedded fees on ORIGEM "E" titles do not count toward the total.
            if ("E".equals(row.getString("ORIGEM")) && row.getBigDecimalOrZero("VLRJUROEMBUT").compareTo(BigDecimal.ZERO) > 0) {
               totDesdob -= row.getDouble("VLRJUROEMBUT");
               totDesdob -= row.getDouble("VLRMULTAEMBUT");
            }

            int seqPPG = row.getInt("SEQPPG");
            if (exprFormula == null) {
               totVendor += row.getDouble("VLRVENDOR");
            }

            if (quebra(navigator, true, !navigator.hasNext())) {
               double vlrFormula = 0.0D;
               if (exprFormula != null) {
                  // Formula values cached when the titles were created avoid a second evaluation.
                  if(cacheValorFormulaPorNUFIN.containsKey(row.getBigDecimal("NUFIN"))){
                     vlrFormula = cacheValorFormulaPorNUFIN.get(row.getBigDecimal("NUFIN")).doubleValue();
                  } else {
                     vlrFormula = this.avaliaFormula(exprFormula, seqPPG);
                  }
               }

               PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{ arredondarPrimeiraParcela ? nuFinPrimeiraParcela : row.getBigDecimal("NUFIN") });
               DynamicVO finVO = (DynamicVO)financeiroEntity.getValueObject();
               if (exprFormula != null) {
                  if (BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrFormula, 2)) {
                     // A formula of 100.00 over titles of 99.99 adds 0.01 to the chosen title.
                     finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimal.valueOf(vlrFormula - totDesdob)), 2));
                     result = true;
                  }
               } else if (BigDecimalUtil.getRoundedDouble(totVendor, 2) != BigDecimalUtil.getRoundedDouble(vendor, 2) || BigDecimalUtil.getRoundedDouble(totDesdob, 2) != BigDecimalUtil.getRoundedDouble(vlrNot, 2)) {
                  finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRVENDOR").add(BigDecimalUtil.valueOf(vendor - totVendor)), 2));
                  // vlrNot 100.00 over a group of 99.98 adds 0.02; vendor residue is added the
                  // same way.
                  finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESDOB").add(BigDecimalUtil.valueOf(vlrNot - totDesdob)), 2));
                  result = true;
               }

               financeiroEntity.setValueObject((EntityVO)finVO);
               totDesdob = 0.0D;
               totVendor = 0.0D;
            }
         }
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }

      return result;
   }

   private boolean temTipTitGnreFcpInt(Collection<DynamicVO> parcelasPagamentos, int tipTitGnreFcpSt){
      // True when the state has an FCP ST type and some parcel uses it as default title type.
      boolean temTipTitGnreFcpInt = false;
      if(tipTitGnreFcpSt != 0){
         for(DynamicVO ppgVO : parcelasPagamentos){
            if(ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt){
               temTipTitGnreFcpInt = true;
               break;
            }
         }
      }
      return temTipTitGnreFcpInt;
   }

	/**
	 * Mutable state carried through calcularVencimentoAPrazo across one generation run: base
	 * dates, running DESDOBRAMENTO, fixed-day tracking (diaFixo, mesAnterior, ano) and the last
	 * computed date, PRAZO and BASEPRAZO for the accumulating fixed-days rule.
	 */
	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dtNeg;
		int desdobramento;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		int diaFixo;
		int mesAnterior;
		int ano;
		BigDecimal codParc;
		boolean vctNegoc;
		DynamicVO finVO;
		DynamicVO parcVO;
		DynamicVO ppgVO;
		Timestamp ultimaDataVencimentoCalculada;
		int ultimoPrazoUtilizado;
		/**
		 * -99 means no parcel has been recorded yet, so the base-change test does not apply.
		 */
		int ultimaBasePrazoUtilizada = -99;
	}

			/**
			 * Creates one title per parcel in PRAZO order. GNRE ST, GNRE CT-e and FCP ST parcels
			 * get the GNRE partner and a value from header taxes; parcels matching an independent
			 * formula for the partner's state and title type get its partner and value; the rest
			 * are dated by calcularVencimentoAPrazo. DESDOBRAMENTO counts per company, starting at
			 * 0 when that company's first parcel has PRAZO 0, else 1.
			 */
			private void gerarFinanceiroAPrazo(Timestamp dtBaseVct, Timestamp dtNeg, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {

				Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
				GregorianCalendar cal = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
				if (cal != null) {
					NavegadorLinearVencimento.registry(cal, baseVO.asInt("DIABASEVENCIMENTO"));
				}

				VencimentoAPrazoParam param = new VencimentoAPrazoParam();

				param.dtBaseVct = dtBaseVct;

			
				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.dtBaseVct1: " + dtBaseVct);

				param.dtNeg = dtNeg;
				// Negotiation and base date equal lets an immediate title fall on the negotiation
				// date.
				param.vctNegoc = (param.dtNeg.getTime() == param.dtBaseVct.getTime());

				param.parcVO = cabVO.asDymamicVO("Parceiro");
				
				param.dataInicialCalcPrazo = param.dtBaseVct; //Salva data inicial informada para buscar parâmetros [IMPORTANTE]
				param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo); //Altera a data inicial informada conforme parâmetros
				param.dataInicialCalcPrazoAjustado = param.dtBaseVct; //Salva data ajustada para uso quando não houver base prazo na PPG

				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.dtBaseVct2: " + dtBaseVct);

				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = null;

				BigDecimal codEmp = null;
				BigDecimal codParcGNRE = null;
				BigDecimal codParcFormulasParcInd = null;

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
				finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
				Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

				Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				int tipTitGNRECte = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();
				int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");
				boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(parcelasPagamentos, tipTitGnreFcpSt);
				int recDespOriginal = recDesp;

				for (DynamicVO ppgVO : parcelasPagamentos) {
					// An independent formula may override recDesp, so each parcel starts from the
					// caller's value.
					recDesp = recDespOriginal;

					codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);
					param.codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO); 

					param.ppgVO = ppgVO;

					//Trata a data inicial para calcular o prazo
					//Verifica à partir do BASEPRAZO atribuído à parcela de pagamento de qual data o prazo deve ser calculado.
					if (ppgVO.asInt("BASEPRAZO") > -1) {
						// BASEPRAZO of -1 or less uses the adjusted negotiation-level start date
						// instead.
						param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(ppgVO.asInt("BASEPRAZO"), ppgVO.asBoolean("SOMAPRAZOCLIENTE"), param.parcVO, param.dataInicialCalcPrazo);
					} else {
						param.dtBaseVct = param.dataInicialCalcPrazoAjustado; //Obtém a data inicial ajustada ao parâmetro de uso quando não houver base prazo na PPG
					}

					String exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));

					double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
					String exprFormulaDois = "";
					double valorFormulaDois = 0;
					codParcGNRE = BigDecimal.ZERO;
					codParcFormulasParcInd = BigDecimal.ZERO;
					
					// && binds tighter than ||, so either the ST or the FCP ST type selects the
					// GNRE partner; without one the parcel is skipped.
					if ((tipTitGNREST != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0) && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
						codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO);
						if (codParcGNRE.intValue() == 0) {
							continue;
						}
					} else if ((tipTitGNRECte != 0) && (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte)) {
						codParcGNRE = ComercialUtils.getParceiroGNRECte(cabVO);
						if (codParcGNRE.intValue() == 0) {
							continue;
						}
					} else {
						// Parcels that are not GNRE may still match an independent formula for the
						// partner's state and title type; only the first match is used.
						FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?",
								new Object[] { cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF"), ppgVO.asInt("CODTIPTITPAD") });						
						Collection<DynamicVO> formulaParcelasIndependentesCollection = dwfEntityFacade.findByDynamicFinderAsVO(finderParcInd);
						if (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()) {
							DynamicVO formulaParcelasIndependentes = formulaParcelasIndependentesCollection.iterator().next();
							exprFormula = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULA"));
							exprFormula = concatFormulaDois(exprFormula, formulaParcelasIndependentes.asString("FORMULADOIS"));
							valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
							codParcFormulasParcInd = formulaParcelasIndependentes.asBigDecimal("CODPARC");
							String recDespParcIndp = formulaParcelasIndependentes.asString("RECDESP");
							// RECDESP "R" becomes 1, any other non-empty value -1, empty keeps
							// recDesp.
							recDesp = StringUtils.isEmpty(recDespParcIndp) ? recDesp : "R".equals(recDespParcIndp) ? 1 : -1;
							exprFormulaDois = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULADOIS"));
							if (exprFormulaDois.length() > 0) {
								valorFormulaDois = avaliaFormula(exprFormulaDois, ppgVO.asInt("SEQUENCIA"));
							}
						}
					}

					// parcela com fórmula de valor zero não gera título
					if ((codEmp.intValue() != -1) && (param.codParc.intValue() != -1) && ((exprFormula == null) || (valorFormula != 0))) {
						// Parcels exclusive to FCP ST only produce titles when some parcel uses
						// the FCP ST type.
						if(temTipTitGnreFcpInt || !ppgVO.asBoolean("PARCEXCLUSIVAFCPST")) { 						
							if (desdobramentoPorEmpresa.get(codEmp) == null) {
								if (ppgVO.asInt("PRAZO") == 0) { // vencimento imediato não é desdobrado, portanto o DESDOBRAMENTO começa em zero
									desdobramentoPorEmpresa.put(codEmp, 0);
								} else {
									desdobramentoPorEmpresa.put(codEmp, 1);
								}
							}
							// Company counter read before creating and incremented after, so two
							// titles of company 1 after an immediate one are 0, 1, 2.
							param.desdobramento = desdobramentoPorEmpresa.get(codEmp);
							param.finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

							int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
							popularFinanceiroVO(param.finVO, ppgVO, recDespPPG, provisao, codUsuLogado, valorFormula, exprFormula);

							if (valorFormulaDois > 0) {
								param.finVO.setProperty("VLRGNREDOIS", BigDecimalUtil.valueOf(valorFormulaDois));
							}
							// valida o tamanho do desdobramento
							if(param.desdobramento >= 100){
								ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), param.desdobramento);
							}
							
							param.finVO.setProperty("DESDOBRAMENTO", String.valueOf(param.desdobramento));
							
							// GNRE titles are payable (RECDESP -1), carry their GNRE type and no
							// vendor value.
							if (codParcGNRE.intValue() != 0) {
								param.finVO.setProperty("CODPARC", codParcGNRE);
								param.finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
								if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
								} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
								} else {
									param.finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
								}
								param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);

								DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
								// CALCVENCGNREAPU on the company dates GNRE titles like ordinary
								// ones; otherwise they fall on DTENTSAI (when the parcel asks) or
								// the negotiation date.
								if (empVO.asBoolean("CALCVENCGNREAPU")) {
									calcularVencimentoAPrazo(param);
								} else {
									param.finVO.setProperty("DTVENC", "S".equals(StringUtils.getNullAsEmpty(ppgVO.asString("USARDTENTSAIGNRE"))) ? cabVO.asTimestamp("DTENTSAI") : param.dtNeg);
								}

								ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
								ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.gerarFinanceiroAPrazo.param.finVO1: " + param.finVO.asTimestamp("DTVENC"));

								//Verifica se há ICMSSUBSTITUTO e o quanto corresponde ao FECCP da UF destino
								BigDecimal vlrStFcpInt = BigDecimal.ZERO;
								// With ST, the ST title gets VLRSUBST minus FCP when an FCP parcel
								// also exists, or all of VLRSUBST otherwise, and the FCP title
								// gets VLRSTFCPINT: VLRSUBST 100 and FCP 20 give 80 and 20.
								if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0) {
									vlrStFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
									if (param.finVO.asInt("CODTIPTIT") == tipTitGNREST) {
										if(temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt){
											param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt)); // totaliza subs. trib. e subtrai o FEEC UF destino
										}else if(!temTipTitGnreFcpInt){
											param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST")); // totaliza a substituição
										}
									} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
										param.finVO.setProperty("VLRDESDOB", vlrStFcpInt);
									}
								} else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0) {
									param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT")); // seta o valor da ST extra nota
								} else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
									param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSTFCPINT")); // seta o FCP da UF destino
								} else {
									if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
										param.finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRICMS")); // seta o valor do ICMS
									} else {
										param.finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
									}
								}
							} else if (codParcFormulasParcInd.intValue() != 0) {
								// Independent-formula titles take the formula row's partner, the
								// parcel's title type, the negotiation date and the formula value.
								param.finVO.setProperty("CODPARC", codParcFormulasParcInd);
								param.finVO.setProperty("RECDESP", BigDecimal.valueOf(recDespPPG));
								param.finVO.setProperty("CODTIPTIT", ppgVO.asBigDecimal("CODTIPTITPAD"));
								param.finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
								param.finVO.setProperty("DTVENC", param.dtNeg);
								param.finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(valorFormula));
							} else {
								if("TROCO".equals(exprFormula)){
									param.finVO.setProperty("HISTORICO", "TROCO");
								}
								calcularVencimentoAPrazo(param);
							}
							// Storage contracts may supply a title type when none was set.
							atualizaTipTitArmazens(param.finVO);

							ajustarFinanceiroVO(param.finVO, ppgVO, recDesp, provisao, codUsuLogado);
							/*
							 * Conta informada para inserir no campo Conta Bancária da aba Info Faturamento
							 */
							if (paramContaInfoFat != null && paramContaInfoFat.intValue() > 0) {
								param.finVO.setProperty("CODCTABCOINT", paramContaInfoFat);
							}
							dwfEntityFacade.createEntity("Financeiro", (EntityVO) param.finVO);
							// Records the formula value under the new NUFIN for
							// arredondamentoFinanceiro.
							cacheValorFormulaPorNUFIN.put(param.finVO.asBigDecimal("NUFIN"), BigDecimal.valueOf(valorFormula));

							desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp) + 1);
							// With the fixed-days rule, the last DTPRAZO, PRAZO and BASEPRAZO are
							// kept for accumulating the next parcel's date.
							if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
								param.ultimaDataVencimentoCalculada = (Timestamp) param.finVO.getProperty("DTPRAZO");
								param.ultimoPrazoUtilizado = ppgVO.asInt("PRAZO");
								param.ultimaBasePrazoUtilizada = ppgVO.asInt("BASEPRAZO");
							}
						}
					}
				}
			}

			// Sem tipo de título, usa o tipo de título do contrato de armazenagem conforme o tipo de apuração da operação
			private void atualizaTipTitArmazens(final DynamicVO finVO) {
				// Applies only when CODTIPTIT reads as 0, storage type "A" and TIPMOV "4";
				// ARMTIPAPU "7" and "6" pick different contract types.
				if (finVO.asInt("CODTIPTIT") == BigDecimal.ZERO.intValue()) {
					DynamicVO contrato = cabVO.asDymamicVO("Contrato");
					if (contrato != null && "A".equals(contrato.asString("TIPOARM")) && "4".equals(cabVO.asString("TIPMOV"))) {
						DynamicVO tipOper = cabVO.asDymamicVO("TipoOperacao");
						if (tipOper != null) {
							if ("7".equals(tipOper.asString("ARMTIPAPU")) && contrato.asInt("TIPOTITULOAR") != BigDecimal.ZERO.intValue()) {
								finVO.setProperty("CODTIPTIT", contrato.asBigDecimal("TIPOTITULOAR"));
							} else if ("6".equals(tipOper.asString("ARMTIPAPU")) && contrato.asInt("TIPOTITULOEX") != BigDecimal.ZERO.intValue()) {
								finVO.setProperty("CODTIPTIT", contrato.asBigDecimal("TIPOTITULOEX"));
							}
						}
					}
				}
			}

			/**
			 * TIPOFIN "N" takes the direction from the parcel's nature: "R" gives 1, "D" gives -1;
			 * anything else keeps recDesp.
			 */
			private BigDecimal definirRecDespParaParcela(DynamicVO ppgVO, int recDesp) {
				if ("N".equals(StringUtils.getNullAsEmpty(ppgVO.asString("TIPOFIN")))) {
			        if ("R".equals(StringUtils.getNullAsEmpty(ppgVO.asString("Natureza.TIPNAT")))) {
			            return BigDecimal.valueOf(1);
			        } else if ("D".equals(StringUtils.getNullAsEmpty(ppgVO.asString("Natureza.TIPNAT")))){
			            return BigDecimal.valueOf(-1);
			        } else {
			            return BigDecimal.valueOf(recDesp);
			        }
			    }
			    return BigDecimal.valueOf(recDesp);
			}

    /**
     * Cash variant: one title per parcel with the same GNRE and independent-formula handling, but
     * every company's counter starts at 0 and titles fall on dtBaseVct, or DTENTSAI for GNRE
     * parcels flagged USARDTENTSAIGNRE, subject to the due-date-change parameter.
     */
    private void gerarFinanceiroAVista(Timestamp dtBaseVct, String provisao, int recDesp, BigDecimal codUsuLogado) throws Exception {

        BigDecimal codEmp = null, codParc = null, codParcGNRE = null, codParcFormulasParcInd = null;

        BigDecimal codCentroCustoInd = BigDecimal.ZERO;

        int desdob = 0;

        FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});

        finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");

        Collection<DynamicVO> colPP = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        Map<BigDecimal, Integer> desdobramentoPorEmpresa = new HashMap<>();

        int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
        int tipTitGNRECte = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();

        // Obtém o tipo de título de GNRE FCP ST a partir da UF do parceiro
        int tipTitGnreFcpSt = cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

        boolean temTipTitGnreFcpInt = temTipTitGnreFcpInt(colPP, tipTitGnreFcpSt);

        String exprFormula, exprFormulaDois, recDespParcIndp;

        int recDespOriginal = recDesp;
        DynamicVO ppgVO;
        for (Iterator<DynamicVO> iter = colPP.iterator(); iter.hasNext(); ) {
            ppgVO = iter.next();

            recDesp = recDespOriginal;

            codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, cabVO);

            codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);

            // Counters start at 0 regardless of PRAZO.
            if (desdobramentoPorEmpresa.get(codEmp) == null)
                desdobramentoPorEmpresa.put(codEmp, 0);

            exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
            double valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
            exprFormulaDois = "";
            double valorFormulaDois = 0;
            codParcGNRE = BigDecimal.ZERO;
            codParcFormulasParcInd = BigDecimal.ZERO;
            // A GNRE parcel without a GNRE partner produces no title.
            if (((tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST) || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt))) {
                codParcGNRE = ComercialUtils.getParceiroGNRE(cabVO);
                if (codParcGNRE.intValue() == 0)
                    continue;

            } else if (tipTitGNRECte != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                codParcGNRE = ComercialUtils.getParceiroGNRECte(cabVO);
                if (codParcGNRE.intValue() == 0)
                    continue;
            } else {
                FinderWrapper finderParcInd = new FinderWrapper("FormulaParcelasIndependentes", "this.CODUF = ? AND this.CODTIPTIT = ?", new Object[]{Integer.valueOf(cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.CODUF")), Integer.valueOf(ppgVO.asInt("CODTIPTITPAD"))});
                Collection<DynamicVO> formulaParcelasIndependentesCollection = dwfEntityFacade.findByDynamicFinderAsVO(finderParcInd);
                if (formulaParcelasIndependentesCollection != null && !formulaParcelasIndependentesCollection.isEmpty()) {
                    DynamicVO formulaParcelasIndependentes = (DynamicVO) formulaParcelasIndependentesCollection.iterator().next();
                    exprFormula = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULA"));
                    exprFormula = concatFormulaDois(exprFormula, formulaParcelasIndependentes.asString("FORMULADOIS"));
                    valorFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
                    codParcFormulasParcInd = formulaParcelasIndependentes.asBigDecimalOrZero("CODPARC");
                    codCentroCustoInd = ppgVO.asBigDecimalOrZero("CODCENCUSPAD");
                    recDespParcIndp = formulaParcelasIndependentes.asString("RECDESP");
                    recDesp = StringUtils.isEmpty(recDespParcIndp) ? recDesp : ("R".equals(recDespParcIndp) ? 1 : -1);
                    exprFormulaDois = StringUtils.trim(formulaParcelasIndependentes.asString("FORMULADOIS"));
                    if (exprFormulaDois.length() > 0) {
                        valorFormulaDois = avaliaFormula(exprFormulaDois, ppgVO.asInt("SEQUENCIA"));
                    }
                }
            }

            // Eventual company or partner (-1) and formulas worth zero produce no title.
            if (codEmp.intValue() == -1 || codParc.intValue() == -1 || (exprFormula != null && valorFormula == 0))
                continue;

            // Parcels exclusive to FCP ST are skipped unless some parcel uses the FCP ST type.
            if (!temTipTitGnreFcpInt && ppgVO.asBoolean("PARCEXCLUSIVAFCPST")) {
                continue;
            }

            desdob = desdobramentoPorEmpresa.get(codEmp).intValue();
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
            int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
            popularFinanceiroVO(finVO, ppgVO, recDespPPG, provisao, codUsuLogado, Double.valueOf(valorFormula), exprFormula);
            finVO.setProperty("DESDOBRAMENTO", String.valueOf(desdob));
            if (valorFormulaDois > 0.0) {
                finVO.setProperty("VLRGNREDOIS", BigDecimalUtil.valueOf(valorFormulaDois));
            }
            if (codParcGNRE.intValue() != 0) {
                finVO.setProperty("CODPARC", codParcGNRE);
                finVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
                if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGnreFcpSt));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
                } else {
                    finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
                }
                finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                BigDecimal vlrStFcpInt = BigDecimal.ZERO;
                if (cabVO.asBigDecimalOrZero("VLRSUBST").doubleValue() > 0.0) {
                    vlrStFcpInt = cabVO.asBigDecimalOrZero("VLRSTFCPINT");
                    if (finVO.asInt("CODTIPTIT") == tipTitGNREST) {
                        if (temTipTitGnreFcpInt && ppgVO.asInt("CODTIPTITPAD") != tipTitGnreFcpSt) {
                            finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST").subtract(vlrStFcpInt));
                        } else if (!temTipTitGnreFcpInt) {
                            finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSUBST"));
                        }
                    } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                        finVO.setProperty("VLRDESDOB", vlrStFcpInt);
                    }
                } else if (cabVO.asBigDecimalOrZero("VLRSTEXTRANOTATOT").doubleValue() > 0.0) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRSTEXTRANOTATOT"));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRSTFCPINT"));
                } else if (ppgVO.asInt("CODTIPTITPAD") == tipTitGNRECte) {
                    finVO.setProperty("VLRDESDOB", cabVO.asBigDecimalOrZero("VLRICMS"));
                } else {
                    finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                }
            } else if (codParcFormulasParcInd.intValue() != 0) {
                finVO.setProperty("CODPARC", codParcFormulasParcInd);
                finVO.setProperty("RECDESP", BigDecimal.valueOf(recDespPPG));
                finVO.setProperty("CODTIPTIT", ppgVO.asBigDecimal("CODTIPTITPAD"));
                finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
                finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(valorFormula));
                finVO.setProperty("CODCENCUS", codCentroCustoInd);
            }
            // With the central due-date parameter, a date already on the title survives only when
            // TIPALTDTVENC is "M"; otherwise every title gets dtBaseVct.
            if (paramHabilitaTipAltDtVencCentral) {
                if (!"M".equals(topVO.getProperty("TIPALTDTVENC")) || finVO.asTimestamp("DTVENC") == null) {
                    finVO.setProperty("DTVENC", dtBaseVct);
                }
            } else {
                finVO.setProperty("DTVENC", "S".equals(StringUtils.getNullAsEmpty(ppgVO.asString("USARDTENTSAIGNRE"))) ? cabVO.asTimestamp("DTENTSAI") : dtBaseVct);
            }

            // The counter is incremented before the title is created.
            desdobramentoPorEmpresa.put(codEmp, desdobramentoPorEmpresa.get(codEmp).intValue() + 1);
            atualizaTipTitArmazens(finVO);
            ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
            if (paramContaInfoFat != null && paramContaInfoFat.intValue() > 0) {
                finVO.setProperty("CODCTABCOINT", paramContaInfoFat);
            }
            dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
        }
    }

    /**
     * Sets DTVENC and DTPRAZO on param.finVO. With a navigator in the session, the date is the
     * period's current date for DESDOBRAMENTO 0 or a month offset from PRAZO; without one it is
     * the base date plus PRAZO days, then fixed-day, FIXAVENC, DTFIX and business-day rules apply.
     */
    private void calcularVencimentoAPrazo(VencimentoAPrazoParam param) throws Exception {
        NavegadorLinearVencimento nav = NavegadorLinearVencimento.getInstance();
        if (nav != null) {
            // PRAZO 60 shifts 2 months from the navigator's initial date, with the day set to
            // DIABASEVENCIMENTO capped at month length.
            Timestamp dt = param.desdobramento == 0 ? nav.getVencimentoAtual() : nav.proximoVencimento(param.ppgVO.asInt("PRAZO"));
            param.finVO.setProperty("DTPRAZO", dt);
            int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");

            // VENCNAOUTIL 0 goes through vctSegunda; other values through vencimentoDiaUtil, with
            // its flag true only for 2.
            if (vencNaoUtil == 0) // segunda-feira
                dt = ComercialUtils.vctSegunda(dt, cabVO, param.codParc);
            else
                // deve sempre utilizar um dia util para pagamento
                dt = ComercialUtils.vencimentoDiaUtil(dt, cabVO, param.codParc, vencNaoUtil == 2);
            param.finVO.setProperty("DTVENC", dt);
            ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO1: " + param.finVO.asTimestamp("DTVENC"));
        } else {
            Calendar cal = new GregorianCalendar();
            boolean utilizaVencDiasFixos =
                    MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")
                            && MGECoreParameter.getParameterAsBoolean("mgecom.acumula.vencimento.dias.fixos");

            // Calendar field 5 is DAY_OF_MONTH. Normally the date is base plus PRAZO days; when
            // accumulating, it is the last computed date plus the PRAZO difference unless
            // BASEPRAZO changed, so last date 15 Apr at PRAZO 30 and next PRAZO 60 gives 15 May.
            if (!utilizaVencDiasFixos || param.ultimaDataVencimentoCalculada == null
                    || (param.ultimaBasePrazoUtilizada != -99
                    && param.ultimaBasePrazoUtilizada != param.ppgVO.asInt("BASEPRAZO"))) {
                cal.setTimeInMillis(param.dtBaseVct.getTime());
                cal.add(5, param.ppgVO.asInt("PRAZO")); // somando com o prazo
            } else {
                cal.setTimeInMillis(param.ultimaDataVencimentoCalculada.getTime());
                cal.add(5, param.ppgVO.asInt("PRAZO") - param.ultimoPrazoUtilizado);
            }
            Timestamp dataFixaVencimento = null;
            // A session fixed date (dd/MM/yyyy) replaces the date of DESDOBRAMENTO 1 under
            // FIXAVENC, and rebases dataInicialCalcPrazo to that date minus PRAZO days.
            String strDataFixaVencimento = StringUtils.getEmptyAsNull((String) JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
            SimpleDateFormat sdf;
            if (strDataFixaVencimento != null) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                dataFixaVencimento = new Timestamp(sdf.parse(strDataFixaVencimento).getTime());
                if (param.desdobramento == 1 && "S".equals(tpvVO.asString("FIXAVENC"))) {
                    cal.setTimeInMillis(dataFixaVencimento.getTime());
                    param.diaFixo = cal.get(5);
                    Calendar calBase = new GregorianCalendar();
                    calBase.setTimeInMillis(dataFixaVencimento.getTime());
                    calBase.add(5, param.ppgVO.asInt("PRAZO") * -1); // subtraindo com o prazo
                    param.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
                }
            } else {
                // Without a fixed date the fixed day is the day just computed.
                param.diaFixo = cal.get(5);
            }
            // Calendar field 2 is MONTH, zero-based (1 is February, 2 is March); field 1 is YEAR.
            // FIXAVENC keeps later installments on the fixed day month after month.
            if (param.ppgVO.asInt("PRAZO") > 0 && "S".equals(tpvVO.asString("FIXAVENC"))) {
                // Previous month January and now March steps back to the last day of February,
                // since adding minus the day-of-month lands on the prior month's end.
                if (param.mesAnterior == 0 && cal.get(2) == 2) {
                    cal.add(5, -1 * cal.get(5));
                } else {
                    // Landing in the same month as the previous installment moves to the end of
                    // the next month.
                    if (param.mesAnterior == cal.get(2)) {
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                        cal.add(5, 1);
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                    }
                    // A fixed day above 28 in February, or 31 in any month, uses the month end:
                    // day 31 in April gives 30 April; day 30 in June stays 30 June.
                    int mesAux = cal.get(2);
                    param.ano = cal.get(1);
                    // Dia fixo inexistente no mês: usa o último dia do mês
                    if ((mesAux == 1 && param.diaFixo > 28) || param.diaFixo == 31) {
                        cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
                    } else {
                        cal.set(5, param.diaFixo);
                        cal.set(2, mesAux);
                        cal.set(1, param.ano);
                    }
                }
                // Remembers the month for the next installment's comparison.
                param.mesAnterior = cal.get(2);
            }

            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            boolean vencido = TimeUtils.compareOnlyDates(param.finVO.asTimestamp("DTVENC"), cabVO.asTimestamp("DTNEG")) < 0;
            boolean ehDevolucaoDeVenda = "D".indexOf(topVO.asString("TIPMOV")) > -1;
            boolean ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
            // Returns and complements whose current date is before DTNEG are recalculated instead
            // of taking the parcel's DTFIX.
            boolean forcaCalculoDtvencDtFix = vencido && (ehDevolucaoDeVenda || ehComplemento);

            // A parcel DTFIX is used only when the title has no date yet.
            if ((param.finVO.getProperty("DTVENC") == null && param.ppgVO.getProperty("DTFIX") != null) && !forcaCalculoDtvencDtFix) {
                param.finVO.setProperty("DTVENC", param.ppgVO.getProperty("DTFIX"));
                ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
                ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO2: " + param.finVO.asTimestamp("DTVENC"));
            } else if (param.ppgVO.asInt("PRAZO") > 0) {
                // The fixed-days rule clears DTVENC and moves the date to the partner's payment
                // days; the postpone parameter chooses the variant.
                if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
                    param.finVO.setProperty("DTVENC", null);
                    if (MGECoreParameter.getParameterAsBoolean("mgecom.posterga.vencimento.dias.fixos")) {
                        ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal);
                    } else {
                        ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal, false);
                    }
                }
                // DTPRAZO keeps the date before the business-day shift, DTVENC gets the shifted
                // one below.
                param.finVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));
                int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");
                if (vencNaoUtil == 0) // segunda-feira
                    cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()), cabVO, param.codParc).getTime());
                else
                    // deve sempre utilizar um dia util para pagamento
                    cal.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(cal.getTimeInMillis()), cabVO, param.codParc, vencNaoUtil == 2).getTime());

            }
            if (param.finVO.getProperty("DTVENC") == null) {
                // An immediate title with base equal to negotiation and BASEPRAZO below 1 falls on
                // the negotiation date; otherwise the calculated date without time.
                if (param.desdobramento == 0 && param.vctNegoc && param.ppgVO.asInt("BASEPRAZO") < 1) {
                    param.finVO.setProperty("DTVENC", param.dtNeg);
                } else {
                    param.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
                }
            }
            ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
            ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.calcularVencimentoAPrazo.param.finVO3: " + param.finVO.asTimestamp("DTVENC"));
        }
    }

	/**
	 * Recalcula o vencimento dos financeiros da nota quando algum deles vence
	 * antes da data base informada.
	 * 
	 * @param dtBaseVencto data base de vencimento
	 * @throws Exception
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception {
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);

		if (c != null) {
			CentralFinanceiro.NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// Titles of the note's company and partner, excluding GNRE and special titles, in due-date
		// order.
		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);

		boolean recalcularVencimento = false;
		for (PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);

			// Recalculation happens only when at least one title falls before the base date.
			if (dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}

		if (!recalcularVencimento)
			return;

		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// Titles (by DTVENC) and parcels (by PRAZO) pair by position, so their counts must match.
		if (parcelasPagamentos.size() != financeirosEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02800", new Exception("N\u00e3o \u00e9 poss\u00edvel recalcular o vencimento dos financeiros. A quantidade de t\u00edtulos da nota \u00e9 diferente da quantidade de parcelas do Tipo de Negocia\u00e7\u00e3o."));
		}

		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();

		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		CentralFinanceiro.VencimentoAPrazoParam param = null;

		if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			param = new CentralFinanceiro.VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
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

			finVO.setProperty("DTVENC", null);
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				// Cash negotiations place every title on the base date.
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				try {
					// A DESDOBRAMENTO that is not a number keeps the previous value.
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO")).intValue();
				} catch (Exception exception) {
				}
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}
			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Fixa o vencimento dos financeiros da nota de destino (recem criada) de
	 * acordo com os financeiros da nota de origem. Necessario quando o tipo de
	 * negociacao possui "Vencimento Pre-Fixado no Pedido".
	 * 
	 * @throws Exception
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// Origin titles are those of oldCabVO, copied positionally onto the new note's titles.
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);

		if (finOrigEntities.isEmpty())
			return;

		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		if (finDestEntities.isEmpty())
			return;

		// Verifica se o total de financeiros de origem e de destino
		// sao iguais, para garantir a sincronizacao
		if (finOrigEntities.size() != finDestEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02801", new Exception("N\u00e3o foi poss\u00edvel fixar as parcelas para o faturamento do documento " + this.oldCabVO.asBigDecimal("NUNOTA") + ", pois o tipo de negocia\u00e7\u00e3o possui \"Vencimento Pr\u00e9-Fixado no Pedido\" e a quantidade de parcelas dos documentos (Origem -> Destino) \u00e9 diferente."));
		}

		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();

		PersistentLocalEntity finOrigEntity;
		PersistentLocalEntity finDestEntity;
		DynamicVO finOrigVO;
		DynamicVO finDestVO;
		// Padroniza a data de vencimento para os financeiros
		// ou preenche a respectiva colecao de financeiros. Esta colecao
		// tera os financeiros que estao com data vencida e estes
		// financeiros serao recalculados para vencer na data base.
		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();
		// Sentinel meaning no numeric DESDOBRAMENTO was seen; it becomes 0 below.
		int menorDesdobramento = 999999999;
		while (itOrig.hasNext() && itDest.hasNext()) {
			finOrigEntity = itOrig.next();
			finDestEntity = itDest.next();
			finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
			finDestVO = (DynamicVO) finDestEntity.getValueObject();

			// pega o menor desdobramento
			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO")).intValue();

				if (desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}

			} catch (Exception e) {
				/* Nao ha problema */ }

			// Padroniza a data de vencimento
			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));

				finDestEntity.setValueObject((EntityVO) finDestVO);
			}

			if (this.paramRecalcularDtVencParcelasVencidas) {

				// Obtem somente as datas e remove as horas e os minutos
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				// Due is compared with DTFATUR or, without it, the current date.
				Timestamp dtFatur = (cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow()));

				if (dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}

		// Recalcula os financeiros vencidos de acordo com a data de vencimento
		// base da nota de destino
		recalcularVencimento(finVencidosEntities, menorDesdobramento == 999999999 ? 0 : menorDesdobramento);
	}

	/**
	 * Recalcula o vencimento dos financeiros vencidos.
	 * 
	 * @param finVencidosEntities
	 * @param desdobInicial
	 * @throws Exception
	 */
	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {

		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
        GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
        // Registers the period navigator if the negotiation has one, before dating the merged
        // title.
        if (c != null) NavegadorLinearVencimento.registry(c,baseVO.asInt("DIABASEVENCIMENTO"));
        
		if (this.paramRecalcularDtVencParcelasVencidas && !finVencidosEntities.isEmpty()) {
			// Se houver mais de 1 financeiro os agrupa
			DynamicVO finVO = null;
			// Several due titles are merged into the first one before re-dating.
			if (finVencidosEntities.size() > 1) {
				finVO = agruparFinanceiros(finVencidosEntities);
			} else {
				PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
				finVO = (DynamicVO) finEntity.getValueObject();
			}

			Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(this.cabVO);

			finVO.setProperty("DTVENC", null);
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
				finder.setOrderBy("this.PRAZO");
				Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// The lowest-PRAZO parcel is the template for the merged title's date.
				DynamicVO ppgVO = parcelasPagamentos.iterator().next();
				CentralFinanceiro.VencimentoAPrazoParam param = new CentralFinanceiro.VencimentoAPrazoParam();
				Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
				param.dtBaseVct = dtBaseVencto;
				param.dtNeg = dtNeg;
				param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
				param.parcVO = cabVO.asDymamicVO("Parceiro");
				param.dataInicialCalcPrazo = param.dtBaseVct;
				param.dtBaseVct= ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = cabVO.asBigDecimal("CODPARC");
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			// The entity is fetched again by NUFIN so the re-dated value object is saved.
			PersistentLocalEntity finEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.asBigDecimal("NUFIN") });

			finEntity.setValueObject((EntityVO) finVO);

			// Titles now sharing a due day are merged, then all are renumbered from desdobInicial.
			agruparFinanceirosPorVencimento();

			ajustarDesdobramento(desdobInicial);
		}
	}

	/**
	 * Agrupa os financeiros da colecao num unico financeiro. Os financeiros que
	 * serao agrupados, serao removidos fisicamente do banco de dados. O primeiro
	 * financeiro da colecao sera o que ira receber os valores dos demais. Os
	 * impostos digitados do receptor serao apagados e os impostos gerados
	 * novamente.
	 * 
	 * @param financeirosEntities
	 * @return o financeiro receptor
	 * @throws Exception
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		// The first title in the collection, by due date, receives the others' values.
		PersistentLocalEntity finReceptorEntity = it.next();
		DynamicVO finReceptorVO = (DynamicVO) finReceptorEntity.getValueObject();

		// Remove os impostos do financeiro receptor
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);

		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;

		// Monta a lista dos campos financeiros, para facilitar a soma
		// destes campos
		String[] camposFinanceiro = buildCamposFinanceiro();

		while (it.hasNext()) {
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO) finDoadorEntity.getValueObject();

			somarValor(finReceptorVO, finDoadorVO, camposFinanceiro);

			finDoadorEntity.remove();
		}

		// Fee and taxes are recomputed on the summed amounts.
		calcularTaxaBoleta(finReceptorVO, finReceptorVO.asInt("RECDESP"));
		gerarImpostosNoFinanceiro(finReceptorVO);

		finReceptorEntity.setValueObject((EntityVO) finReceptorVO);

		return finReceptorVO;
	}

	/**
	 * O método agrupa os titulos da nota com base no vencimento de todos os
	 * titulos que possuirem a mesma data.
	 */
	private void agruparFinanceirosPorVencimento() throws Exception {
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);

		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap();

		for (PersistentLocalEntity finCorrenteEntity : finEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();

			// Time is cleared so titles on the same calendar day share one key.
			Timestamp dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));

			// O valor do timestamp em milisegundos é o suficiente para juntar os registros pela data de vencimento.
			BigDecimal chave = BigDecimal.valueOf(dtVencCorrente.getTime());

			ArrayList financeiros = null;

			if (financeirosPorVencimento.containsKey(chave)) {
				financeiros = financeirosPorVencimento.get(chave);
			} else {
				financeiros = new ArrayList();
				financeirosPorVencimento.put(chave, financeiros);
			}

			financeiros.add(finCorrenteEntity);
		}

		Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BigDecimal, ArrayList> entry = it.next();

			ArrayList financeiros = entry.getValue();

			// Single titles stay; groups are processed in no defined order.
			if (financeiros.size() <= 1) {
				continue;
			}

			agruparFinanceiros(financeiros);
		}

	}

	/**
	 * Percorre os financeiros destino e ajusta o desdobramento de acordo com o
	 * numero inicial informado. A ordem dos financeiros leva em consideracao a
	 * clausula ORDER BY DTVENC, ou seja, conforme a coluna DTVENC sera
	 * desdobrado o financeiro. O numero inicial informado sera o valor de
	 * desdobramento do primeiro financeiro, e sera incrementado em 1 a cada
	 * financeiro encontrado.
	 * 
	 * @param desdobInicial
	 * @throws Exception
	 */
	private void ajustarDesdobramento(int desdobInicial) throws Exception {
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		// Starting at 2 with three titles gives DESDOBRAMENTO "2", "3", "4".
		for (PersistentLocalEntity finCorrenteEntity : finDestEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();

			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO) finCorrenteVO);
		}
	}

	/**
	 * Soma ao financeiro receptor o valor de cada campo informado do financeiro
	 * doador, arredondando o resultado para 2 casas decimais.
	 * 
	 * @param receptorVO
	 * @param doadorVO
	 * @param campos
	 * @throws Exception
	 */
	private void somarValor(DynamicVO receptorVO, DynamicVO doadorVO, String[] campos) throws Exception {

		for (String campo : campos) {
			// Missing values count as zero on both sides.
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(
				doadorVO.asBigDecimalOrZero(campo),
				BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}

	/**
	 * Remove todos os impostos do financeiro que tenham
	 * <code>DIGITADO = 'S'</code> e <code>NUFIN = nuFin</code>
	 * 
	 * @param nuFin
	 * @throws Exception
	 */
	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ? and this.DIGITADO = 'S'", new Object[] { nuFin });
		this.dwfEntityFacade.removeByCriteria(finder);
	}

	/**
	 * Obtem todos os financeiros das notas destino, que estão sendo inseridas ou
	 * alteradas. A nota destino sera informada pelo parametro
	 * <code>cabVO</code>. Os financeiros das respectivas notas origens serao
	 * ignorados.
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

		FinderWrapper finderDest = getFinderFinanceirosNota(cabVO, codTipTitGnre);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderDest);
	}

	/**
	 * Obtem todos os financeiros das notas destino, que estão sendo inseridas ou
	 * alteradas. A nota destino sera informada pelo parametro
	 * <code>cabVO</code>. Os financeiros das respectivas notas origens serao
	 * ignorados.
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Collection<DynamicVO> getFinanceirosNotaVO(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
		
    	FinderWrapper finderDest = getFinderFinanceirosNota(cabVO, codTipTitGnre);
    	return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderDest);
	}

	/**
	 * Arguments must follow the order of the ? marks: note, company, partner, GNRE type twice,
	 * partner. A zero GNRE type keeps all titles; otherwise titles of that type and of the partner
	 * state's FCP ST type are excluded.
	 */
	private static FinderWrapper getFinderFinanceirosNota(DynamicVO cabVO, BigDecimal codTipTitGnre) {
		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR (this.CODTIPTIT <> ? AND NOT EXISTS (SELECT 1 FROM TGFPAR PAR, TSICID CID, TSIUFS UFS WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF AND this.CODTIPTIT = nullValue(UFS.TIPTITGNREFCPST,-1)))) ");
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
				
		FinderWrapper finderDest = new FinderWrapper("Financeiro", where.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), codTipTitGnre, codTipTitGnre, cabVO.asBigDecimal("CODPARC") });
		finderDest.setOrderBy("DTVENC");
		return finderDest;
	}

	/**
	 * Método responsável por montar a lista de colunas do financeiro que serão
	 * somadas ao agrupar financeiros.
	 * 
	 * @return String[] com a lista de campos do financeiro.
	 * @throws Exception
	 */
	private String[] buildCamposFinanceiro() throws Exception {
		// Fourteen value fields are summed; taxes are left out because agruparFinanceiros
		// regenerates them.
		String listaDeCamposParaAgrupar = "VLRDESDOB,VLRJURO,VLRDESC,VLRMULTA,CARTAODESC,DESPCART,VLRVENDOR,VLRJURONEGOC,VLRMULTANEGOC,VLRJUROLIB,VLRMULTALIB,VLRVARCAMBIAL,VLRJUROEMBUT,VLRMULTAEMBUT";
		return listaDeCamposParaAgrupar.split(",");
	}

	private void inicializaParametros() throws Exception {
		// BigDecimal parameter
		this.paramCodTipoTituloComp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();
		this.paramContaPadraoFinanceiro = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro")).intValue();

		// Bool parameter
		this.paramAvisarFornecDebito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.fornecedor.com.debito");
		this.paramAvisarClienteCredito = (Boolean) MGECoreParameter.getParameter("com.usa.avisar.cliente.com.credito");
		this.paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
		this.paramHabilitaTipAltDtVencCentral = (Boolean) MGECoreParameter.getParameter("com.habilita.tipo.alteracao.data.vencimento.central");
		this.paramGerarImpostosNoFinanceiro = (Boolean) MGECoreParameter.getParameter("com.gerar.impostos.financeiro");
		this.paramConsideraImpRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
		this.paramRecalcFinAoDigitarImp = MGECoreParameter.getParameterAsBoolean("mge.core.recalcula.fin.ao.digitar.imp");
		this.paramReterImpostosParceiroNota = ((Boolean) MGECoreParameter.getParameter("mgefin.reter.impostos.apenas.parceiro.nota"));

		// Both retention parameters on: without a ServiceContext construction fails, with one the
		// status is set to 2 with the message and construction continues.
		if (this.paramConsideraImpRetidoNota && this.paramGerarImpostosNoFinanceiro) {
			ServiceContext sc = ServiceContext.getCurrent();
			String msgDuplicidadeRetencaoImpostos = "Erro de configuração! Os parâmetros CONSIMPRETNOTA e GERIMPOSTO estão ligados. Assim haverá retenção de impostos em duplicidade (na nota e no financeiro). Para evitar a retenção dupla, desligue um dos parâmetros de acordo com sua necessidade.";

			if (null == sc) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02802", new IllegalStateException(msgDuplicidadeRetencaoImpostos));
			} else {
				sc.setStatus(2);
				sc.setStatusMessage(msgDuplicidadeRetencaoImpostos);
			}
		}

		// The default account's bank is cached; a missing account aborts construction.
		if (this.paramContaPadraoFinanceiro != 0) {
			try {
				DynamicVO contaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { BigDecimalUtil.valueOf(this.paramContaPadraoFinanceiro) });
				this.paramCodBcoPadrao = contaVO.asInt("CODBCO");
			} catch (FinderException e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02803", new IllegalStateException("A Conta Padrão do Financeiro não existe: " + this.paramContaPadraoFinanceiro));
			}
		} else {
			this.paramCodBcoPadrao = 0;
		}

		this.paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		this.paramUsaProcFormulaPPG = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.parcelas.fin");
		this.paramRecalcularDtVencParcelasVencidas = MGECoreParameter.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.no.faturamento");
		this.paramTipoBaseImpostoRetidoFinanceiro = MGECoreParameter.getParameterAsInt("com.tipo.base.imposto.retido.financeiro");
		this.paramConsiderarCrProjNatDaParcelaTipoTitulo = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("considerar.cr.proj.nat.da.parcela.tipo.titulo"));
	}

	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado) throws Exception {
		// Shorthand without a formula value; the fuller form evaluates the formula itself.
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null);
	}

	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula) throws Exception {
		popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado, null, null);

	}

	/**
	 * Fills a title from header and parcel: identity fields, partner and contact, currency,
	 * RECDESP, ORIGEM "E"; then inherits type, nature, cost centre, project, bank, history,
	 * account and possibly due date from a title with the same parcel sequence, or uses the
	 * parcel's defaults. Ends with SEQUENCIA, negated for formulas, and VLRDESDOB and VLRVENDOR as
	 * PERCENTUAL of the formula or note.
	 */
	private void popularFinanceiroVO(DynamicVO finVO, DynamicVO ppgVO, int recDesp, String provisao, BigDecimal codUsuLogado, Double valorDesdobFormula, String formula) throws Exception {

		finVO.setProperty("NUNOTA", this.cabVO.getProperty("NUNOTA"));
		finVO.setProperty("CODEMP", ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO));
		finVO.setProperty("NUMNOTA", this.cabVO.getProperty("NUMNOTA"));
		finVO.setProperty("SERIENOTA", this.cabVO.getProperty("SERIENOTA"));
		finVO.setProperty("DTNEG", this.cabVO.getProperty("DTNEG"));

		// Only fills these when the default value object left them empty.
		if (finVO.getProperty("CODCENCUS") == null) {
			finVO.setProperty("CODCENCUS", this.cabVO.getProperty("CODCENCUS"));
		}

		if (finVO.getProperty("CODNAT") == null) {
			finVO.setProperty("CODNAT", this.cabVO.getProperty("CODNAT"));
		}

		if (finVO.getProperty("CODPROJ") == null) {
			finVO.setProperty("CODPROJ", this.cabVO.getProperty("CODPROJ"));
		}

		if (null == this.cabVO.getProperty("DTENTSAI")) {
			finVO.setProperty("DTENTSAI", null);
		} else {
			finVO.setProperty("DTENTSAI", this.cabVO.getProperty("DTENTSAI"));
		}

		finVO.setProperty("DHMOV", ComercialUtils.buscarDHMOV(this.cabVO.asTimestamp("DTMOV"), this.cabVO.asBigDecimal("HRMOV")));

		if (!"D".equals(ppgVO.asString("TIPOPAR"))) {
			finVO.setProperty("CODPARC", ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO));
		} else {
			finVO.setProperty("CODPARC", this.cabVO.getProperty("CODPARC"));
		}

		// The note's contact is kept only for the note's own partner.
		if (finVO.asInt("CODPARC") == this.cabVO.asInt("CODPARC")) {
			finVO.setProperty("CODCONTATO", this.cabVO.getProperty("CODCONTATO"));
		} else {
			finVO.setProperty("CODCONTATO", null);
		}

		finVO.setProperty("CODTIPOPER", this.cabVO.getProperty("CODTIPOPER"));
		finVO.setProperty("DHTIPOPER", this.cabVO.getProperty("DHTIPOPER"));
		finVO.setProperty("CODVEND", this.cabVO.getProperty("CODVEND"));

		if (!"S".equals(this.topVO.asString("SEMMOEDAFIN"))) {
			finVO.setProperty("CODMOEDA", this.cabVO.getProperty("CODMOEDA"));
			finVO.setProperty("VLRMOEDA", this.cabVO.getProperty("VLRMOEDA"));
		}

		finVO.setProperty("ORDEMCARGA", this.cabVO.getProperty("ORDEMCARGA"));
		finVO.setProperty("NUMCONTRATO", this.cabVO.getProperty("NUMCONTRATO"));
		// TIPMARCCHEQ is "I" for receivables or TIPMOV "D", else "A".
		if (recDesp == 1 || "D".equals(this.cabVO.asString("TIPMOV"))) {
			finVO.setProperty("TIPMARCCHEQ", "I");
		} else {
			finVO.setProperty("TIPMARCCHEQ", "A");
		}

		finVO.setProperty("CODUSU", codUsuLogado);
		finVO.setProperty("PROVISAO", provisao);

		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		// RECDESP stays only for status "L", provision not "N" or PDV web; an unconfirmed note
		// with provision "N" gets 0.
		if ("L".equals(this.cabVO.asString("STATUSNOTA")) || !"N".equals(provisao) || isFromPDVWeb) {
			finVO.setProperty("RECDESP", BigDecimal.valueOf(recDesp));
		} else {
			finVO.setProperty("RECDESP", BigDecimal.ZERO);
		}

		finVO.setProperty("ORIGEM", "E");
		// TIPMOV "4" always uses the header's nature, cost centre and project.
		if ("4".equals(this.cabVO.asString("TIPMOV"))) {
			finVO.setProperty("CODNAT", this.cabVO.getProperty("CODNAT"));
			finVO.setProperty("CODCENCUS", this.cabVO.getProperty("CODCENCUS"));
			finVO.setProperty("CODPROJ", this.cabVO.getProperty("CODPROJ"));
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO financeiroVO = null;
		// Source title: same absolute sequence in the current note, then in the origin note when
		// umaNotaPorPedido holds, then among titles just deleted.
		if (ppgVO.asInt("SEQUENCIA") != 0) {
			StringBuffer where = new StringBuffer();
			where.append(" this.NUNOTA = ? ");
			where.append(" AND this.NUNOTA <> 0 ");
			where.append(" AND this.NUFIN > 0 ");
			where.append(" AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
			where.append(" AND ABS(this.SEQUENCIA) = ?");
			FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { this.cabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs() });
			Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinder);

			// Sem financeiro na nota atual, busca pelo NUNOTA da nota de origem
			if (financeiros.isEmpty() && this.oldCabVO != null && this.umaNotaPorPedido) {
				FinderWrapper financeiroFinderPed = new FinderWrapper("Financeiro", where.toString(), new Object[] { this.oldCabVO.getProperty("NUNOTA"), ppgVO.asBigDecimal("SEQUENCIA").abs() });
				financeiros = entityFacade.findByDynamicFinderAsVO(financeiroFinderPed);
			}

			if (!financeiros.isEmpty()) {
				financeiroVO = (DynamicVO) financeiros.iterator().next();
			}

			if (financeiroVO == null && (this.financeirosExcluidos != null) && (!this.financeirosExcluidos.isEmpty())) {
				financeiroVO = (DynamicVO) this.financeirosExcluidos.get(this.cabVO.getProperty("NUNOTA") + "_" + ppgVO.asBigDecimal("SEQUENCIA").abs());
			}
		}

		if (financeiroVO != null) {

			// Duplicating a note whose source title used the compensation type takes the parcel's
			// default type instead.
			BigDecimal tipTitComp = new CompensacaoDevolucaoHelper().getCodtipTitCompensacao(this.cabVO.asString("TIPMOV"));
			if ((JapeSession.getProperty("Cabecalho.nunota.duplicando") != null) && (financeiroVO.getProperty("CODTIPTIT") != null) && (tipTitComp.intValue() > 0) && (tipTitComp.compareTo(financeiroVO.asBigDecimal("CODTIPTIT")) == 0)) {
				finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
			} else {
				finVO.setProperty("CODTIPTIT", financeiroVO.getProperty("CODTIPTIT"));
			}

			finVO.setProperty("CODNAT", financeiroVO.getProperty("CODNAT"));
			finVO.setProperty("CODCENCUS", financeiroVO.getProperty("CODCENCUS"));
			finVO.setProperty("CODPROJ", financeiroVO.getProperty("CODPROJ"));

			finVO.setProperty("CODBCO", financeiroVO.getProperty("CODBCO"));
			finVO.setProperty("HISTORICO", financeiroVO.getProperty("HISTORICO"));
			if (financeiroVO.asInt("CODCTABCOINT") != 0) {
				finVO.setProperty("CODCTABCOINT", financeiroVO.getProperty("CODCTABCOINT"));
			}

			// During duplication, listed fields among the six copied ones are cleared.
			boolean paramLimpaCamposDuplicacaoCentral =
					StringUtils.isNotEmpty(MGECoreParameter.getParameterAsString("com.lista.campos.limpa.duplica.nota"));
			if (paramLimpaCamposDuplicacaoCentral
					&& (JapeSession.getProperty("Cabecalho.nunota.duplicando") != null))
			{
				List<String> campos =
						Arrays.asList(MGECoreParameter.getParameterAsString("com.lista.campos.limpa.duplica.nota").toUpperCase().split(","));
				for (String s : campos) {
					String campo = com.meldaria.util.StringUtils.trim(s);
					if ("CODNAT,CODCENCUS,CODPROJ,CODBCO,CODCTABCOINT,HISTORICO".contains(campo)) {
						finVO.setProperty(campo, null);
					}
				}
			}

			// TIPALTDTVENC "R" recalculates, "M" keeps, otherwise the session flag decides.
			boolean recalcularVenc = false;
			if ("R".equals(topVO.getProperty("TIPALTDTVENC"))) {
				recalcularVenc = true;
			} else if ("M".equals(topVO.getProperty("TIPALTDTVENC"))) {
				recalcularVenc = false;
			} else {
				recalcularVenc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento", Boolean.FALSE);
			}

			// DIGVENDA "1" or "2" keeps a source due date not before DTNEG unless recalculation
			// was chosen.
			if ("1-2".indexOf(StringUtils.getNullAsEmpty(ppgVO.asString("DIGVENDA"))) >= 0) {
				if (financeiroVO.getProperty("DTVENC") != null && financeiroVO.asTimestamp("DTVENC").compareTo(this.cabVO.asTimestamp("DTNEG")) >= 0 && !recalcularVenc) {
					finVO.setProperty("DTVENC", financeiroVO.getProperty("DTVENC"));
				}

			}
		} else if (!"4".equals(this.cabVO.asString("TIPMOV"))) {
			// Without a source title, parcel defaults apply, except for TIPMOV "4"; returns may
			// use the devolution nature parameter.
			finVO.setProperty("CODNAT", ppgVO.getProperty("CODNATPAD"));
			finVO.setProperty("CODCENCUS", ppgVO.getProperty("CODCENCUSPAD"));
			finVO.setProperty("CODPROJ", ppgVO.getProperty("CODPROJPAD"));

			finVO.setProperty("CODTIPTIT", ppgVO.getProperty("CODTIPTITPAD"));
			finVO.setProperty("CODBCO", ppgVO.getProperty("CODBCOPAD"));

			BigDecimal natDevolucao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas"));
			if ("D".equals(this.cabVO.asString("TIPMOV")) && natDevolucao.intValue() != 0) {
				finVO.setProperty("CODNAT", natDevolucao);
			}
		}

		ComercialUtils.inicializaCODCTABCOINT(finVO, this.cabVO, ppgVO);

		String exprFormula = null;
		if (formula != null) {
			exprFormula = formula;
		} else {
			exprFormula = StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA"));
		}

		if (exprFormula != null) {
			if (valorDesdobFormula == null) {
				valorDesdobFormula = avaliaFormula(exprFormula, ppgVO.asInt("SEQUENCIA"));
			}

			// Formula titles get negative SEQUENCIA and formula × PERCENTUAL / 100: formula 200 at
			// 50% gives 100.
			finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA")) * -1));

			finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobFormula.doubleValue() * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
		} else {
			finVO.setProperty("SEQUENCIA", BigDecimal.valueOf(Math.abs(ppgVO.asInt("SEQUENCIA"))));

			// Note 1000 with 100 of third-party items at 30% gives 270.00, truncated or rounded
			// per settings.
			if (isTruncarParcelas()) {
				finVO.setProperty("VLRDESDOB", com.meldaria.util.BigDecimalUtil.truncate((this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)) * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
			}

			finVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(this.cabVO.asDouble("VLRVENDOR") * ppgVO.asDouble("PERCENTUAL") / 100.0D, 2));
		}

		// A header contact overwrites the title's; ajustarFinanceiroVO clears it again for other
		// partners.
		if (this.cabVO.getProperty("CODCONTATO") != null) {
			finVO.setProperty("CODCONTATO", this.cabVO.getProperty("CODCONTATO"));
		}
	}

    // Ajusta os dados do financeiroVO conforme os dados do cabeçalho e regras definidas pela empresa
    private void ajustarFinanceiroVO(DynamicVO financeiroVO, DynamicVO configuracaoTipoOperacao,
            int recDesp, String provisao, BigDecimal codUsuLogado)
            throws Exception, Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        //Grava a % de cubagem, caso exista a mesma
        if (ComercialUtils.temM2()) {
            // M2 share: title value over note value times total volume, 6 places; 250 of 1000 with
            // volume 40 gives 10.
            JdbcWrapper jdbc = null;
            try {
                jdbc = dwfFacade.getJdbcWrapper();

                NativeSql nativeSql = new NativeSql(jdbc);
                nativeSql.appendSql("SELECT SUM(ITE.QTDNEG * CASE WHEN PRO.M3 IS NULL THEN 0 ELSE PRO.M3 END) ");
                nativeSql.appendSql("FROM TGFITE ITE ");
                nativeSql.appendSql(", TGFPRO PRO ");
                nativeSql.appendSql("WHERE ITE.NUNOTA = ? ");
                nativeSql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                nativeSql.appendSql("AND ITE.SEQUENCIA > 0 ");

                nativeSql.addParameter(financeiroVO.getProperty("NUNOTA"));

                ResultSet rset = nativeSql.executeQuery();
                if (rset.next()) {
                    if (rset.getDouble(1) == 0d) {
                        financeiroVO.setProperty("M2", BigDecimal.ZERO);
                    } else {
                        financeiroVO.setProperty("M2", BigDecimalUtil.getRounded(
                                (financeiroVO.asDouble("VLRDESDOB")
                                        / cabVO.asDouble("VLRNOTA")) * rset.getDouble(1), 6));
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        // A negative vendor value is stored as zero.
        if (financeiroVO.asDouble("VLRVENDOR") < 0) {
            financeiroVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
        }

        // Se o financeiro não tiver um banco definido e C.F. padrão for encontrada, os dados dele são usados no financeiroVO.
        if (financeiroVO.asInt("CODCTABCOINT") == 0 && this.paramContaPadraoFinanceiro != 0) {
            financeiroVO.setProperty("CODCTABCOINT", BigDecimalUtil.valueOf(this.paramContaPadraoFinanceiro));
            financeiroVO.setProperty("CODBCO", BigDecimalUtil.valueOf(this.paramCodBcoPadrao));
        }
        DynamicVO ctaBancVO = null;
        // Missing accounts are tolerated; an exclusive account of another company aborts.
        try {
            ctaBancVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ContaBancaria", new Object[]{financeiroVO.asBigDecimalOrZero("CODCTABCOINT")});
            if ("S".equals(ctaBancVO.asString("EXCLUSIVA")) && ctaBancVO.asInt("CODEMP") != financeiroVO.asInt("CODEMP")) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR
                        , "CORE_E02804"
                        , new IllegalStateException(String.format("A conta %s, é exclusiva da empresa %s."
                                , ctaBancVO.asBigDecimal("CODCTABCOINT")
                                , ctaBancVO.asInt("CODEMP"))));
            }
        } catch (FinderException e) {
            //Do nothing, ctaBancVO continua nulo.
        }

        // A due date before DTNEG throws, except purchases (C or O) with cash subtype whose date
        // equals DTFATUR, which move to DTNEG.
        if (TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC"),
                financeiroVO.asTimestamp("DTNEG")) < 0) {
            DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            if ("C".equals(cabVO.asString("TIPMOV")) || "O".equals(cabVO.asString("TIPMOV"))) {
                // se a data de vcto caiu no dia do faturamento da nota atribui a data de negociação como vencimento (D+0)
                if (TimeUtils.compareOnlyDates(financeiroVO.asTimestamp("DTVENC")
                        , cabVO.asTimestamp("DTFATUR")) == 0 && "1".equals(tipoNegociacaoVO.asString("SUBTIPOVENDA"))) {
                    financeiroVO.setProperty("DTVENC", financeiroVO.getProperty("DTNEG"));
                } else
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                            "CORE_E02805", new IllegalStateException(
                                    "A data de vencimento deve ser maior ou igual a data de negociação."));
            } else
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E02805", new IllegalStateException(
                                "A data de vencimento deve ser maior ou igual a data de negociação."));
        }

        // Defaults are read from the second argument, which callers pass the parcel.
        BigDecimal codCenCusPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODCENCUSPAD");
        BigDecimal codNatPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODNATPAD");
        BigDecimal codProjPad = configuracaoTipoOperacao.asBigDecimalOrZero("CODPROJPAD");

        //se informado um CR OU NAT OU PROJ NÃO nulo preenche de acordo com o chegar na classe
        //senão preenche com o valor do cabeçalho da nota
        boolean crOuProjOuNatVazio = codCenCusPad.compareTo(BigDecimal.ZERO) == 0
                || codNatPad.compareTo(BigDecimal.ZERO) == 0
                || codProjPad.compareTo(BigDecimal.ZERO) == 0;

        // The loop runs at most twice: with a listed title type and a zero default, the first pass
        // only marks the attempt and the second fills zeros from the header. Defaults CR 10, NAT
        // 0, PROJ 5 give CR 10, header nature, PROJ 5.
        boolean resolveuDica = false;
        boolean tentouPelaConfiguracao = false;
        boolean usaCRProjNatDoCab = MGECoreParameter.getParameterAsBoolean("com.usa.cr.prj.nat.nota");

        boolean deveConsiderarCrProjNat = considerarCrProjNatDaParcelaTipoTitulo(configuracaoTipoOperacao.asBigDecimal("CODTIPTITPAD"));

        while (resolveuDica == false) {

            if (deveConsiderarCrProjNat) {
                if (crOuProjOuNatVazio) {
                    if (tentouPelaConfiguracao) {
                        this.preencheCrProjetoNatureza(financeiroVO
                                , (codCenCusPad.compareTo(BigDecimal.ZERO) != 0 ? codCenCusPad : cabVO.asBigDecimalOrZero("CODCENCUS"))
                                , (codNatPad.compareTo(BigDecimal.ZERO) != 0 ? codNatPad : cabVO.asBigDecimalOrZero("CODNAT"))
                                , (codProjPad.compareTo(BigDecimal.ZERO) != 0 ? codProjPad : cabVO.asBigDecimalOrZero("CODPROJ")));
                        resolveuDica = true;
                    } else {
                        tentouPelaConfiguracao = true;
                    }
                } else {
                    this.preencheCrProjetoNatureza(financeiroVO, codCenCusPad, codNatPad, codProjPad);
                    resolveuDica = true;
                }
            } else {
                tentouPelaConfiguracao = true;
                resolveuDica = true;

                //Se for config da CONFIGURACOES a precedencia é CR PROJ e NAT DA NOTA
                if (usaCRProjNatDoCab) {
                    //CR PROJ NAT DA NOTA
                    this.preencheCrProjetoNatureza(financeiroVO, cabVO.asBigDecimalOrZero("CODCENCUS"), cabVO.asBigDecimalOrZero("CODNAT"), cabVO.asBigDecimalOrZero("CODPROJ"));
                } else {
                    // Not listed and header precedence off: defaults are used, falling back to the
                    // header for zeros.
                    if (crOuProjOuNatVazio) {
                        this.preencheCrProjetoNatureza(financeiroVO
                                , (codCenCusPad.compareTo(BigDecimal.ZERO) != 0 ? codCenCusPad : cabVO.asBigDecimalOrZero("CODCENCUS"))
                                , (codNatPad.compareTo(BigDecimal.ZERO) != 0 ? codNatPad : cabVO.asBigDecimalOrZero("CODNAT"))
                                , (codProjPad.compareTo(BigDecimal.ZERO) != 0 ? codProjPad : cabVO.asBigDecimalOrZero("CODPROJ")));

                    } else {
                        // Preenche os CRs passados pela ConfiguracaoTipoOperacao
                        this.preencheCrProjetoNatureza(financeiroVO, codCenCusPad, codNatPad, codProjPad);
                    }
                }
            }


        }

        // DTALTER is always now; DTVENCINIC keeps the first due date ever set.
        financeiroVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

        if (financeiroVO.getProperty("DTVENCINIC") == null) {
            financeiroVO.setProperty("DTVENCINIC", financeiroVO.getProperty("DTVENC"));
        }

        // Fee before taxes, since an embedded fee raises VLRDESDOB and the tax shares follow it.
        this.calcularTaxaBoleta(financeiroVO, recDesp);

        this.gerarImpostosNoFinanceiro(financeiroVO);
        // VLRMOEDA is copied from the header regardless of SEMMOEDAFIN.
        financeiroVO.setProperty("VLRMOEDA", cabVO.getProperty("VLRMOEDA"));

        if (financeiroVO.asInt("CODPARC") != cabVO.asInt("CODPARC")) {
            financeiroVO.setProperty("CODCONTATO", null);
        }
    }

    private void preencheCrProjetoNatureza(DynamicVO financeiroVO, BigDecimal valorCenCus, BigDecimal valorCodNat, BigDecimal valorCodProj) {
        financeiroVO.setProperty("CODCENCUS", valorCenCus);
        financeiroVO.setProperty("CODNAT", valorCodNat);
        financeiroVO.setProperty("CODPROJ", valorCodProj);
    }

    private boolean considerarCrProjNatDaParcelaTipoTitulo(BigDecimal codTipTitPad) throws Exception {
        // List "5, 12" with type 12 returns true; spaces around codes are ignored.
        if (codTipTitPad != null
                && StringUtils.isNotEmpty(this.paramConsiderarCrProjNatDaParcelaTipoTitulo)) {
            String[] tipTitsPermitidos = this.paramConsiderarCrProjNatDaParcelaTipoTitulo.split(",");

            for (String codTipTitAux : tipTitsPermitidos) {
                if (codTipTitAux.trim().equals(codTipTitPad.toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With the TEF admin parameter on, titles whose TPAGNFCE is "03" or "04" get the title type's
     * CODPARCTEF as partner when nonzero.
     */
    public void validaParceiro(BigDecimal nunota) throws Exception {

        boolean usaParceiroAdmFin = (Boolean) MGECoreParameter.getParameter("fin.usa.parceiro.adm.tef");

        Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{nunota}));

        Iterator ite = financeiros.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
            DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
            BigDecimal codParcTef = NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[]{financeiroVO.asBigDecimal("CODTIPTIT")});
            String tPagNfce = financeiroVO.asString("TPAGNFCE");
            boolean ehRecebimentoCartao = "03".equals(tPagNfce) || "04".equals(tPagNfce);

            if (usaParceiroAdmFin && ehRecebimentoCartao && codParcTef != null && codParcTef.signum() != 0) {
                financeiroVO.setProperty("CODPARC", codParcTef);
                persistentFinanceiro.setValueObject((EntityVO) financeiroVO);
            }
        }

    }

    public void atualizaDadosFromNota(DynamicVO cabVO) throws Exception {
        // With the note-precedence parameter on, every title of the note gets the header's cost
        // centre, nature and project.
        boolean tirarDoCabPraDaNota = (Boolean) MGECoreParameter.getParameter("com.usa.cr.prj.nat.nota");
        if (tirarDoCabPraDaNota) {
            Collection financeiros = this.dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("Financeiro", "this.NUNOTA = ? ",
                            new Object[]{cabVO.asBigDecimal("NUNOTA")}));

            Iterator ite = financeiros.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) ite.next();
                DynamicVO financeiro = (DynamicVO) financeiroEntity.getValueObject();

                financeiro.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
                financeiro.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
                financeiro.setProperty("CODPROJ", cabVO.asBigDecimal("CODPROJ"));

                financeiroEntity.setValueObject((EntityVO) financeiro);
            }
        }
    }

    // Conta os dígitos '9' consecutivos de cada grau da máscara
    private void qtdDigitosPorGrau(String mascaraSelecionada, long[] vetDigitosPorGrau) {
        int vez = 0;
        long digitosSeguidos = 0L;
        // "999.99.9999" stores 3 and 2; a run at the end of the string is not followed by a
        // separator and is not stored.
        for (int i = 0; i < mascaraSelecionada.length(); i++) {
            if (mascaraSelecionada.charAt(i) == '9') {
                digitosSeguidos++;
            } else if (digitosSeguidos > 0) {
                if (vez < vetDigitosPorGrau.length) {
                    vetDigitosPorGrau[vez] = digitosSeguidos;
                }
                vez++;
                digitosSeguidos = 0L;
            }
        }
    }

    // Verifica se há quebra no agrupamento entre a linha atual e a próxima linha do navegador
    private boolean quebra(RowSet.RowSetNavigator queTotal, boolean eol, boolean eof) throws Exception {
        // eof always breaks without moving. Otherwise it advances, compares TIPOEMP, TIPOPAR,
        // CODEMP, CODPARC and formula, and steps back only when eol is true; callers passing false
        // rely on the advance.
        if (eof) {
            return true;
        }
        RowSet.Row oldRow = queTotal.getActualLine();
        String tipoEmp = oldRow.getString("TIPOEMP");
        String tipoPar = oldRow.getString("TIPOPAR");
        int codEmp = oldRow.getInt("CODEMP");
        int codParc = oldRow.getInt("CODPARC");
        String exprFormula = StringUtils.getNullAsEmpty(oldRow.getString("FORMULA"));

        RowSet.Row row = queTotal.next();
        boolean compFormula = !exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")));
        // With this parameter any next row holding a formula is a break, even with the same
        // formula.
        if (MGECoreParameter.getParameterAsBoolean("com.calc.parc.formulas.iguais")) {
            compFormula = StringUtils.isNotEmpty(row.getString("FORMULA"));
        }
        boolean result = (!tipoEmp.equals(row.getObject("TIPOEMP"))
                || !tipoPar.equals(row.getObject("TIPOPAR"))
                || codEmp != row.getInt("CODEMP")
                || codParc != row.getInt("CODPARC")
                || compFormula);

        // Com a mesma fórmula, a próxima linha sem empresa e parceiro é a totalizadora, então não há quebra.
        if (result && exprFormula.equals(StringUtils.getNullAsEmpty(row.getString("FORMULA")))
                && row.getObject("TIPOEMP") == null
                && row.getObject("TIPOPAR") == null
                && row.getObject("CODEMP") == null
                && row.getObject("CODPARC") == null) {
            // A next row with the same formula and no company or partner belongs to the current
            // group.
            result = false;
        }

        if (eol) {
            queTotal.previous();
        }
        return result;
    }

    // Recalcula os impostos retidos dos financeiros da nota, proporcionalmente a cada desdobramento
    private void recalcularImpostosNoFinanceiro(boolean ajustarIndividual) throws Exception {
        // Spreads the note's withheld taxes over its titles by value share, with the last title
        // taking residues; titles settled outside provision block the change.
        CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf(cabVO);
        boolean ehOrigEstAplcTabProg = calculoInssIrpf.isOrigEstoqueAplicTabProgressiva();
        // True when retained taxes are not counted in the note or taxes are generated on finance.
        boolean combinacaoParamsConsideraEGeraImposto = (!paramConsideraImpRetidoNota) || paramGerarImpostosNoFinanceiro;

        // Sem tabela progressiva, só recalcula se não considerar os impostos retidos da nota
        // ou se gerar impostos no financeiro.
        if (!ehOrigEstAplcTabProg && !combinacaoParamsConsideraEGeraImposto)
            return;

        // Without the progressive table and with that combination false, nothing is recalculated.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codParc = BigDecimal.ZERO;

        //Soma com objetivo de obter a base total de impostos pelo financeiro
        BigDecimal somaImpostosRetidos = BigDecimal.ZERO;

        // Se o parâmetro "Reter impostos do parceiro da nota" estiver marcados, o parceiro é usado como condição caso contrário não importa o parceiro.
        if (this.paramReterImpostosParceiroNota) {
            // With the note-partner parameter, only that partner's titles receive taxes; otherwise
            // the 0 argument matches all.
            codParc = this.cabVO.asBigDecimalOrZero("CODPARC");
        }

        //Localiza o titulo para o qual será gerado os impostos.
        FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (? = 0 OR this.CODPARC = ?)",
                new Object[]{this.cabVO.getProperty("NUNOTA"), codParc, codParc});
        // The last title in this order receives the residues.
        finderFinanceiro.setOrderBy("this.DTVENC, this.DESDOBRAMENTO, this.SEQUENCIA");
        Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

        if (financeiros.isEmpty())
            return;

        // Identifica se a conta é retida.
        boolean issRetido;
        boolean irrfRetido;
        boolean inssRetido;

        //Somas acumuladas com objetivo de zerar resíduos dos impostos
        double somaVLRINSS = 0;
        double somaVLRISS = 0;
        double somaVLRIRF = 0;

        //Define a quantidade de CASAS DECIMAIS que será calculado o impostos
        final int CASASDECIMAISDEFAULT = 2;

        //Se o recalculo de impostos for por faixa progressiva no financeiro.
        double vlrInss;
        double vlrIrrf;
        // Progressive table: INSS and IRPF are calculated per title later, so their note-level
        // values stay zero.
        if (ehOrigEstAplcTabProg) {
            calculoInssIrpf.setRecalculoPelaCentral(true);
            irrfRetido = false;
            inssRetido = false;
            vlrInss = 0;
            vlrIrrf = 0;

        } else {// Caso contrário, será sempre recalculado no cabeçalho.
            boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
            if ("O,C,E".indexOf(this.cabVO.asString("TIPMOV")) == -1 || !temFunrural) {
                // Fora das notas de compra com Funrural o INSS é sempre retido; nelas, segue o IRFRETIDO do cabeçalho.
                inssRetido = true;
            } else {
                // Purchases with Funrural follow the header's IRFRETIDO for INSS; all others
                // always retain INSS.
                inssRetido = this.cabVO.asBoolean("IRFRETIDO");
            }
            irrfRetido = true;
            vlrInss = this.cabVO.asDouble("VLRINSS");
            vlrIrrf = this.cabVO.asDouble("VLRIRF");
        }

        double vlrIss = 0;
        if (combinacaoParamsConsideraEGeraImposto) {
            // Otherwise every retention flag is forced off.
            issRetido = this.cabVO.asBoolean("ISSRETIDO");
        } else {
            // Se as condições acima não forem válidas, então toda e qualquer forma de imposto retido é desconsiderada.
            irrfRetido = false;
            issRetido = false;
            inssRetido = false;
        }

        vlrIss = this.cabVO.asDouble("VLRISS");

        // IRRF always counts; note 1000, title 400 and ISS 30 retained give share 0.4 and 12.00.
        double impostos = (inssRetido ? vlrInss : 0) + (issRetido ? vlrIss : 0) + vlrIrrf;
        // Base de cálculo dos impostos: valor da nota sem os itens de terceiros, somando os impostos retidos
        // quando o parâmetro "consideraImpRetidoNota" estiver assinalado.

        double vlrNota = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
                + (this.paramConsideraImpRetidoNota ? impostos : 0);

        // Valores proporcínicos por desdobramento.
        PersistentLocalEntity finEntity = null;
        DynamicVO finVO = null;
        for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ) {

            finEntity = (PersistentLocalEntity) ite.next();
            finVO = (DynamicVO) finEntity.getValueObject();

            // Se o financeiro já estiver baixado, o recalculo de impostos não poderá ser executado e uma exceção é lançada.
            if (finVO.asTimestamp("DHBAIXA") != null && !"S".equals(finVO.asString("PROVISAO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02806", new Exception(
                        "A nota " + finVO.asInt("NUNOTA") + " não pode ser alterada. Existe financeiros baixados."));
            }

            double percentual; // Percentual de participação do desdobramento no total.
            if (impostos != 0) {
                // Share of this title in the base; zero when there are no taxes.
                percentual = finVO.asDouble("VLRDESDOB") / vlrNota;
            } else {
                percentual = 0;
            }

            finVO.setProperty("ISSRETIDO", (issRetido ? "S" : "N"));

            finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss * percentual, CASASDECIMAISDEFAULT));
            somaVLRISS += finVO.asDouble("VLRISS");

            // Na faixa progressiva, INSS e IRPF são calculados pelo CalculoInssIrpf para cada financeiro.
            if (ehOrigEstAplcTabProg) {

                // Não calcula quando a central financeira foi chamada pela confirmação da nota.
                if (!isConfirmacaoCentral) {
                    // Progressive INSS and IRPF per title, skipped during central confirmation.
                    calculoInssIrpf.calculaINSS(finVO, ehOrigEstAplcTabProg);
                    calculoInssIrpf.calculaIRPF(finVO, ehOrigEstAplcTabProg);
                    calculoInssIrpf.setFinParaRecalculo(finVO.asBigDecimal("NUFIN").toString());
                }
            } else {
                finVO.setProperty("INSSRETIDO", (inssRetido ? "S" : "N"));
                finVO.setProperty("IRFRETIDO", (irrfRetido ? "S" : "N"));
                finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss * percentual, CASASDECIMAISDEFAULT));
                finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrrf * percentual, CASASDECIMAISDEFAULT));
                somaVLRINSS += finVO.asDouble("VLRINSS");
                somaVLRIRF += finVO.asDouble("VLRIRF");
            }

            finEntity.setValueObject((EntityVO) finVO);

            if (paramTipoBaseImpostoRetidoFinanceiro == 1) {
                somaImpostosRetidos = somaImpostosRetidos.add(totalizarImpRetidosFin(finVO));
            }
        }

        // Os valores calculados proporcinalmente são jogados no último desdobramento para evitar resíduos.
        if (!ehOrigEstAplcTabProg) {
            // INSS 10.00 over three titles gives 3.33 each; the first two sum 6.66, so the last is
            // set to 3.34.
            somaVLRINSS -= finVO.asDouble("VLRINSS");
            somaVLRIRF -= finVO.asDouble("VLRIRF");
            finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(vlrInss - somaVLRINSS, CASASDECIMAISDEFAULT));
            finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(vlrIrrf - somaVLRIRF, CASASDECIMAISDEFAULT));
        }

        somaVLRISS -= finVO.asDouble("VLRISS");
        finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(vlrIss - somaVLRISS, CASASDECIMAISDEFAULT));
        finEntity.setValueObject((EntityVO) finVO);

        // Base type 1 trims withheld taxes exceeding the note's.
        if (paramTipoBaseImpostoRetidoFinanceiro == 1) {
            ajustarImpostosRetidos(somaImpostosRetidos);
        }
    }

    /**
     * Sums the title's withheld tax rows (TIPIMP -1) plus VLRINSS when INSSRETIDO; each row is
     * added in the loop's update step after the body read it.
     */
    private BigDecimal totalizarImpRetidosFin(DynamicVO finVO) throws Exception {
        BigDecimal totalImpostos = BigDecimal.ZERO;
        FinderWrapper finderFinanceiro = new FinderWrapper("ImpostoFinanceiro"
                , "this.NUFIN = ? AND TIPIMP = -1", new Object[]{finVO.asBigDecimal("NUFIN")});
        Collection<?> impostos = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

        PersistentLocalEntity impostoNotaEntity;
        DynamicVO impostoFinanceiroVO = null;

        for (Iterator ite = impostos.iterator(); ite.hasNext(); totalImpostos = totalImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR"))) {
            impostoNotaEntity = (PersistentLocalEntity) ite.next();
            impostoFinanceiroVO = (DynamicVO) impostoNotaEntity.getValueObject();
        }

        return totalImpostos.add(finVO.asBoolean("INSSRETIDO") ? finVO.asBigDecimalOrZero("VLRINSS") : BigDecimal.ZERO);
    }

    /**
     * When titles' withheld taxes exceed the note's (item rows with TIPO -1 and note rows with
     * TIPIMP 0 for the listed codes), the excess is subtracted from the note's largest title tax
     * row: 105 against 100 turns a 40 row into 35.
     */
    private void ajustarImpostosRetidos(BigDecimal somaImpostosFinanceiro) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();

        BigDecimal totalImpostosNota = BigDecimal.ZERO;
        FinderWrapper finder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? AND CODIMP IN (5, 6, 7, 9) AND TIPO = -1", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> impostosItemNota = dwfEntityFacade.findByDynamicFinder(finder);
        PersistentLocalEntity entity = null;
        DynamicVO vO = null;
        Iterator<?> ite = impostosItemNota.iterator();

        while (ite.hasNext()) {
            entity = (PersistentLocalEntity) ite.next();
            vO = (DynamicVO) entity.getValueObject();
            totalImpostosNota = totalImpostosNota.add(vO.asBigDecimalOrZero("VALOR"));
        }

        finder = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND TIPOIMPOSTO IN (5, 6, 7, 9) AND this.TIPIMP = 0", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<?> impostosNota = dwfEntityFacade.findByDynamicFinder(finder);
        Iterator<?> ite1 = impostosNota.iterator();

        while (ite1.hasNext()) {
            entity = (PersistentLocalEntity) ite1.next();
            vO = (DynamicVO) entity.getValueObject();
            totalImpostosNota = totalImpostosNota.add(vO.asBigDecimalOrZero("VALOR"));
        }

        if (somaImpostosFinanceiro.compareTo(totalImpostosNota) > 0) {
            NativeSql sql = new NativeSql(jdbc);
            // Dialect 0 wraps the query to limit by ROWNUM; dialect 1 adds TOP 1; both return one
            // row.
            if (0 == jdbc.getDialect()) {
                sql.appendSql("SELECT * FROM (");
            }

            sql.appendSql("SELECT ");
            if (1 == jdbc.getDialect()) {
                sql.appendSql("TOP 1 ");
            }

            sql.appendSql("FIN.NUFIN AS NUFIN ");
            sql.appendSql(", IMF.CODIMP AS CODIMP ");
            sql.appendSql("FROM TGFFIN FIN ");
            sql.appendSql("INNER JOIN TGFIMF IMF ON FIN.NUFIN = IMF.NUFIN ");
            sql.appendSql("WHERE FIN.NUNOTA = :NUNOTA ");
            sql.appendSql("AND IMF.TIPIMP = -1 ");
            sql.appendSql("ORDER BY IMF.VALOR DESC");
            if (0 == jdbc.getDialect()) {
                sql.appendSql(") WHERE ROWNUM <= 1 ");
            }

            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rsFin = sql.executeQuery();
            if (rsFin.next()) {
                BigDecimal nuFin = rsFin.getBigDecimal("NUFIN");
                BigDecimal codImp = rsFin.getBigDecimal("CODIMP");
                entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[]{nuFin, codImp});
                vO = (DynamicVO) entity.getValueObject();
                vO.setProperty("VALOR", vO.asBigDecimalOrZero("VALOR").subtract(somaImpostosFinanceiro.subtract(totalImpostosNota).abs()));
                entity.setValueObject((EntityVO) vO);
            }
        }

    }

    /**
     * Lock flags for title fields on the notes screen; liga derives date, term and value from
     * DIGVENDA, desliga locks them.
     */
    public static class FinanceiroInfo {
        private boolean codEmpReadOnly;
        private boolean codParcReadOnly;
        private boolean codTipTitReadOnly;
        private boolean desdobramentoReadOnly;
        private boolean dtVencReadOnly;
        private boolean dtNegReadOnly;
        private boolean nuBcoReadOnly;

        private boolean provisaoReadOnly;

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
         * Partner stays editable only for TIPOPAR "D".
         */
        public void desliga(String tipoPar) {
            dtVencReadOnly = true;
            prazoReadOnly = true;
            vlrDesdobReadOnly = true;
            codParcReadOnly = !"D".equals(tipoPar);
            parceiroReadOnly = codParcReadOnly;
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

        public boolean isDtNegReadOnly() {
            return dtNegReadOnly;
        }

        public boolean isProvisaoReadOnly() {
            return provisaoReadOnly;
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

        /**
         * DIGVENDA "3" locks the date and leaves term and value editable; an empty DIGVENDA
         * matches every list because indexOf of "" is 0, leaving all three editable.
         */
        public void liga(String digVenda, String tipoPar) {
            dtVencReadOnly = "1-2".indexOf(digVenda) < 0;
            prazoReadOnly = "3-4".indexOf(digVenda) < 0;
            vlrDesdobReadOnly = "1-3-5".indexOf(digVenda) < 0;
            codParcReadOnly = !"D".equals(tipoPar);
            parceiroReadOnly = codParcReadOnly;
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

        public void setDtNegReadOnly(boolean dtNegReadOnly) {
            this.dtNegReadOnly = dtNegReadOnly;
        }

        public void setProvisaoReadOnly(boolean provisaoReadOnly) {
            this.provisaoReadOnly = provisaoReadOnly;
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
     * False stops popularFinanceiroVO from looking at the origin note's titles.
     */
    public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
        this.umaNotaPorPedido = umaNotaPorPedido;
    }

    /**
     * Runs PROVISAO_FIN for the note in its own session, with a 60-second timeout.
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
        // && binds tighter than ||: partial change on a partially invoiced order, or any order
        // with a non-pending item.
        if (ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")) && ItemFaturadoHelper.pedidoParcFaturado(cabVO.asBigDecimal("NUNOTA")) || ItemFaturadoHelper.pedidoTemItemNaoPendente(cabVO.asBigDecimal("NUNOTA"))) {
            execProvisaoFin(cabVO.asBigDecimal("NUNOTA"));
        }

    }

    /**
     * SOMA DE VOLTA AOS TITULOS DA NOTA O VALOR DOS TITULOS NEGATIVOS CORRESPONDENTES, ZERA A BAIXA E EXCLUI OS NEGATIVOS.
     * EM SEGUIDA REAJUSTA O VALOR DOS DESDOBRAMENTOS NA PROPORCAO DA VARIACAO DO VALOR DA NOTA.
     */
    private void recompoeFinanceiro() throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            // A separate session not reusing the JDBC connection runs the native updates.
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sqlRecompoeFin = new NativeSql(jdbc);
            sqlRecompoeFin.appendSql(" UPDATE TGFFIN   ");
            // Each positive title absorbs its mirror with NUFIN negated: 60 plus 40 gives 100,
            // with its settlement cleared.
            sqlRecompoeFin.appendSql(" SET VLRDESDOB = (SELECT TGFFIN.VLRDESDOB + F2.VLRDESDOB");
            sqlRecompoeFin.appendSql(" FROM TGFFIN F2");
            sqlRecompoeFin.appendSql(" WHERE F2.NUFIN = (TGFFIN.NUFIN * -1)),");
            sqlRecompoeFin.appendSql(" VLRBAIXA = 0,");
            sqlRecompoeFin.appendSql(" DHBAIXA = NULL");
            sqlRecompoeFin.appendSql(" WHERE NUNOTA = :NUNOTA");
            sqlRecompoeFin.appendSql(" AND NUFIN > 0");
            sqlRecompoeFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            sqlRecompoeFin.executeUpdate();
            NativeSql sqlDeleteFinNeg = new NativeSql(jdbc);
            sqlDeleteFinNeg.appendSql(" DELETE FROM TGFFIN ");
            sqlDeleteFinNeg.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sqlDeleteFinNeg.appendSql(" AND NUFIN < 0 ");
            sqlDeleteFinNeg.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            sqlDeleteFinNeg.executeUpdate();
            if (oldCabVO == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02807", new Exception("Erro interno: VO anterior n\u00e3o inicializada corretamente."));
            }

            double vlrNotaAntiga = this.oldCabVO.asDouble("VLRNOTA");
            double vlrNotaAtual = this.cabVO.asDouble("VLRNOTA");
            double indice = 0.0D;
            // Old value 1000 and new 1100 give 0.1, so a 100 title becomes 110; no change returns
            // early.
            indice = vlrNotaAtual / vlrNotaAntiga - 1.0D;
            if (indice == 0.0D) {
                return;
            }

            NativeSql sqlUpdateFin = new NativeSql(jdbc);
            sqlUpdateFin.appendSql(" SELECT * FROM TGFFIN ");
            sqlUpdateFin.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sqlUpdateFin.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rs = sqlUpdateFin.executeQuery();
            NativeSql sqlSelecionaFin = new NativeSql(jdbc);
            // The update statement is reused across rows.
            sqlSelecionaFin.setReuseStatements(true);
            sqlSelecionaFin.appendSql(" UPDATE TGFFIN SET VLRDESDOB = :VLRDESDOB");
            sqlSelecionaFin.appendSql(" WHERE NUFIN = :NUFIN ");

            while (rs.next()) {
                sqlSelecionaFin.cleanParameters();
                sqlSelecionaFin.setNamedParameter("NUFIN", rs.getBigDecimal("NUFIN"));
                double vlrDesdob = BigDecimalUtil.getRoundedDouble(rs.getDouble("VLRDESDOB") + rs.getDouble("VLRDESDOB") * indice, 2);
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
     * Period calendar shared through the JapeSession under the class name; registry creates it
     * only when absent, so the first registration in a session fixes calendar and day until
     * destroy clears it.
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
            return new Timestamp(this.cal.getTimeInMillis());
        }

        private Timestamp proximoVencimento() throws Exception {
            return this.proximoVencimento(-1);
        }

        private Timestamp proximoVencimento(int dias) throws Exception {
            int shift;
            if (dias == -1) {
                shift = 1;
            } else {
                // dias is divided by 30 as integers before rounding: 45 gives 1, 60 gives 2; the
                // date resets to the initial one first.
                shift = Math.round(dias / 30);
                this.cal.setTimeInMillis(this.initialDate);
            }

            // Day 1 first so adding months cannot overflow, then diaVcto capped by month length:
            // 31 in April gives 30.
            this.cal.set(5, 1);
            this.cal.add(2, shift);
            this.cal.set(5, Math.min(this.diaVcto, this.cal.getActualMaximum(5)));
            return this.getVencimentoAtual();
        }
    }

    /**
     * True when the parameter is on, the operation's CALCICMS is "D" or "B", and ISS, INSS or IRF
     * changed.
     */
    private boolean recalcularFinAoDigitarImp(DynamicVO oldCabVO, DynamicVO cabVO, DynamicVO topVO) {
        boolean refazer = false;
        if (this.paramRecalcFinAoDigitarImp && oldCabVO != null && cabVO != null && topVO != null) {
            boolean changeIss = oldCabVO.asBigDecimalOrZero("VLRISS").compareTo(cabVO.asBigDecimalOrZero("VLRISS")) != 0;
            boolean changeInss = oldCabVO.asBigDecimalOrZero("VLRINSS").compareTo(cabVO.asBigDecimalOrZero("VLRINSS")) != 0;
            boolean changeIrf = oldCabVO.asBigDecimalOrZero("VLRIRF").compareTo(cabVO.asBigDecimalOrZero("VLRIRF")) != 0;
            boolean topsDigita = Arrays.asList("D", "B").contains(topVO.asString("CALCICMS"));
            refazer = topsDigita && (changeIss || changeInss || changeIrf);
        }

        return refazer;
    }

    /**
     * Rotina responsavel por atualizar os valores dos desdobramentos para abater o desconto de um termo de acordo na nota
     */
    public void ajustarFinanceiroSeTermoDeAcordo(DynamicVO cabVO) throws Exception {
        // Applies only to CT-e notes with TERMACORDNOTA "S" and an operation allowing finance
        // below the note value.
        if (ComercialUtils.ehCTE(cabVO)
                && "S".equals(cabVO.asString("TERMACORDNOTA"))
                && "S".equals(cabVO.asString("TipoOperacao.PERMFINMENORVLRNOTA"))) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

            jdbc.openSession();

            // ==========[begin] Recuperar o valor total dos financeiros da nota ==========
            NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
            queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");

            queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            ResultSet rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

            BigDecimal totalFinNota = BigDecimal.ZERO;

            if (rs_queTotalFinanceiroNota.next()) {
                totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
            }

            // ==========[end] Recuperar o valor total dos financeiros da nota ==========
            if (totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
                Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper(
                                "Financeiro",
                                "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))",
                                new Object[]{cabVO.asBigDecimal("NUNOTA")}
                        )
                );

                // Discount 10 over titles 60 and 40 of 100: first loses 6, the last loses the
                // remaining 4.
                BigDecimal vlrDescRestante = cabVO.asBigDecimal("DESCTERMACORD");

                for (Iterator ite = financeiros.iterator(); ite.hasNext(); ) {
                    PersistentLocalEntity persistentFinanceiro = (PersistentLocalEntity) ite.next();
                    DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();

                    BigDecimal vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

                    if (ite.hasNext()) { // desconto proporcional ao peso do desdobramento no total
                        BigDecimal pesoDesdobNoFin = new BigDecimal(vlrDesdob.doubleValue() / totalFinNota.doubleValue());

                        BigDecimal descPonderado = BigDecimalUtil.getRounded(cabVO.asBigDecimal("DESCTERMACORD").multiply(pesoDesdobNoFin), 2);

                        vlrDesdob = vlrDesdob.subtract(descPonderado);

                        vlrDescRestante = vlrDescRestante.subtract(descPonderado);
                    } else { // ultimo desdobramento recebe o restante do desconto
                        vlrDesdob = vlrDesdob.subtract(vlrDescRestante);

                        vlrDescRestante = BigDecimal.ZERO;
                    }

                    finVO.setProperty("VLRDESDOB", vlrDesdob);

                    persistentFinanceiro.setValueObject((EntityVO) finVO);
                }
            }
        }
    }

	/**
	 * VALOR_DA_NOTA equals the value recalcularImpostosNoFinanceiro tests on the base-type
	 * parameter.
	 */
	private interface TipoBaseImpostoRetidoFinanceiro {
		public static final int VALOR_DO_PAGAMENTO = 0;
		public static final int VALOR_DA_NOTA = 1;
	}

	// Ajustar o valor a pagar caso exista "TERMO DE ACORDO (CT-e)".
	public void ajustarFinanceiroSeTermoDeAcordoCTeTerceiro(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		NativeSql queTotalFinanceiroNota = new NativeSql(jdbc);
		queTotalFinanceiroNota.loadSql(this.getClass(), "queTotalFinanceiroNota.sql");
		queTotalFinanceiroNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

		ResultSet rs_queTotalFinanceiroNota = null;

		BigDecimal totalFinNota = BigDecimal.ZERO;

		try {
			rs_queTotalFinanceiroNota = queTotalFinanceiroNota.executeQuery();

			if (rs_queTotalFinanceiroNota.next()) {
				totalFinNota = BigDecimalUtil.getValueOrZero(rs_queTotalFinanceiroNota.getBigDecimal("TOTALFIN"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTotalFinanceiroNota);
			NativeSql.releaseResources(queTotalFinanceiroNota);
		}

		// Buscando o financeiro da nota
		if(totalFinNota.compareTo(BigDecimal.ZERO) != 0) {
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN ('M','V','K','F','T'))", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

			PersistentLocalEntity persistentFinanceiro;
			DynamicVO finVO;
			BigDecimal vlrDiminuir;
			BigDecimal vlrIcms;
			BigDecimal vlrDesdob;
			Iterator ite;

			// The note's ICMS is spread by weight, the last title taking the rest: ICMS 18.00 over
			// 300 and 200 gives 10.80 then 7.20.
			vlrDiminuir = cabVO.asBigDecimal("VLRICMS");
			vlrIcms = cabVO.asBigDecimal("VLRICMS");

			// Atualizando o valor a pagar
			ite = financeiros.iterator();
			while (ite.hasNext()) {
				// Coletando do financeiro
				persistentFinanceiro = ((PersistentLocalEntity) ite.next());
				finVO = (DynamicVO) persistentFinanceiro.getValueObject();
				vlrDesdob = finVO.asBigDecimal("VLRDESDOB");

				if(ite.hasNext()) {
					BigDecimal pesoDesdobNoFin = BigDecimal.valueOf(vlrDesdob.doubleValue() / totalFinNota.doubleValue());
					// Desconto proporcional ao peso do desdobramento, arredondado em 2 casas; a última parcela recebe o restante
					BigDecimal descPonderado = BigDecimalUtil.getRounded(vlrIcms.multiply(pesoDesdobNoFin), 2);
					vlrDesdob = vlrDesdob.subtract(descPonderado);
					vlrDiminuir = vlrDiminuir.subtract(descPonderado);
				} else {
					vlrDesdob = vlrDesdob.subtract(vlrDiminuir);
					vlrDiminuir = BigDecimal.ZERO;
				}
				
				finVO.setProperty("VLRDESDOB", vlrDesdob);
				persistentFinanceiro.setValueObject((EntityVO) finVO);
			}
		}
	}

	private boolean isTruncarParcelas() {
		return isTruncarParcelas(cabVO);
	}

	private boolean isArredondarPrimeiraParcela() {
		return isArredondarPrimeiraParcela(cabVO);
	}

	/**
	 * Sales and orders read TRUNCPARCELA from the negotiation type, purchases from the partner;
	 * other movements never truncate.
	 */
	public static boolean isTruncarParcelas(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("TRUNCPARCELA"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("TRUNCPARCELA"));
		}

		return false;
	}

	/**
	 * For "P" and "V", true when any existing title's type has ARREDPRIMEIRAPARC "S", else the
	 * negotiation type decides; purchases read the partner. Query errors are wrapped in
	 * IllegalStateException with the cause.
	 */
	public static boolean isArredondarPrimeiraParcela(DynamicVO cabVO) {
		String tipoMovimento = cabVO.asString("TIPMOV");
		if ("V".equals(tipoMovimento) || "P".equals(tipoMovimento)) {

			// EXECUTAR SQL QUE TRAGA QQ TIPO DE TITULO QUE TENHA ARREDPRIMEIRAPARC = S
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet rs = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT MAX(TIT.ARREDPRIMEIRAPARC) ");
				sql.appendSql(" FROM TGFFIN FIN ");
				sql.appendSql(" INNER JOIN TGFTIT TIT ON TIT.CODTIPTIT = FIN.CODTIPTIT ");
				sql.appendSql(" WHERE  ");
				sql.appendSql(" FIN.NUNOTA = :NUNOTA ");
				sql.appendSql(" AND TIT.ARREDPRIMEIRAPARC = 'S' ");
				sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

				rs = sql.executeQuery();

				if (rs.next()) {
					if ("S".equals(rs.getString(1))) {
						return true;
					}
				}

			} catch (Exception e) {
				IllegalStateException iee = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06033",
						new IllegalStateException(e.getMessage()));
				iee.initCause(e);
				throw iee;
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

			return "S".equals(cabVO.asDymamicVO("TipoNegociacao").asString("ARREDPRIMEIRAPARC"));
		} else if ("C".equals(tipoMovimento) || "O".equals(tipoMovimento)) {
			return "S".equals(cabVO.asDymamicVO("Parceiro").asString("ARREDPRIMEIRAPARC"));
		}

		return false;
	}

	private String concatFormulaDois(String formula, String formulaDois) {
		// "VLRSUBST" and " 10 " become "VLRSUBST+10"; an empty part leaves the formula unchanged.
		if (StringUtils.isNotEmpty(formula) && StringUtils.isNotEmpty(formulaDois)) {
			formula = formula + "+" + StringUtils.trim(formulaDois);
		}

		return formula;
	}
}
