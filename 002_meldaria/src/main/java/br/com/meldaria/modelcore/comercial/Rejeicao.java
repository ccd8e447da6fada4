/*
 * Mutable holder for one rejection: a numeric id, a pending-issue message, a suggestion message
 * and a help-centre link. Each field is null until its setter is called, and each getter returns
 * exactly what was last set.
 */
package br.com.meldaria.modelcore.comercial;

public class Rejeicao {

    private Integer idRejeicao;
    private String msgPendencia;
    private String msgSugestao;
    private String linkCentralAjuda;

    public Integer getIdRejeicao() {
        return idRejeicao;
    }
    public String getMsgPendencia() {
        return msgPendencia;
    }
    public String getMsgSugestao() {
        return msgSugestao;
    }
    public String getLinkCentralAjuda() {
        return linkCentralAjuda;
    }
    public void setIdRejeicao(final Integer idRejeicao) {
        this.idRejeicao = idRejeicao;
    }
    public void setMsgPendencia(final String msgPendencia) {
        this.msgPendencia = msgPendencia;
    }
    public void setMsgSugestao(final String msgSugestao) {
        this.msgSugestao = msgSugestao;
    }
    public void setLinkCentralAjuda(final String linkCentralAjuda) {
        this.linkCentralAjuda = linkCentralAjuda;
    }

}
