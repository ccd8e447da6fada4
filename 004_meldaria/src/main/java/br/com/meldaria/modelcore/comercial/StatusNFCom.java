/*
 * Maps each NFCom status to the one-letter code stored for it, and back again.
 */
package br.com.meldaria.modelcore.comercial;

public enum StatusNFCom {
    APROVADA("A"),
    ENVIADA("I"),
    AGUARDANDO_AUTORIZACAO("E"),
    AGUARDANDO_CORRECAO("R"),
    PENDENTE_RETORNO("P"),
    COM_ERRO_VALIDACAO("V");

    private String value;

    StatusNFCom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans all constants in order; a code with no match, null included, returns null instead of
     * throwing.
     */
    public static StatusNFCom fromValue(String value) {
        for (StatusNFCom status : StatusNFCom.values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
