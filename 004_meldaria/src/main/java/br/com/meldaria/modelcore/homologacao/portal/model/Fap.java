/*
 * Holds one row of values keyed by nufap as plain nullable fields, each with a getter and setter,
 * built through the no-argument constructor. Several values come in code and text pairs: codMetodo
 * with descricaoMetodo, codContato with nomeContato, and codCoordenador with nomeCoordenador.
 * Nothing here keeps a pair consistent, so whoever fills one side must fill the other.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

import br.com.meldaria.modelcore.fap.model.dto.StatusFapEnum;

import java.math.BigDecimal;

public class Fap {

    private BigDecimal nufap;
    private BigDecimal codMetodo;
    private String descricaoMetodo;
    private BigDecimal nuNota;
    private BigDecimal codContato;
    private String nomeContato;
    /**
     * Kept as BigDecimal so fractional amounts keep exact decimal digits; compare values with
     * compareTo, since equals also compares scale and treats 1.0 and 1.00 as different.
     */
    private BigDecimal quantidadeHoras;
    /**
     * Typed by StatusFapEnum, so only that enum's constants or null can be stored.
     */
    private StatusFapEnum status;
    private BigDecimal codCoordenador;
    private String nomeCoordenador;
    /**
     * Free text stored as given, with no length or content check.
     */
    private String observacao;

    public Fap() { }

    public BigDecimal getNufap() {
        return nufap;
    }

    public void setNufap(BigDecimal nufap) {
        this.nufap = nufap;
    }

    public BigDecimal getCodMetodo() {
        return codMetodo;
    }

    public void setCodMetodo(BigDecimal codMetodo) {
        this.codMetodo = codMetodo;
    }

    public String getDescricaoMetodo() {
        return descricaoMetodo;
    }

    public void setDescricaoMetodo(String descricaoMetodo) {
        this.descricaoMetodo = descricaoMetodo;
    }

    public BigDecimal getNuNota() {
        return nuNota;
    }

    public void setNuNota(BigDecimal nuNota) {
        this.nuNota = nuNota;
    }

    public BigDecimal getCodContato() {
        return codContato;
    }

    public void setCodContato(BigDecimal codContato) {
        this.codContato = codContato;
    }

    public String getNomeContato() {
        return nomeContato;
    }

    public void setNomeContato(String nomeContato) {
        this.nomeContato = nomeContato;
    }

    public BigDecimal getQuantidadeHoras() {
        return quantidadeHoras;
    }

    public void setQuantidadeHoras(BigDecimal quantidadeHoras) {
        this.quantidadeHoras = quantidadeHoras;
    }

    public StatusFapEnum getStatus() {
        return status;
    }

    public void setStatus(StatusFapEnum status) {
        this.status = status;
    }

    public BigDecimal getCodCoordenador() {
        return codCoordenador;
    }

    public void setCodCoordenador(BigDecimal codCoordenador) {
        this.codCoordenador = codCoordenador;
    }

    public String getNomeCoordenador() {
        return nomeCoordenador;
    }

    public void setNomeCoordenador(String nomeCoordenador) {
        this.nomeCoordenador = nomeCoordenador;
    }

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
}
