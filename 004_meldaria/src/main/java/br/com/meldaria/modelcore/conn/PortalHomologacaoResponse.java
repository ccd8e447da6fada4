package br.com.meldaria.modelcore.conn;

import br.com.meldaria.modelcore.homologacao.ListResponse;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Answer of the homologation portal: its status and body, read as a resource of type T, a list or a
 * page. A call that reached no portal answers status 400 with no body and the failure as the error
 * message; its error detail then carries that message.
 */
public class PortalHomologacaoResponse<T> {

	private final String responseBody;
	private final int status;
	private final String errorMessage;

	public PortalHomologacaoResponse(String responseBody, int status, String errorMessage) {
		this.responseBody = responseBody;
		this.status = status;
		this.errorMessage = errorMessage;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public int getStatus() {
		return status;
	}

	public Boolean isOk() {
		return status == 200;
	}

	public T getResource(Class<T> tipo) {
		return PortalHomologacaoUtils.getGson().fromJson(responseBody, tipo);
	}

	public JsonObject getResourceAsJsonObject(Class<T> tipo) {
		return Response.buildReponse(getResource(tipo));
	}

	/**
	 * The body is a JSON array of E.
	 */
	@SuppressWarnings("unchecked")
	public <E> ListResponse<E> getListedResources(Class<E> tipo) {
		ArrayList<E> lista = (ArrayList<E>) PortalHomologacaoUtils.getGson().fromJson(responseBody, TypeToken.getParameterized(ArrayList.class, tipo).getType());
		return new ListResponse<E>(lista);
	}

	/**
	 * The body is a page: {content: [T...], totalElements, totalPages}.
	 */
	@SuppressWarnings("unchecked")
	public PageResponse<T> getPaginatedResources(Class<T> tipo) {
		return (PageResponse<T>) PortalHomologacaoUtils.getGson().fromJson(responseBody, TypeToken.getParameterized(PageResponse.class, tipo).getType());
	}

	/**
	 * The portal's error detail; with no body (no portal reached), the status and error message of
	 * this answer.
	 */
	public DetalhesErro getDetalhesErro() {
		DetalhesErro detalhes = null;
		if (responseBody != null && !responseBody.trim().isEmpty()) {
			detalhes = PortalHomologacaoUtils.getGson().fromJson(responseBody, DetalhesErro.class);
		}
		if (detalhes == null) {
			detalhes = new DetalhesErro();
			detalhes.setStatus(status);
			detalhes.setMensagem(errorMessage);
		}
		return detalhes;
	}

	public JsonObject getDetalheErroAsJsonObject() {
		return Response.buildReponse(getDetalhesErro());
	}

	/**
	 * The object as the JSON body of an answer of the given status (the status is set on the
	 * service context by the caller, not written into the body).
	 */
	public static JsonObject buildReponse(Object object, int status) {
		return Response.buildReponse(object);
	}

	/**
	 * Error detail of the portal (JSON keys timestamp, status, titulo, mensagem).
	 */
	public static class DetalhesErro {
		private Long timestamp;
		private Integer status;
		private String titulo;
		private String mensagem;

		public Long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getMensagem() {
			return mensagem;
		}

		public void setMensagem(String mensagem) {
			this.mensagem = mensagem;
		}
	}
}
