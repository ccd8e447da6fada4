/*
 * Creates, saves, undoes and prints an advance made as a loan. buildDespesaAdiantamento builds one
 * unsaved expense title (RECDESP -1) from DadosDespesa. getReceitasAdiantamento then turns that
 * expense into receivable installments (RECDESP 1) through ParcelamentoEmprestimoHelper.
 * salvarParcelamento persists the titles and stamps them with one number taken from the freight
 * settlement sequence. findTitulosAdiantamento and desfazerAdiantamento locate titles by that
 * number in NUMDUPL together with DESDOBDUPL 'ZZ'. Printing goes through getControleNumeracao and
 * buildImpressaoDespesaAdiantamento, and the only instance state, isPdfReport, chooses between a
 * Jasper PDF and a plain-text template.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.SWTextReportUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

/**
 * Apart from the isPdfReport flag it keeps no state: each method fetches the DWF facade it needs
 * and works only on its arguments.
 */
public class AdiantamentoEmprestimoHelper {

    /**
     * Defaults to false. When true and a duplicate number is supplied,
     * buildImpressaoDespesaAdiantamento exports the Jasper report as PDF instead of filling the
     * text template.
     */
    private boolean isPdfReport = false;

    /**
     * Chooses which field of the first installment receives the correction amount in
     * getReceitasAdiantamento. MULTA adds it to VLRMULTA and NEGOCIADO to VLRJURONEGOC. EMBUTIDO
     * and APENAS_ATRASO both fall to the default branch and add it to VLRDESDOB.
     */
    public enum CobrancaJuros {
        EMBUTIDO, MULTA, NEGOCIADO, APENAS_ATRASO
    }

    /**
     * Builds the expense title in memory only; nothing is saved here. It fills the fields, lets
     * the DAO populate the value object, then rejects a non-analytic nature, project or result
     * centre by throwing IllegalArgumentException. A null dadosDespesa is rejected the same way.
     */
    public DynamicVO buildDespesaAdiantamento(DadosDespesa dadosDespesa, boolean comRepasseFornecedor) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        if (dadosDespesa == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00845",
                    new IllegalArgumentException("Dados da despesa não foram inicializados!"));
        }

        DynamicVO despesaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);

        // Without supplier pass-through NUMNOTA is left null, so salvarParcelamento later gives it
        // the shared sequence number.
        if (comRepasseFornecedor) {
            despesaVO.setProperty("NUMNOTA", dadosDespesa.numeroNota);
        } else {
            despesaVO.setProperty("NUMNOTA", null);
        }
        // A negative RECDESP marks the expense, while the installments get +1. Printing and the
        // undo finder both depend on this sign.
        despesaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
        despesaVO.setProperty("CODEMP", dadosDespesa.codigoEmpresa);
        despesaVO.setProperty("PROVISAO", "N");
        despesaVO.setProperty("CODTIPOPER", dadosDespesa.codigoTipoOperacao);
        despesaVO.setProperty("CODPARC", dadosDespesa.codigoParceiro);
        despesaVO.setProperty("CODFUNC", dadosDespesa.codigoFuncionario);
        despesaVO.setProperty("CODVEICULO", dadosDespesa.codigoVeiculo);
        despesaVO.setProperty("HISTORICO", dadosDespesa.historico);
        despesaVO.setProperty("CODCTABCOINT", dadosDespesa.codigoConta);
        // The bank code is not taken from the caller: it is read from the ContaBancaria record
        // keyed by codigoConta.
        despesaVO.setProperty("CODBCO", this.getCodigoBanco(dadosDespesa.codigoConta));
        despesaVO.setProperty("CODTIPTIT", dadosDespesa.codigoTipoTitulo);
        despesaVO.setProperty("CODNAT", dadosDespesa.codigoNatureza);
        despesaVO.setProperty("CODCENCUS", dadosDespesa.codigoCentroCusto);
        despesaVO.setProperty("ORIGEM", "F");
        despesaVO.setProperty("CODPROJ", dadosDespesa.codigoProjeto);
        despesaVO.setProperty("DTNEG", dadosDespesa.dataNegociacao);
        despesaVO.setProperty("DTVENC", dadosDespesa.dataVencimento);
        // The initial due date starts equal to the due date.
        despesaVO.setProperty("DTVENCINIC", dadosDespesa.dataVencimento);
        despesaVO.setProperty("DTENTSAI", dadosDespesa.dataEntrSaida);
        despesaVO.setProperty("DESDOBRAMENTO", "0");
        despesaVO.setProperty("ORDEMCARGA", dadosDespesa.numeroOrdemCarga);
        // The 'ZZ' split marker, together with NUMDUPL, is what desfazerAdiantamento and
        // findTitulosAdiantamento filter on.
        despesaVO.setProperty("DESDOBDUPL", "ZZ");
        despesaVO.setProperty("TIPMARCCHEQ", "I");
        despesaVO.setProperty("TIPMULTA", "1");
        despesaVO.setProperty("TIPJURO", "1");
        despesaVO.setProperty("VLRDESDOB", dadosDespesa.valor);

        EntityDAO dao = dwfFacade.getDAOInstance("Financeiro");
        // The relation paths read below, such as Natureza.ANALITICA, are read from the value
        // object after this call, so the checks must stay after it.
        dao.populateDeattachedValueObject(despesaVO, null, true);

        // Anything other than "S", including a null flag, counts as non-analytic and is rejected.
        if (!"S".equals(despesaVO.asString("Natureza.ANALITICA"))) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00846",
                    new IllegalArgumentException("Natureza deve ser analítica!"));
        }

        // The analytic project rule applies only under MeldariaW.
        if (ApplicationProfileManager.getInstance().isMeldariaW()) {
            if (!"S".equals(despesaVO.asString("Projeto.ANALITICO"))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00847",
                        new IllegalArgumentException("Projeto deve ser analítico!"));
            }
        }

        // A non-analytic result centre is always rejected under MeldariaW. Under JivaW it is
        // rejected only when product 20444 is licensed, and otherwise it is accepted.
        if (!"S".equals(despesaVO.asString("CentroResultado.ANALITICO"))) {
            if (ApplicationProfileManager.getInstance().isMeldariaW()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00848",
                        new IllegalArgumentException("Centro de resultado deve ser analítico!"));
            } else {
                // The licence map is fetched only on this non-MeldariaW branch, where it is
                // needed.
                Map licences = SASComm.getLicensedProducts();

                if ((ApplicationProfileManager.getInstance().isJivaW()) && (licences.containsKey("20444"))) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00848",
                            new IllegalArgumentException("Centro de resultado deve ser analítico!"));
                }
            }
        }

        return despesaVO;
    }

    /**
     * Returns CODBCO of the bank account whose primary key is codigoConta.
     */
    private Object getCodigoBanco(BigDecimal codigoConta) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codigoConta);

        return contaVO.asBigDecimal("CODBCO");
    }

    /**
     * Uses the expense's own CODTIPTIT as the title type of the installments.
     */
    public Collection<DynamicVO> getReceitasAdiantamento(DynamicVO despesaVO, DadosParcelamento dadosParcelamento,
                                                         BigDecimal codigoTipoOperacao, BigDecimal codigoParceiro, CobrancaJuros cobranca,
                                                         boolean comRepasseFornecedor) throws Exception {

        return this.getReceitasAdiantamento(despesaVO, dadosParcelamento, codigoTipoOperacao, despesaVO.asBigDecimal("CODTIPTIT"), codigoParceiro, cobranca, comRepasseFornecedor);
    }

    /**
     * Builds the installments for a saved or unsaved expense. The correction amount from
     * calculaCorrecao is added once, to the first installment only. Every installment then takes
     * the receivable sign, the given operation and title type, and the expense's negotiation date,
     * and is repopulated by the DAO.
     */
    public Collection<DynamicVO> getReceitasAdiantamento(DynamicVO despesaVO, DadosParcelamento dadosParcelamento,
                                                         BigDecimal codigoTipoOperacao, BigDecimal codigoTipoTitulo, BigDecimal codigoParceiro, CobrancaJuros cobranca,
                                                         boolean comRepasseFornecedor) throws Exception {

        // Zero or negative installment counts are refused before any calculation.
        if (dadosParcelamento.getQtdParcelas() < 1) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00849",
                    new IllegalArgumentException("Número de parcelas deve ser maior que 0 (zero)!"));
        }

        Collection<DynamicVO> despesas = new ArrayList();
        despesas.add(despesaVO);

        BigDecimal valorCorrecao = ParcelamentoEmprestimoHelper.calculaCorrecao(dadosParcelamento, despesaVO);

        // Overwrites the rate stored in dadosParcelamento in place, before parcelar reads it.
        // Passing the same object through here a second time would convert the already converted
        // rate again.
        calculaTaxaJuros(dadosParcelamento);

        Collection<DynamicVO> parcelas = ParcelamentoEmprestimoHelper.parcelar(dadosParcelamento, despesas, false);

        // The first installment is the one that absorbs the correction. An empty result from
        // parcelar would throw NoSuchElementException here.
        DynamicVO primeiraParcelaVO = parcelas.iterator().next();

        BigDecimal valorMulta;
        BigDecimal valorJuroNeg;
        BigDecimal valorDesdob;

        // Example: a correction of 50 with EMBUTIDO on a first installment of VLRDESDOB 1000 gives
        // 1050. With MULTA, the 50 is added to VLRMULTA instead and VLRDESDOB stays 1000.
        switch (cobranca) {
            case MULTA:

                valorMulta = primeiraParcelaVO.asBigDecimalOrZero("VLRMULTA");
                primeiraParcelaVO.setProperty("VLRMULTA", valorCorrecao.add(valorMulta));
                break;
            case NEGOCIADO:

                valorJuroNeg = primeiraParcelaVO.asBigDecimalOrZero("VLRJURONEGOC");
                primeiraParcelaVO.setProperty("VLRJURONEGOC", valorCorrecao.add(valorJuroNeg));
                break;
            default:

                valorDesdob = primeiraParcelaVO.asBigDecimalOrZero("VLRDESDOB");
                primeiraParcelaVO.setProperty("VLRDESDOB", valorDesdob.add(valorCorrecao));
        }

        // Every installment takes the expense's DTNEG, replacing whatever date parcelar set.
        Timestamp negociacaoOriginal = despesaVO.asTimestamp("DTNEG");
        for (DynamicVO parcelaVO : parcelas) {
            parcelaVO.setProperty("RECDESP", BigDecimal.ONE);
            parcelaVO.setProperty("CODTIPOPER", codigoTipoOperacao);
            parcelaVO.setProperty("CODTIPTIT", codigoTipoTitulo);
            parcelaVO.setProperty("DTNEG", negociacaoOriginal);
            // Without pass-through, the partner coming from parcelar is kept.
            if (comRepasseFornecedor) {
                parcelaVO.setProperty("CODPARC", codigoParceiro);
            }

            // Installment type 3 flips each value's sign, for example 250 becomes -250.
            if (dadosParcelamento.getTipoParcelamento() == 3) {
                parcelaVO.setProperty("VLRDESDOB", parcelaVO.asBigDecimalOrZero("VLRDESDOB").negate());
            }

            // Repopulated after the type, title and partner codes change, so data derived from
            // those codes matches the new values.
            EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
            dao.populateDeattachedValueObject(parcelaVO, null, true);
        }
        return parcelas;
    }

    /**
     * Converts the input rate into a rate for one installment interval. The first switch maps the
     * frequency code to an interval: 0 to 1, codes 1 to 4 to 7, 10, 15 and 30, codes 5 to 10 to 1,
     * 2, 3, 4, 6 and 12, and any other code to the caller's own interval. The second switch
     * converts the rate for installment types 0, 4 and 1 only; every other type leaves the rate
     * unchanged.
     */
    private void calculaTaxaJuros(DadosParcelamento dadosParcelamento) {
        int intervalo;
        double taxaJuros = dadosParcelamento.getTaxaJuros();
        int frequencia = dadosParcelamento.getTipoFrequencia();
        switch (frequencia) {
            case 0:
                intervalo = 1;
                break;
            case 1:
                intervalo = 7;
                break;
            case 2:
                intervalo = 10;
                break;
            case 3:
                intervalo = 15;
                break;
            case 4:
                intervalo = 30;
                break;
            case 5:
                intervalo = 1;
                break;
            case 6:
                intervalo = 2;
                break;
            case 7:
                intervalo = 3;
                break;
            case 8:
                intervalo = 4;
                break;
            case 9:
                intervalo = 6;
                break;
            case 10:
                intervalo = 12;
                break;

            default:
                intervalo = dadosParcelamento.getIntervalo();
        }

        switch (dadosParcelamento.getTipoParcelamento()) {
            case 0:
            case 4:
                // Frequencies 1 to 4 and custom ones above 10 treat the rate as covering 30 units
                // and prorate it. For example, rate 3 with code 3 (interval 15) gives 3 / 30 * 15
                // = 1.5. The other codes multiply instead: rate 3 with code 7 (interval 3) gives
                // 9, and code 0 (interval 1) leaves 3.
                if (((frequencia > 0) && (frequencia <= 4)) || (frequencia > 10)) {
                    taxaJuros = taxaJuros / 30.0D * intervalo;
                } else {
                    taxaJuros *= intervalo;
                }
                break;
            case 1:
                // Compound form, worked as a fraction and turned back into a percentage at the
                // end.
                taxaJuros /= 100.0D;
                if (((frequencia > 0) && (frequencia <= 4)) || (frequencia > 10)) {
                    // Takes the 30th root, giving a per-unit factor that is then raised to the
                    // interval. For example, 2% with code 4 (interval 30) gives 1.02^(1/30)^30 -
                    // 1, which is back to 2.
                    taxaJuros = Math.pow(1.0D + taxaJuros, 0.03333333333333333D);
                    taxaJuros = Math.pow(taxaJuros, intervalo) - 1.0D;
                } else {
                    // Example: 2% with code 6 (interval 2) gives 1.02^2 - 1 = 0.0404, which is
                    // 4.04 after the multiply below.
                    taxaJuros = Math.pow(1.0D + taxaJuros, intervalo) - 1.0D;
                }
                taxaJuros *= 100.0D;
        }

        dadosParcelamento.setTaxaJuros(taxaJuros);
    }

    /**
     * Persists the titles and links them under one settlement number, which it returns. A null
     * collection, or one with fewer than two titles, is refused. Titles without NUMNOTA all share
     * one new number. Each title passes the operation restriction check before it is created.
     * Afterwards each title gets an AcertoFrete row of type 'A', and NUCOMPENS and NUMDUPL are set
     * to the settlement number.
     */
    public BigDecimal salvarParcelamento(Collection<DynamicVO> titulosParcelamento, BigDecimal codigoUsuario)
            throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        if (titulosParcelamento == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00850",
                    new IllegalArgumentException("Títulos do parcelamento não pode ser nulo!"));
        }

        if (titulosParcelamento.size() < 2) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00851",
                    new IllegalArgumentException("Títulos do parcelamento deve conter pelo menos 2 (dois) títulos!"));
        }

        Collection<PersistentLocalEntity> colecaoNovosTitulos = new ArrayList();

        // One sequence value is fetched even when every title already has a NUMNOTA.
        BigDecimal numeroNota = ComercialUtils.pegaCodigoTGFNUM("NUMNOTA", "Financeiro", "TGFFIN", "NUMNOTAZZ",
                BigDecimal.ONE);

        for (DynamicVO financeiroVO : titulosParcelamento) {
            if (financeiroVO.getProperty("NUMNOTA") == null) {
                financeiroVO.setProperty("NUMNOTA", numeroNota);
            }

            RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(financeiroVO, codigoUsuario);

            colecaoNovosTitulos.add(dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO));
        }

        // One settlement number for the whole batch; findTitulosAdiantamento and
        // desfazerAdiantamento later search by it.
        BigDecimal numeroAcerto = ComercialUtils.getProximoNumeroAcertoFrete(dwfFacade);
        Timestamp agora = new Timestamp(System.currentTimeMillis());

        // Set before the titles are rewritten below, so code reading this session property during
        // those updates sees FALSE.
        JapeSession.putProperty("mov.financeiro.reavaliar.liberacao.metas", Boolean.FALSE);

        // This is a second pass because NUFIN exists only once createEntity has run for every
        // title.
        for (PersistentLocalEntity financeiroEntity : colecaoNovosTitulos) {
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

            DynamicVO acertoFreteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete");
            acertoFreteVO.setProperty("TIPACERTO", "A");
            acertoFreteVO.setProperty("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
            acertoFreteVO.setProperty("NUACERTO", numeroAcerto);
            acertoFreteVO.setProperty("DHALTER", agora);

            dwfFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

            financeiroVO.setProperty("NUCOMPENS", numeroAcerto);
            financeiroVO.setProperty("NUMDUPL", numeroAcerto);

            // Writes NUCOMPENS and NUMDUPL back to the persisted entity; changing the VO alone
            // would not store them.
            financeiroEntity.setValueObject((EntityVO) financeiroVO);
        }

        return numeroAcerto;
    }

    /**
     * Plain holder of the expense input, filled by buildDadosDespesa and read by
     * buildDespesaAdiantamento.
     */
    public static class DadosDespesa {

        public BigDecimal numeroOrdemCarga;
        public BigDecimal codigoCentroCusto;
        public BigDecimal codigoNatureza;
        public BigDecimal codigoTipoTitulo;
        public BigDecimal codigoConta;
        public BigDecimal codigoVeiculo;
        public BigDecimal codigoFuncionario;
        public BigDecimal codigoEmpresa;
        public BigDecimal codigoParceiro;
        public BigDecimal codigoProjeto;
        public BigDecimal codigoTipoOperacao;

        public BigDecimal valor;

        public Timestamp dataNegociacao;
        public Timestamp dataVencimento;
        public Timestamp dataEntrSaida;

        public String historico;
        public BigDecimal numeroNota;

        /**
         * Reads the expense from XML attributes, using the required readers for the mandatory
         * codes, value and dates. Several attribute names differ from the fields:
         * valorAdiantamento, vencimentoDespesa, dataEntradaSaida and ordemCarga. codigoCentroCusto
         * is read only when temOpcionalCR holds; otherwise it stays null and reaches CODCENCUS as
         * null.
         */
        public static DadosDespesa buildDadosDespesa(Element despesa) throws Exception {
            DadosDespesa dadosDespesa = new DadosDespesa();

            dadosDespesa.codigoEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoEmpresa");
            dadosDespesa.codigoParceiro = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoParceiro");
            dadosDespesa.codigoTipoOperacao = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoTipoOperacao");
            dadosDespesa.codigoTipoTitulo = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoTipoTitulo");
            dadosDespesa.codigoNatureza = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoNatureza");

            if (AdiantamentoEmprestimoHelper.temOpcionalCR()) {
                dadosDespesa.codigoCentroCusto = XMLUtils.getRequiredAttributeAsBigDecimal(despesa,
                        "codigoCentroCusto");
            }
            dadosDespesa.codigoConta = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "codigoConta");
            dadosDespesa.valor = XMLUtils.getRequiredAttributeAsBigDecimal(despesa, "valorAdiantamento");
            dadosDespesa.dataNegociacao = XMLUtils.getRequiredAttributeAsTimestamp(despesa, "dataNegociacao");
            dadosDespesa.dataVencimento = XMLUtils.getRequiredAttributeAsTimestamp(despesa, "vencimentoDespesa");
            dadosDespesa.dataEntrSaida = XMLUtils.getAttributeAsTimestamp(despesa, "dataEntradaSaida");

            dadosDespesa.numeroNota = XMLUtils.getAttributeAsBigDecimal(despesa, "numeroNota");
            dadosDespesa.codigoProjeto = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoProjeto");
            dadosDespesa.codigoFuncionario = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoFuncionario");
            dadosDespesa.codigoVeiculo = BigDecimal.ZERO;

            dadosDespesa.codigoVeiculo = XMLUtils.getAttributeAsBigDecimal(despesa, "codigoVeiculo");

            dadosDespesa.numeroOrdemCarga = XMLUtils.getAttributeAsBigDecimal(despesa, "ordemCarga");
            dadosDespesa.historico = XMLUtils.getAttributeAsString(despesa, "historico");

            return dadosDespesa;
        }
    }

    /**
     * Decides whether the cost centre attribute is required. The licence lookup runs only when SAS
     * is present, because the && short-circuits.
     */
    private static boolean temOpcionalCR() {
        // && binds tighter than ||, so this reads as MeldariaW, or JivaW with SAS present and
        // product 20444 licensed.
        return (ApplicationProfileManager.getInstance().isMeldariaW())
                || (ApplicationProfileManager.getInstance().isJivaW())
                && (MGEUtils.isSasPresent()
                && SASComm.getLicensedProducts().containsKey("20444"));
    }

    /**
     * Undoes an advance by its settlement number. It refuses when any 'ZZ' title with that number
     * has RECDESP 0 or a settlement date. The check runs before any removal, so a refusal leaves
     * everything untouched. Otherwise it removes the AcertoFrete rows of type 'A', then the open
     * titles.
     */
    public void desfazerAdiantamento(BigDecimal numeroAdiantamento) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        String where = "DESDOBDUPL = 'ZZ' AND (RECDESP = 0 OR DHBAIXA IS NOT NULL) AND NUMDUPL = ?";
        FinderWrapper finder = new FinderWrapper("Financeiro", where);
        finder.setFinderArguments(new Object[]{numeroAdiantamento});

        Collection baixadosOuRenegociados = dwfFacade.findByDynamicFinder(finder);
        if (!baixadosOuRenegociados.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00852", new Exception(
                    "Adiantamento não pode ser desfeito, pois existem parcelas renegociadas ou baixadas."));
        }

        finder = new FinderWrapper("AcertoFrete", "NUACERTO = ? AND TIPACERTO = 'A'");
        finder.setFinderArguments(new Object[]{numeroAdiantamento});
        dwfFacade.removeByCriteria(finder);

        // The complement of the first query, so only titles that are neither settled nor RECDESP 0
        // are removed.
        finder = new FinderWrapper("Financeiro",
                "DESDOBDUPL = 'ZZ' AND RECDESP <> 0 AND DHBAIXA IS NULL AND NUMDUPL = ?");
        finder.setFinderArguments(new Object[]{numeroAdiantamento});
        dwfFacade.removeByCriteria(finder);
    }

    /**
     * Returns the first numbering control for the file name, always for company 1. When none
     * exists, a manual print throws ObjectNotFoundException with instructions, while an automatic
     * print returns null. buildImpressaoDespesaAdiantamento reads from this VO without a null
     * check.
     */
    public DynamicVO getControleNumeracao(String nomeArquivo, boolean ehImpressaoAutomatica) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("ControleNumeracao", "this.CODEMP = 1 AND this.ARQUIVO = ?");
        finder.setFinderArguments(new Object[]{nomeArquivo});

        Collection<DynamicVO> controles = dwfFacade.findByDynamicFinderAsVO(finder);

        DynamicVO controleNumeracaoVO = null;

        if (!controles.isEmpty()) {
            controleNumeracaoVO = (DynamicVO) controles.iterator().next();
        } else if (!ehImpressaoAutomatica) {
            StringBuffer msg = new StringBuffer(256);
            msg.append("Não há controle de numeração");
            msg.append("\npara o arquivo ").append(nomeArquivo);
            msg.append(".\nAcesse 'Outras opções->Modelo e impressora'");
            throw (ObjectNotFoundException) SKError.registry(TSLevel.ERROR, "CORE_E00853",
                    new ObjectNotFoundException(msg.toString()));
        }

        return controleNumeracaoVO;
    }

    /**
     * Passes a null duplicate number, so the PDF branch is never taken and the text template is
     * always used.
     */
    public byte[] buildImpressaoDespesaAdiantamento(Collection<DynamicVO> titulosAdiantamento,
                                                    DynamicVO controleNumeracaoVO, BigDecimal codigoUsuario, String nomeUsuario) throws Exception {
        return buildImpressaoDespesaAdiantamento(titulosAdiantamento, controleNumeracaoVO, codigoUsuario, nomeUsuario,
                null);
    }

    /**
     * Produces the printable bytes from the control record. The PDF branch requires both
     * isPdfReport and a non-null nuDupl; the report is found by the model's NURFE and receives
     * NUMDUPL as its only parameter. Otherwise the model's template file is run through
     * TextPlainProcessor with the environment built from the titles.
     */
    public byte[] buildImpressaoDespesaAdiantamento(Collection<DynamicVO> titulosAdiantamento,
                                                    DynamicVO controleNumeracaoVO, BigDecimal codigoUsuario, String nomeUsuario, BigDecimal nuDupl)
            throws Exception {

        InputStream in = null;
        byte[] conteudo = null;
        JdbcWrapper jdbc = null;

        EntityFacade facade = EntityFacadeFactory.getDWFFacade();
        jdbc = facade.getJdbcWrapper();
        // The JDBC session is opened up front; the PDF branch uses its connection and closes it
        // after export.
        jdbc.openSession();

        String tipoImpressora = controleNumeracaoVO.asString("TIPOIMPRESSORA");
        BigDecimal nuRelatorio = controleNumeracaoVO.asBigDecimal("ModeloNotaFiscal.NURFE");

        if (isPdfReport && nuDupl != null) {
            Report modeloImpressao = ReportManager.getInstance().getReport(nuRelatorio, facade);

            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put("NUMDUPL", nuDupl);
            JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
            conteudo = JasperExportManager.exportReportToPdf(jasperPrint);

            jdbc.closeSession();
        } else {
            // The template is taken from the model's CAMINHO and resolved inside the folder named
            // by the os.diretorio.modelos parameter.
            String nomeArquivo = StringUtils.getNomeArquivo(controleNumeracaoVO.asString("ModeloNotaFiscal.CAMINHO"));
            String pastaModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");

            try {
                File f = new File(pastaModelos, nomeArquivo);
                // A missing file, a directory or an empty file all fail with the file's canonical
                // path in the message.
                if ((!f.isFile()) || (!f.exists()) || (f.length() == 0L)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00854",
                            new Exception("Arquivo '" + f.getCanonicalPath() + "' não existe ou está vazio."));
                }

                in = new FileInputStream(f);
                TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

                EnvironmentProcessor enviroment = buildEnvironmentProcessor(titulosAdiantamento, codigoUsuario,
                        nomeUsuario);

                // Printer-type settings are applied to the environment before the template runs.
                PrintConfigurator.configure(enviroment, tipoImpressora);

                TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
                // The result is encoded as ISO-8859-1 bytes.
                conteudo = txtResult.getDocument().getBytes("ISO-8859-1");
            } finally {
                if (in != null)
                    in.close();
            }
        }

        return conteudo;
    }

    /**
     * Fills the template variables. The first title is treated as the expense and supplies the
     * header, company, partner and seller data, so the collection must be non-empty and start with
     * the expense. findTitulosAdiantamento's RECDESP ordering gives exactly that order.
     */
    private EnvironmentProcessor buildEnvironmentProcessor(Collection<DynamicVO> titulosAdiantamento,
                                                           BigDecimal codigoUsuario, String nomeUsuario) throws Exception {

        DynamicVO despesaVO = titulosAdiantamento.iterator().next();

        BigDecimal carteiraConta = despesaVO.asBigDecimalOrZero("ContaBancaria.CARTEIRA");
        BigDecimal numeroConta = despesaVO.asBigDecimal("CODCTABCOINT");

        // The digitable line is always printed empty.
        String linhaDigitavel = "";

        EnvironmentProcessor environment = new EnvironmentProcessor();
        environment.addStaticFunctions(StringUtils.class);
        environment.addStaticFunctions(TimeUtils.class);
        environment.addStaticFunctions(PrintModelFunctions.class);
        environment.addInstanceFunctions(new SWTextReportUtils());

        Timestamp now = new Timestamp(System.currentTimeMillis());

        String dataExtenso = SimpleDateFormat.getDateInstance(1).format(now);
        String horaSistema = SimpleDateFormat.getTimeInstance().format(now);

        environment.putVariable("datasis", TimeUtils.formataDDMMYYYY(now));
        environment.putVariable("datsisx", dataExtenso);
        environment.putVariable("horasis", horaSistema);
        environment.putVariable("dataneg", TimeUtils.formataDDMMYYYY(despesaVO.asTimestamp("DTNEG")));
        environment.putVariable("nomusu", nomeUsuario);
        environment.putVariable("nunota", StringUtils.padl(despesaVO.asBigDecimal("NUNOTA"), 9));
        environment.putVariable("numnot", StringUtils.padl(despesaVO.asBigDecimal("NUMNOTA"), 6));
        environment.putVariable("sernot", StringUtils.padr(despesaVO.asString("SERIENOTA"), 2));
        environment.putVariable("sernot3", StringUtils.padr(despesaVO.asString("SERIENOTA"), 3));

        environment.putVariable("numdup", StringUtils.padl(despesaVO.asBigDecimalOrZero("NUMDUPL"), 6));
        environment.putVariable("cartei", StringUtils.padl(carteiraConta, 3));
        // CODCTABCOINT must be set on the first title: a null value would throw
        // NullPointerException in toString.
        environment.putVariable("numctam", new StringFormat().format(numeroConta.toString(), "#######-#"));
        environment.putVariable("lindig", linhaDigitavel);

        AmbienteImpressaoHelper impressaoHelper = new AmbienteImpressaoHelper(environment);

        // Clears slots 1 to 12 first, so template slots that get no title print blank.
        for (int i = 1; i <= 12; i++) {
            impressaoHelper.addFinanceiroLimpo(i);
        }

        // Only receivable titles (RECDESP 1) count as installments for the n in "i/n".
        int numeroParcelas = 0;

        for (DynamicVO financeiroVO : titulosAdiantamento) {
            if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 1) {
                numeroParcelas++;
            }
        }

        int parcela = 1;
        BigDecimal totalEmprestimo = BigDecimal.ZERO;
        BigDecimal totalJuros = BigDecimal.ZERO;

        String indice;

        for (DynamicVO financeiroVO : titulosAdiantamento) {
            impressaoHelper.addFinanceiro(parcela, financeiroVO);

            indice = StringUtils.padl(Integer.valueOf(parcela), 2, '0');
            Timestamp dataVencimento = financeiroVO.asTimestamp("DTVENC");

            // The expression is evaluated left to right, so parcela - 1 is computed before the
            // concatenation. With the expense first and three installments the labels are 0/3,
            // 1/3, 2/3 and 3/3.
            environment.putVariable("desdob" + indice, parcela - 1 + "/" + numeroParcelas);
            environment.putVariable("datvct" + indice, TimeUtils.formataDDMMYY(dataVencimento));
            environment.putVariable("dat2vct" + indice, TimeUtils.formataDDMMYYYY(dataVencimento));
            environment.putVariable("vrlven" + indice,
                    BigDecimalUtil.toCurrency(financeiroVO.asBigDecimal("VLRDESDOB")));

            // The loan total sums the expense titles only, each with its other taxes added.
            // Embedded interest below is summed over every title.
            if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == -1) {
                totalEmprestimo = totalEmprestimo.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB"))
                        .add(getValorOutrosImpostos(financeiroVO));
            }
            totalJuros = totalJuros.add(financeiroVO.asBigDecimalOrZero("VLRJUROEMBUT"));
            parcela++;
        }

        environment.putVariable("totjur", BigDecimalUtil.toCurrency(totalJuros));
        environment.putVariable("totemp", BigDecimalUtil.toCurrency(totalEmprestimo));

        // Example: a loan of 1000 with 80 of embedded interest prints 1080.
        BigDecimal totalDuplicata = totalEmprestimo.add(totalJuros);
        environment.putVariable("totdup", BigDecimalUtil.toCurrency(totalDuplicata));

        // The amount in words is padded with '#' to 250 characters, so the fixed cuts at 66 and 70
        // below stay within the string.
        String extenso = StringUtils.padr(Extenso.getExtenso(totalDuplicata), 250, '#');
        environment.putVariable("extenso", extenso);
        environment.putVariable("extensoL1", extenso.substring(0, 66));
        environment.putVariable("extensoL2", extenso.substring(66, 70));

        impressaoHelper.variaveisVendedor(despesaVO.asDymamicVO("Vendedor"));
        impressaoHelper.variaveisEmpresa(despesaVO.asDymamicVO("Empresa"));
        impressaoHelper.variaveisParceiro(despesaVO.asDymamicVO("Parceiro"), "");

        return environment;
    }

    /**
     * Sums VALOR * TIPIMP over the title's TGFIMF rows, leaving out taxes flagged CALCBASEMENSAL =
     * 'S' in TGFIMC. A title with no rows gives a null SUM, which becomes zero. A null NUFIN is
     * queried as 0, and the JDBC session is closed in finally.
     */
    private BigDecimal getValorOutrosImpostos(DynamicVO financeiroVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql outrosImpostosSql = new NativeSql(jdbc);

            outrosImpostosSql.setReuseStatements(true);

            outrosImpostosSql.appendSql(" SELECT SUM(VALOR * TIPIMP) AS VALOR");
            outrosImpostosSql.appendSql(" FROM TGFIMF");
            outrosImpostosSql.appendSql(" WHERE NUFIN = :NUFIN AND");
            outrosImpostosSql.appendSql(" CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");

            outrosImpostosSql.setNamedParameter("NUFIN", financeiroVO.asBigDecimalOrZero("NUFIN"));

            ResultSet rset = outrosImpostosSql.executeQuery();

            if (rset.next()) {
                return rset.getBigDecimal(1) != null ? rset.getBigDecimal(1) : BigDecimal.ZERO;
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return BigDecimal.ZERO;
    }

    /**
     * Returns every 'ZZ' title carrying the given number, in ascending RECDESP order, so the
     * expense (-1) comes before the installments (1). The printing environment relies on this
     * order.
     */
    public Collection<DynamicVO> findTitulosAdiantamento(BigDecimal numeroAdiantamento) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUMDUPL = ? AND this.DESDOBDUPL = 'ZZ'");
        finder.setOrderBy("RECDESP");
        finder.setFinderArguments(new Object[]{numeroAdiantamento});

        Collection<DynamicVO> titulosAdiantamento = dwfFacade.findByDynamicFinderAsVO(finder, FinanceiroVO.class);

        return titulosAdiantamento;
    }

    public boolean isPdfReport() {
        return isPdfReport;
    }

    /**
     * Must be set before buildImpressaoDespesaAdiantamento to take effect on that call.
     */
    public void setPdfReport(boolean isPdfReport) {
        this.isPdfReport = isPdfReport;
    }
}
