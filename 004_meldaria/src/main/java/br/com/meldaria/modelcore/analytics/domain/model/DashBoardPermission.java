package br.com.meldaria.modelcore.analytics.domain.model;

import java.math.BigDecimal;

/**
 * Permissão de acesso a um painel do Analytics: o painel, o tipo do acesso ("U" usuário ou "G" grupo) e o
 * código do usuário ou grupo.
 */
public class DashBoardPermission {
    private BigDecimal id;
    private String tipo;
    private BigDecimal codigo;

    public DashBoardPermission(BigDecimal id, String tipo, BigDecimal codigo) {
        this.id = id;
        this.tipo = tipo;
        this.codigo = codigo;
    }

    public BigDecimal getId() {
        return id;
    }

    public String getTipo() {
        return tipo;
    }

    public BigDecimal getCodigo() {
        return codigo;
    }
}
