/*
 * Holds one dashboard as plain state with no logic. Only the first constructor sets the id, and no
 * setter changes it later. The title and JSON text can be replaced through setters.
 */
package br.com.meldaria.modelcore.analytics.domain.model;

import java.math.BigDecimal;

/**
 * Painel do Analytics gravado em TSIDSBA: número, título e a configuração em JSON.
 */
public class DashBoard {
    private BigDecimal id;
    private String descricao;
    private String jsonDashboard;

    /**
     * Refers to an existing dashboard by id alone; descricao and jsonDashboard stay null until
     * they are set.
     */
    public DashBoard(BigDecimal id) {
        this.id = id;
    }

    /**
     * Builds a dashboard with no id. There is no id setter, so getId returns null for every object
     * made here.
     */
    public DashBoard(String descricao, String jsonDashboard) {
        this.descricao = descricao;
        this.jsonDashboard = jsonDashboard;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getJsonDashboard() {
        return jsonDashboard;
    }

    public void setJsonDashboard(String jsonDashboard) {
        this.jsonDashboard = jsonDashboard;
    }
}
