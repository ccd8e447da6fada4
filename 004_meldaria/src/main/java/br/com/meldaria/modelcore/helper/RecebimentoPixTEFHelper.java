/*
 * Records PIX payments taken on a TEF terminal against an existing financial title, and reverses
 * them, writing each result as JSON into the service context. The public entry points read a JSON
 * body and turn the terminal fields into DadosTEF. They then load the title and the company's PIX
 * settings through entity finders and native SQL, write TransacaoPIX and PixTEF rows, update the
 * Financeiro entity and print a receipt. Each public entry point except the two session helpers
 * catches its exceptions and reports them through buildResponse with success set to false. A
 * reversal creates a receivable and a payable title of equal value, settles both, reopens the
 * original title, deletes its PIX rows and records a new reversed PIX transaction, all while a
 * session flag is held true.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecebimentoPixTEFHelper {

    /**
     * Result of getTipoOperacao: codTipOper stays zero when no TOP row exists and serves as the
     * not-found marker; dhAlter is the newest DHALTER of that TOP.
     */
    static class TipoOperacaoDTO {        BigDecimal codTipOper;
        Timestamp dhAlter;
    }

    /**
     * Terminal data filled by buildDadosTEF from the request; cupom is never read from the request
     * and is set afterwards from buildCupom.
     */
    static class DadosTEF {
        BigDecimal identificacao;
        BigDecimal retorno;
        BigDecimal operacao;
        String gateway;
        String redeAdquirente;
        String controle;
        String nsu;
        BigDecimal valorTransacao;
        Timestamp dtTransacao;
        String estabelecimento;
        String hostName;
        String status;
        String cupom;
        String cupomEstabelecimento;
        String cupomCliente;
    }

    /**
     * nuCaixa is null when getDadosCaixa finds no open cash register or its query fails; both
     * receipt builders replace null with zero before printing.
     */
    static class CaixaDTO {        BigDecimal nuCaixa;
    }

    /**
     * Used only by prepararEstorno to show DTTRANSACAO as a date without the time part.
     */
    private final SimpleDateFormat FORMAT_DATE_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Fallback error text for exceptions whose message is null or empty.
     */
    private static final String DEFAULT_EXCEPTION = "Ocorreu um erro, verifique o LOG para detalhes!";
    /**
     * TIPOPIX value written on every TransacaoPIX created here.
     */
    private static final String TIPO_PIX_TEF = "T";
    /**
     * TransacaoPIX status written by registrarRecebimento; registraPIXCancelado writes
     * STATUS_PIX_ESTORNADO instead.
     */
    private static final String STATUS_PIX_CONCLUIDO = "C";
    private static final String STATUS_PIX_ESTORNADO = "X";
    /**
     * Terminal operation codes that buildCupom checks to choose the receipt layout; any other code
     * yields an empty receipt, which imprimirComprovante then skips.
     */
    private static final int OPERACAO_PAGAMENTO_PIX = 422;
    private static final int OPERACAO_ESTORNO_PIX = 128;
    /**
     * Session property key that putPropertiesInSession sets to true and cleanPropertiesFromSession
     * sets back to false.
     */
    public static final String JAPE_IGNORA_VALIDACAO_BANCARIA_PIXTEF = "ignora.validacao.bancaria.pixtef";

    /**
     * Per-request state set once by the constructor and shared by all methods; ctx receives every
     * JSON response.
     */
    private ServiceContext ctx = null;
    private EntityFacade dwfFacade = null;
    private AuthenticationInfo authInfo = null;
    private Logger LOGGER = null;

    /**
     * Carries the service context and entity facade into the constructor.
     */
    public static class RecebimentoPixTEFParams {
        public ServiceContext ctx;
        public EntityFacade dwfFacade;
    }

    /**
     * AuthenticationInfo is captured here, so every later settlement, receipt, cash register
     * lookup and print job uses the user who was current when the helper was built.
     */
    public RecebimentoPixTEFHelper(RecebimentoPixTEFParams params) {
        LOGGER = Logger.getLogger(RecebimentoPixTEFHelper.class.getSimpleName());
        authInfo = AuthenticationInfo.getCurrent();
        ctx = params.ctx;
        dwfFacade = params.dwfFacade;
    }

    /**
     * Takes the next value from the numbering counter through ComercialUtils and returns it as
     * identificacaoTEF. On failure the raw exception message goes into error, even when it is
     * null, because this method does not fall back to DEFAULT_EXCEPTION.
     */
    public void gerarNumeroIdentificacao() {
        try {
            BigDecimal identificacao =
                ComercialUtils.pegaCodigoTGFNUM("IDENTIFICACAO", "PixTEF", "TGFPIXTEF", "IDENTIFICACAO", BigDecimal.ONE);
            JsonObject info = new JsonObject();
            info.addProperty("identificacaoTEF", identificacao);

            buildResponse(info);
        } catch (Exception ex) {
            buildResponse(false, null, ex.getMessage());
        }
    }

    /**
     * Builds one object per NUFIN in body.financeiros, in input order, from the title's PixTEF row
     * and its linked TransacaoPIX. A title with no PixTEF row raises CORE_E07438 and aborts the
     * whole list. Missing identification and amount are reported as zero.
     */
    public void prepararEstorno(JsonObject body) {
        try {
            // Each array element must be a number, because getAsBigDecimal is applied to it both
            // for the lookup and for the NUFIN in the output.
            JsonArray financeiros = body.get("financeiros").getAsJsonArray();
            JsonArray financeirosTEF = new JsonArray();
            for (JsonElement financeiro : financeiros) {
                DynamicVO pixTEFVO = loadPixTEFByNUFIN(financeiro.getAsBigDecimal());
                DynamicVO transacaoPixVO = loadTransacaoPix(pixTEFVO.asBigDecimal("SEQPIX"));

                JsonObject finTEF = new JsonObject();
                finTEF.addProperty("NUFIN", financeiro.getAsBigDecimal());
                finTEF.addProperty("STATUS", transacaoPixVO.asString("STATUS"));
                finTEF.addProperty("IDENTIFICACAO", pixTEFVO.asBigDecimalOrZero("IDENTIFICACAO"));
                finTEF.addProperty("VLRTRANSACAO", transacaoPixVO.asBigDecimalOrZero("VLRTRANSACAO"));
                finTEF.addProperty("DTTRANSACAO", FORMAT_DATE_DD_MM_YYYY.format(transacaoPixVO.asTimestamp("DTTRANSACAO")));
                finTEF.addProperty("NSU", pixTEFVO.asString("NSU"));
                finTEF.addProperty("CUPOM", pixTEFVO.asString("CUPOM"));

                financeirosTEF.add(finTEF);
            }

            JsonObject response = new JsonObject();
            response.add("financeiros", financeirosTEF);

            buildResponse(response);
        } catch (Exception ex) {
            // Blank messages become DEFAULT_EXCEPTION, so the client always receives some error
            // text.
            String message = StringUtils.getNullAsEmpty(ex.getMessage());
            if (StringUtils.isEmpty(message)) {
                message = DEFAULT_EXCEPTION;
            }
            buildResponse(false, null, message);
        }
    }

    /**
     * Runs the reversal in a fixed order. It creates and settles the two offsetting titles,
     * reopens the original title, and deletes PixTEF and then TransacaoPIX. Only after those
     * writes does it parse the terminal data, record the reversed transaction and print. A missing
     * tef field therefore raises CORE_E07440 only after the earlier entity calls have run.
     */
    public void registrarEstorno(JsonObject body) throws Exception {
        try {
            // The flag is raised before any save or settlement in this request; the finally block
            // lowers it again on success and on failure.
            putPropertiesInSession();

            BigDecimal nuFin = body.get("nuFin").getAsBigDecimal();
            JsonObject tef = body.get("tef").getAsJsonObject();

            // finVO is the same instance that estornarTitulo later modifies and saves, so the
            // values read here are those of the received title.
            DynamicVO finVO = carregaFinanceiro(nuFin);
            EmpresaDTO empresaDTO = loadEmpresa(finVO.asBigDecimal("CODEMP"));
            DynamicVO pixTEF = loadPixTEFByNUFIN(nuFin);

            MovFinanceiroParams movFinParams = new MovFinanceiroParams();
            movFinParams.empresa = empresaDTO;
            movFinParams.codParc = finVO.asBigDecimal("CODPARC");
            movFinParams.codUsu = authInfo.getUserID();
            movFinParams.dtNeg = finVO.asTimestamp("DTNEG");
            movFinParams.vlrDesdob = finVO.asBigDecimal("VLRDESDOB");
            movFinParams.nsu = pixTEF.asString("NSU");
            movFinParams.codTipTit = finVO.asBigDecimal("CODTIPTIT");

            // Both new titles copy the original VLRDESDOB, CODPARC, DTNEG and CODTIPTIT, and carry
            // the original NSU in their history text.
            MovimentosFinanceiros movimentosGerados = registrarMovimentosFinanceiros(movFinParams);
            // Each title is settled with the bank entry code matching its RECDESP; see
            // baixarFinanceiro.
            baixarFinanceiro(movimentosGerados.finReceita, empresaDTO);
            baixarFinanceiro(movimentosGerados.finDespesa, empresaDTO);

            estornarTitulo(finVO);

            // The PixTEF row, which holds the SEQPIX of the transaction, is removed before the
            // transaction itself. Both keys were read from the row loaded before any changes.
            removeTGFPIXTEF(pixTEF.asBigDecimal("SEQPIXTEF"));
            removeTGFPIX(pixTEF.asBigDecimal("SEQPIX"));

            DadosTEF dadosTEF = buildDadosTEF(tef);
            dadosTEF.cupom = buildCupom(dadosTEF);
            // The reversed transaction and its new PixTEF row are linked to the new payable title,
            // not to the original one, whose PIXTEF link was cleared by estornarTitulo.
            registraPIXCancelado(dadosTEF, movimentosGerados.finDespesa.asBigDecimal("NUFIN"));

            imprimirComprovante(authInfo, dadosTEF.cupom, finVO.asBigDecimal("CODEMP"));

            JsonObject response = new JsonObject();
            response.addProperty("message", String.format("Recebimento PIX TEF referente ao financeiro %s foi estornado com sucesso!", nuFin));
            buildResponse(response);
        } catch (Exception ex) {
            String message = StringUtils.getNullAsEmpty(ex.getMessage());
            if (StringUtils.isEmpty(message)) {
                message = DEFAULT_EXCEPTION;
            }
            buildResponse(false, null, message);
        } finally {
            cleanPropertiesFromSession();
        }
    }

    /**
     * Validates the request, parses the terminal data and builds the receipt before any database
     * write, so bad input fails without changes. It then rejects titles that already have a PixTEF
     * row, writes TransacaoPIX with status C and PixTEF, marks the title received on the company's
     * PIX TEF account and prints. The receipt text is returned under CUPOM, which is empty when
     * the operation code is neither payment nor reversal.
     */
    public void registrarRecebimento(JsonObject body) {
        try {
            BigDecimal nuFin = body.get("nuFin").getAsBigDecimal();
            JsonObject responseTef = body.get("tef").getAsJsonObject();

            // The check truncates through intValue, so for example 0.5 becomes 0 and is rejected
            // like zero or a negative number.
            if (nuFin == null || nuFin.intValue() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07435",
                    new Exception("Parâmetro NUFIN obrigatório não foi informado no corpo da requisição."));
            }
            if (responseTef == null || responseTef.isJsonNull()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07436",
                    new Exception("Parâmetro TEF obrigatório não foi informado no corpo da requisição."));
            }

            DadosTEF dadosTEF = buildDadosTEF(responseTef);
            dadosTEF.cupom = buildCupom(dadosTEF);

            DynamicVO finVO = carregaFinanceiro(nuFin);
            EmpresaDTO empresaDTO = loadEmpresa(finVO.asBigDecimal("CODEMP"));
            // Runs after loadEmpresa, so a missing company is reported before a duplicate receipt.
            validaFinanceiro(finVO);

            TransacaoPixDTO pixDTO = new TransacaoPixDTO();
            pixDTO.nuFin = nuFin;
            pixDTO.nsu = dadosTEF.nsu;
            pixDTO.vlrTransacao = dadosTEF.valorTransacao;
            pixDTO.dtTransacao = dadosTEF.dtTransacao;
            pixDTO.status = STATUS_PIX_CONCLUIDO;
            pixDTO.tipoPix = TIPO_PIX_TEF;

            DynamicVO pixVO = registraTransacaoPIX(pixDTO);
            DynamicVO pixTefVO = registraPixTEF(dadosTEF, pixVO.asBigDecimal("SEQPIX"), nuFin);

            finVO.setProperty("RECEBIDO", "S");
            // The account and bank come from the company settings, not from the terminal data;
            // codBco is the bank of CODCTAPIXTEF, or zero when that account has no row.
            finVO.setProperty("CODCTABCOINT", empresaDTO.codCtaPixTEF);
            finVO.setProperty("CODBCO", empresaDTO.codBco);
            // Stores the generated SEQPIXTEF on the title; estornarTitulo clears it again on
            // reversal.
            finVO.setProperty("PIXTEF", pixTefVO.asBigDecimal("SEQPIXTEF"));

            dwfFacade.saveEntity("Financeiro", (EntityVO) finVO);

            imprimirComprovante(authInfo, dadosTEF.cupom, finVO.asBigDecimal("CODEMP"));

            JsonObject response = new JsonObject();
            response.addProperty("CUPOM", dadosTEF.cupom);
            buildResponse(response);
        } catch (Exception ex) {
            String message = StringUtils.getNullAsEmpty(ex.getMessage());
            if (StringUtils.isEmpty(message)) {
                message = DEFAULT_EXCEPTION;
            }
            buildResponse(false, null, message);
        }
    }

    /**
     * Settles one title at the current time without printing a receipt. It uses the title's own
     * TOP, bank and account, and a bank entry code taken from the company settings. For example,
     * the receivable clone has RECDESP 1 and gets codLancBcoRec, while the payable clone has
     * RECDESP -1 and gets codLancBcoPag.
     */
    private void baixarFinanceiro(DynamicVO finVO, EmpresaDTO empresa) throws Exception {
        BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("CODUSU"));

        BigDecimal codLcto = finVO.asBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0
            ? empresa.codLancBcoRec
            : empresa.codLancBcoPag;

        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), true);
        dadosBaixa.setImprimeRecibo(false);
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(finVO.asBigDecimal("CODTIPOPER"));
        dadosBaixa.getDadosBancarios().setCodBanco(finVO.asBigDecimal("CODBCO"));
        dadosBaixa.getDadosBancarios().setCodConta(finVO.asBigDecimal("CODCTABCOINT"));
        dadosBaixa.getDadosBancarios().setCodLancamento(codLcto);

        baixaHelper.baixar(dadosBaixa);
    }

    /**
     * Mirrors the transaction writes in registrarRecebimento, but with status X and for the given
     * title. The PixTEF row stores the reversal's terminal data and receipt.
     */
    private void registraPIXCancelado(DadosTEF dadosTEF, BigDecimal nuFin) throws Exception {
        TransacaoPixDTO pixDTO = new TransacaoPixDTO();
        pixDTO.nuFin = nuFin;
        pixDTO.nsu = dadosTEF.nsu;
        pixDTO.vlrTransacao = dadosTEF.valorTransacao;
        pixDTO.dtTransacao = dadosTEF.dtTransacao;
        pixDTO.status = STATUS_PIX_ESTORNADO;
        pixDTO.tipoPix = TIPO_PIX_TEF;

        DynamicVO pixVO = registraTransacaoPIX(pixDTO);
        registraPixTEF(dadosTEF, pixVO.asBigDecimal("SEQPIX"), nuFin);
    }

    /**
     * Deletes the PixTEF row by its primary key SEQPIXTEF.
     */
    private void removeTGFPIXTEF(BigDecimal seqPixTEF) throws Exception {
        dwfFacade.removeEntity("PixTEF", new Object[] {seqPixTEF});
    }

    /**
     * Deletes the TransacaoPIX row by its primary key SEQPIX.
     */
    private void removeTGFPIX(BigDecimal seqPix) throws Exception {
        dwfFacade.removeEntity("TransacaoPIX", new Object[] {seqPix});
    }

    /**
     * Deletes a Financeiro row by its primary key NUFIN.
     */
    private void removeTGFFIN(BigDecimal nuFin) throws Exception {
        dwfFacade.removeEntity("Financeiro", new Object[] {nuFin});
    }

    /**
     * Reopens the title by setting RECEBIDO back to N and clearing its PixTEF link. It changes the
     * VO passed in and saves it, so the caller's instance reflects the change.
     */
    private void estornarTitulo(DynamicVO finVO) throws Exception {
        finVO.setProperty("RECEBIDO", "N");
        finVO.setProperty("PIXTEF", null);

        dwfFacade.saveEntity("Financeiro", (EntityVO) finVO);
    }

    /**
     * Pair of titles created by a reversal: finReceita has RECDESP 1 and finDespesa has RECDESP
     * -1.
     */
    static class MovimentosFinanceiros {
        DynamicVO finReceita;
        DynamicVO finDespesa;
    }

    /**
     * Looks up all three TOP versions first, so a missing TOP raises CORE_E07441 before any key is
     * generated or row saved. The receivable is filled and saved, then cloned into the payable,
     * which changes only the key, the sign, the settlement TOP and its timestamp. With VLRDESDOB
     * 150.00, for example, both titles get value and settled value 150.00 with opposite RECDESP.
     */
    private MovimentosFinanceiros registrarMovimentosFinanceiros(MovFinanceiroParams params) throws Exception {        FinanceiroVO finReceitaVO = (FinanceiroVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
        Timestamp dhAtual = TimeUtils.getNow();
        FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
        TipoOperacaoDTO topBaixaFinReceita = getTipoOperacao(params.empresa.topCanPixRec);
        TipoOperacaoDTO topBaixaFinDespesa = getTipoOperacao(params.empresa.topCanPixPag);
        TipoOperacaoDTO topCanPix = getTipoOperacao(params.empresa.topCanPixFin);

        // Each generateKey call yields a separate NUFIN; both are taken before either title is
        // saved.
        BigDecimal nuFinReceita =
            (BigDecimal) finKeyGen.generateKey(
                new KeyGenerateEvent(dwfFacade.getDAOInstance("Financeiro"), dwfFacade.getJdbcWrapper(), null));

        BigDecimal nuFinDespesa =
            (BigDecimal) finKeyGen.generateKey(
                new KeyGenerateEvent(dwfFacade.getDAOInstance("Financeiro"), dwfFacade.getJdbcWrapper(), null));

        finReceitaVO.setNUFIN(nuFinReceita);
        finReceitaVO.setNUMNOTA(BigDecimal.ZERO);
        finReceitaVO.setCODEMP(params.empresa.codEmp);
        // Due and negotiation dates drop the time part, while DHMOV keeps the full timestamp of
        // the original negotiation.
        finReceitaVO.setDTNEG(TimeUtils.clearTime(params.dtNeg));
        finReceitaVO.setDTVENC(finReceitaVO.getDTNEG());
        finReceitaVO.setCODPARC(params.codParc);
        finReceitaVO.setCODBCO(params.empresa.codBco);
        finReceitaVO.setCODVEND(BigDecimal.ZERO);
        finReceitaVO.setRECDESP(BigDecimal.ONE);
        finReceitaVO.setDESDOBRAMENTO("1");
        finReceitaVO.setPROVISAO("N");
        finReceitaVO.setCODCTABCOINT(params.empresa.codCtaPixTEF);
        finReceitaVO.setORIGEM("F");
        finReceitaVO.setDTALTER(dhAtual);
        finReceitaVO.setDHMOV(params.dtNeg);
        finReceitaVO.setCODUSU(params.codUsu);
        finReceitaVO.setHISTORICO("Recebimento PIX Cancelado\n NSU: " + params.nsu);
        finReceitaVO.setCODTIPTIT(params.codTipTit);
        // CODTIPOPER uses the cancellation TOP with its newest DHALTER, and the settlement TOP is
        // set separately per title below.
        finReceitaVO.setCODTIPOPER(params.empresa.topCanPixFin);
        finReceitaVO.setDHTIPOPER(topCanPix.dhAlter);
        finReceitaVO.setCODNAT(params.empresa.natCanPix);
        finReceitaVO.setVLRDESDOB(params.vlrDesdob);
        finReceitaVO.setCODTIPOPERBAIXA(params.empresa.topCanPixRec);
        finReceitaVO.setDHTIPOPERBAIXA(topBaixaFinReceita.dhAlter);
        finReceitaVO.setVLRCHEQUE(BigDecimal.ZERO);
        finReceitaVO.setVLRBAIXA(params.vlrDesdob);

        dwfFacade.saveEntity("Financeiro", finReceitaVO);

        // The clone is taken after the receivable is saved, so the payable inherits every field
        // set above, including the shared history text and dates.
        DynamicVO finDespesaVO = finReceitaVO.buildClone();
        finDespesaVO.setProperty("NUFIN", nuFinDespesa);
        finDespesaVO.setProperty("RECDESP", BigDecimal.ONE.negate());
        finDespesaVO.setProperty("CODTIPOPERBAIXA", params.empresa.topCanPixPag);
        finDespesaVO.setProperty("DHTIPOPERBAIXA", topBaixaFinDespesa.dhAlter);
        finDespesaVO.setProperty("VLRBAIXA", params.vlrDesdob);

        dwfFacade.saveEntity("Financeiro", (EntityVO) finDespesaVO);

        MovimentosFinanceiros movFin = new MovimentosFinanceiros();
        movFin.finReceita = finReceitaVO;
        movFin.finDespesa = finDespesaVO;

        return movFin;
    }

    /**
     * Loads the title by primary key; callers modify the returned VO and save it back.
     */
    private DynamicVO carregaFinanceiro(BigDecimal nuFin) throws Exception {
        return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] {nuFin});
    }

    /**
     * Returns CODBCO of the given bank account. It is zero when no account row matches, and null
     * when the row exists but CODBCO is null.
     */
    private BigDecimal getBanco(BigDecimal codConta) throws Exception {
        NativeSql queryBanco = null;
        ResultSet rset = null;
        BigDecimal codBco = BigDecimal.ZERO;

        try {
            queryBanco = new NativeSql(dwfFacade.getJdbcWrapper());
            queryBanco.appendSql("SELECT CODBCO FROM TSICTA WHERE CODCTABCOINT = :CODCTABCOINT");
            queryBanco.setNamedParameter("CODCTABCOINT", codConta);

            rset = queryBanco.executeQuery();
            if (rset.next()) {
                codBco = rset.getBigDecimal("CODBCO");
            }

            return codBco;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queryBanco);
        }
    }

    /**
     * Company settings for PIX TEF; codEmp is zero until a TGFEMP row is found and serves as the
     * not-found marker.
     */
    static class EmpresaDTO {
        BigDecimal codEmp;
        BigDecimal codBco;
        BigDecimal codCtaPixTEF;
        BigDecimal codLancBcoRec;
        BigDecimal codLancBcoPag;
        BigDecimal topCanPixFin;
        BigDecimal topCanPixRec;
        BigDecimal topCanPixPag;
        BigDecimal natCanPix;
    }

    /**
     * Reads the PIX TEF settings of the company and then resolves the bank of its PIX TEF account.
     * If no row matches, for example for company 5, codEmp stays 0 and CORE_E07437 is raised with
     * "Empresa 5 não localizada." The same error also occurs when the code passed in is itself 0.
     */
    private EmpresaDTO loadEmpresa(BigDecimal codEmp) throws Exception {
        NativeSql queryEmp = null;
        ResultSet resultSet = null;

        try {
            queryEmp = new NativeSql(dwfFacade.getJdbcWrapper());
            queryEmp.appendSql("SELECT CODCTAPIXTEF, CODLANCBCOPAG, CODLANCBCOREC, NATCANPIX, TOPCANPIXFIN, TOPCANPIXREC, TOPCANPIXPAG ");
            queryEmp.appendSql("FROM TGFEMP WHERE CODEMP = :CODEMP");
            queryEmp.setNamedParameter("CODEMP", codEmp);

            resultSet = queryEmp.executeQuery();
            EmpresaDTO empresaDTO = new EmpresaDTO();
            empresaDTO.codEmp = BigDecimal.ZERO;

            if (resultSet.next()) {
                empresaDTO.codEmp = codEmp;
                empresaDTO.codCtaPixTEF = resultSet.getBigDecimal("CODCTAPIXTEF");
                empresaDTO.codLancBcoPag = resultSet.getBigDecimal("CODLANCBCOPAG");
                empresaDTO.codLancBcoRec = resultSet.getBigDecimal("CODLANCBCOREC");
                empresaDTO.natCanPix = resultSet.getBigDecimal("NATCANPIX");
                empresaDTO.topCanPixFin = resultSet.getBigDecimal("TOPCANPIXFIN");
                empresaDTO.topCanPixRec = resultSet.getBigDecimal("TOPCANPIXREC");
                empresaDTO.topCanPixPag = resultSet.getBigDecimal("TOPCANPIXPAG");
            }

            if (empresaDTO.codEmp.intValue() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07437", new Exception(String.format("Empresa %s não localizada.", codEmp)));
            }

            empresaDTO.codBco = getBanco(empresaDTO.codCtaPixTEF);
            return empresaDTO;
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(queryEmp);
        }
    }

    /**
     * Finds the PixTEF row by NUFIN and raises CORE_E07438 when there is none. If several rows
     * match, the first one the finder returns is used.
     */
    private DynamicVO loadPixTEFByNUFIN(BigDecimal nuFin) throws Exception {
        FinderWrapper finder = new FinderWrapper("PixTEF", "this.NUFIN = ?", new Object[] {nuFin});
        Collection<PersistentLocalEntity> pixTEFCollection = dwfFacade.findByDynamicFinderAsVO(finder);
        if (pixTEFCollection.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07438", new Exception(String.format("Financeiro %s não possui dados de recebimento PIX TEF!", nuFin)));
        }
        return (DynamicVO) pixTEFCollection.iterator().next();
    }

    /**
     * Loads the transaction by its primary key SEQPIX.
     */
    private DynamicVO loadTransacaoPix(BigDecimal seqPix) throws Exception {
        return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TransacaoPIX", seqPix);
    }

    /**
     * Creates a PixTEF row from the entity defaults plus the terminal data. It returns the created
     * entity's VO so callers can read the generated SEQPIXTEF.
     */
    private DynamicVO registraPixTEF(DadosTEF tef, BigDecimal seqPix, BigDecimal nuFin) throws Exception {
        DynamicVO tefVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PixTEF");
        tefVO.setProperty("SEQPIX", seqPix);
        tefVO.setProperty("NUFIN", nuFin);
        tefVO.setProperty("IDENTIFICACAO", tef.identificacao);
        tefVO.setProperty("OPERACAO", tef.operacao);
        tefVO.setProperty("GATEWAY", tef.gateway);
        tefVO.setProperty("HOSTNAME", tef.hostName);
        tefVO.setProperty("NSU", tef.nsu);
        tefVO.setProperty("STATUS", tef.status);
        tefVO.setProperty("CUPOMESTABELECIMENTO", tef.cupomEstabelecimento);
        tefVO.setProperty("CUPOMCLIENTE", tef.cupomCliente);
        tefVO.setProperty("CUPOM", tef.cupom);

        PersistentLocalEntity localEntity = dwfFacade.createEntity("PixTEF", (EntityVO) tefVO);
        DynamicVO pixTefVO = (DynamicVO) localEntity.getValueObject();

        return pixTefVO;
    }

    /**
     * Values copied into a new TransacaoPIX row by registraTransacaoPIX.
     */
    static class TransacaoPixDTO {        BigDecimal nuFin;
        BigDecimal vlrTransacao;
        Timestamp dtTransacao;
        String nsu;
        String status;
        String tipoPix;
    }

    /**
     * Values from the original title that registrarMovimentosFinanceiros copies into both reversal
     * titles.
     */
    static class MovFinanceiroParams {        EmpresaDTO empresa;
        BigDecimal codTipTit;
        BigDecimal codUsu;
        Timestamp dtNeg;
        BigDecimal codParc;
        BigDecimal vlrDesdob;
        String nsu;
    }

    /**
     * Creates the transaction row and returns the created VO, whose SEQPIX links the PixTEF row
     * written next.
     */
    private DynamicVO registraTransacaoPIX(TransacaoPixDTO dto) throws Exception {
        DynamicVO pixVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TransacaoPIX");
        pixVO.setProperty("NUFIN", dto.nuFin);
        pixVO.setProperty("VLRTRANSACAO", dto.vlrTransacao);
        pixVO.setProperty("DTTRANSACAO", dto.dtTransacao);
        pixVO.setProperty("NSU", dto.nsu);
        pixVO.setProperty("STATUS", dto.status);
        pixVO.setProperty("TIPOPIX", dto.tipoPix);

        PersistentLocalEntity persistentLocal = dwfFacade.createEntity("TransacaoPIX", (EntityVO) pixVO);
        return (DynamicVO) persistentLocal.getValueObject();
    }

    /**
     * Chooses the layout by the integer part of the operation code: 128 gives the cancellation
     * receipt, 422 the payment receipt, and anything else an empty string, which leaves nothing to
     * print.
     */
    private String buildCupom(DadosTEF dadosTEF) {
        switch (dadosTEF.operacao.intValue()) {
            case OPERACAO_ESTORNO_PIX:
                return buildCupomCancelamento(dadosTEF);
            case OPERACAO_PAGAMENTO_PIX:
                return buildCupomRecebimento(dadosTEF);
            default:
                return "";
        }
    }

    /**
     * Builds the cancellation receipt from the terminal data, with date and time to the second.
     * The cash register number is the current user's open register, or 0 when there is none.
     */
    private String buildCupomCancelamento(DadosTEF dadosTEF) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String parsedDate = dateFormat.format(dadosTEF.dtTransacao);
        CaixaDTO caixa = getDadosCaixa(authInfo.getUserID());

        if (caixa.nuCaixa == null) {
            caixa.nuCaixa = BigDecimal.ZERO;
        }

        List<String> dadosCupom = new ArrayList<>();
        dadosCupom.add("------------- CANCELAMENTO ------------------");
        dadosCupom.add("Transação: " + dadosTEF.controle);
        dadosCupom.add("Operação: " + dadosTEF.operacao);
        dadosCupom.add("NSU: " + dadosTEF.nsu);
        dadosCupom.add("Data: " + parsedDate);
        dadosCupom.add("Valor: " + dadosTEF.valorTransacao);
        dadosCupom.add("ID PDV Caixa: " + caixa.nuCaixa);
        dadosCupom.add("Estabelecimento: " + dadosTEF.estabelecimento);
        dadosCupom.add("--------------------------------------------");

        return parseDadosCupom((ArrayList<String>) dadosCupom);
    }

    /**
     * Same fields and cash register lookup as buildCupomCancelamento, under a payment header with
     * a shorter rule line.
     */
    private String buildCupomRecebimento(DadosTEF dadosTEF) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String parsedDate = dateFormat.format(dadosTEF.dtTransacao);
        CaixaDTO caixa = getDadosCaixa(authInfo.getUserID());

        if (caixa.nuCaixa == null) {
            caixa.nuCaixa = BigDecimal.ZERO;
        }

        List<String> dadosCupom = new ArrayList<>();
        dadosCupom.add("------------- RECEBIMENTO ----------------");
        dadosCupom.add("Transação: " + dadosTEF.controle);
        dadosCupom.add("Operação: " + dadosTEF.operacao);
        dadosCupom.add("NSU: " + dadosTEF.nsu);
        dadosCupom.add("Data: " + parsedDate);
        dadosCupom.add("Valor: " + dadosTEF.valorTransacao);
        dadosCupom.add("ID PDV Caixa: " + caixa.nuCaixa);
        dadosCupom.add("Estabelecimento: " + dadosTEF.estabelecimento);
        dadosCupom.add("------------------------------------------");
        return parseDadosCupom((ArrayList<String>) dadosCupom);
    }

    /**
     * Joins the lines, ending each with a newline. When the printer cut parameter is enabled, it
     * appends five blank lines and then the cut bytes.
     */
    private String parseDadosCupom(ArrayList<String> dadosCupom) {
        StringBuilder cupom = new StringBuilder();

        for (String line : dadosCupom) {
            cupom.append(line);
            cupom.append("\n");
        }

        if (isCorteBematechEnabled()) {
            cupom.append("\n\n\n\n\n");
            // paper cut command for the printer (ESC m)
            cupom.append(new String(new byte[] {0x1B, 0x6D}));
        }

        return cupom.toString();
    }

    /**
     * Returns without printing when the receipt is null or empty. Otherwise it sends one text copy
     * to the local printer named IMPRESSORATEF, encoded with the platform default charset and
     * tagged with the user and company.
     */
    private void imprimirComprovante(AuthenticationInfo authInfo, String comprovante, BigDecimal codEmp) throws Exception {
        if (StringUtils.getEmptyAsNull(comprovante) == null) {
            return;
        }

        PrintInfo printInfo = new PrintInfo();
        printInfo.setCopies(BigDecimal.ONE.intValue());
        printInfo.setDocument(comprovante.getBytes());
        printInfo.setDocTaste(DocTaste.TEXT);
        printInfo.setDocType(DocType.OUTRO);
        printInfo.setLocalPrinterName("IMPRESSORATEF");
        printInfo.setJobDescription("COMPROVANTE PIX TEF");
        printInfo.setUserId(authInfo.getUserID());
        printInfo.setUserName(authInfo.getName());
        printInfo.setCodEmp(codEmp);

        PrintManager.getInstance().print(printInfo);
    }

    /**
     * Reads the printer cut parameter; any exception while reading it is printed and treated as
     * disabled.
     */
    private static boolean isCorteBematechEnabled() {
        try {
            return MGECoreParameter.getParameterAsBoolean("mgefin.ativar.corte.bematech");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rejects a title that already has any TGFPIXTEF row, so a count of 1 or more raises
     * CORE_E07439. This keeps one title from being received twice through PIX TEF.
     */
    private void validaFinanceiro(DynamicVO finVO) throws Exception {
        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
        boolean finRegistradoPIXTEF =
            NativeSql.getBigDecimal("COUNT(1)", "TGFPIXTEF PIXTEF", "PIXTEF.NUFIN = ?", new Object[] {nuFin}).compareTo(BigDecimal.ZERO) > 0;

        if (finRegistradoPIXTEF) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07439",
                new Exception(String.format("Financeiro %s já usado para recebimento de PIX TEF.", nuFin)));
        }
    }

    /**
     * Returns the highest NUCAIXA among the user's registers that have no closing date; with open
     * registers 3 and 7, for example, it returns 7. Any query failure is swallowed and leaves
     * nuCaixa null.
     */
    private CaixaDTO getDadosCaixa(BigDecimal codUsu) {
        CaixaDTO caixa = new CaixaDTO();
        try {
            BigDecimal nuCaixa =
                NativeSql.getBigDecimal("MAX(NUCAIXA)", "TGFCAI CAI", "CAI.DTFECHAMENTO IS NULL AND CAI.CODUSU = ?", new Object[] {codUsu});
            caixa.nuCaixa = nuCaixa;
            return caixa;
        } catch (Exception ex) {
            return caixa;
        }
    }

    /**
     * All twelve fields are required. A missing key makes get return null, and the exception that
     * follows is caught, the JSON is logged, and CORE_E07440 is raised with a generic message.
     * dtTransacao is parsed from a string by TimeUtils.buildTimestamp.
     */
    private DadosTEF buildDadosTEF(JsonObject tefObj) throws Exception {
        try {
            DadosTEF tef = new DadosTEF();
            tef.identificacao = tefObj.get("identificacao").getAsBigDecimal();
            tef.gateway = tefObj.get("gateway").getAsString();
            tef.operacao = tefObj.get("operacao").getAsBigDecimal();
            tef.controle = tefObj.get("controle").getAsString();
            tef.nsu = tefObj.get("nsu").getAsString();
            tef.hostName = tefObj.get("hostName").getAsString();
            tef.status = tefObj.get("status").getAsString();
            tef.valorTransacao = tefObj.get("valorTransacao").getAsBigDecimal();
            tef.dtTransacao = TimeUtils.buildTimestamp(tefObj.get("dtTransacao").getAsString());
            tef.estabelecimento = tefObj.get("estabelecimento").getAsString();
            tef.cupomEstabelecimento = tefObj.get("cupomEstabelecimento").getAsString();
            tef.cupomCliente = tefObj.get("cupomCliente").getAsString();

            return tef;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "buildDadosTEF tefObj =>" + tefObj.toString());
            ex.printStackTrace();
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07440",
                new Exception("Verifique o corpo da requisição, há informações ausentes!"));
        }
    }

    /**
     * Returns the newest version of a TOP, the row with the largest DHALTER for that code. When no
     * row exists codTipOper stays zero and CORE_E07441 is raised, for example "TOP 900 não
     * encontrada." for code 900.
     */
    private TipoOperacaoDTO getTipoOperacao(BigDecimal codTipOper) throws Exception {
        NativeSql query = null;
        ResultSet rset = null;
        TipoOperacaoDTO topDTO = new TipoOperacaoDTO();
        topDTO.codTipOper = BigDecimal.ZERO;

        try {
            query = new NativeSql(dwfFacade.getJdbcWrapper());
            query.appendSql("SELECT DHALTER FROM TGFTOP ");
            query.appendSql("WHERE CODTIPOPER  = :CODTIPOPER AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER)");
            query.setNamedParameter("CODTIPOPER", codTipOper);
            rset = query.executeQuery();

            if (rset.next()) {
                topDTO.codTipOper = codTipOper;
                topDTO.dhAlter = rset.getTimestamp("DHALTER");
            }

            if (topDTO.codTipOper.intValue() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07441", new Exception(String.format("TOP %s não encontrada.", codTipOper)));
            }

            return topDTO;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Success envelope: error is null and payload carries the result.
     */
    private void buildResponse(JsonObject payload) {
        buildResponse(true, payload, null);
    }

    /**
     * Every response has the same shape, success, error and payload. Gson stores a null error or
     * payload as JSON null, so failures carry a null payload.
     */
    private void buildResponse(boolean success, JsonObject payload, String error) {
        JsonObject response = new JsonObject();
        response.addProperty("success", success);
        response.addProperty("error", error);
        response.add("payload", payload);

        ctx.setJsonResponse(response);
    }

    /**
     * Sets the PIX TEF bank validation flag to true in the current JAPE session.
     */
    public static void putPropertiesInSession() {
        JapeSession.putProperty(JAPE_IGNORA_VALIDACAO_BANCARIA_PIXTEF, true);
    }

    /**
     * Sets the flag back to false rather than removing it from the session.
     */
    public static void cleanPropertiesFromSession() {
        JapeSession.putProperty(JAPE_IGNORA_VALIDACAO_BANCARIA_PIXTEF, false);
    }
}
