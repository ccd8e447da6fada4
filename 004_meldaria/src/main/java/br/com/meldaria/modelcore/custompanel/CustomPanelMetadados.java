/*
 * Describes one custom-panel column, with its position, name, label and data type. It also offers
 * a helper that picks a CustomPanelDataType from a Java class and a JDBC type code.
 */
package br.com.meldaria.modelcore.custompanel;

import java.sql.Types;
import java.util.Date;

public class CustomPanelMetadados {
	
	private int indice;
	private String nomeColuna;
	private String descricao;
	private CustomPanelDataType tipoColuna;
	
	public int getIndice() {
		return indice;
	}
	public void setIndice(int indice) {
		this.indice = indice;
	}
	public String getNomeColuna() {
		return nomeColuna;
	}
	public void setNomeColuna(String nomeColuna) {
		this.nomeColuna = nomeColuna;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public CustomPanelDataType getTipoColuna() {
		return tipoColuna;
	}
	public void setTipoColuna(CustomPanelDataType tipoColuna) {
		this.tipoColuna = tipoColuna;
	}

	/**
	 * Numbers of JDBC type NUMERIC, INTEGER or SMALLINT with scale 0 give INTEGER. Every other
	 * number, such as NUMERIC with scale 2 or BIGINT with scale 0, gives DECIMAL. Subclasses of
	 * java.util.Date give DATE only for Types.DATE and DATETIME otherwise. Anything else gives
	 * STRING, and classType must not be null.
	 */
	public CustomPanelDataType getDataType(Class<?> classType, int type, int scale) {
		if(Number.class.isAssignableFrom(classType)){
			if((type == Types.NUMERIC || type == Types.INTEGER || type == Types.SMALLINT)
					&& scale == 0) {
				return CustomPanelDataType.INTEGER;
			}
			return CustomPanelDataType.DECIMAL;
		}
		if(Date.class.isAssignableFrom(classType)) {
			if(type == Types.DATE) {
				return CustomPanelDataType.DATE;
			}
			return CustomPanelDataType.DATETIME;
		}
		return CustomPanelDataType.STRING;
	}

}
