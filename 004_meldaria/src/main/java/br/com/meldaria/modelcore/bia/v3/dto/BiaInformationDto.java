/*
 * Carries one information record for the BIA service. Every field has a setter and none has a
 * getter, so nothing in this class reads the values back. The ids for partner, information and
 * gadget are BigDecimal, while levelId and componentId are strings, the same types as the ids in
 * GadgetLevelDto and GadgetComponentDto.
 */
package br.com.meldaria.modelcore.bia.v3.dto;

import java.math.BigDecimal;
import java.util.List;

/**
 * Informação enviada ao serviço da BIA para ser salva: parceiro, informação, gadget, nível,
 * componente, descrição, campos de agrupamento e valor e os parâmetros.
 */
public class BiaInformationDto {
    private BigDecimal partnerId;
    private BigDecimal informationId;
    private BigDecimal gadgetId;
    private String levelId;
    private String componentId;
    private String description;
    private String fieldGroup;
    private String fieldValue;
    /**
     * Stays null until setParameters is called. Unlike the lists in the v4 DTOs, it is not created
     * empty.
     */
    private List<BiaInformationParameterDto> parameters;

    public void setPartnerId(BigDecimal partnerId) {
        this.partnerId = partnerId;
    }

    public void setInformationId(BigDecimal informationId) {
        this.informationId = informationId;
    }

    public void setGadgetId(BigDecimal gadgetId) {
        this.gadgetId = gadgetId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFieldGroup(String fieldGroup) {
        this.fieldGroup = fieldGroup;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in this
     * object.
     */
    public void setParameters(List<BiaInformationParameterDto> parameters) {
        this.parameters = parameters;
    }
}
