/*
 * Lombok data holder that pairs one primary-key column name with its value, creatable by builder
 * or by either constructor.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogEntryPkDTO {

    private String nomeColumnPk;
    private Object valorPk;
}
