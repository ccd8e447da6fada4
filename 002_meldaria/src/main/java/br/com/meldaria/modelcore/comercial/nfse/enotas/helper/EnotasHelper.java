/*
 * Connects the ERP's company records and service invoices to a remote NFS-e service through
 * HubClient. It registers or updates a company, uploads its digital certificate, sends RPS,
 * queries and cancels notes, and asks whether a municipality is supported. Company objects fetched
 * from the service are cached in a static map keyed by CNPJ, which every instance shares until
 * invalidateCache empties it. checkEmpresa is the usual entry: an unknown company is created
 * remotely, its returned id is stored in EMPIDENOTAS and its certificate is uploaded, while a
 * known one gets the pending TGFACE changes pushed.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.helper;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfse.enotas.entity.EmpresaEnotas;
import br.com.meldaria.modelcore.comercial.nfse.enotas.entity.EnderecoEnotas;
import br.com.meldaria.modelcore.comercial.nfse.enotas.entity.NFSeEnotasModel;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.ServerConfig;
import br.com.meldaria.nfe.io.FilePfx;
import br.com.meldaria.nfe.io.IODbUtils;
import br.com.meldaria.nfe.util.Certificado;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.io.IOUtils;

public class EnotasHelper {
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String APP_NAME = "SnkNFSe";
    /**
     * Cache of remote company objects keyed by the CGC (CNPJ) string. It is static, so all
     * instances in the JVM read and write the same entries. An entry whose id is empty is
     * refetched on lookup, and a null lookup result is never stored.
     */
    private static Map<String, EmpresaEnotas> EMPRESAS_ENOTAS = new HashMap<>();
    /**
     * Read once per instance by inicializaParams. When true, printFromDebug writes request timings
     * and raw response bodies to standard output, and when false those calls print nothing.
     */
    private boolean paramImprimeLog = false;

    /**
     * Construction depends on the parameter lookup, so a failure there makes the constructor throw
     * instead of leaving an instance with an unknown log setting.
     */
    public EnotasHelper() {
        inicializaParams();
    }

    public void inicializaParams() {
        try {
            paramImprimeLog = MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log");
        } catch (Exception e) {
            // Any failure reading the parameter is wrapped in an IllegalStateException and
            // registered through SKError. The registered exception is then rethrown, which makes
            // it unchecked for callers.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06035", new IllegalStateException(e));
        }
    }

    /**
     * A null lookup result means the service answered 417 or a body of -1 for this CNPJ, so the
     * company is created remotely. Otherwise only the changes flagged as pending are pushed. HTTP
     * errors from the lookup propagate unchanged.
     */
    public void checkEmpresa(DynamicVO empVO) throws Exception {
        EmpresaEnotas empresaEnotas = getEmpresaOnEnotas(empVO.asString("CGC"));
        if (empresaEnotas == null) {
            setEmpresaOnEnotas(empVO);
        } else {
            checkIfHasAlteracaoCadastroEnotas(empVO);
        }
    }

    /**
     * Looks at three kinds of pending change for this company in TGFACE: type E rebuilds and
     * reposts the company, L replaces only the address, and C re-uploads the certificate. A TGFACE
     * row is stamped done only after its push returns, so a push that throws leaves the row
     * pending for the next call.
     */
    public void checkIfHasAlteracaoCadastroEnotas(DynamicVO empVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sqlCheckAltCadEnotas = null;
        NativeSql sqlDoneAltCadEnotas = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            sqlCheckAltCadEnotas = new NativeSql(jdbc);
            // Each statement runs up to three times with different parameters, so statement reuse
            // is turned on.
            sqlCheckAltCadEnotas.setReuseStatements(true);
            sqlCheckAltCadEnotas.appendSql(" SELECT 1 FROM TGFACE WHERE DHDONE IS NULL AND TIPO = :TIPO AND ID = :ID ");

            sqlDoneAltCadEnotas = new NativeSql(jdbc);
            sqlDoneAltCadEnotas.setReuseStatements(true);
            // The update matches only rows whose DHDONE is still null, so rows completed earlier
            // keep their original timestamp.
            sqlDoneAltCadEnotas.appendSql(" UPDATE TGFACE SET DHDONE = DBDATE() WHERE TIPO = :TIPO AND ID = :ID AND DHDONE IS NULL ");

            // The remote id is read from the local record rather than the cache, and it is the key
            // for both the TGFACE lookup and the pushes below.
            String empresaID = empVO.asString("EMPIDENOTAS");

            boolean hasAltEmpresa = runQueryAndGetBoolean(sqlCheckAltCadEnotas, "E", empresaID);
            if (hasAltEmpresa) {
                // The company is built fresh from the VO, and the stored EMPIDENOTAS is set on it
                // so the posted payload carries the existing id.
                EmpresaEnotas empresaEnotas = EmpresaEnotas.buildEmpresaFromVO(empVO);
                empresaEnotas.setId(empresaID);
                atualizarEmpresaOnEnotas(empresaEnotas);
                setAlteracoesEnotasDone(sqlDoneAltCadEnotas, "E", empresaID);
            }

            boolean hasAltLocalizacao = runQueryAndGetBoolean(sqlCheckAltCadEnotas, "L", empresaID);
            if (hasAltLocalizacao) {
                // For an address change the current remote object is reused, taken from the cache
                // or fetched. Only its address is replaced, so the other fields are posted as they
                // were fetched. This changes the cached instance in place.
                EmpresaEnotas empresaEnotas = getEmpresaOnEnotas(empVO.asString("CGC"));
                empresaEnotas.setEndereco(EnderecoEnotas.buildFromVO(empVO));
                atualizarEmpresaOnEnotas(empresaEnotas);
                setAlteracoesEnotasDone(sqlDoneAltCadEnotas, "L", empresaID);
            }

            boolean hasAltCertificadoDigital = runQueryAndGetBoolean(sqlCheckAltCadEnotas, "C", empresaID);
            if (hasAltCertificadoDigital) {
                // The certificate bytes are read again from storage and uploaded with the id
                // currently in EMPIDENOTAS.
                enviarCertificadoDigital(empVO);
                setAlteracoesEnotasDone(sqlDoneAltCadEnotas, "C", empresaID);
            }
        } finally {
            NativeSql.releaseResources(sqlCheckAltCadEnotas);
            NativeSql.releaseResources(sqlDoneAltCadEnotas);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns true when the query yields at least one row, meaning at least one change of this
     * type is still pending. A null id is bound as an empty string.
     */
    private boolean runQueryAndGetBoolean(NativeSql sqlCheckAltCadEnotas, String tipo, String empresaID) throws Exception {
        ResultSet rs = null;
        try {
            sqlCheckAltCadEnotas.setNamedParameter("TIPO", tipo);
            sqlCheckAltCadEnotas.setNamedParameter("ID", StringUtils.getNullAsEmpty(empresaID));
            rs = sqlCheckAltCadEnotas.executeQuery();
            return rs.next();
        } finally {
            // The result set is closed in finally. The statement itself stays open so the next
            // call can reuse it.
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Stamps every pending row of this type for the company in a single update.
     */
    private void setAlteracoesEnotasDone(NativeSql sqlDoneAltCadEnotas, String tipo, String empresaID) throws Exception {
        sqlDoneAltCadEnotas.setNamedParameter("TIPO", tipo);
        sqlDoneAltCadEnotas.setNamedParameter("ID", empresaID);
        sqlDoneAltCadEnotas.executeUpdate();
    }

    /**
     * Cache-first lookup. The remote GET runs only when the entry is missing or has an empty id. A
     * null answer (not found) is returned without being cached, so the next call asks the service
     * again.
     */
    public EmpresaEnotas getEmpresaOnEnotas(String cnpj) throws Exception {
        EmpresaEnotas empresaEnotas = EMPRESAS_ENOTAS.get(cnpj);

        if (empresaEnotas == null || StringUtils.isEmpty(empresaEnotas.getId())) {
            empresaEnotas = retrieveEmpresaOnEnotas(cnpj);
            if (empresaEnotas != null) {
                EMPRESAS_ENOTAS.put(cnpj, empresaEnotas);
            }
        }
        return empresaEnotas;
    }

    /**
     * The order of steps matters. atualizarEmpresaOnEnotas writes the new remote id onto the
     * object. setEmpresaIdEnotas copies that id into the VO's EMPIDENOTAS and saves it.
     * enviarCertificadoDigital then reads EMPIDENOTAS from the same VO, so uploading the
     * certificate earlier would send the old id.
     */
    private EmpresaEnotas setEmpresaOnEnotas(DynamicVO empresaVO) throws Exception {
        EmpresaEnotas empresaEnotas = EmpresaEnotas.buildEmpresaFromVO(empresaVO);
        atualizarEmpresaOnEnotas(empresaEnotas);
        EMPRESAS_ENOTAS.put(empresaEnotas.getCnpj(), empresaEnotas);
        setEmpresaIdEnotas(empresaVO, empresaEnotas.getId());
        enviarCertificadoDigital(empresaVO);
        return empresaEnotas;
    }

    /**
     * Treats the local EMPIDENOTAS and the cached id as consistent only when both are non-empty
     * and equal ignoring case. For example, "abc" and "ABC" skip the remote call, while an empty
     * local id forces one. A successful refetch updates the cache and writes the remote id back to
     * the Empresa record.
     */
    public EmpresaEnotas getEmpresaOnEnotas(DynamicVO empVO) throws Exception {
        EmpresaEnotas empresaEnotas = EMPRESAS_ENOTAS.get(empVO.asString("CGC"));

        String idENotasEmpresa = StringUtils.getNullAsEmpty(empVO.asString("EMPIDENOTAS"));
        String idENotasAPI = empresaEnotas == null ? "" : StringUtils.getNullAsEmpty(empresaEnotas.getId());

        boolean idENotasEstaIncosistente = StringUtils.isEmpty(idENotasEmpresa) || StringUtils.isEmpty(idENotasAPI) || idENotasAPI.compareToIgnoreCase(idENotasEmpresa) != 0;
        if (idENotasEstaIncosistente) {
            empresaEnotas = retrieveEmpresaOnEnotas(empVO.asString("CGC"));
            if (empresaEnotas != null) {
                EMPRESAS_ENOTAS.put(empVO.asString("CGC"), empresaEnotas);
                setEmpresaIdEnotas(empVO, empresaEnotas.getId());
            }
        }
        return empresaEnotas;
    }

    /**
     * Issues GET /empresa with the CNPJ as a query parameter. A 417 status or a body of exactly -1
     * means the company is not registered and yields null. Any other non-error status has its body
     * parsed by Gson into an EmpresaEnotas.
     */
    private EmpresaEnotas retrieveEmpresaOnEnotas(String cnpj) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod(HubClientRequest.Methods.GET);
        request.setService("/empresa");
        request.addQueryParameter("CNPJ", cnpj);
        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        // Status 400, 401, 403 and 500 each throw an HttpException registered through SKError with
        // its own code. Every other status falls to default and is parsed as the answer.
        switch (response.getResponseCode()) {
            // ERROS
            case 400: // Bad Request
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06036", new HttpException("Empresa nao encontrada!"));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06037", new HttpException("Credenciais informadas estao incorretas!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06038", new HttpException("Nao autorizado!"));
            // TRATATIVA ESPECIAL
            case 417: // Expectation Failed
                return null;
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06039", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
                // This sentinel check must come before JSON parsing, because -1 is not an object
                // body.
                if ("-1".equals(response.getStringBody())) {
                    return null;
                }
                JsonObject body = JsonUtils.convertStringToJsonObject(response.getStringBody());
                Gson gson = new GsonBuilder()
                        .create();
                EmpresaEnotas empresa = gson.fromJson(body, EmpresaEnotas.class);
                printFromDebug("Empresa ->: " + empresa.toString());
                return empresa;
        }
    }

    /**
     * Queries with nfseID -1 so the note is looked up by nunota. It returns true only when the
     * answer has a non-empty nfeId other than -1. Any exception, including an HTTP error or a
     * failed company lookup, makes it return false.
     */
    public boolean isNotaOnEnotas(DynamicVO empVO, BigDecimal nunota) throws Exception {
        try {
            EmpresaEnotas empresa = getEmpresaOnEnotas(empVO.asString("CGC"));
            NFSeEnotasModel nfSeEnotasModel = consultarSituacaoAtualNotaOnEnotas(empresa, "-1", nunota);
            return nfSeEnotasModel != null && StringUtils.isNotEmpty(nfSeEnotasModel.getNfeId()) && !"-1".equals(nfSeEnotasModel.getNfeId());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Método para envio do RPS de NFSe através do ENotas.
     *
     * @param empresaEnotas (Union::EmpresaEnotas)
     * @param rps           (JsonObject)
     * @return resposta retornada pelo ENotas
     * @throws Exception
     */
    public String enviarRpsEnotas(EmpresaEnotas empresaEnotas, JsonObject rps) throws Exception {
        // Sends POST /nfs with the company id as a query parameter and the RPS JSON as the body.
        // For non-error statuses the body must be an object with a boolean success and a string
        // resposta. resposta is returned when success is true and becomes the exception message
        // otherwise.
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.addQueryParameter("empresaID", empresaEnotas.getId());
        request.setMethod(HubClientRequest.Methods.POST);
        request.setService("/nfs");
        request.setStringBody(rps.toString());
        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                // On 400 the service's own message from the mensagem field is used when one can be
                // extracted, and otherwise a generic text.
                String msgResponse = getMensagemRetorno(response.getStringBody(), "mensagem");
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06040", new HttpException(StringUtils.isNotEmpty(msgResponse) ? msgResponse : "Erro ao tentar enviar RPS!"));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06041", new HttpException("Falha ao autenticar!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06042", new HttpException("Nao autorizado!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06043", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode());
                JsonObject resposta = JsonUtils.convertStringToJsonObject(response.getStringBody());
                if (resposta.get("success").getAsBoolean()) {
                    return resposta.get("resposta").getAsString();
                } else {
                    throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06044", new HttpException(resposta.get("resposta").getAsString()));
                }
        }
    }

    /**
     * Sends POST /empresa with versao=1. On success it stores the returned id on the passed object
     * and also returns it, and setEmpresaOnEnotas relies on that in-place change. There is no 400
     * case, so a 400 goes through the default branch and its body is parsed the same way.
     */
    private String atualizarEmpresaOnEnotas(EmpresaEnotas empresa) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.addQueryParameter("versao", "1");
        request.setMethod(HubClientRequest.Methods.POST);
        request.setService("/empresa");
        // MEI and metadados are kept only when the city's IBGE code appears in the parameter text
        // (a plain String.contains) and RegimeApuracaoTributosSN is non-empty. Otherwise both are
        // set to null so the NON_NULL setting below leaves them out of the JSON.
        if (!MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(String.valueOf(empresa.getEndereco().getCodigoIbgeCidade())) || !StringUtils.isNotEmpty(empresa.getMetadados().getRegimeApuracaoTributosSN())) {
            empresa.setMei(null);
            empresa.setMetadados(null);
        }
        ObjectMapper mapper = new ObjectMapper();
        // Jackson reads the fields directly regardless of getters, and drops null properties, so
        // fields left unset on the object are not sent.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String objJson = mapper.writeValueAsString(empresa);

        printFromDebug("Disparando com o corpo ->: " + objJson);
        request.setStringBody(objJson);
        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        switch (response.getResponseCode()) {
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06045", new HttpException("Falha ao autenticar!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06046", new HttpException("Nao autorizado!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06047", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode());
                JsonObject resposta = JsonUtils.convertStringToJsonObject(response.getStringBody());
                if (resposta.get("success").getAsBoolean()) {
                    // The id returned by the service replaces any id the object had before.
                    empresa.setId(resposta.get("resposta").getAsString());
                    return empresa.getId();
                } else {
                    throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06048", new HttpException(resposta.get("resposta").getAsString()));
                }
        }
    }

    /**
     * Picks the certificate to upload. Normally this is the company's own CNPJ. When
     * EmpresaFinanceiro.CODEMPMATRIZNFSE is above zero, the CGC of that company code in TSIEMP is
     * used instead, so a branch set to code 1 uploads company 1's certificate. The bytes and
     * decrypted password are then posted under this company's EMPIDENOTAS.
     */
    public void enviarCertificadoDigital(DynamicVO empVO) throws Exception {
        String empresaID = empVO.asString("EMPIDENOTAS");
        String cnpjCertificado = empVO.asString("CGC");

        Collection<Certificado> certificados = CertificationRegister.getInstance().carregarCertificados();

        BigDecimal codEmpCertificado = empVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPMATRIZNFSE");
        // A zero or absent value (asBigDecimalOrZero) keeps the company's own CNPJ.
        if (BigDecimal.ZERO.compareTo(codEmpCertificado) < 0) {
            cnpjCertificado = NativeSql.getString("CGC", "TSIEMP", "CODEMP = " + codEmpCertificado.toString());
        }

        Certificado certificado = null;
        // The first certificate whose CNPJ matches exactly is taken. No match raises a registered
        // error naming the CNPJ that was searched.
        for (Certificado temp : certificados) {
            if (temp.getCnpj().equals(cnpjCertificado)) {
                certificado = temp;
                break;
            }
        }
        if (certificado == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06049", new Exception("Nao foi possivel recuperar o Certificado Digital apartir do SanNFe!\n" + "CNPJ do detentor do Certificado Digital: " + cnpjCertificado));
        }

        FilePfx certificadoPfx = new FilePfx(SanNFe.getInstance().getConfigDir(), ServerConfig.getInstance().getDiretorioCertificados() + "/" + certificado.getFileName());

        byte[] certificadoData = null;
        // Boolean.getBoolean reads the JVM system property sannfe.db_fs. When it is true the file
        // is read from the database store, retrying with getContentFilePfx if getContentFile
        // reports FileNotFoundException. Otherwise the file is read from disk.
        if (Boolean.getBoolean("sannfe.db_fs")) {
            try {
                certificadoData = IODbUtils.getInstance().getContentFile(certificadoPfx);
            } catch (FileNotFoundException fne) {
                certificadoData = IODbUtils.getInstance().getContentFilePfx(certificadoPfx);
            }

        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // try-with-resources closes the file stream even if the copy fails.
            try (FileInputStream fis = new FileInputStream(certificadoPfx)) {
                IOUtils.copy(fis, baos);
            }
            certificadoData = baos.toByteArray();
        }
        // The stored password is decrypted here, so the upload sends it in plain form inside the
        // JSON body.
        String senha = new CryptUtil().decrypt(certificado.getPassw());
        addCertificadoDigitalOnEnotas(empresaID, certificadoData, senha);
    }

    /**
     * Posts the certificate as JSON with the company id, the Base64 content in cadeia and the
     * password. Non-error statuses are only logged: the body is not checked, and nothing is
     * returned.
     */
    public void addCertificadoDigitalOnEnotas(String empresaID, byte[] certificadoData, String senha) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod(HubClientRequest.Methods.POST);
        request.setService("/empresa/certificado-digital");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("empresaID", empresaID);
        // Any CR or LF characters in the encoded text are removed, so the JSON value is one
        // continuous Base64 string.
        jsonObject.addProperty("cadeia", Base64Impl.encode(certificadoData).replace("\n", "").replace("\r", ""));
        jsonObject.addProperty("senha", senha);
        request.setStringBody(jsonObject.toString());
        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                String msgResponse = getMensagemRetorno(response.getStringBody(), "mensagem");
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06050", new HttpException(StringUtils.isNotEmpty(msgResponse) ? msgResponse : "Erro ao tentar adicionar o Certificado Digital"));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06051", new HttpException("Credenciais informadas estao incorretas!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06053", new HttpException("Nao autorizado!"));
            case 415: // Unsupported Media Type
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06052", new HttpException("Tipo de arquivo nao suportado para o Enotas!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06054", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
        }
    }

    /**
     * Requests cancellation with DELETE /nfs, using the municipality code, company id and note
     * number as query parameters. The method is set as the literal string "DELETE". Any status
     * without an error case is only logged and taken as success.
     */
    public void cancelarNotaOnEnotas(String codigoIbge, String empresaID, BigDecimal nuNota) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod("DELETE");
        request.setService("/nfs");


        request.addQueryParameter("codigoIbge", codigoIbge);
        request.addQueryParameter("empresaID", empresaID);
        request.addQueryParameter("nunota", nuNota.toString());

        HubClient client = new HubClient();

        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                String msgResponse = getMensagemRetorno(response.getStringBody(), "mensagem");
                // When no mensagem can be extracted, the raw response body is added to the generic
                // message.
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06055", new HttpException(StringUtils.isNotEmpty(msgResponse) ? msgResponse : "Erro ao tentar cancelar nota!\n" + response.getStringBody()));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06056", new HttpException("Credenciais informadas estao incorretas!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06058", new HttpException("Nao autorizado!"));
            case 415: // Unsupported Media Type
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06057", new HttpException("Tipo de arquivo nao suportado para o Enotas!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06059", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
        }
    }

    /**
     * Being static, this cannot use the instance log flag, so it reads the parameter again on
     * every call. A 400 means the municipality is not supported and returns false, with a message
     * printed whatever the flag says. Otherwise the body goes through Boolean.valueOf, so only
     * "true" in any letter case returns true.
     */
    public static boolean isPrefeituraImplementada(int codigoIbge) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod(HubClientRequest.Methods.GET);
        request.setService("/prefeituras/externo");
        request.addQueryParameter("codigoIbge", String.valueOf(codigoIbge));
        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);

        boolean paramImprimeLog = MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log");
        if (paramImprimeLog) {
            System.out.println(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
            System.out.println(String.format("Resposta-> %s", response.getStringBody()));
        }
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                System.out.println(String.format("Prefeitura de Codigo IBGE %d ainda nao implementada pelo ENotas.", codigoIbge));
                return false;
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06060", new HttpException("Credenciais informadas estao incorretas!\n" + response.getStringBody()));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06061", new HttpException("Nao autorizado!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06062", new HttpException("Erro interno no servidor!"));
            default:
                if (paramImprimeLog) {
                    System.out.println("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
                }
                // A body such as 1, yes or an empty string gives false here, not an error.
                return Boolean.valueOf(response.getStringBody());
        }
    }

    /**
     * Sends GET /nfs with the company id, nfseID and note number. For non-error statuses the body
     * is mapped by Gson into NFSeEnotasModel, and fields missing from the JSON stay at their
     * defaults.
     */
    public NFSeEnotasModel consultarSituacaoAtualNotaOnEnotas(EmpresaEnotas empresa, String nfseID, BigDecimal nuNota) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod(HubClientRequest.Methods.GET);
        request.setService("/nfs");
        request.addQueryParameter("empresaID", empresa.getId());
        request.addQueryParameter("nfseID", nfseID);
        request.addQueryParameter("nunota", nuNota.toString());

        HubClient client = new HubClient();
        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                String msgResponse = getMensagemRetorno(response.getStringBody(), "mensagem");
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06063", new HttpException(StringUtils.isNotEmpty(msgResponse) ? msgResponse : "Erro ao tentar consultar RPS!"));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06064", new HttpException("Falha ao autenticar!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06065", new HttpException("Nao autorizado!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06066", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
                JsonObject jsonObject = JsonUtils.convertStringToJsonObject(response.getStringBody());
                Gson gson = new GsonBuilder().create();
                NFSeEnotasModel nfs = gson.fromJson(jsonObject, NFSeEnotasModel.class);
                return nfs;
        }
    }

    /**
     * Asks for the note's state as held by the municipality, using GET /nfs/prefeitura. The query
     * carries the company id, DTNEG and NUNOTA from the note header.
     */
    public NFSeEnotasModel consultarSituacaoAtualNotaOnPrefeitura(EmpresaEnotas empresa, CabecalhoNotaVO cabNotaVO) throws Exception {
        HubClientRequest request = new HubClientRequest();
        request.setAppKey(APP_KEY);
        request.setAppSecret(APP_SECRET);
        request.setApp(APP_NAME);
        request.setContentType(HubClientRequest.ContentType.JSON);
        request.setMethod(HubClientRequest.Methods.GET);
        request.setService("/nfs/prefeitura");

        request.addQueryParameter("empresaID", empresa.getId());
        // DTNEG is sent as epoch milliseconds taken from Timestamp.getTime.
        request.addQueryParameter("dataConsulta", String.valueOf(cabNotaVO.asTimestamp("DTNEG").getTime()));
        request.addQueryParameter("nuNota", cabNotaVO.asBigDecimal("NUNOTA").toString());

        HubClient client = new HubClient();

        HubClientResponse response = null;
        long timeExec = System.currentTimeMillis();
        response = client.execute(request);
        printFromDebug(String.format("Concluido em %s ms", String.valueOf(System.currentTimeMillis() - timeExec)));
        printFromDebug(String.format("Resposta-> %s", response.getStringBody()));
        // The status mapping matches consultarSituacaoAtualNotaOnEnotas, but with separate SKError
        // codes.
        switch (response.getResponseCode()) {
            case 400: // Bad Request
                String msgResponse = getMensagemRetorno(response.getStringBody(), "mensagem");
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06067", new HttpException(StringUtils.isNotEmpty(msgResponse) ? msgResponse : "Erro ao tentar consultar RPS!"));
            case 401: // Unauthorized
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06068", new HttpException("Falha ao autenticar!"));
            case 403: // Forbidden
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06069", new HttpException("Nao autorizado!"));
            case 500: // Internal Server Error
                throw (HttpException) SKError.registry(TSLevel.ERROR, "CORE_E06070", new HttpException("Erro interno no servidor!"));
            default:
                printFromDebug("Tratamento do retorno de codigo: " + response.getResponseCode() + " -> " + response.getStringBody());
                JsonObject jsonObject = JsonUtils.convertStringToJsonObject(response.getStringBody());
                Gson gson = new GsonBuilder().create();
                NFSeEnotasModel nfs = gson.fromJson(jsonObject, NFSeEnotasModel.class);
                return nfs;
        }
    }

    /**
     * Writes the remote id into EMPIDENOTAS on the caller's VO and saves the Empresa entity inside
     * a transaction opened in a new JapeSession. Because the VO is changed in place, later reads
     * of EMPIDENOTAS by the caller see the new id. The session is closed in finally even when the
     * save fails.
     */
    private void setEmpresaIdEnotas(final DynamicVO empVO, final String empresaID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
                    empVO.setProperty("EMPIDENOTAS", empresaID);
                    dwf.saveEntity("Empresa", (EntityVO) empVO);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Every debug line in the instance methods goes through this method, so the single flag turns
     * all of them on or off together.
     */
    private void printFromDebug(String arg) {
        if (paramImprimeLog) {
            System.out.println(arg);
        }
    }

    /**
     * Extracts a message from an error body. It first reads the property from a JSON object. If
     * that throws for any reason, such as a non-object body or a missing property, it takes the
     * property from the first element of a JSON array. For example {"mensagem":"x"} gives x, while
     * [{"mensagem":""}] and [] give null. A body that fits neither form also gives null.
     */
    private String getMensagemRetorno(String json, String property) {
        String msg = null;
        try {
            JsonObject object = JsonUtils.convertStringToJsonObject(json);
            return object.get(property).getAsString();
        } catch (Exception e) {
            try {
                JsonArray array = JsonUtils.convertStringToJsonArray(json);
                if (array != null && array.size() > 0) {
                    JsonObject jsonObject = array.get(0).getAsJsonObject();
                    // A blank message is turned into null so callers fall back to their generic
                    // text.
                    msg = jsonObject.has(property) ? StringUtils.getEmptyAsNull(jsonObject.get(property).getAsString()) : null;
                }
            } catch (Exception ignored) {}

            return msg;
        }
    }

    /**
     * Empties the shared cache for every instance, so the next lookup of each CNPJ goes to the
     * service again.
     */
    public static void invalidateCache() {
        EMPRESAS_ENOTAS.clear();
    }

    /**
     * Single-letter codes for which observation source applies to a note: the note's own text, the
     * default text, or both.
     */
    public interface TipoObservacaoNFSe {
        String OBSERVACAO_DA_NOTA = "O";
        String OBSERVACAO_PADRAO_DA_NOTA = "P";
        String AMBOS = "A";
    }

    /**
     * Single-letter codes A to G, one for each combination of note observation, default note
     * observation and service item observations used as note content.
     */
    public interface ConteudoObservacaoNFSe {
        String OBSERVACAO_DA_NOTA = "A";
        String OBSERVACAO_PADRAO_DA_NOTA = "B";
        String OBS_DA_NOTA_E_OBS_PADRAO_DA_NOTA = "C";
        String OBSERVACAO_DOS_ITENS_DE_SERVICOS = "D";
        String OBSERVACAO_DA_NOTA_E_OBS_DOS_ITENS_DE_SERVICOS = "E";
        String OBS_PADRAO_DA_NOTA_E_OBS_DOS_ITENS_DE_SERVICOS = "F";
        String OBS_DA_NOTA_E_OBS_PADRAO_DA_NOTA_E_OBS_DOS_ITENS_DE_SERV = "G";
    }
}
