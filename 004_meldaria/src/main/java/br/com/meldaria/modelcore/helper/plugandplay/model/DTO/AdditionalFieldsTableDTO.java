/*
 * Carries the nomeTab and nuInst pair as a Lombok data class, with accessors, equality and both
 * constructors.
 */
package br.com.meldaria.modelcore.helper.plugandplay.model.DTO;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdditionalFieldsTableDTO {
    private String nomeTab;
    private BigDecimal nuInst;

}
