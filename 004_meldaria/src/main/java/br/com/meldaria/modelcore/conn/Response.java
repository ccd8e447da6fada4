package br.com.meldaria.modelcore.conn;

import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Response bodies the homologation-portal facades write: an object as JSON, a list as
 * {content, totalElements}, and an error as {status, mensagem} (the shape of the portal's own
 * error detail, PortalHomologacaoResponse.DetalhesErro).
 */
public class Response {

	public static JsonObject buildReponse(Object object) {
		return PortalHomologacaoUtils.getGson().toJsonTree(object).getAsJsonObject();
	}

	public static JsonObject buildReponseError(String mensagem, Integer status) {
		PortalHomologacaoResponse.DetalhesErro detalhes = new PortalHomologacaoResponse.DetalhesErro();
		detalhes.setMensagem(mensagem);
		detalhes.setStatus(status);
		return buildReponse(detalhes);
	}

	public static <T> JsonObject buildResponseListedResources(List<T> lista) {
		return new ListResponse<T>(new ArrayList<T>(lista)).getAsJsonObject();
	}
}
