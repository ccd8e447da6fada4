package br.com.meldaria.modelcore.snkstore.model;

import java.math.BigDecimal;

/**
 * Carries the data for one publication. Fields are package-visible, all start null, and nothing
 * here checks them.
 */
public class PublicacaoDTO {

    /**
     * número do pacote na SNKStore
     */
    BigDecimal nuPac;
    /**
     * email para autenticar na SNKStore
     */
    String email;
    /**
     * senha para autenticar SNKStore
     */
    String senha;
    /**
     * Versão do pacote na SNKStore
     */
    String versao;
    /**
     * Kept as a String apart from the numeric nuPac; nothing in this class relates the two.
     */
    String nuPacSS;
    /**
     * descrição da alteracao para a versão
     */
    String descrAlteracao;
    /**
     * definição se o pacote é aberto ou privado
     */
    Boolean isProtected;
    /**
     * id do parceiro na SNKStore
     */
    String idParceiro;
    /**
     * Tipo de publicação
     */
    String tipoPac;
    /**
     * CNPJ/CPF do cliente da base
     */
    String cnpjCpf;
    /**
     * Free string; no allowed values are checked here.
     */
    String exclusiva;


    public BigDecimal getNuPac() {
        return nuPac;
    }

    public void setNuPac(BigDecimal nuPac) {
        this.nuPac = nuPac;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the password exactly as it was set, as plain text.
     */
    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public String getNuPacSS() {
        return nuPacSS;
    }

    public void setNuPacSS(String nuPacSS) {
        this.nuPacSS = nuPacSS;
    }

    public String getDescrAlteracao() {
        return descrAlteracao;
    }

    public void setDescrAlteracao(String descrAlteracao) {
        this.descrAlteracao = descrAlteracao;
    }

    /**
     * May return null; unboxing it into a boolean then throws NullPointerException.
     */
    public Boolean getIsProtected() {
        return isProtected;
    }

    public void setIsProtected(Boolean isProtected) {
        this.isProtected = isProtected;
    }

    public String getIdParceiro() {
        return idParceiro;
    }

    public void setIdParceiro(String idParceiro) {
        this.idParceiro = idParceiro;
    }

    public String getTipoPac() {
        return tipoPac;
    }

    public void setTipoPac(String tipoPac) {
        this.tipoPac = tipoPac;
    }

    public String getCnpjCpf() {
        return cnpjCpf;
    }

    public void setCnpjCpf(String cnpjCpf) {
        this.cnpjCpf = cnpjCpf;
    }

    public String getExclusiva() {
        return exclusiva;
    }

    public void setExclusiva(String exclusiva) {
        this.exclusiva = exclusiva;
    }
}
