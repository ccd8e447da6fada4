/*
 * Mutable holder for one record with a numeric id, sequence and package number, a type, a file
 * name, a title and raw config bytes, passed around through plain getters and setters. Nothing is
 * validated or defaulted, so each field reads null until it is set, and same-package code may also
 * assign the package-private fields directly.
 */
package br.com.meldaria.modelcore.snkstore.model;

import java.math.BigDecimal;

public class APPDTO {

    BigDecimal id;
    BigDecimal sequencia;
    BigDecimal nuPac;
    String tipo;
    String nomeArq;
    String titulo;
    byte[] config;

    public BigDecimal getId() {
        return id;
    }

    public BigDecimal getSequencia() {
        return sequencia;
    }

    public String getTipo() {
        return tipo;
    }

    public String getNomeArq() {
        return nomeArq;
    }

    /**
     * Returns the stored array itself, so a caller that changes its bytes also changes this
     * object's config.
     */
    public byte[] getConfig() {
        return config;
    }

    public void setId(BigDecimal id) {
        this.id = id;
    }

    public void setSequencia(BigDecimal sequencia) {
        this.sequencia = sequencia;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setNomeArq(String nomeArq) {
        this.nomeArq = nomeArq;
    }

    public void setConfig(byte[] config) {
        this.config = config;
    }

    public BigDecimal getNuPac() {
        return nuPac;
    }

    public void setNuPac(BigDecimal nuPac) {
        this.nuPac = nuPac;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
