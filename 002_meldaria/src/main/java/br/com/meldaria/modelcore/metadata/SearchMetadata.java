package br.com.meldaria.modelcore.metadata;

import java.util.Collection;

/**
 * 
 * Informações necessárias ao processador de atributos que representam relacionamentos para construção de um procedimento de busca pelo usuário.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: Informações necessárias ao processador de atributos que representam relacionamentos para construção de um procedimento de busca pelo usuário.
 * </ul>
 */
public class SearchMetadata {
	/**
	 * No constructor sets these fields, so every getter returns null until its setter has been
	 * called.
	 */
	private Collection<String> extraFields;
	private Collection<String> extraFieldsLink;
	private String descriptionField;
	private String relationshipName;
	private String relationshipDescription;
	private String targetEntity;
	private String targetField;
	private String formCriteria;
	private String criteria;
	private String resourceIDCadastro;

	public String getDescriptionField() {
		return this.descriptionField;
	}

	public Collection<String> getExtraFields() {
		return this.extraFields;
	}

	public Collection<String> getExtraFieldsLink() {
		return this.extraFieldsLink;
	}

	public String getRelationshipName() {
		return this.relationshipName;
	}

	public String getRelationshipDescription() {
		return this.relationshipDescription;
	}

	public String getTargetEntity() {
		return this.targetEntity;
	}

	public String getTargetField() {
		return this.targetField;
	}

	public void setDescriptionField(String descriptionField) {
		this.descriptionField = descriptionField;
	}

	/**
	 * The collection is stored by reference. Later changes to the caller's collection are visible
	 * through getExtraFields.
	 */
	public void setExtraFields(Collection<String> extraFields) {
		this.extraFields = extraFields;
	}

	/**
	 * Stored by reference, like extraFields.
	 */
	public void setExtraFieldsLink(Collection<String> extraFieldsLink) {
		this.extraFieldsLink = extraFieldsLink;
	}

	public void setRelationshipDescription(
			String relationshipDescription) {
		this.relationshipDescription = relationshipDescription;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	/**
	 * 
	 * Retorna o critério do formulário para pesquisa.
	 */
	public String getFormCriteria() {
		return formCriteria;
	}

	/**
	 * 
	 * Seta o critério do formulário para a pesquisa.
	 */
	public void setFormCriteria(String formCriteria) {
		this.formCriteria = formCriteria;
	}
	
	/**
	 * 
	 * Seta os critérios definidos no Design para, posteriormente, serem combindados com o critério de busca do usuário.
	 */
	public void setCriteria(String criteria) {
		// Stored as given and kept separate from formCriteria. Setting one does not affect the
		// other.
		this.criteria = criteria;
	}
	
	/**
	 * 
	 * Retorna os critérios definidos no Design.
	 */
	public String getCriteria() {
		return this.criteria;

	}

	public String getResourceIDCadastro() {
		return resourceIDCadastro;
	}

	public void setResourceIDCadastro(String resourceIDCadastro) {
		this.resourceIDCadastro = resourceIDCadastro;
	}

}
