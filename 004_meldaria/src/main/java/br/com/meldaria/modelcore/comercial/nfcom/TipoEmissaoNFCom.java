/*
 * Lists the NFCom emission types with their one-letter codes; isTipoEmissao matches a code exactly
 * and returns false for null.
 */
package br.com.meldaria.modelcore.comercial.nfcom;

public enum TipoEmissaoNFCom{
    AJUSTE("A"),
    NORMAL("N"),
    SUBSTITUICAO("S");

    private String codigo;

    TipoEmissaoNFCom(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    public boolean isTipoEmissao(String codigo) {
        return this.codigo.equals(codigo);
    }
}
