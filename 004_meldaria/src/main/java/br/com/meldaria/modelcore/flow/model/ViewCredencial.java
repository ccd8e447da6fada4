/*
 * Holder for one credential view, returned in the repository's getViewsCredencial collection. It
 * uses the default constructor and is filled through setters. Every field starts null until set.
 */
package br.com.meldaria.modelcore.flow.model;

import java.sql.Timestamp;

public class ViewCredencial {

    private String nomeView;
    private String config;
    private String tipo;
    /**
     * java.sql.Timestamp is used for both dates, the same type the repository's status update
     * takes.
     */
    private Timestamp dhAlter;
    private Timestamp dhPublicacao;
    /**
     * Kept as a String, matching the versaoCredencial argument of updateStatusCredencial.
     */
    private String versaoCredencial;

    public String getNomeView() {
        return nomeView;
    }

    public void setNomeView(String nomeView) {
        this.nomeView = nomeView;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Timestamp getDhAlter() {
        return dhAlter;
    }

    public void setDhAlter(Timestamp dhAlter) {
        this.dhAlter = dhAlter;
    }

    public Timestamp getDhPublicacao() {
        return dhPublicacao;
    }

    public void setDhPublicacao(Timestamp dhPublicacao) {
        this.dhPublicacao = dhPublicacao;
    }

    public String getVersaoCredencial() {
        return versaoCredencial;
    }

    public void setVersaoCredencial(String versaoCredencial) {
        this.versaoCredencial = versaoCredencial;
    }
}
