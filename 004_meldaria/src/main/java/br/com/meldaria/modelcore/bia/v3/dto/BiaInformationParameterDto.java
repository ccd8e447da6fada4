/*
 * Holds one parameter of a BIA information record. Like BiaInformationDto, it has setters only.
 * partnerId and informationId have the same BigDecimal types as the matching fields of that
 * record.
 */
package br.com.meldaria.modelcore.bia.v3.dto;

import br.com.meldaria.modelcore.bia.v3.model.BiaInformationParameterType;
import java.math.BigDecimal;

/**
 * Parâmetro de uma informação enviada ao serviço da BIA: parceiro, informação, tipo, nome e valor.
 */
public class BiaInformationParameterDto {
    private BigDecimal partnerId;
    private BigDecimal informationId;
    /**
     * The type is an enum, but value is always kept as a String, whatever the type.
     */
    private BiaInformationParameterType type;
    private String name;
    private String value;

    public void setPartnerId(BigDecimal partnerId) {
        this.partnerId = partnerId;
    }

    public void setInformationId(BigDecimal informationId) {
        this.informationId = informationId;
    }

    public void setType(BiaInformationParameterType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
