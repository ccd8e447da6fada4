/*
 * Holds one data-source record as a mutable bean: a BigDecimal key, a title, a config string, and
 * the user codes and timestamps for its creation and last change. The three constructors set the
 * title and config, the key alone, or all three together. Every field a constructor does not set
 * stays null until its setter is called, so code reading the audit fields must allow for null.
 */
package br.com.meldaria.modelcore.analytics.domain.model;

import java.math.BigDecimal;
import java.util.Date;

public class FonteDadosModelo {

    private BigDecimal nudsb;
    private String titulo;
    private String config;
    private BigDecimal codUsu;
    private BigDecimal codUsuInc;
    private Date dhAlter;
    private Date dhInc;

    public String getConfig() {
        return config;
    }

    public FonteDadosModelo(String titulo, String config) {
        this.titulo = titulo;
        this.config = config;
    }

    /**
     * Sets only the key, leaving title and config null.
     */
    public FonteDadosModelo(BigDecimal nudsb) {
        this.nudsb = nudsb;
    }

    public FonteDadosModelo(String titulo, String config, BigDecimal nudsb) {
        this.titulo = titulo;
        this.config = config;
        this.nudsb = nudsb;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public BigDecimal getCodUsu() {
        return codUsu;
    }

    public void setCodUsu(BigDecimal codUsu) {
        this.codUsu = codUsu;
    }

    public BigDecimal getCodUsuInc() {
        return codUsuInc;
    }

    public void setCodUsuInc(BigDecimal codUsuInc) {
        this.codUsuInc = codUsuInc;
    }

    public BigDecimal getNudsb() {
        return nudsb;
    }

    public void setNudsb(BigDecimal nudsb) {
        this.nudsb = nudsb;
    }

    public Date getDhAlter() {
        return dhAlter;
    }

    public void setDhAlter(Date dhAlter) {
        this.dhAlter = dhAlter;
    }

    public Date getDhInc() {
        return dhInc;
    }

    public void setDhInc(Date dhInc) {
        this.dhInc = dhInc;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
