/*
 * Session bean facade that turns ServiceContext requests into calls on a
 * PesquisaInteligenteService. It serializes the returned objects with Gson into the JSON response,
 * usually under a single key such as config or instancias. Requests that carry a configuration
 * read it from the params object of the JSON body. saveCustomInstance instead reads an XML
 * attribute, and the delete and re-evaluation calls read a params array. Only the two saving
 * methods open a JapeSession, close it in finally and pass failures to the inherited
 * throwExceptionRollingBack; the others call the service directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligente;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteDTO;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteException;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteHelper;
import br.com.meldaria.modelcore.pesquisainteligente.PesquisaInteligenteService;
import br.com.meldaria.modelcore.pesquisainteligente.UnidadeDadosDTO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Fachada de serviços para a Pesquisa Inteligente
 */
public class PesquisaInteligenteSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 4878790220651262742L;

	/**
	 * Each bean instance gets its own PesquisaInteligenteHelper, and every public method delegates
	 * to it, so changing the implementation here changes all of them.
	 */
	private PesquisaInteligenteService pesquisaInteligenteService = new PesquisaInteligenteHelper();

	public void getPesquisaInteligente(ServiceContext ctx) throws Exception {
		// Both boolean arguments are fixed, and the whole result object is serialized under
		// config.
		PesquisaInteligente result = pesquisaInteligenteService.getPesquisaInteligente(false, true);
		JsonElement json = new Gson().toJsonTree(result);
		JsonObject resp = new JsonObject();
		resp.add("config", json);
		ctx.setJsonResponse(resp);
	}

	public void validarConfiguracao(ServiceContext ctx) throws Exception {
		PesquisaInteligente param = getParamPesquisaInteligente(ctx);
		// No JapeSession is opened for validation, unlike the save below.
		List<PesquisaInteligenteDTO> result = pesquisaInteligenteService.validarConfiguracao(param);
		JsonElement json = new Gson().toJsonTree(result);
		JsonObject resp = new JsonObject();
		resp.add("instancias", json);
		ctx.setJsonResponse(resp);
	}

	public void salvarPesquisaInteligente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened before params are parsed, so a malformed body also goes
			// through throwExceptionRollingBack, and the handle is still closed.
			hnd = JapeSession.open();
			PesquisaInteligente pesquisaParam = getParamPesquisaInteligente(ctx);
			List<PesquisaInteligenteDTO> result = pesquisaInteligenteService.salvarPesquisaInteligente(pesquisaParam);
			JsonElement json = new Gson().toJsonTree(result);
			JsonObject resp = new JsonObject();
			resp.add("instancias", json);
			ctx.setJsonResponse(resp);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Preparação para Pesquisa, atualmente síncrona, porem deve-se rodar em Background.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void iniciarPesquisaInteligente(ServiceContext ctx) throws Exception {
		// The empty JSON response is written only after the service call returns.
		pesquisaInteligenteService.iniciarPesquisaInteligente();
		ctx.setJsonResponse(new JsonObject());
	}

	public void getStatusInstancias(ServiceContext ctx) throws PesquisaInteligenteException {
		try {
			List<UnidadeDadosDTO> result = pesquisaInteligenteService.getAllUnidadeDados();
			JsonElement json = new Gson().toJsonTree(result);
			JsonObject resp = new JsonObject();
			resp.add("instancias", json);
			ctx.setJsonResponse(resp);
		} catch (PesquisaInteligenteException e) {
			// A 204 No Content status from the service is swallowed, and no response body is set.
			// Any other status is rethrown.
			if (e.getStatus() != HttpURLConnection.HTTP_NO_CONTENT) {
				throw e;
			}
		}
	}

	public void saveCustomInstance(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Unlike the other methods, this one reads the XML request body and takes nuInstancia
			// as an attribute of that element.
			Element param = ctx.getRequestBody();
			BigDecimal nuInstancia = XMLUtils.getAttributeAsBigDecimal(param, "nuInstancia");
			List<PesquisaInteligenteDTO> result = pesquisaInteligenteService.saveCustomInstance(nuInstancia);
			JsonElement json = new Gson().toJsonTree(result);
			JsonObject resp = new JsonObject();
			resp.add("instancias", json);
			ctx.setJsonResponse(resp);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove um conjunto de instancias.
	 */
	public void deleteInstance(ServiceContext ctx) throws Exception {
		// Only the nomeInstancia values of the params array reach the service; the response
		// carries no result.
		JsonArray requestObject = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "params");
		Collection<String> instanceDeleteList = JsonUtils.getChildrenAsStringCollection(requestObject, "nomeInstancia");

		this.pesquisaInteligenteService.deleteListPesquisaEntities(instanceDeleteList);

		ctx.setJsonResponse(new JsonObject());
	}

	/**
	 * Reavalia um conjunto de entidades.
	 *
	 * Se vier uma lista vazia, reavalia todas as entidades.
	 */
	public void reavaliarEntidades(ServiceContext ctx) throws Exception {
		JsonArray requestObject = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "params");
		Collection<String> instanceList = JsonUtils.getChildrenAsStringCollection(requestObject, "nomeInstancia");

		this.pesquisaInteligenteService.reavaliarEntidades(instanceList);

		ctx.setJsonResponse(new JsonObject());
	}

	public void changeActivePesquisaInteligente(ServiceContext ctx) throws Exception {
		PesquisaInteligente param = getParamPesquisaInteligente(ctx);
		// Only codCfg and ativo from the parsed configuration are used, and no JSON response is
		// set.
		pesquisaInteligenteService.updateAtivoPesquisaInteligente(param.getCodCfg(), param.getAtivo());
	}

	private PesquisaInteligente getParamPesquisaInteligente(ServiceContext ctx) throws Exception {
		// Gson maps the params object onto PesquisaInteligente; fields absent from the JSON keep
		// their default values.
		return new Gson().fromJson(JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params"), PesquisaInteligente.class);
	}
}
