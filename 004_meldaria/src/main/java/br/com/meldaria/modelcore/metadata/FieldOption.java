package br.com.meldaria.modelcore.metadata;

/**
 * Uma op&ccedil;&atilde;o de um campo de lista do dicion&aacute;rio de dados (TDDOPC): o valor
 * gravado, a descri&ccedil;&atilde;o exibida e a descri&ccedil;&atilde;o original, antes de qualquer
 * tradu&ccedil;&atilde;o, que &eacute; a que se compara ao reconhecer um campo Sim/N&atilde;o.
 */
public class FieldOption {
	private String value;
	private String description;
	private String defaultDescription;
	private boolean defaultOption;

	/**
	 * A descri&ccedil;&atilde;o original come&ccedil;a igual &agrave; descri&ccedil;&atilde;o.
	 */
	public FieldOption(String value, String description) {
		this(value, description, false);
	}

	/**
	 * @param defaultOption se esta &eacute; a op&ccedil;&atilde;o padr&atilde;o do campo (PADRAO = 'S').
	 */
	public FieldOption(String value, String description, boolean defaultOption) {
		this.value = value;
		this.description = description;
		this.defaultDescription = description;
		this.defaultOption = defaultOption;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}

	public boolean isDefault() {
		return defaultOption;
	}
}
