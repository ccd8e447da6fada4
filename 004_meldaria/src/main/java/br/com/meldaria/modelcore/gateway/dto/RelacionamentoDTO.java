/*
 * Mutable holder of four strings naming an origin entity and field and a target entity and field,
 * read and written through plain accessors with no validation or derived state.
 */
package br.com.meldaria.modelcore.gateway.dto;

public class RelacionamentoDTO {
	private String origenField;
	private String origenEntity;
	private String targetField;
	private String targetEntity;
	
	public String getOrigenField() {
		return origenField;
	}
	public void setOrigenField(String origenField) {
		this.origenField = origenField;
	}
	public String getOrigenEntity() {
		return origenEntity;
	}
	public void setOrigenEntity(String origenEntity) {
		this.origenEntity = origenEntity;
	}
	public String getTargetField() {
		return targetField;
	}
	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}
	public String getTargetEntity() {
		return targetEntity;
	}
	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}
}
