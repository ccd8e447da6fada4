/*
 * Maps single-letter reason codes to two constants; getByTipo scans values() and compares each
 * stored letter with equals.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public enum TipoMotivoEnum {
    CANCELAMENTO("C"), SUBSTITUICAO("S");

    /**
     * A null or unknown code matches no constant, so the error is passed through SKError.registry
     * under CORE_E07894 and the result is thrown, cast to IllegalArgumentException.
     */
    public static TipoMotivoEnum getByTipo(String value) {
        for (TipoMotivoEnum tipo : TipoMotivoEnum.values()) {
            if (tipo.getValue().equals(value))
                return tipo;
        }

        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07894",
                new IllegalArgumentException("Tipo inexistente."));

    }

    private String value;

    private TipoMotivoEnum(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
