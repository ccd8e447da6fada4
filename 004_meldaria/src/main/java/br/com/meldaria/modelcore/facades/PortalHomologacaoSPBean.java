/*
 * Exposes the approval portal's service endpoints by relaying each request to a remote Hub under
 * paths that begin with "portal-homologacao/", then writing the Hub's answer back into the
 * ServiceContext. Most public methods follow the same path: read the JSON body, send 400 with
 * buildReponseError when a required id or object is missing, call doGet, doPost, doPostEncoding or
 * buildPostRequest, then return the resource JSON on success or the Hub's error detail with status
 * 500. Methods that need the current Base open a JapeSession around InspetorHelper and close it in
 * finally. A few endpoints work locally instead: searching solutions, listing or loading local
 * objects through InspetorPortalHelper, reading temporary upload files, and writing a
 * status-history row after an object is saved.
 */
package br.com.meldaria.modelcore.facades;

import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.buildPostRequest;
import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.doGet;
import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.doPost;
import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.doPostEncoding;
import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.InspetorResponse.buildReponse;
import static br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.InspetorResponse.buildReponseError;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.buildHashcode;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.buildScriptHashcode;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.getBaseHeader;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.getGson;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.jsonElementIsEmptyOrNull;
import static com.meldaria.util.StringUtils.getNullAsEmpty;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.modelcore.homologacao.BuscaSolucoesHelper;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.homologacao.InspetorPortalHelper;
import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.homologacao.PageResponse;
import br.com.meldaria.modelcore.homologacao.UploadThread;
import br.com.meldaria.modelcore.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.model.ResultadoBusca;
import br.com.meldaria.modelcore.homologacao.model.UltimaSolucaoExibida;
import br.com.meldaria.modelcore.homologacao.portal.model.Agente;
import br.com.meldaria.modelcore.homologacao.portal.model.Anexo;
import br.com.meldaria.modelcore.homologacao.portal.model.BuscaObjDTO;
import br.com.meldaria.modelcore.homologacao.portal.model.Exibido;
import br.com.meldaria.modelcore.homologacao.portal.model.Fap;
import br.com.meldaria.modelcore.homologacao.portal.model.FiltroExibidosDTO;
import br.com.meldaria.modelcore.homologacao.portal.model.GenericObject;
import br.com.meldaria.modelcore.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.homologacao.portal.model.Objeto;
import br.com.meldaria.modelcore.homologacao.portal.model.OrcamentoDTO;
import br.com.meldaria.modelcore.homologacao.portal.model.OrigemObjetoEnum;
import br.com.meldaria.modelcore.homologacao.portal.model.Pacote;
import br.com.meldaria.modelcore.homologacao.portal.model.Parametro;
import br.com.meldaria.modelcore.homologacao.portal.model.PermiteHomologarObjetoDTO;
import br.com.meldaria.modelcore.homologacao.portal.model.Projeto;
import br.com.meldaria.modelcore.homologacao.portal.model.Status;
import br.com.meldaria.modelcore.homologacao.portal.model.TipoFiltroEnum;
import br.com.meldaria.modelcore.homologacao.portal.model.TipoObjetoEnum;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection.InspetorResponse;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AsyncAction.AsyncTask;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;

/**
 * Holds no per-request state beyond serialVersionUID, so each endpoint works only from its
 * ServiceContext, and results are written into ctx rather than returned; setupContext comes from
 * BaseSPBean and is called only by the endpoints that need the Base.
 */
public class PortalHomologacaoSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns only codParc and nomeParc taken from the Base built by
	 * InspetorHelper.buildAndSendBase. The JapeSession has to stay open while the Base is built
	 * and is closed in finally whether or not the build succeeds.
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
			// falha ignorada: nenhuma resposta é enviada
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * A null result from JsonUtils.getBigDecimal for "id" counts as missing and gives 400;
	 * otherwise the id is appended to the submit path, so id 42 calls
	 * "portal-homologacao/acao/submeter/projeto/42" and returns the GenericObject answer.
	 */
	public void submeterParaHomologacao(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");

		if (projeto == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/acao/submeter/projeto/" + projeto);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Same flow as submeterParaHomologacao, but "id" is read as a pacote id and sent to the pacote
	 * submit path, so id 7 calls "portal-homologacao/acao/submeter/pacote/7".
	 */
	public void submeterPacoteParaHomologacao(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");

		if (pacote == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/acao/submeter/pacote/" + pacote);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Cancels for a projeto by sending its "id" to the cancel path; a missing id gives 400 before
	 * any remote call is made.
	 */
	public void cancelarHomologacao(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");

		if (projeto == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/acao/cancelar/projeto/" + projeto);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Cancels for a pacote; apart from the path segment "pacote" and the error text, the
	 * validation and response mapping match cancelarHomologacao.
	 */
	public void cancelarHomologacaoPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");

		if (pacote == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/acao/cancelar/pacote/" + pacote);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Asks the Hub for an OrcamentoDTO for one projeto; the path keeps the segment "orcameto"
	 * exactly as written, and it must match what the Hub expects.
	 */
	public void gerarOrcamento(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "id");

		if (projeto == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<OrcamentoDTO> response = doGet("portal-homologacao/acao/orcameto/projeto/" + projeto);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(OrcamentoDTO.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Needs both "idProjeto" and "id" (the pacote), checked in that order, so a body missing both
	 * reports only the projeto error. With idProjeto 3 and id 5 the call is
	 * "portal-homologacao/acao/orcameto/projeto/3/pacote/5".
	 */
	public void gerarOrcamentoPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal projeto = JsonUtils.getBigDecimal(requestBody, "idProjeto");
		BigDecimal pacote = JsonUtils.getBigDecimal(requestBody, "id");

		if (projeto == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (pacote == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<OrcamentoDTO> response = doGet("portal-homologacao/acao/orcameto/projeto/" + projeto + "/pacote/" + pacote);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(OrcamentoDTO.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Queues the sync as an AsyncAction task instead of running it, so the caller gets the fixed
	 * message right away while UploadThread runs in the background. isCorrecao defaults to false
	 * and idProjeto to null when the body omits them. If addTask throws, the exception is only
	 * printed and the same message is still returned.
	 */
	public void fazerUploadAgora(final ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		Long idProjeto = null;
		Boolean isCorrecao = false;
		if (requestBody.get("isCorrecao") != null) {
			isCorrecao = requestBody.get("isCorrecao").getAsBoolean();
		}

		if (requestBody.get("idProjeto") != null) {
			idProjeto = requestBody.get("idProjeto").getAsLong();
		}
		AsyncTask task = new AsyncTask("fazerUploadAgora", false, false);
		task.setTaskBody(new UploadThread(isCorrecao,idProjeto));
		try {
			AsyncAction.addTask(task);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JsonObject response = new JsonObject();

		response.addProperty("mensagem", "As soluções serão sincronizadas em background este processo pode levar algum tempo. ");

		ctx.setJsonResponse(response);
	}

	public void buscarProjetos(ServiceContext ctx) throws MGEModelException {
		final JsonObject requestBody = ctx.getJsonRequestBody();
		// Created per call, so no formatter instance is shared between requests; it turns the "de"
		// and "ate" bounds into date-only text.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		final Map<String, String> params = new HashMap<>();

		// jsonElementIsEmptyOrNull gates every optional field, so absent or empty values fall back
		// to page 0 and size 100, and each filter is added to params only when present.
		final Integer page = !jsonElementIsEmptyOrNull(requestBody.get("page")) ? requestBody.get("page").getAsInt() : 0;
		final Integer size = !jsonElementIsEmptyOrNull(requestBody.get("size")) ? requestBody.get("size").getAsInt() : 100;

		params.put("page", page.toString());
		params.put("size", size.toString());

		if (!jsonElementIsEmptyOrNull(requestBody.get("pacote")))
			params.put("pacote", JsonUtils.getString(requestBody, "pacote"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("status")))
			params.put("status", JsonUtils.getString(requestBody, "status"));

		// When the body names no partner, the partner code comes from the current Base in a
		// separate JapeSession, so the search is scoped to this installation's partner by default.
		if (!jsonElementIsEmptyOrNull(requestBody.get("parceiro")))
			params.put("parceiro", JsonUtils.getString(requestBody, "parceiro"));
		else {
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				final Base base = InspetorHelper.buildAndSendBase();
				// A missing Base stops the search with a registered MGEModelException instead of
				// sending a request without a partner.
				if (base == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05985", new MGEModelException("Erro ao buscar dados da base. Verificar status do SAS ou conectividade do HUB"));
				}
				params.put("parceiro", base.getCodParc());
			} finally {
				JapeSession.close(hnd);
			}
		}

		if (!jsonElementIsEmptyOrNull(requestBody.get("agente")))
			params.put("agente", JsonUtils.getString(requestBody, "agente"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("id")))
			params.put("id", JsonUtils.getString(requestBody, "id"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("nome")))
			params.put("nome", JsonUtils.getString(requestBody, "nome"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("statusObjeto")))
			params.put("statusObjeto", JsonUtils.getString(requestBody, "statusObjeto"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("objeto")))
			params.put("objeto", JsonUtils.getString(requestBody, "objeto"));

		if (!jsonElementIsEmptyOrNull(requestBody.get("de"))) {
			// The incoming text is parsed as an RFC 3339 timestamp by the Google DateTime class,
			// then reformatted with the JVM default time zone, so only the calendar day in that
			// zone reaches the Hub.
			DateTime dateTime = new DateTime(JsonUtils.getString(requestBody, "de"));
			Timestamp timestamp = new java.sql.Timestamp(dateTime.getValue());
			params.put("de", dateFormat.format(timestamp));
		}

		if (!jsonElementIsEmptyOrNull(requestBody.get("ate"))) {
			DateTime dateTime = new DateTime(JsonUtils.getString(requestBody, "ate"));
			Timestamp timestamp = new java.sql.Timestamp(dateTime.getValue());
			params.put("ate", dateFormat.format(timestamp));
		}

		// Filters travel as the params map and the body is null; a success is read as a page, so
		// getPaginatedResources gives the page content together with its paging data.
		final InspetorResponse<Projeto> response = doPost("portal-homologacao/projeto/busca", params, null);

		if (response.isOk()) {
			PageResponse<Projeto> projetos = response.getPaginatedResources();
			ctx.setJsonResponse(projetos.getAsJsonObject());
		} else {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
	}

	/**
	 * Chooses between two Hub listings: by agente when the body has one, otherwise by partner.
	 * codParc is taken from the body or, failing that, from the Base; any exception is rethrown
	 * through MGEModelException.throwMe after the session is closed.
	 */
	public void listarProjetos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();

			Base base = InspetorHelper.buildAndSendBase();
			BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codParc");

			if (codParc == null)
				codParc = new BigDecimal(base.getCodParc());

			BigDecimal agente = JsonUtils.getBigDecimal(requestBody, "agente");

			// An agente in the body takes precedence over any partner, so codParc is ignored on
			// this branch.
			if (agente != null) {
				InspetorResponse<Projeto> response = doGet("portal-homologacao/projeto/agente/" + agente);

				if (response.isOk()) {
					ListResponse<Projeto> lista = response.getListedResources(Projeto.class);
					ctx.setJsonResponse(lista.getAsJsonObject());
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}

			} else if (base != null && base.getCodParc() != null) {
				InspetorResponse<Projeto> response = doGet("portal-homologacao/projeto/parceiro/" + codParc);

				if (response.isOk()) {
					ListResponse<Projeto> lista = response.getListedResources(Projeto.class);
					ctx.setJsonResponse(lista.getAsJsonObject());
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}
			} else {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Parceiro não informado!", HttpStatus.SC_BAD_REQUEST));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a projeto on the Hub from the "projeto" field. Because the field is passed through
	 * String.valueOf, an absent field becomes the text "null", which Gson parses to null, so the
	 * request gets the "Projeto vazio!" 400.
	 */
	public void salvarProjeto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();

			Base base = InspetorHelper.buildAndSendBase();

			Projeto projeto = getGson().fromJson(String.valueOf(requestBody.get("projeto")), Projeto.class);

			if (projeto == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Projeto vazio!", HttpStatus.SC_BAD_REQUEST));
			} else {
				// With no agent, or an agent without an id, the current user's email and user id
				// become the agent, so every projeto sent has an identified author.
				if (projeto.getAgente() == null || projeto.getAgente().getId() == null) {
					projeto.setAgente(new Agente(null, null, AuthenticationInfo.getCurrent().getEmail(), AuthenticationInfo.getCurrent().getUserID()));
				}

				// The id is cleared and status id 1 is set so the request is treated as a new
				// record; the Base and, when missing, the Base's partner code are attached before
				// validation.
				projeto.setId(null);
				projeto.setStatus(new Status(1L));
				projeto.setBase(base);

				if (projeto.getCodParceiro() == null)
					projeto.setCodParceiro(Long.valueOf(base.getCodParc()));

				// validaCamposObrigatorios runs only after the defaults above are filled, so the
				// defaulted fields cannot fail it; a failure returns the projeto's own message as
				// a 400.
				if (projeto.validaCamposObrigatorios()) {
					InspetorResponse<Projeto> response = doPostEncoding("portal-homologacao/projeto", projeto);

					if (response.isOk()) {
						ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
					} else {
						ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
						ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
					}
				} else {
					ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
					ctx.setJsonResponse(buildReponseError(projeto.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void submeterHomologacaoViaStore(ServiceContext ctx) {
		JsonObject requestBody = ctx.getJsonRequestBody();

		Long codParc = requestBody.get("codParc").getAsLong();
		String emailAgente = requestBody.get("email").getAsString();
		Long idObjeto = requestBody.get("objeto").getAsLong();

		Projeto projeto = new Projeto();

		projeto.setNome("HOMOLOGAÇÃO SOLICITADO VIA STORE");
		projeto.setCodParceiro(codParc);
		projeto.setCentroResultado(0L);
		projeto.setStatus(new Status(1L));
	}

	/**
	 * Loads one projeto by "id". The emptiness check has to come before getAsLong, which would
	 * fail on a missing element.
	 */
	public void getProjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {

			InspetorResponse<Projeto> response = doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong());

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Deletion is requested with a GET to the projeto path plus "/excluir"; the Hub's
	 * GenericObject reply is passed through unchanged.
	 */
	public void excluirProjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {

			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/excluir");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Same as excluirProjeto but with the "/inativar" suffix, so the projeto is deactivated rather
	 * than removed.
	 */
	public void inativarProjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {

			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/inativar");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Unlike salvarProjeto, the incoming id is kept and required, no Base or agent is filled in,
	 * and no session is opened; the id goes into the path, for example id 12 posts to
	 * "portal-homologacao/projeto/12".
	 */
	public void editarProjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		Projeto projeto = getGson().fromJson(String.valueOf(requestBody.get("projeto")), Projeto.class);

		if (projeto == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto vazio!", HttpStatus.SC_BAD_REQUEST));
		} else if (projeto.getId() == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("ID não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (projeto.validaCamposObrigatorios()) {
			InspetorResponse<Projeto> response = doPostEncoding("portal-homologacao/projeto/" + projeto.getId(), projeto);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		} else {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError(projeto.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
		}
	}

	/**
	 * "id" is the projeto here; it is checked through JsonUtils.getBigDecimal and then read again
	 * with getAsLong to build the path ".../projeto/{id}/pacote".
	 */
	public void listarPacotes(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");

		if (id == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<Pacote> response = doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote");

			if (response.isOk()) {
				ListResponse<Pacote> lista = response.getListedResources(Pacote.class);
				ctx.setJsonResponse(lista.getAsJsonObject());
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * "id" names the parent projeto and "pacote" carries the new pacote. As in salvarProjeto, the
	 * pacote id is cleared and status id 1 is set, but the default agent carries only the current
	 * user id, with no email.
	 */
	public void salvarPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Projeto não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			Pacote pacote = getGson().fromJson(String.valueOf(requestBody.get("pacote")), Pacote.class);

			if (pacote == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Pacote vazio!", HttpStatus.SC_BAD_REQUEST));
			} else {
				if (pacote.getAgente() == null || pacote.getAgente().getId() == null) {
					pacote.setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
				}

				pacote.setId(null);
				pacote.setStatus(new Status(1L));

				if (pacote.validaCamposObrigatorios()) {
					InspetorResponse<Pacote> response = doPostEncoding("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote", pacote);

					if (response.isOk()) {
						ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
					} else {
						ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
						ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
					}
				} else {
					ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
					ctx.setJsonResponse(buildReponseError(pacote.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
				}

			}

		}
	}

	/**
	 * The identifiers sent to the Hub come from separate body fields rather than from the parsed
	 * pacote: "idpacote" (all lower case) becomes the pacote id, "id" the projeto id, and
	 * "nomePacote" the name. With id 4 and idpacote 9 the post goes to
	 * "portal-homologacao/projeto/4/pacote/9".
	 */
	public void editarPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			Pacote pacote = getGson().fromJson(String.valueOf(requestBody.get("pacote")), Pacote.class);

			if (pacote != null) {
				pacote.setId(new BigDecimal(requestBody.get("idpacote").getAsLong()));
				pacote.setIdProjeto(new BigDecimal(requestBody.get("id").getAsLong()));
				pacote.setNome(requestBody.get("nomePacote").getAsString());
			}

			if (pacote == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Pacote vazio", HttpStatus.SC_BAD_REQUEST));
			} else if (pacote.getId() == null) {
				ctx.setJsonResponse(buildReponseError("ID não informado!", HttpStatus.SC_BAD_REQUEST));
			} else if (pacote.validaCamposObrigatorios()) {
				InspetorResponse<Pacote> response = doPostEncoding("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote/" + pacote.getId(), pacote);

				if (response.isOk()) {
					ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}
			} else {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError(pacote.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
			}
		}
	}

	/**
	 * Both "id" (projeto) and "idPacote" are required. On a failed Hub response only status 500 is
	 * set, and no error body is written.
	 */
	public void getPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id")) || jsonElementIsEmptyOrNull(requestBody.get("idPacote"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<Pacote> response = doGet("portal-homologacao/projeto/" + requestBody.get("id").getAsLong() + "/pacote/" + requestBody.get("idPacote").getAsLong());

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Expects "idProjeto" and "id" (the pacote). When either is missing, or the Hub call fails,
	 * only status 500 is set and no JSON body is written.
	 */
	public void excluirPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("idProjeto")) || jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} else {

			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/" + requestBody.get("idProjeto").getAsLong() + "/pacote/" + requestBody.get("id").getAsLong() + "/excluir");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Uses the same ids as excluirPacote and ends in "/inativar"; missing ids set status 500 while
	 * the body carries an error built with 400.
	 */
	public void inativarPacote(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("idProjeto")) || jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {

			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/" + requestBody.get("idProjeto").getAsLong() + "/pacote/" + requestBody.get("id").getAsLong() + "/inativar");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * "id" is the pacote here, and the path omits the projeto id:
	 * ".../projeto/pacote/{id}/objeto".
	 */
	public void listarObjetos(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");

		if (id == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<Objeto> response = doGet("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto");

			if (response.isOk()) {
				ListResponse<Objeto> lista = response.getListedResources(Objeto.class);
				ctx.setJsonResponse(lista.getAsJsonObject());
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Asks the Hub whether an objeto may enter the pacote named by "id". setupContext and
	 * getCurrentBase(false) run inside the session because the Base supplies versaoSkw. Any
	 * exception, including a missing versaoAtual, becomes a 404 whose text is the exception
	 * message.
	 */
	public void verificacaoObjeto(final ServiceContext ctx) {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			final Base base = InspetorHelper.getCurrentBase(false);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
			} else {
				final Objeto objeto = getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

				if (objeto == null) {
					ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
					ctx.setJsonResponse(buildReponseError("Objeto vazio!", HttpStatus.SC_BAD_REQUEST));
				} else {
					// apenas objetos de banco passam pela verificação no Hub; os demais são sempre permitidos
					if (TipoObjetoEnum.OBJETO_BANCO == objeto.getTipo()) {
						// Clears the id, sets status id 1 and sets versaoInspetor to the text that
						// String.valueOf(6.5) gives, "6.5", together with the Base's system
						// version, so the Hub checks a new version.
						objeto.setId(null);
						objeto.setStatus(new Status(1L));
						objeto.getVersaoAtual().setVersaoInspetor(String.valueOf(6.5));
						objeto.getVersaoAtual().setVersaoSkw(base.getVersaoSistema());

						if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
							objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
						}

						// For LOCAL origin the script is loaded again from the local database
						// using objetoInspetorId, and the hash is computed from its nome, tabela
						// and script. The Hub therefore compares the stored content, not what the
						// client sent.
						if (OrigemObjetoEnum.LOCAL.equals(objeto.getVersaoAtual().getOrigem())) {
							final ObjetoBanco objetoBanco = getConteudoObjetoLocal(objeto.getTipo(), new BigDecimal(objeto.getVersaoAtual().getObjetoInspetorId()));
							objeto.getVersaoAtual().setConteudo(objetoBanco.getScript());
							objeto.getVersaoAtual().setHashcode(buildHashcode(objetoBanco.getNome(), objetoBanco.getTabela(), objetoBanco.getScript()));
						}

						// For MANUAL origin an empty version content is filled from the objeto's
						// top-level content, then hashed with buildScriptHashcode; the flag passed
						// is true only when objetoManualOptions is exactly "S".
						if (OrigemObjetoEnum.MANUAL.equals(objeto.getVersaoAtual().getOrigem())) {
							if (getNullAsEmpty(objeto.getVersaoAtual().getConteudo()).isEmpty()) {
								objeto.getVersaoAtual().setConteudo(objeto.getConteudo());
							}
							objeto.getVersaoAtual().setHashcode(buildScriptHashcode(objeto.getVersaoAtual().getConteudo(), "S".equals(objeto.getVersaoAtual().getObjetoManualOptions())));
						}

						final InspetorResponse<PermiteHomologarObjetoDTO> response = doPostEncoding("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/verificacao", objeto);

						if (response.isOk()) {
							ctx.setJsonResponse(response.getResourceAsJsonObject(PermiteHomologarObjetoDTO.class));
						} else {
							ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
							ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
						}
					} else {
						final JsonObject jo = new JsonObject();
						jo.addProperty("mensagem", "Permitido");
						jo.addProperty("permissao", true);
						ctx.setJsonResponse(jo);
					}
				}
			}
		} catch (Exception e) {
			ctx.setStatus(HttpStatus.SC_NOT_FOUND);
			ctx.setJsonResponse(buildReponseError(e.getMessage(), HttpStatus.SC_NOT_FOUND));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves a new objeto in the pacote named by "id". Validation runs before the version data is
	 * filled in, then InspetorHelper.buildFromPortal completes the objeto for its tipo and the
	 * Base. The post goes out through buildPostRequest with getBaseHeader(base) headers instead of
	 * doPostEncoding, and any exception becomes a 404 carrying the exception message.
	 */
	public void salvarObjeto(final ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			final Base base = InspetorHelper.getCurrentBase(false);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
			} else {
				final Objeto objeto = getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

				if (objeto == null) {
					ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
					ctx.setJsonResponse(buildReponseError("Objeto vazio!", HttpStatus.SC_BAD_REQUEST));
				} else {
					objeto.setId(null);
					objeto.setStatus(new Status(1L));

					if (objeto.validaCamposObrigatorios()) {
						objeto.getVersaoAtual().setVersaoInspetor(String.valueOf(6.5));
						objeto.getVersaoAtual().setVersaoSkw(base.getVersaoSistema());
						if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
							objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
						}

						InspetorHelper.buildFromPortal(objeto.getTipo(), base, objeto);

						final Header[] headers = getBaseHeader(base);
						final InspetorResponse<Objeto> response = buildPostRequest("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto", headers, null, objeto);

						// The success response is set before the history row is written;
						// inserirHistoricoStatus catches its own errors, so a failed history
						// insert never changes what the caller receives.
						if (response.isOk()) {
							ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
							final Objeto objHub = response.getResource(Objeto.class);
							// A history row is written only when the Hub returned an id. The
							// projeto id and name come from the request body ("idProjeto",
							// "nomeProjeto"), the objeto name from the first entry in versoes, and
							// the user from the ServiceContext's AuthenticationInfo.
							if (objHub.getId() != null) {
								final BigDecimal idProjeto = requestBody.get("idProjeto").getAsBigDecimal();
								final String nomeProjeto = requestBody.get("nomeProjeto").getAsString();

								final BigDecimal idObjeto = objHub.getId();
								final String nomeObjeto = objHub.getVersoes().get(0).getDescriacaoObjetoInspetor();

								// The Hub's status id is turned into a BigDecimal through
								// longValue, for example 2 becomes BigDecimal 2, to match the
								// STATUSOBJETO value stored by the DAO.
								final BigDecimal idStatusObjeto = BigDecimal.valueOf((objHub.getStatus().getId()).longValue());
								final String descricaoStatusObjeto = objHub.getStatus().getDescricao();

								final BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
								final String nomeUsu = ((AuthenticationInfo) ctx.getAutentication()).getName();
								inserirHistoricoStatus(idProjeto, nomeProjeto, idObjeto, nomeObjeto, idStatusObjeto, descricaoStatusObjeto, codUsu, nomeUsu);

							}

						} else {
							ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
							ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
						}
					} else {
						ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
						ctx.setJsonResponse(buildReponseError(objeto.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
					}
				}
			}
		} catch (Exception e) {
			ctx.setStatus(HttpStatus.SC_NOT_FOUND);
			ctx.setJsonResponse(buildReponseError(e.getMessage(), HttpStatus.SC_NOT_FOUND));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes one SolicitacaoObjHom record in its own JapeSession and transaction. The session
	 * timeout is disabled so the insert is not cut short, and any exception is caught here, so
	 * callers cannot tell whether the row was saved.
	 */
	private void inserirHistoricoStatus(final BigDecimal idProjeto, final String nomeProjeto, final BigDecimal idObjeto, final String nomeObjeto, final BigDecimal idStatusObjeto, final String descricaoStatusObjeto, final BigDecimal codUsu, final String nomeUsu) throws Exception {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			hnd.execWithTX(new TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					final JapeWrapper dao = JapeFactory.dao("SolicitacaoObjHom");
					dao.create()
							.set("IDPROJETO", idProjeto)
							.set("NOMEPROJETO", nomeProjeto)
							.set("IDOBJETO", idObjeto)
							.set("NOMEOBJETO", nomeObjeto)
							.set("STATUSOBJETO", idStatusObjeto)
							.set("DESCRICAOSTATUSOBJETO", descricaoStatusObjeto)
							.set("CODUSU", codUsu)
							.set("NOMEUSU", nomeUsu)
							.save();

				}
			});

		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Updates an existing objeto; "id" is the pacote and the objeto must carry its own id. No Base
	 * is loaded, so version numbers and hashes are sent as the client supplied them, and only a
	 * missing agent is defaulted to the current user.
	 */
	public void editarObjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setJsonResponse(buildReponseError("Pacote não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			final Objeto objeto = getGson().fromJson(String.valueOf(requestBody.get("objeto")), Objeto.class);

			if (objeto == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Objeto vazio!", HttpStatus.SC_BAD_REQUEST));
			} else if (objeto.getId() == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("ID não informado!", HttpStatus.SC_BAD_REQUEST));
			} else if (objeto.validaCamposObrigatorios()) {
				if (objeto.getVersaoAtual().getAgente() == null || objeto.getVersaoAtual().getAgente().getId() == null) {
					objeto.getVersaoAtual().setAgente(new Agente(null, null, null, AuthenticationInfo.getCurrent().getUserID()));
				}

				final InspetorResponse<Objeto> response = doPostEncoding("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/" + objeto.getId(), objeto);

				if (response.isOk()) {
					ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}
			} else {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError(objeto.getMensagemValidaCamposObrigatorios(), HttpStatus.SC_BAD_REQUEST));
			}
		}

	}

	/**
	 * Needs the pacote "id" and "idObjeto"; a missing value sets status 500 while the error body
	 * carries 400.
	 */
	public void getObjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("id")) || jsonElementIsEmptyOrNull(requestBody.get("idObjeto"))) {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<Objeto> response = doGet("portal-homologacao/projeto/pacote/" + requestBody.get("id").getAsLong() + "/objeto/" + requestBody.get("idObjeto").getAsLong());

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Here the pacote comes from "idPacote" and the objeto from "id", the reverse of getObjeto's
	 * naming; for example idPacote 2 and id 8 call ".../projeto/pacote/2/objeto/8/excluir".
	 */
	public void excluirObjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("idPacote")) || jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/pacote/" + requestBody.get("idPacote").getAsLong() + "/objeto/" + requestBody.get("id").getAsLong() + "/excluir");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Uses the same id pair as excluirObjeto, with the "/inativar" suffix.
	 */
	public void inativarObjeto(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		if (jsonElementIsEmptyOrNull(requestBody.get("idPacote")) || jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<GenericObject> response = doGet("portal-homologacao/projeto/pacote/" + requestBody.get("idPacote").getAsLong() + "/objeto/" + requestBody.get("id").getAsLong() + "/inativar");

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Reads the partner from "codparc" in lower case, unlike the "codParc" key used by other
	 * endpoints, and returns the Hub's KeyValueObject for that partner.
	 */
	public void getCentroResuldado(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		Long parceiro = jsonElementIsEmptyOrNull(requestBody.get("codparc")) ? null : Long.valueOf(requestBody.get("codparc").getAsLong());

		if (parceiro == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Parceiro não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			InspetorResponse<KeyValueObject> response = doGet("portal-homologacao/centro-resultado/" + parceiro);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(KeyValueObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Loads the Base in a short-lived session whose errors are only printed, then takes the
	 * partner from "codParc" or, when absent, from the Base. The FAP number comes from "id"; with
	 * id 100 and partner 5 the call is "portal-homologacao/fap/100/parceiro/5".
	 */
	public void verificaFap(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		SessionHandle hnd = null;
		Base base = null;

		try {
			hnd = JapeSession.open();
			base = InspetorHelper.getCurrentBase(false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		Long parceiro = jsonElementIsEmptyOrNull(requestBody.get("codParc")) ? Long.valueOf(base.getCodParc()).longValue() : requestBody.get("codParc").getAsLong();
		Long fap = jsonElementIsEmptyOrNull(requestBody.get("id")) ? null : Long.valueOf(requestBody.get("id").getAsLong());

		if (parceiro == null || fap == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("FAP ou Parceiro não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {

			InspetorResponse<Fap> response = doGet("portal-homologacao/fap/" + fap + "/parceiro/" + parceiro);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(Fap.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Runs the solution search locally, not on the Hub, using the DWF facade's JDBC wrapper and a
	 * NativeSql built on it. "ultimasSolucoesExibidas" is optional and defaults to an empty
	 * UltimaSolucaoExibida. The ResultadoBusca is serialized with Gson and parsed back, because
	 * ctx takes a JsonObject.
	 */
	public void retornaDadosParaBuscaDeSolucoes(ServiceContext ctx) {
		final Gson gson = new Gson();
		final JsonParser parser = new JsonParser();

		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		final JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		final NativeSql nSql = new NativeSql(jdbc);

		final JsonObject requestBody = ctx.getJsonRequestBody();
		final String termoBuscado = JsonUtils.getString(requestBody, "descricao");
		final JsonElement ultimosExibidosJson = requestBody.get("ultimasSolucoesExibidas");

		final UltimaSolucaoExibida ultimasExibidas;
		if (ultimosExibidosJson != null) {
			ultimasExibidas = gson.fromJson(ultimosExibidosJson, UltimaSolucaoExibida.class);
		} else {
			ultimasExibidas = new UltimaSolucaoExibida();
		}

		final BuscaSolucoesHelper solucoesHelper = new BuscaSolucoesHelper(jdbc, nSql);

		final ResultadoBusca resultadoBusca = solucoesHelper.getSolucoes(termoBuscado, ultimasExibidas);

		final JsonObject result = (JsonObject) parser.parse(gson.toJson(resultadoBusca));

		ctx.setJsonResponse(result);
	}

	/**
	 * Builds a Parametro for the chosen filter type and either lists local objects or asks the
	 * Hub. Validation errors do not return early: each sets status 400 and a body, later ones
	 * overwrite earlier ones, and the status check near the end decides whether any query runs.
	 * The session stays open throughout, because getCurrentBase and the local listing run inside
	 * it.
	 */
	public void filtro(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			JsonObject requestBody = ctx.getJsonRequestBody();

			// String.valueOf on the JsonElement keeps the JSON quotes, so "TIPO_OBJETO" arrives as
			// the quoted JSON string that Gson needs to parse it into TipoFiltroEnum.
			String tipo = jsonElementIsEmptyOrNull(requestBody.get("filtro")) ? null : String.valueOf(requestBody.get("filtro"));
			// Defaults to INSPETOR, so the local listing below runs only when a TIPO_OBJETO
			// request sends origemObjeto LOCAL.
			OrigemObjetoEnum origemObjeto = OrigemObjetoEnum.INSPETOR;

			Parametro params = new Parametro();

			if (tipo == null) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Tipo do filtro não informado!", HttpStatus.SC_BAD_REQUEST));
			} else {
				TipoFiltroEnum filtro = getGson().fromJson(tipo, TipoFiltroEnum.class);
				Base base = InspetorHelper.getCurrentBase(false);

				// The partner comes from "codParc", then from the Base's code when it is not the
				// empty string, and otherwise is 0.
				if (!jsonElementIsEmptyOrNull(requestBody.get("codParc")))
					params.setParceiro(requestBody.get("codParc").getAsLong());
				else if (!base.getCodParc().equals(""))
					params.setParceiro(Long.parseLong(base.getCodParc()));
				else
					params.setParceiro(Long.parseLong("0"));

				if (!jsonElementIsEmptyOrNull(requestBody.get("codProj")))
					params.setProjeto(requestBody.get("codProj").getAsLong());

				if (!jsonElementIsEmptyOrNull(requestBody.get("codPac")))
					params.setPacote(requestBody.get("codPac").getAsLong());

				// TIPO_OBJETO also scopes by the Base's client id and needs both "tipoObjeto" and
				// "origemObjeto"; the origin is parsed through Gson from its quoted JSON text, the
				// same way as the filter.
				if (TipoFiltroEnum.TIPO_OBJETO.equals(filtro)) {
					params.setBase(base.getIdCliente());
					if (jsonElementIsEmptyOrNull(requestBody.get("tipoObjeto"))) {
						ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
						ctx.setJsonResponse(buildReponseError("Tipo não informado!", HttpStatus.SC_BAD_REQUEST));
					} else {
						params.setTipoObjeto(requestBody.get("tipoObjeto").getAsString());
					}

					if (jsonElementIsEmptyOrNull(requestBody.get("origemObjeto"))) {
						ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
						ctx.setJsonResponse(buildReponseError("Origem não informada!", HttpStatus.SC_BAD_REQUEST));
					} else {
						String origem = String.valueOf(requestBody.get("origemObjeto"));
						origemObjeto = getGson().fromJson(origem, OrigemObjetoEnum.class);
					}
				} else if (TipoFiltroEnum.PRODUTO_FAP.equals(filtro)) {
					if (!jsonElementIsEmptyOrNull(requestBody.get("nuFap")))
						params.setFap(requestBody.get("nuFap").getAsLong());
				} else if (TipoFiltroEnum.PROCESSOS.equals(filtro)) {
					if (jsonElementIsEmptyOrNull(requestBody.get("codProd"))) {
						ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
						ctx.setJsonResponse(buildReponseError("Produto não informado!", HttpStatus.SC_BAD_REQUEST));
					} else {
						params.setProduto(requestBody.get("codProd").getAsLong());
					}
				} else if (TipoFiltroEnum.SUB_PROCESSOS.equals(filtro)) {
					if (jsonElementIsEmptyOrNull(requestBody.get("numAtv"))) {
						ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
						ctx.setJsonResponse(buildReponseError("Processo não informado!", HttpStatus.SC_BAD_REQUEST));
					}

					if (!jsonElementIsEmptyOrNull(requestBody.get("codProd")))
						params.setProduto(requestBody.get("codProd").getAsLong());

					if (!jsonElementIsEmptyOrNull(requestBody.get("numAtv")))
						params.setAtividade(requestBody.get("numAtv").getAsString());
				}

				if (!jsonElementIsEmptyOrNull(requestBody.get("descricao"))) {
					params.setDescricao(requestBody.get("descricao").getAsString());
				}

				if (!jsonElementIsEmptyOrNull(requestBody.get("id"))) {
					params.setId(requestBody.get("id").getAsLong());
				}

				if (!jsonElementIsEmptyOrNull(requestBody.get("lastObject"))) {
					params.setLastObject(requestBody.get("lastObject").getAsLong());
				}

				// Compares the status as text against "400", so only a validation failure from
				// this method, or an earlier one, blocks the query.
				if (!"400".equals(String.valueOf(ctx.getStatus()))) {
					if (TipoFiltroEnum.TIPO_OBJETO.equals(filtro) && OrigemObjetoEnum.LOCAL.equals(origemObjeto)) {
						String tipoObjetoEnumStr = String.valueOf(requestBody.get("tipoObjeto"));
						TipoObjetoEnum tipoObjetoEnum = getGson().fromJson(tipoObjetoEnumStr, TipoObjetoEnum.class);
						ListResponse<KeyValueObject> responseList = getObjetosLocal(tipoObjetoEnum, JsonUtils.getString(requestBody, "descricao"), JsonUtils.getBigDecimal(requestBody, "id"));
						ctx.setJsonResponse(responseList.getAsJsonObject());
					} else {
						// For Hub queries, "page" is copied as given and "exibidos" is parsed the
						// same way as other nested objects; if it is absent, the "null" text gives
						// a null Exibido.
						if (requestBody.get("page") != null) {
							params.setPage(requestBody.get("page").getAsLong());
						}

						FiltroExibidosDTO filtroExibidos = new FiltroExibidosDTO();

						Exibido exibidos = getGson().fromJson(String.valueOf(requestBody.get("exibidos")), Exibido.class);

						filtroExibidos.setExibidos(exibidos);
						filtroExibidos.setParams(params);

						InspetorResponse<List<KeyValueObject>> response = null;
						// The filter enum is concatenated into the path in its string form, so
						// each filter type reaches its own Hub route under
						// "portal-homologacao/filtro/".
						response = doPostEncoding("portal-homologacao/filtro/" + filtro, filtroExibidos);

						if (response.isOk()) {
							ListResponse<KeyValueObject> responseList = response.getListedResources(KeyValueObject.class);
							ctx.setJsonResponse(responseList.getAsJsonObject());
						} else {
							ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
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
	 * Dispatches on tipo to the matching InspetorPortalHelper listing, filtered by descricao and
	 * id, and wraps the result in a ListResponse; types other than the four checked return null.
	 */
	private ListResponse<KeyValueObject> getObjetosLocal(TipoObjetoEnum tipo, String descricao, BigDecimal id) {
		if (TipoObjetoEnum.DASHBOARD.equals(tipo))
			return new ListResponse<KeyValueObject>(InspetorPortalHelper.listDashboards(descricao, id));
		else if (TipoObjetoEnum.FORMATADOR_REMESSA.equals(tipo))
			return new ListResponse<KeyValueObject>(InspetorPortalHelper.listaFormatadorRemessa(descricao, id));
		else if (TipoObjetoEnum.OBJETO_BANCO.equals(tipo))
			return new ListResponse<KeyValueObject>(InspetorPortalHelper.listObjetoBanco(descricao, id));
		else if (TipoObjetoEnum.RELATORIO.equals(tipo))
			return new ListResponse<KeyValueObject>(InspetorPortalHelper.listaRelatorios(descricao, id));

		return null;
	}

	/**
	 * Loads one local object by id. For OBJETO_BANCO it returns the ObjetoBanco from
	 * InspetorPortalHelper through an unchecked cast to the caller's T; verificacaoObjeto relies
	 * on this when it assigns the result to ObjetoBanco.
	 */
	private <T> T getConteudoObjetoLocal(final TipoObjetoEnum tipo, final BigDecimal id) throws Exception {
		final StringBuilder conteudo = new StringBuilder();

		if (TipoObjetoEnum.DASHBOARD.equals(tipo)) {
			final Dashboard dash = InspetorPortalHelper.getDashboard(id);

			if (dash != null) {
				conteudo.append(dash.getLayout());
				for (final Gadget gadget : dash.getGadgets()) {
					conteudo.append(gadget.getLayout());
				}
			}
		} else if (TipoObjetoEnum.OBJETO_BANCO.equals(tipo)) {
			final ObjetoBanco objetoBanco = InspetorPortalHelper.getObjetoBanco(id);

			if (objetoBanco != null) {
				conteudo.append(objetoBanco.getScript());
			}

			return (T) objetoBanco;
		} else if (TipoObjetoEnum.FORMATADOR_REMESSA.equals(tipo)) {
			final FormatadorRemessa formatadorRemessa = InspetorPortalHelper.getFormatadorRemessa(id);

			if (formatadorRemessa != null) {
				conteudo.append(formatadorRemessa.getConsultaSqlLote());
				if (formatadorRemessa.getItensRemessa() != null) {
					for (final ItemRemessa itemRemessa : formatadorRemessa.getItensRemessa()) {
						conteudo.append(itemRemessa.getModulo());
					}
				}
			}
		} else if (TipoObjetoEnum.RELATORIO.equals(tipo)) {
			final Relatorio relatorio = InspetorPortalHelper.getRelatorio(id);

			if (relatorio != null) {
				conteudo.append(relatorio.getFormato());
				if (relatorio.getArquivosRelatorio() != null) {
					for (final ArquivoRelatorio arquivoRelatorio : relatorio.getArquivosRelatorio()) {
						conteudo.append(arquivoRelatorio.getArquivo());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sends the consultant's credentials to the Hub and returns the Agente on success. Both fields
	 * must be non-empty after getNullAsEmpty, checked usuario first.
	 */
	public void loginConsultor(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		String usuario = jsonElementIsEmptyOrNull(requestBody.get("usuario")) ? null : requestBody.get("usuario").getAsString();
		String senha = jsonElementIsEmptyOrNull(requestBody.get("senha")) ? null : requestBody.get("senha").getAsString();

		if (getNullAsEmpty(usuario).isEmpty()) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Usuário não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (getNullAsEmpty(senha).isEmpty()) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Senha não informada!", HttpStatus.SC_BAD_REQUEST));
		} else {

			GenericObject login = new GenericObject();

			login.put("usuario", usuario);
			login.put("senha", senha);

			try {
				InspetorResponse<Agente> response = doPost("portal-homologacao/login/consultor", login);

				if (response.isOk()) {
					ctx.setJsonResponse(response.getResourceAsJsonObject(Agente.class));
				} else {
					// A refusal returns the Hub's raw response body as the error text with a null
					// code, and the HTTP status is left unchanged.
					ctx.setJsonResponse(buildReponseError(response.getResponseBody(), null));
				}
			} catch (Exception e) {
				// Any exception from the call, for example a network failure, is replaced by the
				// registered "Usuario / Senha incorretos" error, and the original cause is
				// dropped.
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05986", new MGEModelException("Usuario / Senha incorretos"));
			}
		}
	}

	/**
	 * Lists the attachments of one record; "origem" is lower-cased into the path, so origem
	 * "PROJETO" with id 7 calls "portal-homologacao/anexo/projeto/7".
	 */
	public void listarAnexos(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
		String origem = JsonUtils.getString(requestBody, "origem");

		if (id == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else {
			if (StringUtils.isEmpty(origem)) {
				ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
				ctx.setJsonResponse(buildReponseError("Origem não informada!", HttpStatus.SC_BAD_REQUEST));
			} else {
				String url = "portal-homologacao/anexo/" + origem.toLowerCase() + "/" + id;

				InspetorResponse<Anexo> response = doGet(url);

				if (response.isOk()) {
					ListResponse<Anexo> responseList = response.getListedResources(Anexo.class);
					ctx.setJsonResponse(responseList.getAsJsonObject());
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}
			}
		}
	}

	/**
	 * Checks nome, descricao, id and origem in that order and reports only the first one missing.
	 * It then reads the temporary file named by nome through upload, and a null result becomes a
	 * 500 before anything is sent to the Hub.
	 */
	public void salvarAnexos(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		String nome = JsonUtils.getString(requestBody, "nome");

		BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
		String origem = JsonUtils.getString(requestBody, "origem");
		String descricao = JsonUtils.getString(requestBody, "descricao");

		if (StringUtils.isEmpty(nome)) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Nome do arquivo não informada!", HttpStatus.SC_BAD_REQUEST));
		} else if (StringUtils.isEmpty(descricao)) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Descrição não informada!", HttpStatus.SC_BAD_REQUEST));
		} else if (id == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (StringUtils.isEmpty(origem)) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Origem não informada!", HttpStatus.SC_BAD_REQUEST));
		} else {
			Anexo anexo = upload(nome, descricao);
			if (anexo == null) {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(buildReponseError("Ocorreu algum erro ao anexar!", HttpStatus.SC_INTERNAL_SERVER_ERROR));
			} else {
				String url = "portal-homologacao/anexo/" + origem.toLowerCase() + "/" + id;

				InspetorResponse<GenericObject> response = doPostEncoding(url, anexo);

				if (response.isOk()) {
					ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
				} else {
					ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
				}
			}
		}
	}

	/**
	 * The attachment id comes first in this path: idAnexo 3, origem "Pacote" and id 9 give
	 * "portal-homologacao/anexo/3/pacote/9/remover".
	 */
	public void removerAnexos(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
		BigDecimal idAnexo = JsonUtils.getBigDecimal(requestBody, "idAnexo");
		String origem = JsonUtils.getString(requestBody, "origem");

		if (id == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (idAnexo == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Id do anexo não informado!", HttpStatus.SC_BAD_REQUEST));
		} else if (StringUtils.isEmpty(origem)) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Origem não informada!", HttpStatus.SC_BAD_REQUEST));
		} else {
			String url = "portal-homologacao/anexo/" + idAnexo + "/" + origem.toLowerCase() + "/" + id + "/remover";

			InspetorResponse<GenericObject> response = doGet(url);

			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Turns a temporary session file, looked up by name through TempFileUtil, into an Anexo with
	 * its content, content type, size as text and descricao. An empty name or a missing file
	 * returns null, and so does any exception; the finally block closes the session on each of
	 * these exits.
	 */
	public Anexo upload(String nome, String descricao) {
		SessionHandle hnd = null;
		Anexo anexo;

		try {
			hnd = JapeSession.open();

			if (StringUtils.isEmpty(nome))
				return null;

			SessionFile sessionFile = TempFileUtil.getFile(nome);

			if (sessionFile == null)
				return null;

			anexo = new Anexo(nome, sessionFile.get(), sessionFile.getContentType(), String.valueOf(sessionFile.getSize()), descricao);
		} catch (Exception e) {
			anexo = null;
		} finally {
			JapeSession.close(hnd);
		}
		return anexo;
	}

	/**
	 * Asks the Hub for an objeto's body. A missing "objetoBusca" returns 400 before any session is
	 * opened. If building the Base fails, the error is only printed and the request goes out
	 * without the client id.
	 */
	public void buscaConteudo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		Base base = null;

		BuscaObjDTO buscaObj = getGson().fromJson(String.valueOf(requestBody.get("objetoBusca")), BuscaObjDTO.class);

		if (buscaObj == null) {
			ctx.setStatus(HttpStatus.SC_BAD_REQUEST);
			ctx.setJsonResponse(buildReponseError("Objeto de busca não informado!", HttpStatus.SC_BAD_REQUEST));
			return;
		}

		try {
			hnd = JapeSession.open();
			base = InspetorHelper.buildAndSendBase();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		if (base != null) {
			buscaObj.setBase(base.getIdCliente());
		}

		InspetorResponse<ObjetoBanco> response = doPostEncoding("portal-homologacao/projeto/pacote/" + buscaObj.getIdPacote() + "/objeto/recuperarBody", buscaObj);

		if (response.isOk()) {
			// On success the Hub's raw response body, not a parsed resource, is wrapped under the
			// key "script" with GenericObject.build and buildReponse.
			ctx.setJsonResponse(buildReponse(GenericObject.build("script", response.getResponseBody())));
		} else {
			ctx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
	}
}
