/*
 * Holds the description, expression, mask, report type and SQL column name of one report field,
 * plus its JDBC type code and numeric scale. It maps a column to the Java wrapper class its values
 * are read as. The static getDataWrapperClass takes every input as an argument, while the instance
 * version applies the same mapping to the object's own fields. Only the five text values come
 * through the constructor, so the type code and scale must be set afterwards or they stay 0.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

import com.meldaria.util.StringUtils;

import java.sql.Types;
import java.util.Date;

public class MGEReportFieldMetadata {

    ////////////////////////////////////////////////////////////////////////////
    ////////// MEMBERS
    ////////////////////////////////////////////////////////////////////////////
    private String descricao;
    private String expressao;
    private String mascara;
    private String tipo;
    private String sqlColumnName;
    /**
     * A java.sql.Types code. If left at 0, which is Types.NULL, it falls to the default branch and
     * the field maps to String.
     */
    private int fieldDBType;
    /**
     * Read only for NUMERIC columns whose tipo is null, where 0 selects Integer.
     */
    private int fieldDBNumericScale;

    ////////////////////////////////////////////////////////////////////////////
    ////////// CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////
    public MGEReportFieldMetadata (String sqlColumnName, String descricao, String mascara, String tipo, String expressao){
	this.sqlColumnName = sqlColumnName;
	this.descricao = descricao;
	this.mascara = mascara;
	this.tipo = tipo;
	this.expressao = expressao;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////// STATICS
    ////////////////////////////////////////////////////////////////////////////
    //STATIC: Retorna a classe correspondente ao tipo de campo de um SELECT
    public static Class getDataWrapperClass (String tipoRel, int tipoBanco, int escala, String mascara){
        Class returnValue = null;

        // Any code not listed, BIGINT and BOOLEAN included, falls through to String.
        switch (tipoBanco){
            case Types.CHAR:
            case Types.VARCHAR:
                returnValue = String.class;
                break;

            case Types.DATE:
            case Types.TIMESTAMP:
                returnValue = Date.class;
                break;

            case Types.INTEGER:
            case Types.SMALLINT:
                returnValue = Integer.class;
                break;

            case Types.NUMERIC:
            	boolean isInteger = false;
                if (tipoRel == null){
                    if (escala == 0) isInteger = true;
                } else {
                    if ("I".equals(tipoRel) && StringUtils.getEmptyAsNull(mascara)==null) isInteger = true;
                }
                returnValue = isInteger ? Integer.class : Double.class;
                break;

            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
                returnValue = Double.class;
                break;

            default:
                returnValue = String.class;
        }

        return returnValue;
    }


    ////////////////////////////////////////////////////////////////////////////
    ////////// GETTERS
    ////////////////////////////////////////////////////////////////////////////
    public Class getDataWrapperClass (){
        Class returnValue = null;

        // Repeats the static mapping branch by branch, using fieldDBType, fieldDBNumericScale,
        // tipo and mascara in place of the arguments, so a change to one switch needs the same
        // change in the other.
        switch (fieldDBType){
            case Types.CHAR:
            case Types.VARCHAR:
                returnValue = String.class;
                break;

            case Types.DATE:
            case Types.TIMESTAMP:
                returnValue = Date.class;
                break;

            case Types.INTEGER:
            case Types.SMALLINT:
                returnValue = Integer.class;
                break;

            case Types.NUMERIC:
                boolean isInteger = false;
                if (tipo == null){
                    if (fieldDBNumericScale == 0) isInteger = true;
                } else {
                    if ("I".equals(tipo) && StringUtils.getEmptyAsNull(mascara)==null) isInteger = true;
                }
                returnValue = isInteger ? Integer.class : Double.class;
                break;

            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
                returnValue = Double.class;
                break;

            default:
                returnValue = String.class;
        }

        return returnValue;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getSqlColumnName(){
        return sqlColumnName;
    }

    public String getExpressao() {
        return expressao;
    }

    public int getFieldDBType() {
        return fieldDBType;
    }

    public String getMascara() {
        return mascara;
    }

    public String getTipo() {
        return tipo;
    }




    ////////////////////////////////////////////////////////////////////////////
    ////////// SETTERS
    ////////////////////////////////////////////////////////////////////////////
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setExpressao(String expressao) {
        this.expressao = expressao;
    }

    /**
     * Not checked against java.sql.Types; an unknown code makes getDataWrapperClass return String.
     */
    public void setFieldDBType(int value) {
        this.fieldDBType = value;
    }

    public void setMascara(String mascara) {
        this.mascara = mascara;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

	public int getFieldDBNumericScale() {
		return fieldDBNumericScale;
	}

	/**
	 * Matters only when fieldDBType is NUMERIC and tipo is null.
	 */
	public void setFieldDBNumericScale(int fieldDBNumericScale) {
		this.fieldDBNumericScale = fieldDBNumericScale;
	}

}
