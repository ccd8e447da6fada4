/*
 * Exposes portal homologation actions as service methods that read a JSON request from the
 * ServiceContext, call a portal endpoint through PortalHomologacaoConnectionStream and write the
 * result back into the same context. Approving or denying a project or package uses one endpoint
 * pattern that ends in /true or /false, and the body carries the current user's code and contact
 * name from AuthenticationInfo. In most methods a missing id gives HTTP 400 with an error body
 * before any remote call. A non-OK portal reply gives HTTP 500 with the portal's error detail, and
 * an OK reply passes the portal resource through unchanged.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.conn.PortalHomologacaoConnectionStream;
import br.com.meldaria.modelcore.conn.PortalHomologacaoResponse;
import br.com.meldaria.modelcore.conn.Response;
import br.com.meldaria.modelcore.model.GenericObject;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Holds the service logic of the bean; PortalHomologacaoAcoesSPSession extends it with the EJB
 * lifecycle callbacks.
 */
public class PortalHomologacaoAcoesSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads the configured parameter under the portal key and returns it as {"valor": ...}; the
	 * cast requires the stored value to be a BigDecimal, or a ClassCastException escapes.
	 */
	public void getValorParaCalculoOrcamento(ServiceContext ctx) throws Exception {
		BigDecimal valor = (BigDecimal) MGECoreParameter.getParameter("mge.portal-homologacao", "br.com.meldaria.modelcore.parametro.valor");
		ctx.setJsonResponse(Response.buildReponse(GenericObject.build("valor", valor)));
	}

	public void retornarParaManutencao(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		// The id check must come before the URL is built, because calling getAsLong on an absent
		// element would throw instead of returning the 400 reply.
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Objeto não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			Map<String, String> params = new HashMap<>();
			// When jsonElementIsEmptyOrNull flags mensagem, an empty string is sent instead, so
			// the POST body always carries the mensagem key.
			String mensagem = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("mensagem")) ? "" : JsonUtils.getString(requestBody, "mensagem");
			// Example: id 15 gives /portal-homologacao/acao/retorno/manutencao/objeto/15/versao;
			// an id that is not numeric makes getAsLong throw.
			String url = "/portal-homologacao/acao/retorno/manutencao/objeto/" + requestBody.get("id").getAsLong() + "/versao";
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doPost(url, null, params, GenericObject.build("mensagem", mensagem), "UTF-8");
			if (response.isOk()) {
				// On success the status is left untouched and only the relayed resource is
				// written.
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Asks the portal to apply the correction for one object and reports only through the HTTP
	 * status: 200 when the GET succeeds, 400 when it does not. No JSON body is written on any
	 * path.
	 */
	public void aprovaCorrecao(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("objetoId"))) {
			ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return;
		}
		Long objetoid = requestBody.get("objetoId").getAsLong();
		String url = "/portal-homologacao/projeto/correcaoObjetos/" + objetoid;
		Map<String, String> params = new HashMap<String, String>();
		// The flag isObjetoId=true travels in the params map alongside the id in the path.
		params.put("isObjetoId", "true");
		PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doGet(url, params, "UTF-8");

		if (response.isOk()) {
			ctx.setStatus(HttpURLConnection.HTTP_OK);
		} else {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
		}

	}

	/**
	 * Approves a project by POSTing the current user (codusu, nomeusu) and, when supplied,
	 * descricaoStore as descricao.
	 */
	public void homologar(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		// This is read before the id check. When it is null, descricao is left out of the body,
		// whereas negarHomologacao always sends its observacao key.
		String descricaoStore = JsonUtils.getString(requestBody, "descricaoStore");
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Projeto não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			GenericObject usuario = new GenericObject();
			if (descricaoStore != null) {
				usuario.put("descricao", descricaoStore);
			}
			usuario.put("codusu", AuthenticationInfo.getCurrent().getUserID());
			usuario.put("nomeusu", AuthenticationInfo.getCurrent().getNomeContato());
			// The boolean is concatenated as text, so id 42 gives
			// /portal-homologacao/acao/homologar/projeto/42/true; negarHomologacao posts to the
			// same path ending in /false.
			String url = "/portal-homologacao/acao/homologar/projeto/" + requestBody.get("id").getAsLong() + "/" + true;
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doPost(url, null, null, usuario, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Denies a project through the same endpoint as homologar with the flag false. The body sends
	 * observacao together with the current user fields.
	 */
	public void negarHomologacao(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		String mensagem = JsonUtils.getString(requestBody, "observacao");
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Projeto não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			String url = "/portal-homologacao/acao/homologar/projeto/" + requestBody.get("id").getAsLong() + "/" + false;
			GenericObject informacoes = new GenericObject();
			// When StringUtils.isEmpty reports true, "" is sent, so observacao is always present
			// in the body.
			informacoes.put("observacao", StringUtils.isEmpty(mensagem) ? "" : mensagem);
			informacoes.put("codusu", AuthenticationInfo.getCurrent().getUserID());
			informacoes.put("nomeusu", AuthenticationInfo.getCurrent().getNomeContato());
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doPost(url, null, null, informacoes, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Package counterpart of homologar. It uses the same /true flag under /pacote/, but the body
	 * holds only codusu and nomeusu, with no descricao.
	 */
	public void homologarPacote(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Pacote não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			String url = "/portal-homologacao/acao/homologar/pacote/" + requestBody.get("id").getAsLong() + "/" + true;
			GenericObject usuario = new GenericObject();
			usuario.put("codusu", AuthenticationInfo.getCurrent().getUserID());
			usuario.put("nomeusu", AuthenticationInfo.getCurrent().getNomeContato());
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doPost(url, null, null, usuario, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Package counterpart of negarHomologacao: id 7 gives
	 * /portal-homologacao/acao/homologar/pacote/7/false, with the same observacao and user body.
	 */
	public void negarHomologacaoPacote(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		String mensagem = JsonUtils.getString(requestBody, "observacao");
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Pacote não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			GenericObject informacoes = new GenericObject();
			informacoes.put("observacao", StringUtils.isEmpty(mensagem) ? "" : mensagem);
			informacoes.put("codusu", AuthenticationInfo.getCurrent().getUserID());
			informacoes.put("nomeusu", AuthenticationInfo.getCurrent().getNomeContato());
			String url = "/portal-homologacao/acao/homologar/pacote/" + requestBody.get("id").getAsLong() + "/" + false;
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doPost(url, null, null, informacoes, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}
	
	/**
	 * Starts analysis of a project with a plain GET that has no body or parameters. The portal
	 * reply is relayed the same way as in the POST actions.
	 */
	public void iniciarAnalise(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Projeto não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			String url = "/portal-homologacao/acao/analise/projeto/" + requestBody.get("id").getAsLong();
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doGet(url, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}

	/**
	 * Same flow as iniciarAnalise, but the path is under /analise/pacote/ and the 400 message
	 * names the package.
	 */
	public void iniciarAnalisePacote(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id"))) {
			ctx.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			ctx.setJsonResponse(Response.buildReponseError("Pacote não informado!", HttpURLConnection.HTTP_BAD_REQUEST));
		} else {
			String url = "/portal-homologacao/acao/analise/pacote/" + requestBody.get("id").getAsLong();
			PortalHomologacaoResponse<GenericObject> response = PortalHomologacaoConnectionStream.doGet(url, "UTF-8");
			if (response.isOk()) {
				ctx.setJsonResponse(response.getResourceAsJsonObject(GenericObject.class));
			} else {
				ctx.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}
	
}
