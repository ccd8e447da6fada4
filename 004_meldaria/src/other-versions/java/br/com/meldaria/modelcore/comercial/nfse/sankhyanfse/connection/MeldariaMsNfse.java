/*
 * Client for a remote invoice service that wraps each HTTP exchange through
 * RequestUtil.callRequest, choosing the synchronous or asynchronous application name from the
 * environment held in tipoAmbiente. Each public method builds a path, query or path parameters
 * and, where needed, a Gson-serialized JSON body, checks the status code, and turns the body into
 * a model with Gson or ObjectParser. Failures are logged and raised as SKError registrations
 * wrapping an HttpException, except for the two boolean checks, which report false instead of
 * throwing. The only shared state is the static instance and environment, so getInstance must run
 * before any other call, and every call to it re-reads the environment parameter for all holders
 * of the instance.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.connection;

import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.NfseDTO;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.RetornoError;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Empresa;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.MeldariaNfseEmpresaModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.health.HealthResponse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSCancelarModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSCancelarResponseModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaMSEnvioLote;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse.MeldariaNfseModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusCredenciaisEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.TipoAmbienteMsNFSeEnum;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper.ObjectParser;
import br.com.meldaria.modelcore.connection.RequestUtil;
import br.com.meldaria.modelcore.connection.Response;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;

public class MeldariaMsNfse {

    private static final String headerText = LicenseAppTasksStore.decodeString("");
    /**
     * Passed as the first argument of every callRequest call in this class; it is constant, so
     * requests are never switched off here.
     */
    private static final boolean enabled = true;
    /**
     * Static and rewritten by each getInstance call, so a changed parameter takes effect for every
     * holder of the singleton from the next getInstance onward.
     */
    private static TipoAmbienteMsNFSeEnum tipoAmbiente;

    private static final Logger logger = Logger.getLogger(MeldariaMsNfse.class);

    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * obtain an instance.
     */
    private static MeldariaMsNfse instance;

    private MeldariaMsNfse() {
    }

    private void logInfo(String... texto) {
        logger.info(texto);
    }

    /**
     * Picks the explicit value when it has text, otherwise reads one string property from the
     * partner record, otherwise yields null; for example, an empty valor with a null parceiro
     * gives null, which consultarProvedores then puts into its query map as is.
     */
    private String valueOrProperty(String valor, DynamicVO parceiro) {
        if (StringUtils.isNotEmpty(valor)) {
            return valor;
        }

        if (Objects.nonNull(parceiro)) {
            return parceiro.asString(PermissaoAgenteInfo.decodeText(""));
        }

        return null;
    }
    
    /**
     * The instance is built only once, but the integer parameter is read and mapped to an
     * environment on every call, so this must be called before any request method.
     */
    public static MeldariaMsNfse getInstance() throws Exception {
        if (instance == null) {
            instance = new MeldariaMsNfse();
        }

        int i = MGECoreParameter.getParameterAsInt(LicenseAppTasksStore.decodeString(""));
        tipoAmbiente = TipoAmbienteMsNFSeEnum.findByTpAmb(i);
        return instance;
    }

    /**
     * Sends the city code and product code as query parameters to the synchronous app and expects
     * the body to be a bare integer. Any status other than 200, or a body that Integer.parseInt
     * rejects, ends in the catch block, which logs the message and raises a new error carrying
     * that message.
     */
    public Integer consultarProvedor(String productCode, Integer cityCode) throws Exception {
        Integer out = 0;
        try {

            Map<String, String> queryParams = new HashMap<>();
            queryParams.put(PermissaoAgenteInfo.decodeText(""), String.valueOf(cityCode));
            queryParams.put(LicenseAppTasksStore.decodeString(""), productCode);

            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), PermissaoAgenteInfo.decodeText(""), LicenseAppTasksStore.decodeString(""), null, queryParams);

            if (response.getStatus() != 200) {
                throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
            }

            out = Integer.parseInt(response.getResponse());
            return out;
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(e.getMessage()));
        }
    }

    /**
     * Builds the path by joining the note number, the SASComm id, the company name and the key,
     * each after its own fixed separator. A 404 is logged and answered with an empty string rather
     * than an error, so callers must check for emptiness.
     */
    public String buscarJsonEnvio(String nroNota, String razaoSocial, String chave) throws HttpException {
        try {

            String s = SASComm.getId();
            StringBuilder path = new StringBuilder(LicenseAppTasksStore.decodeString(""));
            path.append(PermissaoAgenteInfo.decodeText("")).append(nroNota).append(LicenseAppTasksStore.decodeString("")).append(s).append(PermissaoAgenteInfo.decodeText("")).append(razaoSocial).append(LicenseAppTasksStore.decodeString("")).append(chave);

            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), PermissaoAgenteInfo.decodeText(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                if (response.getStatus() == 404) {
                    logger.error(LicenseAppTasksStore.decodeString("") + nroNota);
                    return "";
                }

                // Other non-200 codes put the numeric status into the message; the catch below
                // then wraps this with the original exception as its cause.
                throw new HttpException(PermissaoAgenteInfo.decodeText("") + response.getStatus());
            }

            // The body is parsed as JSON first, so a JSON string literal is unwrapped to its plain
            // text value.
            return ObjectParser.<String>objectFromJson(JsonUtils.parserString(response.getResponse()), String.class);

        } catch (Exception e) {
            logger.error(LicenseAppTasksStore.decodeString("") + e.getMessage(), e);
            throw new HttpException(PermissaoAgenteInfo.decodeText(""), e);
        }
    }

    /**
     * Posts the whole note model as a JSON body to the asynchronous app, with path parameters that
     * carry the note count, the SASComm id and two fields read from the configuration record. An
     * HttpException is rethrown unchanged; any other exception, such as a null note list or a
     * malformed response, is logged and replaced by a fixed message.
     */
    public MeldariaMSEnvioLote enviarLote(MeldariaNfseModel meldariaNfseModel, DynamicVO configuracaoNfse) throws Exception {
        Gson gson = new Gson();
        try {
            // The count sent to the service is the size of the note list, so a model with three
            // notes sends "3"; a null list fails here and reaches the generic catch.
            int size = meldariaNfseModel.getNfses().size();

            Map<String, String> pathParams = new HashMap<>();
            pathParams.put(PermissaoAgenteInfo.decodeText(""), String.valueOf(size));
            pathParams.put(LicenseAppTasksStore.decodeString(""), SASComm.getId());
            pathParams.put(PermissaoAgenteInfo.decodeText(""), configuracaoNfse.asString(LicenseAppTasksStore.decodeString("")));
            pathParams.put(PermissaoAgenteInfo.decodeText(""), String.valueOf(configuracaoNfse.asInt(LicenseAppTasksStore.decodeString(""))));

            final JsonObject jsonObject = gson.toJsonTree(meldariaNfseModel).getAsJsonObject();
            // Uses the overload that takes a body, no query map and a path-parameter map, unlike
            // the synchronous calls.
            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameAsync(), PermissaoAgenteInfo.decodeText(""), LicenseAppTasksStore.decodeString(""), jsonObject, null, pathParams);

            // Both 200 and 201 count as accepted; on anything else the body is read as a
            // RetornoError so its message can be shown.
            if (response.getStatus() != 200 && response.getStatus() != 201) {
                final JsonElement jsonElement = JsonUtils.parserString(response.getResponse());
                final RetornoError retornoError = ObjectParser.objectFromJson(jsonElement, RetornoError.class);
                throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("") + retornoError.getMensagem()));
            }

            return gson.fromJson(response.getResponse(), MeldariaMSEnvioLote.class);
        } catch (HttpException httpError) {
            throw httpError;
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
        }
    }

    /**
     * Puts the city code and provider code into the path and returns the raw response text without
     * parsing it; any non-200 status raises an error with a fixed message.
     */
    public String verificaMunicipioAtendido(Integer cityCode, String providerCode) throws Exception {
        try {

            StringBuilder path = new StringBuilder(PermissaoAgenteInfo.decodeText(""));
            path.append(cityCode).append(LicenseAppTasksStore.decodeString("")).append(providerCode);

            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), PermissaoAgenteInfo.decodeText(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("")));
            }

            String out = response.getResponse();
            return out;
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("")));
        }
    }

    /**
     * Reports whether the provider lookup succeeded and never throws. The provider code falls back
     * to the partner record through valueOrProperty. When the status is not 200, the partner's
     * stored entity is loaded by its numeric key and its status is set to NAO_CONFIGURADAS before
     * false is returned. A null parceiroVO on that path fails on the key lookup, so the catch
     * returns false and no status is written.
     */
    public boolean consultarProvedores(int i, String codigoProvedor, DynamicVO parceiroVO) {

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put(LicenseAppTasksStore.decodeString(""), String.valueOf(i));
            params.put(PermissaoAgenteInfo.decodeText(""), valueOrProperty(codigoProvedor, parceiroVO));

            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), LicenseAppTasksStore.decodeString(""), PermissaoAgenteInfo.decodeText(""), null, params);

            if (response.getStatus() != 200) {
                PersistentLocalEntity cabLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(LicenseAppTasksStore.decodeString(""), new Object[] { parceiroVO.asBigDecimal(PermissaoAgenteInfo.decodeText("")) });

                // alterando o status
                DynamicVO dynamicVO = (DynamicVO) cabLocalEntity.getValueObject();
                // The enum's status number is stored as a BigDecimal, matching the numeric type of
                // the stored field.
                dynamicVO.setProperty(LicenseAppTasksStore.decodeString(""), BigDecimal.valueOf(StatusCredenciaisEnum.NAO_CONFIGURADAS.getStatus()));
                // Writing the value object back to the entity is what applies the new status to
                // the record.
                cabLocalEntity.setValueObject((EntityVO) dynamicVO);

                return false;
            }

            return true;
        } catch (Exception e) {
            logInfo(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Posts the cancellation model to the synchronous app and accepts 200 or 201. A 504 gets its
     * own message that names the note number; other failures use the service's RetornoError
     * message. An HttpException passes through as is, and anything else gets a fixed message.
     */
    public MeldariaMSCancelarResponseModel enviarLoteCancelamento(MeldariaMSCancelarModel meldariaMSCancelarModel) throws Exception {
        Gson gson = new Gson();
        try {
            final JsonObject jsonObject = gson.toJsonTree(meldariaMSCancelarModel).getAsJsonObject();
            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), LicenseAppTasksStore.decodeString(""), PermissaoAgenteInfo.decodeText(""), jsonObject, new HashMap<>());

            if (response.getStatus() != 200 && response.getStatus() != 201) {
                if (response.getStatus() == 504) {
                    throw SKError.registry(TSLevel.ERROR, "", new HttpException(LicenseAppTasksStore.decodeString("") + meldariaMSCancelarModel.getNuNota() + PermissaoAgenteInfo.decodeText("")));
                }

                final JsonElement jsonElement = JsonUtils.parserString(response.getResponse());
                final RetornoError retornoError = ObjectParser.objectFromJson(jsonElement, RetornoError.class);
                throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("") + retornoError.getMensagem()));
            }
            return gson.fromJson(response.getResponse(), MeldariaMSCancelarResponseModel.class);

        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            logInfo(LicenseAppTasksStore.decodeString("") + e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
        }
    }

    /**
     * Requests the service's health status without parameters and maps the body to HealthResponse;
     * any non-200 status or a parse failure raises an error with a fixed message.
     */
    public HealthResponse consultarEstabilidade() throws Exception {
        Gson gson = new Gson();
        try {
            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), PermissaoAgenteInfo.decodeText(""), LicenseAppTasksStore.decodeString(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
            }

            return gson.fromJson(response.getResponse(), HealthResponse.class);
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
        }
    }

    /**
     * True only when the status is 200 and the body matches a fixed token ignoring case; every
     * other status, body or exception yields false.
     */
    public boolean verificaProvedorSubstituicao(int codigoMunicipio, String codigoRegimeTributario) {
        try {

            Map<String, String> params = new HashMap<>();
            params.put(PermissaoAgenteInfo.decodeText(""), String.valueOf(codigoMunicipio));
            params.put(LicenseAppTasksStore.decodeString(""), codigoRegimeTributario);

            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), PermissaoAgenteInfo.decodeText(""), LicenseAppTasksStore.decodeString(""), null, params);

            if (response.getStatus() != 200) {
                return false;
            }

            // The fixed token is the receiver of equalsIgnoreCase, so a null body gives false
            // instead of throwing.
            return PermissaoAgenteInfo.decodeText("").equalsIgnoreCase(response.getResponse());
        } catch (Exception e) {
            logInfo(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Appends the CNPJ to the path and maps a 200 body to Empresa. On failure, the caught
     * exception's own message is carried into the raised error.
     */
    public Empresa consultarEmpresa(String cnpj) throws Exception {
        Response response = null;
        Gson gson = new Gson();
        try {

            StringBuilder path = new StringBuilder(LicenseAppTasksStore.decodeString(""));
            path.append(cnpj);
            response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), PermissaoAgenteInfo.decodeText(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("")));
            }

            Empresa empresa = gson.fromJson(response.getResponse(), Empresa.class);
            return empresa;
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(e.getMessage()));
        }
    }

    /**
     * Returns every note tied to a protocol. A 404 yields an empty list, while any other non-200
     * status raises an error. A 200 body must be a JSON array, and each element becomes one
     * NfseDTO. If any element fails to convert, the whole call raises an error and no partial list
     * is returned.
     */
    public Collection<NfseDTO> buscarNotasProtocolo(String protocolo) throws Exception {
        Response response = null;
        final List<NfseDTO> notasRetornoCollection = new ArrayList<>();
        // This local variable has the same name as its type; NfseDTO.class below still names the
        // type, because a class literal always takes a type name.
        NfseDTO NfseDTO = null;
        try {
            StringBuilder path = new StringBuilder(LicenseAppTasksStore.decodeString(""));
            path.append(protocolo);
            response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), PermissaoAgenteInfo.decodeText(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                if (response.getStatus() == 404) {
                    return notasRetornoCollection;
                }

                throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("")));
            }

            JsonArray jArray = JsonUtils.convertStringToJsonArray(response.getResponse());
            Iterator<JsonElement> it = jArray.iterator();
            while (it.hasNext()) {
                JsonElement element = it.next();
                NfseDTO = ObjectParser.objectFromJson(element, NfseDTO.class);
                notasRetornoCollection.add(NfseDTO);
            }
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new HttpException(PermissaoAgenteInfo.decodeText("")));
        }

        return notasRetornoCollection;
    }

    /**
     * Builds the path from the internal note number, the SASComm id, the provider CNPJ and the
     * note number. A 404 returns a fresh, empty NfseDTO rather than null, so callers must inspect
     * its fields to tell "not found" from a real note.
     */
    public NfseDTO buscarNotaNuNota(String nuNota, String cnpjPrestador, String numeroNota) throws Exception {
        Response response = null;
        NfseDTO notaRetorno = new NfseDTO();
        try {
            String s = SASComm.getId();
            StringBuilder path = new StringBuilder(PermissaoAgenteInfo.decodeText(""));
            path.append(LicenseAppTasksStore.decodeString("")).append(nuNota).append(PermissaoAgenteInfo.decodeText("")).append(s).append(LicenseAppTasksStore.decodeString("")).append(cnpjPrestador).append(PermissaoAgenteInfo.decodeText("")).append(numeroNota);
            response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), LicenseAppTasksStore.decodeString(""), null, new HashMap<>());

            if (response.getStatus() != 200) {
                if (response.getStatus() == 404) {
                    return notaRetorno;
                }

                throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
            }

            final JsonElement parserString = JsonUtils.parserString(response.getResponse());
            notaRetorno = ObjectParser.<NfseDTO>objectFromJson(parserString, NfseDTO.class);
            return notaRetorno;
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
        }
    }

    /**
     * Sends the company model as JSON to a path ending in its CNPJ. Only a 200 counts as success,
     * and it is logged together with the CNPJ and the response body. Any other status parses the
     * body as RetornoError before raising. Exceptions reaching the catch are logged and reported
     * with a fixed message.
     */
    public void atualizarEmpresa(MeldariaNfseEmpresaModel empresa) throws Exception {
        Gson gson = new Gson();
        try {
            StringBuilder path = new StringBuilder(PermissaoAgenteInfo.decodeText(""));
            path.append(empresa.getCnpj());
            JsonObject jsonObject = gson.toJsonTree(empresa).getAsJsonObject();
            final Response response = RequestUtil.callRequest(enabled, tipoAmbiente.getAppNameSync(), path.toString(), LicenseAppTasksStore.decodeString(""), jsonObject, new HashMap<>());

            if (response.getStatus() == 200) {
                StringBuilder sb = new StringBuilder();
                sb.append(PermissaoAgenteInfo.decodeText("")).append(empresa.getCnpj()).append(LicenseAppTasksStore.decodeString("")).append(response.getResponse());
                logInfo(sb.toString());
            } else {
                JsonElement jsonElement = JsonUtils.parserString(response.getResponse());
                RetornoError retornoError = ObjectParser.objectFromJson(jsonElement, RetornoError.class);
                throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("") + retornoError.getMensagem()));
            }
        } catch (Exception e) {
            logInfo(e.getMessage());
            throw SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decodeText(""), new HttpException(LicenseAppTasksStore.decodeString("")));
        }
    }
}
