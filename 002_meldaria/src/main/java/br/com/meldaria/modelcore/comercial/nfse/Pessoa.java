/*
 * A mutable bean with no logic. The text fields and endereco start null, while optanteSimples and
 * incentivadorCultural are primitives that start false. Setters store what they receive, and
 * getters return it unchanged.
 */
package br.com.meldaria.modelcore.comercial.nfse;

/**
 * Dados do prestador ou do tomador de uma NFS-e, montados pelo gerador de XML a partir da
 * empresa ou do parceiro. Os textos ficam como foram informados.
 */
public class Pessoa {

    /**
     * One field holds either a CPF or a CNPJ. Nothing here checks which kind it is, its length or
     * its check digits.
     */
    private String cpfCnpj;

    private String inscricaoMunicipal;

    private String inscricaoEstadual;

    private String razaoSocial;

    private String nomeFantasia;

    /**
     * Because this is a primitive boolean, a flag that was never set reads as false. An unset
     * value cannot be told apart from an explicit false.
     */
    private boolean optanteSimples;

    private boolean incentivadorCultural;

    private String telefone;

    private String email;

    /**
     * Holds a reference to an Endereco, not a copy. Changes made to the object returned by
     * getEndereco show up in this Pessoa as well, and the field stays null until it is set.
     */
    private Endereco endereco;

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getInscricaoMunicipal() {
        return inscricaoMunicipal;
    }

    public void setInscricaoMunicipal(String inscricaoMunicipal) {
        this.inscricaoMunicipal = inscricaoMunicipal;
    }

    public String getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public void setInscricaoEstadual(String inscricaoEstadual) {
        this.inscricaoEstadual = inscricaoEstadual;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public boolean getOptanteSimples() {
        return optanteSimples;
    }

    public void setOptanteSimples(boolean optanteSimples) {
        this.optanteSimples = optanteSimples;
    }

    public boolean getIncentivadorCultural() {
        return incentivadorCultural;
    }

    public void setIncentivadorCultural(boolean incentivadorCultural) {
        this.incentivadorCultural = incentivadorCultural;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Endereco getEndereco() {
        return endereco;
    }

    public void setEndereco(Endereco endereco) {
        this.endereco = endereco;
    }
}
