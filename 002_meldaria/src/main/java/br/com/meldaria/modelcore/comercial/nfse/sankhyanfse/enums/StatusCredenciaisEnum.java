/*
 * Pairs the two credential states with the integer status codes 0 and 1, which getStatus returns.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

public enum StatusCredenciaisEnum {
    NAO_CONFIGURADAS(0),
    CONFIGURADAS(1);

    private int status;

    StatusCredenciaisEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
