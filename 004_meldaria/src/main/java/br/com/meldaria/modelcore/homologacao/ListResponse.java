/*
 * Generic JSON-ready page that holds a list under content and its count under totalElements.
 */
package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ListResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("content")
	private ArrayList<T> content;

	@SerializedName("totalElements")
	private Integer totalElements;

	public ListResponse() {

	}

	/**
	 * The count is read from the list here and in setContent, so a null list throws
	 * NullPointerException. Items added to the same list later are not reflected in totalElements.
	 */
	public ListResponse(ArrayList<T> arrayList) {
		this.content = arrayList;
		this.setTotalElements(arrayList.size());
	}

	/**
	 * Serialises with the shared Gson, so the JSON keys follow the SerializedName annotations.
	 */
	public JsonObject getAsJsonObject() {
		return InspetorUtils.getGson().toJsonTree(this).getAsJsonObject();
	}

	public ArrayList<T> getContent() {
		return content;
	}

	public void setContent(ArrayList<T> arrayList) {
		this.content = arrayList;
		this.setTotalElements(arrayList.size());
	}	

	public Integer getTotalElements() {
		return totalElements;
	}

	public void setTotalElements(Integer totalElements) {
		this.totalElements = totalElements;
	}


}
