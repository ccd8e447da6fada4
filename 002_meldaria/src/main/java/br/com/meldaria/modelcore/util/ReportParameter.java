/*
 * Serializable snapshot of a JasperReports parameter. The constructor copies the name, description
 * and value class name and records whether a default value expression exists. The field name,
 * table name, expression and search flag start as null or false and are filled in later through
 * setters.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRParameter;

public class ReportParameter implements Serializable {

    private String name;
    
    private String description;
    
    private String className;
    
    private boolean hasDefaultValue;
    
    private String nomeCampo;
    
    private String nomeTab;
    
    private String expressao;
    
    private boolean pesquisa;

    public ReportParameter(JRParameter jasperParam) {
        this.name = jasperParam.getName();
        this.description = jasperParam.getDescription();
        this.className = jasperParam.getValueClassName();
        // Only the presence of a default is kept, not the expression itself.
        hasDefaultValue = jasperParam.getDefaultValueExpression() != null;
    }
    
    public void setNomeCampo(String nomeCampo) {
		this.nomeCampo = nomeCampo;
	}
    
    public void setNomeTab(String nomeTab) {
		this.nomeTab = nomeTab;
	}
    
    public void setExpressao(String expressao) {
		this.expressao = expressao;
	}
    
    public void setPesquisa(boolean pesquisa) {
    	this.pesquisa = pesquisa;
    }

	public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getNomeCampo() {
        return nomeCampo;
    }

    /**
     * Returns the value set through setNomeTab; the getter and setter names differ.
     */
    public String getNomeTabela() {
        return nomeTab;
    }
    
    public String getExpressao() {
        return expressao;
    }

    public boolean isDefaultValue() {
    	return hasDefaultValue;
    }
    
    public boolean isPesquisa() {
		return pesquisa;
	}

}
