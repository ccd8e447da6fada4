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

    public static final String RECALCULAR_FINANCEIRO = "br.com.meldaria.mgefin.checarfinanceiro.RecalcularVencimento";

    public static final String PERGUNTAR = "P";

    public static final String RECALCULAR = "R";

    public static final String MANTER = "M";

    public static final String RESPOSTA_MANTER = "0";

    public static final String RESPOSTA_RECALCULAR = "1";

    private static final int PRAZO_TIPO_NEGOCIACAO = 0;
    private static final int PRAZO_TIPO_TITULO = 1;

    public static final String USA_TAB_PROGRESSIVA_CONFIRMACAO = "br.com.meldaria.mgecomercial.usa.tab.progre.confirmacao";

    public static final String JAPE_PROPERTY_PARCELAS_FINANCEIRO = "central.notas.informado.parcelas.financeiro";

    private final static String TIPTIT_CREDITO = "03";
    private final static String TIPTIT_DEBITO = "04";

    private Collection mensagens;
    private Collection solicitacoesLiberacao;
    private DynamicVO cabVO;
    private DynamicVO oldCabVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean paramAvisarClienteCredito;
    private boolean paramHabilitaTipAltDtVencCentral;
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
    private int paramTipoBaseImpostoRetidoFinanceiro;
    private String paramConsiderarCrProjNatDaParcelaTipoTitulo;

    private boolean isConfirmacaoCentral;

    private AvaliadorFormula avaliadorParcela;

    private ModelInstanceFunctions functions;

    /**
     * Per-instance cache of formula values keyed by NUFIN.
     */
    private Map<BigDecimal, BigDecimal> cacheValorFormulaPorNUFIN = new HashMap<BigDecimal, BigDecimal>();

    private BigDecimal paramContaInfoFat = null;

    public boolean recalcularFinanceiroGnre = false;

    public CentralFinanceiro() throws Exception {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.solicitacoesLiberacao = new ArrayList();
        this.mensagens = new ArrayList();
        this.umaNotaPorPedido = true;
        this.financeirosExcluidos = new HashMap();
        inicializaParametros();

        // Read once at construction; later changes to this session property do not affect this
        // instance.
        this.isConfirmacaoCentral = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecomercial.confirma.nota.central", false);
    }

    public boolean fixarPrimeiroVcto() throws Exception {
        FinderWrapper parcelasFinder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{this.tpvVO.asBigDecimal("CODTIPVENDA")});
        Collection parcelas = this.dwfEntityFacade.findByDynamicFinderAsVO(parcelasFinder);
        Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(this.cabVO);
        boolean fixarPrimeiroVcto = false;
        int tipTitGnreFcpSt = this.cabVO.asInt("Parceiro.Cidade.UnidadeFederativa.TIPTITGNREFCPST");

        // Sale subtype "1" never fixes the first due date, so the payment-term rows are not read
        // for it.
        if (!"1".equals(this.tpvVO.asString("SUBTIPOVENDA"))) {
            Iterator ite = parcelas.iterator();

            while (ite.hasNext()) {
                DynamicVO ppgVO = (DynamicVO) ite.next();
                BigDecimal codEmp = ComercialUtils.getCodEmp(ppgVO.asString("TIPOEMP"), ppgVO, this.cabVO);
                BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);
                // Only payment-term rows whose company and partner both resolve (not -1) and that
                // carry no formula can fix the first due date.
                if (codEmp.intValue() != -1 && codParc.intValue() != -1 && StringUtils.getEmptyAsNull(ppgVO.asString("FORMULA")) == null) {
                    int codParcGNRE = 0;
                    int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
                    // Rows whose default title type is the GNRE ST type or the state's FCP-ST type
                    // are skipped when the note has no GNRE partner, so they cannot decide the
                    // result.
                    if (tipTitGNREST != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGNREST || (tipTitGnreFcpSt != 0 && ppgVO.asInt("CODTIPTITPAD") == tipTitGnreFcpSt)) {
                        codParcGNRE = ComercialUtils.getParceiroGNRE(this.cabVO).intValue();
                        if (codParcGNRE == 0) {
                            continue;
                        }
                    }

                    // The first eligible row decides the result; later rows are never examined.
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

    public boolean abrirPopupTiposNegociacao() {
        boolean abrirTiposNegociacao = false;
        // The popup is offered only while the session holds nothing under this key, so once
        // installments have been informed it is not asked again.
        String strParcelasFinanceiro = (String) JapeSession.getProperty("central.notas.informado.parcelas.financeiro");

        if (strParcelasFinanceiro == null) {
            // Requires a payment type with installments, an operation that updates the financial
            // module, and a TIPMOV of P or V.
            if (this.tpvVO.asInt("NROPARCELAS") != 0 && this.topVO.asInt("ATUALFIN") != 0
                    && "P-V".indexOf(this.topVO.asString("TIPMOV")) > -1) {
                if (this.cabVO.asInt("VLRNOTA") != 0) {
                    abrirTiposNegociacao = true;
                }
            }
        }

        return abrirTiposNegociacao;
    }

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
            // The client event is queued before the service is cancelled, so the client receives
            // the installments screen while the rest of the current service does not run.
            throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E02778", new ServiceCanceledException());
        }
    }

    public void calcularTaxaBoleta(DynamicVO finVO, int recDesp) throws Exception {
        DynamicVO contaBancariaVO = null;
        try {
            // A null CODCTABCOINT is looked up as zero. A missing account is ignored and leaves
            // contaBancariaVO null, which later skips the minimum-ticket fee.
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
                // Card discount is a percentage of the installment, rounded to 2 places, e.g.
                // 250.00 at 3.5 gives 8.75.
                finVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(finVO.asDouble("VLRDESDOB") * titVO.asDouble("CARTAOTAXA") / 100.0D, 2));
            } else {
                finVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            }

            // Interest is cleared first, so a fee from an earlier call does not survive when no
            // fee applies now.
            finVO.setProperty("VLRJURO", BigDecimal.ZERO);
            boolean taxaNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
            // Fee applies only per installment: the installment is below the account's minimum,
            // the account fee is positive, and either the installment or the caller marks it as
            // receivable (1).
            if (!taxaNota && contaBancariaVO != null && finVO.asDouble("VLRDESDOB") < contaBancariaVO.asDouble("VLRMINBOLETA") && contaBancariaVO.asDouble("TAXA") > 0.0D && (finVO.asInt("RECDESP") == 1 || recDesp == 1)) {
                DynamicVO parcCplVO = null;

                try {
                    parcCplVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", finVO.getProperty("CODPARC"));
                } catch (FinderException e) {
                }

                // Partners flagged as exempt from the minimum-ticket fee keep zero interest.
                if (parcCplVO != null && parcCplVO.asBoolean("ISENTOTAXAMINBOLETA")) {
                    finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                } else if ("E".equals(finVO.asString("ORIGEM"))) {
                    finVO.setProperty("VLRJUROEMBUT", contaBancariaVO.getProperty("TAXA"));
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRDESDOB").add(contaBancariaVO.asBigDecimal("TAXA")));
                } else {
                    finVO.setProperty("VLRJURO", contaBancariaVO.getProperty("TAXA"));
                    String tipJuroTaxaBoleta;
                    // TIPJURO is "1" or "2" depending on the included-fee parameter.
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
        // A value set in the session overrides the stored installments; an empty string counts as
        // unset.
        String strVlrEntrada = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(VLR_ENTRADA_TX_ID));

        if (strVlrEntrada != null) {
            vlrEntrada = new BigDecimal(strVlrEntrada);
        } else {
            // The entry is the installment due on its negotiation date; the lowest DESDOBRAMENTO
            // wins, and with none the result is zero.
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

        String strDtPrimeiraParcela = StringUtils
                .getEmptyAsNull((String) JapeSession.getProperty(DT_PRIMEIRA_PARCELA_TX_ID));

        if (strDtPrimeiraParcela != null) {
            // The session value must be dd/MM/yyyy; a malformed value raises a ParseException, and
            // the result has no time part.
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
                // Rows with DESDOBRAMENTO '0' are excluded. MIN yields one row even with no match,
                // so the result is then null.
                sql.appendSql(" AND DESDOBRAMENTO <> '0'");
                sql.setNamedParameter("NUNOTA", nuNota);
                ResultSet rs = sql.executeQuery();
                if (rs.next()) {
                    dtPrimeiraParcela = rs.getTimestamp(1);
                }
            } finally {
                // Runs even when the query fails, so the JDBC session is always released.
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return dtPrimeiraParcela;
    }

    public void checarFinanceiro() throws Exception {
        // Same as calling with false.
        this.checarFinanceiro(false);
    }

}
