package br.com.meldaria.modelcore.gateway.dto;

import br.com.meldaria.modelcore.gateway.entity.Paginate;
import java.util.Map;

/**
 * Referência devolvida quando uma consulta passa do limite de registros: a URL e o corpo para
 * buscar os registros relacionados, o critério e a paginação.
 */
public class UrlReferenceDTO {
	private String refUrl;
	private Map<String, Object> body;
	private String script;
	private Paginate paginate;

	public void setRefUrl(String refUrl) {
		this.refUrl = refUrl;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setPaginate(Paginate paginate) {
		this.paginate = paginate;
	}
}
