/*
 * Plain holder for the settings of a field that searches another entity: target entity and field,
 * which field supplies the description, the relationship name and description, two lists of extra
 * fields, and two criteria strings. Every value starts null and is filled only by its setter.
 * Attaching an instance to a FieldMetadataImpl is what makes that field's isSearch return true.
 */
package br.com.meldaria.modelcore.metadata;

import java.util.Collection;

public class SearchMetadata {

	/**
	 * Both collections are stored and returned as given, not copied, so the caller and this object
	 * share them. Nothing here ties their sizes together.
	 */
	private Collection<String> extraFields;
	private Collection<String> extraFieldsLink;
	private String descriptionField;
	private String relationshipName;
	private String relationshipDescription;
	private String targetEntity;
	private String targetField;
	/**
	 * formCriteria and criteria are kept apart; no code here combines them.
	 */
	private String formCriteria;
	private String criteria;

	public String getDescriptionField() {
		return descriptionField;
	}

	public Collection<String> getExtraFields() {
		return extraFields;
	}

	public Collection<String> getExtraFieldsLink() {
		return extraFieldsLink;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public String getRelationshipDescription() {
		return relationshipDescription;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public String getTargetField() {
		return targetField;
	}

	public void setDescriptionField(String descriptionField) {
		this.descriptionField = descriptionField;
	}

	public void setExtraFields(Collection<String> extraFields) {
		this.extraFields = extraFields;
	}

	public void setExtraFieldsLink(Collection<String> extraFieldsLink) {
		this.extraFieldsLink = extraFieldsLink;
	}

	public void setRelationshipDescription(String relationshipDescription) {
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

	public String getFormCriteria() {
		return formCriteria;
	}

	public void setFormCriteria(String formCriteria) {
		this.formCriteria = formCriteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	
	public String getCriteria() {
		return criteria;
	}
}
