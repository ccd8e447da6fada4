package br.com.meldaria.modelcore.analytics.dto;

import java.sql.Timestamp;

/**
 * Parâmetro de um provedor de dados: nome, descrição, tipo (TEXTO, DH, DATE, ...), valor ou
 * período (início e fim) e se a seleção de texto é única.
 */
public class Param {
	private String name;
	private String description;
	private String type;
	private String value;
	private boolean selecaoUnicaTexto;
	private String typeDataHora;
	private Timestamp valueIni;
	private Timestamp valueFin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setSelecaoUnicaTexto(boolean selecaoUnicaTexto) {
		this.selecaoUnicaTexto = selecaoUnicaTexto;
	}

	public String getTypeDataHora() {
		return typeDataHora;
	}

	public void setTypeDataHora(String typeDataHora) {
		this.typeDataHora = typeDataHora;
	}

	public Timestamp getValueIni() {
		return valueIni;
	}

	public void setValueIni(Timestamp valueIni) {
		this.valueIni = valueIni;
	}

	public Timestamp getValueFin() {
		return valueFin;
	}

	public void setValueFin(Timestamp valueFin) {
		this.valueFin = valueFin;
	}
}
