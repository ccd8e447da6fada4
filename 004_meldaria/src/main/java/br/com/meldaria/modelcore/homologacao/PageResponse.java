package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a list returned by the certification portal, whose JSON keys are content,
 * totalElements and totalPages.
 */
public class PageResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("content")
	private ArrayList<T> content;

	@SerializedName("totalElements")
	private Integer totalElements;

	@SerializedName("totalPages")
	private Integer totalPages;

	public JsonObject getAsJsonObject() {
		return InspetorUtils.getGson().toJsonTree(this).getAsJsonObject();
	}
}
