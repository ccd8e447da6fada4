/*
 * A plain mutable bean with no logic. Every field is a String that starts null. Each setter stores
 * what it receives without trimming, padding or checking, and each getter returns the stored value
 * unchanged. The class does not override equals or hashCode, so two instances holding the same
 * address text are still different objects to collections and comparisons.
 */
package br.com.meldaria.modelcore.comercial.nfse;

/**
 * Endereço do prestador ou do tomador de uma NFS-e. Códigos (município, SIAFI, país) ficam como
 * texto, do jeito que o gerador os monta.
 */
public class Endereco {

    private String tipoLogradouro;

    private String logradouro;

    private String numero;

    private String complemento;

    private String bairro;

    /**
     * Because the codes are text, they keep any leading zeros they are given. A code that passed
     * through a numeric type on its way in would already have lost them.
     */
    private String codigoMunicipio;

    private String codigoMunicipioSiafi;

    /**
     * municipio and nomeMunicipio are independent fields. Setting one leaves the other untouched,
     * so a caller that needs both must fill both.
     */
    private String municipio;

    private String nomeMunicipio;

    private String uf;

    /**
     * Stored as given. Whether the value carries a hyphen or only digits depends entirely on the
     * caller, since nothing here normalizes it.
     */
    private String cep;

    /**
     * codigoPais and codigoPaisFis are separate fields with no link kept between them. Setting one
     * does not derive or update the other.
     */
    private String codigoPais;

    private String codigoPaisFis;

    private String nomePais;

    public String getTipoLogradouro() {
        return tipoLogradouro;
    }

    public void setTipoLogradouro(String tipoLogradouro) {
        this.tipoLogradouro = tipoLogradouro;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCodigoMunicipio() {
        return codigoMunicipio;
    }

    public void setCodigoMunicipio(String codigoMunicipio) {
        this.codigoMunicipio = codigoMunicipio;
    }

    public String getCodigoMunicipioSiafi() {
        return codigoMunicipioSiafi;
    }

    public void setCodigoMunicipioSiafi(String codigoMunicipioSiafi) {
        this.codigoMunicipioSiafi = codigoMunicipioSiafi;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getNomeMunicipio() {
        return nomeMunicipio;
    }

    public void setNomeMunicipio(String nomeMunicipio) {
        this.nomeMunicipio = nomeMunicipio;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getCodigoPais() {
        return codigoPais;
    }

    public void setCodigoPais(String codigoPais) {
        this.codigoPais = codigoPais;
    }

    public String getCodigoPaisFis() {
        return codigoPaisFis;
    }

    public void setCodigoPaisFis(String codigoPaisFis) {
        this.codigoPaisFis = codigoPaisFis;
    }

    public String getNomePais() {
        return nomePais;
    }

    public void setNomePais(String nomePais) {
        this.nomePais = nomePais;
    }
}
