/*
 * Lists three document settings, each mapped to a fixed string code from "1" to "3" that
 * getInfoCompraEnum returns.
 */
package br.com.meldaria.modelcore.comercial;

public enum ConfiguracaoDocumento {
    MODELO("1"),
    XPED("2"),
    PEDIDO_USUARIO("3");

    private String configDocumento;

    ConfiguracaoDocumento(String infoCompraEnum) {
        this.configDocumento = infoCompraEnum;
    }

    public String getInfoCompraEnum() {
        return this.configDocumento;
    }
}
