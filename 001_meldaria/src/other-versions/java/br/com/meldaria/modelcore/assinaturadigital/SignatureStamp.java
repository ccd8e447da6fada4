/*
 * Holds the data shown on a digital-signature stamp: sender and receiver tax IDs and names, the
 * requesting user, request and response timestamps, a file key, a mode and a document count. Tax
 * IDs are formatted as they are set. Equality and hashing look only at the sender and receiver tax
 * IDs, so stamps with equal IDs count as one in hash-based collections.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import com.meldaria.util.StringUtils;

/**
 * Entidade responsavel por armazenar os dados da assinatura digital
 */
public class SignatureStamp {

    private String subtitle;
    /**
     * Sender and receiver tax IDs are stored as returned by StringUtils.formataCgcCpf, not as the
     * raw value passed to the setter, so equals compares the formatted forms.
     */
    private String cgcSender;
    private String nameSender;
    private String cgcReciever;
    private String nameReciever;
    private String reqUserCode;
    private String reqUserName;
    private String dhRequest;
    private String fileKey;
    private String dhResp;
    private int modo;
    private int qtdDocuments;

    public SignatureStamp() {
        // The document count starts at zero, and modo is also 0 until set, because it is an int
        // with no initializer.
        this.qtdDocuments = 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCgcSender() {
        return cgcSender;
    }

    public void setCgcSender(String cgcSender) {
        this.cgcSender = StringUtils.formataCgcCpf(cgcSender);
    }

    public String getNameSender() {
        return this.nameSender;
    }

    public void setNameSender(String sender) {
        this.nameSender = sender;
    }

    public String getCgcReciever() {
        return cgcReciever;
    }

    public void setCgcReciever(String cgcReciever) {
        this.cgcReciever = StringUtils.formataCgcCpf(cgcReciever);
    }

    public String getNameReciever() {
        return this.nameReciever;
    }

    public void setNameReciever(String reciever) {
        this.nameReciever = reciever;
    }

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }

    public int getQtdDocuments() {
        return qtdDocuments;
    }

    /**
     * Writes the same field that getQtdDocuments reads. There is no range check, so a negative
     * count is kept as given.
     */
    public void setQtdDocumentos(int qtdDocumentos) {
        this.qtdDocuments = qtdDocumentos;
    }

    public String getReqUserCode() {
        return reqUserCode;
    }

    public void setReqUserCode(String reqUserCode) {
        this.reqUserCode = reqUserCode;
    }

    public String getReqUserName() {
        return reqUserName;
    }

    public void setReqUserName(String reqUserName) {
        this.reqUserName = reqUserName;
    }

    public String getDhRequest() {
        return dhRequest;
    }

    public void setDhRequest(String dhRequest) {
        this.dhRequest = dhRequest;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getDhResp() {
        return dhResp;
    }

    public void setDhResp(String dhResp) {
        this.dhResp = dhResp;
    }

    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        SignatureStamp signStamp = (SignatureStamp) o;

        // A stamp whose own sender or receiver ID is unset matches nothing. Otherwise two stamps
        // match when both formatted IDs are equal, and subtitle, names, dates, file key, mode and
        // count are ignored.
        if (cgcSender == null || cgcReciever == null) {
            return false;
        }

        return cgcSender.equals(signStamp.getCgcSender()) && cgcReciever.equals(signStamp.getCgcReciever());
    }

    @Override
    public int hashCode() {
        // A null ID hashes the same as an empty one, and the two hashes are added. Swapping sender
        // and receiver gives the same hash, but equals still tells the two stamps apart because it
        // compares sender with sender.
        String sender = cgcSender != null ? cgcSender : "";
        String reciever = cgcReciever != null ? cgcReciever : "";
        return sender.hashCode() + reciever.hashCode();
    }
}
