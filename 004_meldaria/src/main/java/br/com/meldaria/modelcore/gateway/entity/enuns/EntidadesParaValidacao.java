/*
 * Maps entity names to the validator used for them. There is one constant, PARCEIRO, whose
 * ParceiroValidation is built once when the enum loads. Callers look it up with findByEntityName
 * and get the validator from getEntityValidation.
 */
package br.com.meldaria.modelcore.gateway.entity.enuns;

import br.com.meldaria.modelcore.gateway.entity.EntityValidation;
import br.com.meldaria.modelcore.gateway.entity.ParceiroValidation;

public enum EntidadesParaValidacao {

    PARCEIRO(new ParceiroValidation());

    private final EntityValidation validation;

    EntidadesParaValidacao(EntityValidation validation) {
        this.validation = validation;
    }

    /**
     * Linear scan over values(). "parceiro" and "Parceiro" both return PARCEIRO, while an unknown
     * or null name returns null, so callers must check the result before calling
     * getEntityValidation.
     */
    public static EntidadesParaValidacao findByEntityName(String entity) {
        for (EntidadesParaValidacao value : values()) {
            if (value.name().equalsIgnoreCase(entity)) {
                return value;
            }
        }
        return null;
    }

    public EntityValidation getEntityValidation() {
        return this.validation;
    }
}
