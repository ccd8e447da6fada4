/*
 * Holds the data for one customization action as plain mutable fields with getters and setters: an
 * author, a description, an action type, a customization type, a procedure name, a class name and
 * an instance name. PersonalizacoesUtils reads the action type, then the procedure name,
 * description or class, to label an error message.
 */
package br.com.meldaria.modelcore.devpartner;

public class Personalizacao {
    private Autor autor;
    private String descricao;
    private TipoAcao tipo;
    private TipoPersonalizacao tipoPersonalizacao;
    private String procName;
    private String classe;
    private String nomeInstancia;

    /**
     * Only the description, both types and the instance name are set here; autor, procName and
     * classe stay null until their setters run.
     */
    public Personalizacao(String descricao, TipoAcao tipo, TipoPersonalizacao tipoPersonalizacao, String nomeInstancia) {
        this.descricao = descricao;
        this.tipo = tipo;
        this.tipoPersonalizacao = tipoPersonalizacao;
        this.nomeInstancia = nomeInstancia;
    }

    public Autor getAutor() {
        return autor;
    }

    public void setAutor(Autor autor) {
        this.autor = autor;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public TipoAcao getTipo() {
        return tipo;
    }

    public void setTipo(TipoAcao tipo) {
        this.tipo = tipo;
    }

    public TipoPersonalizacao getTipoPersonalizacao() {
        return tipoPersonalizacao;
    }

    public void setTipoPersonalizacao(TipoPersonalizacao tipoPersonalizacao) {
        this.tipoPersonalizacao = tipoPersonalizacao;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getClasse() {
        return classe;
    }

    public void setClasse(String classe) {
        this.classe = classe;
    }

    public String getNomeInstancia() {
        return nomeInstancia;
    }

    public void setNomeInstancia(String nomeInstancia) {
        this.nomeInstancia = nomeInstancia;
    }

}
