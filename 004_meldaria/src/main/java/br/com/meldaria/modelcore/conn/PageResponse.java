package br.com.meldaria.modelcore.conn;

import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a list answered by the homologation portal (JSON keys content, totalElements and
 * totalPages).
 */
public class PageResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<T> content;
	private Integer totalElements;
	private Integer totalPages;

	public JsonObject getAsJsonObject() {
		return PortalHomologacaoUtils.getGson().toJsonTree(this).getAsJsonObject();
	}
}
