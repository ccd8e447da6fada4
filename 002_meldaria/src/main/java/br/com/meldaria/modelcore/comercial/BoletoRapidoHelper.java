/*
 * Connects receivables to a remote boleto (Brazilian bank slip) service using HTTPS form posts and
 * JSON replies. It registers a bank account to get a credential and key, issues one boleto per
 * financial title, downloads the PDF, cancels queued boletos and reconciles paid ones against the
 * statement. Requests are built by filling ${...} or [...] placeholders in fixed templates, and
 * replies are mapped with Gson onto the nested DTO classes before being saved through the entity
 * facade. Every status change goes through atualizarBoleto, which writes a history row and sets
 * SITREGBOL. For status A it also queues the boleto in TGFPJBRA, and invalidarBoletos later drains
 * that queue. The reconciliation job keeps the page it reached per account in a static map, so a
 * run that failed resumes from there.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gdata.util.common.base.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * All members are static, so the class holds no instance state. The only mutable shared state is
 * mapDadosConciliacao, which lives for the whole JVM and is read and written by every job run.
 */
public class BoletoRapidoHelper {

    /**
     * Form body for account registration in production. Each ${name} is replaced in place by
     * gerarCredencial. telefone is fixed in the template rather than a placeholder, so the
     * ${telefone} replacement there finds nothing to change.
     */
    private static final String PARAMETROS_CRIA_CONTA_PJBANK_PROD = "nome_empresa=${nome_empresa}&conta_repasse=${conta_repasse}&agencia_repasse=${agencia_repasse}&banco_repasse=${banco_repasse}&cnpj=${cnpj}&ddd=${ddd}&telefone=40000000&email=${email}&agencia=${agencia}";

    /**
     * Sandbox variant of the registration body. It ends with an empty agencia= and has no
     * ${agencia} placeholder, so the partner code is sent only in production.
     */
    private static final String PARAMETROS_CRIA_CONTA_PJBANK_HOMO = "nome_empresa=${nome_empresa}&conta_repasse=${conta_repasse}&agencia_repasse=${agencia_repasse}&banco_repasse=${banco_repasse}&cnpj=${cnpj}&ddd=${ddd}&telefone=40000000&email=${email}&agencia=";

    /**
     * Form body for boleto emission, filled by gerarBoleto. Some values are URL-escaped before
     * insertion and others are inserted as they are, so any new field must follow the same choice
     * or the form encoding breaks.
     */
    private static final String PARAMETROS_EMISSAO_BOLETO = "vencimento=${dtVencimento}&valor=${valor}&juros=${juros}&multa=${multa}&desconto=${desconto}&nome_cliente=${nomeCliente}&cpf_cliente=${cpfCliente}" + "&endereco_cliente=${enderecoCliente}&numero_cliente=${numeroCliente}&complemento_cliente=${complementoCliente}&bairro_cliente=${bairroCliente}&cidade_cliente=${cidadeCliente}"
            + "&estado_cliente=${estadoCliente}&cep_cliente=${cepCliente}&pedido_numero=${pedido_numero}&logo_url=${logo}&texto=${texto}&grupo=${grupo}&webhook=${webhook}&dias_indisponibilizar=${diasIndisponibilizar}";

    /**
     * Value substituted for ${agencia} in the production registration body.
     */
    private static final String CODIGO_IDENTIFICACAO_PARCEIRO = "0455";
    /**
     * Name of the boolean parameter read by getUrlBase and getParametrosBoleto. When it is true,
     * the sandbox base URL and the sandbox registration body are used.
     */
    private static final String PARAMETROS_AMBIENTE = "br.com.meldaria.inte.bol.rapido.homologacao";

    /**
     * MM/dd/yyyy is the date format of the remote API. It is used for the due date sent on
     * emission, for the statement query range and for parsing the payment and credit dates in
     * getTimestampOrNull.
     */
    private static final SimpleDateFormat FORMAT_MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * dd/MM/yyyy is used only for the DTVENC variable offered to the additional-message template
     * in buildVariaveisObservacao.
     */
    private static final SimpleDateFormat FORMAT_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * 64 significant digits with HALF_UP rounding, so that proportional splits in baixarTitulos
     * keep full precision until the explicit two-decimal rounding.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
    private static final String BOLETO_CONFIRMADO = "Boleto Confirmado";
    private static final String BOLETO_ENVIADO = "Boleto Enviado";
    private static final String BOLETO_CANCELADO = "Boleto Cancelado";
    private static final String BOLETO_BAIXADO_AUTOMATICAMENTE = "Boleto pago, baixado automaticamente.";
    private static final String BOLETO_BAIXADO_MANUALMENTE = "Boleto pago, baixado manualmente.";
    /**
     * Paging state for conciliarExtratoJob, keyed by CODCTABCOINT. An entry is created with the
     * account's date range and page 1, advanced by doConciliarExtrato after each page, and removed
     * only when a run ends without error, so the next run starts fresh.
     */
    private static Map<BigDecimal, DadosConciliacaoJob> mapDadosConciliacao = new HashMap<>();

    /**
     * The base URL is resolved again on every call, so changing the environment parameter takes
     * effect on the next request. A system property can replace either default. Any failure while
     * reading the parameter is reported as CORE_E00405 and the cause is not kept.
     */
    private static String getUrlBase() {
        try {
            final boolean ambiente = MGECoreParameter.getParameterAsBoolean(PARAMETROS_AMBIENTE);
            if (!ambiente) {
                return System.getProperty("boletorapido.url", "https://api.pjbank.com.br");
            } else {
                return System.getProperty("boletorapido.url.homologacao", "https://sandbox.pjbank.com.br");
            }
        } catch (final Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00405", new IllegalArgumentException());
        }
    }

    /**
     * Chooses the sandbox or production registration template using the same parameter as
     * getUrlBase, so the body always matches the host it is sent to.
     */
    private static String getParametrosBoleto() throws Exception {
        final boolean ambiente = MGECoreParameter.getParameterAsBoolean(PARAMETROS_AMBIENTE);
        if (ambiente) {
            return PARAMETROS_CRIA_CONTA_PJBANK_HOMO;
        } else {
            return PARAMETROS_CRIA_CONTA_PJBANK_PROD;
        }
    }

    /**
     * Each constant holds a path with bracket placeholders ([PJBCRED], [NMPEDIDO], [dtInicial],
     * [dtFinal], [pagina]). Callers copy getUrl() into a StringBuffer and replace the
     * placeholders, because getUrl() only prepends the current base URL.
     */
    private static enum UrlPjbank {
        URL_BOLETO_RAPIDO_EXTRATO_POR_DATA("/recebimentos/[PJBCRED]/transacoes?data_inicio=[dtInicial]&data_fim=[dtFinal]&pagina=[pagina]"), URL_BOLETO_RAPIDO_INVALIDAR_BOLETO("/recebimentos/[PJBCRED]/transacoes/[NMPEDIDO]"), URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK("/recebimentos"), URL_BOLETO_RAPIDO_ATUALIZA_CONTA_PJBANK(
                "/recebimentos/[PJBCRED]"), URL_BOLETO_RAPIDO_IMPRIME_BOLETO("/recebimentos/[PJBCRED]/transacoes"), URL_BOLETO_RAPIDO_IMPRIME_BOLETO_CARNE("/recebimentos/[PJBCRED]/transacoes/lotes");

        String url;

        UrlPjbank(String url) {
            this.url = url;
        }

        public String getUrl() {
            return getUrlBase() + url;
        }
    }

    /**
     * status is the one-letter code stored in SITREGBOL. label is the lowercase word the remote
     * service returns in registro_sistema_bancario. BAIXADO_SISTEMA and CANCELADO_BANCO share the
     * label "baixado", and getStatusBoleto maps that word to X.
     */
    private static enum StatusBoleto {

        AGUARDANDO_CANCELAMENTO_SISTEMA("A", "aguardando cancelamento"), BAIXADO_SISTEMA("B", "baixado"), CANCELADO_BANCO("X", "baixado"), CANCELADO_SISTEMA("O", "cancelado"), CONFIRMADO_BANCO("C", "confirmado"), ENVIADO_BANCO("E", "enviado"), PENDENTE_BANCO(
                "P", "pendente"), REJEITADO_BANCO("R", "rejeitado");

        String status;
        String label;

        StatusBoleto(String status, String label) {
            this.status = status;
            this.label = label;
        }

        public String getStatus() {
            return status;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Inclusive length bounds checked by getValorFormatado before a customer field goes into the
     * emission form. For example, ESTADO allows exactly 2 characters, so "SP" passes and "S"
     * fails. Only COMPLEMENTO accepts an empty value, which is sent as an empty string.
     */
    private static enum ValidadorDadosBoleto {

        NOME_CLIENTE(3, 80, "Nome Cliente"), CNPJ_CPF(11, 14, "CNPJ/CPF"), LOGRADOURO(3, 80, "Logradouro"), NUMERO(1, 10, "Numero"), COMPLEMENTO(0, 80, "Complemento", true), BAIRRO(3, 80,
                "Bairro"), CIDADE(3, 80, "Cidade"), ESTADO(2, 2, "Estado"), CEP(8, 10, "CEP");

        String label;
        int min;
        int max;
        boolean isEmpty;

        ValidadorDadosBoleto(int min, int max, String label) {
            this(min, max, label, false);
        }

        ValidadorDadosBoleto(int min, int max, String label, boolean isEmpty) {
            this.min = min;
            this.max = max;
            this.label = label;
            this.isEmpty = isEmpty;
        }
    }

    /**
     * Re-sends the boleto of one financial title. It first records status P with a history row
     * through the shared atualizarBoleto, then runs BoletoHelper for that single NUFIN with number
     * generation on. The title must already have a BoletoRapido relation, otherwise NMPEDIDO
     * cannot be read.
     */
    public static void atualizarBoleto(final BigDecimal nuFin) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
            DynamicVO boletoRapidoVO = (DynamicVO) finVO.asDymamicVO("BoletoRapido");
            HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVO.asBigDecimal("NMPEDIDO"), StatusBoleto.PENDENTE_BANCO.getStatus(),
                    "menssagemReenviadoComAlt");

            atualizarBoleto(jdbc, historico);

            // Output type 1 and the flag to use the title's bank account are passed unchanged to
            // BoletoHelper, which decides how the new boleto is produced.
            BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
            cfg.setGerarNumeroBoleto(true);
            cfg.setUsaContaBcoFinanceiros(true);
            cfg.setFinanceirosSelecionados(Arrays.asList(nuFin));
            cfg.setTipoSaidaBoleto(1);
            BoletoHelper boletoHelper = new BoletoHelper();
            boletoHelper.gerarBoleto(cfg);
        } finally {
            // Closed in finally so the JDBC session is released even when regeneration throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Registers a bank account with the remote service and returns a confirmation text. Required
     * company data is checked first, then the template is filled and posted. On HTTP 200 or 201
     * the returned credential and key are stored in PJBCRED and PJBCHAVE, and EMITEBOLETA is set
     * to S.
     */
    public static String gerarCredencial(BigDecimal numConta) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity contaBancariaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { numConta });

        DynamicVO contaBancariaVO = (DynamicVO) contaBancariaEntity.getValueObject();

        // The template is copied into a buffer because StringUtils.replaceString changes the
        // buffer it receives.
        final StringBuffer postParams = new StringBuffer(getParametrosBoleto());

        // CODEMP is checked before the Empresa lookup, because that lookup needs the key.
        if (contaBancariaVO.asBigDecimal("CODEMP") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00406", new IllegalArgumentException("Para Gerar Credencial \u00c3\u00a9 obrigat\u00c3\u00b3rio informar a empresa nesta conta"));
        }

        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { contaBancariaVO.asBigDecimal("CODEMP") });
        DynamicVO bancoVO = (DynamicVO) contaBancariaVO.asDymamicVO("Banco");
        DynamicVO agenciaVO = (DynamicVO) contaBancariaVO.asDymamicVO("AgenciaBancaria");
        DynamicVO CidadeVO = (DynamicVO) empresaVO.asDymamicVO("Cidade");

        // getEmptyAsNull turns blank values into null, so both a missing and an empty razão
        // social, CNPJ or repasse account stop the registration with a specific error code.
        String razaoSocial = StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIAL"));
        if (razaoSocial == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00407", new IllegalArgumentException("Para Gerar Credencial \u00c3\u00a9 obrigatorio informar uma raz\u00c3\u00a3o social"));
        }
        String cnpjEmpresa = StringUtils.getEmptyAsNull(empresaVO.asString("CGC"));
        if (cnpjEmpresa == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00408", new IllegalArgumentException("N\u00c3\u00bamero de CNPJ inv\u00c3\u00a1lido."));
        }
        String contaRepasse = StringUtils.getEmptyAsNull(contaBancariaVO.asString("CODCTABCO"));
        if (contaRepasse == null) {
            throw SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E07080",
                    new Exception("O n\u00c3\u00bamero da conta de repasse n\u00c3\u00a3o foi informado. Verifique o cadastro de contas, conta " + contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT")));
        }

        StringUtils.replaceString("${nome_empresa}", razaoSocial, postParams);
        StringUtils.replaceString("${cnpj}", cnpjEmpresa, postParams);
        StringUtils.replaceString("${conta_repasse}", contaRepasse, postParams);
        // Agency and bank codes are formatted by stringZero to widths 5 and 3 before they are
        // placed in the body.
        StringUtils.replaceString("${agencia_repasse}", StringUtils.stringZero(agenciaVO.getProperty("CODAGE"), 5), postParams);
        StringUtils.replaceString("${banco_repasse}", StringUtils.stringZero(bancoVO.getProperty("CODBCO"), 3), postParams);

        StringUtils.replaceString("${ddd}", StringUtils.getNullAsEmpty(CidadeVO.asString("DDD")), postParams);
        StringUtils.replaceString("${telefone}", StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")), postParams);
        StringUtils.replaceString("${email}", StringUtils.getNullAsEmpty(empresaVO.asString("EMAIL")), postParams);
        StringUtils.replaceString("${agencia}", CODIGO_IDENTIFICACAO_PARCEIRO, postParams);

        // Must run before the connection is opened, since it replaces the default socket factory
        // that new HttpsURLConnection instances pick up.
        configurarTLS();

        URL url = new URL(UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl());
        log("[gerarCredencial] URL: " + url.toString());
        log("[gerarCredencial] Par\u00c3\u00a2metros: " + postParams.toString());
        HttpURLConnection conn = null;
        try {
            // The cast to HttpsURLConnection requires an https base URL. With a plain http URL the
            // cast throws ClassCastException.
            conn = (HttpsURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");

            conn.setRequestMethod("POST");
            try {
                conn.connect();
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00409",
                        new IllegalStateException("Falha ao conectar no servi\u00c3\u00a7o de credenciamento do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\nErro: " + e.getMessage(), e));
            }
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                // getBytes() with no argument encodes the form with the platform default charset.
                os.write(postParams.toString().getBytes());
                os.flush();
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00410",
                        new IllegalStateException("Falha ao enviar requisi\u00c3\u00a7\u00c3\u00a3o ao servi\u00c3\u00a7o de credenciamento do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\nErro: " + e.getMessage(),
                                e));
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            InputStream inputStream = null;
            try {

                // A 400 reply is read from getErrorStream because HttpURLConnection.getInputStream
                // throws IOException for statuses of 400 and above. Any other error status
                // therefore fails in getInputStream and ends up in the CORE_E00411 catch below.
                int statusHttp = conn.getResponseCode();
                log("[gerarCredencial] Response status: " + statusHttp);

                if (statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }

                StringBuffer response = new StringBuffer();
                byte[] buf = new byte[1024];

                int length;
                while ((length = inputStream.read(buf)) > 0) {
                    // Each chunk is decoded as ISO-8859-1. That charset maps one byte to one
                    // character, so a 1024-byte boundary can never split a character.
                    response.append(new String(buf, 0, length, "ISO-8859-1"));
                }

                if (statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // The errors thrown here are inside the try, so the catch below wraps them
                    // again as CORE_E00411, and the remote msg text ends up in the outer message.
                    JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());

                    if (error != null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E00413", new Exception(error.get("msg").getAsString()));
                    } else {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E00412", new Exception("Erro " + statusHttp + " ao gerar credencial"));
                    }
                }

                // Gson fills Credencial by matching JSON keys to field names, such as credencial
                // and chave.
                Credencial credencial = new Gson().fromJson(response.toString(), BoletoRapidoHelper.Credencial.class);
                // If the body maps to null or the status is not 200 or 201, nothing is stored, yet
                // the method still returns the success text at the end.
                if (credencial != null && (statusHttp == HttpURLConnection.HTTP_OK || statusHttp == HttpURLConnection.HTTP_CREATED)) {
                    log("[gerarCredencial] Credencial: " + credencial.toString());

                    contaBancariaVO.setProperty("EMITEBOLETA", "S");
                    contaBancariaVO.setProperty("PJBCRED", StringUtils.getEmptyAsNull(credencial.getCredencial()));
                    contaBancariaVO.setProperty("PJBCHAVE", StringUtils.getEmptyAsNull(credencial.getChave()));
                    // setValueObject writes the changed account back through the entity, so
                    // PJBCRED and PJBCHAVE are persisted before the connection closes.
                    contaBancariaEntity.setValueObject(contaBancariaVO);
                }
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00411",
                        new IllegalStateException("Falha ao ler resposta do servi\u00c3\u00a7o de credenciamento do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_CRIA_CONTA_PJBANK.getUrl() + "\nErro: " + e.getMessage(), e));
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return "Credencial da Conta " + contaBancariaVO.getProperty("CODCTABCO") + " foi criada com sucesso!";
    }

    /**
     * Blocks boleto creation for a title whose note is still awaiting city approval of its service
     * invoice. Titles with no NUNOTA return at once. Otherwise each matching row is checked, and
     * the first one meeting the blocking condition throws CORE_E07081.
     */
    public static void validarFinanceiro(final DynamicVO finVO) throws Exception {
        if (finVO.asBigDecimal("NUNOTA") == null) {
            return;
        }

        JdbcWrapper jdbcWrapper = null;
        NativeSql validarFinanceiroQuery = null;
        ResultSet rs = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            validarFinanceiroQuery = new NativeSql(jdbcWrapper);

            validarFinanceiroQuery.appendSql(" SELECT ");
            // nullValue supplies a space or 0 for missing columns, so the string checks below
            // never receive null.
            validarFinanceiroQuery.appendSql(" nullValue(EMP.NFSE, ' ') AS EMPNFSE, ");
            validarFinanceiroQuery.appendSql(" nullValue(TPO.NFSE, ' ') AS TOPNFSE, ");
            validarFinanceiroQuery.appendSql(" nullValue(CAB.STATUSNFSE, ' ') AS STATUSNFSE, ");
            validarFinanceiroQuery.appendSql(" nullValue(CAB.TPEMISNFSE, 0) AS TPEMISNFSE ");
            validarFinanceiroQuery.appendSql(" FROM TGFCAB CAB, TGFEMP EMP, TGFTOP TPO ");
            validarFinanceiroQuery.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
            validarFinanceiroQuery.appendSql(" AND EMP.CODEMP = CAB.CODEMP ");
            validarFinanceiroQuery.appendSql(" AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
            // Matching DHALTER selects the TOP version recorded on the note, not just any version
            // of that operation type.
            validarFinanceiroQuery.appendSql(" AND TPO.DHALTER = CAB.DHTIPOPER ");
            validarFinanceiroQuery.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));

            rs = validarFinanceiroQuery.executeQuery();

            while (rs.next()) {
                String empnfse = rs.getString("EMPNFSE");
                String topnfse = rs.getString("TOPNFSE");
                String statusnfse = rs.getString("STATUSNFSE");
                int tpemisnfse = rs.getInt("TPEMISNFSE");

                // Blocks when the company NFSE code is part of "1-2" (for example '1' or '2'; the
                // default ' ' is not), the TOP has NFSE 'N', the emission type is not 2 and
                // STATUSNFSE is not 'A'. Example: '1', 'N', 0, ' ' throws; the same row with
                // STATUSNFSE 'A' passes.
                if (("1-2".indexOf(empnfse) >= 0) && ("N".equals(topnfse)) && (tpemisnfse != 2) && !("A".equals(statusnfse))) {
                    throw SKError.registry(
                            TSLevel.ERROR,
                            "CORE_E07081",
                            new Exception("No foi poss\u00c3\u00advel gerar o boletor para o financeiro de Nro \u00c3\u009anico: " + finVO.asBigDecimal("NUFIN") + " pois no  possvel gerar Nosso Nmero para uma nota ainda no aprovada pela Prefeitura. NUNOTA: " + finVO.asBigDecimal("NUNOTA")
                                    + "."));
                }
            }
        } finally {
            // Resources are released in reverse order of opening: result set, statement, then
            // session.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(validarFinanceiroQuery);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Issues or re-issues the boleto of one title and returns its barcode data. It validates the
     * note, handles overdue titles and picks a pedido number. It then fills and posts the emission
     * form, maps the reply, creates or updates the BoletoRapido row, copies the barcode data onto
     * the Financeiro and records history. isAgrupado does not change the flow.
     */
    public static BoletoHelper.Boleto gerarBoleto(DynamicVO contaBancariaVO, final DynamicVO finVO, final String grupo, final int codparc, final BigDecimal valorboleto, boolean isAgrupado) throws Exception {

        validarFinanceiro(finVO);

        JdbcWrapper jdbc = null;
        try {
            // Puts a Boolean flag into the current Jape session under the boleto-printing key
            // before any entity work is done in this call.
            JapeSession.putProperty("br.com.meldaria.mgecore.impressao.boletos", Boolean.valueOf(true));
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            DynamicVO financeiroVO = null;
            configurarTLS();

            // Both dates have their time cleared, so a boleto due today still counts as valid;
            // only earlier days are overdue.
            Timestamp hoje = TimeUtils.clearTime(TimeUtils.getNow());
            Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));

            // Example: with DTVENC yesterday and an IDUNICO already on the title, the existing
            // boleto is returned without calling the service. With no IDUNICO, CORE_E05575 is
            // thrown, because a new boleto cannot be issued for an overdue title.
            if (dtVenc.compareTo(hoje) < 0) {
                if (finVO.asBigDecimal("IDUNICO") != null) {
                    DynamicVO boletoRapidoVO = (DynamicVO) finVO.asDymamicVO("BoletoRapido");
                    return new BoletoHelper.Boleto(contaBancariaVO.asBigDecimal("CODCTABCOINT"), boletoRapidoVO.asBigDecimal("IDUNICO"));
                }
                throw SKError.registry(TSLevel.ERROR, "CORE_E05575", new Exception("Boleto j\u00c3\u00a1 vencido. N\u00c3\u00a3o e permitido processar boleto vencido"));
            }

            StringBuffer postParams = new StringBuffer(PARAMETROS_EMISSAO_BOLETO);
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { Integer.valueOf(codparc) });
            DynamicVO bairroVO = (DynamicVO) parceiroVO.asDymamicVO("Bairro");
            DynamicVO enderecoVO = (DynamicVO) parceiroVO.asDymamicVO("Endereco");
            DynamicVO cidadeVO = (DynamicVO) parceiroVO.asDymamicVO("Cidade");
            DynamicVO ufVO = (DynamicVO) cidadeVO.asDymamicVO("UnidadeFederativa");
            DynamicVO boletoRapidoVO = null;
            BigDecimal numPedido = BigDecimal.ZERO;

            // An existing boleto keeps its NMPEDIDO only if the value is unchanged.
            // BigDecimal.compareTo ignores scale, so 100.00 and 100 count as equal. A value of 120
            // against a stored 100.00 takes a new number from the TGFPJB sequence.
            if (finVO.asBigDecimal("IDUNICO") != null) {
                boletoRapidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { finVO.asBigDecimal("IDUNICO") });

                if (valorboleto.compareTo(boletoRapidoVO.asBigDecimalOrZero("VRBOLETO")) == 0) {
                    numPedido = boletoRapidoVO.asBigDecimal("NMPEDIDO");
                } else {
                    // The number from pegaCodigoTGFNUM is reduced with intValue() before being
                    // wrapped again, so any fractional part is dropped.
                    numPedido = new BigDecimal(ComercialUtils.pegaCodigoTGFNUM("NMPEDIDO", "BoletoRapido", "TGFPJB", "TGFPJB_NMPEDIDO", BigDecimal.ONE).intValue());
                }
            } else {
                numPedido = new BigDecimal(ComercialUtils.pegaCodigoTGFNUM("NMPEDIDO", "BoletoRapido", "TGFPJB", "TGFPJB_NMPEDIDO", BigDecimal.ONE).intValue());
            }

            String credencial = contaBancariaVO.asString("PJBCRED");
            BigDecimal codContInt = contaBancariaVO.asBigDecimal("CODCTABCOINT");

            // The due date is formatted MM/dd/yyyy as the API expects, then URL-escaped because
            // the slashes are placed inside a form body.
            StringUtils.replaceString("${dtVencimento}", StringUtils.urlScape(String.valueOf(FORMAT_MM_DD_YYYY.format(finVO.asTimestamp("DTVENC")))), postParams);
            StringUtils.replaceString("${valor}", valorboleto.toString(), postParams);
            // The parceiro's daily interest rate is rounded to 2 decimals and then multiplied by
            // 30. For example, 0.033 becomes 0.03 and is sent as 0.90.
            StringUtils.replaceString("${juros}", String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaDiariaJuros(parceiroVO), 2).multiply(BigDecimalUtil.valueOf(30L))), postParams);
            StringUtils.replaceString("${multa}", String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaMulta(parceiroVO), 2)), postParams);

            // With fin.calcula.valor.liquido.boleta on, discount 0 is sent. Otherwise the title's
            // VLRDESC rounded to 2 decimals is sent.
            if (MGECoreParameter.getParameterAsBoolean("fin.calcula.valor.liquido.boleta")) {
                StringUtils.replaceString("${desconto}", String.valueOf(BigDecimal.ZERO), postParams);
            } else {
                StringUtils.replaceString("${desconto}", String.valueOf(BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESC"), 2)), postParams);
            }

            // Razão social is used only when the parceiro is a legal entity (TIPPESSOA "J") and
            // EXIGENOMEPARC is true; all others use NOMEPARC.
            boolean usarRazaoSocial = (parceiroVO.asString("TIPPESSOA").equals("J")) && (parceiroVO.asBoolean("EXIGENOMEPARC"));
            // The name is URL-escaped before validation, so the 3 to 80 length check applies to
            // the escaped text. The address fields below are validated first and escaped
            // afterwards.
            StringUtils.replaceString("${nomeCliente}", getValorFormatado(ValidadorDadosBoleto.NOME_CLIENTE, StringUtils.urlScape(parceiroVO.asString((usarRazaoSocial) ? "RAZAOSOCIAL" : "NOMEPARC"))), postParams);
            StringUtils.replaceString("${cpfCliente}", getValorFormatado(ValidadorDadosBoleto.CNPJ_CPF, parceiroVO.asString("CGC_CPF")), postParams);
            // Street type and name are joined with "+", which a form body reads as a space. The
            // result must still fit the 3 to 80 logradouro bounds.
            StringUtils.replaceString("${enderecoCliente}", StringUtils.urlScape(getValorFormatado(ValidadorDadosBoleto.LOGRADOURO,
                    enderecoVO.asString("TIPO") + "+" + enderecoVO.asString("NOMEEND"))), postParams);
            // An empty NUMEND is sent as "0" so that it passes the NUMERO minimum length of 1.
            StringUtils.replaceString("${numeroCliente}", getValorFormatado(ValidadorDadosBoleto.NUMERO,
                    (StringUtils.isEmpty(parceiroVO.asString("NUMEND"))) ? "0" : parceiroVO.asString("NUMEND")), postParams);
            StringUtils.replaceString("${complementoCliente}", StringUtils.urlScape(getValorFormatado(ValidadorDadosBoleto.COMPLEMENTO, parceiroVO.asString("COMPLEMENTO"))), postParams);
            StringUtils.replaceString("${bairroCliente}", StringUtils.urlScape(getValorFormatado(ValidadorDadosBoleto.BAIRRO, bairroVO.asString("NOMEBAI"))), postParams);
            StringUtils.replaceString("${cidadeCliente}", StringUtils.urlScape(getValorFormatado(ValidadorDadosBoleto.CIDADE, cidadeVO.asString("NOMECID"))), postParams);
            StringUtils.replaceString("${estadoCliente}", getValorFormatado(ValidadorDadosBoleto.ESTADO, ufVO.asString("UF")), postParams);
            StringUtils.replaceString("${cepCliente}", getValorFormatado(ValidadorDadosBoleto.CEP, parceiroVO.asString("CEP")), postParams);
            StringUtils.replaceString("${pedido_numero}", String.valueOf(numPedido), postParams);

            // The account's additional message is a template run through
            // substituirExpressaoPorValores and cut to its first 255 characters. With no template,
            // ${texto} is cleared so the literal placeholder is not sent.
            if (!StringUtils.isEmpty(contaBancariaVO.asString("MENADICPIX"))) {
                String instrucao_adicional = substituirExpressaoPorValores(contaBancariaVO.asString("MENADICPIX"), contaBancariaVO, finVO, parceiroVO, valorboleto, usarRazaoSocial);

                if (!StringUtils.isEmpty(instrucao_adicional)) {
                    if (instrucao_adicional.length() > 255) {
                        instrucao_adicional = instrucao_adicional.substring(0, 255);
                    }
                    StringUtils.replaceString("${texto}", instrucao_adicional, postParams);
                }
            } else {
                StringUtils.replaceString("${texto}", "", postParams);
            }

            // Webhook is always sent empty.
            StringUtils.replaceString("${webhook}", "", postParams);
            StringUtils.replaceString("${grupo}", grupo, postParams);

            // An account LOGOURL is URL-escaped. The fallback from the
            // mge.com.url.padrao.logo.bolrap parameter is inserted unescaped.
            if (StringUtils.getEmptyAsNull(contaBancariaVO.asString("LOGOURL")) != null) {
                StringUtils.replaceString("${logo}", StringUtils.urlScape(contaBancariaVO.asString("LOGOURL")), postParams);
            } else {
                StringUtils.replaceString("${logo}", MGECoreParameter.getParameterAsString("mge.com.url.padrao.logo.bolrap"), postParams);
            }

            // RECEBIMENTODIAS is sent as dias_indisponibilizar only when the account accepts
            // overdue titles; otherwise the field is sent empty.
            if ("S".equals(contaBancariaVO.asString("ACEITATITULOVENCIDO"))) {
                StringUtils.replaceString("${diasIndisponibilizar}", String.valueOf(contaBancariaVO.asInt("RECEBIMENTODIAS")), postParams);
            } else {
                StringUtils.replaceString("${diasIndisponibilizar}", "", postParams);
            }

            StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_IMPRIME_BOLETO.getUrl());
            // The account credential is part of the path, so the same request URL differs per bank
            // account.
            StringUtils.replaceString("[PJBCRED]", credencial, uriBuf);

            log("[gerarBoleto] URL: " + uriBuf.toString());
            log("[gerarBoleto] Par\u00c3\u00a2metros: " + postParams.toString());

            StringBuffer response = new StringBuffer();
            int statusHttp = 0;
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(uriBuf.toString());
                conn = (HttpsURLConnection) url.openConnection();

                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Connect timeout 20 s and read timeout 60 s; without them a stalled service would
                // hold the thread and the open JDBC session.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(60000);

                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");

                conn.setRequestMethod("POST");
                try {
                    conn.connect();
                } catch (Exception e) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00414", new IllegalStateException("Falha ao conectar no web service Boleto Rapido. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e));
                }
                try {
                    OutputStream os = conn.getOutputStream();
                    os.write(postParams.toString().getBytes());
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00415", new IllegalStateException("Falha ao enviar requisi\u00c3\u00a7\u00c3\u00a3o ao Boleto Rapido. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e));
                }

                try {
                    statusHttp = conn.getResponseCode();
                    log("[gerarBoleto] Response status: " + statusHttp);

                    InputStream inputStream = null;
                    // 400 and 500 replies are read from the error stream. Their JSON body is
                    // expected to hold a msg field, which is rethrown as CORE_E00418.
                    if ((statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) || (statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                        inputStream = conn.getErrorStream();
                    } else {
                        inputStream = conn.getInputStream();
                    }

                    byte[] buf = new byte[1024];

                    int length;
                    while ((length = inputStream.read(buf)) > 0) {
                        response.append(new String(buf, 0, length, "UTF-8"));
                    }
                } catch (Exception e) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00416", new IllegalStateException("Falha ao ler resposta do Boleto Rapido. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e));
                }
            } finally {
                conn.disconnect();
            }

            // This check is outside the reading try, so CORE_E00418 reaches the caller carrying
            // the remote message without an extra wrapper.
            if ((statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) || (statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());
                throw SKError.registry(TSLevel.ERROR, "CORE_E00418", new Exception(error.get("msg").getAsString()));
            }

            // Any other status besides 200 and 201, such as 401 or 404, stops here before parsing.
            if ((statusHttp != HttpURLConnection.HTTP_OK) && (statusHttp != HttpURLConnection.HTTP_CREATED)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00417", new Exception("Falha na gera\u00c3\u00a7\u00c3\u00a3o do boleto r\u00c3\u00a1pido. Status HTTP: " + statusHttp));
            }

            try {
                log("[gerarBoleto] Response original: " + (response != null ? response.toString() : ""));

                ResponseBoletoRapido respBolRapido = new Gson().fromJson(response.toString(), ResponseBoletoRapido.class);
                if (respBolRapido == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E00420", new Exception("N\u00c3\u00a3o foi poss\u00c3\u00advel converter a resposta do PJBank."));
                }

                log("[gerarBoleto] ResponseBoletoRapido: " + respBolRapido.toString());

                // A missing registro_sistema_bancario defaults to P, and a missing pedido_numero
                // falls back to the number that was sent.
                BigDecimal idUnico = getBigDecimalOrNull(respBolRapido.getId_unico());
                String statusBoleto = getStringOrNull(respBolRapido.getRegistro_sistema_bancario());
                statusBoleto = (statusBoleto != null) ? statusBoleto : StatusBoleto.PENDENTE_BANCO.getStatus();

                String numeroBanco = getStringOrNull(respBolRapido.getBanco_numero());
                BigDecimal numPedidoResp = getBigDecimalOrNull(respBolRapido.getPedido_numero());
                numPedidoResp = (numPedidoResp != null) ? numPedidoResp : numPedido;

                PersistentLocalEntity boletoRapidoEntity = null;
                // Upsert: the row is looked up by the id the service returned. A FinderException
                // means a new boleto id, so a default value object is filled and created instead
                // of updated.
                try {
                    boletoRapidoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { idUnico });
                    boletoRapidoVO = (DynamicVO) boletoRapidoEntity.getValueObject();
                } catch (FinderException f) {
                    boletoRapidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BoletoRapido");
                }

                boletoRapidoVO.setProperty("VRBOLETO", valorboleto);
                boletoRapidoVO.setProperty("NMTOKEN", respBolRapido.getToken_facilitador());
                boletoRapidoVO.setProperty("NUMBANCO", numeroBanco);
                boletoRapidoVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
                boletoRapidoVO.setProperty("SITREGBOL", statusBoleto);
                boletoRapidoVO.setProperty("CODPARC", new BigDecimal(codparc));
                boletoRapidoVO.setProperty("IDUNICO", idUnico);
                boletoRapidoVO.setProperty("CODCTABCOINT", codContInt);
                boletoRapidoVO.setProperty("LINKBOLETO", respBolRapido.getLinkBoleto());
                boletoRapidoVO.setProperty("LINKGRUPO", respBolRapido.getLinkGrupo());
                boletoRapidoVO.setProperty("NMPEDIDO", numPedidoResp);

                if (boletoRapidoEntity != null) {
                    boletoRapidoEntity.setValueObject(boletoRapidoVO);
                } else {
                    dwfEntityFacade.createEntity("BoletoRapido", boletoRapidoVO);
                }

                // The Financeiro entity is loaded again by NUFIN so the changes go through a
                // managed entity rather than through the VO passed in.
                PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.getProperty("NUFIN") });
                financeiroVO = (DynamicVO) finEntity.getValueObject();
                financeiroVO.setProperty("IDUNICO", idUnico);
                // CODBARRA is the digitable line with spaces and dots removed. Example:
                // "12345.67890 12345" becomes "123456789012345".
                financeiroVO.setProperty("CODBARRA", respBolRapido.getLinhaDigitavel().replace(" ", "").replace(".", ""));
                financeiroVO.setProperty("LINHADIGITAVEL", respBolRapido.getLinhaDigitavel());
                financeiroVO.setProperty("NOSSONUM", respBolRapido.getNossonumero());
                finEntity.setValueObject(financeiroVO);

                // History records the status the service reported. atualizarBoleto adds the boleto
                // to the cancellation queue only when that status is A.
                HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedidoResp, statusBoleto, "menssagemBolCridado");
                atualizarBoleto(jdbc, historico);
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00419", new IllegalStateException("Falha na gera\u00c3\u00a7\u00c3\u00a3o do boleto r\u00c3\u00a1pido. " + e.getMessage(), e));
            }

            // CODBARRA, LINHADIGITAVEL and NOSSONUM are read back from the updated Financeiro VO,
            // so the result matches what was saved.
            return new BoletoHelper.Boleto(financeiroVO.asString("CODBARRA"), financeiroVO.asString("LINHADIGITAVEL"), financeiroVO.asString("NOSSONUM"), contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT"), financeiroVO.asBigDecimalOrZero("IDUNICO"));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Turns the account's message template into text. Carriage returns are removed, a fixed header
     * line is placed before the expression, and TextPlainProcessor runs it with the variables from
     * buildVariaveisObservacao and the static functions registered by DynamicTextBuilder. An empty
     * result throws CORE_E00751, and the catch below rewraps every failure, that one included, as
     * CORE_E00750.
     */
    private static String substituirExpressaoPorValores(String expressao, DynamicVO contaBancariaVO, DynamicVO finVO, DynamicVO parceiroVO, BigDecimal valorboleto, boolean usarRazaoSocial) throws Exception {

        expressao = StringUtils.getEmptyAsNull(expressao);
        InputStream in = null;
        try {
            expressao = StringUtils.replaceAll(expressao, "\r", "");
            StringBuffer texto = new StringBuffer();
            texto.append("*** SIADE ***\n");
            texto.append(expressao);
            in = new ByteArrayInputStream(texto.toString().getBytes());

            Map<String, Object> dados = buildVariaveisObservacao(contaBancariaVO, finVO, parceiroVO, valorboleto, usarRazaoSocial);

            TextPlainProcessor processor = TextPlainProcessor.newInstance(in);
            DynamicTextBuilder builder = DynamicTextBuilder.build(dados);

            EnvironmentProcessor enviroment = builder.getEnvironment();
            Collection<TextPlainProcessor.MacroIterateEventListener> listeners = builder.getMacroEventLisneters();

            processor.addAllMacroIterateEventListener(listeners);

            TextPlainProcessor.TextPlainResult txtResult = processor.run(enviroment);

            expressao = StringUtils.getEmptyAsNull(txtResult.getDocument());

            if (expressao == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00751", new Exception("A express\u00c3\u00a3o para criar a observa\u00c3\u00a7\u00c3\u00a3o n\u00c3\u00a3o resultou em uma mensagem v\u00c3\u00a1lida. Express\u00c3\u00a3o: " + expressao));
            }
            return expressao;
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00750", new Exception("Erro ao criar observa\u00c3\u00a7\u00c3\u00a3o do boleto. Veja o erro: " + e.getMessage()));
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Values the message template can reference, mostly as strings. RAZAOSOCIAL holds NOMEPARC
     * when usarRazaoSocial is false. Rates and discount are rounded to 2 decimals, and
     * String.valueOf turns a missing NUMNOTA into the text "null".
     */
    private static Map<String, Object> buildVariaveisObservacao(DynamicVO contaBancariaVO, DynamicVO finVO, DynamicVO parceiroVO, BigDecimal valorboleto, boolean usarRazaoSocial) throws Exception {
        Map<String, Object> variaveis = new HashMap<String, Object>();
        variaveis.put("DTVENC", String.valueOf(FORMAT_DD_MM_YYYY.format(finVO.asTimestamp("DTVENC"))));
        variaveis.put("CGC_CPF", parceiroVO.asString("CGC_CPF"));
        variaveis.put("RAZAOSOCIAL", parceiroVO.asString((usarRazaoSocial) ? "RAZAOSOCIAL" : "NOMEPARC"));
        variaveis.put("EMAIL", parceiroVO.asString("EMAIL"));
        variaveis.put("VRBOLETO", valorboleto.toString());
        variaveis.put("PERCMULTA", String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaMulta(parceiroVO), 2)));
        variaveis.put("TAXADIAATRASO", String.valueOf(BigDecimalUtil.getRounded(BaixaHelper.getTaxaDiariaJuros(parceiroVO), 2)));
        variaveis.put("VLRDESC", String.valueOf(BigDecimalUtil.getRounded(finVO.asBigDecimal("VLRDESC"), 2)));
        variaveis.put("NUMNOTA", String.valueOf(finVO.asBigDecimal("NUMNOTA")));
        return variaveis;
    }

    /**
     * Downloads the boleto PDF from a link, caching the bytes in the current Jape session so
     * repeated requests for the same link skip the network. It makes up to three attempts,
     * retrying only when the last response code was 500, with a 2 s pause between attempts. Any
     * other failure is rethrown at once.
     */
    private static byte[] getBytesBoleto(final String link) throws Exception, IOException {
        String cacheKey = BoletoRapidoHelper.class.getClass().getName() + "getBoletoPdfPjb@cache:" + link;
        // The cache exists only while a Jape session is active; without one, every call downloads
        // again.
        if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null) {
            return (byte[]) JapeSession.getProperty(cacheKey);
        }
        int retry = 1;
        int responseCode = -1;
        byte[] bytes = null;
        do {
            try {
                StringBuilder msgErro = new StringBuilder();
                HttpsURLConnection conn = null;
                try {
                    URL url = null;
                    try {
                        url = new URL(link);
                        log("[getBytesBoleto] URL: " + url.toString());
                    } catch (Exception ex) {
                        msgErro.append("Erro ao criar URL de comunica\u00c3\u00a7\u00c3\u00a3o para download do boleto r\u00c3\u00a1pido.");
                        msgErro.append("\nURL: ").append(link);
                        Exception error = SKError.registry(TSLevel.ERROR, "CORE_E05576", new Exception(msgErro.toString(), ex));
                        throw error;
                    }
                    InputStream inputStream = null;
                    ByteArrayOutputStream os = null;
                    try {
                        conn = (HttpsURLConnection) url.openConnection();
                        // Connect timeout 5 s and read timeout 60 s for each attempt.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(60000);
                        conn.connect();
                        log("[getBytesBoleto] Connect: true");
                    } catch (Exception ex) {
                        msgErro.append("Erro de conex\u00c3\u00a3o (timeout) para download do boleto r\u00c3\u00a1pido. ");
                        msgErro.append("\nURL: ").append(url.toString());
                        Exception error = SKError.registry(TSLevel.ERROR, "CORE_E05576", new Exception(msgErro.toString(), ex));
                        throw error;
                    }
                    try {
                        responseCode = conn.getResponseCode();
                        log("[getBytesBoleto] ResponseCode: " + responseCode);
                        // For a 500 status, getInputStream throws, which leads to CORE_E05576 and
                        // then to the retry check below.
                        inputStream = conn.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] data = new byte[1024];
                        int read;
                        while ((read = inputStream.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, read);
                        }
                        buffer.flush();
                        bytes = buffer.toByteArray();
                        log("[getBytesBoleto] bytes: " + ((bytes != null) ? bytes.length : 0));
                    } catch (Exception ex) {
                        msgErro.append("N\u00c3\u00a3o foi poss\u00c3\u00advel ler os bytes do boleto r\u00c3\u00a1pido. ");
                        msgErro.append("\nURL: ").append(url.toString());
                        Exception error = SKError.registry(TSLevel.ERROR, "CORE_E05576", new Exception(msgErro.toString(), ex));
                        throw error;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                    if (JapeSession.hasCurrentSession()) {
                        JapeSession.putProperty(cacheKey, bytes);
                    }
                    // A successful read leaves the loop here; the inner finally still disconnects.
                    break;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } catch (Exception ex) {
                // Trace: retry starts at 1. A first failure with code 500 makes it 2, so the
                // thread sleeps and tries again. A third failure makes it 4 and the exception is
                // rethrown. responseCode keeps its value from the attempt before, so a later
                // connect failure still counts as a 500.
                retry++;

                if ((retry <= 3) && (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                    Thread.sleep(2000L);
                    continue;
                }
                throw ex;
            }
        } while (retry <= 3);
        return bytes;
    }

    /**
     * Asks the service for a combined PDF of several boletos of one account, then downloads it.
     * The pedido numbers are posted with the account key in X-CHAVE. The JSON reply carries a
     * link, which is passed to getBytesBoleto. Returns null when the reply is not 200 or 201 or
     * does not map to a Carne.
     */
    public static byte[] getPdfBoletoRapido(final Collection<Map<String, Object>> boletos, final DynamicVO contaCorrenteVo, String tipo) throws Exception {

        StringBuilder msgErro = new StringBuilder();
        byte[] bytes = null;
        HttpURLConnection conn = null;
        try {
            configurarTLS();

            StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_IMPRIME_BOLETO_CARNE.getUrl());
            StringUtils.replaceString("[PJBCRED]", contaCorrenteVo.asString("PJBCRED"), uriBuf);
            URL url = null;
            try {
                url = new URL(uriBuf.toString());
                log("[getPdfBoletoRapido] URL: " + url.toString());
            } catch (Exception ex) {
                msgErro.append("Erro ao criar URL de comunica\u00c3\u00a7\u00c3\u00a3o para download do boleto r\u00c3\u00a1pido.");
                msgErro.append("\nURL: ").append(uriBuf.toString());
                msgErro.append("\nErro: ").append(ex.getMessage());
                throw SKError.registry(TSLevel.ERROR, "CORE_E06232", new Exception(msgErro.toString(), ex));
            }
            try {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                // The stored account key is sent as the X-CHAVE header. The credential goes in the
                // path instead.
                conn.setRequestProperty("X-CHAVE", contaCorrenteVo.asString("PJBCHAVE"));
                conn.setRequestMethod("POST");
                conn.connect();
                log("[getPdfBoletoRapido] connect: true");
            } catch (Exception e) {
                msgErro.append("Falha ao conectar no servi\u00c3\u00a7o para download do boleto r\u00c3\u00a1pido.");
                msgErro.append("\n\nURL: ").append(url.toString());
                msgErro.append("\nErro: ").append(e.getMessage());

                throw SKError.registry(TSLevel.ERROR, "CORE_E05577", new IllegalStateException(msgErro.toString(), e));
            }

            OutputStream os = null;
            try {
                // The body is built inside this try, so a failed BoletoRapido lookup is also
                // reported as CORE_E05578.
                final String postParams = buildPostParamsDownloadBoleto(tipo, boletos);

                log("[getPdfBoletoRapido] postParams: " + postParams);
                os = conn.getOutputStream();
                os.write(postParams.getBytes());
                os.flush();
            } catch (Exception e) {
                msgErro.append("Falha ao escrever par\u00c3\u00a2metros de requisi\u00c3\u00a7\u00c3\u00a3o para download do boleto r\u00c3\u00a1pido.");
                msgErro.append("\nURL: ").append(url.toString());
                msgErro.append("\nErro: ").append(e.getMessage());

                throw SKError.registry(TSLevel.ERROR, "CORE_E05578", new IllegalStateException(msgErro.toString(), e));
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            InputStream inputStream = null;
            try {
                int statusHttp = conn.getResponseCode();
                if (statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }

                StringBuffer response = new StringBuffer();
                byte[] buf = new byte[1024];

                int length;
                while ((length = inputStream.read(buf)) > 0) {
                    response.append(new String(buf, 0, length, "ISO-8859-1"));
                }

                // As in gerarCredencial, these errors are raised inside the try and rewrapped as
                // CORE_E05579 by the catch below.
                if (statusHttp == HttpURLConnection.HTTP_BAD_REQUEST) {
                    JsonObject error = JsonUtils.convertStringToJsonObject(response.toString());

                    if (error != null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05581", new Exception(error.get("msg").getAsString()));
                    } else {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05580", new Exception("Erro " + statusHttp + " no dowload do boleto r\u00c3\u00a1pido."));
                    }
                }

                Carne carne = new Gson().fromJson(response.toString(), Carne.class);
                if (carne != null && (statusHttp == HttpURLConnection.HTTP_OK || statusHttp == HttpURLConnection.HTTP_CREATED)) {
                    log("[getPdfBoletoRapido] Carne: " + carne.toString());
                    // The download runs inside the same try, so a failure there is also reported
                    // as CORE_E05579, with the CORE_E05576 text as its message.
                    bytes = getBytesBoleto(carne.linkBoleto);
                }
            } catch (Exception e) {
                msgErro.append("Falha ao ler resposta do servi\u00c3\u00a7o de download do boleto r\u00c3\u00a1pido.");
                msgErro.append("\nURL: ").append(url.toString());
                msgErro.append("\nErro: ").append(e.getMessage());

                throw SKError.registry(TSLevel.ERROR, "CORE_E05579", new IllegalStateException(msgErro.toString(), e));
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bytes;
    }

    /**
     * Builds the form body from the BoletoRapido rows of the given maps. Example: tipo "carne" and
     * IDUNICO 10 and 11 with NMPEDIDO 5 and 6 give
     * "formato=carne&pedido_numero%5B%5D=5&pedido_numero%5B%5D=6". %5B%5D is the escaped "[]"
     * array suffix. Null or zero IDUNICO entries are skipped.
     */
    private static String buildPostParamsDownloadBoleto(String tipo, Collection<Map<String, Object>> boletos) throws Exception {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        StringBuffer postParams = new StringBuffer();
        if ("carne".equals(tipo)) {
            postParams.append("formato=").append(tipo);
        }
        for (Map<String, Object> boleto : boletos) {
            final BigDecimal idUnicoBoleto = BigDecimalUtil.getValueOrZero((BigDecimal) boleto.get("IDUNICO"));
            if (idUnicoBoleto.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { idUnicoBoleto });
                postParams.append("&pedido_numero%5B%5D=").append(vo.asBigDecimal("NMPEDIDO"));
            }
        }

        return postParams.toString();
    }

    /**
     * Scheduled reconciliation: for each account with a credential, it resumes from saved paging
     * state or starts a new state from getIntervalo at page 1. The state is dropped when the
     * account's run reports no error, so the next run covers the full range again. Exceptions are
     * printed and the method returns normally.
     */
    public static void conciliarExtratoJob() {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", " this.PJBCRED IS NOT NULL", new Object[0]));
            for (DynamicVO contaVO : contas) {
                BigDecimal codConta = contaVO.asBigDecimal("CODCTABCOINT");
                if (mapDadosConciliacao.get(codConta) == null) {
                    Intervalo intervalo = getIntervalo(codConta);
                    DadosConciliacaoJob dadosIniciaisConcilliacao = new DadosConciliacaoJob(intervalo.dtIni, intervalo.dtFin, 1);
                    mapDadosConciliacao.put(codConta, dadosIniciaisConcilliacao);
                }
                DadosConciliacaoJob dadosConcilacaoJob = mapDadosConciliacao.get(codConta);
                // FinalWrapper is passed by reference so that doConciliarExtrato can advance the
                // page number.
                FinalWrapper<Integer> pagina = new FinalWrapper();
                pagina.setWrapperReference(dadosConcilacaoJob.getPagina());
                // job=true makes doConciliarExtrato copy each new page number into this account's
                // map entry, which is why the entry must exist before the call.
                Boolean temErro = doConciliarExtrato(dadosConcilacaoJob.temData(), contaVO, dadosConcilacaoJob.getDtIni(), dadosConcilacaoJob.getDtFin(), pagina, Boolean.valueOf(true));
                if (!temErro.booleanValue()) {
                    mapDadosConciliacao.remove(codConta);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Manual reconciliation: every account starts at page 1 with a new date range, no state is
     * kept and the error flag is ignored. Exceptions are printed and not rethrown.
     */
    public static void conciliarExtrato() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria", " this.PJBCRED IS NOT NULL", new Object[0]));
            for (DynamicVO contaVO : contas) {
                FinalWrapper<Integer> pagina = new FinalWrapper();
                pagina.setWrapperReference(1);
                Intervalo intervalo = getIntervalo(contaVO.asBigDecimal("CODCTABCOINT"));
                doConciliarExtrato(intervalo.isPreenchido(), contaVO, intervalo.dtIni, intervalo.dtFin, pagina, Boolean.valueOf(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Pages through one account's statement for the given range. Each record is handled in its own
     * transaction through hnd.execWithTX. The result is true when any request, read or record
     * transaction failed during the run. A false temData skips the loop entirely and returns
     * false.
     */
    private static Boolean doConciliarExtrato(boolean temData, final DynamicVO contaVO, Timestamp dtIni, Timestamp dtFin, FinalWrapper<Integer> pagina, Boolean job) {
        Boolean temErro = Boolean.valueOf(false);
        JapeSession.SessionHandle hnd = null;
        configurarTLS();
        try {
            hnd = JapeSession.open();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            boolean proximaPagina = true;
            while (proximaPagina && temData) {
                // The flag is reset before each request, so only a page that returned at least one
                // record lets the loop fetch the next page.
                proximaPagina = false;
                StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl());
                StringUtils.replaceString("[PJBCRED]", contaVO.asString("PJBCRED"), uriBuf);
                StringUtils.replaceString("[dtInicial]", FORMAT_MM_DD_YYYY.format(dtIni), uriBuf);
                StringUtils.replaceString("[dtFinal]", FORMAT_MM_DD_YYYY.format(dtFin), uriBuf);
                StringUtils.replaceString("[pagina]", String.valueOf(pagina.getWrapperReference()), uriBuf);

                HttpURLConnection conn = null;
                try {

                    int statusHttp = 0;
                    try {
                        log("[conciliarExtrato] " + uriBuf.toString());

                        URL url = new URL(uriBuf.toString());
                        // Plain HttpURLConnection is used here with GET, and the key goes in
                        // X-CHAVE. getResponseCode sends the request, so no explicit connect is
                        // needed.
                        conn = (HttpURLConnection) url.openConnection();

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("charset", "utf-8");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("X-CHAVE", contaVO.asString("PJBCHAVE"));
                        conn.setRequestMethod("GET");

                        statusHttp = conn.getResponseCode();
                    } catch (Exception e) {
                        temErro = Boolean.valueOf(true);
                        throw SKError.registry(TSLevel.ERROR, "CORE_E00423", new IllegalStateException(
                                "Falha ao conectar no servi\u00c3\u00a7o de extrato do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\nErro: " + e.getMessage(), e));
                    }

                    log("[conciliarExtrato] Response status: " + statusHttp);

                    // A status other than 200 or 201 ends paging: proximaPagina is already false,
                    // so continue re-tests the loop condition and leaves it. temErro is not set in
                    // this case.
                    if ((statusHttp != HttpURLConnection.HTTP_OK) && (statusHttp != HttpURLConnection.HTTP_CREATED)) {
                        continue;
                    }
                    StringBuffer response = new StringBuffer();
                    InputStream inputStream = null;
                    try {
                        inputStream = conn.getInputStream();

                        byte[] buf = new byte[1024];

                        int length;
                        while ((length = inputStream.read(buf)) > 0) {
                            response.append(new String(buf, 0, length, "utf-8"));
                        }
                    } catch (Exception e) {
                        temErro = Boolean.valueOf(true);
                        throw SKError.registry(TSLevel.ERROR, "CORE_E00424", new IllegalStateException(
                                "Falha ao ler resposta do servi\u00c3\u00a7o de extrato do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\nErro: " + e.getMessage(), e));
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }

                    JsonArray registros = JsonUtils.convertStringToJsonArray(response.toString());

                    Iterator<JsonElement> it = registros.iterator();
                    // An empty array means no more pages. The page number is still advanced and
                    // saved for the job even when the page is empty.
                    proximaPagina = it.hasNext();
                    pagina.setWrapperReference((Integer) pagina.getWrapperReference() + 1);
                    if (job) {
                        mapDadosConciliacao.get(contaVO.asBigDecimal("CODCTABCOINT")).setPagina((Integer) pagina.getWrapperReference());
                    }

                    while (it.hasNext()) {
                        JsonElement registro = it.next();
                        log("[conciliarExtrato] Response original: " + (registro != null ? registro.toString() : ""));
                        final ResponseExtrato responseExtrato = new Gson().fromJson(registro, ResponseExtrato.class);

                        // Both ids are collected, the original first, so titles and boletos are
                        // found whether the statement names the first boleto or a later one.
                        final Collection<String> idsUnicos = new ArrayList<String>();
                        if (!StringUtil.isEmpty(responseExtrato.id_unico_original)) {
                            idsUnicos.add(responseExtrato.id_unico_original);
                        }
                        if (!StringUtil.isEmpty(responseExtrato.id_unico)) {
                            idsUnicos.add(responseExtrato.id_unico);
                        }

                        if (idsUnicos.isEmpty()) {
                            log(responseExtrato.id_unico_original, "No foi retornado o campo 'id_unico_original'");
                            log(responseExtrato.id_unico, "No foi retornado o campo 'id_unico'");
                        } else {

                            // inCollection[0] matches IDUNICO against every collected id, so a
                            // replaced boleto may find several Financeiro rows.
                            FinderWrapper finderFin = new FinderWrapper("Financeiro", " this.IDUNICO inCollection[0]", new Object[] { idsUnicos });
                            final Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finderFin);

                            FinderWrapper finderBol = new FinderWrapper("BoletoRapido", " this.IDUNICO inCollection[0]", new Object[] { idsUnicos });
                            final Collection<DynamicVO> bolRapidoOrig = dwfEntityFacade.findByDynamicFinderAsVO(finderBol);

                            // The id used below comes from the first matching Financeiro, not from
                            // the response, and is null when no title matched.
                            final String idUnicoFinanceiro = financeiros.isEmpty() ? null
                                    : ((DynamicVO) financeiros.iterator().next()).asBigDecimal("IDUNICO") != null ? ((DynamicVO) financeiros.iterator().next()).asBigDecimal("IDUNICO").toString() : null;

                            // Each record runs in its own transaction. If one fails, CORE_E00425
                            // reaches the catch at the end of the page loop, so the remaining
                            // records of that page are skipped, temErro becomes true and paging
                            // goes on with the next page.
                            hnd.execWithTX(new JapeSession.TXBlock() {

                                @Override
                                public void doWithTx() throws Exception {
                                    JdbcWrapper jdbc = null;
                                    try {
                                        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                                        jdbc = dwfEntityFacade.getJdbcWrapper();
                                        jdbc.openSession();

                                        log("[conciliarExtrato] ResponseExtrato: " + responseExtrato.toString());
                                        log(responseExtrato.getId_unico(), financeiros);

                                        BigDecimal idUnico = getBigDecimalOrNull(idUnicoFinanceiro);
                                        BigDecimal numPedido = getBigDecimalOrNull(responseExtrato.getPedido_numero());
                                        boolean processar = false;
                                        // Only boletos whose first found row has status A, C, E or
                                        // P are reconciled. Boletos already baixado (B) or
                                        // cancelled (O or X) are left alone.
                                        if (!bolRapidoOrig.isEmpty()) {
                                            DynamicVO bolRapidoVO = bolRapidoOrig.iterator().next();
                                            processar = "A-C-E-P".indexOf(bolRapidoVO.asString("SITREGBOL")) > -1;
                                        }

                                        if ((idUnico != null) && processar) {
                                            DynamicVO boletoRapidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BoletoRapido", new Object[] { idUnico });

                                            // The remote word is converted to a one-letter code;
                                            // an unknown word gives "", which never equals a
                                            // stored code.
                                            String statusBoleto = getStatusBoleto(responseExtrato.getRegistro_sistema_bancario());
                                            boolean atualizaBoleto = !statusBoleto.equals(boletoRapidoVO.asString("SITREGBOL"));
                                            boolean isBaixado = isBaixadosTitulos(responseExtrato, financeiros);

                                            // Example: stored C and remote "confirmado" differ in
                                            // nothing, but if the record carries valor_pago and
                                            // data_pagamento, or every title is already paid, the
                                            // boleto is still processed so the payment can be
                                            // settled.
                                            if (!atualizaBoleto && isBoletoConfirmado(statusBoleto)) {
                                                atualizaBoleto = temDadosPagamento(responseExtrato) || isBaixado;
                                            }

                                            if (atualizaBoleto) {
                                                HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedido);
                                                if (isBoletoConfirmado(statusBoleto)) {
                                                    if (!financeiros.isEmpty()) {
                                                        boolean baixou = false;
                                                        // Automatic settlement needs both at least one
                                                        // unpaid title with payment data and the account
                                                        // flag BJBBAIBOLPAG set to S. Otherwise a confirmed
                                                        // boleto is only labelled as paid manually (when all
                                                        // titles are paid) or as confirmed.
                                                        if (isBaixaTitulos(responseExtrato, financeiros) && "S".equals(contaVO.asString("BJBBAIBOLPAG"))) {
                                                            baixou = baixarTitulos(contaVO, responseExtrato, financeiros);
                                                        }

                                                        if (baixou) {
                                                            historico.setMotivo("Boleto pago, baixado automaticamente.");
                                                            historico.setSitRegBol(StatusBoleto.BAIXADO_SISTEMA.getStatus());
                                                        } else {
                                                            if (isBaixado) {
                                                                historico.setMotivo("Boleto pago, baixado manualmente.");
                                                                historico.setSitRegBol(StatusBoleto.BAIXADO_SISTEMA.getStatus());
                                                            } else {
                                                                historico.setMotivo("Boleto Confirmado");
                                                                historico.setSitRegBol(StatusBoleto.CONFIRMADO_BANCO.getStatus());
                                                            }
                                                        }

                                                        // Payment values are stored on the row keyed by the
                                                        // response id_unico, and only then is the status
                                                        // history written.
                                                        gravarRetornoExtrato(dwfEntityFacade, responseExtrato);
                                                        atualizarBoleto(jdbc, historico);
                                                    } else {
                                                        historico.setMotivo("Boleto Cancelado");
                                                        historico.setSitRegBol(StatusBoleto.CANCELADO_SISTEMA.getStatus());
                                                        atualizarBoleto(jdbc, historico);
                                                        removerBoletoFilaCancelamento(jdbc, idUnico);
                                                    }
                                                } else if (isBoletoEnviado(statusBoleto)) {
                                                    historico.setMotivo("Boleto Enviado");
                                                    historico.setSitRegBol(StatusBoleto.ENVIADO_BANCO.getStatus());
                                                    atualizarBoleto(jdbc, historico);
                                                } else if (isBoletoRejeitado(statusBoleto)) {
                                                    // For rejection, the history reason is the service's
                                                    // own rejection text rather than a fixed message.
                                                    historico.setMotivo(responseExtrato.getRegistro_rejeicao_motivo());
                                                    historico.setSitRegBol(StatusBoleto.REJEITADO_BANCO.getStatus());
                                                    atualizarBoleto(jdbc, historico);
                                                } else if (isBoletoCanceladoBanco(statusBoleto)) {
                                                    historico.setMotivo("Boleto Cancelado");
                                                    historico.setSitRegBol(StatusBoleto.CANCELADO_SISTEMA.getStatus());
                                                    atualizarBoleto(jdbc, historico);
                                                    removerBoletoFilaCancelamento(jdbc, idUnico);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        StringBuilder msg = new StringBuilder();
                                        msg.append("Erro na concilia\u00c3\u00a7\u00c3\u00a3o de extratos do Boleto R\u00c3\u00a1pido.");
                                        msg.append("\nBoleto: ").append(responseExtrato.getId_unico()).append(", Conta: ").append(contaVO.asBigDecimal("CODCTABCOINT"));
                                        if (ex.getMessage() != null) {
                                            msg.append("\nVeja o erro: ").append(ex.getMessage());
                                        }
                                        log(msg.toString());
                                        throw SKError.registry(TSLevel.ERROR, "CORE_E00425", new JapeSession.CanceledTransactionException());
                                    } finally {
                                        JdbcWrapper.closeSession(jdbc);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    temErro = Boolean.valueOf(true);
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
        return temErro;
    }

    /**
     * Settles the titles paid by one statement record and returns true when it did so. Payment
     * date and amount are both required. Conciliation uses the credit date when present, otherwise
     * the payment date. With one title the whole difference and fee go to it. With several, both
     * are split in proportion to VLRDESDOB.
     */
    private static boolean baixarTitulos(DynamicVO contaVO, ResponseExtrato responseExtrato, Collection<DynamicVO> financeiros) throws Exception, PersistenceException {
        boolean baixou = false;
        BigDecimal valorPago = getBigDecimalOrNull(responseExtrato.getValor_pago());
        Timestamp dtPgto = getTimestampOrNull(responseExtrato.getData_pagamento());
        Timestamp dtCredito = getTimestampOrNull(responseExtrato.getData_credito());
        BigDecimal tarifa = getBigDecimalOrZero(responseExtrato.getValor_tarifa());

        if ((dtPgto != null) && (valorPago != null) && (!financeiros.isEmpty())) {
            // qtdTits counts the matching Financeiro rows; more than one means a grouped boleto.
            BigDecimal qtdTits = BigDecimalUtil.valueOf(financeiros.size());
            Timestamp dtConsiliacao = dtCredito != null ? dtCredito : dtPgto;
            if (qtdTits.intValue() > 1) {
                baixou = true;
                BigDecimal valorTotalTits = BigDecimal.ZERO;
                for (final DynamicVO finBaixaVO : financeiros) {
                    valorTotalTits = valorTotalTits.add(finBaixaVO.asBigDecimalOrZero("VLRDESDOB"), MATH_CTX);
                }
                int diferencaPgto = valorPago.compareTo(valorTotalTits);
                // The difference is kept as an absolute value; its sign is held in diferencaPgto
                // and decides below whether it becomes interest or discount.
                BigDecimal vlrDifTotal = valorPago.subtract(valorTotalTits, MATH_CTX).abs();
                BigDecimal vlrDifJuroDesc = vlrDifTotal;
                BigDecimal vlrDifTarifa = tarifa;
                log(responseExtrato.getId_unico(), "[baixarTitulos (Agrupado)] valor total dos t\u00c3\u00adtulos sistema: " + valorTotalTits + ", valor pago: " + valorPago + ", vlrJuroDesc: " + vlrDifTotal);

                for (Iterator it = financeiros.iterator(); it.hasNext();) {
                    DynamicVO finVO = (DynamicVO) it.next();
                    BigDecimal proporcaoBaixa = getProporcaoBaixa(valorTotalTits, finVO.asBigDecimalOrZero("VLRDESDOB"));
                    BigDecimal vlrJuroDescPorFinan = BigDecimalUtil.getRounded(vlrDifTotal.multiply(proporcaoBaixa, MATH_CTX), 2);
                    BigDecimal vlrTarifaPorFinan = BigDecimalUtil.getRounded(tarifa.multiply(proporcaoBaixa, MATH_CTX), 2);

                    // The running remainders subtract each rounded share. Example: difference 1.00
                    // over three equal titles gives 0.33 each, the remainder is 0.01 before the
                    // last title is settled, and the last title receives 0.34, so the shares add
                    // up to exactly 1.00.
                    vlrDifJuroDesc = vlrDifJuroDesc.subtract(vlrJuroDescPorFinan, MATH_CTX);
                    vlrDifTarifa = vlrDifTarifa.subtract(vlrTarifaPorFinan, MATH_CTX);
                    // o ultimo titulo absorve a diferenca de arredondamento
                    if (!it.hasNext()) {
                        vlrJuroDescPorFinan = vlrJuroDescPorFinan.add(vlrDifJuroDesc, MATH_CTX);
                        vlrTarifaPorFinan = vlrTarifaPorFinan.add(vlrDifTarifa, MATH_CTX);
                    }
                    // Paid equal to the total: fee only. Paid more: the share goes in as interest.
                    // Paid less: the share goes in as discount.
                    if (diferencaPgto == 0) {
                        baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, BigDecimal.ZERO, BigDecimal.ZERO);
                    } else if (diferencaPgto > 0) {
                        baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, vlrJuroDescPorFinan, BigDecimal.ZERO);
                    } else {
                        baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, vlrTarifaPorFinan, BigDecimal.ZERO, vlrJuroDescPorFinan);
                    }
                }
            } else {
                baixou = true;
                DynamicVO finVO = (DynamicVO) financeiros.iterator().next();

                BigDecimal vlrTitulo = finVO.asBigDecimalOrZero("VLRDESDOB");
                int diferencaPgto = valorPago.compareTo(vlrTitulo);

                // Example: title 100.00 paid 102.35 gives interest 2.35; paid 95.00 gives discount
                // 5.00; paid 100.00 gives neither, and the whole fee goes to this title.
                BigDecimal vlrJuroDesc = BigDecimalUtil.getRounded(valorPago.subtract(vlrTitulo, MATH_CTX).abs(), 2);
                log(responseExtrato.getId_unico(), "[baixarTitulos (Normal)] valor t\u00c3\u00adtulo sistema: " + vlrTitulo + ", valor pago: " + valorPago + ", vlrJuroDesc: " + vlrJuroDesc);

                if (diferencaPgto == 0) {
                    baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, BigDecimal.ZERO, BigDecimal.ZERO);
                } else if (diferencaPgto > 0) {
                    baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, vlrJuroDesc, BigDecimal.ZERO);
                } else {
                    baixarTitulo(finVO, contaVO, dtPgto, dtConsiliacao, tarifa, BigDecimal.ZERO, vlrJuroDesc);
                }
            }
        }
        return baixou;
    }

    /**
     * Share of one title in the grouped total. Example: 40 of 100 gives 0.4. A title with a zero
     * or negative value gets share 1, which gives it the whole difference and fee.
     */
    private static BigDecimal getProporcaoBaixa(BigDecimal valorBaixaTotal, BigDecimal vlrBaixa) {
        if (vlrBaixa.doubleValue() > 0.0D) {
            BigDecimal proporcao = vlrBaixa.divide(valorBaixaTotal, MATH_CTX);
            return proporcao.doubleValue() > 0.0D ? proporcao : BigDecimal.ONE;
        }
        return BigDecimal.ONE;
    }

    /**
     * True when the record has payment data and at least one title has no DHBAIXA. The loop over
     * several titles stops at the first unpaid one.
     */
    private static boolean isBaixaTitulos(ResponseExtrato responseExtrato, Collection<DynamicVO> financeiros) throws Exception {
        boolean isBaixa = false;

        if ((temDadosPagamento(responseExtrato)) && (!financeiros.isEmpty())) {
            if (financeiros.size() > 1) {
                for (Iterator iterator = financeiros.iterator(); iterator.hasNext();) {
                    DynamicVO finVO = (DynamicVO) iterator.next();
                    isBaixa = finVO.asTimestamp("DHBAIXA") == null;
                    if (isBaixa) {
                        break;
                    }
                }
            } else {
                DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
                isBaixa = finVO.asTimestamp("DHBAIXA") == null;
            }
        }
        return isBaixa;
    }

    /**
     * True only when every title already has DHBAIXA; an empty collection gives false. Together
     * with isBaixaTitulos, it decides between automatic settlement and the "paid manually" label.
     */
    private static boolean isBaixadosTitulos(ResponseExtrato responseExtrato, Collection<DynamicVO> financeiros) throws Exception {
        boolean isBaixado = false;

        if (!financeiros.isEmpty()) {
            if (financeiros.size() > 1) {
                for (final DynamicVO finVO : financeiros) {
                    if (finVO.asTimestamp("DHBAIXA") == null) {
                        return false;
                    }
                }
                isBaixado = true;
            } else {
                DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
                isBaixado = finVO.asTimestamp("DHBAIXA") != null;
            }
        }
        return isBaixado;
    }

    /**
     * Both values must parse. A date that does not match MM/dd/yyyy throws ParseException instead
     * of returning false.
     */
    private static boolean temDadosPagamento(ResponseExtrato responseExtrato) throws Exception {
        BigDecimal valorPago = getBigDecimalOrNull(responseExtrato.getValor_pago());
        Timestamp dtPgto = getTimestampOrNull(responseExtrato.getData_pagamento());

        return (dtPgto != null) && (valorPago != null);
    }

    /**
     * Stores fee, paid, net, info link and dates on the BoletoRapido row named by the response
     * id_unico. It does nothing when that id is missing, and a FinderException escapes when no row
     * exists.
     */
    private static void gravarRetornoExtrato(final EntityFacade dwfEntityFacade, final ResponseExtrato responseExtrato) throws Exception, PersistenceException {
        BigDecimal idUnico = getBigDecimalOrNull(responseExtrato.getId_unico());
        if (idUnico != null) {
            final PersistentLocalEntity boletoRapidoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { idUnico });
            DynamicVO boletoRapidoVO = (DynamicVO) boletoRapidoEntity.getValueObject();
            boletoRapidoVO.setProperty("VRTARIFA", getBigDecimalOrNull(responseExtrato.getValor_tarifa()));
            boletoRapidoVO.setProperty("VRPAGO", getBigDecimalOrNull(responseExtrato.getValor_pago()));
            boletoRapidoVO.setProperty("VRLIQUIDO", getBigDecimalOrNull(responseExtrato.getValor_liquido()));
            boletoRapidoVO.setProperty("LINKINFO", getStringOrNull(responseExtrato.getLink_info()));
            boletoRapidoVO.setProperty("DTPAG", getTimestampOrNull(responseExtrato.getData_pagamento()));
            boletoRapidoVO.setProperty("DTCRED", getTimestampOrNull(responseExtrato.getData_credito()));
            boletoRapidoEntity.setValueObject((EntityVO) boletoRapidoVO);
        }
    }

    /**
     * Settles one title through BaixaHelper, as the current user. The lançamento code comes from
     * the account or, if absent, from the company's financial settings. The operation type comes
     * from the account or, if absent, from RCBTOPBAIXA. Conciliation is marked when the account
     * has PJBCONBAIXCRED and a date is known.
     */
    public static void baixarTitulo(DynamicVO finVO, DynamicVO contaVO, Timestamp dtBaixa, Timestamp dtConsiliacao, BigDecimal vlrTaxa, BigDecimal vlrJuro, BigDecimal vlrDesconto) throws Exception {
        BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
        baixaHelper.setImprimirComprovanteCartao(false);
        baixaHelper.setBaixandoBoletoRapido(true);
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);

        dadosBaixa.getDadosAdicionais().setCodEmpresa(contaVO.asBigDecimal("CODEMP"));
        dadosBaixa.getDadosBancarios().setCodConta(contaVO.asBigDecimal("CODCTABCOINT"));

        if (contaVO.asBigDecimal("CODLANCBAIXABOLRAP") == null) {
            DynamicVO empVO = (DynamicVO) ((DynamicVO) finVO.asDymamicVO("Empresa")).asDymamicVO("EmpresaFinanceiro");
            dadosBaixa.getDadosBancarios().setCodLancamento(empVO.asBigDecimal("CODLANCBCOREC"));
        } else {
            dadosBaixa.getDadosBancarios().setCodLancamento(contaVO.asBigDecimal("CODLANCBAIXABOLRAP"));
        }

        if (contaVO.asBigDecimal("CODTIPOPERBAIXABOLRAP") == null) {
            BigDecimal topBaixaRecebimentos = (BigDecimal) MGECoreParameter.getParameter("RCBTOPBAIXA");
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaRecebimentos);
        } else {
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(contaVO.asBigDecimal("CODTIPOPERBAIXABOLRAP"));
        }

        if ((contaVO.asBoolean("PJBCONBAIXCRED")) && (dtConsiliacao != null)) {
            dadosBaixa.getDadosBancarios().setConciliado("S");
            dadosBaixa.getDadosBancarios().setDataConciliacao(dtConsiliacao);
        }

        dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));

        // The discount set here from VLRDESC is replaced by vlrDesconto a few steps below; only
        // the last value reaches the total.
        dadosBaixa.getValoresBaixa().setVlrDesconto(finVO.asDouble("VLRDESC"));
        dadosBaixa.getValoresBaixa().setTaxaAdm(vlrTaxa.doubleValue());

        // The fine that BaixaHelper computed is taken out of the interest so it is not counted
        // twice. Example: fine 2.00 and interest 3.50 leave interest 1.50 with the fine kept; fine
        // 2.00 and interest 1.00 set the fine to 0 and keep interest 1.00.
        if (dadosBaixa.getValoresBaixa().getVlrMulta() > 0.0D) {
            if (dadosBaixa.getValoresBaixa().getVlrMulta() <= vlrJuro.doubleValue()) {
                vlrJuro = vlrJuro.subtract(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrMulta()));
            } else {
                dadosBaixa.getValoresBaixa().setVlrMulta(0.0D);
            }
        }

        dadosBaixa.getValoresBaixa().setVlrJuros(vlrJuro.doubleValue());
        dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDesconto.doubleValue());

        // The total is computed last, after fee, fine, interest and discount are set, because
        // calculaValorBaixa reads them from dadosBaixa.
        dadosBaixa.getValoresBaixa()
                .setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, finVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA")));

        baixaHelper.baixar(dadosBaixa);
    }

    /**
     * Drains the cancellation queue TGFPJBRA by sending a DELETE for each queued boleto's pedido
     * number, using its account credential and key. Each row is then handled in its own
     * transaction. Errors on a row are printed and the loop moves on to the next row.
     */
    public static void invalidarBoletos() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queBoletos = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            queBoletos = new NativeSql(jdbcWrapper);
            queBoletos.appendSql("SELECT");
            queBoletos.appendSql("   P.IDUNICO,P.NMPEDIDO,C.PJBCHAVE,C.PJBCRED,C.CODCTABCOINT");
            queBoletos.appendSql(" FROM");
            queBoletos.appendSql(" TGFPJBRA P ");
            queBoletos.appendSql("   INNER JOIN TGFPJB B ON(P.IDUNICO = B.IDUNICO)");
            queBoletos.appendSql("   INNER JOIN TSICTA C ON(B.CODCTABCOINT = C.CODCTABCOINT)");

            ResultSet rs = queBoletos.executeQuery();

            while (rs.next()) {
                HttpsURLConnection conn = null;
                try {
                    final BigDecimal idUnico = rs.getBigDecimal("IDUNICO");
                    final BigDecimal numPedido = rs.getBigDecimal("NMPEDIDO");
                    final String credencial = rs.getString("PJBCRED");
                    final String chave = rs.getString("PJBCHAVE");

                    configurarTLS();
                    StringBuffer uriBuf = new StringBuffer(UrlPjbank.URL_BOLETO_RAPIDO_INVALIDAR_BOLETO.getUrl());
                    StringUtils.replaceString("[PJBCRED]", credencial, uriBuf);
                    StringUtils.replaceString("[NMPEDIDO]", numPedido.toString(), uriBuf);

                    int responseCode = -1;
                    log("[invalidarBoletos] " + uriBuf.toString());

                    try {
                        URL url = new URL(uriBuf.toString());
                        conn = (HttpsURLConnection) url.openConnection();

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("charset", "utf-8");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("X-CHAVE", chave);
                        conn.setRequestMethod("DELETE");

                        responseCode = conn.getResponseCode();
                    } catch (Exception e) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E07082", new IllegalStateException(
                                "Falha ao conectar no servi\u00c3\u00a7o de invalida\u00c3\u00a7\u00c3\u00a3o de boleto. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_INVALIDAR_BOLETO.getUrl() + "\nErro: " + e.getMessage(), e));
                    }

                    log("[invalidarBoletos] Response status: " + responseCode);
                    // Only a 200 or 201 body is read, and it is used only for logging.
                    if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                        StringBuffer response = new StringBuffer();
                        InputStream inputStream = null;
                        try {
                            inputStream = conn.getInputStream();

                            byte[] buf = new byte[1024];

                            int length;
                            while ((length = inputStream.read(buf)) > 0) {
                                response.append(new String(buf, 0, length, "utf-8"));
                            }
                        } catch (Exception e) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E00424", new IllegalStateException(
                                    "Falha ao ler resposta do servi\u00c3\u00a7o de extrato do PJBank. \nURL: " + UrlPjbank.URL_BOLETO_RAPIDO_EXTRATO_POR_DATA.getUrl() + "\nErro: " + e.getMessage(), e));
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        log("[invalidarBoletos] Response original: " + response.toString());
                    }

                    final int statusHttp = responseCode;
                    hnd.execWithTX(new JapeSession.TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbc = null;
                            try {
                                jdbc = dwfFacade.getJdbcWrapper();
                                jdbc.openSession();

                                // 404 or 500 removes the row from the queue without changing the
                                // boleto status. 200 or 201 records status O and removes it. Any
                                // other status leaves the row queued for the next run.
                                if ((statusHttp == HttpURLConnection.HTTP_NOT_FOUND) || (statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                                    removerBoletoFilaCancelamento(jdbc, idUnico);
                                } else {
                                    if ((statusHttp == HttpURLConnection.HTTP_OK) || (statusHttp == HttpURLConnection.HTTP_CREATED)) {
                                        HistoricoBoletoRapido historico = new HistoricoBoletoRapido(idUnico, numPedido, StatusBoleto.CANCELADO_SISTEMA.getStatus(), "menssagemBolCancelado");
                                        atualizarBoleto(jdbc, historico);
                                        removerBoletoFilaCancelamento(jdbc, idUnico);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                throw SKError.registry(TSLevel.ERROR, "CORE_E00425", new JapeSession.CanceledTransactionException());
                            } finally {
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            NativeSql.releaseResources(queBoletos);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks a title's boleto with status A, which adds it to the cancellation queue and records
     * history. The session is opened here and closed in finally.
     */
    public static void ajustarBoleto(BigDecimal nuFin) throws Exception, PersistenceException {
        JdbcWrapper jdbc = null;
        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

            DynamicVO boletoRapidoVO = (DynamicVO) finVO.asDymamicVO("BoletoRapido");
            HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVO.asBigDecimal("NMPEDIDO"),
                    StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBolCanceladoJob");
            atualizarBoleto(jdbc, historico);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Uses the caller's JDBC session. It marks the boleto A so it is queued for cancellation, with
     * a message key for a changed title.
     */
    public static void removerBolUpdValores(final JdbcWrapper jdbc, final DynamicVO finVO) throws Exception {
        final DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
        final HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVo.asBigDecimal("NMPEDIDO"),
                StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemAltTitulo");
        BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
    }

    /**
     * Same queuing as removerBolUpdValores, recorded with the renegotiation message key.
     */
    public static void atualizaBoletoRenegociado(final JdbcWrapper jdbc, final DynamicVO finVO) throws Exception {
        final DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
        final HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVo.asBigDecimal("NMPEDIDO"),
                StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemRenegociacao");
        BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
    }

    /**
     * Same queuing, recorded with the deletion message key.
     */
    public static void atualizaBoletoExcluido(final JdbcWrapper jdbc, final DynamicVO finVO) throws Exception {
        final DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
        final HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVo.asBigDecimal("NMPEDIDO"),
                StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemExclusao");
        BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
    }

    /**
     * Same queuing with the note-deletion message key; nunNota is not used.
     */
    public static void atualizaBoletoExcluidoNota(final JdbcWrapper jdbc, final DynamicVO finVO, final BigDecimal nunNota) throws Exception {
        final DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
        final HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVo.asBigDecimal("NMPEDIDO"),
                StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBoletoExclusao");
        BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
    }

    /**
     * Same queuing, recorded with the manual-settlement message key.
     */
    public static void atualizaBoletoBaixa(final JdbcWrapper jdbc, final DynamicVO finVO) throws Exception {
        final DynamicVO boletoRapidoVo = finVO.asDymamicVO("BoletoRapido");
        final HistoricoBoletoRapido historico = new HistoricoBoletoRapido(finVO.asBigDecimal("IDUNICO"), boletoRapidoVo.asBigDecimal("NMPEDIDO"),
                StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus(), "menssagemBaixaManual");
        BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
    }

    /**
     * Central status change, used by every flow in this class. The cancellation queue insert runs
     * first, and only for A. Then SITREGBOL is set and a BoletoRapidoHist row is created. For
     * status O, the boleto data is detached from unpaid titles. The boleto entity is saved last,
     * so IDUNIORIG set in the loop is saved with it.
     */
    public static void atualizarBoleto(JdbcWrapper jdbc, HistoricoBoletoRapido hist) throws Exception, PersistenceException {
        incluirBoletoFilaCancelamento(jdbc, hist);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Jobs run without an authenticated user, so history then records user 0.
        BigDecimal codUsu = AuthenticationInfo.getCurrentOrNull() != null ? AuthenticationInfo.getCurrent().getUserID() : BigDecimal.ZERO;
        PersistentLocalEntity boletoEntity = dwfEntityFacade.findEntityByPrimaryKey("BoletoRapido", new Object[] { hist.getIdUnico() });
        DynamicVO boletoVO = (DynamicVO) boletoEntity.getValueObject();
        boletoVO.setProperty("SITREGBOL", hist.getSitRegBol());

        DynamicVO historicoBoletoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BoletoRapidoHist");
        historicoBoletoVO.setProperty("SITREGBOL", hist.getSitRegBol());
        historicoBoletoVO.setProperty("MOTIVO", hist.getMotivo());
        historicoBoletoVO.setProperty("IDUNICO", hist.getIdUnico());
        historicoBoletoVO.setProperty("CODUSU", codUsu);
        historicoBoletoVO.setProperty("DTALT", TimeUtils.getNow());
        dwfEntityFacade.createEntity("BoletoRapidoHist", historicoBoletoVO);

        if (isBoletoCancelado(hist.sitRegBol)) {
            Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.IDUNICO = ?", new Object[] { hist.getIdUnico() }));
            for (PersistentLocalEntity finEntity : financeiros) {
                DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
                // IDUNIORIG receives the title's IDUNICO, which equals the boleto id here; with
                // several titles the last one wins.
                boletoVO.setProperty("IDUNIORIG", finVO.asBigDecimalOrZero("IDUNICO"));

                // Paid titles keep their boleto data. Only open titles are detached, so they can
                // receive a new boleto.
                if (finVO.asTimestamp("DHBAIXA") == null) {
                    finVO.setProperty("IDUNICO", null);
                    finVO.setProperty("LINHADIGITAVEL", null);
                    finVO.setProperty("CODIGOBARRA", null);
                    finVO.setProperty("NOSSONUM", null);
                    finEntity.setValueObject(finVO);
                }
            }
        }
        boletoEntity.setValueObject(boletoVO);
    }

    /**
     * ACAO stores the status code. An SQLException is printed and swallowed, so the history and
     * status change in atualizarBoleto still happen even if queuing failed.
     */
    private static void incluirBoletoFilaCancelamento(JdbcWrapper jdbc, HistoricoBoletoRapido historico) throws Exception {
        if (isBoletoAguardandoCancelamento(historico.sitRegBol)) {
            NativeSql insertFilaCancelamento = null;
            try {
                insertFilaCancelamento = new NativeSql(jdbc);
                insertFilaCancelamento.appendSql("INSERT INTO TGFPJBRA (IDUNICO, NMPEDIDO, DTALT, ACAO) VALUES (?, ?, ?, ?)");
                insertFilaCancelamento.addParameter(historico.getIdUnico());
                insertFilaCancelamento.addParameter(historico.getNumPedido());
                insertFilaCancelamento.addParameter(TimeUtils.getNow());
                insertFilaCancelamento.addParameter(historico.getSitRegBol());
                insertFilaCancelamento.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                NativeSql.releaseResources(insertFilaCancelamento);
            }
        }
    }

    /**
     * Removes every queue row for the id, so duplicates queued by repeated status changes go at
     * once.
     */
    private static void removerBoletoFilaCancelamento(final JdbcWrapper jdbc, final BigDecimal idUnico) throws Exception {
        NativeSql deleteFilaCancelamento = null;
        try {
            deleteFilaCancelamento = new NativeSql(jdbc);
            deleteFilaCancelamento.appendSql("DELETE FROM TGFPJBRA WHERE IDUNICO = :IDUNICO");
            deleteFilaCancelamento.setNamedParameter("IDUNICO", idUnico);
            deleteFilaCancelamento.executeUpdate();
        } finally {
            NativeSql.releaseResources(deleteFilaCancelamento);
        }
    }

    // Usa TLS 1.2 nas conexoes HTTPS, mantendo a validacao padrao de certificados
    private static void configurarTLS() {
        // Replaces the JVM-wide default socket factory, which affects every later
        // HttpsURLConnection in the process and not only these calls. Any exception is discarded
        // and the previous factory stays in place.
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {}
    }

    /**
     * Date range for reconciliation: earliest and latest due date of the account's boletos in
     * status A, E, P or C. The aggregate query always returns one row. Example: with
     * mgefin.dias.para.con.pjbank at 60 and the oldest open boleto due 100 days ago, the start
     * becomes today minus 60. With no open boletos, the range is today minus 60 to today.
     */
    private static Intervalo getIntervalo(BigDecimal conta) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT MIN(B.DTVENC) AS DTINICIO, MAX(B.DTVENC) AS DTFINAL FROM TGFPJB B WHERE B.SITREGBOL IN ('A', 'E', 'P', 'C') AND B.CODCTABCOINT = :CODCTABCOINT");
            sql.setNamedParameter("CODCTABCOINT", conta);
            Intervalo intervalo = new Intervalo();
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                intervalo.dtIni = rset.getTimestamp("DTINICIO");
                intervalo.dtFin = rset.getTimestamp("DTFINAL");

                Timestamp maxDiasConsulta = TimeUtils.dataAddDay(TimeUtils.clearTime(new Timestamp(TimeUtils.getToday())),
                        MGECoreParameter.getParameterAsInt("mgefin.dias.para.con.pjbank") * -1);

                if (intervalo.dtIni == null) {
                    intervalo.dtIni = maxDiasConsulta;
                }

                // The end date is not clamped, so it can lie in the future when a boleto is due
                // later.
                if (intervalo.dtFin == null) {
                    intervalo.dtFin = TimeUtils.clearTime(new Timestamp(TimeUtils.getToday()));
                }

                Calendar dtIniCal = new GregorianCalendar();
                dtIniCal.setTimeInMillis(intervalo.dtIni.getTime());

                Calendar maxDiasCal = new GregorianCalendar();
                maxDiasCal.setTimeInMillis(maxDiasConsulta.getTime());

                if (TimeUtils.compareDates(dtIniCal, maxDiasCal) < 0) {
                    intervalo.dtIni = maxDiasConsulta;
                }
            }
            log("[getIntervaloDatasBoletos] " + intervalo.toString());
            return intervalo;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Checks a customer field against its bounds and removes accents. Null or empty is allowed
     * only where isEmpty is set, and then returns "". Example: CEP "01310-100" has 9 characters,
     * within 8 to 10, so it passes; "0131" fails the minimum.
     */
    private static String getValorFormatado(ValidadorDadosBoleto validador, String valor) {
        String newValue = StringUtils.getEmptyAsNull(valor);
        if (newValue == null) {
            if (validador.isEmpty) {
                return "";
            } else {
                throw SKError.registry(TSLevel.ERROR, "CORE_E00428", new IllegalArgumentException(validador.label + " n\u00c3\u00a3o pode ser nulo ou vazio"));
            }
        }
        int digitos = newValue.length();
        if (digitos < validador.min) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00427", new IllegalArgumentException(validador.label + " inv\u00c3\u00a1lido: n\u00c3\u00bamero de d\u00c3\u00adgitos maior que " + validador.min));
        }
        if (digitos > validador.max) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E00426", new IllegalArgumentException(validador.label + " inv\u00c3\u00a1lido: n\u00c3\u00bamero de d\u00c3\u00adgitos maior que " + validador.max));
        }

        // limpar acentos das strings
        newValue = StringUtils.replaceAccentuatedChars(newValue);
        newValue.replace(" ", "+");

        return newValue;
    }

    /**
     * Maps a stored code, ignoring case, to its translated label. X (cancelled at the bank) and
     * unknown codes give "".
     */
    public static String getLabelSitboleto(final String status) {
        if (StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("aguardCancel", BoletoRapidoHelper.class);
        } else if (StatusBoleto.BAIXADO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("baixado", BoletoRapidoHelper.class);
        } else if (StatusBoleto.CONFIRMADO_BANCO.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("confirmado", BoletoRapidoHelper.class);
        } else if (StatusBoleto.ENVIADO_BANCO.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("enviado", BoletoRapidoHelper.class);
        } else if (StatusBoleto.CANCELADO_SISTEMA.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("cancelado", BoletoRapidoHelper.class);
        } else if (StatusBoleto.PENDENTE_BANCO.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("pendente", BoletoRapidoHelper.class);
        } else if (StatusBoleto.REJEITADO_BANCO.getStatus().equalsIgnoreCase(status)) {
            return I18nServerSideBundle.getString("rejeitado", BoletoRapidoHelper.class);
        } else {
            return "";
        }
    }

    /**
     * Converts the service's status word to a stored code. "baixado" becomes X. null or any other
     * word gives "", which matches none of the isBoleto checks.
     */
    private static String getStatusBoleto(String status) {
        if ("baixado".equalsIgnoreCase(status)) {
            return StatusBoleto.CANCELADO_BANCO.getStatus();
        } else if ("confirmado".equalsIgnoreCase(status)) {
            return StatusBoleto.CONFIRMADO_BANCO.getStatus();
        } else if ("enviado".equalsIgnoreCase(status)) {
            return StatusBoleto.ENVIADO_BANCO.getStatus();
        } else if ("pendente".equalsIgnoreCase(status)) {
            return StatusBoleto.PENDENTE_BANCO.getStatus();
        } else if ("rejeitado".equalsIgnoreCase(status)) {
            return StatusBoleto.REJEITADO_BANCO.getStatus();
        } else {
            return "";
        }
    }

    private static boolean isBoletoConfirmado(String status) {
        return StatusBoleto.CONFIRMADO_BANCO.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoEnviado(String status) {
        return StatusBoleto.ENVIADO_BANCO.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoCancelado(String status) {
        return StatusBoleto.CANCELADO_SISTEMA.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoPendente(String status) {
        return StatusBoleto.PENDENTE_BANCO.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoRejeitado(String status) {
        return StatusBoleto.REJEITADO_BANCO.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoBaixado(String status) {
        return StatusBoleto.BAIXADO_SISTEMA.getStatus().equalsIgnoreCase(status);
    }

    private static boolean isBoletoCanceladoBanco(String status) {
        return StatusBoleto.CANCELADO_BANCO.getStatus().equalsIgnoreCase(status);
    }

    /**
     * Unlike the other checks, this comparison is case-sensitive, so only an uppercase "A"
     * triggers queuing.
     */
    private static boolean isBoletoAguardandoCancelamento(String status) {
        return StatusBoleto.AGUARDANDO_CANCELAMENTO_SISTEMA.getStatus().equals(status);
    }

    private static BigDecimal getBigDecimalOrZero(String value) {
        BigDecimal b = getBigDecimalOrNull(value);
        return b != null ? b : BigDecimal.ZERO;
    }

    /**
     * Blank strings become null before parsing, so an empty JSON value means "no value" instead of
     * a parse error.
     */
    private static BigDecimal getBigDecimalOrNull(String value) {
        value = getStringOrNull(value);
        return value == null ? null : BigDecimalUtil.valueOf(value);
    }

    private static String getStringOrNull(String value) {
        return StringUtils.getEmptyAsNull(value);
    }

    /**
     * Parses with the shared MM/dd/yyyy format. A value in another layout throws ParseException.
     */
    private static Timestamp getTimestampOrNull(String value) throws Exception {
        value = getStringOrNull(value);
        return value == null ? null : new Timestamp(FORMAT_MM_DD_YYYY.parse(value).getTime());
    }

    /**
     * Gson target for the registration reply. toString replaces chave with *** so the key never
     * appears in logs.
     */
    public static class Credencial {
        private String credencial;
        private String chave;
        private String conta_virtual;
        private String agencia_virtual;
        private String status_conta;
        private String status;
        private String msg;

        public String getStatus_conta() {
            return status_conta;
        }

        public void setStatus_conta(String status_conta) {
            this.status_conta = status_conta;
        }

        public String getConta_virtual() {
            return conta_virtual;
        }

        public void setConta_virtual(String conta_virtual) {
            this.conta_virtual = conta_virtual;
        }

        public String getAgencia_virtual() {
            return agencia_virtual;
        }

        public void setAgencia_virtual(String agencia_virtual) {
            this.agencia_virtual = agencia_virtual;
        }

        public String getCredencial() {
            return credencial;
        }

        public void setCredencial(String credencial) {
            this.credencial = credencial;
        }

        public String getChave() {
            return chave;
        }

        public void setChave(String chave) {
            this.chave = chave;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        @Override
        public String toString() {
            return "Credencial [credencial=" + credencial + ", chave=" + (chave != null ? "***" : null) + ", conta_virtual=" + conta_virtual + ", agencia_virtual=" + agencia_virtual + ", status_conta=" + status_conta + ", status="
                    + status + ", msg=" + msg + "]";
        }
    }

    /**
     * Gson target for the emission reply. The field names must match the JSON keys exactly,
     * including camelCase keys such as linkBoleto and linhaDigitavel.
     */
    public static class ResponseBoletoRapido {
        private String nossonumero;
        private String id_unico;
        private String id_unico_original;
        private String banco_numero;
        private String token_facilitador;
        private String linkBoleto;
        private String linkGrupo;
        private String linhaDigitavel;
        private String pedido_numero;
        private String valor;
        private String valor_pago;
        private String valor_liquido;
        private String valor_tarifa;
        private String registro_sistema_bancario;

        public String getNossonumero() {
            return nossonumero;
        }

        public void setNossonumero(String nossonumero) {
            this.nossonumero = nossonumero;
        }

        public String getId_unico() {
            return id_unico;
        }

        public void setId_unico(String id_unico) {
            this.id_unico = id_unico;
        }

        public String getBanco_numero() {
            return banco_numero;
        }

        public void setBanco_numero(String banco_numero) {
            this.banco_numero = banco_numero;
        }

        public String getToken_facilitador() {
            return token_facilitador;
        }

        public void setToken_facilitador(String token_facilitador) {
            this.token_facilitador = token_facilitador;
        }

        public String getLinkBoleto() {
            return linkBoleto;
        }

        public void setLinkBoleto(String linkBoleto) {
            this.linkBoleto = linkBoleto;
        }

        public String getLinkGrupo() {
            return linkGrupo;
        }

        public void setLinkGrupo(String linkGrupo) {
            this.linkGrupo = linkGrupo;
        }

        public String getLinhaDigitavel() {
            return linhaDigitavel;
        }

        public void setLinhaDigitavel(String linhaDigitavel) {
            this.linhaDigitavel = linhaDigitavel;
        }

        public String getPedido_numero() {
            return pedido_numero;
        }

        public void setPedido_numero(String pedido_numero) {
            this.pedido_numero = pedido_numero;
        }

        public String getId_unico_original() {
            return id_unico_original;
        }

        public void setId_unico_original(String id_unico_original) {
            this.id_unico_original = id_unico_original;
        }

        public String getValor() {
            return valor;
        }

        public void setValor(String valor) {
            this.valor = valor;
        }

        public String getValor_pago() {
            return valor_pago;
        }

        public void setValor_pago(String valor_pago) {
            this.valor_pago = valor_pago;
        }

        public String getValor_liquido() {
            return valor_liquido;
        }

        public void setValor_liquido(String valor_liquido) {
            this.valor_liquido = valor_liquido;
        }

        public String getValor_tarifa() {
            return valor_tarifa;
        }

        public void setValor_tarifa(String valor_tarifa) {
            this.valor_tarifa = valor_tarifa;
        }

        public String getRegistro_sistema_bancario() {
            return registro_sistema_bancario;
        }

        public void setRegistro_sistema_bancario(String registro_sistema_bancario) {
            this.registro_sistema_bancario = registro_sistema_bancario;
        }

        @Override
        public String toString() {
            return "ResponseBoletoRapido [nossonumero=" + nossonumero + ", id_unico=" + id_unico + ", id_unico_original=" + id_unico_original + ", banco_numero=" + banco_numero + ", token_facilitador="
                    + token_facilitador + ", linkBoleto=" + linkBoleto + ", linkGrupo=" + linkGrupo + ", linhaDigitavel=" + linhaDigitavel + ", pedido_numero=" + pedido_numero + ", valor=" + valor
                    + ", valor_pago=" + valor_pago + ", valor_liquido=" + valor_liquido + ", valor_tarifa=" + valor_tarifa + ", registro_sistema_bancario=" + registro_sistema_bancario + "]";
        }
    }

    /**
     * Input to atualizarBoleto. The two-argument constructor leaves sitRegBol and motivo null
     * until reconciliation sets them. atualizarBoleto takes date and user from the clock and
     * session, not from dtAlt or codUsu.
     */
    public static class HistoricoBoletoRapido {

        BigDecimal idUnico;
        BigDecimal numPedido;
        String sitRegBol;
        Timestamp dtAlt;
        BigDecimal codUsu;
        BigDecimal nufin;
        String motivo;

        public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido) {
            this.idUnico = idUnico;
            this.numPedido = numPedido;
        }

        public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido, String sitRegBol, String motivo) {
            this.idUnico = idUnico;
            this.numPedido = numPedido;
            this.sitRegBol = sitRegBol;
            this.motivo = motivo;
        }

        public HistoricoBoletoRapido(BigDecimal idUnico, BigDecimal numPedido, String sitRegBol, Timestamp dtAlt, BigDecimal codUsu, String motivo) {
            this.idUnico = idUnico;
            this.numPedido = numPedido;
            this.sitRegBol = sitRegBol;
            this.dtAlt = dtAlt;
            this.codUsu = codUsu;
            this.motivo = motivo;
        }

        public BigDecimal getNumPedido() {
            return numPedido;
        }

        public void setNumPedido(BigDecimal numPedido) {
            this.numPedido = numPedido;
        }

        public BigDecimal getIdUnico() {
            return idUnico;
        }

        public void setIdUnico(BigDecimal idUnico) {
            this.idUnico = idUnico;
        }

        public String getSitRegBol() {
            return sitRegBol;
        }

        public void setSitRegBol(String sitRegBol) {
            this.sitRegBol = sitRegBol;
        }

        public Timestamp getDtAlt() {
            return dtAlt;
        }

        public void setDtAlt(Timestamp dtAlt) {
            this.dtAlt = dtAlt;
        }

        public BigDecimal getCodUsu() {
            return codUsu;
        }

        public void setCodUsu(BigDecimal codUsu) {
            this.codUsu = codUsu;
        }

        public String getMotivo() {
            return motivo;
        }

        public void setMotivo(String motivo) {
            this.motivo = motivo;
        }

        public BigDecimal getNufin() {
            return nufin;
        }

        public void setNufin(BigDecimal nufin) {
            this.nufin = nufin;
        }
    }

    /**
     * Gson target for one statement record. Amounts and dates stay strings and are converted
     * later, with dates in MM/dd/yyyy.
     */
    public static class ResponseExtrato {
        private String valor;
        private String valor_pago;
        private String valor_liquido;
        private String valor_original;
        private String valor_tarifa;
        private String nosso_numero;
        private String nosso_numero_original;
        private String link_info;
        private String id_unico;
        private String id_unico_original;
        private String pedido_numero;
        private String banco_numero;
        private String token_facilitador;
        private String data_vencimento;
        private String data_pagamento;
        private String data_credito;
        private String pagador;
        private String registro_sistema_bancario;
        private String linkGrupo;
        private String registro_rejeicao_motivo;

        public String getValor() {
            return valor;
        }

        public void setValor(String valor) {
            this.valor = valor;
        }

        public String getValor_pago() {
            return valor_pago;
        }

        public void setValor_pago(String valor_pago) {
            this.valor_pago = valor_pago;
        }

        public String getValor_liquido() {
            return valor_liquido;
        }

        public void setValor_liquido(String valor_liquido) {
            this.valor_liquido = valor_liquido;
        }

        public String getValor_tarifa() {
            return valor_tarifa;
        }

        public void setValor_tarifa(String valor_tarifa) {
            this.valor_tarifa = valor_tarifa;
        }

        public String getNosso_numero() {
            return nosso_numero;
        }

        public void setNosso_numero(String nosso_numero) {
            this.nosso_numero = nosso_numero;
        }

        public String getNosso_numero_original() {
            return nosso_numero_original;
        }

        public void setNosso_numero_original(String nosso_numero_original) {
            this.nosso_numero_original = nosso_numero_original;
        }

        public String getId_unico() {
            return id_unico;
        }

        public void setId_unico(String id_unico) {
            this.id_unico = id_unico;
        }

        public String getId_unico_original() {
            return id_unico_original;
        }

        public void setId_unico_original(String id_unico_original) {
            this.id_unico_original = id_unico_original;
        }

        public String getPedido_numero() {
            return pedido_numero;
        }

        public void setPedido_numero(String pedido_numero) {
            this.pedido_numero = pedido_numero;
        }

        public String getBanco_numero() {
            return banco_numero;
        }

        public void setBanco_numero(String banco_numero) {
            this.banco_numero = banco_numero;
        }

        public String getToken_facilitador() {
            return token_facilitador;
        }

        public void setToken_facilitador(String token_facilitador) {
            this.token_facilitador = token_facilitador;
        }

        public String getData_vencimento() {
            return data_vencimento;
        }

        public void setData_vencimento(String data_vencimento) {
            this.data_vencimento = data_vencimento;
        }

        public String getData_pagamento() {
            return data_pagamento;
        }

        public void setData_pagamento(String data_pagamento) {
            this.data_pagamento = data_pagamento;
        }

        public String getData_credito() {
            return data_credito;
        }

        public void setData_credito(String data_credito) {
            this.data_credito = data_credito;
        }

        public String getPagador() {
            return pagador;
        }

        public void setPagador(String pagador) {
            this.pagador = pagador;
        }

        public String getRegistro_sistema_bancario() {
            return registro_sistema_bancario;
        }

        public void setRegistro_sistema_bancario(String registro_sistema_bancario) {
            this.registro_sistema_bancario = registro_sistema_bancario;
        }

        public String getLinkGrupo() {
            return linkGrupo;
        }

        public void setLinkGrupo(String linkGrupo) {
            this.linkGrupo = linkGrupo;
        }

        public String getRegistro_rejeicao_motivo() {
            return registro_rejeicao_motivo;
        }

        public void setRegistro_rejeicao_motivo(String registro_rejeicao_motivo) {
            this.registro_rejeicao_motivo = registro_rejeicao_motivo;
        }

        public String getValor_original() {
            return valor_original;
        }

        public void setValor_original(String valor_original) {
            this.valor_original = valor_original;
        }

        public String getLink_info() {
            return link_info;
        }

        public void setLink_info(String link_info) {
            this.link_info = link_info;
        }

        @Override
        public String toString() {
            return "ResponseExtrato [valor=" + valor + ", valor_pago=" + valor_pago + ", valor_liquido=" + valor_liquido + ", valor_original=" + valor_original + ", valor_tarifa=" + valor_tarifa
                    + ", nosso_numero=" + nosso_numero + ", nosso_numero_original=" + nosso_numero_original + ", link_info=" + link_info + ", id_unico=" + id_unico + ", id_unico_original="
                    + id_unico_original + ", pedido_numero=" + pedido_numero + ", banco_numero=" + banco_numero + ", token_facilitador=" + token_facilitador + ", data_vencimento=" + data_vencimento
                    + ", data_pagamento=" + data_pagamento + ", data_credito=" + data_credito + ", pagador=" + pagador + ", registro_sistema_bancario=" + registro_sistema_bancario + ", linkGrupo="
                    + linkGrupo + ", registro_rejeicao_motivo=" + registro_rejeicao_motivo + "]";
        }
    }

    /**
     * Gson target for the combined-PDF reply; linkBoleto is the address getBytesBoleto downloads.
     */
    public static class Carne {
        private String status;
        private String linkBoleto;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getLinkBoleto() {
            return linkBoleto;
        }

        public void setLinkBoleto(String linkBoleto) {
            this.linkBoleto = linkBoleto;
        }

        @Override
        public String toString() {
            return "Carne [status=" + status + ", linkBoleto=" + linkBoleto + "]";
        }
    }

    /**
     * Holds a boleto id with a previous and a new status.
     */
    public static class HistoricoJobBoletoRapido {
        BigDecimal idUnico;
        String status;
        String statusNew;

        public HistoricoJobBoletoRapido(BigDecimal idUnico, String status, String statusNew) {
            this.idUnico = idUnico;
            this.status = status;
            this.statusNew = statusNew;
        }

        public BigDecimal getIdUnico() {
            return idUnico;
        }

        public void setIdUnico(BigDecimal idUnico) {
            this.idUnico = idUnico;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatusNew() {
            return statusNew;
        }

        public void setStatusNew(String statusNew) {
            this.statusNew = statusNew;
        }
    }

    /**
     * Date range from getIntervalo; isPreenchido gates the statement loop in conciliarExtrato.
     */
    private static class Intervalo {
        Timestamp dtIni;
        Timestamp dtFin;

        public boolean isPreenchido() {
            return (this.dtIni != null) && (this.dtFin != null);
        }

        @Override
        public String toString() {
            return "Intervalo [dtIni=" + dtIni + ", dtFin=" + dtFin + "]";
        }
    }

    /**
     * Prepares the template environment. build loads the data map as variables first, then
     * registers the static functions of StringUtils, TimeUtils and PrintModelFunctions.
     */
    private static class DynamicTextBuilder {
        private EnvironmentProcessor environment = new EnvironmentProcessor();
        private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();

        public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
            DynamicTextBuilder builder = new DynamicTextBuilder();
            builder.initializeVariables(dados);
            builder.registryFunctions();
            return builder;
        }

        public EnvironmentProcessor getEnvironment() {
            return environment;
        }

        public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
            return macroEventListeners;
        }

        private void initializeVariables(Map<String, Object> dados) throws Exception {
            Iterator<Map.Entry<String, Object>> it = dados.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                environment.putVariable(entry.getKey(), entry.getValue());
            }
        }

        private void registryFunctions() throws Exception {
            environment.addStaticFunctions(StringUtils.class);
            environment.addStaticFunctions(TimeUtils.class);
            environment.addStaticFunctions(PrintModelFunctions.class);
        }
    }

    /**
     * Saved job state for one account: its date range and the next page to fetch. temData false
     * makes doConciliarExtrato return without requests, and the job then drops the entry.
     */
    private static class DadosConciliacaoJob {
        private Timestamp dtIni;
        private Timestamp dtFin;
        private Integer pagina;

        public DadosConciliacaoJob(Timestamp dtIni, Timestamp dtFin, Integer pagina) {
            this.dtIni = dtIni;
            this.dtFin = dtFin;
            this.pagina = pagina;
        }

        public boolean temData() {
            return (this.dtIni != null) && (this.dtFin != null);
        }

        public Timestamp getDtIni() {
            return dtIni;
        }

        public void setDtIni(Timestamp dtIni) {
            this.dtIni = dtIni;
        }

        public Timestamp getDtFin() {
            return dtFin;
        }

        public void setDtFin(Timestamp dtFin) {
            this.dtFin = dtFin;
        }

        public Integer getPagina() {
            return pagina;
        }

        public void setPagina(Integer pagina) {
            this.pagina = pagina;
        }
    }

    /**
     * Logs the NUFIN values of the matched titles as a comma-separated list, only when detailed
     * logging is on.
     */
    private static void log(String idUnico, Collection<DynamicVO> financeiros) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.boleto.rapido")) {
            StringBuilder sb = new StringBuilder();
            sb.append("financeiros[");
            for (Iterator<DynamicVO> it = financeiros.iterator(); it.hasNext();) {
                DynamicVO vo = it.next();
                sb.append(vo.asBigDecimal("NUFIN"));
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("]");
            log(idUnico, sb.toString());
        }
    }

    private static void log(String msg) throws Exception {
        log(null, msg);
    }

    /**
     * Reads mgefin.log.detalhado.boleto.rapido on every call and writes to standard output only
     * when it is true. The id prefix is added when one is given.
     */
    private static void log(String idUnico, Object msg) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("mgefin.log.detalhado.boleto.rapido")) {
            StringBuilder sb = new StringBuilder();
            sb.append("[BoletoRapidoHelper]");
            if (idUnico != null) {
                sb.append(" ID: ").append(idUnico);
            }
            sb.append(" ").append(String.valueOf(msg));
            System.out.println(sb.toString());
        }
    }
}
