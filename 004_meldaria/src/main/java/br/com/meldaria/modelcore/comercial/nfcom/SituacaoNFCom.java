/*
 * Lists the NFCom situations with their one-letter codes; isSituacaoNFCom matches a code exactly
 * and returns false for null.
 */
package br.com.meldaria.modelcore.comercial.nfcom;

public enum SituacaoNFCom{
    EM_SUBSTITUICAO("B"),
    NORMAL("N"),
    SUBSTITUIDO("S");

    private String codigo;

    SituacaoNFCom(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public boolean isSituacaoNFCom(String codigo) {
        return this.codigo.equals(codigo);
    }
}
