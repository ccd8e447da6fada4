/*
 * Remote EJB facade that relays admin queries for projects, packages and objects to an external
 * homologation portal over HTTP and writes the portal's answer into the ServiceContext. The
 * single-item getters read an id and GET a resource path. The search methods copy page, size and
 * any filter fields present into a parameter map and POST it, returning a paginated result.
 * buscaConteudo works differently: it opens a JapeSession to build the local client base, then
 * posts a search object through HomologacaoConnection. Each method reports a portal failure as
 * status 500 with the portal's error detail, and the class keeps no fields of its own beyond
 * serialVersionUID.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.conn.PageResponse;
import br.com.meldaria.modelcore.conn.PortalHomologacaoConnectionStream;
import br.com.meldaria.modelcore.conn.PortalHomologacaoResponse;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.portal.model.GenericObject;
import br.com.meldaria.modelcore.labs.homologacao.HomologacaoConnection;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.model.Objeto;
import br.com.meldaria.modelcore.model.Pacote;
import br.com.meldaria.modelcore.model.Projeto;
import br.com.meldaria.modelcore.model.dto.BuscaObjDTO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Extends BaseSPBean for the session-bean plumbing; PortalHomologacaoAdminSPSession subclasses it
 * to supply the container lifecycle callbacks.
 */
public class PortalHomologacaoAdminSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fetches one project by id: the id is read as a long and appended to the path, so {"id": 7}
	 * becomes a GET of /portal-homologacao/admin/projetos/7, read as UTF-8.
	 */
	public void getProjeto(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();

		// Without an id no request is made, and only status 500 is set, with no JSON body.
		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			sctx.setStatus(500);
		} else {			
			PortalHomologacaoResponse<Projeto> response = PortalHomologacaoConnectionStream.doGet(
					"/portal-homologacao/admin/projetos/" + jsonBody.get("id").getAsLong(), "UTF-8");
			
			// On success the resource is converted to a Projeto and returned as JSON; otherwise
			// the portal's error detail is passed through with status 500.
			if (response.isOk()) {
				sctx.setJsonResponse(response.getResourceAsJsonObject(Projeto.class));
			} else {
				sctx.setStatus(500);
				sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}
	
	/**
	 * Searches projects with paging and optional filters sent as POST parameters; a filter that is
	 * absent or empty in the body is simply not sent.
	 */
	public void buscarProjetos(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();
		// Used only for the de and ate bounds, which are reduced to calendar days.
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, String> parametros = new HashMap();
		// Paging defaults are page 0 and size 20, so a body of {"size": 50} yields page=0 and
		// size=50 in the parameters.
		Integer page = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("page")) ? 0 : jsonBody.get("page").getAsInt();
		Integer size = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("size")) ? 20 : jsonBody.get("size").getAsInt();
		
		parametros.put("page", page.toString());
		parametros.put("size", size.toString());

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("pacote"))) {
			parametros.put("pacote", JsonUtils.getString(jsonBody, "pacote"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("status"))) {
			parametros.put("status", JsonUtils.getString(jsonBody, "status"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("parceiro"))) {
			parametros.put("parceiro", JsonUtils.getString(jsonBody, "parceiro"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			parametros.put("id", JsonUtils.getString(jsonBody, "id"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("nome"))) {
			parametros.put("nome", JsonUtils.getString(jsonBody, "nome"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("statusObjeto"))) {
			parametros.put("statusObjeto", JsonUtils.getString(jsonBody, "statusObjeto"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("objeto"))) {
			parametros.put("objeto", JsonUtils.getString(jsonBody, "objeto"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("agente"))) {
			parametros.put("agente", JsonUtils.getString(jsonBody, "agente"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("produto"))) {
			parametros.put("produto", JsonUtils.getString(jsonBody, "produto"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("processo"))) {
			parametros.put("processo", JsonUtils.getString(jsonBody, "processo"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("subprocesso"))) {
			parametros.put("subprocesso", JsonUtils.getString(jsonBody, "subprocesso"));
		}

		// The bound is parsed by DateTime as an RFC 3339 string and turned into epoch
		// milliseconds. It is then reformatted as yyyy-MM-dd in the JVM's default time zone, so
		// the time part is dropped and the day depends on that zone.
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("de"))) {
			DateTime data = new DateTime(JsonUtils.getString(jsonBody, "de"));
			Timestamp timestamp =  new Timestamp(data.getValue());
			
			parametros.put("de", formato.format(timestamp));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("ate"))) {
			DateTime data = new DateTime(JsonUtils.getString(jsonBody, "ate"));
			Timestamp timestamp =  new Timestamp(data.getValue());
			
			parametros.put("ate", formato.format(timestamp));
		}

		// The filters travel only in the parameter map; the other two middle arguments are null.
		PortalHomologacaoResponse<Projeto> response = PortalHomologacaoConnectionStream.doPost("/portal-homologacao/admin/projeto/busca", null, parametros, null, "UTF-8");
		
		if (response.isOk()) {
			// The body is read as a PageResponse of Projeto and serialized whole into the reply.
			PageResponse<Projeto> lista = response.getPaginatedResources(Projeto.class);
			
			sctx.setJsonResponse(lista.getAsJsonObject());
		} else {
			sctx.setStatus(500);
			sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
		
	}
	
	/**
	 * Same flow as getProjeto, against the packages path, producing a Pacote.
	 */
	public void getPacote(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();

		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			sctx.setStatus(500);
		} else {			
			PortalHomologacaoResponse<Pacote> response = PortalHomologacaoConnectionStream.doGet(
					"/portal-homologacao/admin/pacotes/" + jsonBody.get("id").getAsLong(), "UTF-8");
			
			if (response.isOk()) {
				sctx.setJsonResponse(response.getResourceAsJsonObject(Pacote.class));
			} else {
				sctx.setStatus(500);
				sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}
	
	/**
	 * Package search, with the same paging defaults as buscarProjetos and its own set of filters.
	 */
	public void buscarPacotes(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();
		Map<String, String> parametros = new HashMap();
		Integer page = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("page")) ? 0 : jsonBody.get("page").getAsInt();
		Integer size = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("size")) ? 20 : jsonBody.get("size").getAsInt();
		
		parametros.put("page", page.toString());
		parametros.put("size", size.toString());

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("projeto"))) {
			parametros.put("projeto", JsonUtils.getString(jsonBody, "projeto"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			parametros.put("id", JsonUtils.getString(jsonBody, "id"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("status"))) {
			parametros.put("status", JsonUtils.getString(jsonBody, "status"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("produto"))) {
			parametros.put("produto", JsonUtils.getString(jsonBody, "produto"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("processo"))) {
			parametros.put("processo", JsonUtils.getString(jsonBody, "processo"));
		}

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("subprocesso"))) {
			// The body key subprocesso goes out as subProcesso, while buscarProjetos keeps it
			// lowercase; changing either spelling changes what the portal receives.
			parametros.put("subProcesso", JsonUtils.getString(jsonBody, "subprocesso"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("nome"))) {
			parametros.put("nome", JsonUtils.getString(jsonBody, "nome"));
		}

		// Posts to the plural pacotes path itself, not to a /busca sub-path as the project search
		// does.
		PortalHomologacaoResponse<Pacote> response = PortalHomologacaoConnectionStream.doPost("/portal-homologacao/admin/pacotes", null, parametros, null, "UTF-8");
		
		if (response.isOk()) {
			PageResponse<Pacote> lista = response.getPaginatedResources(Pacote.class);
			
			sctx.setJsonResponse(lista.getAsJsonObject());
		} else {
			sctx.setStatus(500);
			sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
	}

	/**
	 * Same single-item flow, reading an Objeto from the objects path.
	 */
	public void getObjeto(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();

		if (PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			sctx.setStatus(500);
		} else {			
			PortalHomologacaoResponse<Objeto> response = PortalHomologacaoConnectionStream.doGet(
					"/portal-homologacao/admin/objetos/" + jsonBody.get("id").getAsLong(), "UTF-8");
			
			if (response.isOk()) {
				sctx.setJsonResponse(response.getResourceAsJsonObject(Objeto.class));
			} else {
				sctx.setStatus(500);
				sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
			}
		}
	}
	
	/**
	 * Object search, filtered by id, status, pacote and tipo on top of paging.
	 */
	public void buscarObjetos(ServiceContext sctx) throws MGEModelException {
		JsonObject jsonBody = sctx.getJsonRequestBody();
		Map<String, String> parametros = new HashMap();
		Integer page = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("page")) ? 0 : jsonBody.get("page").getAsInt();
		Integer size = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("size")) ? 20 : jsonBody.get("size").getAsInt();
		
		parametros.put("page", page.toString());
		parametros.put("size", size.toString());

		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("id"))) {
			parametros.put("id", JsonUtils.getString(jsonBody, "id"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("status"))) {
			parametros.put("status", JsonUtils.getString(jsonBody, "status"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("pacote"))) {
			parametros.put("pacote", JsonUtils.getString(jsonBody, "pacote"));
		}
		
		if (!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(jsonBody.get("tipo"))) {
			parametros.put("tipo", JsonUtils.getString(jsonBody, "tipo"));
		}

		PortalHomologacaoResponse<Objeto> response = PortalHomologacaoConnectionStream.doPost("/portal-homologacao/admin/objetos", null, parametros, null, "UTF-8");
		
		if (response.isOk()) {
			PageResponse<Objeto> lista = response.getPaginatedResources(Objeto.class);
			
			sctx.setJsonResponse(lista.getAsJsonObject());
		} else {
			sctx.setStatus(500);
			sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
	}

	/**
	 * Retrieves an object's script content. It parses objetoBusca into a BuscaObjDTO, stamps it
	 * with the local client base id and POSTs it to the package's recuperarBody path.
	 */
	public void buscaConteudo(ServiceContext sctx) throws MGEModelException{
		JsonObject jsonBody = sctx.getJsonRequestBody();
		// When objetoBusca is absent, String.valueOf gives the text null, which Gson parses to a
		// null DTO, so the 400 branch below is taken.
		BuscaObjDTO buscaObj = InspetorUtils.getGson().fromJson(String.valueOf(jsonBody.get("objetoBusca")), BuscaObjDTO.class);
		JapeSession.SessionHandle hnd = null;
		Base base = null;

		if(buscaObj == null){
			sctx.setStatus(400);
			sctx.setJsonResponse(HomologacaoConnection.InspetorResponse.buildReponseError("Objeto de busca não informado!", 400));
			return;
		}
		// The base is built inside its own JapeSession, and that session is closed in finally even
		// when building fails. A failure is printed, and the search goes on with base still null.
		try{
			hnd = JapeSession.open();
			base = InspetorHelper.buildAndSendBase();

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			JapeSession.close(hnd);
		}

		// With no base, the DTO keeps whatever base value Gson read from the request, if any.
		if(base != null){
			buscaObj.setBase(base.getIdCliente());
		}

		// The package id from the DTO goes into the path, so idPacote 12 gives
		// portal-homologacao/projeto/pacote/12/objeto/recuperarBody.
		HomologacaoConnection.InspetorResponse<ObjetoBanco> response = HomologacaoConnection.doPostEncoding("portal-homologacao/projeto/pacote/"+buscaObj.getIdPacote()+"/objeto/recuperarBody", buscaObj);

		if (response.isOk()) {
			// The raw response body is wrapped under the key script before it is returned.
			sctx.setJsonResponse(HomologacaoConnection.InspetorResponse.buildReponse(GenericObject.build("script", response.getResponseBody())));
		} else {
			sctx.setStatus(500);
			sctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		}
	}
	
	/**
	 * True for a null element, or for one whose String.valueOf text is empty.
	 */
	private Boolean jsonElementIsEmptyOrNull(JsonElement elemento) {
		return (elemento == null) || ("".equals(String.valueOf(elemento)));
	}
}
