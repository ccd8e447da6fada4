package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.Builder;
import lombok.Data;

/**
 * A log trigger recorded in TGLTRG and the entity it serves.
 */
@Data
@Builder
public class TriggerEntityDTO {

    private String triggerName;
    private String entityName;
}
