/*
 * Forwards homologation-portal requests for projects, packages, objects, attachments, filters, FAP
 * checks and consultant login to a remote API through HomologacaoConnection, using relative paths
 * under "portal-homologacao/". Most actions follow the same path: read ctx.getJsonRequestBody(),
 * check the required fields, build a URL or payload, call doGet, doPost or doPostEncoding, then
 * write either the typed resource as JSON or the remote error detail with status 500. Local
 * validation failures answer with InspetorResponse.buildReponseError, usually with status 400.
 * Most actions that need the local Base (partner code, system version, client id) or local
 * database objects open a JapeSession first and close it in finally; pure forwarding actions skip
 * the session. Creation actions clear the id, force Status(1L) and fill a missing agent with the
 * current user before posting. Object saves also attach locally computed content and a hashcode.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.InspetorResponse;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.labs.homologacao.InspetorPortalHelper;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.ListResponse;
import br.com.meldaria.modelcore.labs.homologacao.PageResponse;
import br.com.meldaria.modelcore.labs.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Agente;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Anexo;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Fap;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.GenericObject;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Objeto;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.OrcamentoDTO;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.OrigemObjetoEnum;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Pacote;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.PermiteHomologarObjetoDTO;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Projeto;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.Status;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.TipoFiltroEnum;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.TipoObjetoEnum;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session bean whose public methods taking a ServiceContext act as service actions. Each action
 * writes its result into the context instead of returning it. Apart from the ENCODING charset
 * name, the actions share no instance state, so they can be called in any order; a few of them
 * reuse the private helpers at the end of the class.
 */
public class PortalHomologacaoSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /**
     * Charset name passed to every doPostEncoding call except editarObjeto's, which uses the same
     * "ISO-8859-1" literal directly. Project, package, object, filter and attachment payloads are
     * therefore posted in this charset.
     */
    private static String ENCODING = "ISO-8859-1";

    /**
     * Answers {codParc, nomeParc} taken from the Base returned by InspetorHelper.buildAndSendBase,
     * which runs inside the JapeSession opened just before. If anything throws, including a null
     * base when its getters are called, the catch sets no JSON response; the finally still closes
     * the session.
     */
    public void getParceiro(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            setupContext(ctx);
            Base base = InspetorHelper.buildAndSendBase();

            JsonObject jo = new JsonObject();
            jo.addProperty("codParc", base.getCodParc());
            jo.addProperty("nomeParc", base.getNomeFantasia());
            ctx.setJsonResponse(jo);
        } catch (Exception e) {
            // ignore
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Submits a whole project. The project id is read from "id" as a BigDecimal and only used
     * inside the GET path, so nothing else from the body reaches the remote side. When "id" is
     * absent the method answers 400 and makes no remote call.
     */
    public void submeterParaHomologacao(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");
        if (projeto == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));
        } else {

            // For example, id 42 produces the path "portal-homologacao/acao/submeter/projeto/42".
            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/acao/submeter/projeto/" + projeto);

            // A successful reply is echoed as a GenericObject. Any non-OK reply becomes status 500
            // with the remote error detail as the body, whatever status the remote side used; the
            // other actions handle failures the same way.
            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Package counterpart of submeterParaHomologacao. Here "id" names a package, so id 9 produces
     * "portal-homologacao/acao/submeter/pacote/9".
     */
    public void submeterPacoteParaHomologacao(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");
        if (pacote == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));
        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/acao/submeter/pacote/" + pacote);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Cancels a project's homologation with a GET on the cancel path, e.g. id 42 gives
     * ".../acao/cancelar/projeto/42". Validation and error handling match the submit action.
     */
    public void cancelarHomologacao(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");
        if (projeto == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));
        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/acao/cancelar/projeto/" + projeto);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Package form of cancelarHomologacao. The package id in "id" becomes the last path segment of
     * ".../acao/cancelar/pacote/{id}".
     */
    public void cancelarHomologacaoPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");
        if (pacote == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));
        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/acao/cancelar/pacote/" + pacote);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Requests a budget for a project. The reply is converted with OrcamentoDTO instead of
     * GenericObject, so the caller receives budget fields rather than a generic map.
     */
    public void gerarOrcamento(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");
        if (projeto == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));
        } else {
            
            InspetorResponse<OrcamentoDTO> response = HomologacaoConnection.doGet("portal-homologacao/acao/orcameto/projeto/" + projeto);
            
            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(OrcamentoDTO.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }
    
    /**
     * Budget for one package within a project. It needs both "idProjeto" and "id". The project is
     * checked first, so when both are absent the 400 message names the project.
     */
    public void gerarOrcamentoPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        
        BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "idProjeto");
        BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");
        if (projeto == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));
            
        } else if (pacote == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));

        } else {
            
            // For example, idProjeto 3 and id 8 produce ".../acao/orcameto/projeto/3/pacote/8".
            InspetorResponse<OrcamentoDTO> response = HomologacaoConnection.doGet("portal-homologacao/acao/orcameto/projeto/" + projeto + "/pacote/" + pacote);
            
            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(OrcamentoDTO.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Pushes the local base and then the client signature to the remote side, and reports success
     * as a fixed message. The message is set whenever buildAndSendBase returns, even when the base
     * came back null or without a partner code, and even when the signature send throws. Anything
     * buildAndSendBase itself throws leaves the method after the finally closes the session.
     */
    public void fazerUploadAgora(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Base base = InspetorHelper.buildAndSendBase();
            
            // A null base and a base whose partner code is null or empty are treated the same way.
            // Either case is only printed to standard output and does not stop the flow.
            if (base == null || "".equals(StringUtils.getNullAsEmpty(base.getCodParc()))) {
                System.out.println("Erro ao enviar base.");
            }
            
            try {
                // The inner try keeps a signature failure from reaching the response. The stack
                // trace is printed and the success message below is still sent.
                InspetorHelper.buildAndSendAssinaturaCliente(base);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            JsonObject response = new JsonObject();
            response.addProperty("mensagem", "Objetos enviados com sucesso para a nuvem meldaria.");
            
            ctx.setJsonResponse(response);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a flat String-to-String map of search filters from the request and posts it to the
     * project search. The reply is paged, so it is read with getPaginatedResources rather than as
     * a single resource or list.
     */
    public void buscarProjetos(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        // The formatter is created on each call and stays local, so it is never shared between
        // concurrent requests.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, String> params = new HashMap<String, String>();

        // Paging defaults apply when a field is absent or empty according to
        // jsonElementIsEmptyOrNull. For example, {} sends page=0 and size=100, and {"page":2}
        // sends page=2 with size=100.
        Integer page = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("page")) ? 0 : requestBody.get("page").getAsInt();
        Integer size = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("size")) ? 100 : requestBody.get("size").getAsInt();

        params.put("page", page.toString());
        params.put("size", size.toString());

        // Each optional filter is copied only when present and non-empty, so the remote search
        // receives just the keys the client actually filled.
        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("pacote"))) {
            params.put("pacote", JsonUtils.getString(requestBody, "pacote"));
        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("status"))) {
            params.put("status", JsonUtils.getString(requestBody, "status"));
        }

        // An explicit "parceiro" wins. Otherwise the partner code of the local base is used, so a
        // search always carries a partner.
        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("parceiro"))) {
            params.put("parceiro", JsonUtils.getString(requestBody, "parceiro"));

        } else {
            // The session is opened only in this fallback branch, because only buildAndSendBase
            // needs it here. A null base throws MGEModelException out of the action after the
            // session is closed.
            JapeSession.SessionHandle hnd = null;

            try {
                hnd = JapeSession.open();
                Base base = InspetorHelper.buildAndSendBase();
                if (base == null) {
                    throw new MGEModelException("Erro ao buscar dados da base. Verificar status do SAS ou conectividade do HUB");
                }

                params.put("parceiro", base.getCodParc());

            } finally {
                JapeSession.close(hnd);
            }

        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("agente"))) {
            params.put("agente", JsonUtils.getString(requestBody, "agente"));
        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            params.put("id", JsonUtils.getString(requestBody, "id"));
        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("nome"))) {
            params.put("nome", JsonUtils.getString(requestBody, "nome"));
        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("statusObjeto"))) {
            params.put("statusObjeto", JsonUtils.getString(requestBody, "statusObjeto"));
        }

        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("objeto"))) {
            params.put("objeto", JsonUtils.getString(requestBody, "objeto"));
        }

        // The Google client DateTime parses an RFC 3339 date or date-time string into epoch
        // milliseconds. The Timestamp built from those milliseconds is then formatted as
        // yyyy-MM-dd in the JVM's default time zone. When the input carries an offset that crosses
        // midnight in that zone, the day sent can differ from the day written in the input.
        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("de"))) {
            DateTime dateTime = new DateTime(JsonUtils.getString(requestBody, "de"));
            
            Timestamp timestamp = new Timestamp(dateTime.getValue());
            params.put("de", dateFormat.format(timestamp));
        }

        // Same conversion as "de", applied to the upper bound of the date range.
        if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("ate"))) {
            DateTime dateTime = new DateTime(JsonUtils.getString(requestBody, "ate"));
            Timestamp timestamp = new Timestamp(dateTime.getValue());
            params.put("ate", dateFormat.format(timestamp));
        }

        // The filter map goes as the second argument with a null third argument; no further
        // request body is built here.
        InspetorResponse<Projeto> response = HomologacaoConnection.doPost("portal-homologacao/projeto/busca", params, null);

        if (response.isOk()) {
            PageResponse<Projeto> projetos = response.getPaginatedResources(Projeto.class);
            ctx.setJsonResponse(projetos.getAsJsonObject());
        } else {
            ctx.setStatus(500);
            ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
        }

    }

    /**
     * Lists projects either by agent or by partner; a non-null "agente" takes precedence. The
     * partner comes from "codParc" when given, otherwise from the local base's partner code parsed
     * as a BigDecimal. Any exception is passed to MGEModelException.throwMe and the session is
     * closed in finally.
     */
    public void listarProjetos(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // The base is built before the branch is chosen, so it is fetched even when an agent
            // id makes it unnecessary.
            Base base = InspetorHelper.buildAndSendBase();

            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codParc");
            if (codParc == null) {
                codParc = new BigDecimal(base.getCodParc());
            }

            BigDecimal agente = JsonUtils.getBigDecimal(requestBody, "agente");

            InspetorResponse<Projeto> response;

            // With an agent id, codParc is ignored. For example, agente 15 gives
            // "portal-homologacao/projeto/agente/15".
            if (agente != null) {
                response = HomologacaoConnection.doGet("portal-homologacao/projeto/agente/" + agente);

                if (response.isOk()) {
                    ListResponse<Projeto> lista = response.getListedResources(Projeto.class);
                    ctx.setJsonResponse(lista.getAsJsonObject());
                } else {
                    ctx.setStatus(500);
                    ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                }

            } else {

                if (base == null || base.getCodParc() == null) {
                    ctx.setStatus(400);
                    ctx.setJsonResponse(InspetorResponse.buildReponseError("Parceiro não informado!", 400));
                    
                } else {
                    // For example, codParc 100 gives "portal-homologacao/projeto/parceiro/100".
                    // The list reply is read with getListedResources.
                    response = HomologacaoConnection.doGet("portal-homologacao/projeto/parceiro/" + codParc);

                    if (response.isOk()) {
                        ListResponse<Projeto> lista = response.getListedResources(Projeto.class);
                        ctx.setJsonResponse(lista.getAsJsonObject());
                    } else {
                        ctx.setStatus(500);
                        ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                    }
                }
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates a project from the "projeto" element. The id is cleared, Status(1L) is forced, the
     * local base is attached, and the partner code and agent are filled when the client left them
     * out. The object is then validated and posted with ENCODING.
     */
    public void salvarProjeto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            JsonObject requestBody = ctx.getJsonRequestBody();
            Base base = InspetorHelper.buildAndSendBase();

            // String.valueOf turns the JsonElement back into JSON text. When "projeto" is absent,
            // get returns null, String.valueOf yields the text "null", and Gson parses that to a
            // null Projeto, which triggers the "Projeto vazio!" answer below. The other actions
            // parse their payloads the same way.
            Projeto projeto = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("projeto")), Projeto.class);

            if (projeto == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto vazio!", 400));

            } else {
                // A missing agent, or one without an id, is replaced by an Agente built from the
                // current user's id alone, with the other three constructor arguments null.
                if (projeto.getAgente() == null || projeto.getAgente().getId() == null) {
                    projeto.setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
                }
                // The client-sent id is discarded so the post always creates a new record. The
                // status is set to Status(1L) whatever the client sent.
                projeto.setId(null);
                projeto.setStatus(new Status(1L));
                projeto.setBase(base);
                // The partner defaults to the base's code, which must parse as a long for
                // Long.valueOf to succeed.
                if (projeto.getCodParceiro() == null) {
                    projeto.setCodParceiro(Long.valueOf(base.getCodParc()));
                }

                // Validation runs after the defaults above are applied, so a filled-in agent and
                // partner count toward the required fields.
                if (projeto.validaCamposObrigatorios()) {
                    InspetorResponse<Projeto> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto", projeto, ENCODING);

                    if (response.isOk()) {
                        ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
                    } else {
                        ctx.setStatus(500);
                        ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                    }

                } else {
                    ctx.setStatus(400);
                    ctx.setJsonResponse(InspetorResponse.buildReponseError(projeto.getMensagemValidaCamposObrigatorios(), 400));
                }

            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Fetches one project. getAsLong on a Gson primitive accepts both 7 and "7" and yields
     * ".../projeto/7"; a non-numeric value throws NumberFormatException out of the action.
     */
    public void getProjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<Projeto> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong());

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }

    }

    /**
     * Deletes a project through a GET on ".../projeto/{id}/excluir". The same check-then-forward
     * pattern is used for inativarProjeto with the "/inativar" suffix.
     */
    public void excluirProjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/excluir");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }

    }

    public void inativarProjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/inativar");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Updates an existing project. Unlike salvarProjeto, it opens no session, attaches no base and
     * fills no defaults, so the payload goes out as the client sent it. It requires projeto.id,
     * which is used both in the path and in the body.
     */
    public void editarProjeto(ServiceContext ctx) throws MGEModelException {

        JsonObject requestBody = ctx.getJsonRequestBody();

        Projeto projeto = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("projeto")), Projeto.class);

        if (projeto == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto vazio!", 400));

        } else if (projeto.getId() == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("ID não informado!", 400));

        } else if (projeto.validaCamposObrigatorios()) {

            InspetorResponse<Projeto> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/" + projeto.getId(), projeto, ENCODING);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }

        } else {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError(projeto.getMensagemValidaCamposObrigatorios(), 400));
        }
    }

    /**
     * Lists a project's packages. Presence is checked through getBigDecimal, while the path is
     * built with getAsLong, so a value such as 5 produces ".../projeto/5/pacote".
     */
    public void listarPacotes(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");

        if (id == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));

        } else {

            InspetorResponse<Pacote> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote");

            if (response.isOk()) {
                ListResponse<Pacote> lista = response.getListedResources(Pacote.class);
                ctx.setJsonResponse(lista.getAsJsonObject());
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Creates a package under a project. Here "id" is the project id, while the package itself
     * comes from "pacote". As with projects, the package id is cleared, Status(1L) is forced and a
     * missing agent becomes the current user before validation.
     */
    public void salvarPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Projeto não informado!", 400));

        } else {
            Pacote pacote = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("pacote")), Pacote.class);

            if (pacote == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote vazio!", 400));

            } else {
                if (pacote.getAgente() == null || pacote.getAgente().getId() == null) {
                    pacote.setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
                }

                pacote.setId(null);
                pacote.setStatus(new Status(1L));

                if (pacote.validaCamposObrigatorios()) {

                    // For example, project id 5 posts to "portal-homologacao/projeto/5/pacote".
                    InspetorResponse<Pacote> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote", pacote, ENCODING);

                    if (response.isOk()) {
                        ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
                    } else {
                        ctx.setStatus(500);
                        ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                    }

                } else {
                    ctx.setStatus(400);
                    ctx.setJsonResponse(InspetorResponse.buildReponseError(pacote.getMensagemValidaCamposObrigatorios(), 400));
                }
            }
        }
    }

    /**
     * Updates a package. "id" is the project and pacote.id is the package, so project 5 and
     * package 8 post to ".../projeto/5/pacote/8". No defaults are filled in before validation.
     */
    public void editarPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            Pacote pacote = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("pacote")), Pacote.class);

            if (pacote == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote vazio", 400));

            } else if (pacote.getId() == null) {
                ctx.setJsonResponse(InspetorResponse.buildReponseError("ID não informado!", 400));

            } else if (pacote.validaCamposObrigatorios()) {
                InspetorResponse<Pacote> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote/" + pacote.getId(), pacote, ENCODING);

                if (response.isOk()) {
                    ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
                } else {
                    ctx.setStatus(500);
                    ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                }

            } else {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError(pacote.getMensagemValidaCamposObrigatorios(), 400));
            }
        }
    }

    /**
     * Reads one package, which needs both "id" (project) and "idPacote". Either one missing
     * answers 400 with the same message.
     */
    public void getPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idPacote"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {
            InspetorResponse<Pacote> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote/" + requestBody.get("idPacote").getAsLong());

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
            } else {
                ctx.setStatus(500);
            }
        }
    }

    /**
     * Deletes a package through a GET on ".../projeto/{idProjeto}/pacote/{id}/excluir". Note the
     * key names: "idProjeto" holds the project and "id" holds the package, unlike getPacote.
     */
    public void excluirPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idProjeto")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(500);

        } else {
            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("idProjeto").getAsLong() + "/pacote/" + requestBody.get("id").getAsLong() + "/excluir");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
            }
        }
    }

    /**
     * Inactivates a package with the same two keys as excluirPacote and the "/inativar" suffix.
     */
    public void inativarPacote(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idProjeto")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(500);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/" + requestBody.get("idProjeto").getAsLong() + "/pacote/" + requestBody.get("id").getAsLong() + "/inativar");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
            }
        }
    }

    /**
     * Lists the objects of a package. "id" is the package id, e.g. 8 gives
     * "portal-homologacao/projeto/pacote/8/objeto".
     */
    public void listarObjetos(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");

        if (id == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));

        } else {

            InspetorResponse<Objeto> response = HomologacaoConnection.doGet("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto");

            if (response.isOk()) {
                ListResponse<Objeto> lista = response.getListedResources(Objeto.class);
                ctx.setJsonResponse(lista.getAsJsonObject());
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }

        }
    }

    /**
     * Asks the remote side whether an object can be homologated, and answers with a
     * PermiteHomologarObjetoDTO. It prepares the object the same way as salvarObjeto, but skips
     * the required-field validation and posts to the "/verificacao" path. Any exception, including
     * one from the local lookups, is turned into status 404 carrying the exception message.
     */
    public void verificacaoObjeto(ServiceContext ctx) {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            setupContext(ctx);

            // The base provides the system version written into the object's current version
            // below.
            Base base = InspetorHelper.getCurrentBase(false);
            JsonObject requestBody = ctx.getJsonRequestBody();

            if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
                ctx.setStatus(500);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));

            } else {

                Objeto objeto = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

                if (objeto == null) {
                    ctx.setStatus(400);
                    ctx.setJsonResponse(InspetorResponse.buildReponseError("Objeto vazio!", 400));

                } else {

                    // The object id is cleared and Status(1L) is forced, just as when saving, so
                    // the checked object has the same shape as the one a later save would post.
                    objeto.setId(null);
                    objeto.setStatus(new Status(Long.valueOf(1)));

                    // String.valueOf(6.4) yields the text "6.4", which is sent as versaoInspetor;
                    // versaoSkw comes from the base.
                    objeto.getVersaoAtual().setVersaoInspetor(String.valueOf(6.4));
                    objeto.getVersaoAtual().setVersaoSkw(base.getVersaoSistema());

                    if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
                        objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
                    }

                    // For objects of LOCAL origin, the content and hashcode are computed here from
                    // the local database object, rather than taken from the client. The id comes
                    // from versaoAtual.objetoInspetorId converted to a BigDecimal. The cast
                    // expects an ObjetoBanco; for other types the helper returns null, so
                    // getScript throws and the catch answers 404.
                    if (OrigemObjetoEnum.LOCAL.equals(objeto.getVersaoAtual().getOrigem())) {

                        @SuppressWarnings("unchecked")
						ObjetoBanco objetoBanco = (ObjetoBanco) getConteudoObjetoLocal(objeto.getTipo(), new BigDecimal(objeto.getVersaoAtual().getObjetoInspetorId().longValue()));
                        objeto.getVersaoAtual().setConteudo(objetoBanco.getScript());
                        // The hashcode covers the name, table and script of the local object, so a
                        // change to any of the three changes the hash.
                        objeto.getVersaoAtual().setHashcode(InspetorUtils.buildHashcode(objetoBanco.getNome(), objetoBanco.getTabela(), objetoBanco.getScript()));
                    }

                    // For MANUAL objects, an empty current-version content is first filled from
                    // the object's top-level content. The hash is computed afterwards, so it
                    // always covers the content actually sent. The second hash argument is true
                    // only when objetoManualOptions equals "S".
                    if (OrigemObjetoEnum.MANUAL.equals(objeto.getVersaoAtual().getOrigem())) {
                        if (StringUtils.getNullAsEmpty(objeto.getVersaoAtual().getConteudo()).isEmpty()) {
                            objeto.getVersaoAtual().setConteudo(objeto.getConteudo());
                        }
                        objeto.getVersaoAtual().setHashcode(InspetorUtils.buildScriptHashcode(objeto.getVersaoAtual().getConteudo(), "S".equals(objeto.getVersaoAtual().getObjetoManualOptions())));
                    }

                    // For example, package 8 posts to
                    // "portal-homologacao/projeto/pacote/8/objeto/verificacao".
                    InspetorResponse<PermiteHomologarObjetoDTO> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/verificacao", objeto, ENCODING);

                    if (response.isOk()) {
                        ctx.setJsonResponse(response.getResourceAsJsonObject(PermiteHomologarObjetoDTO.class));
                    } else {
                        ctx.setStatus(500);
                        ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                    }
                }

            }
        } catch (Exception e) {
            ctx.setStatus(404);
            ctx.setJsonResponse(InspetorResponse.buildReponseError(e.getMessage(), 404));
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Creates an object in a package ("id"). Required fields are validated before versions, agent,
     * content and hashcode are added, so validation sees only the client data plus the cleared id
     * and status. Although it declares Exception, every exception is caught and answered as 404
     * with its message.
     */
    public void salvarObjeto(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            setupContext(ctx);

            Base base = InspetorHelper.getCurrentBase(false);
            JsonObject requestBody = ctx.getJsonRequestBody();

            if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
                ctx.setStatus(500);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));

            } else {

                Objeto objeto = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

                if (objeto == null) {
                    ctx.setStatus(400);
                    ctx.setJsonResponse(InspetorResponse.buildReponseError("Objeto vazio!", 400));

                } else {
                    objeto.setId(null);
                    objeto.setStatus(new Status(Long.valueOf(1)));

                    if (objeto.validaCamposObrigatorios()) {

                        objeto.getVersaoAtual().setVersaoInspetor(String.valueOf(6.4));
                        objeto.getVersaoAtual().setVersaoSkw(base.getVersaoSistema());

                        if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
                            objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
                        }

                        // Same LOCAL preparation as in verificacaoObjeto, so a check and a save of
                        // the same object produce the same content and hashcode.
                        if (OrigemObjetoEnum.LOCAL.equals(objeto.getVersaoAtual().getOrigem())) {

                            @SuppressWarnings("unchecked")
							ObjetoBanco objetoBanco = (ObjetoBanco) getConteudoObjetoLocal(objeto.getTipo(), new BigDecimal(objeto.getVersaoAtual().getObjetoInspetorId().longValue()));
                            objeto.getVersaoAtual().setConteudo(objetoBanco.getScript());
                            objeto.getVersaoAtual().setHashcode(InspetorUtils.buildHashcode(objetoBanco.getNome(), objetoBanco.getTabela(), objetoBanco.getScript()));
                        }

                        if (OrigemObjetoEnum.MANUAL.equals(objeto.getVersaoAtual().getOrigem())) {
                            if (StringUtils.getNullAsEmpty(objeto.getVersaoAtual().getConteudo()).isEmpty()) {
                                objeto.getVersaoAtual().setConteudo(objeto.getConteudo());
                            }
                            objeto.getVersaoAtual().setHashcode(InspetorUtils.buildScriptHashcode(objeto.getVersaoAtual().getConteudo(), "S".equals(objeto.getVersaoAtual().getObjetoManualOptions())));
                        }

                        // For example, package 8 posts to
                        // "portal-homologacao/projeto/pacote/8/objeto".
                        InspetorResponse<Objeto> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto", objeto, ENCODING);

                        if (response.isOk()) {
                            ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
                        } else {
                            ctx.setStatus(500);
                            ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                        }
                    } else {
                        ctx.setStatus(400);
                        ctx.setJsonResponse(InspetorResponse.buildReponseError(objeto.getMensagemValidaCamposObrigatorios(), 400));
                    }
                }
            }

        } catch (Exception e) {
            ctx.setStatus(404);
            ctx.setJsonResponse(InspetorResponse.buildReponseError(e.getMessage(), 404));

        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Updates an object in a package. It recomputes no content, hashcode or versions and uses no
     * base or session; only a missing agent is filled with the current user after validation. For
     * example, package 8 and object 21 post to ".../projeto/pacote/8/objeto/21".
     */
    public void editarObjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(500);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Pacote não informado!", 400));

        } else {

            Objeto objeto = InspetorUtils.getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

            if (objeto == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Objeto vazio!", 400));

            } else if (objeto.getId() == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("ID não informado!", 400));

            } else if (objeto.validaCamposObrigatorios()) {

                if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
                    objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
                }

                InspetorResponse<Objeto> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/" + objeto.getId(), objeto, "ISO-8859-1");

                if (response.isOk()) {
                    ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
                } else {
                    ctx.setStatus(500);
                    ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                }
            } else {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError(objeto.getMensagemValidaCamposObrigatorios(), 400));
            }
        }
    }

    /**
     * Reads one object. "id" is the package and "idObjeto" is the object, e.g. 8 and 21 give
     * ".../projeto/pacote/8/objeto/21".
     */
    public void getObjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idObjeto"))) {
            ctx.setStatus(500);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {
            InspetorResponse<Objeto> response = HomologacaoConnection.doGet("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/" + requestBody.get("idObjeto").getAsLong());

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }

        }
    }

    /**
     * Deletes an object. The keys differ from getObjeto: "idPacote" holds the package and "id"
     * holds the object, giving ".../objeto/{id}/excluir".
     */
    public void excluirObjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idPacote")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/pacote/" + requestBody.get("idPacote").getAsLong() + "/objeto/" + requestBody.get("id").getAsLong() + "/excluir");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Inactivates an object with the same keys as excluirObjeto and the "/inativar" suffix.
     */
    public void inativarObjeto(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("idPacote")) || InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else {

            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet("portal-homologacao/projeto/pacote/" + requestBody.get("idPacote").getAsLong() + "/objeto/" + requestBody.get("id").getAsLong() + "/inativar");

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Looks up result centres for a partner. This action reads the lowercase key "codparc", not
     * the "codParc" used by verificaFap and filtro.
     */
    public void getCentroResuldado(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        Long parceiro = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codparc")) ? null : Long.valueOf(requestBody.get("codparc").getAsLong());

        if (parceiro == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Parceiro não informado!", 400));

        } else {

            InspetorResponse<KeyValueObject> response = HomologacaoConnection.doGet("portal-homologacao/centro-resultado/" + parceiro);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(KeyValueObject.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Checks a FAP for a partner. The partner defaults to the current base's code, read here
     * without opening a JapeSession. For example, id 30 and partner 100 give
     * "portal-homologacao/fap/30/parceiro/100".
     */
    public void verificaFap(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        Base base = InspetorHelper.getCurrentBase(false);

        // An explicit "codParc" wins; otherwise the base's code must parse as a long.
        Long parceiro = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codParc")) ? Long.valueOf(base.getCodParc()) : Long.valueOf(requestBody.get("codParc").getAsLong());
        Long fap = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id")) ? null : Long.valueOf(requestBody.get("id").getAsLong());

        if (parceiro == null || fap == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("FAP ou Parceiro não informado!", 400));

        } else {

            InspetorResponse<Fap> response = HomologacaoConnection.doGet("portal-homologacao/fap/" + fap + "/parceiro/" + parceiro.longValue());

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Fap.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Returns key/value options for one filter kind. The options come from local database lookups
     * when the filter is TIPO_OBJETO with LOCAL origin, and from a remote post otherwise.
     * Validation branches only set status 400 and an error body and then fall through, while
     * parameters keep being collected; the status check near the end decides whether any lookup
     * runs.
     */
    public void filtro(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            setupContext(ctx);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // String.valueOf keeps the JSON quotes, so the element "PROCESSOS" becomes the text
            // "\"PROCESSOS\"". That is a JSON string Gson can map to the enum constant; an unknown
            // name gives null, which matches none of the branches below.
            String tipo = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("filtro")) ? null : String.valueOf(requestBody.get("filtro"));
            // INSPETOR is the origin used whenever the request does not set one, which sends the
            // TIPO_OBJETO filter to the remote path.
            OrigemObjetoEnum origemObjeto = OrigemObjetoEnum.INSPETOR;
            HashMap<String, String> params = new HashMap<String, String>();

            if (tipo == null) {
                ctx.setStatus(400);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Tipo do filtro não informado!", 400));

            } else {

                TipoFiltroEnum filtro = InspetorUtils.getGson().fromJson(tipo, TipoFiltroEnum.class);
                Base base = InspetorHelper.getCurrentBase(false);

                // An explicit "codParc" wins; otherwise the local base's partner code is used, so
                // every filter request carries a partner.
                if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codParc"))) {
                    params.put("parceiro", requestBody.get("codParc").getAsString());
                } else {
                    params.put("parceiro", base.getCodParc());
                }

                if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codProj"))) {
                    // toString gives JSON text: a numeric 12 becomes "12", but a string "12" keeps
                    // its quotes. The other parameters use getAsString instead.
                    params.put("projeto", requestBody.get("codProj").toString());
                }

                if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codPac"))) {
                    params.put("pacote", requestBody.get("codPac").toString());
                }

                // The TIPO_OBJETO filter also sends the base's client id and requires both
                // "tipoObjeto" and "origemObjeto". When both are missing, the second error body
                // replaces the first and the status stays 400.
                if (TipoFiltroEnum.TIPO_OBJETO.equals(filtro)) {
                    params.put("base", base.getIdCliente());

                    if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("tipoObjeto"))) {
                        ctx.setStatus(400);
                        ctx.setJsonResponse(InspetorResponse.buildReponseError("Tipo não informado!", 400));

                    } else {
                        params.put("tipoObjeto", requestBody.get("tipoObjeto").getAsString());
                    }

                    if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("origemObjeto"))) {
                        ctx.setStatus(400);
                        ctx.setJsonResponse(InspetorResponse.buildReponseError("Origem não informada!", 400));

                    } else {
                        String origem = String.valueOf(requestBody.get("origemObjeto"));
                        // The origin text is parsed the same way as the filter kind, so a quoted
                        // name such as "LOCAL" selects the local lookup below.
                        origemObjeto = InspetorUtils.getGson().fromJson(origem, OrigemObjetoEnum.class);
                    }

                } else if (TipoFiltroEnum.PRODUTO_FAP.equals(filtro)) {
                    // PRODUTO_FAP has no required field; "nuFap" is forwarded as "fap" only when
                    // present.
                    if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("nuFap"))) {
                        params.put("fap", requestBody.get("nuFap").getAsString());
                    }

                } else if (TipoFiltroEnum.PROCESSOS.equals(filtro)) {

                    // PROCESSOS requires a product; without it the request ends with status 400 at
                    // the check below.
                    if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codProd"))) {
                        ctx.setStatus(400);
                        ctx.setJsonResponse(InspetorResponse.buildReponseError("Produto não informado!", 400));
                    } else {
                        params.put("produto", requestBody.get("codProd").getAsString());
                    }

                } else if (TipoFiltroEnum.SUB_PROCESSOS.equals(filtro)) {

                    // SUB_PROCESSOS requires "numAtv", while "codProd" is optional. Both are
                    // copied when present, so a 400 here still leaves the product in the map.
                    if (InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("numAtv"))) {
                        ctx.setStatus(400);
                        ctx.setJsonResponse(InspetorResponse.buildReponseError("Processo não informado!", 400));
                    }

                    if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("codProd"))) {
                        params.put("produto", requestBody.get("codProd").getAsString());
                    }

                    if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("numAtv"))) {
                        params.put("atividade", requestBody.get("numAtv").getAsString());
                    }
                }

                if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("descricao"))) {
                    params.put("descricao", requestBody.get("descricao").getAsString());
                }

                if (!InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
                    params.put("id", requestBody.get("id").getAsString());
                }

                // The lookup runs only if no validation branch above set status 400. For example,
                // TIPO_OBJETO without "origemObjeto" leaves status 400, so nothing else runs and
                // the error body is returned as set.
                if (!"400".equals(String.valueOf(ctx.getStatus()))) {

                    // Local object lookups ignore the params map built above; only the object
                    // type, "descricao" and "id" are taken from the body.
                    if (TipoFiltroEnum.TIPO_OBJETO.equals(filtro) && OrigemObjetoEnum.LOCAL.equals(origemObjeto)) {
                        String tipoObjetoEnumStr = String.valueOf(requestBody.get("tipoObjeto"));
                        TipoObjetoEnum tipoObjetoEnum = InspetorUtils.getGson().fromJson(tipoObjetoEnumStr, TipoObjetoEnum.class);

                        ListResponse<KeyValueObject> responseList = getObjetosLocal(tipoObjetoEnum, JsonUtils.getString(requestBody, "descricao"), JsonUtils.getBigDecimal(requestBody, "id"));
                        ctx.setJsonResponse(responseList.getAsJsonObject());

                    } else {

                        // The page is forwarded only on the remote path and only when the key
                        // exists; its value is not checked for emptiness.
                        if (requestBody.get("page") != null) {
                            params.put("page", requestBody.get("page").getAsString());
                        }

                        // The filter enum's string form becomes the last path segment, and the
                        // params map is sent with a null second payload and the ENCODING charset.
                        InspetorResponse<List<KeyValueObject>> response = HomologacaoConnection.doPostEncoding("portal-homologacao/filtro/" + filtro, params, null, ENCODING);

                        if (response.isOk()) {
                            ListResponse<KeyValueObject> responseList = response.getListedResources(KeyValueObject.class);
                            ctx.setJsonResponse(responseList.getAsJsonObject());

                        } else {
                            ctx.setStatus(500);
                            ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                        }
                    }
                }
            }

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Dispatches a local listing by object type to the matching InspetorPortalHelper list method,
     * passing the description and id filters through unchanged. The result is wrapped in a
     * ListResponse.
     */
    private ListResponse<KeyValueObject> getObjetosLocal(TipoObjetoEnum tipo, String descricao, BigDecimal id) {

        if (TipoObjetoEnum.DASHBOARD.equals(tipo)) {
            return new ListResponse<KeyValueObject>(InspetorPortalHelper.listDashboards(descricao, id));

        } else if (TipoObjetoEnum.FORMATADOR_REMESSA.equals(tipo)) {
            return new ListResponse<KeyValueObject>(InspetorPortalHelper.listaFormatadorRemessa(descricao, id));

        } else if (TipoObjetoEnum.OBJETO_BANCO.equals(tipo)) {
            return new ListResponse<KeyValueObject>(InspetorPortalHelper.listObjetoBanco(descricao, id));

        } else if (TipoObjetoEnum.RELATORIO.equals(tipo)) {
            return new ListResponse<KeyValueObject>(InspetorPortalHelper.listaRelatorios(descricao, id));
        }

        // Any type outside the four handled above returns null.
        return null;
    }

    /**
     * Loads a local object of the given type by id. The generic return is an unchecked cast, so
     * the caller picks the type it expects; both callers cast to ObjetoBanco.
     */
    private <T> T getConteudoObjetoLocal(TipoObjetoEnum tipo, BigDecimal id) throws Exception {
        StringBuilder conteudo = new StringBuilder();

        // Dashboard, remittance formatter and report branches only read their objects and append
        // their parts to the builder.
        if (TipoObjetoEnum.DASHBOARD.equals(tipo)) {
            Dashboard dash = InspetorPortalHelper.getDashboard(id);
            if (dash != null) {
                conteudo.append(dash.getLayout());
                for (Gadget gadget : dash.getGadgets()) {
                    conteudo.append(gadget.getLayout());
                }
            }

        } else if (TipoObjetoEnum.OBJETO_BANCO.equals(tipo)) {
            ObjetoBanco objetoBanco = InspetorPortalHelper.getObjetoBanco(id);
            if (objetoBanco != null) {
                conteudo.append(objetoBanco.getScript());
            }

            // Only the OBJETO_BANCO branch returns early, giving back the loaded object, which is
            // null when the helper finds nothing.
            return (T) objetoBanco;

        } else if (TipoObjetoEnum.FORMATADOR_REMESSA.equals(tipo)) {
            FormatadorRemessa formatadorRemessa = InspetorPortalHelper.getFormatadorRemessa(id);
            if (formatadorRemessa != null) {
                conteudo.append(formatadorRemessa.getConsultaSqlLote());
                if (formatadorRemessa.getItensRemessa() != null) {
                    for (ItemRemessa itemRemessa : formatadorRemessa.getItensRemessa()) {
                        conteudo.append(itemRemessa.getModulo());
                    }
                }
            }

        } else if (TipoObjetoEnum.RELATORIO.equals(tipo)) {
            Relatorio relatorio = InspetorPortalHelper.getRelatorio(id);
            if (relatorio != null) {
                conteudo.append(relatorio.getFormato());
                if (relatorio.getArquivosRelatorio() != null) {
                    for (ArquivoRelatorio arquivoRelatorio : relatorio.getArquivosRelatorio()) {
                        conteudo.append(arquivoRelatorio.getArquivo());
                    }
                }
            }
        }

        // Every other branch, and any unhandled type, reaches this null return.
        return null;
    }

    /**
     * Forwards consultant credentials to the remote login and answers with the returned Agente.
     * The username is checked before the password, so when both are missing the 400 message names
     * the user. No session or base is involved.
     */
    public void loginConsultor(ServiceContext ctx) throws MGEModelException, UnsupportedEncodingException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        String usuario = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("usuario")) ? null : requestBody.get("usuario").getAsString();
        String senha = InspetorUtils.jsonElementIsEmptyOrNull(requestBody.get("senha")) ? null : requestBody.get("senha").getAsString();

        if (usuario == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Usuário não informado!", 400));

        } else if (senha == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Senha não informada!", 400));

        } else {

            // The credentials travel as a GenericObject with exactly the keys "usuario" and
            // "senha".
            GenericObject login = new GenericObject();
            login.put("usuario", usuario);
            login.put("senha", senha);

            InspetorResponse<Agente> response = HomologacaoConnection.doPost("portal-homologacao/login/consultor", login);

            if (response.isOk()) {
                ctx.setJsonResponse(response.getResourceAsJsonObject(Agente.class));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Lists attachments of an item. "origem" passes through segmentoUrl and is then lowercased, so
     * origem "Projeto" with id 5 gives "portal-homologacao/anexo/projeto/5".
     */
    public void listarAnexos(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
        // segmentoUrl returns null for a missing, "." or ".." origem, and that null is then
        // rejected by the isEmpty check below.
        String origem = segmentoUrl(JsonUtils.getString(requestBody, "origem"));

        if (id == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else if (StringUtils.isEmpty(origem)) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Origem não informada!", 400));

        } else {
            // Lowercasing happens after URL encoding, so percent escapes also get lowercase hex,
            // e.g. "%2F" becomes "%2f".
            String url = "portal-homologacao/anexo/" + origem.toLowerCase() + "/" + id;

            InspetorResponse<Anexo> response = HomologacaoConnection.doGet(url);

            if (response.isOk()) {
                ListResponse<Anexo> responseList = response.getListedResources(Anexo.class);
                ctx.setJsonResponse(responseList.getAsJsonObject());
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Attaches a previously uploaded temporary file to an item. The fields are checked in the
     * order name, description, id, origin, so only the first missing one is reported. The file is
     * then read by upload and posted as an Anexo to the same path that listarAnexos reads.
     */
    public void salvarAnexos(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        String nome = JsonUtils.getString(requestBody, "nome");
        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
        String origem = segmentoUrl(JsonUtils.getString(requestBody, "origem"));
        String descricao = JsonUtils.getString(requestBody, "descricao");

        if (StringUtils.isEmpty(nome)) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Nome do arquivo não informada!", 400));

        } else if (StringUtils.isEmpty(descricao)) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Descrição não informada!", 400));

        } else if (id == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else if (StringUtils.isEmpty(origem)) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Origem não informada!", 400));

        } else {

            // upload returns null when the temporary file cannot be found or read, which is
            // reported here as status 500 with a fixed message.
            Anexo anexo = upload(nome, descricao);

            if (anexo == null) {
                ctx.setStatus(500);
                ctx.setJsonResponse(InspetorResponse.buildReponseError("Ocorreu algum erro ao anexar!", 500));

            } else {
                String url = "portal-homologacao/anexo/" + origem.toLowerCase() + "/" + id;

                InspetorResponse<GenericObject> response = HomologacaoConnection.doPostEncoding(url, anexo, ENCODING);
                if (response.isOk()) {

                    ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));

                } else {
                    ctx.setStatus(500);
                    ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
                }
            }
        }
    }

    /**
     * Removes an attachment. The attachment id comes first in the path, e.g. idAnexo 3, origem
     * "pacote" and id 8 give "portal-homologacao/anexo/3/pacote/8/remover".
     */
    public void removerAnexos(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
        BigDecimal idAnexo = JsonUtils.getBigDecimal(requestBody, "idAnexo");
        String origem = segmentoUrl(JsonUtils.getString(requestBody, "origem"));

        if (id == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id não informado!", 400));

        } else if (idAnexo == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Id do anexo não informado!", 400));

        } else if (StringUtils.isEmpty(origem)) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("Origem não informada!", 400));

        } else {

            String url = "portal-homologacao/anexo/" + idAnexo + "/" + origem.toLowerCase() + "/" + id + "/remover";
            InspetorResponse<GenericObject> response = HomologacaoConnection.doGet(url);

            if (response.isOk()) {

                ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));

            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }

    /**
     * Makes a client value usable as a single path segment. URLEncoder encodes with UTF-8 and
     * turns spaces into '+', which is then rewritten to "%20". For example, "a b/c" encodes to
     * "a+b%2Fc" and becomes "a%20b%2Fc".
     */
    private static String segmentoUrl(String valor) {
        // URLEncoder leaves '.' unchanged, so "." and ".." would pass through as path navigation
        // segments. They are rejected together with null.
        if (valor == null || ".".equals(valor) || "..".equals(valor)) {
            return null;
        }
        try {
            return URLEncoder.encode(valor, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every JVM is required to support UTF-8, so this wrapper only guards against an
            // environment that breaks that requirement.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an Anexo from a temporary session file stored under the given name, inside its own
     * JapeSession. It returns null for an empty name, for an unknown file, or when any exception
     * occurs while reading.
     */
    public Anexo upload(String nome, String descricao) {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            if (StringUtils.isEmpty(nome)) {
                return null;

            } else {
                // The file is looked up by name through TempFileUtil.getFile; a null result means
                // there is nothing to attach.
                SessionFile sessionFile = TempFileUtil.getFile(nome);
                if (sessionFile == null) {
                    return null;
                }

                // The file bytes, content type and size go into the Anexo, with the size converted
                // to its decimal string, e.g. 2048 becomes "2048".
                return new Anexo(nome, sessionFile.get(), sessionFile.getContentType(), String.valueOf(sessionFile.getSize()), descricao);
            }
        } catch (Exception e) {
            // falha ao ler o arquivo temporário: retorna null
        } finally {
            JapeSession.close(hnd);
        }

        return null;
    }

    /**
     * Fetches a database object stored remotely under a package and returns only its script,
     * wrapped as a GenericObject under the key "script". Only "objetoInspetorId" is required; "id"
     * (the package) is used in the path as read.
     */
    public void buscaConteudo(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();

        BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
        BigDecimal objetoInspetorId = JsonUtils.getBigDecimal(requestBody, "objetoInspetorId");

        if (objetoInspetorId == null) {
            ctx.setStatus(400);
            ctx.setJsonResponse(InspetorResponse.buildReponseError("ObjetoId não informado!", 400));

        } else {

            // For example, id 8 and objetoInspetorId 44 give
            // "portal-homologacao/projeto/pacote/8/objeto/objetobanco/44".
            InspetorResponse<ObjetoBanco> response = HomologacaoConnection.doGet("portal-homologacao/projeto/pacote/" + id + "/objeto/objetobanco/" + objetoInspetorId);

            if (response.isOk()) {
                ObjetoBanco obj = response.getResource(ObjetoBanco.class);
                ctx.setJsonResponse(InspetorResponse.buildReponse(GenericObject.build("script", obj.getScript())));
            } else {
                ctx.setStatus(500);
                ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
            }
        }
    }
}
