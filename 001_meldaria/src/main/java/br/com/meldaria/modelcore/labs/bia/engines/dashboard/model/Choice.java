package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A question offered to the user, with a fixed type and an ordered list of options. Instances come
 * only from the static factories.
 */
public class Choice {

	private String					title;
	private ChoiceType			type;
	private List<Simple>	options;

	/**
	 * Construtor privado para evitar que a classe seja instanciada fora da
	 * própria classe.
	 * 
	 * @param title
	 *          Título da escolha
	 * @param type
	 *          Tipo de escolha
	 */
	private Choice(String title, ChoiceType type) {
		// The constructor is private, so the type is set once by a factory and never changes
		// afterwards.
		this.title = title;
		this.type = type;
		this.options = new ArrayList<Simple>();
	}

	/**
	 * Obtém uma escolha do tipo CONFIRMATION.
	 * 
	 * @param title
	 *          Título da escolha
	 * @return Escolha do tipo CONFIRMATION
	 */
	public static Choice confirmation(String title) {
		// A confirmation starts with two options whose label and value are the same text, "Sim"
		// first and then "Não". Callers can still append more options.
		Choice choice = new Choice(title, ChoiceType.CONFIRMATION);
		choice.addOption("Sim");
		choice.addOption("Não");
		return choice;
	}

	/**
	 * Obtém uma escolha do tipo SINGLE.
	 * 
	 * @param title
	 *          Título da escolha
	 * @return Escolha do tipo SINGLE
	 */
	public static Choice single(String title) {
		// Single and multiple choices start with no options, so the caller must add every one of
		// them.
		return new Choice(title, ChoiceType.SINGLE);
	}

	/**
	 * Obtém uma escolha do tipo MULTIPLE.
	 * 
	 * @param title
	 *          Título da escolha
	 * @return Escolha do tipo MULTIPLE
	 */
	public static Choice multiple(String title) {
		return new Choice(title, ChoiceType.MULTIPLE);
	}

	/**
	 * Obtém o título da escolha.
	 * 
	 * @return Título da escolha
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Obtém o tipo da escolha.
	 * 
	 * @return Tipo da escolha
	 */
	public ChoiceType getType() {
		return this.type;
	}

	/**
	 * Obtém a lista de opções da escolha.
	 * 
	 * @return Lista de opções da escolha
	 */
	public List<Simple> getOptions() {
		return Collections.unmodifiableList(this.options);
	}

	/**
	 * Adiciona uma nova opção à escolha.
	 * 
	 * @param label
	 *          Texto descritivo da opção
	 */
	public void addOption(String label) {
		// The label is also used as the submitted value.
		this.addOption(label, label);
	}

	/**
	 * Adiciona uma nova opção à escolha.
	 * 
	 * @param label
	 *          Texto descritivo da opção
	 * @param value
	 *          Valor da opção
	 */
	public void addOption(String label, String value) {
		this.options.add(new Simple(label, value));
	}

	/**
	 * Obtém a representação JSON da escolha.
	 * 
	 * @return Representação JSON da escolha
	 */
	public JsonObject getJsonObject() {
		JsonObject json = new JsonObject();
		json.addProperty("title", this.title);
		// The JSON type comes from ChoiceType.toString, so it is the lowercase "confirmation",
		// "single" or "multiple".
		json.addProperty("type", this.type.toString());
		JsonArray jsonOptions = new JsonArray();
		for (Simple option : this.options) {
			jsonOptions.add(option.getJsonObject());
		}
		json.add("options", jsonOptions);
		return json;
	}

	/**
	 * Obtém a representação JSON da escolha.
	 * 
	 * @return Representação JSON da escolha
	 */
	public String toJson() {
		// This is the compact string form of getJsonObject.
		return this.getJsonObject().toString();
	}
}
